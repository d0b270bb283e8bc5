package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cost.util.RAclientTest;

/** examples/web/map.lni: an OMEGASPACE whose GISMAP gets its image from the RA agent. */
class LambdaMapTest
{
	@TempDir
	File web;

	@Test
	void omegaSpaceShowsTheAgentsMap() throws Exception
	{
		for (String f : new String[] { "map.lni", "gismap.lni" })
			Files.writeString(new File(web, f).toPath(), Files.readString(new File("examples/web", f).toPath())
				.replace("127.0.0.1:2017", "127.0.0.1:" + RAclientTest.startAgent(web, null)));
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		Thread gate = new Thread(() -> {
			try
			{
				standin.Gate.main(new String[] { web.getPath(), Integer.toString(port) });
			}
			catch (Exception e)
			{
			}
		});
		gate.setDaemon(true);
		gate.start();
		Thread.sleep(300);
		File par = new File(web, "map.par");
		Files.writeString(par.toPath(), "chi_host=127.0.0.1\nchi_port=" + port + "\ncon_mode=O\ncon_type=c\nini_file=map.lni\n");
		Lambda l = new Lambda();
		l.main2(new String[] { par.getPath() });
		O_GISMap map = (O_GISMap) ((OmegaSpace) l.lf.getComponent(0)).oggetti[0];
		for (int i = 0; i < 200 && (map.img == null || map.img.getWidth(null) < 0); i++)
			Thread.sleep(50);
		assertEquals(400, map.img.getWidth(null));
		l.lf.dispose();
	}
}
