package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The same start over one kept-alive socket: the ping, then the LNI on the same connection. */
class LambdaFastSocketStartTest
{
	@Test
	void opensTheScreenThroughAKeptAliveSocket() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=O\ncon_type=s\nini_file=hello.lni\n");
		assertTrue(l.lb.g.usefastsock);
		assertEquals(3, l.lf.getComponentCount());
		assertEquals("Hello from Lambda", ((LLabel) l.lf.getComponent(0)).text);
		l.lf.dispose();
	}
}
