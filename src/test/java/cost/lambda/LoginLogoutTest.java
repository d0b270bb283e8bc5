package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import cost.util.Key;
import cost.util.Scheda;

/** A screen that logs in only when asked (con_mode=M): refusal, login, live value, logout. */
class LoginLogoutTest
{
	static Lambda l;
	static Global g;
	static LLabel value;

	/** Starts Lambda on login.lni, not logged in: its Global and the label of the live value. */
	static void start() throws Exception
	{
		l = LambdaStartTest.start("con_mode=M\ncon_type=s\nini_file=login.lni\n");
		g = l.lb.g;
		value = (LLabel) l.lf.getComponent(0);
	}

	@Test
	void logsInOnlyWithTheRightPasswordAndLogsOut() throws Exception
	{
		start();
		assertEquals("disconnected", g.connlti.getValueRowCol(1, 0));

		Scheda sc = new Scheda();
		sc.username = "guest";
		sc.password = "wrong";
		assertFalse(g.AskForService(sc));
		assertEquals("Wrong password", Global.abc[g.globalerr - 300000 + 20]);

		sc.password = "guest";
		assertTrue(g.AskForService(sc));
		g.RecoverTAGs();
		waitFor(() -> value.text.equals("12.5"));
		assertEquals("connected", g.connlti.getValueRowCol(1, 0));

		g.actnlti.setValueRowCol(1, 0, "LOGOUT");
		waitFor(() -> !g.login && "disconnected".equals(g.connlti.getValueRowCol(1, 0)));
	}
}

/** Logged in by itself (con_mode=F) on con_type c: Logout leaves the session and logs in again. */
class ChameleonReloginTest
{
	@Test
	void logsOutAndInAgain() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=F\ncon_type=c\nusername=guest\npassword=guest\nini_file=live.lni\n");
		Global g = l.lb.g;
		LLabel value = (LLabel) l.lf.getComponent(0);
		waitFor(() -> value.text.equals("12.5"));
		Key first = g.key;

		g.actnlti.setValueRowCol(1, 0, "LOGOUT");
		waitFor(() -> g.login && g.key != first);
		LiveScreenTest.followsAndSends(l);
	}
}
