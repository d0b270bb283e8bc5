package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import cost.util.Record;

import org.junit.jupiter.api.Test;

/**
 * examples/web/widgets2.lni logged in live against the gate stand-in: grid, tree, container pages
 * and the popup table, as LBase parses them, and the rules they rest on.
 */
class WidgetScreen2Test
{
	@Test
	void gridTreeAndContainerFollowTheTag() throws Exception
	{
		Lambda l = WidgetScreenTest.startLive("widgets2.lni");
		LGrid grid = WidgetScreenTest.widget(0), legend = WidgetScreenTest.widget(3);
		LTree tree = WidgetScreenTest.widget(4);
		LContainer page = WidgetScreenTest.widget(7);
		LiveScreenTest.waitFor(() -> grid.righe.size() == 3);
		// BASEORDER -2: the highest value first
		assertEquals("pump2", ((LGrid.Riga) grid.righe.elementAt(0)).dati[0].value);
		// TREE GROUPBY 4: AUTO and MAN
		assertEquals(2, tree.root.size());
		// a VISIBLE link on a grid without SOURCE or COMMAND
		LT_REC show = (LT_REC) l.lf.lb.repo.get("SHOW");
		show.setValueRowCol(1, 1, "0");
		assertFalse(legend.isVisible());
		assertFalse(tree.isVisible());
		// the IMAGELIST (60x60) puts its second image on a row below the viewport: its view grows to it
		LImageList images = WidgetScreenTest.widget(6);
		LiveScreenTest.waitFor(() -> images.view.getHeight() >= 8 + 24 + 8 + 24);
		// CONTAINER: the MANAGER cell loads another page
		assertEquals("Page 1: pump1 value", ((LLabel) page.getComponent(0)).text);
		((LT_REC) l.lf.lb.repo.get("PAGE")).setValueRowCol(1, 1, "page2.lni");
		assertEquals("Page 2", ((LLabel) page.getComponent(0)).text);
		// ED[2] reaches the VALUESLIDE on it (a TIMESLIDE on that one field threw and stopped it)
		((LT_REC) l.lf.lb.repo.get("ED")).setValueRowCol(2, 1, "42");
		assertEquals(42.0, ((LValueSlide) WidgetScreenTest.widget(10)).value);
		// a row removed at the gate leaves grid and tree; its group goes with it
		Record dead = new Record(5, "PUMPS");
		dead.fieldValues = new String[] { "pump2", "30", "0", "MAN", "2024/05/02" };
		dead.alive = false;
		l.lb.g.CallSendRecord(dead, null);
		LiveScreenTest.waitFor(() -> grid.righe.size() == 2);
		LiveScreenTest.waitFor(() -> tree.root.size() == 1);
		l.lf.dispose();
	}
}
