/*
 * Draws a torus, or an arc of one, as a wireframe: rings of the tube cross-section placed at steps
 * around the main axis, joined point to point by lines running along the ring. The Record
 * constructor reads both radii and the angle span from fields 8 to 11 and brings the span into
 * range. Paint recomputes the ring density from the current zoom on each call. It moves every
 * point by the object's own placement and then by the view rotation, and for an open arc it fans
 * both end rings in to the tube centre. Shape recalculation, selection and hit description do
 * nothing for this kind.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

public class O3_R_torus extends O3_R_object
{
	/**
	 * Each cross-section ring has nod*4 points, a quarter circle of nod points per quadrant.
	 */
	public int nod = 0;		// number-of-division for recalculating image
	
	public double radius;			// larger of radius1 & radius2, used by calcNOD
	public double radius1;		// R of the ring (distance to the tube centre)
	public double radius2;		// R of the tube cross-section
	public double beg_ang,end_ang;	// begin & end angle
	/**
	 * True when the span falls short of a full turn by more than 0.001; only then are the two ends
	 * capped.
	 */
	public boolean isopen;

	/**
	 * Start angles of the four quarter circles (0, π/2, π, 3π/2) from which Paint fills the
	 * cross-section in order.
	 */
	public double PI0;
	public double PI1;
	public double PI2;
	public double PI3;
	
	/**
	 * Ring density grows with the square root of the on-screen size: zoom 1 and radius 36 give
	 * ceil(sqrt(9.1)) = 4, so 16 points per ring; a zero radius still gives ceil(sqrt(0.1)) = 1.
	 */
	private void calcNOD(){
		nod = (int)Math.round(Math.ceil(Math.sqrt((o3s.os.zoom*radius/4.0)+0.1)));
	}
	public void RecalcShape() {
	}
	/**
	 * Same order in which the Record constructor reads fields 8 to 11, so a row written by
	 * SendObject rebuilds this torus; a full turn goes out as -π and π.
	 */
	public String[] RecFields() {
		return new String[] { ""+radius1, ""+radius2, ""+beg_ang, ""+end_ang };
	}
	public void InheritSelection(O3_R_object sel){
	}

	// constructor - default
	public O3_R_torus(O_3Space o3space,String id,double x,double y,double z){
		super(o3space,id,x,y,z);

		PI0 = 0.0;
		PI1 = (Math.PI)/2;
		PI2 = (Math.PI);
		PI3 = PI1+PI2;
	}

	// constructor - Record
	public O3_R_torus(O_3Space o3space,Record inst)	{
		super(o3space,inst);

		PI0 = 0.0;
		PI1 = (Math.PI)/2;
		PI2 = (Math.PI);
		PI3 = PI1+PI2;

		// Negative radii are taken by magnitude; a field that is not a number makes Double.valueOf
		// throw NumberFormatException.
		radius1 = Math.abs(Double.valueOf(inst.fieldValues[8]).doubleValue());
		radius2 = Math.abs(Double.valueOf(inst.fieldValues[9]).doubleValue());
		beg_ang = Double.valueOf(inst.fieldValues[10]).doubleValue();
		end_ang = Double.valueOf(inst.fieldValues[11]).doubleValue();
		// Brings the span into [0, 2π]: beg 1, end 0.5 moves beg to 1-2π ≈ -5.28, a span of about
		// 5.78; beg 0, end 7 moves end to about 0.72.
		while(end_ang-beg_ang<0)
			beg_ang-=Math.PI*2;
		while(end_ang-beg_ang>Math.PI*2)
			end_ang-=Math.PI*2;

		// A span within 0.001 of a full turn counts as closed and is reset to exactly -π..π, which
		// Paint's sweep then starts from.
		if(end_ang-beg_ang-Math.PI*2<-0.001)
			isopen = true;
		else
		{
			isopen = false;
			beg_ang = -Math.PI;
			end_ang = Math.PI;
		}
		// calcNOD reads radius, so radius has to be set before it is called.
		radius = Math.max(radius1,radius2);;
		calcNOD();
	}

	public void Paint(Graphics g,Color defcolor){
		// All buffers below are sized from nod, so it must be current before they are built.
		calcNOD();
		
		double ang,cur_ang,sweep;
		double ca,sa,cx,cy;
		double x,y,z,wx,wy,wz,tx,ty;
		int px,py;

		int i,j;

		OmegaSpace os=o3s.os;

		double [] angle = new double[4];
		
		Polygon tmpply,ply;

		int tmpn;
		
		ply = new Polygon();
		tmpply = new Polygon();
		// One extra slot repeats the first point so that drawPolyline closes the ring.
		tmpn = nod*4+1;
		ply.xpoints = new int[tmpn];
		ply.ypoints = new int[tmpn];
		ply.npoints = tmpn;		
		tmpply.xpoints = new int[tmpn];
		tmpply.ypoints = new int[tmpn];
		tmpply.npoints = tmpn;		
		
		double [] ox = new double[tmpn-1];
		double [] oy = new double[tmpn-1];

		// ang, π/(2·nod), is both the step between cross-section points and the step between rings
		// along the main axis.
		ang = PI1/nod;

		angle[0] = PI0;
		angle[1] = PI1;
		angle[2] = PI2;
		angle[3] = PI3;
		
		// calculate the original 3D polyline data-point
		for(i=0;i<nod;i++){
			for(j=0;j<4;j++){
				ox[j*nod+i] = radius2*Math.cos(angle[j]);
				oy[j*nod+i] = radius2*Math.sin(angle[j]);
				angle[j] += ang;
			}
		}
		// transform data point into pixel
		cur_ang = beg_ang;

		angle[0] = PI0;
		angle[1] = PI1;
		angle[2] = PI2;
		angle[3] = PI3;
		
		// The tube circle lies in the plane of the radial direction (ca, sa) and the z axis,
		// centred radius1 out from the torus centre.
		ca = Math.cos(cur_ang);
		sa = Math.sin(cur_ang);
		cx = radius1*ca;
		cy = radius1*sa;
		
		for(i=0;i<nod;i++){
			for(j=0;j<4;j++){
				x = cx + ca*ox[j*nod+i];
				y = cy + sa*ox[j*nod+i];
				z = oy[j*nod+i];

				// Object space to world: rotate by the object's matrix, then offset by its
				// location.
				wx = loc[0] + rotmtx[0][0]*x + rotmtx[0][1]*y + rotmtx[0][2]*z;
				wy = loc[1] + rotmtx[1][0]*x + rotmtx[1][1]*y + rotmtx[1][2]*z;
				wz = loc[2] + rotmtx[2][0]*x + rotmtx[2][1]*y + rotmtx[2][2]*z;

				// The view rotation is applied about os.rotcenter, and only its first two rows are
				// used, giving screen x and y; adding rotcenter back and scaling by zoom gives
				// pixels.
				wx -= os.rotcenter[0];
				wy -= os.rotcenter[1];
				wz -= os.rotcenter[2];
				
				tx = os.rotmtx[0][0]*wx + os.rotmtx[0][1]*wy;
				ty = os.rotmtx[1][0]*wx + os.rotmtx[1][1]*wy + os.rotmtx[1][2]*wz;

				ply.xpoints[j*nod+i] = (int)Math.round((tx+os.rotcenter[0])*os.zoom);
				ply.ypoints[j*nod+i] = (int)Math.round((ty+os.rotcenter[1])*os.zoom);
				angle[j] += ang;
			}
		}
		ply.xpoints[nod*4] = ply.xpoints[0];
		ply.ypoints[nod*4] = ply.ypoints[0];

		g.setColor(this.color);
		g.drawPolyline(ply.xpoints,ply.ypoints,ply.npoints);
		// cx and cy still hold the tube centre at beg_ang; that point goes through the same two
		// transforms as the ring points, with z 0.
		if(isopen){
			// close the begin end with lines to the tube centre
			wx = loc[0] + rotmtx[0][0]*cx + rotmtx[0][1]*cy;
			wy = loc[1] + rotmtx[1][0]*cx + rotmtx[1][1]*cy;
			wz = loc[2] + rotmtx[2][0]*cx + rotmtx[2][1]*cy;

			wx -= os.rotcenter[0];
			wy -= os.rotcenter[1];
			wz -= os.rotcenter[2];
		
			tx = os.rotmtx[0][0]*wx + os.rotmtx[0][1]*wy;
			ty = os.rotmtx[1][0]*wx + os.rotmtx[1][1]*wy + os.rotmtx[1][2]*wz;

			px = (int)Math.round((tx+os.rotcenter[0])*os.zoom);
			py = (int)Math.round((ty+os.rotcenter[1])*os.zoom);

			for(i=0;i<nod*4;i++)
				g.drawLine(ply.xpoints[i],ply.ypoints[i],px,py);
		}

		boolean findend = false;
		// Rings after the first sit on a grid of ang steps counted from a multiple of π at or
		// below cur_ang, so the first step may be short: with nod 4 (ang ≈ 0.393) and beg_ang 0.1,
		// the next ring is at 0.393, not 0.493.
		sweep = -PI2;
		
		while(sweep>cur_ang)
			sweep -= PI2;
		// Steps that do not pass cur_ang are skipped; the first step within 0.001 of end_ang is
		// clamped to end_ang and becomes the last ring.
		while(!findend){
			sweep+=ang;
			if(sweep>cur_ang){
				cur_ang = sweep;
				if(cur_ang>end_ang-0.001){
					cur_ang = end_ang;
					findend = true;
				}
			}
			else
				continue;
			
			angle[0] = PI0;
			angle[1] = PI1;
			angle[2] = PI2;
			angle[3] = PI3;
			
			ca = Math.cos(cur_ang);
			sa = Math.sin(cur_ang);
			cx = radius1*ca;
			cy = radius1*sa;

			for(i=0;i<nod;i++){
				for(j=0;j<4;j++){
					x = cx + ca*ox[j*nod+i];
					y = cy + sa*ox[j*nod+i];
					z = oy[j*nod+i];

					wx = loc[0] + rotmtx[0][0]*x + rotmtx[0][1]*y + rotmtx[0][2]*z;
					wy = loc[1] + rotmtx[1][0]*x + rotmtx[1][1]*y + rotmtx[1][2]*z;
					wz = loc[2] + rotmtx[2][0]*x + rotmtx[2][1]*y + rotmtx[2][2]*z;
		
					wx -= os.rotcenter[0];
					wy -= os.rotcenter[1];
					wz -= os.rotcenter[2];
				
					tx = os.rotmtx[0][0]*wx + os.rotmtx[0][1]*wy;
					ty = os.rotmtx[1][0]*wx + os.rotmtx[1][1]*wy + os.rotmtx[1][2]*wz;

					tmpply.xpoints[j*nod+i] = (int)Math.round((tx+os.rotcenter[0])*os.zoom);
					tmpply.ypoints[j*nod+i] = (int)Math.round((ty+os.rotcenter[1])*os.zoom);
					angle[j] += ang;
				}
			}
			tmpply.xpoints[nod*4]=tmpply.xpoints[0];
			tmpply.ypoints[nod*4]=tmpply.ypoints[0];
			g.drawPolyline(tmpply.xpoints,tmpply.ypoints,tmpply.npoints);
			
			// Lines along the ring join point i of the previous ring to point i of this one.
			for(i=0;i<nod*4;i++){
				g.drawLine(ply.xpoints[i],ply.ypoints[i],tmpply.xpoints[i],tmpply.ypoints[i]);
			}
			// Swapping the buffers makes this ring the previous one for the next step without
			// allocating new arrays.
			if(findend == false){
				Polygon viv;
				viv = ply;
				ply = tmpply;
				tmpply = viv;
				continue;
			}
			// The end cap uses the cx and cy of the ring that was clamped to end_ang.
			if(isopen){
				// close the end with lines to the tube centre
				wx = loc[0] + rotmtx[0][0]*cx + rotmtx[0][1]*cy;
				wy = loc[1] + rotmtx[1][0]*cx + rotmtx[1][1]*cy;
				wz = loc[2] + rotmtx[2][0]*cx + rotmtx[2][1]*cy;

				wx -= os.rotcenter[0];
				wy -= os.rotcenter[1];
				wz -= os.rotcenter[2];
		
				tx = os.rotmtx[0][0]*wx + os.rotmtx[0][1]*wy;
				ty = os.rotmtx[1][0]*wx + os.rotmtx[1][1]*wy + os.rotmtx[1][2]*wz;

				px = (int)Math.round((tx+os.rotcenter[0])*os.zoom);
				py = (int)Math.round((ty+os.rotcenter[1])*os.zoom);

				for(i=0;i<nod*4;i++)
					g.drawLine(tmpply.xpoints[i],tmpply.ypoints[i],px,py);
			}
		}
	}
	public void Select(int x,int y,boolean[] condits){
	}
	/**
	 * O_3Space.O3Inside treats null as no hit, so a torus never supplies a hover description.
	 */
	public String InsideDescription(int x,int y){
		return null;
	}
}
