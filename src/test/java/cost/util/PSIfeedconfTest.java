package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import cost.jconf.ConfModule;
import java.awt.TextField;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The FEED panel of the configurator (over the cost.jconf stand-ins) rewrites its module's section. */
class PSIfeedconfTest
{
	@Test
	void anEditedValueIsWrittenBackWithTheTagLinkAndWaitEntriesAfterIt()
	{
		ConfModule cm = new ConfModule();
		for(String[] e : new String[][] {{"uninumber", "7"}, {"tag", "T1;*a;1,2;F;x"}, {"link", "T0"}, {"psi", "rex://h:1"}, {"wait", "1"}})
			cm.entr.addElement(e);
		PSIfeedconf p = new PSIfeedconf();
		p.Init(null, cm);
		p.Populate(0);
		((TextField) p.getComponent(1)).setText("9");
		p.RebuildSection();
		Vector<String> out = new Vector<>();
		for(Object e : cm.entr)
			out.add(String.join("=", (String[]) e));
		assertEquals("[uninumber=9, psi=rex://h:1, tag=T1;*a;1,2;F;x, link=T0, wait=1]", out.toString());
	}
}
