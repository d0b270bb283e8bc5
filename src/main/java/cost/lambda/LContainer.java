/*
 * Panel that is both a widget inside a parent base and a base holding its own child widgets.
 * SetBase must come first, because it creates lw and lb and links lb to the parent. ParseParam
 * then records the SETUP INI name and the edit-menu names, and Init loads that INI, parses it into
 * lb and calls Setup. At run time, manager slot 1 replaces the content with another INI, and slot
 * 2 prints. Ghost and edit modes propagate to the child list, and OnEditObject turns edit clicks
 * into popup menus.
 */
package cost.lambda;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.util.Vector;

public class LContainer extends Panel implements LBaseinterface, LWidgetinterface{
 public LBase    lb = null; // base3
 public LWidget  lw = null; // base1
 public String ini = ""; // file;prova
 String editobjmenu = null;
 String editvoidmenu = null;
 /**
  *  imposta il riferimento alla Base entro cui questo oggetto e' creato.
  */
 public void SetBase(LBase a){
  // lw and lb are created here rather than in a constructor, so calling ParseParam or Init before
  // SetBase fails on a null lw.
  lw = new LWidget(this);
  lw.InitFromBase(a);
  lb = new LBase(this);
  lb.SetParent(a);
 }
 public LWidget GetLWidget(){     // relativo a grafica
  return lw;
 }
 /********************************************************/
 public void Init(){
  setEnabled(lw.enable);
  setVisible(lw.visible);
  Vector itable = lb.g.LoadINI(ini);
  // When the INI is not found, an error is printed and no child widgets are built.
  if(itable!=null){
   lb.LoadINI(itable); // popolo la lista INI
   lb.Parse(ini);
   Setup();
  }else System.out.println("Remote INI error: not found");
 }
 public boolean ParseParam(String a, String b, int c, int d){
  if(a.equals("SETUP")){
   ini = b;
  }else if(a.equals("EDITOBJMENU")){
   editobjmenu = b;
  }else if(a.equals("EDITVOIDMENU")){
   editvoidmenu = b;
  }else{
   return lw.ParseParam(a,b,c,d);
  }
  return true;
 }
 public void OnUpdate(LT_interface a, int b, int c){}
 public void OnAction(int a, String b, int c, int d){}
 public LBase GetLBase(){
  return lb;
 }
 public void Setup(){}
 public void OnManager(LT_interface localtable, int manid, int manune){ // Azione del manager e del suo slot
  // The slot parameter is read from row manune, column 0. Exceptions are logged.
  String sss = localtable.getValueRowCol(manune,0); // prendo il parametro dello slot
  try{
   // manune selects the action and is also the row the parameter was read from. Slot 1 clears the
   // old children before loading the new INI.
   switch(manune){
    case 1: // SETUP
     lb.Clear();
     Vector table = lb.g.LoadINI(sss);
     if(table!=null){
      lb.LoadINI(table); // popolo la lista INI
      lb.Parse(sss);
      Setup();
     }else System.out.println("Remote INI error: not found");
     Refresh();
     System.gc();
    break;
    case 2:
     if(sss.equals("FRAMEPRINT")){
      // Constructing the printer does the printing; the instance itself is not kept.
      K_OffPrinter frameprinter = new K_OffPrinter(this,lb.lframe,lb);
     }
    break;
    // stampa dell'attuale Frame
   }
  }catch(Exception e){
   System.out.println("Manager slot error: "+e);
   e.printStackTrace();
   // A failed reload still repaints, so a half-cleared list is not left stale on screen.
   if(manune==1) Refresh();
  }
 }
 public void Kill(){
  // garbage manager
  lb.Clear();
  lw.ObsUnlinkAll();
  removeAll();
 }
 public void ChangeProperty(int a){
  switch(a){
   default:
    break;
  }
 }
 public void Refresh(){
  repaint();
  lb.RefreshList();
 }
 public void SetGhost(boolean m){
  lw.ghoststate = m;
  if(lw.editstate)SetEditMode(false);
  lb.SetGhostList(lw.ghoststate);
  // The panel's state combines the configured enable/visible flags with the ghost flag.
  setEnabled(!lw.ghoststate&&lw.enable);
  setVisible(!lw.ghoststate&&lw.visible);
 }
 public void SetEditMode(boolean m){
  if(lw.jumpedtset)return;
  lw.SetEditMode(m);
  // Leaving edit mode also clears the children's edit mode. The children are ghosted while the
  // container is edited, so only its dots show.
  if(!lw.editstate){
   lb.SetEditList(false);
  }
  lb.SetGhostList(lw.editstate);
  Refresh();
 }
 public void paint(Graphics a){
  if(lw.editstate){
   lw.paintDots(a);
  }else{
   super.paint(a);
  }
 }
 public Dimension getPreferredSize(){
  return new Dimension (lw.width, lw.height);
 }

 // notifica Edit Object
 public void OnEditObject(LWidgetinterface w, int x, int y){
  String edms[] = null;
  System.out.println("POPUP");
  // A null w means the click hit empty space. The void menu then gets the menu name, the base edit
  // id and an "x,y" position string.
  if(w==null){
   // niente oggetto
   if((editvoidmenu!=null)&&(lb.editid!=null)){
    edms = new String[3];
    edms[0] = editvoidmenu;
    edms[1] = lb.editid;
    edms[2] = Integer.toString(x)+','+Integer.toString(y);
    lb.g.CallPopup(this,x,y,lw.lb,edms,null);
   }
  }else{
   if(w.GetLWidget().editid!=null){
    // A widget's own editmenu takes precedence over the container's editobjmenu; widgets without
    // an editid get no popup.
    if(w.GetLWidget().editmenu==null){
     // menu generale
     if(editobjmenu!=null){
      edms = new String[2];
      edms[0] = editobjmenu;
      edms[1] = w.GetLWidget().editid;
      lb.g.CallPopup(this,x,y,lw.lb,edms,null);
     }
    }else{
     // menu particolare
     edms = new String[2];
     edms[0] = w.GetLWidget().editmenu;
     edms[1] = w.GetLWidget().editid;
     lb.g.CallPopup(this,x,y,lw.lb,edms,null);
    }
   }
  }
 }
}
