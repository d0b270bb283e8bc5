/*
 * Keeps a live list of 3D shapes mirrored from the rows of a TAG or TAB source table and paints
 * them in a view. SpecParam records the source name and the modes. SpecDressUp then resolves the
 * source, registers as its observer and replays the existing rows through update, which builds
 * each shape with rec2obj and keeps list index n-1 matched to row n. Painting, bounds, hit tests
 * and selection all walk that list under its lock. In full edit mode a right click shows a popup
 * whose commands create shapes at the click point, and SendObject writes a shape back to the
 * source as a row.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Observable;
import java.util.Vector;

public class O_3Space extends cost.lambda.O_Object implements ActionListener{

	/**
	 * Index into Global.abc of the popup's first submenu label; its items use entries 31 to 37.
	 */
	public	static final int O3STRINGBASE = 30;

	public	static final int LTYPE_CONT = 0;	// Line type - continuous
	public	static final int LTYPE_DASH = 1;	// Line type - dash - lines
	public	static final int LTYPE_DOTD = 2;	// Line type - dotted
	public	static final int LTYPE_LDOT = 3;	// Line type - Long dots

	public	static final int SSC_NONE = 0;	// ssc_type - none
	public	static final int SSC_HORZ = 1;	// ssc_type - horizontal
	public	static final int SSC_VERT = 2;	// ssc_type - Vertical
	public	static final int SSC_BOTH = 3;	// ssc_type - both

	public	static final int EDT_NONE = 0;	// EDT NONE
	public	static final int EDT_VIEW = 1;	// EDT Viewing only
	public	static final int EDT_MODI = 2;	// EDT Modification mode
	public	static final int EDT_FULL = 3;	// EDT Regular mode

	/**
	 * Items are added only when selnum is 0: an add submenu with polyline, text and three-point
	 * face, holding a nested submenu with sphere, cone and torus; otherwise the popup stays empty.
	 * O3Select passes the space itself as the listener, so the item commands end in
	 * actionPerformed.
	 */
	public static class RightMenu extends PopupMenu{
		private final O_3Space owner;

		public RightMenu(O_3Space o3space,int selnum,int seltpe,ActionListener cmd){
			owner = o3space;

			if(selnum == 0){
				Menu addpmnu = new Menu(Global.abc[O3STRINGBASE]);

				MenuItem pl = new MenuItem(Global.abc[31]);
				pl.setActionCommand("ADD_PLINE");
				addpmnu.add(pl);

				MenuItem txt = new MenuItem(Global.abc[32]);
				txt.setActionCommand("ADD_TEXT");
				addpmnu.add(txt);
				
				MenuItem p3f = new MenuItem(Global.abc[33]);
				p3f.setActionCommand("ADD_FACE3");
				addpmnu.add(p3f);
				
				Menu gopmnu = new Menu(Global.abc[34]);
					
				MenuItem sph = new MenuItem(Global.abc[35]);
				sph.setActionCommand("ADD_SPHERE");
				gopmnu.add(sph);
				
				MenuItem con = new MenuItem(Global.abc[36]);
				con.setActionCommand("ADD_CONE");
				gopmnu.add(con);
				
				MenuItem tor = new MenuItem(Global.abc[37]);
				tor.setActionCommand("ADD_THORUS");
				gopmnu.add(tor);
				
				gopmnu.addActionListener(cmd);
				addpmnu.add(gopmnu);
				
				addpmnu.addActionListener(cmd);
									
				add(addpmnu);
			}

			addActionListener(cmd);
		}
	}
	/**
	 * Element n-1 is the shape built from source row n; every access synchronizes on the vector
	 * itself.
	 */
	Vector o3objs;			// view space array for o3 images
	LT_interface srclti;	// O3 source lti
	String srcnam;			// O3 source name
	int srcndx[];					// Indexes for O3 source lti
	/**
	 * Set once SpecDressUp has registered with a valid source; until then update hands source
	 * events to the superclass.
	 */
	boolean activate;
	int ssc_type;
	int o3edit;
	K_O3Ffont o3fdefault;
	/**
	 * Last right-click point divided by zoom; shapes created from the popup are placed here at z
	 * 0.
	 */
	public double lrx,lry;

	int filtfield = -1;			// Index of field to be filter
	String filtvalue;
	private RightMenu lastrmnu;	// Popup currently attached to os

	public		O_3Space(){
		activate = false;
		o3objs = new Vector();
		isO3 = true;
		ssc_type = SSC_NONE;
	}
	/**
	 * Every shape is rebuilt under the list lock before the union of their bounds is recomputed
	 * from the new shapes.
	 */
	public void SpecZoom(){
		synchronized(o3objs){
			for(int i=0;i<o3objs.size();i++ ){
				((O3_R_object)o3objs.elementAt(i)).RecalcShape();
			}
		}
		SpecRecalcBounds();
	}
	public void	SpecO3RotMtx(){
		synchronized(o3objs){
			for(int i=0;i<o3objs.size();i++ ){
				((O3_R_object)o3objs.elementAt(i)).RecalcShape();
			}
		}
		SpecRecalcBounds();
	}
	
	/**
	 * Each shape's bound is {minX, minY, maxX, maxY}; the union of (0,0,10,10) and (5,-3,20,8) is
	 * (0,-3,20,10), stored as Rectangle(0,-3,20,13). With no shapes the old bound is kept.
	 */
	public void SpecRecalcBounds() {	// Need redefine for O3 Object
		int i;
		int[] tmpbnd;
		tmpbnd = null;
		synchronized(o3objs){
			for(i=0;i<o3objs.size();i++)
			{
				O3_R_object o3robj = (O3_R_object)o3objs.elementAt(i);
				if(tmpbnd==null){
					tmpbnd = new int[4];
					tmpbnd[0] = o3robj.bound[0];
					tmpbnd[1] = o3robj.bound[1];
					tmpbnd[2] = o3robj.bound[2];
					tmpbnd[3] = o3robj.bound[3];
				}
				else
				{
					if(tmpbnd[0]>o3robj.bound[0])
						tmpbnd[0]=o3robj.bound[0];
					if(tmpbnd[1]>o3robj.bound[1])
						tmpbnd[1]=o3robj.bound[1];
					if(tmpbnd[2]<o3robj.bound[2])
						tmpbnd[2]=o3robj.bound[2];
					if(tmpbnd[3]<o3robj.bound[3])
						tmpbnd[3]=o3robj.bound[3];
				}
			}
		}
		if(tmpbnd!=null){
			this.bound = new Rectangle(tmpbnd[0],
								tmpbnd[1],
								tmpbnd[2]-tmpbnd[0],
								tmpbnd[3]-tmpbnd[1]);
		}
	}
	/**
	 * Grows the current rectangle to take in both corners of an added shape, which needs bound to
	 * be non-null; it can only grow, so update rescans with SpecRecalcBounds on removal and
	 * change.
	 */
	public void SpecRecalcBounds_ADD(O3_R_object o3robj) {
		this.bound.add(o3robj.bound[0],o3robj.bound[1]);
		this.bound.add(o3robj.bound[2],o3robj.bound[3]);
	}
	/**
	 * Shapes are painted in row order, so later rows draw over earlier ones; color[1] is passed as
	 * the default colour.
	 */
	public void Spec2DPaint(Graphics g) {
		synchronized(o3objs){
			for(int i=0;i<o3objs.size();i++)
			{
				O3_R_object o3 = (O3_R_object)o3objs.elementAt(i);
				o3.Paint(g,color[1]);
			}
		}
	}

	/**
	 * Unknown values of S_SEL_CUR and EDIT fall back to NONE; any key other than the four handled
	 * returns false.
	 */
	public boolean SpecParam(String spp,String val) {
		if ( spp.equals("SOURCE") )
		{
			srcnam = val;
			return true;
		}
		else	if ( spp.equals("S_SEL_CUR") )
				{
					if(val.equals("HORZ"))
						ssc_type = SSC_HORZ;
					else	if(val.equals("VERT"))
						ssc_type = SSC_VERT;
					else	if(val.equals("BOTH"))
						ssc_type = SSC_BOTH;
					else
						ssc_type = SSC_NONE;
					return true;
				}
				else	if(spp.equals("O3FONT"))
						{

							o3fdefault = LBase.g.LoadO3F(val);
							return true;
						}
						else	if(spp.equals("EDIT"))
								{
									if(val.equals("VIEW"))
										o3edit = EDT_VIEW;
									else	if(val.equals("MODIFY"))
										o3edit = EDT_MODI;
									else	if(val.equals("FULL"))
										o3edit = EDT_FULL;
									else
										o3edit = EDT_NONE;
									return true;
								}
		return false;
	}
	public void SpecDressUp()
	{
		int i;
		int[] crnt = new int[2];
		// Returns without effect when no source name was given or it does not parse; only source
		// types 0 and 1 are accepted.
		if(srcnam==null)
			return;
		Observable	ly;
		srcndx = new int[2];
		srclti = LBase.g.LTparse(os.lb,srcnam,srcndx);
		if(srclti==null)
			return;
		if(srclti.GetType()==0 || srclti.GetType()==1)	// TAG or TAB source
		{
			ly = srclti.getObservable();
			// srcnam becomes the source's own name, which update compares against to recognise its
			// events.
			srcnam = srclti.getName();
			srclti.Lock();
			((Observable)ly).addObserver(this);
			if(observed==null)
				observed = new Vector();
			observed.addElement(ly);
			// activate must be true before the replay below, or update would pass these rows to
			// the superclass; the replay sends {1, row} for rows 1 to getRowCount()-1, so a count
			// of 4 inserts rows 1, 2, 3 at list indices 0, 1, 2.
			activate = true;

			// feed every existing row as an "add" notification
			for(i=srclti.getRowCount(),crnt[0]=1,crnt[1]=1;crnt[1]<i;crnt[1]++)
				update(ly,(Object)crnt);
			srclti.UnLock();
		}
		else
			System.out.println("TAG or TAB source required for O3 Objects");
	}

	/**
	 * The first shape whose box holds the point and gives a non-null description wins and leaves
	 * it in desc; with no hit desc is cleared.
	 */
	public boolean	O3Inside(int px,int py)
	{
		int i;
		O3_R_object o3robj;
		synchronized(o3objs){
			for(i=0;i<o3objs.size();i++){
				o3robj = (O3_R_object)o3objs.elementAt(i);

				if(o3robj.BoundContained(px,py)){
					desc = o3robj.InsideDescription(px,py);
					if(desc!=null)
						return true;
				}
			}
		}
		desc = null;
		return false;
	}
	public boolean	O3Select(int rx,int ry,int px,int py,int sel_type,int stat)
	{
		int i,sum1,sum2;
		// Slots 1, 2 and 7 to 9 are never set and stay false.
		boolean[] condits = new boolean[10];
		O3_R_object o3robj;
		
		condits[0] = (stat & InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK;		// Button also determine the process
		condits[3] = (stat & ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK;		// Shift key condition
		condits[4] = (stat & ActionEvent.CTRL_MASK)==ActionEvent.CTRL_MASK;	// Ctrl key condition
		condits[5] = (stat & ActionEvent.ALT_MASK)==ActionEvent.ALT_MASK;		// Alt Key condition
		condits[6] = sel_type==1;
			
		sum1 = sum2 = 0;
		// With button 1 each shape applies the click to its own selection state using the key
		// flags.
		if(condits[0]){
			synchronized(o3objs){
				for(i=0;i<o3objs.size();i++){
					o3robj = (O3_R_object)o3objs.elementAt(i);
					o3robj.Select(px,py,condits);
				
					if(o3robj.selected)
						sum1++;
					sum2 += o3robj.manysel;
				}
			}
		}
		else
		{
			RightMenu rmnu=null;

			if(o3edit!=EDT_NONE)
			{
				// In this branch sum1 and sum2 are still 0, so the popup appears exactly when
				// o3edit is EDT_FULL.
				if(sum1==0 && sum2==0 && o3edit==EDT_FULL)
					rmnu = new RightMenu(this,sum1,sum2,this);

				if(rmnu != null)
				{
					// Only one popup stays attached to the view: the previous one is removed
					// before the new one is added.
					if(lastrmnu != null)
						os.remove(lastrmnu);
					os.add(rmnu);
					lastrmnu = rmnu;
					// The click is stored unzoomed: px 100 at zoom 2 gives lrx 50.
					lrx = px/os.zoom;
					lry = py/os.zoom;
					rmnu.show(os,rx,ry);
				}
			}
		}
		return true;
	}

	/**
	 * Each popup command creates the matching shape at the stored click point with z 0, using its
	 * menu label as id; other commands are ignored.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();

		if(cmd.equals("ADD_PLINE"))
			new O3_R_polyline(this,Global.abc[31],lrx,lry,0.0);
		else	if(cmd.equals("ADD_TEXT"))
				new O3_R_text(this,Global.abc[32],lrx,lry,0.0);
		else	if(cmd.equals("ADD_FACE3"))
				new O3_R_p3face(this,Global.abc[33],lrx,lry,0.0);
		else	if(cmd.equals("ADD_SPHERE"))
				new O3_R_sphere(this,Global.abc[35],lrx,lry,0.0);
		else	if(cmd.equals("ADD_CONE"))
				new O3_R_cone(this,Global.abc[36],lrx,lry,0.0);
		else	if(cmd.equals("ADD_THORUS"))
				new O3_R_torus(this,Global.abc[37],lrx,lry,0.0);
		
	}
	/**
	 * The kind comes from the prefix of field 2, the ID; a row with no known prefix yields null.
	 */
	public O3_R_object rec2obj(Record inst)
	{
		if(inst.fieldValues[2].startsWith("PL_"))
			return new O3_R_polyline(this,inst);
		else	if(inst.fieldValues[2].startsWith("TEXT_"))
				return new O3_R_text(this,inst);
		else	if(inst.fieldValues[2].startsWith("SPHERE_"))
				return new O3_R_sphere(this,inst);
		else	if(inst.fieldValues[2].startsWith("CONE_"))
				return new O3_R_cone(this,inst);
		else	if(inst.fieldValues[2].startsWith("TORUS_"))
				return new O3_R_torus(this,inst);
		else	if(inst.fieldValues[2].startsWith("P3FACE_"))
				return new O3_R_p3face(this,inst);
		else	if(inst.fieldValues[2].startsWith("LABEL_"))
				return new O3_R_label(this,inst);
		return null;
	}
	/**
	 * Sends an object to the source tag as a row of the form rec2obj reads: scene and sequence
	 * (empty), ID, layer, colour r:g:b, line type, location x:y:z, rotation as an 'M' matrix, then
	 * the kind's own fields.
	 */
	public void SendObject(O3_R_object o)
	{
		// Needs srclti resolved by SpecDressUp; the record holds 8 common fields plus the kind's
		// own, so 12 for a torus.
		String[] f=o.RecFields();
		double[][] m=o.rotmtx;
		// A type 0 source is addressed by its tag name, any other by srcnam.
		Record rec=new Record(8+f.length,srclti.GetType()==0?((TAGData)srclti).tagName:srcnam);
		rec.fieldValues[0]=rec.fieldValues[1]="";
		rec.fieldValues[2]=o.id;
		rec.fieldValues[3]=Integer.toString(o.layer);
		// Red 255, green 0, blue 128 becomes "255:0:128"; the matrix that follows is written row
		// by row.
		rec.fieldValues[4]=o.color.getRed()+":"+o.color.getGreen()+":"+o.color.getBlue();
		rec.fieldValues[5]=Integer.toString(o.ltype);
		rec.fieldValues[6]=o.loc[0]+":"+o.loc[1]+":"+o.loc[2];
		rec.fieldValues[7]="M"+m[0][0]+":"+m[0][1]+":"+m[0][2]+":"+m[1][0]+":"+m[1][1]+":"+m[1][2]+":"+m[2][0]+":"+m[2][1]+":"+m[2][2];
		System.arraycopy(f,0,rec.fieldValues,8,f.length);
		LBase.g.CallSendRecord(rec,null);
	}
	/**
	 * Events from other observables, or from the source before activation, go to the superclass.
	 * arg null or code 0 clears the list; otherwise arg is {code, row} with a 1-based row.
	 */
	public void update(Observable o,Object arg)
	{
		if(((LT_interface)o).getName().equals(srcnam)&&activate){
			synchronized(o3objs){
				if(arg==null)
					o3objs.removeAllElements();
				else{
					int [] crnt = (int [])arg;
					O3_R_object o3robj;
					switch(crnt[0])
					{
					case 0:		// reset
						o3objs.removeAllElements();
						break;
					case 1:		// row added
						o3robj = rec2obj(srclti.getRecord(crnt[1]));
						o3robj.RecalcShape();
						// Inserting at row-1 shifts later shapes down, matching a row inserted
						// mid-table; an addition can only grow the bounds, so the incremental add
						// is enough.
						o3objs.insertElementAt(o3robj,crnt[1]-1);
						SpecRecalcBounds_ADD(o3robj);
						break;
					case 2:		// row deleted
						o3objs.removeElementAt(crnt[1]-1);
						SpecRecalcBounds();
						break;
					case 3:		// row modified
						// The new shape takes over the old one's selection before replacing it,
						// then the bounds are rescanned since the shape may have shrunk.
						o3robj = rec2obj(srclti.getRecord(crnt[1]));
						o3robj.RecalcShape();
						o3robj.InheritSelection((O3_R_object)o3objs.elementAt(crnt[1]-1));
						o3objs.setElementAt(o3robj,crnt[1]-1);
						SpecRecalcBounds();
						break;
					}
				}
			}
			// The repaint request is made after the lock is released, with os.refspeed as its
			// delay.
			os.repaint(os.refspeed);
		}
		else
			super.update(o,arg);
	}

	/**
	 * Continuous lines go straight to drawPolyline; other types are drawn segment by segment,
	 * stepping along the longer axis, so spacing is measured in pixels on that axis (about 1.4
	 * times longer along a 45° line).
	 */
	public void	DrawPolyline(Graphics g,int linetype,int[] x,int[] y,int n)
	{
		if(linetype==LTYPE_CONT)
			g.drawPolyline(x,y,n);
		else	{
					int i,j,k,s,u,v,px,py;
					double slp;
					for(i=0;i<n-1;i++)
					{
						// The division is done in double: a vertical segment gives an infinite
						// slope, takes the steep branch and maps every y to x = u; a zero-length
						// segment gives NaN, fails both tests and draws nothing because u equals
						// v.
						slp = (double)(y[i+1]-y[i])/(x[i+1]-x[i]);
						if(slp>1||slp<-1)
						{
							// steep segment: step along y
							if(y[i]>y[i+1])
							{
								u = x[i+1];
								v = x[i];
								s = y[i+1];
								k = y[i];
							}
							else
							{
								u = x[i];
								v = x[i+1];
								s = y[i];
								k = y[i+1];
							}
							// Endpoints are ordered so that s < k; x at height j is u + (j-s)/slp.
							px = u;
							py = s;
							for(j=s;j<k;)
							{
								// Dash: 6 pixels drawn, 4 skipped, with the last dash clamped at
								// k; for (0,0)-(5,20), slope 4, the first dash ends at (2,6) and
								// the next starts at (3,10).
								if(linetype==LTYPE_DASH)
								{
									j+=6;
									if(j>k)
										j = k;
									g.drawLine(px,py,(int)Math.round((j-s)/slp)+u,j);
									j+=4;
									px = (int)Math.round((j-s)/slp)+u;
									py = j;
								}
								else
										{
											// Dotted: a 2x2 dot every 4 pixels (every 8 for long dots), the last
											// clamped to the segment end.
											j+=linetype==LTYPE_DOTD?4:8;
											if(j>k)
												j = k;
											g.fillRect((int)Math.round((j-s)/slp)+u,j,2,2);
										}
							}
						}
						else
						{
							// flat segment: step along x
							if(x[i]>x[i+1])
							{
								u = x[i+1];
								v = x[i];
								s = y[i+1];
								k = y[i];
							}
							else
							{
								u = x[i];
								v = x[i+1];
								s = y[i];
								k = y[i+1];
							}
							// Mirror of the steep case with x as the stepping axis; y at column j
							// is s + (j-u)*slp.
							px = u;
							py = s;
							for(j=u;j<v;)
							{
								if(linetype==LTYPE_DASH)
								{
									j+=6;
									if(j>v)
										j = v;
									g.drawLine(px,py,j,(int)Math.round((j-u)*slp)+s);
									j+=4;
									px = j;
									py = (int)Math.round((j-u)*slp)+s;
								}
								else
										{
											j+=linetype==LTYPE_DOTD?4:8;
											if(j>v)
												j = v;
											g.fillRect(j,(int)Math.round((j-u)*slp)+s,2,2);
										}
							}
						}
					}
			}
	}
					
	/**
	 * Draws a 6×6 handle with its top-left corner at (x, y); crosshair lines through its centre
	 * (x+3, y+3) reach 3000 pixels left and right or 2000 up and down, as ssc_type asks.
	 */
	public	void	DrawSingleSel(Graphics g,int x,int y)
	{
		g.drawRect(x,y,6,6);
		if(ssc_type == SSC_HORZ || ssc_type == SSC_BOTH)
			g.drawLine(x-3000,y+3,x+3000,y+3);
		if(ssc_type == SSC_VERT || ssc_type == SSC_BOTH)
			g.drawLine(x+3,y-2000,x+3,y+2000);
	}
}
