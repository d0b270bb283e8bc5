/*
 * A text cell whose content is a literal, the value of a linked table cell, or the current date,
 * shown between a prefix and a postfix. Parameters are stored by ParseParam and applied by Init.
 * When STORE names a table cell, the inherited value, reformatted with OUTFORMAT, is written to it
 * once in Init and again on every CellModified callback. OnUpdate refreshes a linked text and can
 * blink the cell, as set by ONCHANGE.
 */
package cost.lambda;

import java.awt.Graphics;
import java.util.Date;
import java.util.StringTokenizer;

public class LCell extends Cella implements LWidgetinterface, CellListener {

  // Definizioni base
  public LWidget lw= new LWidget(this);

  /**
   * These wrap the text when it is shown; underscores in the PREFIX and POSTFIX parameters become
   * spaces.
   */
  public String  prefix= "";
  public String  postfix= "";
  public String  text= "";
  LT_interface textlti= null;
  String textnam= null;
  int[]   textndx= null;

  boolean evita= false;
  boolean blinkonc= false;
  /**
   * Default blink count and interval, which ONCHANGE BLINK can override.
   */
  int     btimes= 4;
  int     binter= 60;

  LT_interface storelti= null;
  String  storenam= null;
  int[]   storendx= null;
  String  outformat= null;


  public LCell() {
    super(null, null);

    // The cell registers itself as Cella's listener, so edits reach CellModified.
    setListener(this);
    bord3d[0]= false;
  }


  public void SetBase(LBase lb0) {
    lw.InitFromBase(lb0);
    lb= lb0;
  }


  public void Init() {

    color= lw.color;

    // Only text with a LOC: or GLB: prefix is treated as a table reference; if it does not
    // resolve, the literal text stays.
    if (text.startsWith("LOC:") || text.startsWith("GLB:")) {
      textndx= new int[2];
      textlti= lw.g.LTparse(lw.lb, text, textndx);
      if (textlti!=null) {
        textnam= textlti.getName();
        lw.ObsLinkTo(textlti.getObservable());
        text= textlti.getValueRowCol(textndx[0], textndx[1]);
      }
      
    } else if (text.equals("$TODAY$")) {
      Date d= new Date();
      // getYear counts from 1900 and getMonth from 0, hence the offsets. Months and days below 10
      // get a leading "0": month 3 and day 5 give "/03/05".
      text= Integer.toString(d.getYear()+1900)+"/"+((d.getMonth()+1>9)?"":"0")+Integer.toString(d.getMonth()+1)+"/"+((d.getDate()>9)?"":"0")+Integer.toString(d.getDate());
    }

    if (storenam!=null) {
      storendx= new int[2];
      storelti= lw.g.LTparse(lw.lb, storenam, storendx);
    }
    
    setText(prefix+text+postfix);
    setEditable(lw.editable);
    RepaintMe();
    
    // Pushes the initial content to the store cell; value is the inherited Cella field, not the
    // TEXT parameter.
    if (storelti!=null) storelti.setValueRowCol(storendx[0], storendx[1], Cella.GetReformatString(value, outformat, null));
  }

  
  public boolean ParseParam(String param, String value, int split, int mod) {

    if (param.equals("TEXT"))   this.text= value;
    else if (param.equals("STORE"))    this.storenam= value;
    else if (param.equals("OUTFORMAT"))    this.outformat= value;
    
    else if (param.equals("PREFIX"))   this.prefix= value.replace('_', ' ');
    else if (param.equals("POSTFIX"))  this.postfix= value.replace('_', ' ');
    
    else if (param.equals("ALIGNMENT")) {
      align[0]= 0;
      StringTokenizer st= new StringTokenizer(value, "+");
      while(st.hasMoreTokens()) {
        String token= st.nextToken();
        if (token.equalsIgnoreCase("LEFT"))   align[0]|= 1;
        else if (token.equalsIgnoreCase("RIGHT"))  align[0]|= 2;
        else if (token.equalsIgnoreCase("CTRL"))   align[0]|= 4;
        else if (token.equalsIgnoreCase("TOP"))    align[0]|= 8;
        else if (token.equalsIgnoreCase("BOTTOM")) align[0]|= 0x10;
      }
      
    } else if (param.equals("BORDER")) {
      // "3DOWN" also sets selected. The other forms OR bits onto the current border without
      // resetting it, as in LButton.
      if (value.equals("3D")) bord3d[0]= true;
      else if (value.equals("3DOWN")) { bord3d[0]= true; selected= true; }
      else if (value.equals("FULL")) border[0]= 15;
      else {
        StringTokenizer st= new StringTokenizer(value, "+");
        while(st.hasMoreTokens()) {
          String token= st.nextToken();
          if (token.equalsIgnoreCase("TOP"))         border[0]|= 1;
          else if (token.equalsIgnoreCase("BOTTOM")) border[0]|= 2;
          else if (token.equalsIgnoreCase("LEFT"))   border[0]|= 4;
          else if (token.equalsIgnoreCase("RIGHT"))  border[0]|= 8;
        }
      }

    } else if (param.equals("CONTROL")) {
      int i= value.indexOf('$');
      // The text after the first '$' becomes the control spec, with each further '$' turned into
      // ';': "ENUM$a$b" gives type 5 and spec "a;b". A '$' at position 0 is not split.
      if (i>0) { ctrlspec[0]= value.substring(i+1).replace('$',';'); value= value.substring(0, i); }
      if (value.equalsIgnoreCase("INT")) ctrl[0]= 1;
      else if (value.equalsIgnoreCase("REAL")) ctrl[0]= 2;
      else if (value.equalsIgnoreCase("DATE")) ctrl[0]= 3;
      else if (value.equalsIgnoreCase("TIME")) ctrl[0]= 4;
      else if (value.equalsIgnoreCase("ENUM")) ctrl[0]= 5;
      else if (value.equalsIgnoreCase("IMAGE")) ctrl[0]= 6;
      else if (value.equalsIgnoreCase("FLAG")) ctrl[0]= 7;
      else if (value.equalsIgnoreCase("TSUTC")) ctrl[0]= 10;
      else ctrl[0]= 0;
      
    } else if (param.equals("ONCHANGE")) {
      // "BLINK,30,6" gives interval 30 and count 6, "BLINK,30" sets only the interval, and plain
      // "BLINK" keeps 60 and 4. Blinking is switched on even when the numbers fail to parse.
      if (value.startsWith("BLINK")) {
        blinkonc= true;
        String rest= value.substring(5);
        if (rest.startsWith(",")) {
          rest= rest.substring(1);
          int i= rest.indexOf(',');
          if (i>=0) {
            String k= rest.substring(i+1);
            rest= rest.substring(0, i);
            try { btimes= Integer.parseInt(k); } catch(Exception e) {}
          }
          try { binter= Integer.parseInt(rest); } catch(Exception e) {}
        }
      }
        
    } else return lw.ParseParam(param, value, split, mod);
    
    return true;
  }


  public void OnUpdate(LT_interface lti, int seqId, int dataId) {
    if (evita) return;
    evita= true;
    // textnam is null when the text is not linked, so the test is false and the update is ignored.
    if (lti.getName().equals(textnam)) {
      text= textlti.getValueRowCol(textndx[0], textndx[1]);
      setText(prefix+text+postfix);
      if (blinkonc) Blink(btimes, binter);
    }
    evita= false;
  }


  public void OnAction(int actTyp, String ev, int split, int mod) {
  }


  public LWidget GetLWidget() { return lw; }
  public void Kill() { lw.ObsUnlinkAll(); }

  
  public void ChangeProperty(int prop) {
    switch(prop) {
    }
  }


  public void Refresh() { repaint(); }
  public void RepaintMe() {repaint(); }
  /**
   * Called by Cella after the user edits the cell; it mirrors the new content to the store cell,
   * if one resolved.
   */
  public void CellModified() {
    if (storelti!=null) storelti.setValueRowCol(storendx[0], storendx[1], Cella.GetReformatString(value, outformat, null));
  }

  
  public void SetGhost(boolean g) {
  
    lw.ghoststate= g;
    if (lw.editstate) SetEditMode(false);
    
    // Ghosting leaves edit mode first, then disables and hides the cell; unghosting enables and
    // shows it without looking at lw.enable.
    setEnabled(!lw.ghoststate);
    setVisible(!lw.ghoststate);
    
    return;
  }


  public void SetEditMode(boolean e) {

    if (lw.jumpedtset) return;
    lw.SetEditMode(e);
    repaint();

    return;
  }


  public void paint(Graphics g) {
    if (lw.editstate) lw.paintDots(g);
    else super.paint(g);
  }

}
