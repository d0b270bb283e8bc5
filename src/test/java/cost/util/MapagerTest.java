package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Mapager over a copy of the example screens. */
class MapagerTest
{
	@Test
	void setsPar10OfPlaceRecords() throws Exception
	{
		Path dir = Files.createTempDirectory("mapwork");
		Files.copy(Path.of("examples/web/space.lni"), dir.resolve("space.lni"));
		Mapager m = new Mapager();
		m.basedir = dir.toString();
		m.main2(new String[0]);
		List<String> lines = Files.readAllLines(dir.resolve("space.lni"));
		int place = lines.indexOf("OBJECT PLACE");
		assertEquals(":PAR10 63", lines.get(place + 3));
		assertFalse(lines.contains(":PAR10 1"));
		assertTrue(lines.contains(":O3FONT font.o3f"));
	}
}
