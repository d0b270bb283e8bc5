package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.AppletHost;

/** PrtTest in the applet host: the PHI test exchange, then its result for the client. */
class PrtTestStartTest
{
	@Test
	void runsTheTestAndReleasesTheClient() throws Exception
	{
		AppletHost h = LAppletStartTest.host("applet=cost.lambda.PrtTest\nwidth=360\nheight=10\nchi_port=PORT\n"
				+ "phi_reference=127.0.0.1:PORT\n");
		PrtTest t = (PrtTest) h.applets.get(0);
		LAppletStartTest.await(5, () -> t.fine);
		assertTrue(t.ris, "100 records read");
		assertFalse(t.lb.g.testatus);
		LAppletStartTest.await(40, () -> t.lb.g.testatus);
		assertTrue(t.lb.g.testatus);
		h.frame.dispose();
	}
}
