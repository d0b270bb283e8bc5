package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import cost.util.Record;

/** A TAB whose JOIN names a REC of the screen (examples/web/join.lni), or a missing source. */
class TabJoinTest
{
	@Test
	void joinsARecord() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=O\ncon_type=c\nini_file=join.lni\n");
		assertEquals("a", ((LLabel) l.lf.getComponent(0)).text);
	}

	@Test
	void aRowSortedIntoTheMiddleMovesTheRowsAfterIt() throws Exception
	{
		LFrame f = new LFrame();
		f.lb.LoadINI(new Vector<>(Arrays.asList("DBQ L", ":FIELDS 1", "TAB S", ":JOIN DBQ:L", ":SORT 0:0:0",
				"TAB T", ":JOIN LOC:S", null)));
		f.lb.Parse("sorted.lni");
		for (String v : new String[] { "b", "a" })
		{
			Record r = new Record(1);
			r.fieldValues[0] = v;
			((DBQData) f.lb.g.dbh.get("L")).addRecord(r);
		}
		LT_interface t = (LT_interface) f.lb.repo.get("T");
		assertEquals("a", t.getValueRowCol(1, 1));
		assertEquals("b", t.getValueRowCol(2, 1));
		f.dispose();
	}

	@Test
	void missingSourceLeavesTheTableEmptyAndTheScreenBuilt()
	{
		LFrame f = new LFrame();
		f.lb.LoadINI(new Vector<>(Arrays.asList("TAB BAD", ":JOIN LOC:NOPE", "OBJECT LABEL", ":TEXT LOC:BAD[1 1]", null)));
		f.lb.Parse("bad.lni");
		assertEquals(1, f.getComponentCount());
		assertEquals(1, ((LT_TAB) f.lb.repo.get("BAD")).getColCount());
		f.dispose();
	}
}
