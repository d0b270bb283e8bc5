package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cost.util.RAclientTest;

/** examples/web/video.lni: the grid's VIDEO/LRACMD and its popup's OPENVIDEO/LRACMD/RACMD reach the agent. */
class LambdaVideoTest
{
	@TempDir
	File agent;

	final ByteArrayOutputStream seen = new ByteArrayOutputStream();

	/** Waits for the agent stand-in to print the request. */
	void expect(String request) throws Exception
	{
		for (int i = 0; i < 100 && !seen.toString().contains("RA agent: " + request); i++)
			Thread.sleep(50);
		assertTrue(seen.toString().contains("RA agent: " + request), request);
	}

	@Test
	void videoCommandsReachTheAgent() throws Exception
	{
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b)
			{
				out.write(b);
				seen.write(b);
			}
		}, true));
		String ra = "127.0.0.1:" + RAclientTest.startAgent(agent, null);
		Lambda l = LambdaStartTest.start("con_mode=O\ncon_type=c\nini_file=video.lni\nmvclient=" + ra + "\nextra1=" + ra + "\n");
		LGrid grid = (LGrid) l.lf.getComponent(1);
		grid.ActionRelay("VIDEO", new String[] { "GRID", "100", "100", "LOC:cams", "$1$", "LIV", "-", "5" }, 2, 1);
		expect("POPUP cam1 02 - LIV");
		grid.ActionRelay("LRACMD", new String[] { "SETVIEW", "$2$" }, 2, 1);
		expect("PING");
		expect("SETVIEW 7");
		G_Popup menu = new G_Popup(l.lb.g, l.lf.lb, "LOC:vmenu");
		grid.add(menu);
		menu.Start(grid, 10, 10);
		for (String item : new String[] { "Set view 2", "Agent command", "Other agent", "Snapshot camera 3" })
			menu.actionPerformed(new ActionEvent(menu, 0, item));
		expect("SETVIEW 2");
		expect("SETVIEW 4");
		expect("SETVIEW 5");
		boolean snap = false;
		for (Frame f : Frame.getFrames())
			snap |= f.getTitle().equals("SnapViewer - cam1_03") && f.isShowing();
		assertTrue(snap);
		l.lf.dispose();
	}
}
