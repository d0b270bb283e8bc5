package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;

import org.junit.jupiter.api.Test;

/** examples/web/formula.lni: a BACKCOLOR and a CASEDO written as Formula expressions. */
class FormulaScreenTest
{
	@Test
	void casedoFormulaOpensTheNextScreen() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=O\ncon_type=c\nini_file=formula.lni\n");
		assertEquals(new Color(200, 200, 50), l.lf.getComponent(0).getBackground());
		Frame hello = null;
		for (int i = 0; i < 50 && hello == null; i++, Thread.sleep(100))
			for (Frame f : Frame.getFrames())
				if ("Lambda - Hello".equals(f.getTitle()) && f.isShowing())
					hello = f;
		assertNotNull(hello);
	}
}
