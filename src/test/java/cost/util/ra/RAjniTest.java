package cost.util.ra;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** RAjni's main over the rajni stand-in (built by the Maven build where gcc is). */
class RAjniTest
{
	@Test
	void mainPutsItsRecordOnTheQueue() throws Exception
	{
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/gcc")), "gcc is not installed");
		Path queue = Files.createTempDirectory("raq");
		RAjni.main(new String[] { queue.toString() });
		assertEquals("prova\tppp\tuno\tdue\ttre\n", Files.readString(queue.resolve("queue")));
	}
}
