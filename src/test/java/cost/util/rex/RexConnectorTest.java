package cost.util.rex;

import static org.junit.jupiter.api.Assertions.*;

import cost.util.Record;
import cost.util.Template;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** Each RexWinterface call on a connector reaches the waiter at the other end, and its answer comes back. */
class RexConnectorTest
{
	static class Echo implements RexWinterface
	{
		String got = "";
		public boolean RW_Init(String name, RexConnector own, Object[] args, boolean outconn) { got += name + args[1] + outconn; return own != null; }
		public boolean RW_Finish() { got += "fin"; return true; }
		public boolean RW_Notify(int parcel) { return parcel == 42; }
		public boolean CreateTAG(String name, Template t, String source, byte[] buffer, int blocklen, long fulllen, String qid)
		{
			got += name + t.fieldNames[1] + t.parea + source + buffer.length + buffer[2] + blocklen + fulllen + qid;
			return true;
		}
		public boolean SetTAGSource(String name, String source) { got += name + "<" + source; return source == null; }
		public Template InputTAG(String name) { return new Template(0, 0, 0, name.length()); }
		public boolean OutputTAG(String name) { return name == null; }
		public String[] PutRecord(int n, Record[] data) { return new String[] {"" + n, data[1].tagName, data[1].fieldValues[1], null}; }
		public String[] Query(String from, String name, boolean wait) { return from == null && wait ? new String[] {name} : null; }
	}

	@Test
	void everyCallIsMarshalledToTheRemoteWaiter() throws Exception
	{
		try(ServerSocket ss = new ServerSocket(0))
		{
			RexConnector c = new RexConnector("rex://127.0.0.1:" + ss.getLocalPort(), RexConnector.RWI_MONODIR, 77, "CLI");
			RexConnector s = new RexConnector((RexServer) null, ss.accept());
			Echo e = new Echo();
			s.rwi = e;
			assertEquals(77, s.GetHeader());
			assertEquals("CLI", s.remot_name);

			assertTrue(c.RW_Init("w", null, new Object[] {"a", 5}, true));
			assertTrue(c.RW_Notify(42));
			assertFalse(c.RW_Notify(1));
			Template t = new Template(2, 0, 1, 300);
			t.fieldNames = new String[] {"f", "g"};
			assertTrue(c.CreateTAG("T", t, "*c", new byte[] {1, 2, 3}, 4, 5L, "q"));
			assertFalse(c.SetTAGSource("T", "S"));
			assertTrue(c.SetTAGSource("U", null));
			assertEquals(7, c.InputTAG("1234567").parea);
			assertTrue(c.OutputTAG(null));
			Record r = new Record(new String[] {"x", "y"});
			r.tagName = "R";
			assertArrayEquals(new String[] {"2", "R", "y", null}, c.PutRecord(2, new Record[] {r, r}));
			assertArrayEquals(new String[] {"s"}, c.Query(null, "s", true));
			assertNull(c.Query("p", "s", true));
			assertTrue(c.RW_Finish());
			assertEquals("w5trueTg300*c3345qT<SU<nullfin", e.got);
			assertFalse(c.OutputTAG(null));
		}
	}
}
