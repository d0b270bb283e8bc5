package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import cost.util.Record;

/**
 * examples/web/widgets5.lni logged in live against the gate stand-in: a bitmap's WAITCURSOR over a
 * SENDREC of its popup, as LBase parses them.
 */
class WidgetScreen5Test
{
	@Test
	void waitCursorEndsOnTheGatesAnswer() throws Exception
	{
		Lambda l = WidgetScreenTest.startLive("widgets5.lni");
		LLabel pump3 = WidgetScreenTest.widget(10);
		LBitmap pumps = WidgetScreenTest.widget(9);
		LiveScreenTest.waitFor(() -> pump3.text.endsWith("7"));
		pumps.OnAction(pumps.lw.actonclick, pumps.lw.argonclick, 5, 5);
		G_WaitCursor wc = l.lb.g.popup.wc;
		l.lb.g.popup.actionPerformed(new ActionEvent(l.lb.g.popup, 0, "Stop pump3"));
		LiveScreenTest.waitFor(() -> pump3.text.endsWith("0"));
		// WAITCURSOR 60000: the gate's answer to the record ends the wait long before that
		LiveScreenTest.waitFor(() -> wc.cycles <= 0);
		l.lf.dispose();
	}

	@Test
	void imageListShowsItsImages() throws Exception
	{
		Lambda l = WidgetScreenTest.startLive("widgets5.lni");
		LImageList list = WidgetScreenTest.widget(2);
		Robot r = new Robot();
		// on.gif (green, 24x24) is the first image, 8 px into the viewport
		LiveScreenTest.waitFor(() -> {
			Point p = list.getLocationOnScreen();
			return r.getPixelColor(p.x + 2 + 20, p.y + 2 + 20).getGreen() > 150 && r.getPixelColor(p.x + 2 + 20, p.y + 2 + 20).getRed() < 100;
		});
		// a click on it stores its VALUE (DOUBLE;: the column after the image) into ED[3]
		list.mouseClicked(new MouseEvent(list.view, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 20, 1, false));
		assertEquals("1", ((LT_REC) l.lf.lb.repo.get("ED")).getValueRowCol(3, 1));
		l.lf.dispose();
	}

	@Test
	void aScrollbarReadsItsValueCellWhenAnotherLinkNotifies() throws Exception
	{
		Lambda l = WidgetScreenTest.startLive("widgets6.lni");
		LScrollbar bar = WidgetScreenTest.widget(2);
		((LT_REC) l.lf.lb.repo.get("ED")).setValueRowCol(2, 1, "45");
		// ENABLED on REC ON, whose field 2 holds 90: the bar stays at its VALUE cell
		((LT_REC) l.lf.lb.repo.get("ON")).setValueRowCol(1, 1, "0");
		assertEquals(bar.C_Real2Scroll(45), bar.scr.getValue());
		// a CHOICE linked by SHOW only follows its cell after that
		LCombo shown = WidgetScreenTest.widget(4);
		((LT_REC) l.lf.lb.repo.get("ED")).setValueRowCol(4, 1, "AUTO");
		assertEquals("AUTO", shown.shows);
		l.lf.dispose();
	}

	@Test
	void treeTakesARowThatChangedGroupOutOfTheOldOne() throws Exception
	{
		Lambda l = WidgetScreenTest.startLive("widgets6.lni");
		LTree tree = WidgetScreenTest.widget(3);
		LiveScreenTest.waitFor(() -> tree.root != null && tree.root.size() == 2);
		// GROUPBY 4: AUTO holds pump1 and pump3, MAN pump2; pump1 turns MAN at the gate
		LTree.Node auto = (LTree.Node) ((Object[]) tree.root.elementAt(0))[1], man = (LTree.Node) ((Object[]) tree.root.elementAt(1))[1];
		Record r = new Record(5, "PUMPS");
		r.fieldValues = new String[] { "pump1", "50", "1", "MAN", "2024/05/01" };
		l.lb.g.CallSendRecord(r, null);
		LiveScreenTest.waitFor(() -> man.size() == 2);
		assertEquals(1, auto.size());
		l.lf.dispose();
	}
}
