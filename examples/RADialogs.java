// Example: opens one of the RA file dialogs of cost.util.ra (meant for other programs; nothing in
// Lambda opens them) against an RA agent, e.g. the stand-in: java ... standin.RAAgent examples/ra 2017
//   java -cp "target/classes:target/lib/*" examples/RADialogs.java 127.0.0.1:2017 choose
//   java -cp "target/classes:target/lib/*" examples/RADialogs.java 127.0.0.1:2017 upload /docs/ <local file or folder>...
//   java -cp "target/classes:target/lib/*" examples/RADialogs.java 127.0.0.1:2017 download /docs/ <local folder>
// An optional 16-digit hex key after the agent turns on SetCrypto (start the agent with the same key).
import cost.util.CryptoSupport;
import cost.util.ra.FTLocalToRADialog;
import cost.util.ra.FTRAToLocalDialog;
import cost.util.ra.RAChoiceFileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.Arrays;

public class RADialogs {
	public static void main(String[] args) {
		int k = args[1].matches("[0-9a-fA-F]{16}") ? 1 : 0;
		int[] key = k == 1 ? CryptoSupport.MakeCryptoKey(args[1]) : null;
		String what = args[1 + k];
		Frame f = new Frame("RA dialogs");
		if (what.equals("choose")) {
			RAChoiceFileDialog d = new RAChoiceFileDialog(f, null);
			d.setRAHost(args[0], key);
			System.out.println("chosen: " + Arrays.toString(d.GetFiles()));
		} else if (what.equals("upload")) {
			FTLocalToRADialog d = new FTLocalToRADialog(f);
			d.setRAHost(args[0], key);
			d.testFileX();
			File[] l = new File[args.length - 3 - k];
			for (int i = 0; i < l.length; i++) l[i] = new File(args[3 + k + i]);
			d.DoTrans(args[2 + k], l);
		} else if (what.equals("download")) {
			FTRAToLocalDialog d = new FTRAToLocalDialog(f);
			d.setRAHost(args[0], key);
			d.DoTrans(args[2 + k], new File(args[3 + k]));
		}
		System.exit(0);
	}
}
