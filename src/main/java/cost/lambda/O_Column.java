/*
 * Draws one bar whose bottom-left corner is pos, with width dim[0] and height dim[1], flat in 2D
 * or with a six-point slanted side of depth dim[2] in 3D. Position and size changes rebuild that
 * side outline through UpdatePosDim. Bounds then come from the outline in 3D or from RecalcBounds
 * in 2D.
 */
package cost.lambda;

import java.awt.Graphics;
import java.awt.Polygon;

public class O_Column extends O_Object {

	
	/**
	 * The 3D branch reads shape, so UpdatePosDim must run first, as SpecDressUp ensures.
	 */
	@Override
	public void SpecRecalcBounds() {
		if (dims==2) RecalcBounds(); else RecalcBounds(this.shape);
	}
	
	
	/**
	 * Points go front-left foot, front-left top, back-left top (half the depth right, a quarter
	 * up), back-right top, back-right foot, front-right foot. A new Polygon is made so its cached
	 * bounds match the new points. In 2D the shape is left as it was.
	 */
	public void UpdatePosDim() {	// rebuild the column shape polygon
		if (dims>2) {
			if (shape==null) { shape = new Polygon(); shape.npoints = 6;
				shape.xpoints = new int [shape.npoints]; shape.ypoints = new int [shape.npoints]; }
			shape.xpoints[0] = pos[0]; shape.ypoints[0] = pos[1];
			shape.xpoints[1] = pos[0]; shape.ypoints[1] = pos[1]-dim[1];
			shape.xpoints[2] = pos[0]+(dim[2]>>1); shape.ypoints[2] = shape.ypoints[1]-(dim[2]>>2);
			shape.xpoints[3] = shape.xpoints[2]+dim[0]; shape.ypoints[3] = shape.ypoints[2];
			shape.xpoints[4] = shape.xpoints[3]; shape.ypoints[4] = shape.ypoints[3]+dim[1];
			shape.xpoints[5] = pos[0]+dim[0]; shape.ypoints[5] = pos[1];
			shape = new Polygon(shape.xpoints, shape.ypoints, shape.npoints);
		}
	}
	
	
	@Override
	public void SpecUpdatePos() { UpdatePosDim(); }
	
	@Override
	public void SpecUpdateDim() { UpdatePosDim(); }
	
	
	@Override
	public void Spec2DPaint(Graphics g) {
		if (visible) {
			// 2D fills with color[2] and bevels with color[1]; the 3D branch swaps the roles,
			// filling with color[1] and edging with color[2].
			if (dims==2) {	// simple rectangle based version
				g.setColor(color[2]); g.fillRect(pos[0], pos[1]-dim[1], dim[0], dim[1]);
				g.setColor(color[1].brighter());
				g.drawLine(pos[0], pos[1]-dim[1], pos[0], pos[1]);
				g.drawLine(pos[0], pos[1]-dim[1], pos[0]+dim[0], pos[1]-dim[1]);
				g.setColor(color[1].darker());
				g.drawLine(pos[0]+dim[0], pos[1], pos[0], pos[1]);
				g.drawLine(pos[0]+dim[0], pos[1], pos[0]+dim[0], pos[1]-dim[1]);
			} else {	// more complex polygon based version
				g.setColor(color[1].darker()); g.fillPolygon(this.shape);
				g.setColor(color[1]); g.fillRect(pos[0], pos[1]-dim[1], dim[0], dim[1]);
				g.setColor(color[2].brighter());
				g.drawLine(pos[0], pos[1]-dim[1], pos[0], pos[1]);
				g.drawLine(pos[0], pos[1]-dim[1], pos[0]+dim[0], pos[1]-dim[1]);
				g.setColor(color[2].darker());
				g.drawLine(pos[0]+dim[0], pos[1], pos[0], pos[1]);
				g.drawLine(pos[0]+dim[0], pos[1], pos[0]+dim[0], pos[1]-dim[1]);
				g.drawLine(shape.xpoints[1], shape.ypoints[1], shape.xpoints[2], shape.ypoints[2]);
				g.drawLine(shape.xpoints[2], shape.ypoints[2], shape.xpoints[3], shape.ypoints[3]);
				g.drawLine(shape.xpoints[3], shape.ypoints[3], shape.xpoints[4], shape.ypoints[4]);
				g.drawLine(shape.xpoints[4], shape.ypoints[4], shape.xpoints[5], shape.ypoints[5]);
				g.drawLine(shape.xpoints[3], shape.ypoints[3], pos[0]+dim[0], shape.ypoints[1]);
			}
		}
	}
	
	@Override
	public void SpecDressUp() { UpdatePosDim(); SpecRecalcBounds(); }
	
	// no specific parameters - always returns FALSE
	@Override
	public boolean SpecParam(String par, String val) { return false; }
}
