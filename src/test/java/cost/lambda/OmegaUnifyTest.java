package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.Test;

/** examples/web/omega2.lni: an omega LABEL bound to a REC that unifies on a tag's rows. */
class OmegaUnifyTest
{
	@Test
	void omegaLabelFollowsAUnifiedRecord() throws Exception
	{
		PipedOutputStream typed = new PipedOutputStream();
		OmegaSpaceTest.console = new PipedInputStream(typed);
		Lambda l = OmegaSpaceTest.start("examples/gate/omega-tags.txt", "omega2.lni");
		O_Label flow = (O_Label) ((OmegaSpace) l.lf.getComponent(0)).oggetti[0];
		waitFor(() -> "7".equals(flow.text));
		// REC P2 (UNIFYON) takes pump2's row; the label bound to its field 2 follows
		typed.write("PUMPS pump2;9.5;6;0\n".getBytes());
		typed.flush();
		waitFor(() -> "9.5".equals(flow.text));
	}
}
