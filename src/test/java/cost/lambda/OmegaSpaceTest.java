package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * examples/web/omega.lni logged in to the gate stand-in: the OMEGASPACE canvas with its omega
 * objects, their REC bindings, the CONTROL record, clicks and a layout edit reaching the gate.
 */
class OmegaSpaceTest
{
	/** What the gate stand-in (in this JVM) printed. */
	static final StringBuffer gateOut = new StringBuffer();

	/** What the gate stand-in's console reads. */
	static java.io.InputStream console = new ByteArrayInputStream(new byte[0]);

	/** Starts the gate stand-in with a tag file and Lambda logged in on it, opening a screen. */
	static Lambda start(String tags, String lni) throws Exception
	{
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b)
			{
				gateOut.append((char) b);
				out.write(b);
			}
		}, true));
		System.setIn(console);
		return LambdaStartTest.start(tags, true, "con_mode=F\ncon_type=s\nusername=guest\npassword=guest\nini_file=" + lni + "\n");
	}

	static void waitFor(BooleanSupplier b) throws InterruptedException
	{
		for (int i = 0; i < 100 && !b.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	static MouseEvent mouse(OmegaSpace os, int id, int x, int y, int mods)
	{
		return new MouseEvent(os, id, System.currentTimeMillis(), mods, x, y, 1, false);
	}

	/** Clicks a button of the screen with the mouse, half a second after the last click. */
	static void press(Lambda l, String text) throws Exception
	{
		for (java.awt.Component c : l.lf.getComponents())
			if (c instanceof LButton && ((LButton) c).text[0].equals(text))
			{
				java.awt.Point p = c.getLocationOnScreen();
				java.awt.Robot r = new java.awt.Robot();
				Thread.sleep(500);
				r.mouseMove(p.x + 10, p.y + 10);
				r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				r.waitForIdle();
			}
	}

	@Test
	void canvasObjectsBindingsControlAndLayoutEdit() throws Exception
	{
		Lambda l = start("examples/gate/omega-tags.txt", "omega.lni");
		OmegaSpace os = (OmegaSpace) l.lf.getComponent(0);
		Class<?>[] kinds = { O_Column.class, O_Column.class, O_Bitmap.class, O_Polygon.class, O_Polyline.class,
				O_Plot.class, O_Label.class, O_CGraph.class, O_ImageSet.class, O_Place.class, O_Place.class,
				O_Place.class };
		assertEquals(kinds.length, os.oggetti.length);
		for (int i = 0; i < kinds.length; i++)
			assertEquals(kinds[i], os.oggetti[i].getClass());
		O_Plot plot = (O_Plot) os.oggetti[5];
		assertTrue(plot.plt.length > 10);
		O_CGraph chart = (O_CGraph) os.oggetti[7];
		waitFor(() -> chart.rows.size() == 3);

		// REC cells bound to a label count fields from 1, and the label follows them
		O_Label lab = (O_Label) os.oggetti[6];
		assertEquals("bound text", lab.text);
		assertEquals(120, lab.pos[0]);
		LT_interface bind = (LT_interface) l.lb.repo.get("BIND");
		bind.setValueRowCol(2, 0, "200");
		bind.setValueRowCol(1, 0, "moved");
		assertEquals(200, lab.pos[0]);
		assertEquals("moved", lab.text);

		// CONTROL row 1 zooms, rows 5 and 6 follow the mouse
		LT_interface ctrl = (LT_interface) l.lb.repo.get("CTRL");
		ctrl.setValueRowCol(1, 0, "2");
		assertEquals(2.0, os.zoom);
		assertEquals(400, lab.pos[0]);
		ctrl.setValueRowCol(1, 0, "1");
		os.dispatchEvent(mouse(os, MouseEvent.MOUSE_MOVED, 37, 222, 0));
		assertEquals("37", ctrl.getValueRowCol(5, 0));
		// row 8 (the Snapshot button's value, stored again on each press) clones the canvas each time, and each
		// clone gets the canvas's picture; Print right after a Snapshot prints one too
		press(l, "Snapshot");
		press(l, "Snapshot");
		waitFor(() -> os.cfc.size() == 2);
		assertNotSame(((K_CloneFrame) os.cfc.get(0)).img, ((K_CloneFrame) os.cfc.get(1)).img);
		long t0 = System.currentTimeMillis() / 1000 * 1000;
		press(l, "Snapshot");
		press(l, "Print");
		javax.swing.JDialog d = ActionScreenTest.window(javax.swing.JDialog.class);
		javax.swing.SwingUtilities.invokeAndWait(() -> ActionScreenTest.click(d, "Print"));
		waitFor(() -> ActionScreenTest.pdf("Print_Lambda_Frame", t0) != null);
		for (Object f : os.cfc.toArray())
		{
			assertNotNull(((K_CloneFrame) f).img);
			((java.awt.Frame) f).dispose();
		}

		// a click on a bar of the chart (an O3 object) runs its ONCLICK
		java.awt.Rectangle bar = chart.bound;
		os.dispatchEvent(mouse(os, MouseEvent.MOUSE_RELEASED, bar.x + 2, bar.y + bar.height - 2,
				InputEvent.BUTTON1_MASK));
		assertEquals("chart clicked", bind.getValueRowCol(1, 0));

		// a chart with no rows has nothing under the mouse
		chart.rows.removeAllElements();
		chart.SpecRecalcBounds();
		os.dispatchEvent(mouse(os, MouseEvent.MOUSE_MOVED, 60, 300, 0));

		// CTRL-drag of the first column sends MODFIRST with its new place to the gate
		O_Object col = os.oggetti[0];
		os.dispatchEvent(mouse(os, MouseEvent.MOUSE_PRESSED, 30, 90, InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK));
		os.dispatchEvent(mouse(os, MouseEvent.MOUSE_DRAGGED, 80, 190, InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK));
		assertEquals(70, col.pos[0]);
		Thread.sleep(300);
		os.efeeder.FlushAndStop();
		waitFor(() -> gateOut.indexOf("MODFIRST;COL1;:LOCATE 70.0,220.0,0.0") >= 0);
		l.lf.dispose();
	}

}
