/*
 * Base of the drawable objects of an O_3Space: each holds a placement (a location plus a 3x3
 * rotation), a color, a layer, a line type and a screen bounding box. An object is built either
 * interactively, which opens an O3_K_EditFrame on it, or from a Record whose fields 2 to 7 carry
 * the id, layer, color, line type, location and rotation text. Subclasses map their local points
 * through loc and rotmtx in RecalcShape and fill bound, which BoundContained then uses for hit
 * tests. RecalcShape reads rotmtx, so a new rotation shows only after the shape is recalculated.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.util.StringTokenizer;

public abstract class O3_R_object
{
	O_3Space o3s=null;
	String id=null;
	int layer=0;
	Color color=null;
	int ltype=0;
	/**
	 * Object origin in space coordinates; any coordinate the record fails to supply stays 0.
	 */
	double loc[]=new double[3];
	/**
	 * Row i of this matrix dotted with a local point gives coordinate i of that point before loc
	 * is added.
	 */
	double rotmtx[][]=new double[3][3];
	/**
	 * Screen rectangle as min x, min y, max x, max y, edges inclusive; all zero until a subclass's
	 * RecalcShape fills it.
	 */
	public int bound[]=new int[4];
	boolean selected=false;
	/**
	 * Count of individually selected points, kept by subclasses alongside their per-point flags.
	 */
	int manysel=0;
	O3_K_EditFrame editframe=null;
	public static final int headsize=8;
	public O3_R_object(O_3Space o3s,String p_id,double x,double y,double z)
	{
		this.o3s=o3s;
		// The default color is entry 1 of the space's palette.
		color=this.o3s.color[1];
		loc[0]=x;
		loc[1]=y;
		loc[2]=z;
		O3_Math.UNIT_Mtx(rotmtx);
		editframe=new O3_K_EditFrame(this,p_id,true);
		editframe.show();
	}
	public O3_R_object(O_3Space o3s,Record rec)
	{
		this.o3s=o3s;
		id=rec.fieldValues[2];
		layer=Integer.parseInt(rec.fieldValues[3]);
		// The color field is either one packed RGB integer or "r:g:b"; a colon selects the second
		// form.
		int i=rec.fieldValues[4].indexOf(':');
		if(i<0) color=new Color(Integer.parseInt(rec.fieldValues[4]));
		else
		{
			int k,r=0,g=0,b=0;
			try
			{
				r=Integer.parseInt(rec.fieldValues[4].substring(0,i));
				String co=rec.fieldValues[4].substring(i+1);
				k=co.indexOf(':');
				if(k<0) g=Integer.parseInt(co);
				else
				{
					g=Integer.parseInt(co.substring(0,k));
					b=Integer.parseInt(co.substring(k+1));
				}
			}
			catch(Exception e)
			{
			}
			color=new Color(r,g,b);
		}
		ltype=Integer.parseInt(rec.fieldValues[5]);
		StringTokenizer s;
		s=new StringTokenizer(rec.fieldValues[6],":");
		try
		{
			loc[0]=Double.valueOf(s.nextToken()).doubleValue();
			loc[1]=Double.valueOf(s.nextToken()).doubleValue();
			loc[2]=Double.valueOf(s.nextToken()).doubleValue();
		}
		catch(Exception e) {}
		RecalcRotMtx(rec.fieldValues[7]);

		bound[0]=bound[1]=bound[2]=bound[3]=0;
	}
	public boolean BoundContained(int x,int y)
	{
		// A point on the edge is inside: with bound (10,20,30,40), the point (30,40) is contained.
		if((x<bound[0]) || (x>bound[2])) return false;
		if((y<bound[1]) || (y>bound[3])) return false;
		return true;
	}
	// 'V' = direction vector (+ optional angle), 'S' = sequence of axis rotations,
	// 'M' = explicit 3x3 matrix, otherwise one or two angles
	public void RecalcRotMtx(String s)
	{
		int i,j,k,flag;
		double v[]=new double[3];
		double a,m,a1,a2,p,ca,sa;
		StringTokenizer st;
		// Starting from identity means null or empty text, an 'M' list that runs short, or an
		// unknown 'S' axis letter leaves identity entries in place.
		rotmtx[0][1]=rotmtx[1][0]=rotmtx[1][2]=rotmtx[2][0]=rotmtx[2][1]=rotmtx[0][2]=0;
		rotmtx[0][0]=rotmtx[1][1]=rotmtx[2][2]=1;
		if(s==null) return;
		if(s.length()==0) return;
		switch(s.charAt(0))
		{
		case 'V':
			st=new StringTokenizer(s.substring(1),":");
			v=new double[3];
			// Missing or unparseable components here are not caught and propagate out, unlike the
			// optional angle below.
			v[0]=Double.valueOf(st.nextToken()).doubleValue();
			v[1]=Double.valueOf(st.nextToken()).doubleValue();
			v[2]=Double.valueOf(st.nextToken()).doubleValue();

			// Normalizing makes the vector's length irrelevant, so "V0:0:2" gives the same matrix
			// as "V0:0:1", which is the identity.
			m=Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
			v[0]=v[0]/m;
			v[1]=v[1]/m;
			v[2]=v[2]/m;
			a1=Math.asin(-v[0]);
			// asin only returns -PI/2..PI/2, so a negative z component reflects a1 to PI-a1.
			if(v[2]<0) a1=Math.PI-a1;
			a2=Math.asin(-v[1]/Math.cos(a1));
			flag=0;
			// The variables are reused from here: p and m hold the cosine and sine of the second
			// angle, a1 and a2 the cosine and sine of the first.
			p=Math.cos(a2);
			m=Math.sin(a2);
			a2=Math.sin(a1);
			a1=Math.cos(a1);
			// An optional fourth token is an angle in radians that mixes the first two rows; if it
			// does not parse, flag stays 0 and the rows without it are used.
			if(st.hasMoreTokens())
			{
				try
				{
					a=Double.valueOf(st.nextToken()).doubleValue();
					ca=Math.cos(a);
					sa=Math.sin(a);

					rotmtx[0][0]=ca*a1+sa*a2*m;
					rotmtx[0][1]=-sa*p;
					rotmtx[0][2]=sa*m*a1-ca*a2;
					rotmtx[1][0]=sa*a1-ca*a2*m;
					rotmtx[1][1]=ca*p;
					rotmtx[1][2]=-(sa*a2+ca*m*a1);
					flag=1;
				}
				catch(Exception e){}
			}
			if(flag==0)
			{
				rotmtx[0][0]=a1;
				rotmtx[0][1]=0;
				rotmtx[0][2]=-a2;
				rotmtx[1][0]=-m*a2;
				rotmtx[1][1]=p;
				rotmtx[1][2]=-m*a1;
			}
			rotmtx[2][0]=p*a2;
			rotmtx[2][1]=m;
			rotmtx[2][2]=p*a1;
			break;
		case 'S':
			// Each token is an axis letter followed by an angle in radians, applied in order;
			// tokens that fail to parse are skipped.
			st=new StringTokenizer(s.substring(1),":");
			double tmp[][]=new double[3][3];
			while(st.hasMoreTokens())
			{
				s=st.nextToken();
				try
				{
					j=(int)s.charAt(0);
					a=Double.valueOf(s.substring(1)).doubleValue();
				}
				catch(Exception e){continue;}
				// The copy is needed because each new entry of a row reads the old entries of that
				// same row.
				for(i=0;i<3;i++)for(k=0;k<3;k++) tmp[i][k]=rotmtx[i][k];
				m=Math.cos(a);
				a1=Math.sin(a);
				switch(j)
				{
				// Each case mixes two columns, which multiplies the current matrix on the right by
				// the axis rotation; "SZ1.5708" applied to identity gives rows of about (0,-1,0),
				// (1,0,0) and (0,0,1).
				case 'Z':
					for(k=0;k<3;k++)
					{
						rotmtx[k][0]=tmp[k][0]*m+tmp[k][1]*a1;
						rotmtx[k][1]=tmp[k][1]*m-tmp[k][0]*a1;
						rotmtx[k][2]=tmp[k][2];
					}
					break;
				case 'Y':
					for(k=0;k<3;k++)
					{
						rotmtx[k][0]=tmp[k][0]*m+tmp[k][2]*a1;
						rotmtx[k][1]=tmp[k][1];
						rotmtx[k][2]=tmp[k][2]*m-tmp[k][0]*a1;
					}
					break;
				case 'X':
					for(k=0;k<3;k++)
					{
						rotmtx[k][0]=tmp[k][0];
						rotmtx[k][1]=tmp[k][1]*m+tmp[k][2]*a1;
						rotmtx[k][2]=tmp[k][2]*m-tmp[k][1]*a1;
					}
					break;
				}
			}
			break;
		case 'M':
			// Nine entries are read row by row; if the tokens run out, the rest keep their
			// identity values, and a bad token is consumed but leaves its entry unchanged.
			st=new StringTokenizer(s.substring(1),":");
			for(i=0;i<3;i++)for(k=0;k<3;k++)
			{
				if(!(st.hasMoreTokens())) return;
				try
				{
					rotmtx[i][k]=Double.valueOf(st.nextToken()).doubleValue();
				}
				catch(Exception e){}
			}
			break;
		default:
			// Angles a:p give Rx(a) times Rz(p); without p only the x rotation remains, and a bad
			// first token propagates out.
			st=new StringTokenizer(s,":");
			a=Double.valueOf(st.nextToken()).doubleValue();
			p=0;
			if(st.hasMoreTokens())
			{
				p=Double.valueOf(st.nextToken()).doubleValue();
			}
			m=Math.cos(p);
			a1=Math.sin(p);
			p=Math.cos(a);
			a2=Math.sin(a);
			rotmtx[0][0]=m;
			rotmtx[0][1]=-a1;
			rotmtx[0][2]=0;
			rotmtx[1][0]=a1*p;
			rotmtx[1][1]=m*p;
			rotmtx[1][2]=-a2;
			rotmtx[2][0]=a1*a2;
			rotmtx[2][1]=m*a2;
			rotmtx[2][2]=p;
			break;
		}
	}
	
	/**
	 * The kind's own fields of its record, after the rotation (see O_3Space.SendObject).
	 */
	public String[] RecFields()
	{
		return new String[0];
	}
	public abstract void InheritSelection(O3_R_object p_obj);
	public abstract void RecalcShape();
	public abstract void Paint(Graphics g,Color fg);
	public abstract String InsideDescription(int x,int y);
	/**
	 * The subclass reads modifier flags from multiselect; the polyline uses entries 3 to 6.
	 */
	public abstract void Select(int x,int y,boolean multiselect[]);
}
