package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Mapager over a copy of the example screens, run as the README runs it. */
class MapagerTest
{
	/** Runs a tool in its own JVM in a folder as the README does, in the LNI files' charset; gives its exit code. */
	static int readme(Path dir, String... mainAndArgs) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(mainAndArgs));
		return new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor();
	}

	@Test
	void setsPar10OfPlaceRecords() throws Exception
	{
		// C:/mapwork under the working directory, in the LNI files' charset (the loader reads them as Latin-1)
		Path top = Files.createTempDirectory("mw"), dir = Files.createDirectories(top.resolve("C:/mapwork"));
		Files.copy(Path.of("examples/web/space.lni"), dir.resolve("space.lni"));
		Files.copy(Path.of("examples/web/context.lni"), dir.resolve("context.lni"));
		assertEquals(0, readme(top, "cost.util.Mapager"));
		List<String> lines = Files.readAllLines(dir.resolve("space.lni"));
		int place = lines.indexOf("OBJECT PLACE");
		assertEquals(":PAR10 63", lines.get(place + 3));
		assertFalse(lines.contains(":PAR10 1"));
		assertTrue(lines.contains(":O3FONT font.o3f"));
		assertTrue(Files.readAllLines(dir.resolve("context.lni"), StandardCharsets.ISO_8859_1).contains(":ONCLICK STORE;GLB:\u00a7ACTN[2];P1"));
	}
}
