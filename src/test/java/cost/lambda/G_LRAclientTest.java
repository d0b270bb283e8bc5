package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G_LRAclient, the MV agent client, against the RA agent stand-in. */
class G_LRAclientTest
{
	@TempDir
	File dir;

	@Test
	void sendsCommandsAndReadsTheRelease() throws Exception
	{
		G_LRAclient c = new G_LRAclient(null, "127.0.0.1:" + cost.util.RAclientTest.startAgent(dir, null), 0);
		assertEquals("OK: view 1", c.RAcommand("SETVIEW 1"));
		c.CheckMV();
		assertEquals(46, c.mv);
	}

	@Test
	void unreachableAgent() throws Exception
	{
		int dead;
		try (ServerSocket probe = new ServerSocket(0))
		{
			dead = probe.getLocalPort();
		}
		G_LRAclient c = new G_LRAclient(null, "127.0.0.1", dead);
		assertNull(c.RAcommand("SETVIEW 1"));
		c.CheckMV();
		assertEquals(0, c.mv);
	}
}
