package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The interleap channel through a real HTTP proxy (Debian's tinyproxy) that asks for an account:
 * the client asks the user for it (AskAccount) and goes through.
 */
class ProxyInterleapTest
{
	@Test
	@Timeout(90)
	void asksForTheProxyAccountAndGoesThrough() throws Exception
	{
		assumeTrue(new File("/usr/bin/tinyproxy").canExecute(), "tinyproxy is not installed");
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		File conf = File.createTempFile("tinyproxy", ".conf");
		conf.deleteOnExit();
		Files.writeString(conf.toPath(), Files.readString(new File("examples/proxy/tinyproxy.conf").toPath())
				.replace("Port 8888", "Port " + port));
		Process proxy = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(File.createTempFile("tinyproxy", ".log")).start();
		try
		{
			Thread.sleep(500);
			Thread answer = new Thread(() -> {
				for (int i = 0; i < 300; i++)
				{
					for (Frame f : Frame.getFrames())
						if (f instanceof cost.icom.AskAccount && f.isShowing())
						{
							List<TextField> tf = new ArrayList<>();
							for (Component c : f.getComponents())
								if (c instanceof TextField) tf.add((TextField) c);
							tf.get(0).setText("lambda");
							tf.get(1).setText("proxypass");
							((ActionListener) f).actionPerformed(null);
							return;
						}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			});
			answer.start();
			Lambda l = LambdaStartTest.start("con_mode=F\ncon_type=i\nproxyset=127.0.0.1:" + port
					+ "\nusername=guest\npassword=guest\nini_file=live.lni\n");
			LLabel value = (LLabel) l.lf.getComponent(0);
			waitFor(() -> value.text.equals("12.5"));
		}
		finally
		{
			proxy.destroy();
		}
	}
}
