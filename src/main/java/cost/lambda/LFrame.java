/*
 * Top-level frame hosting an LBase. It follows the same setup, close and manager flow as LDialog,
 * and adds an application icon and control over minimising. A frame created with a name is removed
 * from the lb.g.lfh registry under that name when it closes.
 */
package cost.lambda;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class LFrame extends Frame implements LBaseinterface, ComponentListener{         // TESTATA
 public LBase lb = null;
 Point place = null;
 public String myname = null;
 public LFrame(){
  super();
  myname = null;
  lb = new LBase(this); lb.lframe = this;
 }
 public LFrame(String a){
  super();
  myname = a;
  lb = new LBase(this); lb.lframe = this;
 }
 protected void processWindowEvent(WindowEvent e){
  switch(e.getID()){
   case WindowEvent.WINDOW_CLOSING:
    // Closing happens only when closeable does not exceed the key's clearing level, and the
    // onclose "name;param" action runs first.
    if(lb.closeable<=lb.g.key.clearing){
     if(lb.onclose!=null){
      int dd = lb.onclose.indexOf((int )';');
      if(dd>0){
       lb.ExecuteAction(lb.onclose.substring(0,dd).trim(),lb.onclose.substring(dd+1).trim());
      }
     }
     CloseLFrame();
    }
   break;
   case WindowEvent.WINDOW_ICONIFIED:
    // When iconiable exceeds the clearing level, a minimise is undone by restoring the normal
    // state.
    if(lb.iconiable>lb.g.key.clearing)setState(Frame.NORMAL);
   break;
  }
  super.processWindowEvent(e);
 }
 /********************************************************/
 public void CloseLFrame(){
  lb.Clear();
  // Unnamed frames are never removed from lfh.
  if(myname!=null)lb.g.lfh.remove(myname);
  dispose();
  if(lb.dieonclose)System.exit(0);
 }
 public LBase GetLBase(){
  return lb;
 }
 public void Setup(){
  addComponentListener(this);
  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  setTitle(lb.g.ResolvePlusNames(lb,lb.title));
  try{
   setIconImage(Global.icona);
  }catch(Exception iii){}
  setResizable(lb.resizable==0);
  show();
  if(lb.moveable>0)place = getLocation();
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
      // The frame serves both as the print source and as the owner frame.
      K_OffPrinter frameprinter = new K_OffPrinter(this,this,lb);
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
  // Snaps the frame back to the position captured in Setup, keeping moveable frames fixed on
  // screen.
  if((lb.moveable>0)&&(place!=null)){
   setLocation(place);
  }
 }
 public void componentShown(ComponentEvent e){
 }
 public void componentHidden(ComponentEvent e){
 }
}
