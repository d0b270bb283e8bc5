package cost.lambda;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;

/**
 * Only one tooltip exists at a time. Display replaces the current one, and a null text only hides
 * it. It is shown after one second if wait is set, and closed five seconds later.
 */
public class G_ToolTip extends Window implements Runnable {

	static G_ToolTip tti = null;
	static FontMetrics fm = null;
	static Font font = new Font("Dialog", Font.PLAIN, 12);
	static Color bcol = new Color(255, 255, 192);

	String text = null;

	Thread thr = null;
	
	boolean waiting = false;
	boolean alive = false;
	
	static void Display(boolean wait, Window parent, int x, int y, String txt)
			throws Throwable {
		if (tti != null) {
			G_ToolTip tt = tti;
			Dispose();
		}
		if (txt == null)
			return;
		tti = new G_ToolTip(parent,wait);
		tti.text = txt;
		tti.setLocation(x, y);
		tti.setFont(font);
		tti.setBackground(bcol);
		// Until the first paint measures the font, the width is estimated at 8 pixels per
		// character.
		if (fm == null)
			tti.setSize(txt.length() << 3, 18);
		else
			tti.setSize(fm.stringWidth(txt) + 6, 18);
		tti.thr = new Thread(tti);
		tti.thr.start();
	}

	G_ToolTip(Window parent, boolean wait) {
		super(parent);
		waiting = wait;
		alive = true;
	}

	public void run() {
		if (waiting) {
			try {
				Thread.sleep(1000);
			} catch (Exception intee) {
			}
		}
		// Checked under the lock so that a Dispose during the delay prevents showing.
		synchronized (this) {
			if (alive)
				show();
		}
		try {
			Thread.sleep(5000);
		} catch (Exception intee) {
		}
		synchronized (this) {
			if (alive) {
				dispose();
				alive = false;
			}
		}
		if (tti == this)
			tti = null;
	}

	static void Dispose() {
		if (tti == null)
			return;
		try {
			synchronized (tti) {
				tti.waiting = false;
				if (!tti.alive)
					return;
				tti.dispose();
				tti.alive = false;
				tti = null;
			}
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (fm == null)
			fm = g.getFontMetrics();
		Dimension d = getSize();
		g.setColor(Color.black);
		g.drawRect(0, 0, d.width - 1, d.height - 1);
		g.drawString(text, 2, 14);
	}
}
