package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import cost.util.rex.RexConnector;
import cost.util.rex.RexServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.PSIHub;
import standin.RAAgent;

/** PSIfeed, canned, against the PSI hub stand-in (RexServer) and the RA agent stand-in on its default port. */
class PSIfeedTest
{
	static RexServer hub;
	static String psi;

	@BeforeAll
	static void hub(@TempDir Path ra) throws Exception
	{
		Thread t = new Thread(() -> {
			try { RAAgent.main(new String[] {ra.toString(), "" + RAclient.RAPORT}); } catch(Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		hub = PSIHub.start("HUBT", 7);
		assertTrue(hub.active);
		psi = "rex://127.0.0.1:" + listening(hub);
	}

	static String listening(RexServer rs) throws InterruptedException
	{
		for(int i = 0; i < 300; i++, Thread.sleep(50))
			for(Object m : new Vector<Object>(rs.rsd.log.lastmsg))
				if(m.toString().startsWith("Listening at rex://0.0.0.0:"))
					return m.toString().replaceAll(".*:(\\d+) as.*", "$1");
		return fail("not listening");
	}

	static void await(Vector<String[]> v, String a, String b) throws InterruptedException
	{
		for(int i = 0; i < 100; i++, Thread.sleep(50))
			for(String[] e : new Vector<String[]>(v))
				if(e[0].equals(a) && java.util.Arrays.asList(e).contains(b))
					return;
		fail(a + " " + b + " not on the hub");
	}

	static PSIfeed feed(Path tmp, String lines) throws Exception
	{
		Path ini = Files.writeString(tmp.resolve("feed.ini"), "@P\nuninumber=7\npsi=" + psi + "\n" + lines + "wait=60\n");
		PSIfeed f = new PSIfeed();
		f.run(new String[] {ini.toString(), "P"});
		return f;
	}

	@Test
	void cannedFeedCreatesTagsAndLinksOnTheHubUntilStopped(@TempDir Path tmp) throws Exception
	{
		PSIfeed f = feed(tmp, "tag=A1;*an;5,200;F;x=1\nlink=S1;S2\ndefine=examples/psi/Scale.cls\n");
		await(PSIHub.tags, "A1", "*an");
		await(PSIHub.links, "A1", "S2");
		await(PSIHub.tags, "* define only *", "Scale");
		assertTrue(f.RURunning());
		f.stop();
		assertFalse(f.RURunning());
	}

	@Test
	void feedTableRowsBecomeTagsAndLinks(@TempDir Path tmp) throws Exception
	{
		DatabaseToolsTest.load("psifeed", "examples/db/psifeed.sql");
		PSIfeed f = feed(tmp, "srctable=mysql://lambda:lambda@127.0.0.1:3306/lambdatest/psifeed\n");
		await(PSIHub.links, "D2", "D1");
		await(PSIHub.tags, "D3", "*analog");
		f.stop();
	}

	@Test
	void aWrongUniverseNumberIsRefused() throws Exception
	{
		RexConnector rc = new RexConnector(psi, RexConnector.RWI_MONODIR, 8, "WRONG");
		assertFalse(rc.CreateTAG("W1", null, "*an", null, 0, 0, ""));
		assertFalse(PSIHub.tags.stream().anyMatch(t -> t[0].equals("W1")));
	}

	@Test
	void aClosedServerSocketIsReboundNotSpunOn() throws Exception
	{
		RexServer rs = PSIHub.start("HUBS", 7);
		listening(rs);
		rs.rsd.log.lastmsg.clear();
		rs.rsd.rt.disposeAll();
		// the accept loop ends, and after its pause the server listens again
		listening(rs);
	}
}
