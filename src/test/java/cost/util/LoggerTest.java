package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logger's RA destination (the RA agent stand-in on the local agent's port) and its console and dated-file ones. */
class LoggerTest
{
	@Test
	void raDestinationAppendsRecordsAndReopensALostRepository(@TempDir Path ra) throws Exception
	{
		Thread t = new Thread(() -> {
			try { standin.RAAgent.main(new String[] {ra.toString(), "" + RAclient.RAPORT}); } catch(Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		Logger l = new Logger();
		l.SetModule("HUB");
		l.SetDestination("RA:127.0.0.1:lamlog");
		assertEquals(1, l.d.size());
		assertTrue(l.Store(false, "src", Logger.TYP_EVENT, Logger.LEV_INFO_, "first"));
		// the agent loses the repository (as after a restart): the next record reopens it
		RAclient rc = ((Logger.RA_Dest) l.d.elementAt(0)).rc;
		assertNotNull(new RAclient("127.0.0.1").RAcommand(new String[] {"REPOCLOSE", rc.repohandle}));
		assertTrue(l.Store(false, "src", Logger.TYP_ERROR, Logger.LEV_ALARM, "second"));

		List<String> log = Files.readAllLines(ra.resolve("lamlog.log"));
		assertEquals(2, log.size());
		assertTrue(log.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\tHUB\tsrc\tEVENT\tINFO\tfirst"));
		assertTrue(log.get(1).endsWith("\tHUB\tsrc\tERROR\tALARM\tsecond"));
	}

	@Test
	void consoleEchoAndDatedFileGetEachRecord(@TempDir Path tmp) throws Exception
	{
		Logger l = new Logger();
		l.SetDestination("FILE:" + tmp + "/log_$_DAY$_$_MONTH$_$_YEAR$.txt");
		PrintStream out = System.out;
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(echo, true));
		try
		{
			assertTrue(l.Store(true, "a", Logger.TYP_EVENT, Logger.LEV_INFO_, "one"));
			assertTrue(l.Store(false, "b", Logger.TYP_TRACE, Logger.LEV_PANIC, "two"));
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("one\n", echo.toString());
		assertEquals(List.of("one"), l.lastmsg);
		l.Flush();

		Date now = new Date();
		String name = "log_" + new SimpleDateFormat("yyyyMMdd").format(now) + "_"
			+ new SimpleDateFormat("yyyyMM").format(now) + "_" + new SimpleDateFormat("yyyy").format(now) + ".txt";
		List<String> log = Files.readAllLines(tmp.resolve(name));
		assertEquals(2, log.size());
		assertTrue(log.get(0).endsWith(";;a;EVENT;INFO;one"));
		assertTrue(log.get(1).endsWith(";;b;TRACE;PANIC;two"));
	}
}
