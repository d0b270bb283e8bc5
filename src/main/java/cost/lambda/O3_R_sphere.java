package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

/**
* Objects of class O3_R_sphere are spheres of S<sup>2</sup>.<br>
* They are drawn as a wireframe of parallels and meridians.<br>
* The two parameters beg_ang and end_ang are the latitudes where the
* drawing begins and ends.<br>
* The number of parallels and meridians depends on the zoom value.
*/
public class O3_R_sphere extends O3_R_object {
	public int nod = 0;

	/**
	* Radius of the object.
	*/
	public double radius;
	/**
	* Polar angles of beginning and ending of the drawing
	*/
	public double beg_ang, end_ang;
	public double PI0, PI1, PI2, PI3;

	/**
	* Class constructor.<br>
	* In addition to calling the constructor of the base class
	* the constructor requires the parameters explained below.
	* @param	o3s	It is the reference to the space 3D.
	* @param	ref It is the label that references the<br>
	*			object and is defined by the identifier provided
	*			in creating object.
	* @param	dx	It is the displacement x for the first point of
	*			the attachment.
	* @param	dy	It is the displacement y for the first point of
	*			the attachment.
	* @param	dz	It is the displacement z for the first point of
	*			the attachment
	*/
	public O3_R_sphere(O_3Space o3s, String ref, double dx,double dy,double dz) {
		super(o3s, ref, dx, dy, dz);

		PI0 = 0;
		PI1 = Math.PI / 2;
		PI2 = Math.PI;
		PI3 = Math.PI + Math.PI / 2;
	}

	/**
	* Class constructor.<br>
	*/
	public O3_R_sphere(O_3Space o3s, Record el) {
		super(o3s, el);

		PI0 = 0;
		PI1 = Math.PI / 2;
		PI2 = Math.PI;
		PI3 = Math.PI + Math.PI / 2;

		// A negative radius is taken by its size, and latitudes are clamped to [-PI/2, PI/2]. A
		// field that is not a number makes new Double throw here.
		radius = Math.abs(new Double(el.fieldValues[8]).doubleValue());

		beg_ang = new Double(el.fieldValues[9]).doubleValue();
		if(beg_ang < -Math.PI/2) beg_ang = -Math.PI/2;
		if(beg_ang >  Math.PI/2) beg_ang =  Math.PI/2;

		end_ang = new Double(el.fieldValues[10]).doubleValue();
		if(end_ang < -Math.PI/2) end_ang = -Math.PI/2;
		if(end_ang >  Math.PI/2) end_ang =  Math.PI/2;

		calcNOD();
	}

  /**
  * The method is disabled.
  */
  public void RecalcShape() {
  }

	public String[] RecFields() {
		return new String[] { ""+radius, ""+beg_ang, ""+end_ang };
	}

  /**
  * The method is disabled.
  */
  public void InheritSelection(O3_R_object refObj) {
  }

	/**
	* Draws the object on the graphical context.
	* @param g Graphics context on which to draw
	* @param selcolor the color to use when the object is selected
	*/
	public void Paint(Graphics g, Color selcolor) {
		// Recomputed on every paint because the zoom may differ between paints.
		calcNOD();

		OmegaSpace os = o3s.os;

		Polygon	VcuPoli, VlePoli;

		double p = -PI1;
		double a[] = new double[4];
		a[0] = PI0;
		a[1] = PI1;
		a[2] = PI2;
		a[3] = PI3;

		double x0=0, y0=0, z0=0;
		double x00=0, y00=0, z00=0, p0=beg_ang;

		VcuPoli = new Polygon();
		// A ring holds 4*nod points plus one slot that repeats the first point, so the polyline
		// closes.
		VcuPoli.xpoints = new int[(nod << 2) + 1];
		VcuPoli.ypoints	= new int[(nod << 2) + 1];
		VcuPoli.npoints = (nod << 2) + 1;

		VlePoli = new Polygon();
		VlePoli.xpoints = new int[(nod << 2) + 1];
		VlePoli.ypoints	= new int[(nod << 2) + 1];
		VlePoli.npoints = (nod << 2) + 1;

		double b = PI1 / nod;

		// Disegno il primo parallelo
		double r = radius * Math.cos(p0);
		double	z = radius * Math.sin(p0);

		// a[j] starts at the four quadrant angles and advances by b, so index j*nod+i holds angle
		// j*PI/2 + i*b and the points stay in angular order.
		for(int i=0 ; i<nod ; i++)
			for(int j=0 ; j<4 ; j++) {
				x0 = r * Math.cos(a[j]);
				y0 = r * Math.sin(a[j]);

				// Rotazione dell'oggetto
				x00 = loc[0] +								+x0 * rotmtx[0][0] +						 	y0 * rotmtx[0][1] + z * rotmtx[0][2];
				y00 = loc[1] +														 x0 * rotmtx[1][0] +	y0 * rotmtx[1][1] +	z * rotmtx[1][2];
				z00 = loc[2] +														 x0 * rotmtx[2][0] +	y0 * rotmtx[2][1] +	z * rotmtx[2][2];

				// Rotazione finale
				x0 = x00-os.rotcenter[0];
				y0 = y00-os.rotcenter[1];
				z0 = z00-os.rotcenter[2];

				x00 = os.rotmtx[0][0]*x0 + os.rotmtx[0][1]*y0;
				y00 = os.rotmtx[1][0]*x0 + os.rotmtx[1][1]*y0 + os.rotmtx[1][2]*z0;

				VlePoli.xpoints[j * nod + i] = (int)Math.round((os.rotcenter[0]+x00) * os.zoom);
				VlePoli.ypoints[j * nod + i] = (int)Math.round((os.rotcenter[1]+y00) * os.zoom);

				a[j] += b;
			}

		VlePoli.xpoints[nod << 2] = VlePoli.xpoints[0];
		VlePoli.ypoints[nod << 2] = VlePoli.ypoints[0];

		x00 = loc[0] + z  * rotmtx[0][2];
		y00 = loc[1] + z  * rotmtx[1][2];
		z00 = loc[2] + z  * rotmtx[2][2];

		// Rotazione finale
		x0 = x00-os.rotcenter[0];
		y0 = y00-os.rotcenter[1];
		z0 = z00-os.rotcenter[2];

		x00 = os.rotmtx[0][0]*x0 + os.rotmtx[0][1]*y0;
		y00 = os.rotmtx[1][0]*x0 + os.rotmtx[1][1]*y0 + os.rotmtx[1][2]*z0;

		int	x01 = (int)Math.round((os.rotcenter[0]+x00) * os.zoom);
		int y01 = (int)Math.round((os.rotcenter[1]+y00) * os.zoom);

    // Disegno

		g.setColor(color);

		g.drawPolyline(VlePoli.xpoints, VlePoli.ypoints, VlePoli.npoints);

		for(int i=0 ; i<nod<<2 ; i++) {
			g.drawLine(VlePoli.xpoints[i], VlePoli.ypoints[i], x01, y01);
		}

		// Inner parallels lie on a grid of step b counted from the south pole, not from beg_ang. A
		// step is drawn only once it passes the previous latitude. If end_ang is not above
		// beg_ang, a single ring at end_ang follows the first one.
		p = -PI1;
		boolean cont = true;
		while(cont) {
			p += b;
			if(p > p0) {
				p0 = p;
				// The 0.001 margin snaps a step that lands just short of end_ang onto end_ang, so
				// no sliver ring is drawn.
				if(p0 > end_ang-.001) {
					p0 = end_ang;
					cont = false;
				}

				a[0] = PI0;
				a[1] = PI1;
				a[2] = PI2;
				a[3] = PI3;

				// Disegno i paralleli corretti
				r = radius * Math.cos(p0);
				z = radius * Math.sin(p0);

				for(int i=0 ; i<nod ; i++)
					for(int j=0 ; j<4 ; j++) {
						x0 = r * Math.cos(a[j]);
						y0 = r * Math.sin(a[j]);

						// Rotazione dell'oggetto
						x00 = loc[0] +								+x0 * rotmtx[0][0] +									 y0 * rotmtx[0][1] + z * rotmtx[0][2];
						y00 = loc[1] +														 x0 * rotmtx[1][0] +	y0 * rotmtx[1][1] +	z * rotmtx[1][2];
						z00 = loc[2] +														 x0 * rotmtx[2][0] +	y0 * rotmtx[2][1] +	z * rotmtx[2][2];

						// Rotazione finale
						x0 = x00-os.rotcenter[0];
						y0 = y00-os.rotcenter[1];
						z0 = z00-os.rotcenter[2];

						x00 = os.rotmtx[0][0]*x0 + os.rotmtx[0][1]*y0;
						y00 = os.rotmtx[1][0]*x0 + os.rotmtx[1][1]*y0 + os.rotmtx[1][2]*z0;

						VcuPoli.xpoints[j * nod + i] = (int)Math.round((os.rotcenter[0]+x00) * os.zoom);
						VcuPoli.ypoints[j * nod + i] = (int)Math.round((os.rotcenter[1]+y00) * os.zoom);

						a[j] += b;
					}

				VcuPoli.xpoints[nod << 2] = VcuPoli.xpoints[0];
				VcuPoli.ypoints[nod << 2] = VcuPoli.ypoints[0];

				g.drawPolyline(VcuPoli.xpoints, VcuPoli.ypoints, VcuPoli.npoints);

				for(int i=0 ; i<nod<<2 ; i++) {
					g.drawLine(VlePoli.xpoints[i], VlePoli.ypoints[i], VcuPoli.xpoints[i], VcuPoli.ypoints[i]);
				}

				// An intermediate ring becomes the previous ring for the next step by swapping
				// arrays. The last ring instead gets spokes to the axis point at its height,
				// closing the top as the first ring's spokes close the bottom.
				if(cont) {
					Polygon tmpPoli = VlePoli;
					VlePoli = VcuPoli;
					VcuPoli = tmpPoli;
				}
				else {
					// Disegna il meridiano
					x00 = loc[0] + z * rotmtx[0][2];
					y00 = loc[1] + z * rotmtx[1][2];
					z00 = loc[2] + z * rotmtx[2][2];

					// Rotazione finale
					x0 = x00-os.rotcenter[0];
					y0 = y00-os.rotcenter[1];
					z0 = z00-os.rotcenter[2];

					x00 = os.rotmtx[0][0]*x0 + os.rotmtx[0][1]*y0;
					y00 = os.rotmtx[1][0]*x0 + os.rotmtx[1][1]*y0  + os.rotmtx[1][2]*z0;

					int x02 = (int)Math.round((os.rotcenter[0]+x00) * os.zoom);
					int y02 = (int)Math.round((os.rotcenter[1]+y00) * os.zoom);

					for(int i=0 ; i<nod<<2 ; i++) {
						g.drawLine(VcuPoli.xpoints[i], VcuPoli.ypoints[i], x02, y02);
					}
				}
			}
		}

	}

  /**
  * The method is disabled.
  */
  public String InsideDescription(int x, int y) {
  	return null;
  }

  /**
  * The method is disabled.
  */
  public void Select(int i1, int i2, boolean[] i3) {}

  /**
   * Sets the ring resolution from the zoom: nod = ceil(sqrt(zoom*radius/4 + 0.1)); zoom 1 and
   * radius 100 give ceil(5.01) = 6. The added 0.1 keeps nod at least 1 when zoom*radius is 0, so
   * PI1/nod stays finite.
   */
  private void calcNOD() {
  	// Aggiusta il numero di longitudi elementari
  	nod = (int)Math.round(Math.ceil(Math.sqrt(o3s.os.zoom*radius/4 + .1)));
  }

}
