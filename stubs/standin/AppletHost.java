package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * STAND-IN for the browser that hosts the client's applets, which can't be had here (JDK 17 has
 * no applet viewer): one page in a Frame. The page file lists its applets, each an
 * "applet=class" line, then "width=", "height=" and its <param> lines "name=value" (' starts a
 * comment). Every applet gets the document base, its parameters and an AppletContext that
 * prints showDocument requests; each is init()ed, shown and start()ed on its own thread, as browsers
 * do, and closing the window stop()s and destroy()s them and ends the host.
 *
 * Usage: java standin.AppletHost <document base URL> <page file>
 */
public class AppletHost implements AppletContext
{
	public List<Applet> applets = new Vector<>();
	public Frame frame = new Frame();

	public static void main(String[] args) throws Exception
	{
		new AppletHost(new URL(args[0]), Path.of(args[1]));
	}

	public AppletHost(URL base, Path page) throws Exception
	{
		frame.setLayout(null);
		frame.setBackground(Color.lightGray);
		frame.setForeground(Color.black);
		frame.setFont(new Font("Dialog", Font.PLAIN, 12));
		frame.setTitle(base + " - " + page.getFileName());
		frame.addNotify();
		int y = frame.getInsets().top, w = 0;
		Map<String, String> par = null;
		for (String ln : Files.readAllLines(page))
		{
			int eq = ln.indexOf('=');
			if (ln.startsWith("'") || eq < 0) continue;
			String k = ln.substring(0, eq).trim().toLowerCase(), v = ln.substring(eq + 1).trim();
			if (k.equals("applet"))
			{
				Applet a = (Applet) Class.forName(v).getDeclaredConstructor().newInstance();
				Map<String, String> p = par = new HashMap<>();
				a.setStub(new AppletStub()
				{
					public boolean isActive() { return true; }
					public URL getDocumentBase() { return base; }
					public URL getCodeBase() { return base; }
					public String getParameter(String name) { return p.get(name.toLowerCase()); }
					public AppletContext getAppletContext() { return AppletHost.this; }
					public void appletResize(int width, int height) { a.setSize(width, height); }
				});
				applets.add(a);
			}
			else par.put(k, v);
		}
		for (Applet a : applets)
		{
			a.setBounds(frame.getInsets().left, y, Integer.parseInt(a.getParameter("width")), Integer.parseInt(a.getParameter("height")));
			y += a.getHeight();
			w = Math.max(w, a.getWidth());
			frame.add(a);
		}
		frame.setSize(w + frame.getInsets().left + frame.getInsets().right, y + frame.getInsets().bottom);
		frame.setVisible(true);
		for (Applet a : applets)
			new Thread(() -> { a.setVisible(true); a.init(); a.start(); a.validate(); }, "applet " + a.getClass().getName()).start();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				for (Applet a : applets)
				{
					a.stop();
					a.destroy();
				}
				frame.dispose();
				System.exit(0);
			}
		});
	}

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(applets); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println("AppletHost: showDocument " + url + " in " + target); }
	public void showStatus(String status) { System.out.println("AppletHost: status " + status); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
