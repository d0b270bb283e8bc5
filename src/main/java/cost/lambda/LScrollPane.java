/*
 * Wraps one slave component in an AWT scroll pane whose scrollbars appear as needed, and forwards
 * most widget and base calls to that slave. The slave must implement both LBaseinterface and
 * LWidgetinterface. Init has the slave initialise itself and arms a one-shot flag, so the next
 * doLayout scrolls to init_x, init_y. Recalc and Recenter move the view after a zoom or to centre
 * a point.
 */
package cost.lambda;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.ScrollPane;

public class LScrollPane extends ScrollPane implements LBaseinterface, LWidgetinterface {

public LBase lb=null;
public LWidget lw=null;

/**
 * Scroll position applied once, on the first layout after Init; these fields are public and are
 * not set in this class.
 */
public int init_x=0;
public int init_y=0;
public boolean init_pos_flag;

LBaseinterface lbi;
LWidgetinterface lwi;

/**
 * The slave is cast to both interfaces before it is added, so a slave lacking either one fails
 * here with a ClassCastException.
 */
public LScrollPane( Object slave ) {
super( ScrollPane.SCROLLBARS_AS_NEEDED );

init_pos_flag=false;
lbi=(LBaseinterface)slave;
lwi=(LWidgetinterface)slave;

lb=lbi.GetLBase();

lw=lwi.GetLWidget();


add((Component)slave);
}

public void SetBase( LBase base ) { 
}

/**
 * Keeps the content point at the viewport centre fixed when the content is scaled by ratio, and
 * clamps the result at zero. Example: position x 100 with viewport width 200 (half 100) and ratio
 * 2 gives 2*(100+100)-100 = 300.
 */
public void Recalc(double ratio) {
Point p=getScrollPosition();
Dimension d=getViewportSize();
double rx,ry,hw,hh;
rx=p.x;
ry=p.y;
hw=(d.width  >> 1);
hh=(d.height >> 1);
setScrollPosition(
(int)Math.round(Math.max(ratio*(rx+hw)-hw,0)),
(int)Math.round(Math.max(ratio*(ry+hh)-hh,0)));
validate();
}



/**
* Recenter an absolute point at the center of the visible area.
*/
public void Recenter(double ax, double ay) {
Dimension d=getViewportSize();
double hw,hh;
hw=(d.width  >> 1);
hh=(d.height >> 1);
// Example: a 400x300 viewport centred on (500,200) scrolls to (300,50); an odd width rounds its
// half down, since 401>>1 is 200.
setScrollPosition((int)Math.round(ax-hw),
(int)Math.round(ay-hh));
validate();
}


public LWidget GetLWidget() { return lw; }

public void Init() { 
lwi.Init();

init_pos_flag=true;
}

public void doLayout() {
super.doLayout();

if (init_pos_flag) {
// The flag is cleared before scrolling, so a layout caused by setScrollPosition or validate does
// not apply the start position again.
init_pos_flag=false;
setScrollPosition(init_x,init_y);
validate();
}

}

public boolean ParseParam(String param,String val,int x,int y) {
if (param.equals("LOCATE")) {
int[] p=LBase.GetIntegers(val);
setLocation(p[0]+x,p[1]+y);
return true;
}
else {
if (param.equals("SIZE")) {
int[] p=LBase.GetIntegers(val);
// USA I PARAMETRI DI LWIDGET
lw.width=p[0];
lw.height=p[1];
setSize(p[0],p[1]);
return true;
}
else {
return lwi.ParseParam(param,val,x,y);
}}
}

public void OnUpdate(LT_interface lti,int row,int col) {
lwi.OnUpdate(lti,row,col);
}

public void OnAction(int id,String command,int when,int modify) {
lwi.OnAction(id,command,when,modify);
}

public LBase GetLBase() { return lb; }

public void Setup() { lbi.Setup(); }

public void ChangeProperty(int property) {
switch (property){
default: 
break;
}}

public void OnManager(LT_interface mediator, int obsind, int msgind) { lbi.OnManager( mediator, obsind,  msgind); }
public void OnEditObject(LWidgetinterface wi, int xmouse, int ymouse) { lbi.OnEditObject( wi,  xmouse,  ymouse); }

public void Kill() { lwi.Kill(); }
public void Refresh() { lwi.Refresh(); }

/**
 * The offsets are the current scroll position, that is, how far the content is shifted from its
 * origin.
 */
public int GetOffsetX() { Point p=getScrollPosition(); return p.x; }
public int GetOffsetY() { Point p=getScrollPosition(); return p.y; }

public void SetGhost(boolean host) { System.out.println("MISSING METHOD"); }
public void SetEditMode(boolean emod) { System.out.println("MISSING METHOD"); }

}
