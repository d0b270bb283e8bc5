package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import cost.lambda.K_O3Ffont;
import cost.lambda.LBase;
import cost.lambda.Lambda;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** TTF2O3F's output served as the O3F font of the OMEGASPACE screen examples/web/font.lni. */
class TTF2O3FTest
{
	@Test
	void writtenFontIsLoadedByAnOmegaSpaceScreen() throws Exception
	{
		Path web = Files.createTempDirectory("web");
		for (String f : new String[] { "font.lni", "space.lni" })
			Files.copy(Path.of("examples/web", f), web.resolve(f));
		ByteArrayOutputStream o3f = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(o3f, true));
		new TTF2O3F().main2(new String[] { "0", "16" });
		System.setOut(out);
		Files.write(web.resolve("font.o3f"), o3f.toByteArray());

		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		String gp = Integer.toString(port);
		Thread t = new Thread(() -> {
			try { standin.Gate.main(new String[] { web.toString(), gp }); }
			catch (Exception e) { e.printStackTrace(); }
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(300);
		Path par = web.resolve("font.par");
		Files.writeString(par, "chi_host=127.0.0.1\nchi_port=" + port + "\ncon_mode=O\ncon_type=c\nini_file=font.lni\n");
		new Lambda().main2(new String[] { par.toString() });

		K_O3Ffont k = (K_O3Ffont)LBase.g.o3f.get("font.o3f");
		assertEquals(16f, k.fontSize);
		assertNotNull(k.glyph['A']);
		assertTrue(k.advance['A'] > 0);
		Frame omega = null;
		for (Frame f : Frame.getFrames())
			if ("Lambda - Omega".equals(f.getTitle()))
				omega = f;
		assertEquals("OmegaSpace", omega.getComponent(0).getClass().getSimpleName());
		omega.dispose();
	}
}
