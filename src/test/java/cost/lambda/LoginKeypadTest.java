package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static cost.lambda.LoginLogoutTest.*;
import static cost.lambda.WidgetScreen3Test.press;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.event.ActionEvent;

import org.junit.jupiter.api.Test;

/**
 * LOGIN and LOGINT1 written into §ACTN[1] (con_mode=M): LOGIN opens the login dialog, LOGINT1 the
 * keypad one (login.lni's Keypad button), whose on-screen keys type the password.
 */
class LoginKeypadTest
{
	@Test
	void logsInThroughTheKeypadDialog() throws Exception
	{
		start();
		g.actnlti.setValueRowCol(1, 0, "LOGIN");
		assertEquals(G_Login.class, g.ldial.getClass());
		G_Login dialog = (G_Login) g.ldial;
		dialog.actionPerformed(new ActionEvent(dialog.CANCbutton, 0, ""));
		assertNull(g.ldial);

		press((LButton) l.lf.getComponent(4));
		G_LoginT keypad = (G_LoginT) g.ldial;
		waitFor(() -> keypad.OKbutton.isEnabled());
		// the opening thread ends by validating the dialog (under the tree lock)
		keypad.logger.join();
		assertTrue(keypad.isValid());
		assertEquals("guest", keypad.name.getSelectedItem());
		for (Button key : new Button[] { keypad.buttG, keypad.buttU, keypad.buttE, keypad.buttS, keypad.buttT })
			keypad.actionPerformed(new ActionEvent(key, 0, ""));
		keypad.actionPerformed(new ActionEvent(keypad.OKbutton, 0, ""));
		waitFor(() -> value.text.equals("12.5"));
		waitFor(() -> g.ldial == null);
		assertEquals("connected", g.connlti.getValueRowCol(1, 0));
	}
}
