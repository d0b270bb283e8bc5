// Example host of the configurator panel cost.util.PSIfeedconf (the FEED module), over the
// cost.jconf stand-ins: opens the panel on one paragraph of a PSIfeed INI; Save rebuilds the
// section and writes it, as "@paragraph" and key=value lines, to the output file (and stdout).
//   java -cp "target/classes:target/lib/*" examples/FeedConf.java examples/psi/feed.ini FEED /tmp/feed-out.ini
import cost.jconf.ConfModule;
import cost.jconf.PropWindow;
import cost.util.INIRead;
import cost.util.PSIfeedconf;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.io.PrintStream;

public class FeedConf {
	public static void main(String[] args) throws Exception {
		ConfModule cm = new ConfModule();
		INIRead ini = new INIRead(args[0], args[1]);
		String[] e;
		if (ini.Open())
			while ((e = ini.Fetch()) != null)
				cm.entr.addElement(e);
		PSIfeedconf p = new PSIfeedconf();
		PropWindow pw = new PropWindow(p.GetDescription()[0] + " " + p.GetDescription()[1]);
		p.Init(pw, cm);
		Choice pages = new Choice();
		pages.add("General");
		pages.addItemListener(p);
		p.Populate(0);
		Button save = new Button("Save");
		save.addActionListener(a -> {
			p.RebuildSection();
			try (PrintStream out = new PrintStream(args[2])) {
				out.println("@" + args[1]);
				System.out.println("@" + args[1]);
				for (Object o : cm.entr) {
					String[] en = (String[]) o;
					out.println(en[0] + "=" + en[1]);
					System.out.println(en[0] + "=" + en[1]);
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		});
		pw.add(pages, BorderLayout.NORTH);
		pw.add(p, BorderLayout.CENTER);
		pw.add(save, BorderLayout.SOUTH);
		pw.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent w) {
				System.exit(0);
			}
		});
		pw.pack();
		pw.setVisible(true);
	}
}
