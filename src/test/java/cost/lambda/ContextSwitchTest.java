package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static cost.lambda.WidgetScreen3Test.press;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

/**
 * Context mode (ini_mode=PSIX:, contexts from tag CTXS): context.lni's buttons write a context
 * code into §ACTN[2], its labels show §CONN[8]..[10], and CONTEXT[P2]/plant.lni loads the screen
 * of context P2 from tag LNIX.
 */
class ContextSwitchTest
{
	@Test
	void switchesContextAndLoadsTheScreenOfAContext() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=A\ncon_type=s\nusername=guest\npassword=guest\nini_file=context.lni\n"
				+ "ini_mode=PSIX:LNIX\ncontxtag=CTXS\n");
		Global g = l.lb.g;
		assertEquals("Lambda - Contexts", l.lf.getTitle());
		LLabel code = (LLabel) l.lf.getComponent(4), desc = (LLabel) l.lf.getComponent(5), host = (LLabel) l.lf.getComponent(6);
		waitFor(() -> g.ctxtlti.getRowCount() == 3);
		press((LButton) l.lf.getComponent(0));
		waitFor(() -> desc.text.equals("Plant one"));
		assertEquals("P1", code.text);
		assertEquals("127.0.0.1", host.text);
		press((LButton) l.lf.getComponent(2));
		waitFor(() -> desc.text.equals("Cont[P9]"));
		press((LButton) l.lf.getComponent(7));
		waitFor(() -> plant() != null);
		assertEquals("P2", g.connlti.getValueRowCol(8, 0));
		assertEquals("localhost", g.connlti.getValueRowCol(10, 0));
	}

	static Frame plant()
	{
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && f.getTitle().equals("Lambda - Plant two")) return f;
		return null;
	}
}
