package cost.lambda;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws a bitmap with its lower-left corner at pos and asks for a repaint once the image has fully
 * loaded.
 */
public class O_Bitmap extends O_Object implements ImageObserver {
	public String imgname;	// filename of bitmap file
	public Image img;		// java object content of bitmap file
	private boolean keepratio = false;
	public O_Bitmap() { imgname = null; img = null; }
	@Override
    public void SpecDescription(Graphics g, int x, int y, int w, int h) { }
	@Override
	public void Spec2DPaint(Graphics g) {
		if (visible && img != null) {
			// A size of 0 by 0 means use the image's own size once it is known. The bounds are
			// recomputed because dim has just changed.
			if (dim[0] == 0 && dim[1] == 0) {
				int iw = img.getWidth(this), ih = img.getHeight(this);
				if (iw >= 0 && ih >= 0) { dim[0] = iw; dim[1] = ih; this.RecalcBounds(); }
			}
			g.drawImage(img, pos[0], pos[1] - dim[1], dim[0], dim[1], this);
		}
	}
	// add specific parametr interpretation
	@Override
	public boolean SpecParam(String par, String val) {
		if (par.equals("FILE")) {
			imgname = val;
			try { img = os.lb.g.LoadImage(imgname); } catch (Exception e) { e.printStackTrace(); }
		} else if (par.equals("ASPECT")) {
			if (val.equals("KEEP")) keepratio = true; // keep - does nothing at the moment
		} else return false;
		return true;
	}
    @Override
	public boolean imageUpdate(Image i, int flags, int x, int y, int cx, int cy) {
		// Returning false once ALLBITS arrives stops further notifications. Returning true keeps
		// them coming while loading.
		if ((flags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS)
		{ os.repaint(os.refspeed); return false; } else return true;
	}
}
