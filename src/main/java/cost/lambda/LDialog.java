/*
 * Non-modal dialog owned by a Frame and hosting an LBase. Setup runs after the INI is parsed: it
 * registers listeners, resolves the title and shows the window. Closing is permitted only when
 * lb.closeable does not exceed lb.g.key.clearing, and the onclose action is run just before the
 * dialog is disposed. Manager slot 1 reloads content from another INI, and slot 2 prints.
 */
package cost.lambda;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class LDialog extends Dialog implements LBaseinterface, ComponentListener{         // TESTATA
 public LBase lb = null;
 Point place = null;
 Frame fown = null;
 public LDialog(Frame f){
  super (f,false);
  lb = new LBase(this);
  fown = f;
 }
 protected void processWindowEvent(WindowEvent e){
  switch(e.getID()){
   case WindowEvent.WINDOW_CLOSING:
    // When closing is not permitted, the dialog stays open because AWT dialogs do not close
    // themselves on this event.
    if(lb.closeable<=lb.g.key.clearing){
     if(lb.onclose!=null){
      int dd = lb.onclose.indexOf((int )';');
      // onclose has the form "name;param", and dd>0 requires a non-empty name. For example,
      // "SAVE;x" runs ExecuteAction("SAVE","x"); a value with no ';' is skipped, but the dialog
      // still closes.
      if(dd>0){
       lb.ExecuteAction(lb.onclose.substring(0,dd).trim(),lb.onclose.substring(dd+1).trim());
      }
     }
     CloseLDial();
    }
   break;
  }
  super.processWindowEvent(e);
 }
 /********************************************************/
 public void CloseLDial(){
  lb.Clear();
  dispose();
  // dieonclose ends the whole JVM, not just this window.
  if(lb.dieonclose)System.exit(0);
 }
 /**
  * Bad numbers or a short array are swallowed, and the position is left unchanged.
  */
 public void ReplaceLDial(String xy[]){
  try{
   setLocation(Integer.parseInt(xy[0]),Integer.parseInt(xy[1]));
  }catch(Exception _ignored){
  }
 }
 public void ResizeLDial(String xy[]){
  try{
   // Insets are added so that xy gives the content size. For example, 200,100 with borders left 4,
   // right 4, top 24, bottom 4 gives 208x128.
   setSize(Integer.parseInt(xy[0])+lb.brd.left+lb.brd.right,Integer.parseInt(xy[1])+lb.brd.top+lb.brd.bottom);
  }catch(Exception _ignored){
  }
 }
 public LBase GetLBase(){
  return lb;
 }
 public void Setup(){
  addComponentListener(this);
  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  setTitle(lb.g.ResolvePlusNames(lb,lb.title));
  // A resizable value of 0 means the dialog can be resized.
  setResizable(lb.resizable==0);
  show();
  // The position is captured after show so componentMoved can snap the window back to it.
  if(lb.moveable>0)place = getLocation(); // partenza
 }
 public void OnManager(LT_interface localtable, int manid, int manune){ // Azione del manager e del suo slot
  String sss = localtable.getValueRowCol(manune,0); // prendo il parametro dello slot
  try{
   switch(manune){
    case 1: // SETUP
     lb.Clear();
     Vector table = lb.g.LoadINI(sss);
     if(table!=null){
      lb.LoadINI(table); // popolo la lista INI
      lb.Parse(sss);
      Setup();
     }else System.out.println("Remote INI error: not found");
     System.gc();
    break;
    case 2:
     if(sss.equals("FRAMEPRINT")){
      // The print job is given the owner frame, not this dialog, as its frame.
      K_OffPrinter frameprinter = new K_OffPrinter(this,fown,lb);
     }
    break;
    // stampa dell'attuale Frame
   }
  }catch(Exception e){
   e.printStackTrace();
  }
 }
 // notifica Edit Object
 public void OnEditObject(LWidgetinterface w, int x, int y){
 }

 /*****************************************************
  * EVENTI COMPONENT
  */
 public void componentResized(ComponentEvent e){
 }
 public void componentMoved(ComponentEvent e){
  // Any move is undone for moveable>0, so the dialog stays pinned where it was first shown.
  if((lb.moveable>0)&&(place!=null)){
   setLocation(place);
  }
 }
 public void componentShown(ComponentEvent e){
 }
 public void componentHidden(ComponentEvent e){
 }
}
