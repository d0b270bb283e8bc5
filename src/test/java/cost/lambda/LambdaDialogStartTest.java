package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** LambdaDialog's START in basic mode, from a lambda.dat that was saved with layout L1. */
class LambdaDialogStartTest
{
	@Test
	void startsTheScreenTheBasicFormShows() throws Exception
	{
		Path home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		Files.writeString(home.resolve("lambda.dat"), "advanced=0\nrcx_host=127.0.0.1\nlayout=L1\n");
		LambdaDemoStartTest.startRcx(2007);
		LambdaDialog d = new LambdaDialog();
		d.showframe();
		assertTrue(d.L0.getState());
		d.actionPerformed(new ActionEvent(d.start, ActionEvent.ACTION_PERFORMED, "START"));
		assertNotNull(LambdaDemoStartTest.frame("Lambda - Guardian"));
		assertTrue(Files.readString(home.resolve("lambda.dat")).contains("layout=\n"));
	}
}
