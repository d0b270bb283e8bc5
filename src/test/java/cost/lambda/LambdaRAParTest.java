package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cost.util.RAclientTest;

/** Lambda started from a parameter file fetched from the RA agent (ra://host:port/path). */
class LambdaRAParTest
{
	@TempDir
	File agent;

	@Test
	void startsFromAnRaParameterFile() throws Exception
	{
		Files.writeString(new File(agent, "l.par").toPath(),
			"chi_host=127.0.0.1\nchi_port=" + LambdaStartTest.startGate() + "\ncon_mode=O\ncon_type=c\nini_file=hello.lni\n");
		Lambda l = new Lambda();
		l.main2(new String[] { "ra://127.0.0.1:" + RAclientTest.startAgent(agent, null) + "/l.par" });
		assertEquals("Lambda - Hello", l.lf.getTitle());
		l.lf.dispose();
	}
}
