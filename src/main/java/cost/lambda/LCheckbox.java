/*
 * Wraps an AWT Checkbox in a panel and binds it to table data. ParseParam must run first: it
 * stores the raw LABEL, INPUT and OUTPUT references, where INPUT and OUTPUT may carry a ";mask"
 * suffix. Init then resolves those references through lw.g.LTparse, subscribes to their
 * observables and sets the initial state and label. OnUpdate keeps the checkbox in step with later
 * table changes, and itemStateChanged writes user clicks back to the output cell. A Ctrl-press
 * switches the widget into edit mode when the base is editable, and edit mode paints dots instead
 * of the checkbox.
 */
package cost.lambda;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

public class LCheckbox extends Panel implements LWidgetinterface, ItemListener, MouseListener{
 public LWidget lw = new LWidget(this);
 // logica
 boolean evita = false;
 // attributi generali
 LT_interface labellti = null; String label = ""; String labelnam = null; int[] labelndx = null;
 public String text = "";
 /**
  * Bit mask taken from the INPUT value after ';'; zero means no mask. For example, INPUT "X;4"
  * with cell value "6" gives 6&4=4, so the box is checked.
  */
 long textbit = 0;
 LT_interface textlti = null; String textnam = null; int[] textndx = null;
 public String store = null;
 long storebit = 0;
 LT_interface storelti = null; int[] storendx = null;
 /**
  * Set when the input arrived as "1"/"0", so itemStateChanged writes back in that form rather than
  * "true"/"false".
  */
 boolean use01 = false;
 Checkbox chb = new Checkbox();

 public LCheckbox(){
  setLayout(new BorderLayout());
  addMouseListener(this);
 }

 // COMUNI =======================================================================
 public void SetBase(LBase a){
  lw.InitFromBase(a);
 }
 public void Init(){      // n.b.: con il cfg-file ho gi? i valori richiesti nelle variabili interne
  labelndx = new int[2];
  // LTparse fills labelndx with the row and column; when it returns null, label stays as the
  // literal text from the configuration.
  labellti = lw.g.LTparse(lw.lb,label,labelndx);  // aggangio il dato e la sua ubicazione
  if(labellti!=null){
   labelnam = labellti.getName();
   lw.ObsLinkTo(labellti.getObservable());
   label = labellti.getValueRowCol(labelndx[0],labelndx[1]); // inizializzo la label con il contenuto attuale del dato
  }
  textndx = new int[2];
  textlti = lw.g.LTparse(lw.lb,text,textndx);  // aggangio il dato e la sua ubicazione
  if(textlti!=null){
   textnam = textlti.getName();
   lw.ObsLinkTo(textlti.getObservable());
   text = textlti.getValueRowCol(textndx[0],textndx[1]); // inizializzo la text con il contenuto attuale del dato
  }
  if(store!=null){
   storendx = new int[2];
   storelti = lw.g.LTparse(lw.lb,store,storendx);  // aggangio il dato e la sua ubicazione
  }
  // The mask is applied before the "1"/"0" test. Non-numeric text makes parseLong throw, and the
  // text is then left unchanged.
  if(textbit>0){
   try{
    text = ((Long.parseLong(text)&textbit)==textbit)?"1":"0";
   }catch(Exception e){
   }
  }
  // "1"/"0" are mapped to "true"/"false" for Boolean.valueOf. Any other string except a
  // case-insensitive "true" leaves the box unchecked.
  if(text.trim().equals("1")){
   use01 = true;
   text = "true";
  }else if(text.trim().equals("0")){
   use01 = true;
   text = "false";
  }
  chb.setState(Boolean.valueOf(text).booleanValue());
  chb.setLabel(label);
  chb.setEnabled(lw.enable);
  chb.setVisible(lw.visible);
  chb.setForeground(lw.color[1]);
  chb.addItemListener(this);
  add("Center",chb);
  chb.setSize(this.getSize());
 }
 public boolean ParseParam(String a, String b, int c, int d){ // altri comandi
  if(a.equals("LABEL")){
   label = b;
  }else if(a.equals("INPUT")){
   // Split at the first ';'. For example, "T;8" gives reference "T" and mask 8; an unparsable mask
   // falls back to 0, meaning no mask.
   int ppp = b.indexOf(';');
   if(ppp<0){
    text = b;
   }else{
    text = b.substring(0,ppp);
    try{
     textbit = Long.parseLong(b.substring(ppp+1));
    }catch(Exception e){
     textbit = 0;
    }
   }
  }else if(a.equals("OUTPUT")){
   int ppp = b.indexOf(';');
   if(ppp<0){
    store = b;
   }else{
    store = b.substring(0,ppp);
    try{
     storebit = Long.parseLong(b.substring(ppp+1));
    }catch(Exception e){
     storebit = 0;
    }
   }
  }else if(a.equals("BOXGROUP")){
  // comando fasullo (?)
  }else{
   // Unknown keys go to the shared LWidget; the return value reports whether the key was
   // recognised.
   return lw.ParseParam(a,b,c,d);
  }
  return true;
 }
 /**
  * The changed table is matched only by name, and the row and column arguments are ignored. A null
  * textnam or labelnam never matches.
  */
 public void OnUpdate(LT_interface lti, int a, int b){
  if(evita)return;
  evita=true;
  String ssnam = lti.getName();
  if(ssnam.equals(textnam)){
   text = textlti.getValueRowCol(textndx[0],textndx[1]); // inizializzo la text con il contenuto attuale del dato
   if(textbit>0){
    try{
     text = ((Long.parseLong(text)&textbit)==textbit)?"1":"0";
    }catch(Exception e){
    }
   }
  if(text.trim().equals("1")){
   use01 = true;
   text = "true";
  }else if(text.trim().equals("0")){
   use01 = true;
   text = "false";
  }
   chb.setState(Boolean.valueOf(text).booleanValue());
  }else if(ssnam.equals(labelnam)){
   label = labellti.getValueRowCol(labelndx[0],labelndx[1]); // inizializzo la label con il contenuto attuale del dato
   chb.setLabel(label);
  }
  evita=false;
 }
 public void OnAction(int a, String b, int c, int d){
  if(a==0)return;
  if(b==null)b="";
  StringTokenizer st = new StringTokenizer(b,";");
  int sttokens = st.countTokens();
  String sst[] = new String[sttokens];
  for(int aa=0;aa<sttokens;aa++){ sst[aa] = st.nextToken().trim(); }
  // Code 2 opens a frame using the whole action string, and code 7 starts login; other codes do
  // nothing.
  switch(a){
   case 2:
    lw.g.CallFrame(lw.lb,b);
    break;
   case 7:
    lw.g.CallLogin(0);
    break;
  }
 }
 public LWidget GetLWidget(){return lw;}
 /**
  * Writes the new state to the output cell, if one was configured. With a mask, the current cell
  * value is read and the bits are set or cleared: stored "5", mask 2, checked gives 7, and
  * unchecked turns 7 back into 5. A parse failure leaves the cell unchanged.
  */
 public void itemStateChanged(ItemEvent e){
  if(storelti!=null){
   if(storebit>0){
    try{
     long lll = Long.parseLong(storelti.getValueRowCol(storendx[0],storendx[1]));
     if(chb.getState()){
      lll = lll|storebit;
     }else{
      lll = lll&(~storebit);
     }
     storelti.setValueRowCol(storendx[0],storendx[1],Long.toString(lll));
    }catch(Exception co){
    }
   }else{
    if(use01){
     storelti.setValueRowCol(storendx[0],storendx[1],""+(chb.getState()?"1":"0"));
    }else{
     storelti.setValueRowCol(storendx[0],storendx[1],""+chb.getState());
    }
   }
  }
 }
 public void Kill(){
  lw.ObsUnlinkAll();
 }
 public void ChangeProperty(int a){
  switch(a){
   default:
    break;
  }
 }
 public void Refresh(){
  repaint();
 }
 /*****
  * GESTIONE EDITAZIONE E GHOST
  */
 public void mousePressed(MouseEvent e){
  // jumpedtset is raised while edit mode is cleared across the whole starter base, so this
  // widget's own SetEditMode returns early during that sweep. Only then can Ctrl plus an editable
  // base turn edit mode on.
  int mmm = e.getModifiers();
  lw.jumpedtset = true;
  lw.lb.g.lstarter.GetLBase().SetEditList(false);
  lw.jumpedtset = false;
  if(lw.lb.editable&&((mmm&e.CTRL_MASK)==e.CTRL_MASK)){
   SetEditMode(true);
  }
 }
 public void mouseReleased(MouseEvent e){
 }
 public void mouseEntered(MouseEvent e){
 }
 public void mouseExited(MouseEvent e){
 }
 public void mouseClicked(MouseEvent e){
 }
 public void SetGhost(boolean m){
  lw.ghoststate = m;
  if(lw.editstate)SetEditMode(false);
  // Goes through super because this class overrides setEnabled and setVisible to touch only the
  // inner checkbox; ghosting must hide the panel itself.
  super.setEnabled(!lw.ghoststate);
  super.setVisible(!lw.ghoststate);
 }
 public void SetEditMode(boolean m){
  if(lw.jumpedtset)return;
  lw.SetEditMode(m);
  // In edit mode the checkbox is hidden so paint can draw the edit dots in its place.
  if(lw.editstate){
   chb.setEnabled(false);
   chb.setVisible(false);
  }else{
   chb.setEnabled(lw.enable);
   chb.setVisible(lw.visible);
  }
  repaint();
 }
 public void paint(Graphics a){
  if(lw.editstate){
   lw.paintDots(a);
  }else{
   super.paint(a);
  }
 }

 /**
  * Only the inner checkbox is affected; the panel stays enabled and visible so it can still
  * receive mouse presses.
  */
 public void setEnabled(boolean b){
  chb.setEnabled(b);
 }
 public void setVisible(boolean b){
  chb.setVisible(b);
 }

}
