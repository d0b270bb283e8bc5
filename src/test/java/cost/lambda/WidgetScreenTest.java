package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * examples/web/widgets.lni logged in live against the gate stand-in over tag PUMPS
 * (examples/gate/widgets.txt): the common widgets as LBase parses them, and the rules they rest on.
 */
class WidgetScreenTest
{
	static Lambda l;

	/** Starts the gate stand-in with the widget tags, and Lambda (l, which widget reads) logged in on a screen of it. */
	static Lambda startLive(String lni) throws Exception
	{
		return l = LambdaStartTest.start("examples/gate/widgets.txt", true,
				"con_mode=F\ncon_type=s\nusername=guest\npassword=guest\nini_file=" + lni + "\n");
	}

	static <T> T widget(int i)
	{
		return (T) l.lf.getComponent(i);
	}

	@BeforeAll
	static void start() throws Exception
	{
		startLive("widgets.lni");
		LLabel value = widget(0);
		waitFor(() -> value.text.equals("12"));
	}

	@AfterAll
	static void stop()
	{
		l.lf.dispose();
	}

	@Test
	void widgetsShowTheTagAndSendTheEditedRow() throws Exception
	{
		LCell high = widget(1), day = widget(2);
		LTextField edit = widget(3);
		LButton send = widget(5);
		LList names = widget(6);
		// REC SELECT ">" takes only the rows over 20: pump2 (30), not pump3 (7) after it
		waitFor(() -> "high: pump2".equals(high.value) && names.getItemCount() == 3);
		assertEquals("2024/05/01", day.value);
		assertEquals("pump1", names.getItem(0));
		// ONLYNUM: a letter typed is dropped
		edit.txf.setText("1x");
		edit.textValueChanged(null);
		assertEquals("1", edit.txf.getText());
		// SENDREC: the row goes to the gate's store and comes back through the tag
		edit.txf.setText("15");
		edit.actionPerformed(new ActionEvent(edit.txf, 0, ""));
		send.DoAction(send.lw.actonclick, send.lw.argonclick);
		LLabel value = widget(0);
		waitFor(() -> value.text.equals("15"));
	}

	@Test
	void dateCellShowsItsPatternAndItsPopupSetsTheMonth() throws Exception
	{
		LCell day = widget(2);
		LT_REC ed = (LT_REC) l.lf.lb.repo.get("ED");
		assertEquals("01/05/2024", day.getDateString(null));
		// the month popup's entries are the language file's Global.abc[60..71]
		assertEquals("August", Global.abc[67]);
		day.actionPerformed(new ActionEvent(day, 0, "SET_MESE:8"));
		assertEquals("2024/08/01", ed.getValueRowCol(5, 0));
		day.actionPerformed(new ActionEvent(day, 0, "SET_MESE:5"));
	}

	@Test
	void timestampCellsNumericMonthPopupCountsFromOne() throws Exception
	{
		PopupMenu[] shown = new PopupMenu[1];
		LCell ts = new LCell()
		{
			public void add(PopupMenu p)
			{
				shown[0] = p;
				super.add(p);
			}
		};
		ts.SetBase(l.lb);
		ts.ParseParam("CONTROL", "TSUTC$#d/#m/#Y", 0, 0);
		ts.setEditable(true);
		ts.setValue("2024/05/01 10:20:30.000");
		ts.setBounds(10, 300, 150, 20);
		EventQueue.invokeAndWait(() -> {
			l.lf.add(ts);
			ts.paint(ts.getGraphics());
			for (Object f : ts.placelist)
				if (((int[]) f)[2] == 'm')
					ts.mouseReleased(new MouseEvent(ts, MouseEvent.MOUSE_RELEASED, 0, 0, ts.x_offset + ((int[]) f)[0] + 1, 10, 1, false));
		});
		// the cell shows the month as 1-12: the entry for August reads 8
		assertEquals("8", shown[0].getItem(7).getLabel());
		assertEquals("SET_TSUM:7", shown[0].getItem(7).getActionCommand());
		EventQueue.invokeAndWait(() -> l.lf.remove(ts));
	}

	@Test
	void fieldsKeepStoringAndSpinFollows() throws Exception
	{
		LT_REC ed = (LT_REC) l.lf.lb.repo.get("ED");
		LTextField literal = widget(4);
		LSpin spin = widget(9);
		// a field with a literal TEXT stores on every Enter
		for (String v : new String[] { "8", "9" })
		{
			literal.txf.setText(v);
			literal.actionPerformed(new ActionEvent(literal.txf, 0, ""));
			assertEquals(v, ed.getValueRowCol(2, 0));
		}
		// a SPIN follows its VALUE cell
		ed.setValueRowCol(2, 1, "20");
		assertEquals("20", spin.tf.getText());
	}
}
