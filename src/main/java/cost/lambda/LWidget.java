package cost.lambda;

import cost.util.Formula;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

public class LWidget implements Observer {
   public static final int  LWA_NOCMD=0, LWA_SENDREC=1, LWA_OPENFRAME=2, LWA_CLOSEFRAME=3, LWA_OPENDLG=4, LWA_CLOSEDLG=5, LWA_CUSTOM=6;
   public static final int  LWA_OPENLOGIN=7, LWA_STORE=8, LWA_POPUP=9, LWA_SENDMET=10, LWA_MOVEDLG=11, LWA_SIZEDLG=12;
   public static final int  LWPROP_ENABLED=0, LWPROP_VISIBLE=1;
   public static final int  LWEDO_MAXIT=10;
   public static final int  LWEDO_POSI=0, LWEDO_SIZE=1, LWEDO_MENU=2;
   public String uniqueid=null;  // id univoco assegnato alla creazione dell'LWidget
   public int actonclick=0, actondblclick=0, actonrgtclick=0;
   public String argonclick=null, argondblclick=null, argonrgtclick=null;
   public String shortcname="";  // nome di comodo, ricavato dalla classe del componente
   public int scnamesize=0;  // solo ed escluisivamente utilizzato da LWidget.paintDots()...
   public Component c=null;  // direttamente derivato dal componente a cui e' stato assegnato
   public LBase lb=null;
   public Global g=null;
   public static Color tipcolor = new Color(220,220,100);  // colore di background per la tooltip
   public String editid=null;
   public Color[] color=new Color[3];
   public Font font;
   public boolean editstate=false, ghoststate=false, jumpedtset=false;
   public boolean enable=true;  // stabilisce se associare o meno l'azione scatenata al click
   public String enablesrc="TRUE";
   public boolean visible=true;
   public String visiblesrc="TRUE";
   public boolean editable=false;
   public String editablesrc="FALSE";
   public LT_interface[] enablelti=new LT_interface[2], visiblelti=new LT_interface[2], editablelti=new LT_interface[2];  // { <lt>, <var> }
   public LT_interface[][] ltia_col=new LT_interface[3][0];  // { {<lt r1c1>,<lt r2,c2>...}, {<lt r1,c1>,<lt r2,c2>...}, {<lt r1,c1>...} } = (background, foreground, fill), usato in congiunzione insieme a farr_col
   public Formula[] farr_col_back=null;  // sono le classi formula dei valori dinamici per i colori...
   public String debug=null;
   public int cursor=0;
   public long waitcursor=0;
   public String position="Center";
   public int  width=0, height=0,
               dragX=0, dragY=0;
   Vector observed=null;  // registra tutti i riferimenti alle istanze di Observable a cui questo Observer si e' collegato
   public LT_interface _lt_inter;
   public String _lt_name=null;
   public int _index, _operator;
   public String _value;
   public boolean[] editonly=null;
   public boolean editopt_skip=false;
   public String editmenu=null;
   public String tooltip=null;
   public Hashtable variant=null;  // contiene delle variabili multiuso con una chiave per identificarle

   public class TimedCursor implements Runnable {
      long delay=0;  // in mSec
      /**
       * A delay of 0 or less changes nothing and starts no thread.
       */
      public TimedCursor(int cursor, long delay) {
         if (delay>0) {
            this.delay=delay;
            c.setCursor(new Cursor(cursor));  // # poi dovra' essere settato a tipo LWidget.cursor
            new Thread(this).start();
         }
      }
      /**
       * After the delay this thread restores the widget's standard cursor.
       */
      public void run() {
         try { Thread.sleep(delay); } catch (Exception e) { }  // attende il delay specificato
         c.setCursor(new Cursor(cursor));  // setta il tipo di cursore standard per questo Widget
      }
   }
   public class CursorRestore implements Runnable {
      long delay=0;  // in mSec
      public CursorRestore(long delay) {
         this.delay=delay;
         // The thread is started even with a delay of 0.
         new Thread(this).start();
      }
      public void run() {
         try { Thread.sleep(delay); } catch (Exception e) { }  // attende il delay specificato
         c.setCursor(new Cursor(cursor));  // setta il tipo di cursore standard per questo Widget
      }
   }
   public LWidget(Component c) {
      super();
      this.c=c;
      // The id is the hash in hex, '#', then a random int in hex, e.g. hash 255 and random -1 give
      // "ff#ffffffff"; negative ints print as eight hex digits.
      uniqueid=Integer.toHexString(hashCode())+"#"+Integer.toHexString(Global.rnd.nextInt());
      shortcname=c.getClass().toString();
      // Class.toString() yields "class pkg.Name", so cutting after the last dot leaves "Name"; a
      // class with no package keeps "class Name".
      int i=shortcname.lastIndexOf('.');
      if (i>=0) shortcname=shortcname.substring(i+1);
   }
   public void InitFromBase(LBase lb) {
      this.lb=lb;  g=lb.g;
      color[0]=lb.color[0];  c.setBackground(color[0]);  // colore di background giusto per precauzione ma viene modificato subito appresso ove necessario
      color[1]=lb.color[1];  c.setForeground(color[1]);
      // color[2] is only stored here and is not applied to the component.
      color[2]=lb.color[2];  // color[2] non setta niente...
      font=lb.font;  c.setFont(font);
   }
   public void ParseAction(String act, int i) {
      String a, b;
      // Only the first ';' splits, so in "POPUP; a;b" the keyword is "POPUP" and the argument
      // keeps "a;b" for StdAction to split later.
      int j=act.indexOf(';');
      if (j>=0) { a=act.substring(0, j).trim();  b=act.substring(j+1).trim(); }
      else { a=act.trim();  b=""; }
      int code;
      if (a.equals("SENDREC")) code=LWA_SENDREC;
      else if (a.equals("SENDMET")) code=LWA_SENDMET;
      else if (a.equals("OPENFRAME")) code=LWA_OPENFRAME;
      else if (a.equals("CLOSEFRAME")) code=LWA_CLOSEFRAME;
      else if (a.equals("OPENDLG")) code=LWA_OPENDLG;
      else if (a.equals("CLOSEDLG")) code=LWA_CLOSEDLG;
      else if (a.equals("CUSTOM")) code=LWA_CUSTOM;
      else if (a.equals("OPENLOGIN")) code=LWA_OPENLOGIN;
      else if (a.equals("STORE")) code=LWA_STORE;
      else if (a.equals("POPUP")) code=LWA_POPUP;
      else if (a.equals("MOVEDLG")) code=LWA_MOVEDLG;
      else if (a.equals("SIZEDLG")) code=LWA_SIZEDLG;
      else return;  // se non e' una azione riconosciuta non m'occupo del resto...
      // Slot 0 is click, 1 double click, 2 right click; any other slot parses but stores nothing.
      switch (i) {
         case 0:  actonclick=code;  argonclick=b;  break;
         case 1:  actondblclick=code;  argondblclick=b;  break;
         case 2:  actonrgtclick=code;  argonrgtclick=b;  break;
      }
   }
   public boolean ParseParam(String cmd, String param, int xdisp, int ydisp) {
      int[] ia;
      String[] a;
      if (cmd.equals("ONCLICK")) ParseAction(param, 0);
      else if (cmd.equals("ONDBLCLICK")) ParseAction(param, 1);
      else if (cmd.equals("ONRGTCLICK")) ParseAction(param, 2);
      else if (cmd.equals("LOCATE")) { ia=LBase.GetIntegers(param);  c.setLocation(ia[0]+xdisp, ia[1]+ydisp); }
      else if (cmd.equals("SIZE")) { ia=LBase.GetIntegers(param);  width=ia[0];  height=ia[1];  c.setSize(ia[0], ia[1]); }
      else if (cmd.equals("FONT")) { a=LBase.GetStrings(param);  font=new Font(a[0], Integer.parseInt(a[2]), Integer.parseInt(a[1]));  c.setFont(font); }
      else if (cmd.equals("BACKCOLOR")) {
         // Only exactly three formulas set a colour; any other count replaces farr_col_back but
         // keeps the old background.
         farr_col_back=Global.GetFormulaList(param, ",");
         if (farr_col_back.length==3) {
            int r=LBase.g.GetDynamicInt(farr_col_back[0], lb, ltia_col, 0);
            int g1=LBase.g.GetDynamicInt(farr_col_back[1], lb, ltia_col, 0);
            int b=LBase.g.GetDynamicInt(farr_col_back[2], lb, ltia_col, 0);
            // Only the background tables, row 0 of ltia_col, are linked, and only those trigger a
            // recompute in update().
            for (int i=0; i<ltia_col[0].length; i++) ObsLinkTo(ltia_col[0][i].getObservable());
            color[0]=new Color(r, g1, b);  c.setBackground(color[0]);
         }
      }
      else if (cmd.equals("FORECOLOR")) { ia=LBase.GetIntegers(param);  color[1]=new Color(ia[0], ia[1], ia[2]);  c.setForeground(color[1]); }
      else if (cmd.equals("FILLCOLOR")) { ia=LBase.GetIntegers(param);  color[2]=new Color(ia[0], ia[1], ia[2]);  c.setForeground(color[2]); }
      else if (cmd.equals("ENABLED")) {
         // The source text is kept so that update() can re-evaluate it when a linked table
         // changes.
         enablesrc=param;
         enable=LBase.g.EvalAsBoolean(lb, param, enablelti);
         if (enablelti[0]!=null) ObsLinkTo(enablelti[0].getObservable());
         if (enablelti[1]!=null) ObsLinkTo(enablelti[1].getObservable());
      }
      else if (cmd.equals("VISIBLE")) {
         visiblesrc=param;
         visible=LBase.g.EvalAsBoolean(lb, param, visiblelti);
         if (visiblelti[0]!=null) ObsLinkTo(visiblelti[0].getObservable());
         if (visiblelti[1]!=null) ObsLinkTo(visiblelti[1].getObservable());
      }
      else if (cmd.equals("EDITABLE")) {
         editablesrc=param;
         editable=LBase.g.EvalAsBoolean(lb, param, editablelti);
         if (editablelti[0]!=null) ObsLinkTo(editablelti[0].getObservable());
         if (editablelti[1]!=null) ObsLinkTo(editablelti[1].getObservable());
      }
      else if (cmd.equals("CURSOR")) {
         // parametro riconosciuto ma ignorato
      }
      else if (cmd.equals("WAITCURSOR")) { try { waitcursor=Long.parseLong(param); } catch (Exception e) { waitcursor=0; } }
      else if (cmd.equals("LAYOUT")) position=param;
      else if (cmd.equals("DEBUG")) debug=param;
      else if (cmd.equals("EDITID")) editid=param;
      else if (cmd.equals("EDITONLY")) {
         // Each EDITONLY resets all options, so only the flags named in the last occurrence stay
         // set, e.g. "POSI+SIZE".
         editonly=new boolean[LWEDO_MAXIT];
         for (int i=0; i<LWEDO_MAXIT; i++) editonly[i]=false;  // disabilito tutte le opzioni
         StringTokenizer t=new StringTokenizer(param, "+");
         while (t.hasMoreTokens()) {
            String opt=t.nextToken().trim();
            // Unknown option names are ignored.
            if (opt.equals("POSI")) editonly[LWEDO_POSI]=true;  // occorrera' sempre che le <...> siano allineate coi valori in LWidget
            else if (opt.equals("SIZE")) editonly[LWEDO_SIZE]=true;
            else if (opt.equals("MENU")) editonly[LWEDO_MENU]=true;
         }
      }
      else if (cmd.equals("EDITOPT")) {
         // Only the exact text "SKIP" sets the flag, and nothing here clears it again.
         if (param.equals("SKIP")) editopt_skip=true;
      }
      else if (cmd.equals("EDITMENU")) editmenu=param;
      else if (cmd.equals("TOOLTIP")) tooltip=param;
      else if (cmd.equals("VARIANT")) {
         if (variant==null) variant=new Hashtable();  // alloca java.util.Hashtable
         int i=param.indexOf(';');
         // A name is required before the ';', so "NDX0;..." is stored while ";..." or text with no
         // ';' is ignored. A repeated name replaces the entry, but the earlier table stays linked.
         if (i>0) {
            LT_reference ltr=new LT_reference();
            ltr.lti=LBase.g.LTparse(lb, param.substring(i+1), ltr.ndx);
            if (ltr.lti!=null) {
               variant.put(param.substring(0, i), ltr);  // registro il riferimento alla LT utilizzabile successivamente
               ObsLinkTo(ltr.lti.getObservable());  // collego l'oggetto per farmi propagare le modifiche del valore
            }
         }
      }
      else return false;  // param non riconosciuto
      return true;  // param riconosciuto
   }
   /**
    * The argument must be an int[]; when its first element is 0, the second is not read and 0 is
    * passed as the data.
    */
   public void update(Observable o, Object arg) {  // chiamato dalle LT collegate
      int[] ia=(int[])arg;
      LT_interface lti=(LT_interface)o;
      if (lti==enablelti[0] || lti==enablelti[1]) {
         // setEnabled is always called, but ChangeProperty only when the evaluated value actually
         // differs from the previous one.
         boolean lastenable=enable;
         c.setEnabled(enable=LBase.g.EvalAsBoolean(lb, enablesrc, null));  // setta il parametro che identifica lo stato "ENABLED" del widget
         // ### questo codice e' identico a quello di visible...
         if (lastenable!=enable) ((LWidgetinterface)c).ChangeProperty(LWPROP_ENABLED);  // notifica al widget la variazione della proprieta'
      }
      if (lti==visiblelti[0] || lti==visiblelti[1]) {
         boolean lastvisible=visible;
         c.setVisible(visible=LBase.g.EvalAsBoolean(lb, visiblesrc, null));  // setta il parametro che identifica lo stato "VISIBLE" del widget
         if (lastvisible!=visible) ((LWidgetinterface)c).ChangeProperty(LWPROP_VISIBLE);
      }

      if (lti==editablelti[0] || lti==editablelti[1]) editable=LBase.g.EvalAsBoolean(lb, editablesrc, null);
      // The first matching background table recomputes all three components; break avoids
      // repainting twice for one notification.
      for (int i=0; i<ltia_col[0].length; i++) {
         if (lti==ltia_col[0][i]) {
            int r=LBase.g.GetDynamicInt(farr_col_back[0], lb, (LT_interface[][])null, 0);
            int g1=LBase.g.GetDynamicInt(farr_col_back[1], lb, (LT_interface[][])null, 0);
            int b=LBase.g.GetDynamicInt(farr_col_back[2], lb, (LT_interface[][])null, 0);
            color[0]=new Color(r, g1, b);  c.setBackground(color[0]);
            c.repaint();
            break;
         }
      }
      if (ia[0]==0) ((LWidgetinterface)c).OnUpdate(lti, ia[0], 0);
      else ((LWidgetinterface)c).OnUpdate(lti, ia[0], ia[1]);
   }
   public void OpenClass() {
      Class cls;
      try {
         cls=Class.forName(argonclick);
         System.out.println(cls);
      }
      catch (ClassNotFoundException e) { e.printStackTrace(); }
   }
   /**
    * Negative indexes select the variant "NDX"+(l+1000): -1000 reads "NDX0", -999 reads "NDX1". A
    * missing variant map, a missing entry or a non-numeric cell gives 0.
    */
   public int GetDynamicLTindex(int l) {
      // per valori negativi di l l'indice viene letto dalla variante "NDX"+(l+1000)
      if (l>=0) return l;
      if (variant==null) return 0;
      LT_reference ltr=(LT_reference)variant.get("NDX"+(l+1000));
      if (ltr==null) return 0;
      String s=ltr.lti.getValueRowCol(ltr.ndx[0], ltr.ndx[1]);
      try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
   }
   /**
    * A repeated link is recorded again; ObsUnlinkAll removes every recorded entry.
    */
   public void ObsLinkTo(Observable obs) {
      // vengono conservati l'elenco per le successive autodisconnessioni automatiche
      if (observed==null) observed=new Vector();
      observed.addElement(obs);
      obs.addObserver(this);
   }
   public void ObsUnlinkAll() {  // unlinka ugni observable collegato a questa classe e suddetta
      if (debug!=null) System.out.println(debug+"@lw.ObsUnlinkAll(): CALL");
      // After unlinking, observed is null again, and the next ObsLinkTo creates a new list.
      if (observed==null) return;
      for (int i=0; i<observed.size(); i++) {
         Observable observ=(Observable)observed.elementAt(i);  // prelevo il puntatore all'oggetto observable
         observ.deleteObserver(this);  // fa sparire il collegamento con questo objects come observer
         if (debug!=null) System.out.println("   "+debug+"@lw.ObsUnlinkAll(): Observer '"+observ+"' deleted");
      }
      observed.removeAllElements();  // elimino adesso TUTTI i collegamenti
      observed=null;
      if (debug!=null) System.out.println("   "+debug+"@lw.ObsUnlinkAll(): Observer repository cleared");
   }
   public void CloseFrame(Frame frm) { frm.dispose(); }
   /**
    * This draws the edit frame, a 5-pixel square in each corner, and the class name centred, e.g.
    * width 100 with text 40 wide puts it at x 30.
    */
   public void paintDots(Graphics gr) {
      Rectangle r=c.getBounds(null);
      int sz=5;
      gr.clearRect(0, 0, r.width, r.height);
      gr.setColor(lb.selectcolor);
      gr.drawRect( 0, 0, r.width-1, r.height-1);
      gr.fillRect( 0, 0, sz, sz);
      gr.fillRect( r.width-sz, 0, sz, sz);
      gr.fillRect( r.width-sz, r.height-sz, sz, sz);
      gr.fillRect( 0, r.height-sz, sz, sz);
      gr.setFont(g.normalfont);
      // The width is measured once, so a later change of g.normalfont is not re-measured.
      if (scnamesize==0) scnamesize=gr.getFontMetrics().stringWidth(shortcname);  // evito di continuare a ripetere la stringWidth()
      gr.drawString(shortcname, (r.width-scnamesize)>>1, (r.height>>1)+6);
   }
   public void SetEditMode(boolean editstate) {  // ove possibile questo metodo viene sovrascritto dalle LWidgets
      if (editopt_skip) editstate=false;
      // Entering edit mode sets the drag origin to a sentinel below the -1000000 threshold tested
      // in DoDeltaEditDrag.
      if (editstate && !this.editstate){ lb.clkobjmouseon=this;  dragX=dragY=-10000000; }
      this.editstate=editstate;
   }
   /**
    * The first call after a reset only records the mouse position and moves nothing.
    */
   public void DoDeltaEditDrag(int xnew, int ynew) {
      // associa un delta allo spostamento del mouse
      // se dragX,dragY valgono una soglia negativa, rispettivamente sono stati attualmente annullati
      if (dragX<-1000000 && dragY<-1000000){ dragX=xnew;  dragY=ynew;  return; }
      if (dragX<-1000000) dragX=xnew;
      if (dragY<-1000000) dragY=ynew;
      int deltax=xnew-dragX, deltay=ynew-dragY;
   	Point p=c.getLocation();
      c.setLocation(p.x+deltax, p.y+deltay);
   }
   public boolean StdAction(int a, String param, int x, int y) {
      // 1) esegue l'azione standard corrispondente al codice a
      // 2) il parametro param viene poi decodificato e splittato in un String[]...
      if (a==LWA_NOCMD) return true;
      if (param==null) param="";
      // The tokens are trimmed, and empty fields between ";;" are dropped, so a null or empty
      // argument gives an empty array.
      StringTokenizer st=new StringTokenizer(param, ";");
      String[] sta=new String[st.countTokens()];
      for (int i=0; i<sta.length; i++) sta[i]=st.nextToken().trim();
      return StdAction(a, sta, x, y);
   }
   public boolean StdAction(int a, String[] sta, int x, int y) {
      // esegue l'azione standard corrispondente al codice a
      G_WaitCursor wcur=null;
      // The wait cursor is created before the switch, even for an unknown action; only POPUP
      // receives it.
      if (waitcursor>0) wcur=new G_WaitCursor(this, waitcursor);
      switch (a) {
         case LWA_CLOSEFRAME:  if (lb.lframe!=null) lb.lframe.CloseLFrame();  break;
         case LWA_OPENLOGIN:  g.CallLogin(0);  break;
         case LWA_STORE:  g.CallStore(lb, sta);  break;
         case LWA_POPUP:  g.CallPopup(c, x, y, lb, sta, wcur);  break;
         // Returning false for other codes, e.g. OPENFRAME, lets the caller handle them.
         default:  return false;  // in caso fornisco un errore, azione standard sconosciuta
      }
      return true;
   }
   /**
    * ss holds {start,end}: for "ABCDEF", {2,4} gives "CD", {2,10} gives "CDEF", {7,9} gives "",
    * and a null ss returns the whole cell.
    */
   public static String GetValueRowCol_SS(LT_interface lti, int[] r, int[] ss) {
      String ret;
      ret=lti.getValueRowCol(r[0], r[1]);  // prelevo direttamente il campo dal db LT
      if (ss==null) return ret;
      if (ss[0]<=ret.length()) {
         if (ss[1]<=ret.length()) ret=ret.substring(ss[0], ss[1]);
         else ret=ret.substring(ss[0]);
      }
      else ret="";
      return ret;
   }
   /**
    * The cell is padded with spaces up to end, and the value is padded or cut to end-start. For
    * example "AB" with {3,5} and "X" becomes "AB X ".
    */
   public static void SetValueRowCol_SS(LT_interface lti, int[] r, int[] ss, String ret) {
      if (ss==null) lti.setValueRowCol(r[0], r[1], ret);
      else {
         String s=lti.getValueRowCol(r[0], r[1]);
         while (ss[0]>s.length()) s=s+" ";  // estende con spazi anche oltre la fine della stringa
         while (ss[1]>s.length()) s=s+" ";
         while ((ss[1]-ss[0])>ret.length()) ret=ret+" ";  // allinea anche oltre la fine della stringa
         s=s.substring(0, ss[0])+ret.substring(0, ss[1]-ss[0])+s.substring(ss[1]);
         lti.setValueRowCol(r[0], r[1], s);
      }
   }
   /**
    * A '§' in s starts a new line. The box opens 16 pixels right of and 4 above the mouse, then is
    * moved to stay inside x1..x1+x2 with an 8-pixel margin and vertically inside y1..y2.
    */
   public void FastToolTip(Graphics gr, int x1, int y1, int x2, int y2, String s, int mx, int my) {
      // px,py = angolo in alto a sinistra, pw,ph = bordo destro e inferiore del riquadro
      int i=0, j=0, px, py, pw, ph;
      gr.setFont(font);
      FontMetrics fm=gr.getFontMetrics();
      Vector tmptip=new Vector();
      px=x1+mx+16;
      py=y1+my-4;
      pw=px;
      // The height starts at one line and grows by one line per separator; pw grows to the widest
      // line.
      ph=py+fm.getHeight();
      while (j>=0) {
         String out;
         j=s.indexOf('§', i);
         if (j>=0) {
            out=s.substring(i, j);  // prende solo la porzione di linea fino al separatore
            i=j+1;
            ph+=fm.getHeight();
         }
         else if (i>0) out=s.substring(i);
         else out=s;
         if (fm.stringWidth(out)>pw-px) pw=px+fm.stringWidth(out);
         tmptip.addElement(out);
      }
      int j1=x1+x2-(pw+8);
      if (j1<0) { px+=j1;  pw+=j1; }
      for (; ph+2>y2; ph--) py--;
      while (py-2<y1) { py++;  ph++; }
      gr.setColor(tipcolor);
      gr.fillRect(px-2, py, pw-px+4, ph-py);
      gr.setColor(lb.color[1]);
      gr.drawRect(px-3, py-1, pw-px+5, ph-py+1);
      py+=fm.getAscent();
      for (i=0; i<tmptip.size(); i++) {
         gr.drawString((String)tmptip.elementAt(i), px, py);
         py+=fm.getHeight();
      }
   }

}
