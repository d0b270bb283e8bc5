package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** RAclient against the RA agent stand-in: INIRead's ra:// files, coding, aborts, errors. */
public class RAclientTest
{
	/** Starts the RA agent stand-in over folder on a free port (key: hex or null); returns the port. */
	public static int startAgent(File folder, String key) throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		String[] args = key == null ? new String[] { folder.getPath(), "" + port } : new String[] { folder.getPath(), "" + port, key };
		daemon(() -> standin.RAAgent.main(args));
		Thread.sleep(300);
		return port;
	}

	/** Runs a server's loop on a daemon thread, printing what it throws. */
	public static void daemon(Executable loop)
	{
		Thread t = new Thread(() -> {
			try
			{
				loop.execute();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@TempDir
	File dir;

	@Test
	void iniReadFetchesAnRaFile() throws Exception
	{
		Files.writeString(new File(dir, "l.par").toPath(), "' comment\nchi_host=127.0.0.1\ncon_mode=O\n");
		String agent = "ra://127.0.0.1:" + startAgent(dir, null);
		INIRead ir = new INIRead(agent + "/l.par");
		assertTrue(ir.Open());
		assertArrayEquals(new String[] { "chi_host", "127.0.0.1" }, ir.Fetch());
		assertArrayEquals(new String[] { "con_mode", "O" }, ir.Fetch());
		assertFalse(new INIRead(agent + "/missing.par").Open());
	}

	@Test
	void codedPostTransfersBothWays() throws Exception
	{
		byte[] data = new byte[70000];
		new java.util.Random(1).nextBytes(data);
		RAclient c = new RAclient("127.0.0.1:" + startAgent(dir, "0123456789abcdef"));
		c.SetCrypto(CryptoSupport.MakeCryptoKey("0123456789abcdef"));
		c.SetPost(true);
		assertTrue(c.RAputfile("/d/x.bin", data, null, null));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "d/x.bin").toPath()));
		File dest = new File(dir, "copy.bin");
		assertNotNull(c.RAgetfile("/d/x.bin", dest, null));
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
		assertEquals("d\t[DIR]", c.RAcommand(new String[] { "FILELIST", "/" }).elementAt(2));
	}

	@Test
	void callbackAbortsTransfers() throws Exception
	{
		File src = new File(dir, "big.bin");
		Files.write(src.toPath(), new byte[100000]);
		RAclient c = new RAclient("127.0.0.1:" + startAgent(dir, null));
		assertFalse(c.RAputfile("/up.bin", null, src, (p, n) -> false));
		Thread.sleep(200);
		assertFalse(new File(dir, "up.bin").exists());
		File dest = new File(dir, "down.bin");
		assertNull(c.RAgetfile("/big.bin", dest, (p, n) -> p < 30));
		assertTrue(dest.length() > 0 && dest.length() < 100000);
	}

	@Test
	void errorsAndFailover() throws Exception
	{
		int dead;
		try (ServerSocket probe = new ServerSocket(0))
		{
			dead = probe.getLocalPort();
		}
		RAclient c = new RAclient("127.0.0.1:" + dead, new String[] { "127.0.0.1:" + startAgent(dir, null) });
		assertEquals(standin.RAAgent.RELEASE, c.Ping());
		assertNull(c.RAgetfile("/nope.txt"));
		assertFalse(((String) c.RAcommand(new String[] { "FILELIST", "/nope/" }).firstElement()).startsWith("OK:"));
		assertEquals(-1, new RAclient("127.0.0.1:" + dead).Ping());
	}
}
