/*
 * Draws a grouped bar chart from a linked table: each data row of the source becomes one group of
 * bars, and each chosen source column becomes one bar in every group, drawn flat or with a slanted
 * 3D side. SpecDressUp hooks the source and an optional control link. RebuildAll loads values into
 * rows and SetRuler sets base and mult so bars fit dim[1]. RecalcAllShapes and SpecRecalcBounds
 * turn values into geometry for Spec2DPaint. Observer updates then edit rows in place, and clicks
 * found by O3Inside rescale the ruler or move a column to the front, all under a lock on rows.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Observable;
import java.util.Vector;

public class O_CGraph extends O_Object {
	/**
	 * One bar: d is its value, r its hit and bounds box, and p the six-point 3D outline, which
	 * stays null in 2D.
	 */
	class Column {
		public Polygon p=null; public Rectangle r=null; public double d;
		public Column() { d=0.0; }
		public Column(double sd) { d=sd; }
	};
	
	/**
	 * Each element is indexed by graph column j, not by draw order; element 0 holds source row 1
	 * because source row 0 is the header.
	 */
	Vector rows = new Vector();	// one element = one row (Column[nc])
	
	Color croma[] = new Color[6];	// md,lt,dk etc should be used!
	/**
	 * collist[j] is the source column shown as graph column j; colordr[k] is the graph column
	 * drawn at depth k, where k=0 is nearest and painted last.
	 */
	String colmap=""; int collist[]=null; int colordr[]=null;	// table description fields should be used!
	/**
	 * A bar is (d-base)*mult*zoom pixels high; nf of -1 means no per-row descriptions are drawn.
	 */
	int nc,nr,nf; double da, mult, base;	// # of columns (GRAPHs), # of rows, specially marked field, descr. angle, zoom, ruler base
	LT_interface srclti=null; String srcnam=null; int srcndx[]=null;				// source link
	LT_interface ctrllti=null; String ctrlnam=null; int ctrlndx[]=null;				// graph definition link
	boolean activate=false;	// set if data source defined and set up
	/**
	 * selcol is a draw-order position (an index into colordr) set by O3Inside and read by
	 * O3Select; -1 means nothing was hit.
	 */
	Column selected=null; int selcol=-1;
	/**
	 * When trimmed is set the ruler starts at the minimum value instead of 0; df gives ruler
	 * labels two decimals.
	 */
	DecimalFormat df=null; boolean trimmed=false;
	
	
	public O_CGraph() {
		isO3 = true;
		activate = false;
		croma[0] = Color.green; croma[1] = Color.yellow; croma[2] = Color.red;
		croma[3] = Color.magenta; croma[4] = Color.blue; croma[5] = Color.cyan;
		nf = -1; da = 1.57; mult = 1.0; base = 0.0;
		df = (DecimalFormat)NumberFormat.getInstance(); df.applyPattern("#####0.00");
	}

	
	@Override
	public void SpecUpdatePos() { RecalcAllShapes(); }
	
	@Override
	public void SpecUpdateDim() { RecalcAllShapes(); }
	
	@Override
	public void SpecZoom() { RecalcAllShapes(); }
	
	// actual column order (colordr[]) here gives order to use
	private void SetRuler(int griporder) {	// griporder is just a col # (not rowid)
		// Scans the graph column at draw position griporder over all rows. Untrimmed, base is 0
		// and the maximum fills dim[1] less a tenth of headroom: max 50 and height 110 give mult
		// 110/55 = 2, so 50 draws 100 px high. Trimmed, base is the minimum with the same headroom
		// on the range: min 10, max 60, height 110 give mult 2. A trimmed ruler over one row keeps
		// the old base and mult.
		double min = 0.0, max = 0.0; boolean first=true; boolean multi=false;
		if (nc==0) return;	// no columns selected, nothing to measure
		synchronized (rows) {
			for (int i=0;i<rows.size();i++) {
				Column row[] = (Column [])rows.elementAt(i);
				int k = colordr[griporder];
				if (first) { min = max = row[k].d; first = false; }
				else {
					multi = true;
					if (min>row[k].d) min = row[k].d;
					if (max<row[k].d) max = row[k].d;
				}
			}
			if (first) return;	// if no rows, do not recalculate anything
			if (trimmed) {		// if multi values, go within the interval (slightly wider) otherwise hope 
				if (multi) {
					double rng = max-min; base = min; mult = (double)dim[1]/(rng+rng/10.0);
				}			// data values are sufficiently distant
			} else 			// when base is 0, multiply by height of box
			{ double rng = max+max/10.0; base=0.0; mult = (double)dim[1]/(rng); }	
		}
	}	
	
	
	/**
	 * Rows are spaced 1.5 bar widths apart, and each deeper draw position shifts half of geom
	 * right and a quarter up. With dim[0]=10 and dim[2]=8, geom is 12, so position j=1 of row 1
	 * starts 15+6 px right of pos and 3 px up. Spec2DPaint repeats this arithmetic and must stay
	 * in step with it.
	 */
	private void RecalcLineShapes(int ri, Column row[]) {
		for (int j=0;j<nc;j++) {
			int pri = colordr[j];
			int geom; if (dims>2) {
				if (row[pri].p==null) row[pri].p = new Polygon(new int [6], new int [6], 6);
				geom = dim[2] + (dim[2]>>1);
			} else {
				geom = dim[0] + (dim[0]>>1);
			}
			int cx = pos[0] + (dim[0]+(dim[0]>>1))*ri + (geom>>1)*j, 
				cy = pos[1] - (geom>>2)*j;
			// Values below base are clamped to zero height instead of drawing downward.
			int cz = (int)Math.round(Math.max((row[pri].d-base)*mult*os.zoom, 0.0));
			if (dims>2) {
				// The outline runs up the front-left edge, back along the top by half the depth
				// right and a quarter up, across the width, down the back, and to the front-right
				// foot.
				row[pri].p.xpoints[0] = cx;                 row[pri].p.ypoints[0] = cy;
				row[pri].p.xpoints[1] = cx;                 row[pri].p.ypoints[1] = cy-cz;
				row[pri].p.xpoints[2] = cx+(dim[2]>>1);     row[pri].p.ypoints[2] = row[pri].p.ypoints[1]-(dim[2]>>2);
				row[pri].p.xpoints[3] = row[pri].p.xpoints[2]+dim[0];   row[pri].p.ypoints[3]=row[pri].p.ypoints[2];
				row[pri].p.xpoints[4] = row[pri].p.xpoints[3]; row[pri].p.ypoints[4] = row[pri].p.ypoints[3]+cz;
				row[pri].p.xpoints[5] = cx+dim[0];             row[pri].p.ypoints[5] = cy;
				// A fresh Polygon is built because java.awt.Polygon caches its bounds once
				// computed, and editing the point arrays in place would leave that cache stale for
				// contains().
				row[pri].p = new Polygon(row[pri].p.xpoints, row[pri].p.ypoints, row[pri].p.npoints);
				// r is kept for 3D bars too because SpecRecalcBounds reads only r.
				Rectangle rt=row[pri].p.getBoundingBox(); row[pri].r=new Rectangle(rt.x,rt.y,rt.width,rt.height);
			} else {
				row[pri].r = new Rectangle(cx, cy-cz, dim[0], cz);
			}
		}
	}
	
	
	/**
	 * Must run after rows, pos, dim or zoom change and before SpecRecalcBounds, O3Inside or
	 * painting, which all read the r and p set here.
	 */
	public void RecalcAllShapes() {
		synchronized (rows) {
			for (int i=0;i<rows.size();i++) RecalcLineShapes(i, (Column [])rows.elementAt(i));
		}
	}
	
	
	// if rows do not exist, the bounds are an empty box
	@Override
	public void SpecRecalcBounds() {
		synchronized (rows) {
			// bound stays an empty box (it contains no point, and the first add copies a bar's box)
			// when there are no rows or no columns. Every row must already have r set by the shape
			// recalculation.
			bound = new Rectangle(-1, -1);
			for (int i=0;i<rows.size();i++) {
				Column row[] = (Column [])rows.elementAt(i);
				for (int j=0;j<nc;j++) {
					bound.add(row[j].r);
				}
			}
		}
	}
	
	
	// coordinates of base point = pos[], height = dim[1]
	@Override
	public void Spec2DPaint(Graphics g) {
		if (!visible) return;
		int geom; if (dims>2) {
			geom = dim[2] + (dim[2]>>1);
		} else {
			geom = dim[0] + (dim[0]>>1);
		} 
		// step splits dim[1] into whole intervals of about 20 px: height 110 gives 110/5 = 22.
		// Below 20 px the divisor is 0, step becomes infinite and only the baseline is drawn.
		int dx1 = this.pos[0], co = 0; double a, step = (double)dim[1]/(dim[1]/20);
		synchronized (rows) {	// axis and striplines
			if (nc>0) {
				int cx0=dx1,cx1,cy0=0,cy1; if (dims>2) {
					// cx0 is the left edge of the rearmost draw position (its back face in 3D),
					// cx1 the right end after the last group, and cy0 how far that back plane is
					// lifted.
					cx0 += (geom>>1)*(nc-1)+(dim[2]>>1); cx1=(dim[0]+(dim[0]>>1))*(rows.size()-1)+dim[0]+cx0;
					cy0 =(geom>>2)*(nc-1)+(dim[2]>>2);
				} else {
					cx0 += (geom>>1)*(nc-1); cx1=(dim[0]+(dim[0]>>1))*(rows.size()-1)+dim[0]+cx0;
					cy0 =(geom>>2)*(nc-1);
				}
				g.setColor(color[1].darker());
				g.drawLine(cx0, pos[1]-dim[1]-cy0, cx0, pos[1]-cy0);
				// Each strip line runs from the front axis up the slant to the back plane and then
				// across it.
				a = 0.0; while (a<dim[1]+1) { 
					cy1 = (int)Math.round(pos[1]-a); 
					g.drawLine(dx1, cy1, cx0, cy1-cy0);
					g.drawLine(cx0, cy1-cy0, cx1, cy1-cy0); a += step; 
				}
			}
			for (int i=0;i<rows.size();i++) {	// for each row (bar)
				Column[] row = (Column [])rows.elementAt(i);
				for (int j=nc-1;j>=0;j--) {	// for each column (spike), back-to-front
					// The color follows the source column number, so a column keeps its color
					// after reordering; colors cycle every six columns.
					int pri = colordr[j]; Color c = croma[collist[pri]%6];
					int cx = this.pos[0] + (dim[0]+(dim[0]>>1))*i + (geom>>1)*j, 
						cy = pos[1] - (geom>>2)*j;
					int cz = (int)Math.round(Math.max((row[pri].d-base)*mult*os.zoom, 0.0));
					if (dims>2) {
						g.setColor(c.darker());             g.fillPolygon(row[pri].p);
						g.setColor(c);                      g.fillRect(cx, cy-cz, dim[0], cz);
						g.setColor(color[1].brighter());
						g.drawLine(cx, cy-cz, cx, cy);      g.drawLine(cx, cy-cz, cx+dim[0], cy-cz);
						g.setColor(color[1].darker());
						g.drawLine(cx+dim[0], cy, cx, cy);  g.drawLine(cx+dim[0], cy, cx+dim[0], cy-cz);
						g.drawLine(row[pri].p.xpoints[1], row[pri].p.ypoints[1], row[pri].p.xpoints[2], row[pri].p.ypoints[2]);
						g.drawLine(row[pri].p.xpoints[2], row[pri].p.ypoints[2], row[pri].p.xpoints[3], row[pri].p.ypoints[3]);
						g.drawLine(row[pri].p.xpoints[3], row[pri].p.ypoints[3], row[pri].p.xpoints[4], row[pri].p.ypoints[4]);
						g.drawLine(row[pri].p.xpoints[4], row[pri].p.ypoints[4], row[pri].p.xpoints[5], row[pri].p.ypoints[5]);
						g.drawLine(row[pri].p.xpoints[3], row[pri].p.ypoints[3], cx+dim[0], row[pri].p.ypoints[1]);
					} else {
						g.setColor(c);                      g.fillRect(cx, cy-cz, dim[0], cz);
						g.setColor(color[1].brighter());
						g.drawLine(cx, cy-cz, cx, cy);      g.drawLine(cx, cy-cz, cx+dim[0], cy-cz);
						g.setColor(color[1].darker());
						g.drawLine(cx+dim[0], cy, cx, cy);  g.drawLine(cx+dim[0], cy, cx+dim[0], cy-cz);
					}
					if (i==0) {	// if this is the first row, print the column legend
						// The legend is the header cell (row 0) of the source column, placed to
						// the right of the last group.
						g.setColor(c); g.drawString(this.srclti.getValueRowCol(0, collist[pri]), 
							this.pos[0]+(dim[0]+(dim[0]>>1))*rows.size()+(geom>>1)*j+6, cy);
					}
					if (j==0 && nf>=0) {	// if this is the last (nearest), print the column description
						// The description is field nf of source row i+1, since rows index 0 holds
						// source row 1.
						g.setColor(color[1]); OmegaSpace.drawStringAngle(g, srclti.getValueRowCol(i+1, nf), cx+(dim[0]>>1), cy+20, da);
					}
				}
			}
		}
		FontMetrics fm = g.getFontMetrics();	// finally axis description column and value column
		// co shifts each label so it is centered vertically on its tick.
		co = fm.getAscent() - (fm.getHeight()>>1); 
		g.setColor(color[1]); 
		if (trimmed) {
			String teg = "(trim)";
			g.drawString(teg, dx1-6-fm.stringWidth(teg),pos[1]+10+fm.getAscent());
		}
		g.drawLine(dx1, pos[1]-dim[1], dx1, pos[1]);
		a = 0.0; while (a<dim[1]+1) { 
			int cy = (int)Math.round(pos[1]-a);
			g.drawLine(dx1-3, cy, dx1, cy);
			// Inverts the bar mapping: with base 0, mult 2 and zoom 1, the tick 100 px up reads
			// 50.00.
			double rulval = base+a/mult/os.zoom;
			String s = df.format(rulval);
			g.drawString(s, dx1-6-fm.stringWidth(s),cy+co);
			a += step; 
		}
	}
	
	
	// parse parameters from the description file
	@Override
	public boolean SpecParam(String k, String v)
	{ if (k.equals("SOURCE")) srcnam = v;
	  else if (k.equals("CONTROL")) ctrlnam = v;
	  else if (k.equals("DESCFIELD")) { try { nf = Integer.parseInt(v); } catch (Exception e) { nf = -1; } }
	  else if (k.equals("DESCANGLE")) {	try { da = Double.valueOf(v).doubleValue(); } catch (Exception e) { da = 1.57; } }
	  else return false;
	  // An unparsable DESCFIELD turns descriptions off, and an unparsable DESCANGLE reverts to the
	  // constructor default; other keys return false.
	  return true;
	}
	
	
	/**
	 * Scans rows from last to first and, within a row, draw positions from nearest outward; the
	 * first bar whose polygon (3D) or rectangle (2D) holds the point wins. It records that bar for
	 * O3Select and clears the record on a miss.
	 */
	@Override
	public boolean O3Inside(int x, int y) {
		synchronized (rows) { for (int i=rows.size()-1;i>=0;i--) {
			Column row[] = (Column [])rows.elementAt(i);
			for (int j=0;j<nc;j++) {
				int k = colordr[j];
				if (row[k].p==null) { if (row[k].r.contains(x,y)) { selected = row[k]; selcol = j; return true; } }
				else { if (row[k].p.contains(x,y)) { selected = row[k]; selcol = j; return true; } }
			}
		} }
		selected = null; selcol = -1; return false;
	}
	
	
	/**
	 * Acts only on a single left click over a bar that O3Inside found. Ctrl sets a trimmed ruler
	 * on that column, Shift brings the column to the front, and a plain click sets an untrimmed
	 * ruler on it; every path then recomputes shapes and bounds.
	 */
	@Override
	public boolean O3Select(int rx,int ry,int x,int y, int clicks, int mod) {
		boolean lb = ((mod&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK);
		boolean shi = ((mod&InputEvent.SHIFT_MASK)==InputEvent.SHIFT_MASK);
		boolean ctl = ((mod&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK);
		boolean s = (clicks==1);
		if (!lb) return false;
		if (!s) return false;
		if (selcol<0) return false;
		if (ctl) { trimmed = true; SetRuler(selcol); RecalcAllShapes(); SpecRecalcBounds(); return true; }
		// arraycopy moves positions 0..selcol-1 back one step before the chosen column takes
		// position 0: colordr {0,1,2} with selcol 2 becomes {2,0,1}.
		if (shi) { int pri=colordr[selcol]; System.arraycopy(colordr, 0, colordr, 1, selcol); colordr[0]=pri; RecalcAllShapes(); SpecRecalcBounds(); return true; }
		trimmed = false; SetRuler(selcol); RecalcAllShapes(); SpecRecalcBounds(); return true;
	}
	
	
	/**
	 * Hooks the control first (it must be type 2), then the source (type 0 or 1), observing each
	 * and recording it in observed. Names are replaced by the links' own names because update
	 * matches notices by name. Only a hooked source rebuilds rows and sets activate.
	 */
	@Override
	public void SpecDressUp() {
		if (ctrlnam!=null) {	// mark graph field if necessary
			ctrlndx = new int[2]; ctrllti = os.lb.g.LTparse(os.lb, ctrlnam, ctrlndx);
			if (ctrllti!=null) {
				if (ctrllti.GetType() != 2) { System.out.println("REC control required for O_CGraph"); }
				else {
					Observable ob = ctrllti.getObservable();
					ctrlnam = ctrllti.getName();
					ob.addObserver(this);
					activate = false;	// activated only once the source below is hooked
					if (observed==null) observed = new Vector();
					observed.addElement(ob);
				}
			}
		}
		if (srcnam!=null) {	// rehook hooked data
			srcndx = new int[2]; srclti = os.lb.g.LTparse(os.lb, srcnam, srcndx);
			if (srclti==null) return;
			if (srclti.GetType() != 1 && srclti.GetType() != 0) 
			{ System.out.println("TAB or TAG control required for O_CGraph"); return; }
			Observable ob = srclti.getObservable();
			srcnam = srclti.getName();
			ob.addObserver(this);
			RebuildAll();
			activate = true;
			if (observed==null) observed = new Vector();
			observed.addElement(ob);
		}
	}
	
	
	/**
	 * Without a control, every source column except 0 is graphed. With one, character i (from 1)
	 * of the control's cell at row 1, column 1 selects source column i when it is '1': "x101"
	 * gives nc 2 and collist {1,3}. Draw order resets to identity, and cells that fail to parse
	 * become 0.0. An untrimmed ruler on position 0, shapes, bounds and a repaint follow.
	 */
	public void RebuildAll() {
		synchronized (rows) {
			rows.removeAllElements(); Object accu = null;
			if (ctrllti==null) {
				nc = srclti.getColCount()-1; collist = new int[nc]; colordr = new int[nc];
				for (int i=0;i<nc;i++) { collist[i]=i+1; colordr[i]=i; }
			} else {
				nc = 0; colmap = ctrllti.getValueRowCol(1, 1); 
				for (int i=1;i<colmap.length();i++)	if (colmap.charAt(i)=='1') nc++;
				collist = new int[nc]; colordr = new int[nc]; int p=0;
				for (int i=1;i<colmap.length();i++) if (colmap.charAt(i)=='1') { collist[p]=i;colordr[p]=p; p++; }
			}
			nr = srclti.getRowCount();
			for (int i=1;i<nr;i++) {	// skip first row
				Column row[] = new Column[nc];
				for (int j=0;j<nc;j++) {
					try { row[j] = new Column(Double.valueOf(srclti.getValueRowCol(i, collist[j])).doubleValue()); }
					catch (Exception e) { row[j] = new Column(); }
				}
				rows.addElement(row);
			}
		}
		trimmed = false; SetRuler(0); RecalcAllShapes(); SpecRecalcBounds(); os.repaint(os.refspeed);
	}
	
		/**
		 * Builds one source row i with the same column choice and parse fallback as RebuildAll.
		 */
		Column[] row2c4garr(int i) {
			Column row[] = new Column[nc];
			for (int j=0;j<nc;j++) {
				try { row[j] = new Column(Double.valueOf(srclti.getValueRowCol(i, collist[j])).doubleValue()); }
				catch (Exception e) { row[j] = new Column(); } }
			return row;
		}
		
	/**
	 * Once active, a control notice rebuilds only if the column map text changed. A source notice
	 * carries {command, source row}, and rows index is one less because the header is skipped.
	 * Insert and delete recompute all shapes since later groups move; a change recomputes only
	 * that row. nr counts the data rows plus the header.
	 */
	@Override
	public void update(Observable ro, Object arg) {
		LT_interface lti = (LT_interface)ro;
		if (activate) {
			if (lti.getName().equals(ctrlnam)) {	// changed colmap
				if (colmap.equals(ctrllti.getValueRowCol(1, 1))) return;
				RebuildAll();	// rebuild everything
				return;
			} else if (lti.getName().equals(srcnam)) {
				synchronized (rows) {
					if (arg==null) rows.removeAllElements();
					else {
						int cmd[]=(int[])arg; Column row[]=null;
						switch (cmd[0]) {
							case 0: rows.removeAllElements(); break;										// Rows invalidated
							case 1: row = row2c4garr(cmd[1]); rows.insertElementAt(row, cmd[1]-1); RecalcAllShapes(); SpecRecalcBounds(); break;	// Row [cmd[1]] inserted
							case 2: rows.removeElementAt(cmd[1]-1); RecalcAllShapes(); SpecRecalcBounds(); break;								// Row [cmd[1]] deleted
							case 3: row = row2c4garr(cmd[1]); RecalcLineShapes(cmd[1]-1, row); rows.setElementAt(row, cmd[1]-1); SpecRecalcBounds(); break;	// Row [cmd[1]] changed
						}
					}
					nr = rows.size()+1;
				}
				os.repaint(os.refspeed);
				return;
			}
		}
		if (lti.getName().equals(ctrlnam)) return;	// control changed while no source is hooked
		super.update(ro, arg);
	}
}
