package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static cost.lambda.WidgetScreenTest.widget;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.PixelGrabber;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.Test;

/**
 * examples/web/widgets4.lni logged in live against the gate stand-in: a STREAMIMAGE drawing the
 * camera tiles the gate's console sends (CAMERA), in each coding, next to a LIST of the same tag.
 */
class WidgetScreen4Test
{
	static PipedOutputStream console;

	static void type(String line) throws Exception
	{
		console.write((line + "\n").getBytes());
		console.flush();
	}

	@Test
	void streamImageDrawsTheTilesOfEachCoding() throws Exception
	{
		console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		Lambda l = WidgetScreenTest.startLive("widgets4.lni");
		LList rows = widget(0);
		LStreamImage cam = widget(1);
		TAGData tag = LBase.g.ObtainTAG("CAM");
		waitFor(() -> tag.atemp != null);
		// snap1.bmp: a white square (top left) on steel blue
		for (String coding : new String[] { "Y544HK", "JPG444:90", "JPG420:80" })
		{
			type("CAMERA CAM cam1 " + coding + " 0 1 examples/snap/cam_1/snap1.bmp");
			waitFor(() -> rows.getItemCount() == 302 && cam.times != null && pixel(cam, 300, 200) != pixel(cam, 100, 100));
			waitFor(() -> pixel(cam, 100, 100) > 0xf0f0f0 && Math.abs((pixel(cam, 300, 200) & 255) - 0xb4) < 20);
			cam.times = null;
		}
		// a removed row and a flush bring no tile; the widgets linked before it still follow
		type("-CAM cam1;TIME");
		waitFor(() -> rows.getItemCount() == 301);
		type("FLUSH CAM");
		waitFor(() -> rows.getItemCount() == 0);
		l.lf.dispose();
	}

	@Test
	void robotEscapeIsPressedOnceAndReleased() throws Exception
	{
		java.awt.Frame f = new java.awt.Frame();
		java.awt.TextField t = new java.awt.TextField(10);
		int[] n = new int[2];
		t.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent e) { n[0]++; }
			public void keyReleased(java.awt.event.KeyEvent e) { n[1]++; }
		});
		f.add(t);
		f.setSize(200, 80);
		f.setVisible(true);
		waitFor(() -> { t.requestFocus(); return t.isFocusOwner(); });
		// G_Popup closes itself with the robot's Escape; a key left down repeats for ever
		new G_Robot().ExecNow(G_Robot.SEND_ESCAPE);
		waitFor(() -> n[1] == 1);
		Thread.sleep(1000);
		assertEquals(1, n[0]);
		f.dispose();
	}

	static int pixel(LStreamImage cam, int x, int y)
	{
		int[] p = new int[1];
		try
		{
			new PixelGrabber(cam.img, x, y, 1, 1, p, 0, 1).grabPixels();
		}
		catch (InterruptedException e)
		{
		}
		return p[0] & 0xffffff;
	}
}
