/*
 * A panel widget that owns a child LBase, optionally links to a table named by SOURCE, and can
 * reload its children from an INI file on request. SetBase must run before Init and the other
 * methods, because they all read the lw and lb it creates. Init resolves SOURCE and ends by
 * calling ActualMenu. OnManager clears the child base and loads another INI into it, or starts a
 * print of the frame. Kill clears the children, drops all observer links and removes the panel's
 * components.
 */
package cost.lambda;

import java.awt.Graphics;
import java.awt.Panel;
import java.util.Vector;

public class LBoxMenu extends Panel implements LBaseinterface, LWidgetinterface {

  // Definizioni base
  public LBase     lb;
  public LWidget   lw;

  LT_interface     sourcelti;
  String           sourcenam;
  int[]            sourcendx;

  LT_interface     menulti;
  String           menunam;

  public LBoxMenu() {
    lb = null;
    lw = null;

    sourcelti = null;
    sourcenam = null;
    sourcendx = null;

    menulti = null;
    menunam = null;
  }

  
  /**
   * The widget settings come from the parent base, while lb is a new base whose parent is lb0, so
   * the panel's children live in their own base.
   */
  public void SetBase(LBase lb0) {
    lw = new LWidget(this);
    lw.InitFromBase(lb0);
    lb = new LBase(this);
    lb.SetParent(lb0);
  }


  public LWidget GetLWidget() { return lw; }


  public void Init() {
    
    setEnabled(lw.enable);
    setVisible(lw.visible);

    if (sourcenam!=null) {
    
      int[] ndx= new int[2];
      // LTparse fills ndx with row and column and returns null when the name does not resolve; in
      // that case nothing is linked and sourcelti stays null.
      sourcelti= lw.g.LTparse(lw.lb, sourcenam, ndx);
      if (sourcelti!=null) {
        sourcendx= ndx;
        // The name as written in the parameter is replaced by the resolved table's own name.
        sourcenam= sourcelti.getName();
        sourcelti.Lock();
        sourcelti.getValueRowCol(sourcendx[0], sourcendx[1]);
        lw.ObsLinkTo(sourcelti.getObservable());
        sourcelti.UnLock();
      }
    }
    
    ActualMenu();
  }
  
  
  public void ActualMenu() {
    
    Vector gotVector= new Vector();
  
  }
  
  
  /**
   * SOURCE is only stored here and is resolved later by Init; any other parameter goes to the
   * shared widget parser, and its result is returned.
   */
  public boolean ParseParam(String param, String value, int split, int mod) {

    if (param.equals("SOURCE")) {
      sourcenam= value;
      
    } else  {
      return lw.ParseParam(param, value, split, mod); }
    
    return true;
  }


  public void OnUpdate(LT_interface lti, int split, int mod) {

  }


  public void OnAction(int actTyp, String ev, int split, int mod) {

  }


  public LBase GetLBase() { return lb; }
  public void Setup() { // Called from onmanager
  }


  /**
   * act1 picks both the row read (column 0) and the action: 1 reloads from the named INI, 2 prints
   * on "FRAMEPRINT". Any exception ends the call with a printed message.
   */
  public void OnManager(LT_interface lti, int act0, int act1) {
  
    // The name is read from row act1, column 0, before the try block, so an exception thrown by
    // this read is not handled by the catch below.
    String newini= lti.getValueRowCol(act1,0);
    
    try {
      switch(act1) {
        case 1: {
          // Old children are cleared before loading; Refresh runs even when the INI is not found,
          // and the catch refreshes again only for action 1.
          lb.Clear();
          Vector v= LBase.g.LoadINI(newini);
          if (v!=null) {
            lb.LoadINI(v); lb.Parse(newini); Setup();
          } else { System.out.println("Remote INI error: not found"); }
          Refresh();
          System.gc();
          } break;
        case 2: {
          if (newini.equals("FRAMEPRINT")) new K_OffPrinter(this, lb.lframe, lb);
          } break;
      }
    } catch(Exception e) {
      System.out.println("Remote INI error: "+e);
      if (act1==1) Refresh();
    }
  }



  public void Kill() {
    lb.Clear();
    lw.ObsUnlinkAll();
    removeAll();
  }


  public void ChangeProperty(int prop) {
    switch(prop) {
      default: {
        return; }
    }
  }


  public void Refresh() {
    repaint();
    lb.RefreshList();
  }


  public void SetGhost(boolean g) {

    // Edit mode is left before ghosting, and the ghost state is passed down to the child list
    // before the panel itself is hidden.
    lw.ghoststate= g; if (lw.editstate) SetEditMode(false);

    lb.SetGhostList(lw.ghoststate);

    setEnabled(!lw.ghoststate);
    setVisible(!lw.ghoststate);

    return;
  }


  public void SetEditMode(boolean e) {

    if (lw.jumpedtset) return;
    lw.SetEditMode(e);
    // Leaving edit mode also ends it for the children, and the child list is ghosted while the
    // panel is in edit mode, so paint can draw dots in place of the children.
    if (!lw.editstate) lb.SetEditList(false);
    lb.SetGhostList(lw.editstate);
    
    Refresh();

    return;
  }


  public void paint(Graphics g) {
    if (lw.editstate) lw.paintDots(g);
    else super.paint(g);
  }


  public void OnEditObject(LWidgetinterface w, int x, int y) {
    
    System.out.println("POPUP");
    
	// A popup is raised only for a widget that has both editmenu and editid; they are passed in
	// that order as the popup arguments.
	if (w == null || w.GetLWidget().editid == null || w.GetLWidget().editmenu == null) return;
	  
	String[]  arg= new String[2];
	arg[0]= w.GetLWidget().editmenu;
	arg[1]= w.GetLWidget().editid;

    LBase.g.CallPopup(this, x, y, lw.lb, arg, null);

  }
  
}
