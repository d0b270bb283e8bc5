package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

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
		c.RAcommand("SETVIEW 1");
		assertEquals("1", standin.RAAgent.view);
		c.CheckMV();
		assertEquals(standin.RAAgent.RELEASE, c.mv);
	}
}
