package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import cost.util.RAclientTest;
import standin.Gate;

/**
 * Lambda started offline from a parameter file, its screen served by the gate stand-in. Global
 * is one per JVM (LBase.g), so each start runs in its own test class and fork.
 */
class LambdaStartTest
{
	static Gate gate;

	/**
	 * Starts the gate stand-in over examples/web, with the example tags and users, on a free port
	 * and returns the port.
	 */
	static int startGate() throws Exception
	{
		return startGate("examples/gate/tags.txt", false);
	}

	/** The same with another tag file, and with the gate's console reading System.in if asked. */
	static int startGate(String tags, boolean console) throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		gate = new Gate(new File("examples/web"), ss.getLocalPort(), new File(tags), new File("examples/gate/users.txt"));
		if (console)
		{
			Thread c = new Thread(gate::Console);
			c.setDaemon(true);
			c.start();
		}
		RAclientTest.daemon(() -> gate.Listen(ss));
		return ss.getLocalPort();
	}

	/** Starts Lambda with a parameter file of the given lines, after the CHI address. */
	static Lambda start(String lines) throws Exception
	{
		return start("examples/gate/tags.txt", false, lines);
	}

	/** The same over a gate with another tag file, its console reading System.in if asked. */
	static Lambda start(String tags, boolean console, String lines) throws Exception
	{
		return run("chi_host=127.0.0.1\nchi_port=" + startGate(tags, console) + "\n" + lines);
	}

	/** Starts Lambda with a parameter file of the given text. */
	static Lambda run(String text) throws Exception
	{
		File par = File.createTempFile("lambda", ".par");
		par.deleteOnExit();
		Files.writeString(par.toPath(), text);
		Lambda l = new Lambda();
		l.main2(new String[] { par.getPath() });
		return l;
	}

	@Test
	void opensTheScreenThroughTheBrowserAgent() throws Exception
	{
		Lambda l = start("con_mode=O\ncon_type=c\nini_file=hello.lni\n");
		assertFalse(l.lb.g.usefastsock);
		assertEquals("Lambda - Hello", l.lf.getTitle());
		assertEquals(LLabel.class, l.lf.getComponent(0).getClass());
		assertEquals(LTextField.class, l.lf.getComponent(1).getClass());
		assertEquals(LButton.class, l.lf.getComponent(2).getClass());
		// Offline, with no login key yet, the window still closes.
		l.lb.dieonclose = false;
		l.lf.dispatchEvent(new WindowEvent(l.lf, WindowEvent.WINDOW_CLOSING));
		assertFalse(l.lf.isDisplayable());
	}
}
