/*
 * A push button that cycles through a list of labels, each of which may come from a table cell.
 * ParseParam collects TEXT and IMAGE entries into temporary vectors, and Init turns them into
 * parallel arrays, so every ParseParam call must come before Init. A mouse release runs DoAction
 * with the click or right-click action, and each action that is not 0 then moves to the next
 * label, wrapping back to the first. OnUpdate rewrites labels when a linked table changes.
 */
package cost.lambda;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

public class LButton extends Cella implements LWidgetinterface, MouseListener {

  // Definizioni base
  public LWidget      lw= new LWidget(this);
  
  /**
   * These arrays run parallel to text: for each entry, the linked table, its name and its row and
   * column, or null when the label is plain text.
   */
  public LT_interface T_lt_inter[];
  public String       T_lt_name[]= null;
  public int[][]      T_lt_index;

  public String[]     text= null;
  public String[]     value= null;
  /**
   * Position of the label on show; DoAction advances it after each action that is not 0.
   */
  public int          index= 0;


 public Vector tmptext= new Vector();
 public Vector tmpimg=  new Vector();


  /**
   * Set while OnUpdate runs, so a nested update returns at once.
   */
  boolean evita= false;


  public LButton() {
    super(null, null);
    // Buttons start with a 3D border and alignment 0; any BORDER parameter turns the 3D border
    // off.
    bord3d[0]= true;
    align[0]= 0;
    shiftsel= true;
  }


  public void SetBase(LBase lb0) {
    lw.InitFromBase(lb0);
    lb= lb0;
  }


  public void Init() {

    color= lw.color;
    text= new String[tmptext.size()];

    T_lt_inter= new LT_interface[tmptext.size()];
    T_lt_name=  new String[tmptext.size()];
    T_lt_index= new int[tmptext.size()][2];
    
    value= new String[tmptext.size()];

    for(int i=0; i<tmptext.size(); i++) {
  
      String s= (String)tmptext.elementAt(i);
      // The text before the first ';' is the label and the rest is the value: "Start;GO" gives
      // label "Start" and value "GO". Without a ';' both are the whole string.
      int j= s.indexOf(';');
      if (j>=0) { text[i]= s.substring(0, j);
                  value[i]= s.substring(j+1); }
      else { value[i]= text[i]= s; }
      
      // When the label names a table cell, the label shown becomes that cell's current value and
      // the button observes the table; value[i] keeps the text after ';'.
      T_lt_inter[i]= lw.g.LTparse(lw.lb, text[i], T_lt_index[i]);
      if (T_lt_inter[i]!=null) {
        lw.ObsLinkTo(T_lt_inter[i].getObservable());
        text[i]= T_lt_inter[i].getValueRowCol(T_lt_index[i][0], T_lt_index[i][1]);
        T_lt_name[i]= T_lt_inter[i].getName();
      }
    }
    tmptext= null;

    if (tmpimg.size()>0) {
      // Control 6 takes the images as one list. For example, images a.gif and b.gif build
      // "a.gif;b.gif;", and the substring drops the trailing ';'.
      ctrl[0]= 6;
      ctrlspec[0]= "";
      for(int i=0; i<tmpimg.size(); i++) {
        String img= (String)tmpimg.elementAt(i);
        ctrlspec[0]+= img+';';
      }
      ctrlspec[0]= ctrlspec[0].substring(0, ctrlspec[0].length()-1);
    }
    tmpimg= null;
    
    addMouseListener(this);
    
    index= 0;
    // Requires at least one TEXT parameter, because text[0] is read here.
    setText(text[index]);
    setEnabled(lw.enable);
  }

  
  public boolean ParseParam(String param, String value, int split, int mod) {

    if (param.equals("TEXT")) {
      tmptext.addElement(value);
      
    } else if (param.equals("IMAGE")) {
      tmpimg.addElement(value);
      
    } else if (param.equals("ALIGNMENT")) {
      // Alignment is reset, then each '+' token ORs in a bit: LEFT 1, RIGHT 2, CTRL 4, TOP 8,
      // BOTTOM 16. "LEFT+TOP" gives 9, and unknown tokens are ignored.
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
      bord3d[0]= false;
      // FULL sets all four border bits (15). Otherwise TOP 1, BOTTOM 2, LEFT 4 and RIGHT 8 are
      // ORed onto the current value, which is not reset first.
      if (value.equals("FULL")) border[0]= 15;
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
      
    } else if (param.equals("BORDIM")) {
      // A non-numeric BORDIM keeps the previous width.
      try { bordim[0]= Integer.parseInt(value); } catch(Exception e) {}
      
    } else return lw.ParseParam(param, value, split, mod);
    
    return true;
  }


  public void OnUpdate(LT_interface lti, int seqId, int dataId) {
    if (evita) return;
    evita= true;
    String lti_name= lti.getName();
    // Only entries linked to the table with the updated name are read again, and the button is
    // redrawn only when the label on show has changed.
    for(int i=0; i<text.length; i++) {
      if (T_lt_inter[i]!=null && lti_name.equals(T_lt_name[i])) {
        String newtext= T_lt_inter[i].getValueRowCol(T_lt_index[i][0], T_lt_index[i][1]);
        if (!newtext.equals(text[i])) {
          text[i]= newtext;
          if (i==index) setText(text[index]);
        }
      }
    }
    evita= false;
  }


  public void OnAction(int actTyp, String ev, int split, int mod) {
  }


  public void DoAction(int act, String arg) {

    // Action 0 returns before anything happens, so the label does not advance. The argument is
    // split on ';' into trimmed fields. Actions 2 and 4 get the raw argument, and actions 1 and 10
    // differ only in the boolean flag.
    if (act==0) return;
    String value= (arg!=null) ? arg : "";

    StringTokenizer st= new StringTokenizer(value, ";");
    String[] DATA= new String[st.countTokens()];
    for(int i=0; i<DATA.length; i++) {
      DATA[i]= st.nextToken().trim();
    }

    switch(act) {
      case 1: {
        lw.g.CallSendRec(lw.lb, DATA, null, false, null);
        } break;
        
      case 2: {
        lw.g.CallFrame(lw.lb, value);
        } break;
        
      case 3: {
        if (lw.lb.lframe!=null) lw.lb.lframe.CloseLFrame();
        } break;
        
      case 4: {
        lw.g.CallDialog(lw.lb, value);
        } break;
        
      case 5: {
        if (lw.lb.ldial!=null) lw.lb.ldial.CloseLDial();
        } break;

      case 7: {
        lw.g.CallLogin(0);
        } break;

      case 8: {
        // Action 8 needs at least two fields; a second field of VALUE is replaced by evaluating
        // the value part of the current label (this.value, since the local value shadows the
        // field).
        if (DATA[1].equals("VALUE")) DATA[1]= lw.g.GetValue(lw.lb, this.value[index], null,  0);
        lw.g.CallStore(lw.lb, DATA);
        } break;
      
      case 10: {
        lw.g.CallSendRec(lw.lb, DATA, null, true, null);
        } break;

      case 11: {
        if (lw.lb.ldial!=null) lw.lb.ldial.ReplaceLDial(DATA);
        } break;
          
      case 12: {
        if (lw.lb.ldial!=null) lw.lb.ldial.ResizeLDial(DATA);
        } break;
        
    }
    
    // Every action that is not 0, including codes the switch does not handle, moves to the next
    // label; with labels "A" and "B", each click toggles between them.
    index++;
    if (index>=text.length) index= 0;
    setText(text[index]);
  }

  
  public LWidget GetLWidget() { return lw; }
  public void Kill() { lw.ObsUnlinkAll(); }

  
  public void ChangeProperty(int prop) {
    switch(prop) {
      case 0: {
      	setEnabled(lw.enable);
        } break;
    }
  }


  public void Refresh() { repaint(); }


  public void mousePressed(MouseEvent e) {
    // In edit mode a press never selects the button, so no action can fire.
    if (lw.editstate) { selected= false; return; }
    if (!lw.enable) return; selected= true; repaint();
  }

  
  public void mouseReleased(MouseEvent e) {
    if (lw.editstate) { selected= false; return; }
    // The action fires only if the press selected the button and the pointer did not leave it,
    // since mouseExited clears selected. The left button is tested before the right button.
    if (!selected || !lw.enable) return; selected= false; repaint(50);
    int mod= e.getModifiers();
    if ((mod & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) DoAction(lw.actonclick, lw.argonclick);
    else if ((mod & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) DoAction(lw.actonrgtclick, lw.argonrgtclick);
  }

  public void mouseEntered(MouseEvent ev) { 
    if (lw.tooltip!=null) lw.g.CallToolTip(lw, ev.getX(), ev.getY(), lw.tooltip);
  }

  
  public void mouseExited(MouseEvent ev) {
    if (lw.tooltip!=null) lw.g.CallToolTip(lw, ev.getX(), ev.getY(), null);
    if (selected && lw.enable) { selected= false; repaint(); return; } 
  }

  
  public void mouseClicked(MouseEvent e) {}
  
  
  public void SetGhost(boolean g) {
  
    lw.ghoststate= g;
    if (lw.editstate) SetEditMode(false);
    
    if (lw.ghoststate) {
      
      setEnabled(false);
      setVisible(false);
      
    } else {
      
      // Unghosting evaluates the enable and visible expressions again and stores the results back
      // into lw before applying them.
      setEnabled(lw.enable= LBase.g.EvalAsBoolean(lw.lb, lw.enablesrc, null));
      setVisible(lw.visible= LBase.g.EvalAsBoolean(lw.lb, lw.visiblesrc, null));
    }
    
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
  
  
  public Dimension getPreferredSize(){
    return new Dimension(lw.width, lw.height);
  }

}
