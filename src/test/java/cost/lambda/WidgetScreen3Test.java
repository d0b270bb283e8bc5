package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static cost.lambda.WidgetScreenTest.widget;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.Test;

/**
 * examples/web/widgets3.lni logged in live against the gate stand-in: a CHOICE linked to an ACTION
 * with CONFIRM, the dialog verbs, TAG and TAB WHERE, a DBQ table fed from the gate's console and
 * an EDITCONTROL field, as LBase parses them.
 */
class WidgetScreen3Test
{
	@Test
	void actionDialogWhereDbqAndEditControl() throws Exception
	{
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		Lambda l = WidgetScreenTest.startLive("widgets3.lni");
		LCombo mode = widget(0);
		LLabel shown = widget(1);
		LButton dialog = widget(2);
		LList auto = widget(4), alarms = widget(5);
		LGrid log = widget(6);
		LTextField select = widget(7);
		LCombo first = widget(9);
		waitFor(() -> auto.getItemCount() == 2);
		// TAG WHERE: only the alarms of ED's pump arrive
		assertEquals(2, alarms.getItemCount());
		// a CHOICE linked to an ACTION: the choice fires it, CONFIRM asks, OK runs its DO line
		mode.itemStateChanged(new ItemEvent(mode.chc, ItemEvent.ITEM_STATE_CHANGED, "MAN", ItemEvent.SELECTED));
		waitFor(() -> Global.confdialog != null && Global.confdialog.OKbutton != null);
		G_Confirm ask = Global.confdialog;
		ask.actionPerformed(new ActionEvent(ask.OKbutton, 0, ""));
		waitFor(() -> shown.text.equals("MAN"));
		// TAB WHERE follows the cell it names; a CHOICE linked to a TAB cell shows its value
		waitFor(() -> auto.getItemCount() == 1 && auto.getItem(0).equals("pump2"));
		waitFor(() -> "MAN".equals(first.value));
		// OPENDLG, then MOVEDLG, SIZEDLG and CLOSEDLG from the dialog's buttons
		press(dialog);
		waitFor(() -> dialog() != null);
		LDialog d = dialog();
		press((LButton) d.getComponent(0));
		waitFor(() -> d.getX() == 300);
		press((LButton) d.getComponent(1));
		waitFor(() -> d.getWidth() == 320 + d.lb.brd.left + d.lb.brd.right);
		press((LButton) d.getComponent(2));
		assertFalse(d.isDisplayable());
		// DBQ: rows the gate sends under the DBQ's name fill the grid
		console.write("PUMPLOG 2024/05/01;pump1 started\n".getBytes());
		console.flush();
		waitFor(() -> log.righe.size() == 1);
		// EDITCONTROL SELECT: a click opens the choices, a choice goes to the field
		select.mousePressed(new java.awt.event.MouseEvent(select.txf, 0, 0, 0, 1, 1, 1, false));
		waitFor(() -> G_EditControl.eci != null);
		G_EditControl.eci.actionPerformed(new ActionEvent(select, 0, "05"));
		assertEquals("05", select.txf.getText());
		l.lf.dispose();
	}

	static void press(LButton b)
	{
		b.DoAction(b.lw.actonclick, b.lw.argonclick);
	}

	static LDialog dialog()
	{
		for (Window w : Window.getWindows())
			if (w instanceof LDialog && w.isDisplayable()) return (LDialog) w;
		return null;
	}
}
