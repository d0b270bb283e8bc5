package cost.lambda;

import java.awt.Graphics;

// element that relays description and execution to its referenced object

public class O_Place extends O_Object {

 public void SpecDescription(Graphics g,int x,int y,int w,int h) {
	 // Without a referenced object, description and execution do nothing.
	 if (refobjpnt!=null) refobjpnt.RelaySpecDescription(this,g,x,y,w,h);
 }
 
 public void SpecRecalcBounds() {
 }

 public void StdExecute(int act,String[] par,int plcount,int caller) {
	 if (refobjpnt!=null) refobjpnt.RelayStdExecute(this,act,par,plcount,caller);
 }

}
