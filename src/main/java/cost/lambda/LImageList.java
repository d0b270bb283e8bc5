/*
 * A scrolling AWT pane that lays out the images named in the rows of a linked table source,
 * wrapping to a new row when the viewport width runs out, and on a click writes the clicked
 * image's name and value into linked cells. ParseParam only stores the SOURCE, SCROLLBAR and LINK
 * settings; Init then resolves the stored names into table references and subscribes to their
 * changes, so every ParseParam call must come before Init. A change notice from any linked table
 * leads to a delayed repaint. Each paint rebuilds the images vector with fresh positions, and
 * mouseClicked hit-tests against that vector, so clicks act on the layout of the last paint.
 */
package cost.lambda;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.util.StringTokenizer;
import java.util.Vector;

public class LImageList extends ScrollPane implements LWidgetinterface, MouseListener {

	// COSTANTI ******************************************************************************************
	public static final int HSCROLL_ASNEED = 1; 
	public static final int HSCROLL_ALWAYS = 2; 
	public static final int VSCROLL_ASNEED = 4; 
	public static final int VSCROLL_ALWAYS = 8; 

	public static final int ACTN_NULL    = 0;
	public static final int ACTN_CSIZE   = 1; 
	public static final int ACTN_RSIZE   = 2; 
	public static final int ACTN_GSELE   = 3; 
	public static final int ACTN_CSELE   = 4; 
	public static final int ACTN_RSELE   = 5; 
	public static final int ACTN_ISELE	 = 6;
	public static final int ACTN_CSORT   = 7;
	public static final int ACTN_RSORT   = 8;

	public static final int AHOK_ABOVE   = 0;
	public static final int AHOK_PRESS   = 1;
	public static final int AHOK_CLICK   = 2;
	public static final int AHOK_DOUBL   = 3;
	public static final int AHOK_RIGHT	 = 4;

	public static final int AHOK_GRID    = 0;
	public static final int AHOK_COL     = 1;
	public static final int AHOK_ROW     = 2;
	public static final int AHOK_CELL    = 3;


	// VARIABILI *****************************************************************************************
	Global glb = null;

	// variabili comuni a tutti i widgets
	public LWidget lw = new LWidget(this);
	Dimension d=null;

	LT_interface sourcelti=null;
	String sourcenam=null;
	int[] sourcendx=null;
	/**
	 * True when one column gives both the image name and the value written on click; false takes
	 * the value from the next column to the right.
	 */
	boolean sourcesingle=true;

	Vector tmplnk = null;

	LT_interface valuelti=null;
	String valuenam=null;
	int[] valuendx=null;
	int valuetyp=4;

	LT_interface showslti=null;
	String showsnam=null;
	int[] showsndx=null;
	int showstyp=4;

	/**
	 * Holders built by the last paint, each with its drawn position and size, read by mouseClicked
	 * for hit testing.
	 */
	Vector images=new Vector();
	/**
	 * Defaults to 1|4 = 5; a SCROLLBAR parameter replaces it entirely.
	 */
	int scrollbar=(HSCROLL_ASNEED|VSCROLL_ASNEED);

	int[] custcurs={
		Cursor.DEFAULT_CURSOR,
		Cursor.HAND_CURSOR,
		Cursor.E_RESIZE_CURSOR,
		Cursor.N_RESIZE_CURSOR
	};


	// CONSTRUTTORE **************************************************************************************
	public LImageList() {
		super(ScrollPane.SCROLLBARS_AS_NEEDED);
		add(view); // the pane's own window lies under its viewport, so the images are drawn on a child
	}
	/**
	 * Field initializers run before the constructor body, so view already exists when the
	 * constructor adds it.
	 */
	java.awt.Canvas view=new java.awt.Canvas() { public void paint(Graphics g) { LImageList.this.paint(g); } };


	// METODI ********************************************************************************************

	// arrivato il puntatore alla base, inizializza degli elementi di base del widget
	// si puo' fare una volta sola
	public void SetBase(LBase lb) {
		lw.InitFromBase(lb);
		glb=LBase.g;
	}

	public void Init() {
		int ndx;
		if (sourcenam!=null) {
			// A SOURCE of the form "SINGLE;GLB:tab" selects single-column mode and keeps "GLB:tab"
			// as the name; any other prefix before ';' selects two-column mode, and with no ';'
			// the default single mode stays.
			if ((ndx=sourcenam.indexOf(';'))>=0) {
				sourcesingle=sourcenam.substring(0,ndx).trim().equals("SINGLE");
				sourcenam=sourcenam.substring(ndx+1).trim();
			}
			// paint reads the first entry of this array as the column holding the image names.
			sourcendx=new int[2];
			sourcelti=lw.g.LTparse(lw.lb,sourcenam,sourcendx);
			if (sourcelti!=null) lw.ObsLinkTo(sourcelti.getObservable());
		}
		if (tmplnk!=null) {
			for (int i=0;i<tmplnk.size();i++) {
				// Each LINK entry reads "DIRECTION;target[;type]", e.g. "VALUE;LOC:tab;2"; entries
				// with fewer than two tokens or a direction other than VALUE or SHOW are skipped,
				// and a non-numeric type falls back to 4.
				StringTokenizer st=new StringTokenizer((String)tmplnk.elementAt(i),";");
				if (st.countTokens()<2) continue;
				String direc=st.nextToken().trim();
				String value=st.nextToken().trim();
				int type=4;
				if (st.hasMoreTokens()) { try { type=Integer.parseInt(st.nextToken().trim()); } catch (Exception e) { type=4; } }
				// A fresh array per entry, so the VALUE and SHOW links each keep their own
				// indices.
				int[] xy=new int[2];
				if (direc.equals("VALUE")) valuelti=lw.g.LTparse(lw.lb, value, xy);
				else if (direc.equals("SHOW")) showslti=lw.g.LTparse(lw.lb, value, xy);
				else continue;
				if (direc.equals("VALUE") && valuelti!=null) {
					valuendx=xy;
					valuetyp=type;
					valuenam=valuelti.getName();
					lw.ObsLinkTo(valuelti.getObservable());
				}
				if (direc.equals("SHOW") && showslti!=null) {
					showsndx=xy;
					showstyp=type;
					showsnam=showslti.getName();
					lw.ObsLinkTo(showslti.getObservable());
				}
			}
			// The pending LINK strings are dropped once resolved, so a later Init does not resolve
			// them again.
			tmplnk.removeAllElements();
			tmplnk=null;
		}
		// The listener goes on the canvas because click coordinates must be in the same space as
		// the positions paint assigns.
		view.addMouseListener(this);
	}


	// parsa parametri e stili ...
	public boolean ParseParam(String key, String value, int length, int dest) {
		StringTokenizer st;
		if (key.equals("SOURCE"))    sourcenam=value; else
			if (key.startsWith("SCROLLBAR")) {
				// Flags are reset and then ORed per '+' token, e.g. "V_ALWAYS+H_ASNEED" gives 8|1
				// = 9; each token is tested for both a vertical and a horizontal value.
				scrollbar=0;
				st=new StringTokenizer(value,"+");
				while(st.hasMoreTokens()) {
					String tok=st.nextToken();
					if (tok.equalsIgnoreCase("V_ALWAYS")) scrollbar|=VSCROLL_ALWAYS; else if (tok.equalsIgnoreCase("V_ASNEED")) scrollbar|=VSCROLL_ASNEED;
					if (tok.equalsIgnoreCase("H_ALWAYS")) scrollbar|=HSCROLL_ALWAYS; else if (tok.equalsIgnoreCase("H_ASNEED")) scrollbar|=HSCROLL_ASNEED;
				}
			} else
				if (key.equals("LINK")) {
					if (tmplnk==null) tmplnk=new Vector();
					tmplnk.addElement(value);
				} else
					return (lw.ParseParam(key, value, length, dest));
		return true;
	}


	// arriva notifica di cambiamento nelle LT_interface collegate
	public void OnUpdate(LT_interface lti, int tipo, int col) {
		Refresh();
	}

	public void OnAction(int tipo, String track, int param, int widcod) {
	}

	// restituisce un riferimento all'oggetto LWIDGET che implementa l'interfaccia widget
	public LWidget GetLWidget() {
		return lw;
	}

	// esegue refresh dell'oggetto grafico
	public void Refresh() {
		view.repaint(100);
	}

	public void RepaintMe() {
		view.repaint(10);
	}

	// uccide gli observer sull'oggetto
	public void Kill() {
		lw.ObsUnlinkAll();
	}

	// cambia eventualmente una proprieta' di default
	public void ChangeProperty(int what) {
		switch (what) {
		case 0: break;
		}
	}


	/**
	 * Wraps the image for one table row; its status is set to loaded or failed at construction
	 * from whether the load returned an image.
	 */
	class ImgHolder implements ImageObserver {
		public static final int ST_TOLOAD=0;
		public static final int ST_LOADED=1;
		public static final int ST_FAILED=2;
		Image image=null;
		int status=ST_TOLOAD;
		String imgref=null;
		String valref=null;
		int index=-1;
		int[] pos=new int[2];
		int[] dim=new int[2];

		public ImgHolder(String imgnam, String value, int index) {
			super();
			this.index=index;
			this.imgref=imgnam.trim();
			this.valref=value.trim();
			image=glb.LoadImage(imgref);
			if (image==null) status=ST_FAILED; else {
				status=ST_LOADED;
				// Under AWT these return -1 while the size is not yet known, so the layout may use
				// negative sizes until a later paint.
				dim[0]=image.getWidth(this);
				dim[1]=image.getHeight(this);
			}
		}

		public void paintxy(Graphics g, int x, int y) {
			if (status==ST_LOADED) g.drawImage(image, x, y, this);
		}

		public boolean imageUpdate(Image img,int flags,int xx,int yy,int ww,int hh) {
			// Each loading notice asks for a repaint, and returning true keeps the notices coming,
			// so the layout is redone as sizes become known.
			Refresh();
			return true;
		}

	}

	// paint: dispone le immagini in righe, andando a capo quando la larghezza del viewport non basta
	public void paint(Graphics g) {
		if (sourcelti==null) return;
		// fx is the next x, starting at an 8-pixel margin; starty is the top of the current row,
		// and shw is the height of its tallest image.
		int fx=8;
		int fy=0;
		int cx=getViewportSize().width;
		int starty=0;
		int shw=0;
		ImgHolder ih=null;
		images.removeAllElements();
		sourcelti.Lock();
		// Starts at row 1, so row 0 of the source is never shown.
		for (int i=1; i<sourcelti.getRowCount();i++) {
			ih=null;
			if (sourcesingle) {
				ih=new ImgHolder(sourcelti.getValueRowCol(i,sourcendx[0]), sourcelti.getValueRowCol(i,sourcendx[0]), i);
			} else {
				ih=new ImgHolder(sourcelti.getValueRowCol(i,sourcendx[0]), sourcelti.getValueRowCol(i,sourcendx[0]+1), i);
			}
			images.addElement(ih);
			// Wraps only when the row already holds an image; e.g. with a 200-pixel viewport and a
			// first image 100 wide, fx becomes 116, and a next image 80 wide wraps because 200-116
			// = 84 <= 88.
			if (fx>8 && (cx-fx)<=(ih.dim[0]+8)) {
				fx=8;
				starty+=shw+8;
				fy=starty;
				shw=0;
			}
			ih.pos[0]=fx;
			ih.pos[1]=fy+8;
			ih.paintxy(g,ih.pos[0],ih.pos[1]);
			fx+=ih.dim[0]+8;
			if (shw<ih.dim[1]) shw=ih.dim[1];
		}
		sourcelti.UnLock();
		// fy becomes the bottom edge of the last row (its top plus 8 plus its tallest image); with
		// no images it stays 0.
		if (shw>0) fy+=shw+8;
		// The view takes the laid-out height (the pane gives it at least the viewport), so rows
		// below the viewport can be scrolled to.
		if (view.getPreferredSize().height!=fy) {
			view.setPreferredSize(new Dimension(0,fy));
			doLayout();
		}
	}


	public void mouseClicked(MouseEvent e) {
		ImgHolder ih=null;
		int x=e.getX();
		int y=e.getY();
		for (int i=0;i<images.size();i++) {
			ih=(ImgHolder)(images.elementAt(i));
			// Bounds are inclusive, and every holder containing the point is acted on.
			if (x>=ih.pos[0] && x<=ih.pos[0]+ih.dim[0] ) {
				if (y>=ih.pos[1] && y<=ih.pos[1]+ih.dim[1]) {
					// The image name goes to the SHOW cell and the value to the VALUE cell, at the
					// indices Init received for each link.
					if (showslti!=null) showslti.setValueRowCol(showsndx[0], showsndx[1], ih.imgref);
					if (valuelti!=null) valuelti.setValueRowCol(valuendx[0], valuendx[1], ih.valref);
				}
			}
		}
	}
	public void mouseEntered(MouseEvent e) {};
	public void mouseExited(MouseEvent e) {};
	public void mousePressed(MouseEvent e) {};
	public void mouseReleased(MouseEvent e) {};


	// attiva/disattiva il flag ghoststate
	public void SetGhost(boolean what) {
		lw.ghoststate=what;
		// Edit mode is left before hiding; clearing the ghost state enables and shows the widget
		// unconditionally.
		if (lw.editstate) SetEditMode(false);
		if (lw.ghoststate) { setEnabled(false); setVisible(false); }
		else { setEnabled(!lw.ghoststate); setVisible(!lw.ghoststate); }
	}

	// setta lo stato di editing
	public void SetEditMode(boolean what) {
		if (lw.jumpedtset) return;
		lw.SetEditMode(what);
		repaint();
	}


}
