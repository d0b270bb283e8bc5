/*
 * An open line through any number of local points, each of which may carry a label, with both
 * per-point and whole-object selection. The record constructor takes every field from 8 on as one
 * point, "x:y:z" optionally followed by "#label", and RecFields writes the points back the same
 * way. RecalcShape projects the points and the bounding box as the face does, and Paint draws the
 * line and the selection marks. Select and InsideDescription hit-test the projected points within
 * OmegaSpace.tolleranza; selected marks the whole line, while select and manysel track single
 * points.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.StringTokenizer;

public class O3_R_polyline extends O3_R_object
{
	/**
	 * Stays 0 for lines created interactively, whose point arrays remain null, so the loops below
	 * do nothing.
	 */
	public int nop=0;
	public double points[][];
	public boolean select[];
	public String descript[];
	public Polygon shape=new Polygon();
	public O3_R_polyline(O_3Space o3s,String p_id,double x,double y,double z)
	{
		super(o3s,p_id,x,y,z);
	}
	public O3_R_polyline(O_3Space o3s,Record rec)
	{
		super(o3s,rec);
		// A record with 11 fields gives 3 points.
		nop=rec.fieldValues.length-8;
		points=new double[nop][3];
		select=new boolean[nop];
		descript=new String[nop];
		String s;
		int ii;
		for(int i=0;i<nop;i++)
		{
			s=rec.fieldValues[8+i];
			// Text after the first '#' is the label, so "1:2:3#A" gives the point (1,2,3) labelled
			// "A".
			ii=s.indexOf('#');
			if(ii<0) descript[i]=null;
			else
			{
				descript[i]=s.substring(ii+1);
				s=s.substring(0,ii);
			}
			StringTokenizer st=new StringTokenizer(s,":");
			try
			{
				points[i][0]=Double.valueOf(st.nextToken()).doubleValue();
				points[i][1]=Double.valueOf(st.nextToken()).doubleValue();
				points[i][2]=Double.valueOf(st.nextToken()).doubleValue();
			}
			catch(Exception e){}
			select[i]=false;
		}
		shape=new Polygon();
		shape.xpoints=new int[nop];
		shape.ypoints=new int[nop];
		shape.npoints=nop;
	}
	public void RecalcShape()
	{
		OmegaSpace os=o3s.os;
		int i;
		double x,y,z;
		double x1,y1;
		for(i=0;i<nop;i++)
		{
			// Oggetto su stesso riferimento dell'oggetto
			x=(x1=loc[0]+rotmtx[0][0]*points[i][0]+rotmtx[0][1]*points[i][1]+rotmtx[0][2]*points[i][2]);
			y=(y1=loc[1]+rotmtx[1][0]*points[i][0]+rotmtx[1][1]*points[i][1]+rotmtx[1][2]*points[i][2]);
			z=loc[2]+rotmtx[2][0]*points[i][0]+rotmtx[2][1]*points[i][1]+rotmtx[2][2]*points[i][2];
			// Oggetto su stesso riferimento dell'ambiente
			x-=os.rotcenter[0];
			y-=os.rotcenter[1];
			z-=os.rotcenter[2];
			x1=os.rotmtx[0][0]*(x)+os.rotmtx[0][1]*(y);
			y1=os.rotmtx[1][0]*(x)+os.rotmtx[1][1]*(y)+os.rotmtx[1][2]*(z);
			// Proiezione sullo schermo
			shape.xpoints[i]=(int)Math.round((os.rotcenter[0]+x1)*os.zoom);
			shape.ypoints[i]=(int)Math.round((os.rotcenter[1]+y1)*os.zoom);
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
		bound[0]-=OmegaSpace.tolleranza;
		bound[1]-=OmegaSpace.tolleranza;
		bound[2]+=OmegaSpace.tolleranza;
		bound[3]+=OmegaSpace.tolleranza;
	}
	
	public String[] RecFields()
	{
		String[] f=new String[nop];
		for(int i=0;i<nop;i++) f[i]=points[i][0]+":"+points[i][1]+":"+points[i][2]+(descript[i]==null?"":"#"+descript[i]);
		return f;
	}
	public void InheritSelection(O3_R_object p_obj)
	{
		int i;
		// p_obj must be a polyline or the cast throws. Only the first min(nop, re.nop) flags are
		// copied and manysel is recounted from them: if the other line had points 1 and 3 selected
		// and this one has 3 points, only point 1 stays selected and manysel is 1.
		O3_R_polyline re=(O3_R_polyline)p_obj;
		selected=re.selected;
		manysel=0;
		for(i=0;i<nop && i<re.nop;i++)
		{
			select[i]=re.select[i];
			if(select[i]) manysel++;
		}
	}
	public void Paint(Graphics g,Color fg)
	{
		g.setColor(color);
		// Unlike the face, this honours ltype through the space's DrawPolyline, and the marks use
		// fg.
		o3s.DrawPolyline(g,ltype,shape.xpoints,shape.ypoints,shape.npoints);
		g.setColor(fg);
		// Whole-object selection puts a 5x5 square centred on each point; otherwise only
		// individually selected points get marks.
		if(selected)
			for(int i=0;i<nop;i++)
				g.fillRect(shape.xpoints[i]-2,shape.ypoints[i]-2,5,5);
		else
		{
			if(manysel>0)
			{
				for(int i=0;i<nop;i++)
					if(select[i])
						o3s.DrawSingleSel(g,shape.xpoints[i]-3,shape.ypoints[i]-3);
			}
		}
	}
	
	public String InsideDescription(int x,int y)
	{
		int i,dx,dy;
		// Returns for the first point within the tolerance on both axes, a square rather than a
		// circle; without a label it returns loc plus the unrotated local point, joined with ';'.
		for(i=0;i<nop;i++)
		{
			dx=shape.xpoints[i]-x;
			dy=shape.ypoints[i]-y;
			if(dx<-OmegaSpace.tolleranza)continue;
			if(dx>OmegaSpace.tolleranza)continue;
			if(dy<-OmegaSpace.tolleranza)continue;
			if(dy>OmegaSpace.tolleranza)continue;
			if(descript[i]==null) return Double.toString(loc[0]+points[i][0])+';'+Double.toString(loc[1]+points[i][1])+';'+Double.toString(loc[2]+points[i][2]);
			else return descript[i];
		}
		return null;
	}
	private void deselectall()
	{
		int i;
		for(i=0;i<nop;i++) select[i]=false;
		manysel=0;
	}
	private void selectall()
	{
		int i;
		for(i=0;i<nop;i++) select[i]=true;
		manysel=nop;
	}
	public void Select(int x,int y,boolean multiselect[])
	{
		int i=-1;
		int dx,dy;
		// i ends as the index of the first point within the tolerance square, or -1 when the click
		// misses the box or every point.
		if(BoundContained(x,y))
		{
			for(i=0;i<nop;i++)
			{
				dx=shape.xpoints[i]-x;
				dy=shape.ypoints[i]-y;
				if(dx<-OmegaSpace.tolleranza)continue;
				if(dx>OmegaSpace.tolleranza)continue;
				if(dy<-OmegaSpace.tolleranza)continue;
				if(dy>OmegaSpace.tolleranza)continue;
				break;
			}
			if(i==nop) i=-1;
		}
		// Unless flag 4 or flag 5 is set, a click first clears all point and object selection,
		// even when it hits nothing.
		if(!multiselect[4])
			if(! multiselect[5])
			{
				deselectall();
				selected=false;
			}
		if(i>=0)
		{
			// With flag 6 set the click acts on points: flag 5 removes and otherwise it adds, and
			// flag 3 extends either to all points. Without flag 6 it sets or clears the
			// whole-object selection instead.
			if(multiselect[6])
			{
				if(multiselect[5])
				{
					if(multiselect[3]) deselectall();
					else
					{
						// manysel changes only when a flag really flips, so repeated clicks on the
						// same point keep the count right.
						if(select[i])
						{
							manysel--;
						}
						select[i]=false;
					}
				}
				else
				{
					if(multiselect[3]) selectall();
					else
					{
						if(!select[i]) manysel++;
						select[i]=true;
					}
				}
			}
			else
				if(multiselect[5]) selected=false;
				else selected=true;
		}
	}
}
