package cost.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SGCsim on one end of a socat pty pair; the test is the host on the other end. */
class SGCsimTest
{
	Process socat;
	InputStream in;
	OutputStream out;

	@BeforeEach
	void start() throws Exception
	{
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat is not installed");
		Path dir = Files.createTempDirectory("sgc");
		Path dev = dir.resolve("dev"), host = dir.resolve("host");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + host).start();
		for(int i = 0; i < 50 && !(Files.exists(dev) && Files.exists(host)); i++) Thread.sleep(100);
		System.setProperty("javax.comm.ports", dev.toString());
		new SGCsim().main2(new String[] { dev.toString() });
		in = new FileInputStream(host.toFile());
		out = new FileOutputStream(host.toFile());
	}

	@AfterEach
	void stop()
	{
		if(socat != null) socat.destroy();
	}

	String ask(String request)
	{
		return assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			out.write((request + "\r").getBytes());
			StringBuilder reply = new StringBuilder();
			for(int c; (c = in.read()) != '\r';) reply.append((char) c);
			return reply.toString();
		});
	}

	@Test
	void answersEachRequestKindWithItsId()
	{
		assertEquals("RHRH001/", ask("AH01001X"));
		assertEquals("CBCB002/", ask("CB01002X"));
		for(String k : new String[] { "PA", "PB", "PC", "PD", "PE" })
		{
			String reply = ask(k + "01003X");
			assertTrue(reply.startsWith(k + k + "003") && reply.endsWith("/") && reply.length() == 118, reply);
		}
		assertEquals("NENE004/", ask("PF01004X"));
	}

	@Test
	void linesItCannotAnswerGetNoReplyAndDoNotStopIt() throws Exception
	{
		// a bare CR, a line too short for an id, an unknown request, each read on its own: the
		// first reply is the AH's
		for(String line : new String[] { "\r", "AH\r", "ZZ01009X\r" })
		{
			out.write(line.getBytes());
			Thread.sleep(300);
		}
		assertEquals("RHRH010/", ask("AH01010X"));
	}
}
