/*
 * Draws a text string at its position, measuring its size from the font on the first paint; TEXT
 * may link to a cell through OLinkTo.
 */
package cost.lambda;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class O_Label extends O_Object {
 public String text="";

 public void SpecDescription(java.awt.Graphics g,int x,int y,int w,int h) {
 }

 public void Spec2DPaint(Graphics g) {
  if (visible) { g.setFont(font);
  // A zero size means unmeasured, so a new text gets measured here.
  if (dim[0]==0 && dim[1]==0) { FontMetrics fm=g.getFontMetrics();
   dim[0]=fm.stringWidth(text);
   dim[1]=fm.getHeight();
   RecalcBounds();
  }
  g.setColor(color[1]); g.drawString(text,pos[0],pos[1]);
  }
  return;
 }

 // A linked TEXT follows its cell; the size is measured again on the next paint.
 public boolean SpecRecalculate(Object change) {
  Object[] chs=(Object[])change;
  // Compared by reference, so only a change carrying this exact String object applies.
  if (chs[0]!=text) return false;
  text=(String)chs[1]; dim[0]=dim[1]=0;
  return true;
 }

 public boolean SpecParam(String key, String val) {
	 if (key.equals("TEXT")) {
		 if (val.startsWith("LOC:") || val.startsWith("GLB:")) {
			 text=(String)(OLinkTo(0,val));
		 } else text=val;
		 return true;
	 }
	 return false;
 }

}
