package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.AppletHost;

/** LApplet in the applet host, logged in by itself against the gate stand-in with tag data. */
class LAppletStartTest
{
	interface Main
	{
		void run() throws Exception;
	}

	/** Runs a stand-in's main on a daemon thread. */
	static void serve(Main m) throws Exception
	{
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Thread t = new Thread(() -> {
			try
			{
				m.run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(300);
	}

	/** Starts the gate stand-in with tags and users on a free port and a host over the page. */
	static AppletHost host(String page) throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		String[] args = { "examples/web", Integer.toString(port), "examples/gate/tags.txt", "examples/gate/users.txt" };
		serve(() -> standin.Gate.main(args));
		File f = File.createTempFile("page", ".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(), page.replace("PORT", Integer.toString(port)));
		return new AppletHost(new URL("http://127.0.0.1:" + port + "/"), f.toPath());
	}

	/** Waits up to the given seconds for a condition. */
	static void await(int seconds, java.util.function.BooleanSupplier ok) throws Exception
	{
		for (int i = 0; i < seconds * 10 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	@Test
	void showsTheScreenWithALiveValue() throws Exception
	{
		AppletHost h = host("applet=cost.lambda.LApplet\nwidth=360\nheight=200\nchi_port=PORT\nini_file=live.lni\n"
				+ "con_mode=F\ncon_type=s\nusername=guest\npassword=guest\n");
		LApplet a = (LApplet) h.applets.get(0);
		await(10, () -> a.getComponentCount() > 0 && "12.5".equals(((LLabel) a.getComponent(0)).text));
		assertEquals("12.5", ((LLabel) a.getComponent(0)).text);
		assertTrue(a.lb.g.login);
		h.frame.dispose();
	}
}

/** actions.lni in the applet host: DOGOTOURL reaches the host's showDocument. */
class ActionAppletTest
{
	@Test
	void goesToTheUrl() throws Exception
	{
		java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(seen, true));
		AppletHost h = LAppletStartTest.host(Files.readString(new File("examples/applet/actions.page").toPath()).replace("8160", "PORT"));
		LApplet a = (LApplet) h.applets.get(0);
		LAppletStartTest.await(10, () -> a.getComponentCount() > 0 && "12.5".equals(((LLabel) a.getComponent(0)).text));
		// the label is drawn in the page's background (not a null colour: a black box)
		assertEquals(h.frame.getBackground(), ((LLabel) a.getComponent(0)).color[0]);
		a.lb.g.CallStore(a.lb, new String[] { "LOC:CMD[10]", "U" });
		LAppletStartTest.await(5, () -> seen.toString().contains("AppletHost: showDocument http://127.0.0.1/ in _blank"));
		assertTrue(seen.toString().contains("AppletHost: showDocument http://127.0.0.1/ in _blank"));
		h.frame.dispose();
	}
}
