/*
 * A triangle with three vertices in local coordinates, read from record fields 8 to 10 and written
 * back by RecFields in the same "x:y:z" form. RecalcShape places each vertex with the inherited
 * loc and rotmtx, turns it by the OmegaSpace view and scales it by zoom into screen points, then
 * builds a bounding box widened by the tolerance. Paint strokes the closed outline, and this class
 * does nothing for selection or descriptions.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.StringTokenizer;

public class O3_R_p3face extends O3_R_object
{
	public double[][] points;
	public Polygon shape=new Polygon();
	public O3_R_p3face(O_3Space o3s,String p_id,double x,double y,double z)
	{
		super(o3s,p_id,x,y,z);
		// Interactively created faces start with all three vertices at the local origin.
		points=new double[3][3];
	}
	public O3_R_p3face(O_3Space o3s,Record rec)
	{
		super(o3s,rec);
		points=new double[3][3];
		StringTokenizer st;
		for(int i=0;i<3;i++)
		{
			st=new StringTokenizer(rec.fieldValues[8+i],":");
			points[i][0]=Double.valueOf(st.nextToken()).doubleValue();
			points[i][1]=Double.valueOf(st.nextToken()).doubleValue();
			points[i][2]=Double.valueOf(st.nextToken()).doubleValue();
		}
		shape=new Polygon();
		// There are four slots because the fourth repeats the first vertex and closes the outline.
		shape.xpoints=new int[4];
		shape.ypoints=new int[4];
		shape.npoints=4;
	}
	public void RecalcShape()
	{
		OmegaSpace os=o3s.os;
		int i;
		double x,y,z;
		double x1,y1;
		// Example: loc (10,0,0), identity rotation and vertex (1,0,0) place the vertex at
		// (11,0,0); with the view centre at the origin, an identity view and zoom 2, its screen x
		// is 22.
		for(i=0;i<3;i++)
		{
			// Oggetto su stesso riferimento dell'oggetto
			x=(x1=loc[0]+rotmtx[0][0]*points[i][0]+rotmtx[0][1]*points[i][1]+rotmtx[0][2]*points[i][2]);
			y=(y1=loc[1]+rotmtx[1][0]*points[i][0]+rotmtx[1][1]*points[i][1]+rotmtx[1][2]*points[i][2]);
			z=loc[2]+rotmtx[2][0]*points[i][0]+rotmtx[2][1]*points[i][1]+rotmtx[2][2]*points[i][2];
			// Oggetto su stesso riferimento dell'ambiente
			x-=os.rotcenter[0];
			y-=os.rotcenter[1];
			z-=os.rotcenter[2];
			// Only the view's first two rows are used, so depth is dropped and there is no
			// perspective.
			x1=os.rotmtx[0][0]*(x)+os.rotmtx[0][1]*(y);
			y1=os.rotmtx[1][0]*(x)+os.rotmtx[1][1]*(y)+os.rotmtx[1][2]*(z);
			// Proiezione sullo schermo
			shape.xpoints[i]=(int)Math.round((os.rotcenter[0]+x1)*os.zoom);
			shape.ypoints[i]=(int)Math.round((os.rotcenter[1]+y1)*os.zoom);
			// The first vertex sets the min and max, and later vertices widen them.
			if(i==0)
				bound[0]=bound[2]=shape.xpoints[i];
			else
			{
				if(bound[0]>shape.xpoints[i]) bound[0]=shape.xpoints[i];
				if(bound[2]<shape.xpoints[i]) bound[2]=shape.xpoints[i];
			}
			if(i==0)
				bound[1]=bound[3]=shape.ypoints[i];
			else
			{
				if(bound[1]>shape.ypoints[i]) bound[1]=shape.ypoints[i];
				if(bound[3]<shape.ypoints[i]) bound[3]=shape.ypoints[i];
			}
		}
		shape.xpoints[3]=shape.xpoints[0];
		shape.ypoints[3]=shape.ypoints[0];
		// Widening the box by the tolerance lets clicks just outside the lines still hit it.
		bound[0]-=OmegaSpace.tolleranza;
		bound[1]-=OmegaSpace.tolleranza;
		bound[2]+=OmegaSpace.tolleranza;
		bound[3]+=OmegaSpace.tolleranza;
	}
	public String[] RecFields()
	{
		String[] f=new String[3];
		for(int i=0;i<3;i++) f[i]=points[i][0]+":"+points[i][1]+":"+points[i][2];
		return f;
	}
	public void InheritSelection(O3_R_object p_obj)
	{
	}
	
	public void Paint(Graphics g,Color fg)
	{
		g.setColor(color);
		// The outline is drawn solid in the object's own color, ignoring ltype and fg.
		g.drawPolyline(shape.xpoints,shape.ypoints,shape.npoints);
	}
	
	public String InsideDescription(int x,int y)
	{
		return null;
	}
	public void Select(int x,int y,boolean multiselect[])
	{
	}
}
