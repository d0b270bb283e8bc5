/*
 * Spin box made of a text field between up and down buttons that steps through a list of ELEM
 * strings. Each string is either "shown;value" or a single text used for both. ParseParam gathers
 * settings and LINK strings. Init lays the parts out by orientation, sizes the knobs, resolves the
 * VALUE and SHOW links to table cells and observes them, then applies START as a list index.
 * Releasing a button moves the index within bounds, and SpecValueChanged pushes value and shown
 * text to their cells; OnUpdate maps a changed cell back to a list entry. The buttons step only
 * after at least one ELEM has been given.
 */
package cost.lambda;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

public class LSpin extends Panel implements  LWidgetinterface, MouseListener {

    public static final int MODE_NONE=0;
    /**
     * The mode starts as MODE_NONE and the first ELEM switches it to MODE_LIST; the buttons react
     * only in MODE_LIST.
     */
    public static final int MODE_LIST=1;

    public LWidget lw;

    int setmode;

    Vector autoelem; // valori possibili da spin
    /**
     * Position in autoelem of the current entry; the button handlers keep it between 0 and size-1.
     */
    int    index;
    Double startat;

    public String value; // value e show sono separati dal primo ';' della stringa
    public String shows; // se non c'e' va bene uguale

    public int alignment; // text align in TextField 
    public int border; // have border?

    boolean horizontal;

    boolean editable; // il value e' editabile

    /**
     * Init uses the widget height for a horizontal spin and the width for a vertical one, so the
     * knobs are square.
     */
    int knobdim;

    Vector tmplnk;

    LT_interface valuelti;
    String valuenam;
    int[] valuendx;
    int valuetyp;

    LT_interface showslti;
    String showsnam;
    int[] showsndx;
    int showstyp;

    TextField tf;
    Button up;
    Button dn;


    public LSpin() {
	    lw=new LWidget(this);

        tf=new TextField();
        up=new Button();
        dn=new Button();

        setLayout(new BorderLayout());

        setmode=MODE_NONE;
        autoelem=null;
        startat=null;

        index=0;

        value="";
        shows="";

        alignment=0;
        border=0;

        horizontal=true;

        editable=false;

        knobdim=0; // 0 = calcolata in Init dalla dimensione del widget

        tmplnk=null;
        valuelti=null;
        valuenam=null;
        valuendx=null;
        valuetyp=4;

        showslti=null;
        showsnam=null;
        showsndx=null;
        showstyp=4;
    }

    public void SetBase(LBase base) { 
        lw.InitFromBase(base);
    }

    public void Init() { 

        add("Center",tf);

        // Horizontal layout puts up at East and down at West; vertical puts up at North and down
        // at South.
        if (horizontal) {
            if (knobdim==0) knobdim=lw.height;
            add("East",up);
            add("West",dn);
        }
        else {
            if (knobdim==0) knobdim=lw.width;
            add("North",up);
            add("South",dn);
        }

        up.addMouseListener(this);
        dn.addMouseListener(this);
        up.setSize(knobdim,knobdim);
        dn.setSize(knobdim,knobdim);

        // Shows the TEXT value first; START below may replace it.
        tf.setText(shows);
        tf.setEditable(editable);


        if (tmplnk!=null) {
	        StringTokenizer t;
	        String op,nam;
			int typ;
            int[] ndx;

            for (int i=0;i<tmplnk.size();i++) {

                // Same link format as the scrollbar: "op;name[;type]". VALUE and SHOW each bind
                // one cell, and a later link of the same kind replaces an earlier one.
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

                    //////////////////////
                    // MANAGE SHOWS
                    ///////////////////////
                    else if (op.equals("SHOW")) {

                        showslti=lw.g.LTparse(lw.lb,nam,ndx);
                        if (showslti!=null) {
                            showsndx=ndx;

                            showstyp=typ;

                            showsnam=showslti.getName();
                            lw.ObsLinkTo( showslti.getObservable() );
                        }
                    }
                }
            }

            tmplnk.removeAllElements();
            tmplnk=null;

        }

// Manage auto SETTING forcing value and show to the start element
        if (setmode==MODE_LIST)
        if (startat!=null) {
            // START is truncated to an index and capped at the last entry; for example, START 7
            // with 3 elements selects entry 2. Only the text field is updated here; the linked
            // cells are not written.
            index=(int)startat.longValue();
            if (index>=autoelem.size()) index=autoelem.size()-1;
            String tmp=(String)autoelem.elementAt(index);
            int i=tmp.indexOf(';');
            if (i>=0) {
                shows=tmp.substring(0,i);
                value=tmp.substring(i+1);
            }
            else {
                value=tmp;
                shows=tmp;
            }
            tf.setText(shows);
        }


        synchronized (getTreeLock()) { validateTree(); }
    }

    public boolean ParseParam(String param,String val,int x,int y) {

        if (param.equals("TEXT")) {
            // TEXT sets the value and the shown text together.
            value=shows=val;
            return true;
        }
        else if (param.equals("ALIGNMENT")) {
            alignment=Integer.parseInt(val);
            return true;
        }
        else if (param.equals("BORDER")) {
            border=Integer.parseInt(val);
            return true;
        }
        else if (param.equals("EDITABLE")) {
            // parseBoolean gives true only for "true", in any case; any other text gives false.
            editable=Boolean.parseBoolean(val);
            return true;
        }
        else if (param.equals("LINK")) {
            if (tmplnk==null) tmplnk=new Vector();
            tmplnk.addElement(val);
            return true;
        }
        else if (param.equals("ELEM")) {
            if ( (setmode==MODE_NONE)  ||  (setmode==MODE_LIST) ) {
                setmode=MODE_LIST;
                if (autoelem==null) autoelem=new Vector();
                // Entries keep the order in which ELEM parameters arrive, and that order is the
                // stepping order.
                autoelem.addElement(val);
            }
            return true;
        }
        else if (param.equals("KNOBDIM")) {
            try { knobdim=Integer.parseInt(val); } catch (Exception e) {}
            return true;
        }
        else if (param.equals("ORIENTATION")) {
            if ( (val.charAt(0)=='h') || (val.charAt(0)=='H'))
                horizontal=true;
            else
                horizontal=false;
            return true;
        }
        else if (param.equals("START")) {
            try { startat = new Double(val); } catch (Exception e) {}
            return true;
        }


        return lw.ParseParam(param,val,x,y);
    }


    public void OnUpdate(LT_interface lti,int row,int col) {
        // The linked cell selects the element whose value (or shown text) it holds; another text
        // is shown as it is.
        boolean byvalue=lti.getName().equals(valuenam);
        // Tables are matched by name. A change in any table other than the VALUE or SHOW one is
        // ignored.
        if (!byvalue && !lti.getName().equals(showsnam)) return;
        String cell=byvalue?valuelti.getValueRowCol(valuendx[0],valuendx[1]):showslti.getValueRowCol(showsndx[0],showsndx[1]);
        value=shows=cell;
        // The cell is compared with each entry's value part when the VALUE table changed, and with
        // the shown part otherwise; the first match wins. For example, with "Low;1" and "High;2",
        // a VALUE cell of "2" selects index 1 and shows "High". With no match, the raw text is
        // shown and index stays unchanged.
        for (int k=0;autoelem!=null && k<autoelem.size();k++) {
            String tmp=(String)autoelem.elementAt(k);
            int i=tmp.indexOf(';');
            String s=(i>=0)?tmp.substring(0,i):tmp, v=(i>=0)?tmp.substring(i+1):tmp;
            if ((byvalue?v:s).equals(cell)) { index=k; shows=s; value=v; break; }
        }
        tf.setText(shows);
    }


    public void OnAction(int id,String command,int when,int modify) {
    }

    public LWidget GetLWidget() { return lw; }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    /**
     * Up increments and caps at the last entry, and down decrements and stops at 0. At either end
     * the same entry is pushed again; for example, with 3 entries at index 2, pressing up keeps
     * index 2 and still writes both cells.
     */
    public void mouseReleased(MouseEvent e) {
        String tmp;

        if (setmode==MODE_LIST) {
            if (e.getSource()==up) {
                index++;
                if (index>=autoelem.size()) index=autoelem.size()-1;
                tmp=(String)autoelem.elementAt(index);
                int i=tmp.indexOf(';');
                if (i>=0) {
                    shows=tmp.substring(0,i);
                    value=tmp.substring(i+1);
                }
                else {
                    value=tmp;
                    shows=tmp;
                }
                SpecValueChanged();
            }
            else
            if (e.getSource()==dn) {
                index--;
                if (index<0) index=0;
                tmp=(String)autoelem.elementAt(index);
                int i=tmp.indexOf(';');
                if (i>=0) {
                    shows=tmp.substring(0,i);
                    value=tmp.substring(i+1);
                }
                else {
                    value=tmp;
                    shows=tmp;
                }
                SpecValueChanged();
            }
        }
    }
    public void mouseClicked(MouseEvent e) {}


    /**
     * Pushes the current value and shown text to their linked cells. OnUpdate only reads them
     * back, so these writes need no recursion guard.
     */
    public void SpecValueChanged() {
        tf.setText(shows);
        // link a nuova struttura
        if (valuelti!=null)
            valuelti.setValueRowCol(valuendx[0],valuendx[1],value);
        if (showslti!=null)
            showslti.setValueRowCol(showsndx[0],showsndx[1],shows);
    }


    public void Kill() {
        // Drops every observer link made in Init, so cell changes no longer reach OnUpdate.
        lw.ObsUnlinkAll();
        // da completare!
    }

    public void ChangeProperty(int property) {
        switch (property) {
            default: break;
        }
    }

    public void Refresh() { repaint(); }

    public void SetGhost(boolean wh) { System.out.println("MISSING METHOD"); }
    public void SetEditMode(boolean wh) { System.out.println("MISSING METHOD");}

}
