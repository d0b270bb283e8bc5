/*
 * Draws a horizontal 24-hour bar whose knobs mark where an on/off state changes, and lets the user
 * drag those knobs. ParseParam stores the linked cell names, images and hooks, and Init then
 * resolves them. OnUpdate reads (position, state) pairs from the LINK row into plist, and paint
 * turns plist into coloured segments and knob pixel positions. Mouse press and drag move one knob,
 * or a pair of knobs as a range, within limits set by their neighbours. Release writes every knob
 * back to the ALTER cell, ONUSER hooks trigger popups or tips, and MSGON texts are flashed in the
 * MESSAGE cell.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LTimeSlide extends Panel implements LWidgetinterface, MouseListener, MouseMotionListener, Runnable
{
    /**
     * Action codes for ActionHook; each one picks the suffix that is appended to BAR_, KNOB or
     * RANG to form the ONUSER key.
     */
    public final static int AHOK_ABOVE=0;
    public final static int AHOK_PRESS=1;
    public final static int AHOK_CLICK=2;
    public final static int AHOK_DOUBL=3;
    public final static int AHOK_RIGHT=4;

    /**
     * Scratch list reused by every ArgumentTokenizer call; the call empties it before use.
     */
    private static Vector argv=new Vector();

    /**
     * Splits on commas. An argument that starts with "{" loses its braces, and the comma search
     * starts where the closing brace was, so commas inside braces are kept. Example: "{a,b},c"
     * becomes "a,b,c" with id 3, which gives the arguments "a,b" and "c".
     */
    private static String[] ArgumentTokenizer(String whole)
    {
        argv.removeAllElements();

        while (true) {
            int id=0;
            if (whole.startsWith("{")) { // Allows for ",", "{" and "}" to be part of the argument (but you won't need recursive open an close keys).
                int endb=whole.indexOf('}');
                if (endb>0) {
                    whole=whole.substring(1,endb)+whole.substring(endb+1);
                    // One character, the opening brace, was removed, so the old brace index minus
                    // one is the first place a separating comma can be.
                    id=endb-1;
                }
            }
            int idc=whole.indexOf(',',id);
            if (idc<0) {
                argv.addElement(whole);
                break;
            }
            argv.addElement(whole.substring(0,idc));
            whole=whole.substring(idc+1);
        }

        String[] argvec=new String[argv.size()];
        for (int n=0;n<argvec.length;n++) argvec[n]=(String)argv.elementAt(n);
        return argvec;
    }

    /**
     * Pixel margin on each side of the bar. Knob positions are stored relative to it, so the
     * usable width is dwidth-2*XOFF, which is dwidth-16.
     */
    public final static int XOFF=8;

    public LWidget lw=new LWidget(this);

    /**
     * RANGE limits. Init derives conv, and in log mode also the log values, by spreading the range
     * over 90 steps (210-120).
     */
    double    lim1=1.0;
    double    lim2=100.0;
    double    conv;
    boolean   logmode=false;
    double    loglim1,loglim2,logconv;

    Double    startat=null;
    double    value;
    boolean   evita=false;

    String    upimgtmp=null,dnimgtmp=null;
    Image     upimage=null,dnimage=null;

    /**
     * Rebuilt by paint from plist only when plistchanged is set; otherwise the dragged pixel
     * positions in [1] survive repaints.
     */
    Vector    knobs=new Vector(); // int[5]: [0]=estado; [1]=posición actual; [2]=posición original; [3]=índice en plist; [4]=número de knob.
    Vector    ranges=new Vector();

    /**
     * aboveknob is the knob under the pointer, or the left knob of a range. nextknob is non-null
     * only when the pointer lies between two knobs. ActionHook uses these to choose BAR_, KNOB or
     * RANG.
     */
    int[]     aboveknob=null,nextknob=null;
    boolean   dragready=false,hasdragged=false;
    /**
     * dragfrom is the last pointer x. limdragdn and limdragup bound the knob pixels. The _another
     * flags mark a bound that comes from a neighbouring knob, so reaching it sends MERGE.
     */
    int       dragfrom=0,limdragdn=0,limdragup=0;
    boolean   limdragdn_another=false,limdragup_another=false;

    /**
     * Keyed by the parameter suffix after ONUSER, such as KNOBCLICK; each value is a ";"-separated
     * list of ACTION:param items.
     */
    Hashtable onuser=new Hashtable();

    int       m_x=0,m_y=0;

    Vector    plist=new Vector();     // Vector<double[]> lista de pairs: { primera columna, segunda columna };
    boolean   plistchanged=false;
    /**
     * overleap is the minimum gap kept between knobs, recomputed in paint. dwidth is the panel
     * width, which stays 100 until the first paint.
     */
    int       overleap=1,dwidth=100;
    String    tip=null;                 // Visible TIP (si != null, string a mostrar).
    int       ovr_x=0,ovr_y=0;        // Pos. del ratón (para el TIP).

    int       timeformat=0; // 0: default is decimal values, 1 is minute values.

    /**
     * LINK target. valuendx holds [row, column] as filled by LTparse.
     */
    LT_interface   valuelti=null;
    String         valuenam=null;
    int[]          valuendx=null;

    /**
     * ALTER target, written on drag release. alterextra is the text after ';' in the ALTER value,
     * and it prefixes the written string.
     */
    LT_interface   alterlti=null;
    String         alternam=null;
    int[]          alterndx=null;
    String         alterextra=null;

    LT_interface   messagelti=null;
    String         messagenam=null;
    int[]          messagendx=null;
    /**
     * Maps a message name such as MERGE to the text shown in the MESSAGE cell.
     */
    Hashtable      msgon=new Hashtable();

    public LTimeSlide()
    {
        setLayout(null);

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public void SetBase(LBase lb)
    {
        lw.InitFromBase(lb);
    }

    /**
     * Reads the names and images stored by ParseParam, so it has to run after parameter parsing.
     * It resolves the LINK, ALTER and MESSAGE cells and loads the images.
     */
    public void Init()
    {
        setEnabled(lw.enable);

        if (logmode) {
            loglim1=Math.log(lim1);
            loglim2=Math.log(lim2);
            logconv=(loglim2-loglim1)/(double)(210-120);
        }
        conv=(lim2-lim1)/(double)(210-120);

        if (valuenam!=null) {
            valuendx=new int[2];
            valuelti=lw.g.LTparse(lw.lb,valuenam,valuendx);
            // Holds the table lock while doing the first read and registering the observer. The
            // row check skips the read when the linked row does not exist yet.
            if (valuelti!=null) {
                valuenam=valuelti.getName();
                valuelti.Lock();
                try {
                    if (valuendx[0]<valuelti.getRowCount())
                        OnUpdate(valuelti,1,valuendx[0]);
                    lw.ObsLinkTo(valuelti.getObservable());
                } finally {
                    valuelti.UnLock();
                }
            }
        }
        if (alternam!=null) {
            alterndx=new int[2];
            alterlti=lw.g.LTparse(lw.lb,alternam,alterndx);
        }
        if (messagenam!=null) {
            messagendx=new int[2];
            messagelti=lw.g.LTparse(lw.lb,messagenam,messagendx);
        }

        // When only one image is given, both knob states use it.
        if (upimgtmp==null && dnimgtmp!=null) upimgtmp=dnimgtmp;
        if (dnimgtmp==null && upimgtmp!=null) dnimgtmp=upimgtmp;

        upimage=lw.lb.g.LoadImage(upimgtmp);
        dnimage=lw.lb.g.LoadImage(dnimgtmp);

        // validateTree is called under the AWT tree lock.
        synchronized(getTreeLock()) { validateTree(); }
    }

    /**
     * Returns true for the parameters handled here and passes any other to lw. Example: RANGE
     * "0,1440" sets lim1 to 0 and lim2 to 1440, while an unparsable number keeps the previous
     * limit.
     */
    public boolean ParseParam(String par, String val, int linen, int colum)
    {
        if (par.equals("RANGE")) {
            StringTokenizer sToken=new StringTokenizer(val,","); // El espacio no vale como separador !!!
            if (sToken.hasMoreTokens()) try { lim1=Double.valueOf(sToken.nextToken().trim()).doubleValue(); } catch (Exception e) { }
            if (sToken.hasMoreTokens()) try { lim2=Double.valueOf(sToken.nextToken().trim()).doubleValue(); } catch (Exception e) { }
        } else if (par.equals("LINK")) {
            valuenam=val;
        } else if (par.equals("ALTER")) {
            // ALTER takes the form "name;extra", and only the first ';' splits it.
            int n=val.indexOf(';');
            if (n>=0) {
                alternam=val.substring(0,n);
                alterextra=val.substring(n+1);
            } else {
                alternam=val;
            }
        } else if (par.equals("IMAGE")) {
            upimgtmp=dnimgtmp=val;
        } else if (par.equals("UPIMAGE")) {
            upimgtmp=val;
        } else if (par.equals("DNIMAGE")) {
            dnimgtmp=val;
        } else if (par.startsWith("ONUSER")) {
            // For ONUSER and MSGON, the suffix of the parameter name is the key, and an empty
            // value removes that key.
            if (val.trim().length()>0)
                onuser.put(par.substring(6),val.trim());
            else
                onuser.remove(par.substring(6));
        } else if (par.equals("MESSAGE")) {
            messagenam=val;
        } else if (par.startsWith("MSGON")) {
            if (val.trim().length()>0)
                msgon.put(par.substring(5),val.trim());
            else
                msgon.remove(par.substring(5));
        } else if (par.equals("TIMEFORMAT")) {
            // Only MINUTES is recognised; any other value leaves timeformat as it is.
            if (val.equals("MINUTES")) timeformat=1;
        } else {
            return lw.ParseParam(par,val,linen,colum);
        }
        return true;
    }

    public LWidget GetLWidget()
    {
        return lw;
    }

    public void Kill()
    {
        lw.ObsUnlinkAll();
    }

    public void ChangeProperty(int num)
    {
        switch (num) {
            case 0:
                return;
        }
    }

    public void Refresh()
    {
        repaint();
    }

    public void OnAction(int id, String act, int id1, int id2)
    {
        return;
    }

    public void SetGhost(boolean val)
    {
        lw.ghoststate=val;
        // Edit mode is left before the widget is hidden and disabled.
        if (lw.editstate) SetEditMode(false);
        setEnabled(!lw.ghoststate);
        setVisible(!lw.ghoststate);
    }

    public void SetEditMode(boolean act)
    {
        // jumpedtset is set by mousePressed around its SetEditList(false) call, so any SetEditMode
        // that reaches this widget during that call is ignored.
        if (lw.jumpedtset) return;

        lw.SetEditMode(act);

        repaint();
    }

    public void mousePressed(MouseEvent e)
    {
        int modif=e.getModifiers();

        lw.jumpedtset=true;
        lw.lb.g.lstarter.GetLBase().SetEditList(false);
        lw.jumpedtset=false;

        // Ctrl-press on an editable base enters edit mode and skips knob handling.
        if (lw.lb.editable && (modif&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK) {
            SetEditMode(true);
            return;
        }

        m_x=ovr_x=e.getX();
        m_y=ovr_y=e.getY();

        // Hit test in bar coordinates. A knob within 10 px is picked, the closest one winning.
        // Otherwise, if the pointer lies strictly between two knobs, that pair forms a range.
        // Example: with knobs at 40 and 120, x=45 picks knob 0 and x=80 picks the range 0-1.
        int x=e.getX()-XOFF;
        int ndx0=0,offs0=0;
        int ndx1=-1;

        for (int n=0;n<knobs.size();n++) {
            int[] ab=(int[])(knobs.elementAt(n));
            int[] ad=(n<knobs.size()-1)?(int[])(knobs.elementAt(n+1)):null;
            int df=x-ab[1];
            if (df<0) df=-df;
            if (df>10) {
                if (ad!=null && ab[1]<x && ad[1]>x)
                    ndx1=n;
            } else {
                // Strict > keeps the earlier knob on ties, and df=10 gives 0, so a knob is hit
                // only within 9 px.
                if (10-df>offs0) {
                    ndx0=n;
                    offs0=10-df;
                }
            }
        }
        if (offs0>0) {
            aboveknob=(int[])(knobs.elementAt(ndx0));
            nextknob=null;
            // Saves the start position in [2] so mouseExited can undo the drag.
            aboveknob[2]=aboveknob[1];
            dragready=true;
            dragfrom=e.getX();
            limdragdn=0;
            limdragdn_another=false;
            // The lower bound is the previous knob plus overleap, otherwise 0. The upper bound is
            // the next knob minus overleap, otherwise the bar end dwidth-16.
            if (ndx0>0) {
                int[] down=(int[])(knobs.elementAt(ndx0-1));
                limdragdn=down[1]+overleap;
                limdragdn_another=true;
            }
            limdragup=dwidth-16;
            limdragup_another=false;
            if (ndx0+1<knobs.size()) {
                int[] up=(int[])(knobs.elementAt(ndx0+1));
                limdragup=up[1]-overleap;
                limdragup_another=true;
            }
            ActionHook(AHOK_PRESS,aboveknob,nextknob);
        } else if (ndx1>=0) {
            aboveknob=(int[])(knobs.elementAt(ndx1));
            nextknob=(int[])(knobs.elementAt(ndx1+1));
            aboveknob[2]=aboveknob[1];
            nextknob[2]=nextknob[1];
            dragready=true;
            dragfrom=e.getX();
            limdragdn=0;
            limdragdn_another=false;
            // For a range, the bounds come from the knob before the pair and the knob after it.
            // mouseDragged checks the upper bound against nextknob.
            if (ndx1>0) {
                int[] down=(int[])(knobs.elementAt(ndx1-1));
                limdragdn=down[1]+overleap;
                limdragdn_another=true;
            }
            limdragup=dwidth-16;
            limdragup_another=false;
            if (ndx1+2<knobs.size()) {
                int[] down=(int[])(knobs.elementAt(ndx1+2));
                limdragup=down[1]-overleap;
                limdragup_another=true;
            }
            ActionHook(AHOK_PRESS,aboveknob,nextknob);
        } else {
            aboveknob=nextknob=null;
            dragready=false;
        }
        hasdragged=false;
    }

    public void mouseDragged(MouseEvent e)
    {
        ovr_x=e.getX(); ovr_y=e.getY();

        if (dragready) {
            hasdragged=true;
            // Movement is incremental from the last event. Example: knob at 50, limdragup 70 and a
            // +30 move give incr 20, so the knob stops at 70 and MERGE is sent if a neighbour set
            // that bound.
            int incr=e.getX()-dragfrom;
            dragfrom=e.getX();
            if (aboveknob[1]+incr<limdragdn) {
                incr=limdragdn-aboveknob[1];
                if (limdragdn_another) OutMessage("MERGE");
            }
            if (nextknob==null) {
                if (aboveknob[1]+incr>limdragup) {
                    incr=limdragup-aboveknob[1];
                    if (limdragup_another) OutMessage("MERGE");
                }
            } else {
                if (nextknob[1]+incr>limdragup) {
                    incr=limdragup-nextknob[1];
                    if (limdragup_another) OutMessage("MERGE");
                }
            }
            // Both knobs of a range move by the same incr, so the range keeps its width.
            aboveknob[1]+=incr;
            if (nextknob!=null) nextknob[1]+=incr;
            repaint();
        }
        // Fires even when no drag is active, in which case a null aboveknob gives a BAR_ key.
        ActionHook(AHOK_ABOVE,aboveknob,nextknob);
    }

    public void mouseMoved(MouseEvent e)
    {
        m_x=ovr_x=e.getX(); m_y=ovr_y=e.getY();

        // Same hit test as mousePressed, but it only reports ABOVE, and it clears the tip when no
        // knob is hit.
        int x=e.getX()-XOFF;
        int h=getSize().height;
        int ndx0=0,offs0=0;
        int ndx1=-1;

        for (int n=0;n<knobs.size();n++) {
            int[] ab=(int[])(knobs.elementAt(n));
            int[] ad=(n<knobs.size()-1)?(int[])(knobs.elementAt(n+1)):null;
            int df=x-ab[1];
            if (df<0) df=-df;
            if (df<=10) {
                if (10-df>offs0) {
                    ndx0=n;
                    offs0=10-df;
                }
            }
            if (ad!=null && ab[1]<x && ad[1]>x)
                ndx1=n;
        }
        if (offs0>0) {
            aboveknob=(int[])(knobs.elementAt(ndx0));
            nextknob=null;
            ActionHook(AHOK_ABOVE,aboveknob,nextknob);
        } else {
            if (tip!=null) {
                tip=null; // Quita la ayuda
                repaint(20);
            }
            if (ndx1>=0) {
                aboveknob=(int[])(knobs.elementAt(ndx1));
                nextknob=(int[])(knobs.elementAt(ndx1+1));
                ActionHook(AHOK_ABOVE,aboveknob,nextknob);
            } else
                aboveknob=null;
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        ovr_x=e.getX(); ovr_y=e.getY();

        // Acts only after a press that really dragged a knob or range.
        if (dragready && hasdragged) {
            dragready=false;
            if (alterlti!=null) {
                String nv="";
                if (alterextra!=null) nv+=alterextra;
                for (int n=0;n<knobs.size();n++) {
                    int[] ab=(int[])(knobs.elementAt(n));
                    if (nv.length()>0) nv+="\u0016";
                    int mins=0;
                    if (timeformat==1) {
                        // Converts pixels to minutes of the day and rounds to the nearest 5, then
                        // snaps the knob pixel to that time. Example: width 480 and pixel 101 give
                        // 303 min, which rounds to 305 and snaps the pixel to 305*480/1440 = 101.
                        mins=ab[1]*1440/(dwidth-16);
                        mins+=2; mins-=mins%5;
                        nv+=Integer.toString(mins);
                        if (mins!=ab[1]*1440/(dwidth-16))
                            ab[1]=mins*(dwidth-16)/1440;
                    } else {
                        // Decimal mode writes the fraction of the bar width. Example: 240 of 480
                        // gives 0.5.
                        nv+=Double.toString((double)ab[1]/(double)(dwidth-16));
                    }
                    if (nv.length()>0) nv+="\u0016";
                    nv+=ab[0]==0?"0.0":"1.0";
                }
                alterlti.setValueRowCol(alterndx[0],alterndx[1],nv);
            }
        }
    }

    /**
     * Leaving the panel cancels a drag and restores the positions saved in [2].
     */
    public void mouseExited(MouseEvent e)
    {
        if (tip!=null) {
            tip=null; // Quita la ayuda
            repaint(20);
        }
        if (dragready) {
            if (aboveknob!=null) aboveknob[1]=aboveknob[2];
            if (nextknob!=null) nextknob[1]=nextknob[2];
            dragready=false;
            repaint();
        }
        aboveknob=null;
    }

    public void mouseEntered(MouseEvent e)
    {
        ovr_x=e.getX(); ovr_y=e.getY();
    }

    public void mouseClicked(MouseEvent e)
    {
        int modif;
        int act=0;

        m_x=ovr_x=e.getX(); m_y=ovr_y=e.getY();

        // Single left click gives CLICK, single right click gives RIGHT, and double left click
        // gives DOUBL. Any other click is ignored, and the hook is suppressed when the press ended
        // up dragging.
        if (e.getClickCount()==1) {
            if ((modif=e.getModifiers()&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK) {
                act=AHOK_CLICK;
            } else if ((modif=e.getModifiers()&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK) {
                act=AHOK_RIGHT;
            } else {
                return;
            }
        } else if (e.getClickCount()==2) {
            if ((modif=e.getModifiers()&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK) {
                act=AHOK_DOUBL;
            } else {
                return;
            }
        } else
            return;

        if (!hasdragged)
            ActionHook(act,aboveknob,nextknob);
    }

    public void ActionHook(int act, int[] above, int[] next)
    {
        // Example: a single-knob click looks up "KNOBCLICK". Each ";" item is split at its first
        // ':' into an action and a parameter.
        String actwhat=above==null?"BAR_":next==null?"KNOB":"RANG";
        String actval;

        switch(act) {
            case AHOK_ABOVE: actval=actwhat+"ABOVE"; break;
            case AHOK_PRESS: actval=actwhat+"PRESS"; break;
            case AHOK_CLICK: actval=actwhat+"CLICK"; break;
            case AHOK_DOUBL: actval=actwhat+"DOUBL"; break;
            case AHOK_RIGHT: actval=actwhat+"RIGHT"; break;
            default: return;
        }

        String hookval=(String)onuser.get(actval);
        if (hookval==null) return;

        StringTokenizer sToken=new StringTokenizer(hookval,";");
        while (sToken.hasMoreTokens()) {
            String tk=sToken.nextToken().trim();
            int divide=tk.indexOf(':');
            String act1,par1;
            if (divide<0) {
                act1=tk;
                par1=null;
            } else {
                act1=tk.substring(0,divide).trim();
                par1=tk.substring(divide+1).trim();
            }

            // POPUP receives the 1-based knob numbers from [4], or 0 when a knob is absent. TIP
            // runs only without a range and uses the pixel position of the knob, which is 0 for
            // the bare bar.
            if (act1.equals("POPUP"))
                ActionPopUp(par1,above==null?0:above[4],next==null?0:next[4]);
            if (act1.equals("TIP") && next==null)
                ActionTip(par1,above==null?0:above[1]);
        }
    }

    public void ActionPopUp(String par1, int k0, int k1)
    {
        ActionPopUp(LTimeSlide.ArgumentTokenizer(par1),k0,k1);
    }

    public void ActionPopUp(String[] par1, int k0, int k1)
    {
        // Argument 0 is left as it is. In each later argument the first $N becomes k0 and the
        // first $M becomes k1, and the popup opens at the last recorded pointer position.
        for (int n=1;n<par1.length;n++) {
            int chgn=par1[n].indexOf("$N");
            if (chgn>=0) par1[n]=par1[n].substring(0,chgn)+k0+par1[n].substring(chgn+2);
            int chgm=par1[n].indexOf("$M");
            if (chgm>=0) par1[n]=par1[n].substring(0,chgm)+k1+par1[n].substring(chgm+2);
        }
        lw.g.CallPopup(this,m_x,m_y,lw.lb,par1,null);
    }

    public void ActionTip(String par1, int pinit)
    {
        // Converts the pixel to minutes over the bar width, then formats it as HH:MM replacing the
        // first $T. Example: width 480 and pixel 200 give 600 min, shown as 10:00. Minutes mode
        // rounds to 5 and carries a 60 into the hour.
        int mins=pinit*1440/(dwidth-16);
        int hour=mins/60; // 9,08 * 60 ==> 545,28 ==> 545/60 ==> 9, 545%60 ==> 05.
        int minu=mins%60;
        if (timeformat==1) {
            minu+=2; minu-=minu%5;
            if (minu==60) { minu=0; hour++; }
        }
        String scan=(hour<10?"0":"")+hour+":"+(minu<10?"0":"")+minu;

        tip=par1;
        int chgn=tip.indexOf("$T");
        if (chgn>=0) tip=tip.substring(0,chgn)+scan+tip.substring(chgn+2);
        repaint(20);
    }

    public void OnUpdate(LT_interface l, int id, int row)
    {
        // Only the linked row is read. The field index is the linked column minus one, and plist
        // is locked because paint reads it.
        if (row!=valuendx[0]) return;
        // Los campos desde la columna enlazada se leen por pares (posición, estado).
        synchronized(plist) {
            plist.removeAllElements();
            Record r=valuelti.getRecord(valuendx[0]);
            if (r==null) return;
            for (int n=valuendx[1]-1;n<r.fieldValues.length;n+=2) {
                double[] u=new double[2];
                u[0]=Double.parseDouble(r.fieldValues[n]);
                u[1]=Double.parseDouble(r.fieldValues[n+1]);
                plist.addElement(u);
            }
            // Tells paint to rebuild the knobs from the new pairs.
            plistchanged=true;
        }
        repaint();
    }

    public void paint(Graphics g)
    {
        // In edit mode only the edit dots are drawn.
        if (lw.editstate) {
            lw.paintDots(g);
        } else {
            Dimension dimen=getSize();
            dwidth=dimen.width;

            //-- Pinta fondo.
            g.setColor(lw.color[0]);
            g.fillRect(0,0,dwidth,dimen.height);

            //-- Pinta las divisiones horarias.
            g.setColor(lw.color[1]);
            // 24 hour lines spread evenly across the bar width.
            for (int n=0;n<24;n++) {
                int xn=XOFF+(dwidth-2*XOFF)*n/24;
                g.drawLine(xn,0,xn,dimen.height);
            }

            //-- Pinta la tripa de la slide.
            g.setColor(lw.color[0]);
            g.fill3DRect(XOFF,dimen.height>>3,dwidth-2*XOFF,dimen.height-(dimen.height>>2),true);

            int lastpaint=0,lastposit=1;

            //-- Pinta los rectangle's y acumula la lista de knobs.
            overleap=(int)((dwidth-2*XOFF)*0.008);
            int ndx=0;
            synchronized(plist) {
                if (plistchanged) knobs.removeAllElements();
                plistchanged=false;
                for (int n=0;n<plist.size();n++) {
                    double[] u=(double[])plist.elementAt(n);
                    System.out.println(""+u[0]);
                    // Entries with a state below -0.5 are skipped. A knob is created only where
                    // the state changes, so repeated states merge into one segment.
                    if (u[1]<-0.5) continue;
                    int newpaint=u[1]>0.5?1:0;
                    if (newpaint!=lastpaint) {
                        int color;
                        int newposit;
                        // Minutes mode places u[0]/1440 of the width with rounding, and decimal
                        // mode treats u[0] as a fraction. Example: width 480, pairs (360,1) and
                        // (1080,0) give knobs at 120 and 360 px, with 120-360 painted in colour 2.
                        if (timeformat==1)
                            newposit=(int)((dwidth-2*XOFF)*u[0]/1440.0+0.5);
                        else
                            newposit=(int)((dwidth-2*XOFF)*u[0]);
                        if (lastpaint==1)
                            color=2;
                        else if (lastpaint==0)
                            color=0;
                        else
                            color=0;
                        g.setColor(lw.color[color]);
                        g.fillRect(XOFF+lastposit,(dimen.height>>3)+1,newposit-lastposit,dimen.height-(dimen.height>>2)-2);
                        lastposit=newposit;
                        lastpaint=newpaint;
                        int[] ab;
                        // Existing knobs are reused, keeping their dragged pixels, and new ones
                        // are appended with 1-based numbers.
                        if (knobs.size()<=ndx) {
                            ab=new int[5];
                            ab[0]=lastpaint;
                            ab[1]=lastposit;
                            ab[2]=lastposit;
                            ab[3]=n;
                            ab[4]=ndx+1;
                            knobs.addElement(ab);
                        } else {
                            ab=(int[])(knobs.elementAt(ndx));
                        }
                        ndx++;
                    }
                }
            }

            //-- Pinta los knob's (imagenes).
            g.setColor(lw.color[0]);
            g.fill3DRect(XOFF+1,(dimen.height>>1)-2,dwidth-2*XOFF-2,3,false);
            // Knobs are drawn centred on their position, using the down image for state 0 and the
            // up image otherwise. Any exception during image drawing or the tip skips the rest of
            // that drawing.
            try {
                for (int n=0;n<knobs.size();n++) {
                    int[] ab=(int[])(knobs.elementAt(n));
                    Image im=ab[0]==0?dnimage:upimage;
                    int w=im.getWidth(this);
                    int h=im.getHeight(this);
                    g.drawImage(im,XOFF+ab[1]-(w>>1),(dimen.height-h)/2,null);
                }

                if (tip!=null) {
                    lw.FastToolTip(g,0,0,dimen.width,dimen.height,tip,ovr_x,ovr_y);
                }
            } catch (Exception e) { }

            super.paint(g);
        }
    }

    /**
     * Does nothing unless a MESSAGE cell and a MSGON text for this name exist. Each call starts
     * its own thread, which clears the cell later.
     */
    private void OutMessage(String what)
    {
        if (messagelti==null) return;
        String scan=(String)msgon.get(what);
        if (scan==null) return;

        messagelti.setValueRowCol(messagendx[0],messagendx[1],scan);
        new Thread(this).start();
    }

    public void run()
    {
        // Clears the MESSAGE cell about 3 seconds after OutMessage set it.
        try { Thread.sleep(3000); } catch (Exception e) { }
        if (messagelti==null) return;
        messagelti.setValueRowCol(messagendx[0],messagendx[1],"");
    }
}
