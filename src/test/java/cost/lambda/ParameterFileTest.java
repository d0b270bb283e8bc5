package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A parameter file using INIRead's directives, sections and comments, two profiles chosen in
 * the GSelectorFrame, and a value asked on the console.
 */
class ParameterFileTest
{
	@Test
	void profileChosenInTheSelectorPicksItsScreen() throws Exception
	{
		File common = File.createTempFile("common", ".par");
		Files.writeString(common.toPath(), "con_mode=O\ncon_type=c\n");
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		Thread click = new Thread(() -> {
			try
			{
				for (int i = 0; i < 100; i++, Thread.sleep(100))
					for (Frame f : Frame.getFrames())
						if (f instanceof GSelectorFrame && f.isShowing())
						{
							Thread.sleep(300);
							Button b = (Button)f.getComponent(1);
							b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
							return;
						}
			}
			catch (InterruptedException e) {}
		});
		click.start();
		Lambda l = LambdaStartTest.start(
			"' screens by profile\n"
			+ "setinivar=SCREEN hello\n"
			+ "#setinivar DIR " + common.getParent() + "\n"
			+ "#insertini %%DIR%%/" + common.getName() + "\n"
			+ "@client\n"
			+ "setinivar=SCREEN formula\n"
			+ "profile=p1;Office\n"
			+ "profile=p2;Plant\n"
			+ "[p1\nini_file=formula.lni\n]\n"
			+ "[p2\n#ifinivar SCREEN formula\nini_file=formula.lni\nini_file=%%SCREEN%%.lni\nlanguage=?\n]\n");
		click.join();
		assertEquals("Lambda - Hello", l.lf.getTitle());
		assertEquals(1, l.language);
		assertEquals(0, l.con_mode);
		l.lf.dispose();
	}
}
