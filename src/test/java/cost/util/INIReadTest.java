package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** INIRead's directives, sections, paragraphs and comments. */
class INIReadTest
{
	static List<String> read(String paragraph, String... lines)
	{
		INIRead ir = new INIRead(new Vector<>(List.of(lines)), paragraph);
		assertTrue(ir.Open());
		List<String> out = new ArrayList<>();
		String[] kv;
		while ((kv = ir.Fetch()) != null)
			out.add(kv[0] + "=" + kv[1]);
		return out;
	}

	@Test
	void sectionsNestAndCommentsAndBadLinesAreSkipped()
	{
		assertEquals(List.of("A.B.k=1", "A.j=2", "top=3"),
			read(null, "[A", "[B", "k = 1", "]", "' comment", "j=2", "=x", "noequal", "]", "]", "top=3"));
	}

	@Test
	void paragraphFilterAndSetinivarParameterBeforeFirstParagraph()
	{
		assertEquals(List.of("k=2"), read("two", "k=0", "@one", "k=1", "@two", "k=2"));
		assertEquals(List.of("k=a", "setinivar=V z", "k=a"),
			read(null, "setinivar=V a", "k=%%V%%", "@p", "setinivar=V z", "k=%%V%%"));
	}

	@Test
	void setinivarAndIfinivarDirectives()
	{
		assertEquals(List.of("k=new", "same=1", "last=1"),
			read(null, "#setinivar V old", "#setinivar V new", "k=%%V%%",
				"#ifinivar V other", "skipped=1", "#ifinivar V new", "same=1",
				"#ifinivar U x", "last=1"));
		// a value that holds its own placeholder extends the earlier value once
		assertEquals(List.of("k=/base/sub"), assertTimeoutPreemptively(Duration.ofSeconds(5),
			() -> read(null, "#setinivar P /base", "#setinivar P %%P%%/sub", "k=%%P%%")));
	}

	@Test
	void insertiniReadsTheNamedFileInPlace() throws Exception
	{
		File inc = File.createTempFile("inc", ".ini");
		Files.writeString(inc.toPath(), "a=1\n[S\nb=2\n");
		assertEquals(List.of("a=1", "S.b=2", "c=3"),
			read(null, "#setinivar D " + inc.getParent(), "#insertini %%D%%/" + inc.getName(),
				"#insertini /no/such/file", "c=3"));
	}
}
