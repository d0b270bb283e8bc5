/*
 * Shows a scene of O_Object items in an AWT panel that can be zoomed, panned and rotated, and lets
 * the user hover, click, drag and edit those items. The constructor builds its own LWidget and a
 * child LBase. ParseParam takes the settings it knows and passes the rest to the widget. Init
 * loads the setup named by ini, and Setup then moves the staged objects from tmpogg into the
 * oggetti array and sets cango. From then on update draws every object into an off-screen image
 * while holding EditSynch. A linked control table drives zoom, rotation and refresh speed, and
 * receives the cursor coordinates and the name of the hovered object. Object edits are queued to
 * an OS_EditFeeder thread, which sends them as records in batches.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Code here runs on the AWT event thread, on the blinker thread (run) and on the edit feeder
 * thread, and they share oggetti and the hover and selection fields.
 */
public
class OmegaSpace extends Panel
implements LBaseinterface, LWidgetinterface,
	   MouseListener, MouseMotionListener,
	   MouseWheelListener,
	   Runnable {

  /**
   * Stays false when the Graphics2D class cannot be loaded, because the exception is swallowed.
   */
  public static boolean isGr2D=false;
  static { // A Graphics2D check
    try {
      Class.forName("java.awt.Graphics2D");
      System.out.println("*** Graphics2D ***");
      isGr2D=true;
    }
    catch (Exception e) {
    }
  }

  public LBase     lb=null;
  public LWidget   lw=null;
  public String    ini="";
  String controlrec=null;
  LT_interface ctrlti=null;
  String ctrnam=null;
  /**
   * Defaults are 4096 and 1/64, and ParseParam restores these same values when a setting fails to
   * parse.
   */
  public double    maxzoom=(double)(1<<12);
  public double    minzoom=1.0/(double)(1<<6);
  public boolean   autozoom=false;
  public double    zoom=1.0;
  /**
   * While this is NaN, SetCenter leaves the control's zoom row alone.
   */
  public double    zoomoncenter=Double.NaN;
  /**
   * Delay in milliseconds passed to repaint(long) by most redraw requests.
   */
  public long      refspeed=200;
  /**
   * _w and _h are the viewport size taken in Setup, and w and h are that size times zoom.
   */
  public int       _w, _h, w, h;
  /**
   * off_x and off_y are kept between the viewport size minus the content size and 0, and lpos_x
   * and lpos_y hold the last pointer position for drag panning.
   */
  int loff_x,  loff_y, off_x, off_y, dim_x, dim_y, lpos_x, lpos_y;
  /**
   * Index into df that picks how many decimals the cursor coordinates get.
   */
  int usedf=0;
/* spazio tridimensionale */
  public boolean  prospe=false;
  public double    depth=100.;
  public double[]  rotcenter = new double[3];
  public double[]  rot       = new double[2];
  public double[][]     rotmtx = new double[3][3]; // MUST be initialized
/* fine spazio tridimensionale */

  public static int tolleranza=3;
  /**
   * Sized _w by _h, and rebuilt by update when it is null or has a different size.
   */
  public Image offScreenBuffer=null;
  /**
   * Staging list: Setup, AddSingle and ReplaceSingle take objects from here into oggetti.
   */
  public Vector tmpogg=new Vector();
  public O_Object[] oggetti=null;
  /**
   * curobjmouseon is the object under the cursor, and clkobjmouseon is the object selected with a
   * ctrl-click in edit mode.
   */
  O_Object curobjmouseon=null, clkobjmouseon=null;
  long dcinterval=1000, lastclick=0;

  /**
   * df[i] formats with exactly i decimals, and df[0] formats integers.
   */
  DecimalFormat df[] = new DecimalFormat[10];

  /**
   * cango blocks drawing and mouse handling until Setup has run, and enabp lets paint draw only
   * when update called it.
   */
  public boolean  cango=false;
  public boolean  enabp=false;
  /**
   * Clone frames shared through lb.g, and also used as the lock in FrameClone.
   */
  Vector cfc=null;

  Color selectcolor=null;
  OS_EditFeeder efeeder=null;
  String editobjmenu=null;
  /**
   * Maps an object's EditGroup to the popup menu used for that group.
   */
  Hashtable editobjmenux = new Hashtable();
  String editvoidmenu=null;
  /**
   * Held while drawing and while the oggetti array is replaced, so neither interleaves with the
   * other.
   */
  public Object EditSynch=new Object();
  /**
   * Every 100 ms the feeder counts a tick and flushes its queue when the count goes past 100, so
   * about every 10.1 s. It also flushes once more when still is cleared.
   */
  public class OS_EditFeeder implements Runnable {

    OmegaSpace      dad=null;
    Thread         runner=null;
    public Vector sendlist=new Vector();
    public boolean    still=true;

    public OS_EditFeeder(OmegaSpace dad) {
      this.dad=dad;
      runner=new Thread(this);
      runner.start();
    }

    /**
     * An object already queued is not added twice, and its edit_change flags keep gathering until
     * the flush.
     */
    public void AddNotification(O_Object o) {
      if ( !sendlist.contains(o) ) {
	sendlist.addElement(o);
      }
    }

    /**
     * The caller blocks until the thread has done its final flush and ended.
     */
    public void FlushAndStop() {
      still=false;
      try { runner.join(); } catch (Exception e) { }
    }

    public void run() {
      Record r=null;
      O_Object o=null;
      Vector   ver=null;
      Double[] wrk=null;
      int      k=0, ticks=0;
      while (still) {
	try {
	  Thread.sleep(100);
	  if (still) {
	    if (++ticks > 100) {
	      ticks=0;
	    }
	  }
	  else ticks=0;
	  // pending edits are sent in batches, and at once when stopping
	  if (ticks == 0) {
	    // A move sends the fields MODFIRST, editid and ":LOCATE x,y,z". For _pos (1.0,2.0,0.0) the
	    // third field is ":LOCATE 1.0,2.0,0.0".
	    while (!sendlist.isEmpty()) {
	      o=(O_Object)sendlist.firstElement();
	      sendlist.removeElementAt(0);
	      // Holds the object's own EditSynch while its flags and coordinates are read and cleared.
	      synchronized (o.EditSynch) {
		if ( (o.edit_change&O_Object.EDTCNG_POS)==O_Object.EDTCNG_POS ) { /*MOVE*/
		  o.edit_change&=~1;
		  // Without an edit tag or an editid the flag is still cleared, so the move is dropped and
		  // never sent.
		  if (dad.lb.editag!=null && o.editid!=null) {
		    r=new Record(3);
		    r.tagName=dad.lb.editag;
		    r.fieldValues[0]="MODFIRST";
		    r.fieldValues[1]=o.editid;
		    r.fieldValues[2]=
		      ":LOCATE "+
		      o._pos[0].toString()+','+
		      o._pos[1].toString()+','+
		      o._pos[2].toString();
		    lb.g.CallSendRecord(r,null);
		  }
		}
		// This flag is cleared and nothing is sent for it.
		if ( (o.edit_change&2)==2 ) { /*ADDITIONAL FIELD*/
		  o.edit_change&=~2;
		}
		// Only an O_Polyline sends a reshape, as 2+n fields with one ":VERTEX x,y" per vertex
		// taken from its first two components, so 3 vertices give 5 fields.
		if ( (o.edit_change&O_Object.EDTCNG_VER)==O_Object.EDTCNG_VER ) { /*RESHAPE*/
		  o.edit_change&=~4;
		  if (dad.lb.editag!=null && o.editid!=null) {
		    if (o instanceof O_Polyline) {
		      ver=((O_Polyline)o).ver;
		      r=new Record(2+ver.size());
		      r.tagName=dad.lb.editag;
		      r.fieldValues[0]="MODMULTIPLE";
		      r.fieldValues[1]=o.editid;
		      for (k=0; k < ver.size(); k++) {
			wrk=(Double[])ver.elementAt(k);
			r.fieldValues[2+k]=
			  ":VERTEX "+
			  wrk[0].toString()+','+
			  wrk[1].toString();
		      }
		      lb.g.CallSendRecord(r,null);
		    }
		  }
		}
	      }
	    }
	  }
	}
	catch (Exception e) { }
      }
    }
  }
  /**
   * Started by paint once any object blinks, and jumpblinking is what paint passes to BasePaint.
   */
  public Thread blinker=null;
  public boolean jumpblinking=false;
  public boolean someblinking=false;

  /**
   * Set from the OPTIONS setting.
   */
  public boolean opt_zoom=false;
  public boolean opt_drag=false;
  public boolean opt_bord=true;

/** costruttore */
  public
    OmegaSpace(LBase b) {
    // The widget takes its settings from the parent base b, while the new LBase gets b as its
    // parent and points back here through os.
    super();
    lw=new LWidget(this);
    lw.InitFromBase(b);
    lb=new LBase(this,true);
    lb.SetParent(b);
    lb.os=this;
    rotcenter[0]=rotcenter[1]=rotcenter[2]=0;
    rot[0]=rot[1]=0;
    off_x=off_y=0;
    loff_x=loff_y=0;
  }

  public void SetBase(LBase b) {
    // NIENTE
  }

  public LWidget GetLWidget() { return lw; }
/** inizializza */  
  public void
    Init() {
    // Expects ini to be set already, for example by a SETUP setting through ParseParam.
    setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
    setEnabled(lw.enable);
    setVisible(lw.visible);
    addMouseListener(this);
    addMouseMotionListener(this);
    addMouseWheelListener(this);
    Vector iniv=null;
    int ninistart=0;
    String[] param=null;
    try {
      // df[0] uses "###########0", and each further entry adds one "0" after a dot, so df[3] uses
      // "###########0.000". Locale.US gives a dot as the decimal separator.
      String initialDF="###########0";
      df[0] = (DecimalFormat)NumberFormat.getInstance(Locale.US);
      df[0].applyPattern(initialDF);
      initialDF+='.';
      for (int i=1; i < df.length; i++) {
	df[i] = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	initialDF+='0';
	df[i].applyPattern(initialDF);
      }
      // StringTokenizer drops empty tokens, so a trailing "|" gets a space to keep an empty last
      // parameter. "a.ini|x|" gives ini "a.ini" and the params {"x",""}.
      if (ini.endsWith("|")) {
	ini=ini+" ";
      }
      StringTokenizer sst=new StringTokenizer(ini,"|");
      // With no "|" this is 0, so ini is used whole and param stays null.
      ninistart=sst.countTokens()-1;
      if (ninistart>0) {
	param=new String[ninistart];
	ini=sst.nextToken().trim();
	for (int i=0; i < ninistart; i++) {
	  param[i]=sst.nextToken().trim();
	}
      }
      // When the setup cannot be loaded, Setup is skipped and cango stays false, so nothing is
      // drawn.
      iniv=lb.g.LoadINI(ini);
      if (iniv!=null) {
	lb.startparms=param;
	lb.LoadINI(iniv);
	lb.Parse(ini);
	this.Setup();
      }
      else System.out.println("Remote INI error: not found");
    }
    catch (Exception e) { e.printStackTrace(); }
    // The name of the control table is kept for matching in OnUpdate, and the widget is linked to
    // the table's observable.
    if (controlrec!=null) {
      int[] pos=new int[2];
      ctrlti=lb.g.LTparse(lb, controlrec, pos);
      if (ctrlti!=null) {
	ctrnam=ctrlti.getName();
	lw.ObsLinkTo(ctrlti.getObservable());
      }
    }
    cfc=lb.g.cfc;
    this.RecalcRotMtx();
  }

/** some lambda.ini param are shared ... */
  public boolean
    ParseParam( String par, String val, int z, int d) {
    // Returns true for a key handled here, and otherwise returns whatever lw.ParseParam returns.
    if (par.equals("SETUP"))                ini=val;
    else if (par.equals("ZOOM")) {
      // With AUTO, SetZoom forces the zoom to 1.0 for as long as autozoom is set.
      if ((autozoom=val.equals("AUTO"))) zoom=1.0;
      else {
	try { zoom=Double.valueOf(val).doubleValue(); }
	catch (Exception e) { zoom=1.0; }
      }
    }
    else if (par.equals("MAXZOOM")) {
      try { maxzoom=Double.valueOf(val).doubleValue(); }
      catch (Exception e) { maxzoom=(double)(1<<12); }
    }
    else if (par.equals("MINZOOM")) {
      try { minzoom=Double.valueOf(val).doubleValue(); }
      catch (Exception e) { minzoom=1.0/(double)(1<<6); }
    }
    else if (par.equals("ZOOMONCENTER")) {
      try { zoomoncenter=Double.valueOf(val).doubleValue(); }
      catch (Exception e) { zoomoncenter=Double.NaN; }
    }
    else if (par.equals("ROTATION_XY"))     {
      // The factor is pi/180, so a value of 90 gives about 1.5708 radians.
      try { rot[0]=0.017453292519943295*Double.valueOf(val).doubleValue(); } // degrees, as SetRotXY/SetRotZ
      catch (Exception e) { rot[0]=0; }
    }
    else if (par.equals("ROTATION_Z"))      {
      try { rot[1]=0.017453292519943295*Double.valueOf(val).doubleValue(); }
      catch (Exception e) { rot[1]=0; }
    }
    else if (par.equals("ROT_CENTER"))      {
      // Reads up to three comma-separated values. A value that is missing keeps its old number,
      // and one that fails to parse becomes 0.
      StringTokenizer st=new StringTokenizer(val,",");
      for (int i=0; i < 3 && st.hasMoreTokens(); i++) {
	try { rotcenter[i]=Double.valueOf(st.nextToken().trim()).doubleValue(); }
	catch (Exception e) { rotcenter[i]=0; }
      }
    }
    else if (par.equals("TOLLERANCE")) {
      try { tolleranza=Integer.parseInt(val); }
      catch (Exception e) {}
    }
    else if (par.equals("CONTROL"))         controlrec=val;
    else if (par.equals("EDITOBJMENU"))     editobjmenu=val;
    else if (par.equals("EDITOBJMENUX"))    {
      // The value has the form "group;menu". The group must not be empty, and a later entry for
      // the same group replaces the earlier one.
      int idx=val.indexOf(';');
      if (idx>0) editobjmenux.put(val.substring(0,idx),val.substring(idx+1));
    }
    else if (par.equals("EDITVOIDMENU"))    editvoidmenu=val;
    else if (par.equals("SELECTCOLOR"))     {
      // Reads the first three integers as red, green and blue.
      int[] idummy=LBase.GetIntegers(val);
      selectcolor=new Color(idummy[0],idummy[1],idummy[2]);
    }
    else if (par.equals("OPTIONS")) {
      // Plain substring tests: ZOOM turns on wheel zoom, DRAG turns on drag panning, and any BLES
      // in the value turns off the border.
      opt_zoom=val.indexOf("ZOOM")>=0;
      opt_drag=val.indexOf("DRAG")>=0;
      opt_bord=val.indexOf("BLES")<0;
    }
    else return lw.ParseParam(par,val,z,d);
    return true;
  }

  /**
   * Last zoom text applied from the control or written to it, so an update that repeats the same
   * text does not zoom again.
   */
  String lastctrlzoom="";
/** LWidgetinterface UPD */
  public void
    OnUpdate( LT_interface lti, int p, int ts ) {
    // Only the linked control table counts, and its row ts picks the setting. Parse errors are
    // swallowed.
    if (lti.getName().equals(ctrnam)) {
      String man=ctrlti.getValueRowCol(ts,0);
      try {
	switch (ts) {
	case 1: // zoom
	  // AUTO reapplies the current zoom, which SetZoom then turns into 1.0.
	  if ((autozoom=man.equals("AUTO"))) this.SetZoom(zoom);
	  else if (!lastctrlzoom.equals(man)) {
	    this.SetZoom(Double.parseDouble(man));
	    lastctrlzoom=man;
	  }
	  break;
	case 2: // rotation XY
	  this.SetRotXY(Double.valueOf(man).doubleValue());
	  break;
	case 3: // rotation Z
	  this.SetRotZ(Double.valueOf(man).doubleValue());
	  break;
	case 4: // refresh speed
	  double prs=Double.valueOf(man).doubleValue();
	  // Negative values become 0, and the rest are rounded, so 150.6 gives 151 ms.
	  if (prs<0) prs=0;
	  refspeed=Math.round(prs);
	  break;
	case 8: // frame clone
	  // "FRAMECLONE:" is 11 characters long, so "FRAMECLONE: NEW" passes on "NEW".
	  if (man.startsWith("FRAMECLONE:")) this.FrameClone(man.substring(11).trim());
	break;
	}
      }
      catch (Exception e) { }
    }
  }

  public void
    OnAction( int p, String s, int r, int d ) { }

  public LBase
    GetLBase() { return lb; }  

/** LBase RBL */
  public void Setup() {
    // oggetti must be set before SetZoom runs, because SetZoom loops over it.
    O_Object[] no=new O_Object[tmpogg.size()];
    for (int i=0; i < tmpogg.size(); i++) no[i]=(O_Object)tmpogg.elementAt(i);
    tmpogg.removeAllElements();
    oggetti=no;
    Dimension su=lb.c.getSize();
    _w=su.width; _h=su.height;
    this.SetZoom(zoom);
    if (selectcolor==null) selectcolor=lb.color[1];
    cango=true;
    
    this.repaint(refspeed);
  }
  
/** LWidgetinterface AC version */
  public void
    OnManager(  LT_interface lti, int p, int ts ) {
    // Row 1 reloads from text of the form "setup|params:cx,cy", and row 2 prints the current
    // image.
    String liman=lti.getValueRowCol(ts,0), center=null;
    try {
      switch (ts) {
      case 1: // reload
	String js=null;
	String[] param=null;
	int i=0, ninistart=0, indx=liman.indexOf(':');
	// The split is at the first colon, so "map.ini|A:120,45" gives js "map.ini|A" and center
	// "120,45".
	if (indx>=0) {
	  js=liman.substring(0,indx);
	  center=liman.substring(indx+1);
	} else { js=liman; center=null; }
	if (js.trim().length()==0) { return; }
	try {
	  if (js.endsWith("|")) {
	    js=js+" ";
	  }
	  StringTokenizer sst=new StringTokenizer(js,"|");
	  ninistart=sst.countTokens()-1;
	  if (ninistart>0) {
	    param=new String[ninistart];
	    js=sst.nextToken().trim();
	    for (i=0; i < ninistart; i++) {
	      param[i]=sst.nextToken().trim();
	    }
	  }
	  Vector pp=lb.g.LoadINI(js);
	  if (pp!=null) {
	    // The base is cleared before loading, and Setup then swaps in the newly staged objects.
	    // RecalcRotMtx runs afterwards so the new objects get the rotation matrix.
	    lb.Clear();
	    lb.startparms=param;
	    lb.LoadINI(pp);
	    lb.Parse(js);
	    this.Setup();
	    this.RecalcRotMtx();
	    try {
	      if (center!=null) {
		try {
		  // The center needs a comma, and its values are content coordinates before zoom.
		  int start=center.indexOf(',');
		  if (start>=0) this.SetCenter(Double.valueOf(center.substring(0,start)).doubleValue(),
					 Double.valueOf(center.substring(start+1)).doubleValue());
		}
		catch (Exception ex) { }
	      }
	    }
	    catch (Exception e) { e.printStackTrace(); }
	  }
	  else System.out.println("Remote INI error: not found");
	}
	catch (Exception e) { e.printStackTrace(); }
	// Asks the VM to collect the discarded objects after a reload.
	System.gc();
	break;
      case 2: // frame print
	if (liman.equals("FRAMEPRINT")) {
	  new K_OffPrinter(offScreenBuffer,this.lb.lframe,this.lb);
	  // The buffer now belongs to the printer. Clearing the reference makes the next update
	  // allocate a new one instead of drawing over the printed image; repaint asks for that update.
	  offScreenBuffer=null;
	  this.repaint();
	}
      }
    }
    catch (Exception e) { }
  }

/* LWidgetinterface EO */
  public void
    OnEditObject( LWidgetinterface objw, int synch, int what) { }

  public void
    paint(Graphics g) {
    // When AWT calls paint directly, it only schedules a repaint, so all drawing goes through
    // update and its buffer.
    if (enabp) {
      for (int i=0; i < oggetti.length; i++) {
	if (oggetti[i].blinking) someblinking=true;
	oggetti[i].BasePaint(g, jumpblinking);
      }
      enabp=false;
      // Only one blinker runs at a time, and it sets blinker back to null when it ends.
      if (someblinking && blinker==null) {
	blinker=new Thread(this);
	blinker.setPriority(Thread.MAX_PRIORITY);
	blinker.start();
      }
    }
    else this.repaint(refspeed);
  }
  
/** Panel stuff */
  public Dimension
    getPreferredSize() { return new Dimension(w,h); }
  public void
    update(Graphics g) {
    if (!cango) return;
    synchronized (EditSynch) {
      
      Dimension s = getSize();
      dim_x=s.width;
      dim_y=s.height;
      // With autozoom the zoom is reapplied whenever the buffer is rebuilt.
      if (offScreenBuffer==null ||
	  offScreenBuffer.getWidth(this)!=_w ||
	  offScreenBuffer.getHeight(this)!=_h) {
	offScreenBuffer=lw.g.CreateImage(_w, _h); 
	if (autozoom) this.SetZoom(zoom);
      }
      Graphics pg=offScreenBuffer.getGraphics();
      pg.setColor(lw.color[0]);
      pg.fillRect(0,0,_w,_h);
      // The buffer is viewport sized, and translating by the offsets, which are 0 or less, draws
      // the content scrolled into place.
      pg.translate(off_x, off_y);
      enabp=true;
      this.paint(pg);
      pg.dispose();
      g.drawImage(offScreenBuffer,0,0,this);
      // The hover description is drawn on the screen after the copy, so it is never in the buffer,
      // in a print or in a clone.
      if (curobjmouseon!=null) {
	curobjmouseon.SpecDescription(g,off_x,off_y,dim_x-off_x,dim_y-off_y);
      }
      if (opt_bord) {
	g.setColor(lw.color[0]);
	g.draw3DRect(0,0,s.width,s.height,false);
      }
    }
  }

  public void
    FrameClone(String man) {
    synchronized (cfc) {

    // FOREALL brings every clone to the front, NEW always makes a clone, SAME reuses the first
    // clone or makes one if there is none, and any other value is ignored.
    if (man.equals("FOREALL")) {
      for (int q=0; q < cfc.size(); q++) {
	((K_CloneFrame)cfc.elementAt(q)).toFront();
      }
    }
    else if (man.equals("NEW") || man.equals("SAME")) {
      K_CloneFrame cf=null;
      Dimension s = getSize();
      if (man.equals("NEW") || cfc.isEmpty()) {
	cf=new K_CloneFrame(cfc,"SnapShot",Global.icona);
	cfc.addElement(cf);
      }
      else cf=(K_CloneFrame)cfc.firstElement();
      // Sizes the frame to the panel plus the frame's insets.
      cf.resize(cf.getInsets().left+cf.getInsets().right+s.width,
		cf.getInsets().top+cf.getInsets().bottom+s.height);
      cf.img=offScreenBuffer;
      // Same hand-off as for printing: the clone keeps this image, and the update that repaint asks
      // for builds a fresh buffer.
      offScreenBuffer=null;
      this.repaint();
      cf.repaint();
    }
    }
  }
/* interni gestiti */
  public void
    SetZoom(double newz) { this.SetZoom(newz,0,0); }

  public void
    SetZoom(double newz, int cx, int cy) {
    // Keeps the content point under (cx,cy) in place. With off_x 0, cx 100 and zoom going from 1
    // to 1.25, off_x becomes -25, and (100+25)/1.25 is 100 again. SetOffset then clamps the
    // result.
    if (!lb.zoomable) return;
    if (autozoom) newz=1.0;
    if (newz < minzoom) newz=minzoom;
    if (newz > maxzoom) newz=maxzoom;
    double mover=newz/zoom;
    zoom=newz;
    w=(int)Math.round(((double)_w)*zoom);
    h=(int)Math.round(((double)_h)*zoom);
    this.SetOffset(-(int)Math.round((double)(cx-off_x)*mover-(double)cx),
		   -(int)Math.round((double)(cy-off_y)*mover-(double)cy));
    for (int i=0; i < oggetti.length;i++) oggetti[i].BaseZoom();
    // A negative result is raised to 0, and the value picks the df entry used for the cursor
    // coordinates.
    usedf=(int)Math.round(Math.ceil(Math.log(zoom)/O3_Math.LN10));
    if (usedf<0) usedf=0;
    this.repaint(refspeed);
  }

  public void
    SetOffset(int x, int y) {
    // Clamps so the content always covers the viewport. With _w 400 and w 800, off_x stays between
    // -400 and 0. When w is smaller than _w, the offset ends up at 0.
    off_x=x; off_y=y;
    if (off_x<_w-w) off_x=_w-w;
    if (off_y<_h-h) off_y=_h-h;
    if (off_x>0) off_x=0;
    if (off_y>0) off_y=0;
  }
  public void
    SetCenter(double cx, double cy) {
    // Puts the content point (cx,cy) times zoom at the middle of the viewport. With _w 400, zoom 2
    // and cx 150, off_x becomes 200-300 = -100.
    if (!Double.isNaN(zoomoncenter) && ctrlti!=null) ctrlti.setValueRowCol(1,0,
							 Double.toString(zoomoncenter));
    this.SetOffset((_w>>1)-(int)Math.round(zoom*cx),(_h>>1)-(int)Math.round(zoom*cy));
    this.repaint(refspeed);
  }
  public void
    SetRotXY(double d) {
    // Converts degrees to radians.
    rot[0]=0.017453292519943295*d;
    this.RecalcRotMtx();
    this.repaint(refspeed);
  }
  public void
    SetRotZ(double d) {
    rot[1]=0.017453292519943295*d;
    this.RecalcRotMtx();
    this.repaint(refspeed);
  }
  public void
    SetRotCenter(double a, double b, double c) {
    //niente

  }
  public void
    RecalcRotMtx() {
    // Builds Rx(rot[0]+pi) times Rz(rot[1]). With both angles at 0 the matrix is diag(1,-1,-1),
    // which flips y and z. The null check lets this run before Setup has filled oggetti.
    double ma=rot[0]+Math.PI;

    rotmtx[0][0]=Math.cos(rot[1]);
    rotmtx[0][1]=-Math.sin(rot[1]);
    rotmtx[0][2]=0; 
    rotmtx[1][0]= Math.sin(rot[1])*Math.cos(ma);
    rotmtx[1][1]=Math.cos(rot[1])*Math.cos(ma);
    rotmtx[1][2]=-Math.sin(ma);
    rotmtx[2][0]=Math.sin(rot[1])*Math.sin(ma);
    rotmtx[2][1]=Math.cos(rot[1])*Math.sin(ma);
    rotmtx[2][2]=Math.cos(ma);

    for (int i=0; oggetti!=null && i < oggetti.length; i++) oggetti[i].BaseO3RotMtx();
  }
  
/** sdistrugge interno */
  public void
    Kill() {
    lb.Clear();
    lw.ObsUnlinkAll();
  }
/** set attribute */
  public void ChangeProperty(int what) {
    switch (what) {
    default:
      break;
    }
  }
  public void Refresh() {
    this.repaint();
  }
  public void Clear() {
    // Drawing and mouse handling stop first. The feeder is then flushed and stopped, so pending
    // edits are sent before the objects are killed.
    cango=false;
    curobjmouseon=null;
    if (efeeder!=null) {
      efeeder.FlushAndStop(); efeeder=null;
    }
    for (int i=0; i < oggetti.length; i++) {
      oggetti[i].Kill();
    }
    oggetti=new O_Object[0];
    someblinking=false;
  }

/** qualche MouseListener */
  public void
    mousePressed(MouseEvent ev) {
    // Runs mouseMoved first so curobjmouseon matches the press point.
    this.mouseMoved(ev);
    int cx=ev.getX(), cy=ev.getY(), clk=ev.getClickCount(), mdf=ev.getModifiers(), i;
    lpos_x=cx; lpos_y=cy;
    if (lb.editable) {
      if (curobjmouseon==null) {
	if (clkobjmouseon!=null) {
	  clkobjmouseon.EditSelect(false);
	  clkobjmouseon=null;
	  this.repaint();
	}
      }
      else {
	if (clkobjmouseon!=null) {
	  clkobjmouseon.EditSelect(false);
	}
	// SKIP and GHOST objects cannot be selected, and a ctrl-press selects the object and starts an
	// edit drag.
	if (curobjmouseon.EditOption.equals("SKIP") ||
	    curobjmouseon.EditOption.equals("GHOST")) clkobjmouseon=null;
	else if ((mdf&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK) {
	  clkobjmouseon=curobjmouseon;
	  clkobjmouseon.EditSelect(true);
	  clkobjmouseon.SetStartEditDrag(cx,cy,clk);
	}
	this.repaint();
      }
    }
    else {
      boolean dom=false;
      // Outside edit mode every 3D object gets the press in screen and content coordinates, and
      // one repaint is asked for if any of them reacts.
      for (i=0; i < oggetti.length; i++) {
	if (oggetti[i].isO3 &&
	    oggetti[i].O3Select(ev.getX(),ev.getY(),cx-off_x,cy-off_y,clk,mdf)) dom=true;
      }
      if (dom) this.repaint(refspeed);
    }
  }
  public void
    mouseReleased(MouseEvent ev) {
    int cx=ev.getX(), cy=ev.getY(), clk=ev.getClickCount(), mdf=ev.getModifiers();
    // Ctrl plus right button in edit mode opens a popup, and the void menu gets the content
    // coordinates before zoom. With cx 300, off_x -100 and zoom 2, the x part is 200.0.
    if ((mdf&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK) {
      if (lb.editable && (mdf&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK) {
	if (clkobjmouseon==null) {
	  if (editvoidmenu!=null && lb.editid!=null) {
	    String[] ss=new String[3];
	    ss[0]=editvoidmenu;
	    ss[1]=lb.editid;
	    ss[2]=Double.toString((cx-off_x)/zoom)+','+Double.toString((cy-off_y)/zoom);
	    lb.g.CallPopup(this,cx, cy, lw.lb, ss, null);
	  }	
	}
	else {
	  if (clkobjmouseon.editid!=null) {
	    String[] ss=null;
	    String g=null;
	    // A menu for the object's group wins over editobjmenu.
	    if (clkobjmouseon.EditGroup!=null) g=(String)editobjmenux.get(clkobjmouseon.EditGroup);
	    if (g==null) g=editobjmenu;
	    if (g!=null) {
	      ss=new String[2];
	      ss[0]=g;
	      ss[1]=clkobjmouseon.editid;
	      lb.g.CallPopup(this,cx, cy, lw.lb, ss, null);
	    }
	  }
	}
      }
    }
    
    else {
      this.mouseMoved(ev);
      if (curobjmouseon==null) return;
      // Single and double left clicks and single right clicks run the object's matching action,
      // and other click counts do nothing.
      if ((mdf&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK) {
	if (clk==1) {
	  curobjmouseon.Execute(curobjmouseon.actonclick, curobjmouseon.argonclick,cx,cy);
	}
	else if (clk==2) {
	  curobjmouseon.Execute(curobjmouseon.actondblclick, curobjmouseon.argondblclick,cx,cy);
	}
      }
      else if ((mdf&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK) {
	if (clk==1) {
	  curobjmouseon.Execute(curobjmouseon.actonrgtclick, curobjmouseon.argonrgtclick,cx,cy);
	}
      }
    }
  }
  public void mouseEntered(MouseEvent ev) { }
  public void mouseExited(MouseEvent ev) { }
  public void mouseClicked(MouseEvent ev) { }
  public void
    mouseMoved(MouseEvent ev) {
    if (!cango) return;
    // Rows 5 and 6 of the control get the content coordinates divided by zoom, and row 7 gets the
    // name of the hovered object.
    int cx=ev.getX()-off_x, cy=ev.getY()-off_y, mdf=ev.getModifiers();
    if (ctrlti!=null) {
      ctrlti.setValueRowCol(5,0,df[usedf].format(cx/zoom));
      ctrlti.setValueRowCol(6,0,df[usedf].format(cy/zoom));
    }
    boolean found=false;
    // topmost object under the cursor wins
    for (int i=oggetti.length-1; i >= 0 && !found; i--) {
      if (((oggetti[i].visible || oggetti[i].stealth) &&
	   ( !lb.editable || (mdf&InputEvent.CTRL_MASK)!=InputEvent.CTRL_MASK
	     || !oggetti[i].EditOption.equals("GHOST")) &&
	   oggetti[i].bound.contains(cx,cy)) &&
	  (oggetti[i].shape==null ||
	   (oggetti[i].shape!=null &&
	    (oggetti[i].shape.contains(cx,cy) || oggetti[i].ExtraShape(cx,cy))))){
	if (oggetti[i].isO3) {
	  if (!oggetti[i].O3Inside(cx,cy)) continue;
	}
	found=true;
	if (oggetti[i]!=curobjmouseon) {
	  if (curobjmouseon!=null) {
	    curobjmouseon.verbose=false;
	  }
	  curobjmouseon=oggetti[i];
	  curobjmouseon.verbose=true;
	  if (ctrlti!=null) 
	    ctrlti.setValueRowCol(7,0,curobjmouseon.name);
	}
	// Description position in content coordinates.
	curobjmouseon.desc_x=cx;
	curobjmouseon.desc_y=cy;
	this.repaint(refspeed);
      }
    }
    if (!found && curobjmouseon!=null) {
      curobjmouseon.verbose=false;
      curobjmouseon=null;
      if (ctrlti!=null) 
	ctrlti.setValueRowCol(7,0,"");
      this.repaint(refspeed);
    }
  }
  public void
    mouseDragged(MouseEvent ev) {
    if (!cango) return;
    int cx=ev.getX(), cy=ev.getY(), mdf=ev.getModifiers();
    if (ctrlti!=null) {
      ctrlti.setValueRowCol(5,0,df[usedf].format((cx-off_x)/zoom));
      ctrlti.setValueRowCol(6,0,df[usedf].format((cy-off_y)/zoom));
    }
    // Each drag event applies the change since the last event and then resets the start point, so
    // moves add up step by step.
    if (lb.editable && (mdf&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK && clkobjmouseon!=null) {
      if ((mdf&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK) {
	clkobjmouseon.DoDeltaEditDrag(cx,cy);
	clkobjmouseon.SetStartEditDrag(cx,cy,0);
	this.repaint(refspeed);
      }
    }
    else {
      this.mouseMoved(ev);
      if (opt_drag) {
	// Pans by the pointer movement since the press or the last drag event.
	this.SetOffset(off_x+cx-lpos_x,off_y+cy-lpos_y);
	lpos_x=cx; lpos_y=cy;
	this.repaint(refspeed);
      }
    }
  }
  public void
    mouseWheelMoved(MouseWheelEvent ev) {
    if (lb.zoomable && opt_zoom) {
      // Turning the wheel toward the user divides the zoom by 1.25, and turning it away multiplies
      // by 1.25, centred on the pointer.
      if (ev.getWheelRotation()>0) this.SetZoom(zoom/1.25,ev.getX(),ev.getY());
      else this.SetZoom(zoom*1.25,ev.getX(),ev.getY());
      if (ctrlti!=null) {
	// Storing the text first makes the matching update coming back from the control skip its zoom.
	lastctrlzoom=Double.toString(zoom);
 	ctrlti.setValueRowCol(1,0,lastctrlzoom); 
      }
    }
  }
  public static void
    drawStringAngle(Graphics g, String t, int x, int y, double rot) {
    char[] s=t.toCharArray();
    int l=g.getFontMetrics().getHeight();
    int dx=(int)Math.round(Math.cos(rot)*l/1.4);
    int dy=(int)Math.round(Math.sin(rot)*l);
    for (int i=0; i < t.length(); i++) {
      g.drawChars(s,i,1,x,y); x+=dx; y+=dy;
    }
  }
  public void
    SendEditRecord(O_Object o) {
    // The feeder starts lazily, and after Clear has stopped it the next edit starts a new one.
    if (efeeder==null) efeeder=new OS_EditFeeder(this);
    efeeder.AddNotification(o);
  }
  public void
    RemoveSingle(String editid) {
    int pos=-1;
    while (true) {
      pos=-1;
      for (int i=0; i < oggetti.length; i++) {
	if (editid.equals(oggetti[i].editid)) { pos=i; break; }
      }
      if (pos<0) break;
      if (curobjmouseon==oggetti[pos]) curobjmouseon=null;
      if (clkobjmouseon==oggetti[pos]) clkobjmouseon=null;
      synchronized (this.EditSynch) {
	O_Object[] old=oggetti;
	oggetti=new O_Object[old.length-1];
	int j=0;
	for (int i=0; i < old.length; i++) {
	  if (i!=pos) oggetti[j++]=old[i];
	}
      }
      this.repaint();
    }
  }
  public void
    AddSingle() {
    // Appends the staged objects at the end, where hit testing finds them first, and zooms each
    // one to the current zoom.
    if (tmpogg.isEmpty()) return;
    synchronized (EditSynch) {
      O_Object[] old=oggetti;
      oggetti=new O_Object[old.length+tmpogg.size()];
      for (int i=0; i < old.length; i++) {
	oggetti[i]=old[i];
      }
      for (int i=0; i < tmpogg.size(); i++) {
	oggetti[old.length+i]=(O_Object)tmpogg.elementAt(i);
	oggetti[old.length+i].BaseZoom();
      }
      tmpogg.removeAllElements();
    }
    this.repaint();
  }
  public void
    ReplaceSingle(String editid) {
    // The first staged object takes the place of the first match, and hover and selection move
    // over to it. Other staged objects stay in tmpogg, and when there is no match nothing changes.
    if (tmpogg.isEmpty()) return;

    synchronized (EditSynch) {
      int pos=-1;
      O_Object o=null;
      for (int i=0; i < oggetti.length; i++) {
	if (editid.equals(oggetti[i].editid)) { pos=i; break; }
      }
      if (pos<0) return;
      o=(O_Object)tmpogg.elementAt(0);
      tmpogg.removeElementAt(0);
      if (curobjmouseon==oggetti[pos]) curobjmouseon=o;
      if (clkobjmouseon==oggetti[pos]) {
	o.InheritRuntime(clkobjmouseon);
	clkobjmouseon=o;
      }
      oggetti[pos]=o;
      oggetti[pos].BaseZoom();
    }
    this.repaint();
  }
  public void SetGhost(boolean b) { System.out.println("MISSING METHOD"); }
  public void SetEditMode(boolean b) { System.out.println("MISSING METHOD"); }

/** the blinker */
  public void
    run() {
    // Each cycle draws normally for 800 ms and then with jumpblinking for 200 ms. It then checks
    // the objects again and stops once none of them blinks.
    while (someblinking) {
      try {
	jumpblinking=false;
	Thread.sleep(800);
	this.repaint();
	jumpblinking=true;
	Thread.sleep(200);
	this.repaint();
      }
      catch (Exception e) { }
      jumpblinking=false;
      someblinking=false;
      for (int i=0; i < oggetti.length; i++) {
	if (oggetti[i].blinking) someblinking=true;
      }
    }
    blinker=null;
  }
}
