/*
 * Draws a truncated cone as a wireframe: two bases of 4*nod points each, spokes from every point
 * to its base centre, and lines joining matching points of the two bases. The record constructor
 * reads both radii and the axial offset from fields 8 to 10. Each point is placed with the
 * object's rotmtx and loc, then projected through the space's rotcenter, rotmtx and zoom to
 * pixels.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

public class O3_R_cone extends O3_R_object {

	public double radius1, radius2;
	/**
	 * Signed offset of the second base along the third column of rotmtx; the first base sits at
	 * loc.
	 */
	public double dir;

	/**
	 * Points per quarter circle; each base has 4*nod.
	 */
	public int nod = 0;
	public double radius;

	/**
	 * Start angles of the four quarters, set only by the record constructor.
	 */
	public double PI0, PI1, PI2, PI3;

	public O3_R_cone(O_3Space p_o3s, String p_path, double x1, double y1, double z1)
	{ super(p_o3s, p_path, x1, y1, z1); }
			
	public O3_R_cone(O_3Space p_o3s, Record p_r)
	{
		super(p_o3s, p_r);
		PI0 = 0;
		PI1 = Math.PI / 2;
		PI2 = Math.PI;
		PI3 = PI1 + Math.PI;
		// Radii are stored as absolute values, while dir keeps its sign so the second base may lie
		// on either side of loc.
		radius1 = Math.abs(Double.valueOf(p_r.fieldValues[8]).doubleValue());
		radius2 = Math.abs(Double.valueOf(p_r.fieldValues[9]).doubleValue());
		dir = Double.valueOf(p_r.fieldValues[10]).doubleValue();
		// The larger radius sets the point count for both bases.
		radius = Math.max(radius1, radius2);
		// nod = ceil(sqrt(zoom*radius/4 + 0.1)); the +0.1 keeps nod at least 1 when zoom*radius is
		// 0, so PI1/nod in Paint never divides by zero. E.g. zoom 1 and radius 16 give sqrt(4.1) ≈
		// 2.02, so nod is 3 and each base has 12 points.
		calcNOD();
	}

	/* public: */
	public void RecalcShape() { }

	public String[] RecFields() { return new String[] { ""+radius1, ""+radius2, ""+dir }; }

	/* public: */
	public void InheritSelection(O3_R_object p_r) { }

	/* public: */
	public void Paint(Graphics g, Color clr)
	{
		/*	si disegnano le due basi, ciascuna con 4 * nod vertici, poi si
		uniscono i vertici al centro della propria base e i vertici
		corrispondenti delle due basi tra loro.*/
		double cda, db0, dz, ca[ ];
		double vx, vy, px, py, pz, sx, sy;
		Polygon ple, pld;
		OmegaSpace os = o3s.os;
		int cox, coy; // coordinate del centro

		// Recomputed here so the point count follows the current zoom.
		calcNOD();

		ca = new double[4];
		ple = new Polygon(); pld = new Polygon();

		ple.xpoints = new int[nod * 4 + 1]; ple.ypoints = new int[nod * 4 + 1]; ple.npoints = nod * 4 + 1;
		pld.xpoints = new int[nod * 4 + 1]; pld.ypoints = new int[nod * 4 + 1]; pld.npoints = nod * 4 + 1;

		// Quarter j starts at j*π/2 and advances cda per step, so index i + j*nod holds angle (i +
		// j*nod)*π/(2*nod) and the array runs around the circle in order; with nod 2, index 5 (i
		// 1, j 2) sits at 5π/4.
		cda = PI1 / nod;
		ca[0] = PI0; ca[1] = PI1; ca[2] = PI2; ca[3] = PI3;
		dz = 0;
		// primo lato
		for (int i = 0; i < nod; i++) {
			for (int j = 0; j < 4; j++) {
				// calcolo la posizione del vertice
				vx = Math.cos(ca[j]) * radius1; vy = Math.sin(ca[j]) * radius1;

				px = loc[0] + rotmtx[0][0] * vx + rotmtx[0][1] * vy;
				py = loc[1] + rotmtx[1][0] * vx + rotmtx[1][1] * vy + rotmtx[1][2] * dz;
				pz = loc[2] + rotmtx[2][0] * vx + rotmtx[2][1] * vy + rotmtx[2][2] * dz;
				// memorizzo il vertice
				px -= os.rotcenter[0]; py -= os.rotcenter[1]; pz -= os.rotcenter[2];
				sx = os.rotmtx[0][0] * px + os.rotmtx[0][1] * py;
				sy = os.rotmtx[1][0] * px + os.rotmtx[1][1] * py + os.rotmtx[1][2] * pz;
				// Screen pixel is (rotcenter + rotated offset) * zoom, rounded.
				ple.xpoints[i + j * nod] = (int)Math.round((os.rotcenter[0] + sx) * os.zoom);
				ple.ypoints[i + j * nod] = (int)Math.round((os.rotcenter[1] + sy) * os.zoom);
				ca[j] += cda;
			}
		}
		// The extra last slot repeats point 0 so drawPolyline closes the ring.
		ple.xpoints[nod * 4] = ple.xpoints[0];
		ple.ypoints[nod * 4] = ple.ypoints[0];
		// coordinate del centro del primo lato
		px = loc[0]; py = loc[1]; pz = loc[2];

		px -= os.rotcenter[0]; py -= os.rotcenter[1]; pz -= os.rotcenter[2];
		sx = os.rotmtx[0][0] * px + os.rotmtx[0][1] * py;
		sy = os.rotmtx[1][0] * px + os.rotmtx[1][1] * py + os.rotmtx[1][2] * pz;
		cox = (int)Math.round((os.rotcenter[0] + sx) * os.zoom);
		coy = (int)Math.round((os.rotcenter[1] + sy) * os.zoom);
		
		// Reset because the first loop left each ca[j] a full quarter further on.
		ca[0] = PI0; ca[1] = PI1; ca[2] = PI2; ca[3] = PI3;
		/* direzione */
		db0 = dir;
		for (int i = 0; i < nod; i++) {
			for (int j = 0; j < 4; j++)	{
				// calcolo la posizione del vertice
				vx = Math.cos(ca[j]) * radius2; vy = Math.sin(ca[j]) * radius2;

				// The third column of rotmtx scaled by dir shifts this base along the cone's axis.
				px = loc[0] + rotmtx[0][0] * vx + rotmtx[0][1] * vy + rotmtx[0][2] * db0;
				py = loc[1] + rotmtx[1][0] * vx + rotmtx[1][1] * vy + rotmtx[1][2] * db0;
				pz = loc[2] + rotmtx[2][0] * vx + rotmtx[2][1] * vy + rotmtx[2][2] * db0;
				// memorizzo il vertice
				px -= os.rotcenter[0]; py -= os.rotcenter[1]; pz -= os.rotcenter[2];
				sx = os.rotmtx[0][0] * px + os.rotmtx[0][1] * py;
				sy = os.rotmtx[1][0] * px + os.rotmtx[1][1] * py + os.rotmtx[1][2] * pz;
				pld.xpoints[i + j * nod] = (int)Math.round((os.rotcenter[0] + sx) * os.zoom);
				pld.ypoints[i + j * nod] = (int)Math.round((os.rotcenter[1] + sy) * os.zoom);
				ca[j] += cda;
			}
		}
		pld.xpoints[nod * 4] = pld.xpoints[0];
		pld.ypoints[nod * 4] = pld.ypoints[0];

		// coordinate del centro del secondo lato
		px = loc[0] + rotmtx[0][2] * db0; py = loc[1] + rotmtx[1][2] * db0; pz = loc[2] + rotmtx[2][2] * db0;
		px -= os.rotcenter[0]; py -= os.rotcenter[1]; pz -= os.rotcenter[2];
		sx = os.rotmtx[0][0] * px + os.rotmtx[0][1] * py;
		sy = os.rotmtx[1][0] * px + os.rotmtx[1][1] * py + os.rotmtx[1][2] * pz;
		int cdx = (int)Math.round((os.rotcenter[0] + sx) * os.zoom);
		int cdy = (int)Math.round((os.rotcenter[1] + sy) * os.zoom);

		//---------------------------------------------------------------------------
		g.setColor(this.color);
		g.drawPolyline(ple.xpoints, ple.ypoints, ple.npoints);
		g.drawPolyline(pld.xpoints, pld.ypoints, pld.npoints);
		// Only the 4*nod real points are visited; the closing duplicate would redraw point 0.
		for (int i = 0; i < nod * 4; i++) {
			g.drawLine(ple.xpoints[i], ple.ypoints[i], cox, coy);
			g.drawLine(pld.xpoints[i], pld.ypoints[i], cdx, cdy);
			g.drawLine(ple.xpoints[i], ple.ypoints[i], pld.xpoints[i], pld.ypoints[i]);
		}
	}

	/* public: */
	public String InsideDescription(int px, int py) { return null; }

	/* public: */
	public void Select(int x1, int y1, boolean[ ] p_sel) { }

	/* private: */
	private void calcNOD()
	{
		/* il numero di divisioni aumenta con lo zoom e con il raggio */
		nod = (int)Math.round(Math.ceil(Math.sqrt((o3s.os.zoom * radius / 4) + 0.1)));
	}
}
