/*
 * Panel holding an AWT Scrollbar whose integer position maps to a real value between lim1 and
 * lim2, on a linear or logarithmic scale, kept in step with one linked table cell. ParseParam
 * gathers RANGE, MODE, START, ORIENTATION and LINK settings before Init. Init builds the bar,
 * computes the conversion factors, sets the start position and resolves the VALUE link. Moving the
 * bar writes the converted value into the cell, and OnUpdate reads the cell back into the bar,
 * with evita suppressing the echo. A Ctrl-press on an editable base switches to edit mode, where
 * the bar is hidden and paint draws the widget's dots.
 */
package cost.lambda;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Object that implements a scrollbar
 */
public class LScrollbar extends Panel implements  LWidgetinterface, AdjustmentListener, MouseListener {

    public LWidget lw;

    int orientation;
    double lim1;
    double lim2;
    /**
     * Real units per scroll step. Init spreads the range over 90 steps, which is the highest value
     * of a default AWT Scrollbar (maximum 100 minus visible amount 10). With 1..100, conv is 1.1.
     */
    double conv;

    boolean logmode;
    double  loglim1;
    double  loglim2;
    /**
     * Step size in natural-log space, so in log mode each step multiplies the value by a constant
     * factor.
     */
    double  logconv;

    /**
     * Internal scrollbar.
     */
    Scrollbar scr; 

    Double startat;
    double value;

    /**
     * Set only around the cell write in adjustmentValueChanged; while it is set, OnUpdate returns
     * at once.
     */
    boolean evita; // evita update ricorsivi

    /**
     * LINK strings kept until Init resolves them; Init then empties and drops the vector.
     */
    Vector tmplnk;

    LT_interface valuelti;
    String valuenam;
    int[] valuendx;
    /**
     * Type code taken from the link's third field, default 4. Codes 0 and 4 write the value as a
     * decimal; any other code rounds it to a whole number.
     */
    int valuetyp;

    public LScrollbar() {
	    lw=new LWidget(this);

        scr=new Scrollbar();

        setLayout(new BorderLayout());

        orientation=Scrollbar.HORIZONTAL;
        lim1=1;
        lim2=100;
        logmode=false;
        startat=null;
        evita=false;

        tmplnk=null;
        valuelti=null;
        valuenam=null;
        valuendx=null;
        valuetyp=4;

        addMouseListener(this);
    }

    /**
     * Overrides Panel so that enabling acts on the inner scrollbar only.
     */
    public void setEnabled(boolean a) { scr.setEnabled(a); }

    public void SetBase(LBase base) {
        lw.InitFromBase(base);
    }

    public void Init() { 
        setEnabled(lw.enable);
        scr.addMouseListener(this);
        scr.addAdjustmentListener(this);
        scr.setBackground(lw.color[2]);
        scr.setOrientation(orientation);

        add("Center",scr);

        // The factors must be computed before START is converted below, because C_Real2Scroll uses
        // them.
        if (logmode) {
            loglim1=Math.log(lim1);
            loglim2=Math.log(lim2);
            logconv=(loglim2-loglim1)/90;
        }

        conv=(lim2-lim1)/90;


        if (startat!=null)
            scr.setValue(C_Real2Scroll(startat));

        if (tmplnk!=null) {
	        StringTokenizer t;
	        String op,nam;
	        int typ;
            int[] ndx;

            for (int i=0;i<tmplnk.size();i++) {

                // Each link reads "op;name[;type]". Entries with fewer than two fields are
                // skipped, and a type that does not parse keeps 4. LTparse resolves the name to a
                // table and fills the row and column into ndx.
                t= new StringTokenizer((String)tmplnk.elementAt(i),";");
                if (t.countTokens()>=2) {

                    op=t.nextToken().trim();
                    nam=t.nextToken().trim();
                    typ=4;
                    if (t.hasMoreTokens()) {
                        try {typ=Integer.parseInt(t.nextToken().trim());}
                        catch (Exception e) {}
                    }
                    ndx=new int[2];


                    //////////////////////
                    // MANAGE VALUE
                    ///////////////////////
                    if (op.equals("VALUE")) {
                        valuelti=lw.g.LTparse(lw.lb,nam,ndx);
                        if (valuelti!=null) {
                            valuendx=ndx;
                            valuetyp=typ;
                            valuenam=valuelti.getName();
                            lw.ObsLinkTo(valuelti.getObservable());
                        }
                    }
                }
            }

            tmplnk.removeAllElements();
            tmplnk=null;

        }
        // Validates under the AWT tree lock so the newly added scrollbar is laid out.
        synchronized (getTreeLock()) { validateTree(); }
    }

    public boolean ParseParam(String param,String val,int x,int y) {

        if (param.equals("RANGE")) {
		    StringTokenizer t = new StringTokenizer(val,",");
	        if (t.hasMoreTokens()) {
		        try { lim1=java.lang.Double.valueOf(t.nextToken().trim()).doubleValue(); } 
                catch (Exception e) {}
            }
            if (t.hasMoreTokens()) {
	            try { lim2=java.lang.Double.valueOf(t.nextToken().trim()).doubleValue(); }
                catch (Exception e) {}
            }
            return true;
        }
        else if (param.equals("MODE")) {
            if (val.equals("LOG")) logmode=true;
            return true;
        }
        else if (param.equals("START")) {
            // A START that does not parse leaves startat null, so Init sets no initial position.
            try { startat = new Double(val); } catch (Exception e) {}
            return true;
        }
        else if (param.equals("LINK")) {
            if (tmplnk==null) tmplnk=new Vector();
            tmplnk.addElement(val);
            return true;
        }
        else if (param.equals("ORIENTATION")) {
            if ( (val.charAt(0)=='h') || (val.charAt(0)=='H'))
                orientation=Scrollbar.HORIZONTAL;
            else
                orientation=Scrollbar.VERTICAL;
            return true;
        }
        return lw.ParseParam(param,val,x,y);
    }


    public void OnUpdate(LT_interface lti,int row,int col) {

        // Always rereads the linked cell, whatever row and column changed. A missing link or
        // non-numeric text is swallowed by the catch and leaves the bar where it is.
        if (evita) return;

        try {
            double pos;
            String tmp=valuelti.getValueRowCol(valuendx[0],valuendx[1]);
            pos=Double.valueOf(tmp).doubleValue();
            scr.setValue(C_Real2Scroll(pos));
        }
        catch (Exception e) {}
    }


    public void OnAction(int id,String command,int when,int modify) {
    }

    public LWidget GetLWidget() { return lw; }


    public void adjustmentValueChanged(AdjustmentEvent e) {
	    String tmp;
        // The converted value is kept even when no cell is linked.
        value=C_Scroll2Real(e.getValue());

        if (valuelti!=null) {
            tmp="";
            if ((valuetyp==0) ||  (valuetyp==4))
                tmp=java.lang.Double.toString(value);
            else
                tmp=java.lang.Long.toString(Math.round(value));
            evita=true;
            valuelti.setValueRowCol(valuendx[0],valuendx[1],tmp);
            evita=false;
        }
    }

    /**
     * Linear example with 1..100: position 10 gives 10*1.1+1 = 12.0. Log example with the same
     * range: loglim1 is 0 and logconv is about 0.0512, so position 45 gives about exp(2.303) = 10,
     * the geometric midpoint.
     */
    public double C_Scroll2Real(int i) {
        double r;

        if (logmode)
            r = Math.exp((i*logconv)+loglim1);
        else
            r = (i*conv)+lim1;

        return (r);
    }

    /**
     * Inverse of C_Scroll2Real, rounded to the nearest step; with the linear 1..100 range, 12.0
     * gives (12-1)/1.1 = 10.
     */
    public int C_Real2Scroll(double r) {

        int i;

        if (logmode)
            i=(int)Math.round((Math.log(r)-loglim1)/logconv);
        else
            i=(int)Math.round((r-lim1)/conv);

        return(i);
    }


    public void Kill() { lw.ObsUnlinkAll(); }

    public void ChangeProperty(int property) {
        switch (property) {
            default: break;
        }
    }

    public void Refresh() { repaint(); }




    public void mousePressed(MouseEvent event) {

        // Recupera modificatori del mouse.
        int modify =event.getModifiers();

        // jumpedtset is raised around SetEditList(false), so any SetEditMode call on this widget
        // during it returns immediately.
        lw.jumpedtset=true;
        lw.lb.g.lstarter.GetLBase().SetEditList(false);
        lw.jumpedtset=false;

        // Se base editabile e gesto tastiera, edita.
        if  (lw.lb.editable) 
        if ( (modify & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
            SetEditMode(true);
        }
    }


    public void mouseReleased(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}


    // Manage (sub)mode
    public void SetGhost(boolean wh) { 
        lw.ghoststate=wh;
        // Ghosting first leaves edit mode, then disables and hides the panel.
        if (lw.editstate) SetEditMode(false);
        setEnabled(!lw.ghoststate);
        setVisible(!lw.ghoststate);
    }
    public void SetEditMode(boolean wh) { 
        if (lw.jumpedtset) return; // ha tentato di disinserire 

        lw.SetEditMode(wh);

        // In edit mode the bar is hidden so paint can draw the dots on the panel. Leaving edit
        // mode restores enabled and visible from the widget's settings.
        if (lw.editstate) {
            scr.setEnabled(false);
            scr.setVisible(false);
        }
        else {
            scr.setEnabled(lw.enable);
            scr.setVisible(lw.visible);
        }
        repaint();
    }
    public void paint(Graphics g) {
        if(lw.editstate) lw.paintDots(g);
        else super.paint(g);
    }


}
