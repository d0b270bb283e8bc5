package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import cost.util.RAclientTest;


/**
 * Lambda with rcx= in its parameter file (examples/rcx.par, rcx-lni.par), against the RCX port of
 * the gate stand-in, both on free ports; one start per class (one Global per JVM).
 */
class RcxStartTest
{
	/** Starts the gate with an RCX port, then Lambda from an example file moved to those ports. */
	static Lambda start(String example, String from, String to) throws Exception
	{
		int port = LambdaStartTest.startGate();
		ServerSocket rs = new ServerSocket(0);
		RAclientTest.daemon(() -> LambdaStartTest.gate.ListenRcx(rs));
		return LambdaStartTest.run(Files.readString(new File(example).toPath()).replace("8111", Integer.toString(rs.getLocalPort()))
				.replace("8110", Integer.toString(port)).replace(from, to));
	}

	@Test
	void followsAndSendsALiveValue() throws Exception
	{
		Lambda l = start("examples/rcx.par", "", "");
		LiveScreenTest.followsAndSends(l);
		// The key as the ACCEPT gives it: user, clearing and the server's time.
		assertEquals("guest", l.lb.g.key.userName);
		assertEquals(1, l.lb.g.key.clearing);
		assertTrue(Math.abs(l.lb.g.remtime) < 5000);
	}
}

/** A wrong password: the server refuses the login (the key stays empty). */
class RcxWrongPasswordTest
{
	@Test
	void staysDisconnected() throws Exception
	{
		// The screen's subscription waits a minute for its table; the start goes on meanwhile.
		Thread t = new Thread(() -> {
			try
			{
				RcxStartTest.start("examples/rcx.par", "password=guest", "password=wrong");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		waitFor(() -> LBase.g.login);
		assertEquals("disconnected", LBase.g.connlti.getValueRowCol(1, 0));
		assertEquals("", LBase.g.key.userName);
	}
}

/** No HTTP host: the screen comes from tag LNIS, the language file as META#FILE. */
class RcxLniTest
{
	@Test
	void loadsTheScreenFromATag() throws Exception
	{
		Lambda l = RcxStartTest.start("examples/rcx-lni.par", "", "");
		assertEquals("Lambda - Live", l.lf.getTitle());
		assertEquals("connected", Global.abc[3]);
		LLabel value = (LLabel) l.lf.getComponent(0);
		waitFor(() -> value.text.equals("12.5"));
		// a file the server lacks, or one asked for with no connection, gives nothing at once
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertTrue(l.lb.g.LoadTextAsVector("nofile.txt", true, true).isEmpty()));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(new RCXChannel(null).GetFile("live.lni")));
		// an image cell showing an image the server lacks paints without it (it threw)
		LCell image = new LCell();
		image.SetBase(l.lb);
		image.ParseParam("CONTROL", "IMAGE$on.gif$nothere.gif", 0, 0);
		image.setValue("1");
		image.setSize(40, 40);
		image.paint(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics());
	}
}
