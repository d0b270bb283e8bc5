package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * examples/web/actions.lni on a live session with the gate stand-in: each button of the screen
 * writes a field of REC CMD, and the ACTION sourcing that field fires its DO lines.
 */
class ActionScreenTest
{
	static Lambda l;
	static LBase lb;
	static PipedOutputStream console = new PipedOutputStream();
	static ByteArrayOutputStream seen = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception
	{
		PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) { out.write(b); synchronized (seen) { seen.write(b); } }
		}, true));
		System.setIn(new PipedInputStream(console));
		l = LambdaStartTest.start("examples/gate/tags.txt", true,
				Files.readString(new File("examples/actions.par").toPath()).split("chi_port=8160\n")[1]);
		lb = l.lb;
		waitFor(() -> cell("VALS", 1, 2).equals("12.5"));
	}

	static String cell(String table, int row, int col)
	{
		return ((LT_interface) lb.repo.get(table)).getValueRowCol(row, col);
	}

	/** What a button of the screen does: STORE into a field of a local table. */
	static void press(String table, int field, String value)
	{
		lb.g.CallStore(lb, new String[] { "LOC:" + table + "[" + field + "]", value });
	}

	static void waitFor(BooleanSupplier ok) throws InterruptedException
	{
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean());
	}

	static boolean said(String text)
	{
		synchronized (seen)
		{
			return seen.toString().contains(text);
		}
	}

	static <T extends Window> T window(Class<T> type) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) return type.cast(w);
		return fail("no " + type.getSimpleName() + " shown");
	}

	@Test
	void verbsOnTablesAndPlaceholders() throws Exception
	{
		press("CMD", 4, "T");
		waitFor(() -> cell("OUT", 2, 0).equals(new SimpleDateFormat("yyyyMMdd").format(new Date())));
		for (String s : new String[] { "+1", "+2", "+2" })
		{
			press("CMD", 12, "UP");
			waitFor(() -> cell("CNT", 1, 0).equals(s));
		}
		// the third UP changes nothing, so no value shows that its thread has run; DOWN runs on
		// a thread of its own and must come after it
		Thread.sleep(500);
		press("CMD", 15, "DOWN");
		waitFor(() -> cell("CNT", 1, 0).equals("+1"));
		// CONFIRM answered No leaves the field, Yes stores $VALUE$
		press("CMD", 13, "yes");
		G_Confirm c = window(G_Confirm.class);
		c.actionPerformed(new ActionEvent(c.CANCbutton, 0, ""));
		Thread.sleep(500);
		assertNotEquals("yes", cell("OUT", 2, 0));
		press("CMD", 13, "yes");
		G_Confirm c2 = window(G_Confirm.class);
		c2.actionPerformed(new ActionEvent(c2.OKbutton, 0, ""));
		waitFor(() -> cell("OUT", 2, 0).equals("yes"));
		press("CMD", 11, "L");
		waitFor(() -> lb.g.ObtainTAG("DEMO").getRowCount() == 1);
	}

	@Test
	void framesDialogsAndTheManager() throws Exception
	{
		// preloaded by inipreload before any of them opens
		assertNotNull(lb.g.inh.get("dialog.lni"));
		press("CMD", 2, "F");
		waitFor(() -> lb.g.lfh.get("child.lni") != null);
		LFrame child = (LFrame) lb.g.lfh.get("child.lni");
		assertEquals("pump1", ((LLabel) child.getComponent(0)).text);
		press("MGR", 1, "child2.lni");
		waitFor(() -> child.getTitle().equals("Child reloaded"));
		press("MGR", 1, "child.lni");
		waitFor(() -> child.getTitle().equals("Child frame"));
		// closed by its window: ONCLOSE sends a meta record
		child.dispatchEvent(new java.awt.event.WindowEvent(child, java.awt.event.WindowEvent.WINDOW_CLOSING));
		waitFor(() -> !child.isDisplayable() && said("Gate: guest sent \"META#CLOSED\";[ALIVE];child"));
		press("CMD", 2, "F");
		waitFor(() -> lb.g.lfh.get("child.lni") != null);
		LFrame again = (LFrame) lb.g.lfh.get("child.lni");
		again.lb.g.CallStore(again.lb, new String[] { "LOC:A_CLOSE", "go" });
		waitFor(() -> !again.isDisplayable() && lb.g.lfh.get("child.lni") == null);
		press("CMD", 3, "D");
		LDialog d = window(LDialog.class);
		waitFor(() -> cell("OUT", 2, 0).equals("dialog"));
		d.lb.g.CallStore(d.lb, new String[] { "LOC:D_CLOSE", "go" });
		waitFor(() -> !d.isDisplayable());
	}

	@Test
	void recordsAndMetaRecordsReachTheGate() throws Exception
	{
		press("CMD", 1, "F");
		waitFor(() -> said("Gate: guest sent \"META#FILTER\";[ALIVE];DEMO;NAME=pump1"));
		File f = File.createTempFile("buff", ".txt");
		Files.writeString(f.toPath(), "attached");
		press("CMD", 6, "S");
		FileDialog fd = window(FileDialog.class);
		fd.setDirectory(f.getParent() + File.separator);
		fd.setFile(f.getName());
		fd.setVisible(false);
		waitFor(() -> said("Gate: DEMO brings a buffer of 8 bytes") && said("Gate: set DEMO pump1;"));
		waitFor(() -> said("Gate: META#NOTE brings a buffer of 8 bytes"));
	}

	static boolean clipPlaying()
	{
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("Direct Clip") && t.getState() == Thread.State.RUNNABLE);
	}

	/** The newest PDF of the PDF printer whose name starts with the job name, after a time. */
	static File pdf(String job, long after)
	{
		File[] f = new File(System.getProperty("user.home"), "PDF").listFiles((d, n) -> n.startsWith(job));
		File last = null;
		for (int i = 0; f != null && i < f.length; i++)
			if (f[i].lastModified() >= after && (last == null || f[i].lastModified() > last.lastModified())) last = f[i];
		return last;
	}

	static int pages(File pdf) throws Exception
	{
		return new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").split("/Type */Page[^s]", -1).length - 1;
	}

	@Test
	void soundsProgramsAndPrinting() throws Exception
	{
		// SOUND SIREN loops its clip on LOOP only for an alarm level above 50
		console.write("ALARM a1;20;LOOP\n".getBytes());
		console.flush();
		Thread.sleep(1500);
		assertFalse(clipPlaying());
		console.write("ALARM a1;80;LOOP\n".getBytes());
		console.flush();
		waitFor(ActionScreenTest::clipPlaying);
		console.write("ALARM a1;80;STOP\n".getBytes());
		console.flush();
		waitFor(() -> !clipPlaying());

		File made = new File("/tmp/lambda-exec-pump1");
		made.delete();
		press("CMD", 8, "E");
		waitFor(made::exists);

		long t0 = System.currentTimeMillis() / 1000 * 1000;
		press("PRT", 1, "START");
		waitFor(() -> cell("PRT", 4, 0).equals("END"));
		assertEquals("2", cell("PRT", 3, 0));
		waitFor(() -> pdf("Lambda_PRT", t0) != null);
		Thread.sleep(500);
		assertEquals(2, pages(pdf("Lambda_PRT", t0)));

		press("CMD", 2, "F");
		waitFor(() -> lb.g.lfh.get("child.lni") != null);
		// each press of "Print child" prints the frame (a second apart, so the PDFs' times tell them apart)
		for (int i = 0; i < 2; i++)
		{
			Thread.sleep(1000);
			long t1 = System.currentTimeMillis() / 1000 * 1000;
			press("MGR", 2, "FRAMEPRINT");
			javax.swing.JDialog d = window(javax.swing.JDialog.class);
			javax.swing.SwingUtilities.invokeAndWait(() -> click(d, "Print"));
			waitFor(() -> pdf("Print_Lambda_Frame", t1) != null);
		}
	}

	/** report.lni's PRINTREPORT: jobs of PAGEBLOCK pages; SUSPEND, RESUME, STOP while its print thread is held at page 5. */
	@Test
	void reportJobsSuspendResumeStop() throws Exception
	{
		LT_interface rpt = (LT_interface) lb.repo.get("RPT");
		((java.util.Observable) rpt).addObserver((o, a) -> {
			if (((int[]) a)[1] == 2 && rpt.getValueRowCol(2, 1).equals("5"))
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
		});
		press("CMD", 16, "R");
		waitFor(() -> lb.g.lfh.get("report.lni") != null);
		long t0 = System.currentTimeMillis() / 1000 * 1000;
		press("RPT", 1, "START");
		waitFor(() -> cell("RPT", 2, 0).equals("5"));
		press("RPT", 1, "SUSPEND");
		Thread.sleep(1500);
		assertEquals("5", cell("RPT", 2, 0));
		assertEquals("SUSPEND", cell("RPT", 4, 0));
		press("RPT", 1, "RESUME");
		waitFor(() -> cell("RPT", 4, 0).equals("END") && pdf("Lambda_PRT_2", t0) != null);
		assertEquals(20, pages(pdf("Lambda_PRT_1", t0)));
		press("RPT", 1, "START");
		waitFor(() -> cell("RPT", 2, 0).equals("5"));
		press("RPT", 1, "STOP");
		Thread.sleep(1500);
		assertEquals("5", cell("RPT", 2, 0));
		assertEquals("STOP", cell("RPT", 4, 0));
		lb.g.CallStore(lb, new String[] { "LOC:R_CLOSE", "go" });
		waitFor(() -> lb.g.lfh.get("report.lni") == null);
	}

	@Test
	void aReportEndsWithItsFrame() throws Exception
	{
		press("CMD", 16, "R");
		waitFor(() -> lb.g.lfh.get("report.lni") != null);
		// STOP before any START
		press("RPT", 1, "STOP");
		assertEquals("STOP", cell("RPT", 4, 0));
		lb.g.CallStore(lb, new String[] { "LOC:R_CLOSE", "go" });
		waitFor(() -> lb.g.lfh.get("report.lni") == null);
		press("CMD", 16, "R");
		waitFor(() -> cell("RPT", 4, 0).equals("WAITING"));
		lb.g.CallStore(lb, new String[] { "LOC:R_CLOSE", "go" });
		waitFor(() -> lb.g.lfh.get("report.lni") == null);
		press("RPT", 1, "START");
		Thread.sleep(1000);
		assertEquals("WAITING", cell("RPT", 4, 0));
		// no report took the command
		press("RPT", 1, "-");
	}

	static void click(java.awt.Container c, String text)
	{
		for (java.awt.Component k : c.getComponents())
			if (k instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) k).getText()))
				((javax.swing.JButton) k).doClick();
			else if (k instanceof java.awt.Container) click((java.awt.Container) k, text);
	}
}
