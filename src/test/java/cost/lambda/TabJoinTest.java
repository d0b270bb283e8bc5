package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A TAB whose JOIN names a REC of the screen (examples/web/join.lni). */
class TabJoinTest
{
	@Test
	void joinsARecord() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=O\ncon_type=c\nini_file=join.lni\n");
		assertEquals("a", ((LLabel) l.lf.getComponent(0)).text);
	}
}
