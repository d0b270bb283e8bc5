package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The screen itself comes from a tag's rows (ini_mode=PSI:), after logging in on first need. */
class PsiScreenTest
{
	@Test
	void loadsTheScreenFromATag() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=A\ncon_type=s\nusername=guest\npassword=guest\nini_file=live.lni\nini_mode=PSI:LNIS\n");
		assertEquals("Lambda - Live", l.lf.getTitle());
		LLabel value = (LLabel) l.lf.getComponent(0);
		waitFor(() -> value.text.equals("12.5"));
	}
}
