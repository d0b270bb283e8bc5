/*
 * An AWT panel that shows a number as a filled bar between two limits, with a draggable knob
 * image, laid out vertically or horizontally. ParseParam collects the settings, and Init then
 * turns the value and the two limits into either number literals or table-cell bindings, and
 * subscribes to those tables so OnUpdate can reload them. Mouse handlers move the knob in pixels.
 * paint turns pixels into values and back, using the flags setpos and setwill, and it caches the
 * panel size that mousePressed reads. On release after a drag, the value under the knob is written
 * to an optional store cell.
 */
package cost.lambda;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * LValueSlide - A value slider.
 */

public class LValueSlide extends Panel implements LWidgetinterface,MouseListener,MouseMotionListener
{
    
        /**
         * Truncates rather than rounds: the text is cut after deci fraction digits, and deci 0
         * drops the point too. NaN and infinities have no '.' and come back unchanged.
         */
        private static String CropDecimals(double value, int deci) {
                int i;
                // Plain digits, never an exponent, so the cut keeps the value's size.
                String s = Double.isNaN(value) || Double.isInfinite(value) ? Double.toString(value)
                        : java.math.BigDecimal.valueOf(value).toPlainString();
                i = s.indexOf('.');
                // Example: 3.14159 with deci 2 gives "3.14159", i=1, and since 1+2+1=4 is less
                // than 7 the result is "3.14". With deci 0 it is "3". A value that already has few
                // enough digits is left whole.
                if (i>=0) {
                        if (deci==0) s = s.substring(0,i);
                        else if ((i+deci+1)<s.length()) s = s.substring(0,i+deci+1);
                }
                return s;
        }

        // splits a comma separated list, keeping a leading {...} group in one piece
        private static Vector argv = new Vector();

        /**
         * Splits on commas, but when a piece starts with '{' and has a later '}', the braces are
         * removed and commas inside them are skipped. Example: "{a,b},c,d" becomes "a,b,c,d" with
         * k=3, so the first comma found is at 3, and the result is ["a,b","c","d"].
         */
        private static String [] ArgumentTokenizer(String s) {
                int n,k;
                // The vector is one static buffer shared by every instance and call, so it is
                // emptied before each split.
                argv.removeAllElements();
                for(;;) {
                        k = 0;
                        // Drops the braces of a leading group and skips its contents
                        if (s.startsWith("{")) {
                                n = s.indexOf('}');
                                if (n>0) {
                                        s = s.substring(1,n)+s.substring(n+1);
                                        // After the two braces are removed, the group's contents
                                        // end just before index n-1, so the comma search starts
                                        // past them.
                                        k = n-1;
                                }
                        }
                        // Looks for the next comma after position k
                        n = s.indexOf(',',k);
                        if (n<0) break;
                        argv.addElement(s.substring(0,n));
                        s = s.substring(n+1);
                        }
                // The text after the last comma is always added, so the result has at least one
                // element; an empty input gives one empty string.
                argv.addElement(s);
                String [] r;
                r = new String [argv.size()];
                for (int i=0;i<r.length;i++) {
                        r[i] = (String) argv.elementAt(i);
                        }
                return r;
        }

        public LWidget lw;

        /**
         * Range ends: lim1 is drawn at the bottom or left end of the track, lim2 at the top or
         * right end.
         */
        double lim1;
        double lim2;
        double conv;

        /**
         * Only when set does Init also derive natural-log limits.
         */
        boolean logmode;
        double loglim1;
        double loglim2;
        double logconv;

        /**
         * Knob offset in pixels from the top (vertical) or left (horizontal) end of the track;
         * dragging keeps it between 0 and the track length.
         */
        int pos;
        /**
         * Pixel offset that matches value, recomputed on every paint.
         */
        int valpos;
        /**
         * Value shown by the fill; it comes from a literal or a bound table cell.
         */
        double value;
        /**
         * Value the knob points at; it follows value on resync and pos while dragging, and it is
         * what gets stored.
         */
        double will;
        /**
         * Tells the next paint to move the knob to value and to set will from value.
         */
        boolean setpos;
        /**
         * Tells the next paint to recompute will from pos.
         */
        boolean setwill;
        boolean evita;

        String knobimgtmp;
        Image knobimage;

        /**
         * True while a press landed close enough to the knob for moves to drag it.
         */
        boolean dragready;
        /**
         * Set by the first drag event, so a plain press and release stores nothing.
         */
        boolean hasdragged;
        /**
         * Last pointer coordinate along the track, in panel pixels; drags move the knob by the
         * change since this point.
         */
        int dragfrom;
        /**
         * Drag bounds for pos, set on each press to 0 and the track length.
         */
        int limdragdn;
        int limdragup;

        Hashtable onuser;

        /**
         * Digits kept after the decimal point in labels, tooltip and stored text.
         */
        int usedec;
        /**
         * How far, in pixels along the track, a press may be from the knob and still start a drag.
         */
        int tollerance;

        // false = horizontal, true = vertical
        boolean direction;

        /**
         * Panel size and layout helpers cached by paint; mousePressed reads dheight and dwidth
         * from the last paint.
         */
        int dheight;
        int dwidth;
        int dw3rd;
        int dhalf;

        /**
         * Target cell for the stored value (row in storendx[0], column in storendx[1]), plus an
         * optional text template.
         */
        LT_interface storelti;
        String storenam;
        int [] storendx;
        String storewhat;

        /**
         * Table bindings for value and the two limits; each name is either a reference LTparse can
         * resolve or a number literal.
         */
        LT_interface valuelti;
        String valuenam;
        int [] valuendx;

        LT_interface lim1lti;
        String lim1nam;
        int [] lim1ndx;

        LT_interface lim2lti;
        String lim2nam;
        int [] lim2ndx;

        final public static int AHOK_ABOVE = 0;
        final public static int AHOK_PRESS = 1;
        final public static int AHOK_CLICK = 2;
        final public static int AHOK_DOUBL = 3;
        final public static int AHOK_RIGHT = 4;

        final public static boolean DIR_HORIZONTAL = false;
        final public static boolean DIR_VERTICAL = true;


        /**
         * Margins in pixels between the panel edge and each end of the track.
         */
        final public static int XOFF = 16;
        final public static int YOFF = 12;

        /**
         * Sets defaults; the value, limits, store and knob image given by ParseParam are applied
         * only later, in Init.
         */
        public LValueSlide() {
                super();
                lw = new LWidget(this);
                usedec = 1;
                value = 60.0;
                will = value;
                lim1 = 0.0;
                lim2 = 1.0;
                knobimgtmp = null;
                knobimage = null;
                logmode = false;
                setpos = false;
                setwill = false;
                dragready = false;
                hasdragged = false;
                tollerance = 10;
                direction = DIR_VERTICAL;
                valuenam = null;
                storenam = null;
                storendx = null;
                storewhat = null;
                storelti = null;
                valuelti = null;
                valuenam = null;
                valuendx = null;
                lim1lti = null;
                lim1nam = null;
                lim1ndx = null;
                lim2lti = null;
                lim2nam = null;
                lim2ndx = null;

                onuser = new Hashtable();

                // With no layout manager, paint places everything by hand.
                setLayout(null);
                addMouseListener(this);
                addMouseMotionListener(this);
        }

         public void SetBase(LBase l) {
                lw.InitFromBase(l);
        }

        /**
         * Call after ParseParam has set the names; this reads lw.g and lw.lb. It resolves
         * bindings, reads their current cells and subscribes to them, then loads the knob image
         * that paint draws.
         */
        public void Init()
        {
                setEnabled(lw.enable);

                if (logmode) {
                        loglim1 = Math.log(lim1);
                        loglim2 = Math.log(lim2);
                        logconv = (loglim2-loglim1)/90.0;
                }
                conv = (lim2-lim1)/90.0;

                // The knob starts at the track start until a paint with setpos set moves it.
                pos = 0;
                valpos = 0;

                if (valuenam!=null) {
                        valuendx = new int[2];
                        // LTparse fills valuendx with the row (index 0) and column (index 1)
                        // inside the table it returns.
                        valuelti = lw.g.LTparse(lw.lb,valuenam,valuendx);
                        // No table matched, so the name is tried as a plain number; if parsing
                        // fails the default value stays.
                        if (valuelti==null) {
                                try {
                                        value = Double.parseDouble(valuenam);
                                        setpos = true;
                                } catch (Exception e) {}
                        } else {
                                // Stores the table's own name, because OnUpdate picks bindings by
                                // comparing with afrom.getName().
                                valuenam = valuelti.getName();
                                valuelti.Lock();
                                // Reads the current cell only when the bound row exists. The lock
                                // is held across that read and the observer link.
                                if (valuendx[0] < valuelti.getRowCount())
                                        OnUpdate(valuelti,1,valuendx[0]);
                                lw.ObsLinkTo(valuelti.getObservable());
                                valuelti.UnLock();
                        }
                }

                if (lim1nam!=null) {
                        lim1ndx = new int[2];
                        lim1lti = lw.g.LTparse(lw.lb,lim1nam,lim1ndx);
                        if (lim1lti==null) {
                                try {
                                        lim1 = Double.parseDouble(lim1nam);
                                        setpos = true;
                                } catch (Exception e) {}
                        } else {
                                lim1nam = lim1lti.getName();
                                lim1lti.Lock();
                                if (lim1ndx[0] < lim1lti.getRowCount())
                                        OnUpdate(lim1lti,1,lim1ndx[0]);
                                lw.ObsLinkTo(lim1lti.getObservable());
                                lim1lti.UnLock();
                        }
                }

                if (lim2nam!=null) {
                        lim2ndx = new int[2];
                        lim2lti = lw.g.LTparse(lw.lb,lim2nam,lim2ndx);
                        if (lim2lti==null) {
                                try {
                                        lim2 = Double.parseDouble(lim2nam);
                                        setpos = true;
                                } catch (Exception e) {}
                        } else {
                                lim2nam = lim2lti.getName();
                                lim2lti.Lock();
                                if (lim2ndx[0] < lim2lti.getRowCount())
                                        OnUpdate(lim2lti,1,lim2ndx[0]);
                                lw.ObsLinkTo(lim2lti.getObservable());
                                lim2lti.UnLock();
                        }
                }

                if (storenam!=null) {
                        storendx = new int[2];
                        storelti = lw.g.LTparse(lw.lb,storenam,storendx);
                }

                // paint calls getWidth and getHeight on this image, so it must be loaded before
                // the first paint.
                knobimage = lw.lb.g.LoadImage(knobimgtmp);

                // AWT requires the tree lock to be held while validating the component tree.
                synchronized(getTreeLock()) {
                        validateTree();
                }
               }

        /**
         * Returns true for tags handled here; other tags go to lw.ParseParam, whose result is
         * returned.
         */
        public boolean ParseParam(String stag,String svalue,int l,int c)
        {
                if (stag.equals("RANGE")) {
                        // Form "low,high"; each part may be a number or a table reference. A
                        // missing second part leaves lim2nam unset.
                        StringTokenizer st = new StringTokenizer(svalue,",");
                        if (st.hasMoreTokens()) {
                                lim1nam = st.nextToken().trim();
                        }
                        if (st.hasMoreTokens()) {
                                lim2nam = st.nextToken().trim();
                        }
                } else if (stag.equals("VALUE")) {
                        valuenam = svalue;
                } else if (stag.equals("STORE")) {
                        // Form "target;template"; the template may contain $VALUE$, which
                        // mouseReleased fills in.
                        StringTokenizer st = new StringTokenizer(svalue,";");
                        if (st.hasMoreTokens()) {
                                storenam = st.nextToken().trim();
                        }
                        if (st.hasMoreTokens()) {
                                storewhat = st.nextToken().trim();
                        }
                } else if (stag.equals("KNOBIMAGE")) {
                        knobimgtmp = svalue;
                } else if (stag.equals("KNOBTOLL")) {
                        // A KNOBTOLL or DECIMALS value that is not an integer keeps the previous
                        // setting.
                        try {
                                tollerance = Integer.parseInt(svalue);
                        } catch (Exception e) {}
                } else if (stag.equals("DECIMALS")) {
                        try {
                                usedec = Integer.parseInt(svalue);
                        } catch (Exception e) {}
                } else if (stag.equals("DIRECTION")) {
                        // Anything not starting with H or h, including an empty value, means
                        // vertical.
                        if (svalue.startsWith("H") || svalue.startsWith("h")) {
                                direction = DIR_HORIZONTAL;
                        } else {
                                direction = DIR_VERTICAL;
                        }
                } else return lw.ParseParam(stag,svalue,l,c);
                // Handled tags report success even when their number failed to parse.
                return true;
        }

        public LWidget GetLWidget() {
                return lw;
        }

        /**
         * Drops the links to the tables' observables that Init made, so OnUpdate is not called
         * again.
         */
        public void Kill() {
                lw.ObsUnlinkAll();
        }

        /**
         * No property is handled, so every property code falls through to the default case.
         */
        public void ChangeProperty(int property)
        {
                switch (property) {
                default:
                        break;
                }
        }

        public void Refresh()
        {
                repaint();
        }

        public void OnAction(int afrom,String action,int afr,int aal)
        {
        }

        /**
         * Leaves edit mode first, then disables and hides the widget while ghosted and shows it
         * again when not.
         */
        public void SetGhost(boolean ghoststate) {
                lw.ghoststate = ghoststate;
                if (lw.editstate) SetEditMode(false);
                setEnabled(!lw.ghoststate);
                setVisible(!lw.ghoststate);
        }

        public void SetEditMode(boolean state)
        {
                // While mousePressed has this flag set around SetEditList(false), any SetEditMode
                // that reaches this widget returns at once.
                if (lw.jumpedtset) return;
                lw.SetEditMode(state);
                repaint();
        }

        /**
         * Ctrl-press on an editable base enters edit mode. Any other press starts a drag only when
         * it lands within tollerance of the knob.
         */
        public void mousePressed(MouseEvent e)
        {
                int modif = e.getModifiers();
                lw.jumpedtset = true;
                lw.lb.g.lstarter.GetLBase().SetEditList(false);
                lw.jumpedtset = false;
                if (lw.lb.editable && ((modif & e.CTRL_MASK)==e.CTRL_MASK)) {
                        SetEditMode(true);
                        return;
                }
                
                int a1,a2;
                // Pointer position along the track, measured from the track start so it compares
                // directly with pos.
                if (direction==DIR_VERTICAL) a1 = e.getY()-YOFF;
                else a1 = e.getX()-XOFF;
                a2 = a1-pos;
                if (a2<0) a2 = -a2;
                if (a2<=tollerance) {
                        dragready = true;
                        if (direction==DIR_VERTICAL) dragfrom = e.getY();
                        else dragfrom = e.getX();
                        limdragdn = 0;
                        // Example: a panel 124 pixels high gives a 100-pixel track (124-2*12).
                        // With pos 40, a press at y=57 gives a1=45, which is within 10, so a drag
                        // starts; y=80 gives a distance of 28, so it does not.
                        if (direction==DIR_VERTICAL) limdragup = dheight-2*YOFF;
                        else limdragup = dwidth-2*XOFF;
                } else dragready = false;
                hasdragged = false;
        }

        /**
         * Moves the knob by the pointer movement since the last event, clamped to the track.
         */
        public void mouseDragged(MouseEvent e)
        {
                int a1;
                if (dragready) {
                        hasdragged = true;
                        if (direction==DIR_VERTICAL) a1 = e.getY() - dragfrom;
                        else a1 = e.getX() - dragfrom;
                        // The reference point moves on every event, even when clamped, so a drag
                        // back from past an end moves the knob at once.
                        if (direction==DIR_VERTICAL) dragfrom = e.getY();
                        else dragfrom = e.getX();
                        // Example: pos 95, upper bound 100, a move of +10 is cut to +5, so pos
                        // becomes 100.
                        if (pos+a1<limdragdn) a1 = limdragdn-pos;
                        if (pos+a1>limdragup) a1 = limdragup-pos;
                        pos += a1;
                        // will itself is recomputed from pos in paint.
                        setwill = true;
                        repaint();
                }
        }

        public void mouseMoved(MouseEvent e)
        {
        }

        /**
         * After a real drag, writes will, as computed by the last paint, to the store cell. value
         * is not changed here; the knob snaps back only when the next setpos resync happens.
         */
        public void mouseReleased(MouseEvent e)
        {
                if (dragready && hasdragged) {
                        dragready = false;
                        // see if we have to store

                        if (storelti!=null) {
                                String serial = storewhat;
                                // With no template the stored text is just the truncated number.
                                if (serial==null) serial = CropDecimals(will,usedec);
                                else {
                                        // Only the first $VALUE$ is replaced; a template without
                                        // it is stored as-is. Example: "set $VALUE$" with will
                                        // 3.14159 and usedec 2 stores "set 3.14".
                                        int i = serial.indexOf("$VALUE$");
                                        if (i>=0) {
                                                serial = serial.substring(0,i)+
                                                        CropDecimals(will,usedec)+
                                                        serial.substring(i+"$VALUE$".length());
                                        }
                                }
                                storelti.setValueRowCol(storendx[0],storendx[1],serial);
                        }
                }
        }

        /**
         * Leaving the panel mid-drag cancels it: the knob returns to the value's position and the
         * later release stores nothing.
         */
        public void mouseExited(MouseEvent e)
        {
                if (dragready && hasdragged) {
                        pos = valpos;
                        setwill = true;
                        dragready = false;
                        repaint();
                }
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        /**
         * Called when a table changes. Each of the three bindings is checked on its own, so one
         * table change can update several of them.
         */
        public void OnUpdate(LT_interface afrom,int aact,int ar) {
                if (valuenam!=null && valuenam.equals(afrom.getName())) {
                        // Only a change to the bound row is read. A cell that does not parse as a
                        // number is ignored.
                        if (ar==valuendx[0]) try {
                                value =
                                Double.parseDouble(afrom.getValueRowCol(valuendx[0],valuendx[1]));
                                // Limit changes also set this, because valpos depends on the range
                                // too; repaint(20) asks for a repaint within 20 ms.
                                setpos = true;
                                repaint(20);
                        } catch (Exception e) {}
                }
                if (lim1nam!=null && lim1nam.equals(afrom.getName())) {
                        if (ar==lim1ndx[0]) try {
                                lim1 = Double.parseDouble(afrom.getValueRowCol(lim1ndx[0],lim1ndx[1]));
                                setpos = true;
                                repaint(20);
                        } catch (Exception e) {}
                }
                if (lim2nam!=null && lim2nam.equals(afrom.getName())) {
                        if (ar==lim2ndx[0]) try {
                                lim2 = Double.parseDouble(afrom.getValueRowCol(lim2ndx[0],lim2ndx[1]));
                                setpos = true;
                                repaint(20);
                        } catch (Exception e) {}
                }
        }

        /**
         * Does the pixel and value conversions: the fill and valpos come from value, and the knob
         * and will come from pos. Pending setpos and setwill requests are handled here.
         */
        public void paint(Graphics g)
        {
                double d;
                int w,h;
                // In edit mode only the edit dots are drawn and no values are converted.
                if (lw.editstate) {
                        lw.paintDots(g);
                        return;
                }
                // Cached sizes are read later by mousePressed.
                Dimension dm = getSize();
                dwidth = dm.width;
                dheight = dm.height;
                dw3rd = dwidth/3;
                dhalf = dheight>>1;
                g.setColor(lw.color[0]);
                g.fillRect(0,0,dm.width,dheight);
                // Fraction of the range: value 7 with limits 0 and 10 gives 0.7.
                d = (value-lim1)/(lim2-lim1);
                if (direction==DIR_VERTICAL) {
                        // Measured from the top, so larger values sit higher. Example: a 100-pixel
                        // track at 0.7 gives valpos 100-70=30.
                        valpos = dheight-2*YOFF-(int)((dheight-2*YOFF)*d);
                        // A resync makes the knob and will match value, and drops any pending drag
                        // recompute.
                        if (setpos) { setpos = false; will = value; setwill = false; pos = valpos; }
                        g.setColor(lw.color[1]);
                        g.drawLine(dw3rd,YOFF,dw3rd+6,YOFF);
                        g.drawString(CropDecimals(lim2,usedec),dw3rd+8,YOFF+5);
                        g.drawLine(dw3rd,dheight-YOFF,dw3rd+6,dheight-YOFF);
                        g.drawString(CropDecimals(lim1,usedec),dw3rd+8,dheight-YOFF+5);
                        g.setColor(lw.color[0]);
                        g.fill3DRect(dwidth>>4,YOFF,dw3rd-(dwidth>>4),dheight-2*YOFF,true);
                        g.setColor(lw.color[2]);
                        // The fill runs from the value's pixel down to the track bottom.
                        g.fillRect((dwidth>>4)+1,YOFF+valpos,dw3rd-(dwidth>>4)-2,dheight-2*YOFF-valpos);

                        g.setColor(lw.color[0]);
                        g.fill3DRect(dwidth/6+1,YOFF+1,3,dheight-2*YOFF-2,false);

                        w = knobimage.getWidth(this);
                        h = knobimage.getHeight(this);

                        g.drawImage(knobimage,(dw3rd-w)/2+3,YOFF+pos-(h>>1),null);
                        if (setwill) {
                                setwill = false;
                                // The inverse of valpos: pos 30 on a 100-pixel track, range 0..10,
                                // gives (100-30)/100*10+0 = 7.
                                will = (double)(dheight-2*YOFF-pos)/(double)(dheight-2*YOFF)*(lim2-lim1)+lim1;
                        }
                        // The tooltip shows will near the knob, so it tracks the knob during a
                        // drag.
                        lw.FastToolTip(g,0,0,dm.width+400,dm.height,CropDecimals(will,usedec),
                                       dw3rd-(dm.width>>4)-3,YOFF+pos-(h>>1));

                } else {
                        // Measured from the left. Example: a panel 232 pixels wide gives a
                        // 200-pixel track, and 0.7 gives valpos 140.
                        valpos = (int)((dwidth-2*XOFF)*d);
                        if (setpos) { setpos = false; will = value; setwill = false; pos = valpos; }
                        g.setColor(lw.color[1]);
                        g.drawLine(XOFF,dhalf,XOFF,dhalf-6);
                        g.drawString(CropDecimals(lim1,usedec),XOFF-8,dhalf-10);
                        g.drawLine(dwidth-XOFF,dhalf,dwidth-XOFF,dhalf-6);
                        g.drawString(CropDecimals(lim2,usedec),dwidth-XOFF-8,dhalf-10);
                        g.setColor(lw.color[0]);
                        g.fill3DRect(XOFF,dhalf,dwidth-2*XOFF,dhalf-(dheight>>4),true);
                        g.setColor(lw.color[2]);
                        g.fillRect(XOFF,dhalf+1,valpos,dhalf-(dheight>>4)-2);

                        g.setColor(lw.color[0]);
                        g.fill3DRect(XOFF+1,dhalf+(dheight>>2)-(dheight>>5)-1,dwidth-2*XOFF-2,3,false);

                        w = knobimage.getWidth(this);
                        h = knobimage.getHeight(this);

                        g.drawImage(knobimage,XOFF+pos-(w>>1),dheight-h+3,null);
                        if (setwill) {
                                setwill = false;
                                // The inverse of valpos: pos 140 on a 200-pixel track, range
                                // 0..10, gives 7.
                                will = (double)pos/(double)(dwidth-2*XOFF)*(lim2-lim1)+lim1;
                        }
                        lw.FastToolTip(g,0,0,dm.width+400,dm.height,CropDecimals(will,usedec),XOFF+pos-24,dhalf-19);

                }
                // Lets the Panel paint any child components over the slider.
                super.paint(g);
        }


}
