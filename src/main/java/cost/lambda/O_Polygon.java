/*
 * Turns a list of vertex offsets into an integer java.awt.Polygon placed at the object's position,
 * then fills it and draws its outline. SpecParam collects VERTEX and ROTATE settings. SpecDressUp
 * then sizes the coordinate arrays and builds the first shape. SpecUpdatePos and SpecZoom rebuild
 * every vertex, and SpecRecalculate rebuilds only after one value changes. Vertex components and
 * the rotation are Double objects, some obtained from OLinkTo, and SpecRecalculate finds the
 * changed one by object identity (==), not by numeric equality. Scalable objects multiply the
 * offset by the zoom as well, while others add it as unscaled pixels.
 */
package cost.lambda;

import java.awt.Graphics;
import java.awt.Polygon;
import java.util.StringTokenizer;
import java.util.Vector;

public class O_Polygon extends O_Object {
	/**
	 * Null means no rotation; otherwise the angle, in radians as Math.cos/Math.sin read it,
	 * applied to every vertex offset in the x/y plane.
	 */
	public Double rotate = null;

	/**
	 * Each element is a Double[3] of x, y, z offsets, appended by SpecParam in the order the
	 * VERTEX settings arrive, which is the polygon's point order.
	 */
	Vector ver = new Vector();      // vertex vector

	// extend shape
	int npoints = 0;			// number of points
	/**
	 * The three arrays are allocated by SpecDressUp with one slot per vertex; the other Spec
	 * methods index them and assume that call has already happened.
	 */
	int xpoints[] = null;       // x coordinate points
	int ypoints[] = null;       // y coordinate points
	int zpoints[] = null;       // z coordinate points

	/**
	 * Cached cosine and sine of rotate, refreshed wherever rotate is assigned a value, so the
	 * per-vertex loops avoid repeated trig calls.
	 */
	double cosrot = 0, sinrot = 0;

	public O_Polygon() {
		this.rotate = null;
	}

	/**
	 * Recomputes all points from the current position and zoom. Example: scalable, pos (10,20),
	 * vertex (2,-1), zoom 1.5 gives x=round(12*1.5)=18 and y=round(19*1.5)=round(28.5)=29;
	 * non-scalable gives x=round(15+2)=17 and y=round(30-1)=29.
	 */
	public void SpecUpdatePos() {
		for (int i = 0; i < this.npoints; i++) {
			Double[] v = (Double[]) this.ver.elementAt(i);
			if (this.rotate == null) {
				if (this.scalable) {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + v[0]
									.doubleValue()) * this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + v[1]
									.doubleValue()) * this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + v[0].doubleValue());
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + v[1].doubleValue());
				}
			} else {
				if (this.scalable) {
					// Rotated offset is x' = x*cos + y*sin, y' = y*cos - x*sin. With rotate = pi/2
					// (cos about 0, sin 1) the vertex (2,-1) becomes (-1,-2) before the position
					// is added.
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + (v[0]
									.doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot))
									* this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + (v[1]
									.doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot))
									* this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + (v[0].doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot));
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + (v[1].doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot));
				}
			}

			// Depth follows the same scalable rule but has no rotation and no part in the 2D
			// shape.
			if (this.scalable) {
				this.zpoints[i] = (int) Math.round((_pos[2].doubleValue() + v[2]
				                        				.doubleValue()) * this.os.zoom);
			} else {
				this.zpoints[i] = (int) Math.round((_pos[2].doubleValue())
				                        				* this.os.zoom + v[2].doubleValue());
			}

		}
		this.shape = new Polygon(this.xpoints, this.ypoints, this.npoints);
	}

	/**
	 * mesg is an Object[] of {old value, new value}. Vertices are scanned in order, and the first
	 * component that is the very same object as the old value is replaced; if one Double is shared
	 * by several vertices, only the first is updated. The method returns true on a match and false
	 * when neither a vertex nor the rotation matched.
	 */
	public boolean SpecRecalculate(Object mesg) {
		Object[] change = (Object[]) mesg;
		for (int i = 0; i < this.npoints; i++) {
			Double[] v = (Double[]) this.ver.elementAt(i);
			if (change[0] == v[0]) {
				v[0] = (Double) change[1];
				// Without rotation the new x affects only xpoints[i]; with rotation both screen
				// coordinates mix x and y, so both are recomputed.
				if (this.rotate == null) {
					if (this.scalable) {
						this.xpoints[i] = (int) Math
								.round((this._pos[0].doubleValue() + v[0]
										.doubleValue())
										* this.os.zoom);
					} else {
						this.xpoints[i] = (int) Math
								.round((this._pos[0].doubleValue())
										* this.os.zoom + v[0].doubleValue());
					}
				} else {
					if (this.scalable) {
						this.xpoints[i] = (int) Math
								.round((this._pos[0].doubleValue() + (v[0]
										.doubleValue()
										* this.cosrot + v[1].doubleValue()
										* this.sinrot))
										* this.os.zoom);
						this.ypoints[i] = (int) Math
								.round((this._pos[1].doubleValue() + (v[1]
										.doubleValue()
										* this.cosrot - v[0].doubleValue()
										* this.sinrot))
										* this.os.zoom);
					} else {
						this.xpoints[i] = (int) Math
								.round((this._pos[0].doubleValue())
										* this.os.zoom + (v[0].doubleValue()
										* this.cosrot + v[1].doubleValue()
										* this.sinrot));
						this.ypoints[i] = (int) Math
								.round((this._pos[1].doubleValue())
										* this.os.zoom + (v[1].doubleValue()
										* this.cosrot - v[0].doubleValue()
										* this.sinrot));
					}
				}
				// The shape and bounds are rebuilt here because only the array entries were
				// changed above.
				this.shape = new Polygon(this.xpoints, this.ypoints, this.npoints);
				this.SpecRecalcBounds();
				return true;
			}
			if (change[0] == v[1]) {
				v[1] = (Double) change[1];
				if (this.rotate == null) {
					if (this.scalable) {
						this.ypoints[i] = (int) Math
								.round((this._pos[1].doubleValue() + v[1]
										.doubleValue())
										* this.os.zoom);
					} else {
						this.ypoints[i] = (int) Math
								.round((this._pos[1].doubleValue())
										* this.os.zoom + v[1].doubleValue());
					}
				} else {
					if (this.scalable) {
						this.xpoints[i] = (int) Math
								.round((this._pos[0].doubleValue() + (v[0]
										.doubleValue()
										* this.cosrot + v[1].doubleValue()
										* this.sinrot))
										* this.os.zoom);
						this.ypoints[i] = (int) Math
								.round((this._pos[1].doubleValue() + (v[1]
										.doubleValue()
										* this.cosrot - v[0].doubleValue()
										* this.sinrot))
										* this.os.zoom);
					} else {
						this.xpoints[i] = (int) Math
								.round((this._pos[0].doubleValue())
										* this.os.zoom + (v[0].doubleValue()
										* this.cosrot + v[1].doubleValue()
										* this.sinrot));
						this.ypoints[i] = (int) Math
								.round((this._pos[1].doubleValue())
										* this.os.zoom + (v[1].doubleValue()
										* this.cosrot - v[0].doubleValue()
										* this.sinrot));
					}
				}
				this.shape = new Polygon(this.xpoints, this.ypoints, this.npoints);
				this.SpecRecalcBounds();
				return true;
			}

			// A depth change updates zpoints only and returns without rebuilding the shape or
			// bounds, since the 2D polygon does not use depth.
			if (change[0] == v[2]) {
				v[2] = (Double) change[1];
				if (scalable) {
					this.zpoints[i] = (int) Math.round((this._pos[2]
							.doubleValue() + v[2].doubleValue())
							* this.os.zoom);
				} else {
					this.zpoints[i] = (int) Math.round((this._pos[2]
							.doubleValue())
							* this.os.zoom + v[2].doubleValue());
				}
				return true;
			}

		}

		// The rotation is checked only after no vertex component matched, so a Double shared by a
		// vertex and the rotation updates the vertex.
		if (change[0] == this.rotate) {
			this.rotate = (Double) change[1];

			// The cached trig values must be refreshed before the loop, because every vertex below
			// reads them.
			this.cosrot = Math.cos(this.rotate.doubleValue());
			this.sinrot = Math.sin(this.rotate.doubleValue());

			// Every vertex moves when the angle changes, so all x/y points are recomputed; depth
			// is left as is.
			for (int i = 0; i < this.npoints; i++) {
				Double[] v = (Double[]) this.ver.elementAt(i);
				if (scalable) {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + (v[0]
									.doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot))
									* this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + (v[1]
									.doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot))
									* this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + (v[0].doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot));
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + (v[1].doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot));
				}
			}

			this.shape = new Polygon(this.xpoints, this.ypoints, this.npoints);
			this.SpecRecalcBounds();
			return true;
		}

		return false;
	}

	/**
	 * Repeats the full recalculation of SpecUpdatePos against the current zoom; the two must stay
	 * in step if the formulas change.
	 */
	public void SpecZoom() {
		for (int i = 0; i < this.npoints; i++) {
			Double[] v = (Double[]) this.ver.elementAt(i);
			if (this.rotate == null) {
				if (this.scalable) {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + v[0]
									.doubleValue()) * this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + v[1]
									.doubleValue()) * this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + v[0].doubleValue());
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + v[1].doubleValue());
				}
			} else {
				if (this.scalable) {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + (v[0]
									.doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot))
									* this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + (v[1]
									.doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot))
									* this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + (v[0].doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot));
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + (v[1].doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot));
				}
			}

			if (this.scalable) {
				this.zpoints[i] = (int) Math.round((_pos[2].doubleValue() + v[2]
				                        				.doubleValue()) * this.os.zoom);
			} else {
				this.zpoints[i] = (int) Math
				.round((_pos[2].doubleValue()) * this.os.zoom + v[2]
				                                                      .doubleValue());
			}
		}

		this.shape = new Polygon(this.xpoints, this.ypoints, this.npoints);
	}

	// re-calculate bounds
	public void SpecRecalcBounds() {
		this.RecalcBounds(this.shape);
	}

	// fill the polygon, then draw its outline
	public void Spec2DPaint(Graphics g) {
		if (this.visible) {
			// color[2] fills and color[1] outlines; drawing the outline after the fill keeps it
			// visible on top.
			g.setColor(this.color[2]);
			g.fillPolygon(this.shape);
			g.setColor(this.color[1]);
			g.drawPolygon(this.shape);
		}
	}

	/**
	 * Fixes npoints from the vertices collected so far, so VERTEX settings added afterwards are
	 * ignored until this runs again. An empty vertex list yields zero-length arrays and an empty
	 * Polygon.
	 */
	public void SpecDressUp() {
		this.npoints = this.ver.size();
		this.xpoints = new int[this.npoints];
		this.ypoints = new int[this.npoints];
		this.zpoints = new int[this.npoints];
		for (int i = 0; i < this.npoints; i++) {
			Double[] v = (Double[]) this.ver.elementAt(i);
			if (this.rotate == null) {
				if (this.scalable) {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + v[0]
									.doubleValue()) * this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + v[1]
									.doubleValue()) * this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + v[0].doubleValue());
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + v[1].doubleValue());
				}
			} else {
				if (this.scalable) {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue() + (v[0]
									.doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot))
									* this.os.zoom);
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue() + (v[1]
									.doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot))
									* this.os.zoom);
				} else {
					this.xpoints[i] = (int) Math
							.round((this._pos[0].doubleValue())
									* this.os.zoom + (v[0].doubleValue()
									* this.cosrot + v[1].doubleValue()
									* this.sinrot));
					this.ypoints[i] = (int) Math
							.round((this._pos[1].doubleValue())
									* this.os.zoom + (v[1].doubleValue()
									* this.cosrot - v[0].doubleValue()
									* this.sinrot));
				}
			}

			if (this.scalable) {
				this.zpoints[i] = (int) Math.round((_pos[2].doubleValue() + v[2]
				                        				.doubleValue()) * this.os.zoom);
			} else {
				this.zpoints[i] = (int) Math
				.round((_pos[2].doubleValue()) * this.os.zoom + v[2]
				                                                      .doubleValue());
			}

		}
		this.shape = new Polygon(this.xpoints, this.ypoints, this.npoints);
		// Bounds come from the freshly built shape, so this must follow the Polygon construction.
		this.RecalcBounds(this.shape);
	}

	/**
	 * Returns false for any property other than VERTEX and ROTATE.
	 */
	public boolean SpecParam(String prop, String propv) {
		if (prop.equals("VERTEX")) {
			Double[] vstr;

			// Pre-filling with zeros gives a vertex that supplies fewer than three components a
			// zero for each one left out.
			vstr = new Double[3];
			for (int i = 0; i < 3; i++) {
				vstr[i] = new Double(0);
			}
			StringTokenizer st = new StringTokenizer(propv, ",");
			// Tokens past the third are ignored. StringTokenizer skips empty fields, so "1,,2"
			// yields {1.0, 2.0, 0.0}, not a zero y.
			int argcount = Math.min(st.countTokens(), 3);
			String str = null;

			for (int i = 0; i < argcount; i++) {
				str = st.nextToken();

				// Tokens with the LOC: or GLB: prefix are resolved through OLinkTo, and the
				// returned object is kept as is, which lets SpecRecalculate later match it by
				// identity.
				if (str.startsWith("LOC:") || str.startsWith("GLB:")) {
					vstr[i] = (Double) this.OLinkTo(4, str);
				} else {
					try {
						vstr[i] = new Double(str);
					} catch (Exception e) {
						vstr[i] = new Double(0);
					}
				}
			}

			this.ver.addElement(vstr);

			return true;
		} else if (prop.equals("ROTATE")) {

			String str = propv;

			// Unlike a vertex, an unparsable angle becomes null, which turns rotation off rather
			// than using zero.
			if (str.startsWith("LOC:") || str.startsWith("GLB:")) {
				this.rotate = (Double) this.OLinkTo(4, str);
			} else {
				try {
					this.rotate = new Double(str);
				} catch (Exception e) {
					this.rotate = null;
				}
			}
			// cosrot and sinrot are updated only for a non-null angle; when rotation is off the
			// loops ignore them.
			if (this.rotate != null) {
				this.cosrot = Math.cos(this.rotate.doubleValue());
				this.sinrot = Math.sin(this.rotate.doubleValue());
			}

			return true;
		}
		return false;
	}

}
