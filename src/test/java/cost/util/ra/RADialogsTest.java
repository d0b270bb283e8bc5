package cost.util.ra;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cost.util.RAclientTest;

/** The RA file dialogs against the RA agent stand-in: browse, upload a tree, download a tree. */
class RADialogsTest
{
	@TempDir
	File agent;
	@TempDir
	File local;

	static void write(File f, String s) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	static String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}

	/** Waits until the dialog asks (its buttons are shown under its lock, then it waits), then presses b. */
	static void answer(java.awt.Dialog d, java.util.function.BooleanSupplier asking, java.awt.Button b) throws Exception
	{
		while (!asking.getAsBoolean() || !b.isVisible())
			Thread.sleep(20);
		synchronized (d)
		{
			((java.awt.event.ActionListener) d).actionPerformed(new ActionEvent(b, 0, ""));
		}
	}

	@Test
	void choiceDialogBrowsesAndReturnsTheSelection() throws Exception
	{
		write(new File(agent, "docs/readme.txt"), "r");
		RAChoiceFileDialog d = new RAChoiceFileDialog(new Frame(), null);
		d.setRAHost("127.0.0.1:" + RAclientTest.startAgent(agent, null), null);
		CompletableFuture<String[]> r = CompletableFuture.supplyAsync(d::GetFiles);
		while (d.getComponentCount() < 3)
			Thread.sleep(20);
		Component el = ((java.awt.Container) ((ScrollPane) d.getComponent(1)).getComponent(0)).getComponent(0); // ScrollPane wraps it in a Panel
		((MouseListener) el).mouseClicked(new MouseEvent(el, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 10, 10, 2, false));
		assertEquals("/docs/", d.where.getText());
		((MouseListener) el).mouseClicked(new MouseEvent(el, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 10, 10, 1, false));
		d.actionPerformed(new ActionEvent(d.bok, 0, ""));
		assertArrayEquals(new String[] { "/docs/readme.txt" }, r.get());
	}

	@Test
	void uploadsATreeAskingBeforeOverwriting() throws Exception
	{
		write(new File(local, "tree/a.txt"), "new a");
		write(new File(local, "tree/sub/b.txt"), "b");
		write(new File(agent, "up/tree/a.txt"), "old a");
		FTLocalToRADialog d = new FTLocalToRADialog(new Frame());
		d.setRAHost("127.0.0.1:" + RAclientTest.startAgent(agent, null), null);
		d.testFileX();
		CompletableFuture<Void> no = CompletableFuture.runAsync(() -> {
			try
			{
				answer(d, () -> d.reqpending, d.bno);
			}
			catch (Exception e)
			{
			}
		});
		d.DoTrans("/up/", new File[] { new File(local, "tree") });
		no.get();
		assertEquals("old a", read(new File(agent, "up/tree/a.txt")));
		assertEquals("b", read(new File(agent, "up/tree/sub/b.txt")));
		assertEquals(new File(local, "tree/sub/b.txt").lastModified(), new File(agent, "up/tree/sub/b.txt").lastModified());
	}

	@Test
	void downloadsATreeAppendingWhenAnswered() throws Exception
	{
		write(new File(agent, "docs/a.txt"), "a");
		write(new File(agent, "docs/sub/b.txt"), "b");
		write(new File(local, "docs/a.txt"), "old ");
		FTRAToLocalDialog d = new FTRAToLocalDialog(new Frame());
		d.setRAHost("127.0.0.1:" + RAclientTest.startAgent(agent, null), null);
		CompletableFuture<Void> yes = CompletableFuture.runAsync(() -> {
			try
			{
				answer(d, () -> d.reqpending, d.byes);
			}
			catch (Exception e)
			{
			}
		});
		d.DoTrans("/docs/", local);
		yes.get();
		assertEquals("old a", read(new File(local, "docs/a.txt")));
		assertEquals("b", read(new File(local, "docs/sub/b.txt")));
	}
}
