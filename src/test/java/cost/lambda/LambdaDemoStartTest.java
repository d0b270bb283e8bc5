package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * LambdaDemo through the RCX stand-in on the port the code fixes; its fixed host name is
 * resolved through examples/demo/hosts (set before the first name look-up of this JVM).
 */
class LambdaDemoStartTest
{
	static
	{
		System.setProperty("jdk.net.hosts.file", "examples/demo/hosts");
	}

	/** Starts the RCX stand-in over examples/demo on a port. */
	static void startRcx(int port) throws Exception
	{
		String[] args = { Integer.toString(port), "examples/demo/tags.txt", "examples/demo", "examples/demo/users.txt" };
		LAppletStartTest.serve(() -> standin.Rcx.main(args));
	}

	/** The visible Lambda frame with the title. */
	static LFrame frame(String title)
	{
		return (LFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof LFrame && title.equals(f.getTitle())).findFirst().orElse(null);
	}

	@Test
	void opensTheGuardianScreenOfItsSelector() throws Exception
	{
		startRcx(2007);
		LambdaDemo.main(new String[0]);
		LFrame lf = frame("Lambda - Guardian L1");
		assertNotNull(lf);
		LAppletStartTest.await(5, () -> "12.5".equals(((LLabel) lf.getComponent(1)).text));
		assertEquals("12.5", ((LLabel) lf.getComponent(1)).text);
		lf.dispose();
	}
}
