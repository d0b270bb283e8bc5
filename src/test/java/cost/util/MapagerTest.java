package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Mapager over a copy of the example screens, run as the README runs it. */
class MapagerTest
{
	@Test
	void setsPar10OfPlaceRecords() throws Exception
	{
		// C:/mapwork under the working directory, in the LNI files' charset (the loader reads them as Latin-1)
		Path top = Files.createTempDirectory("mw"), dir = Files.createDirectories(top.resolve("C:/mapwork"));
		Files.copy(Path.of("examples/web/space.lni"), dir.resolve("space.lni"));
		Files.copy(Path.of("examples/web/context.lni"), dir.resolve("context.lni"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
				Path.of("target/classes").toAbsolutePath().toString(), "cost.util.Mapager").directory(top.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		List<String> lines = Files.readAllLines(dir.resolve("space.lni"));
		int place = lines.indexOf("OBJECT PLACE");
		assertEquals(":PAR10 63", lines.get(place + 3));
		assertFalse(lines.contains(":PAR10 1"));
		assertTrue(lines.contains(":O3FONT font.o3f"));
		assertTrue(Files.readAllLines(dir.resolve("context.lni"), StandardCharsets.ISO_8859_1).contains(":ONCLICK STORE;GLB:\u00a7ACTN[2];P1"));
	}
}
