package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GMConv and Logger's database destination over JDBCLink, against the test database of .ci/run. */
class DatabaseToolsTest
{
	/** The driver leaves sql_mode to the server, which setup.sql makes non-strict (Logger's Message cuts a long text). */
	static final String DB = "mysql://lambda:lambda@127.0.0.1:3306/lambdatest?jdbcCompliantTruncation=false/";

	static JDBCLink open(String table)
	{
		JDBCLink j = new JDBCLink();
		assertTrue(j.ParseURL(DB + table) && j.OpenJDBC());
		return j;
	}

	/** Runs the statements of an SQL file (over the connection to table). */
	static void load(String table, String file) throws Exception
	{
		JDBCLink j = open(table);
		for(String sql : Files.readString(Path.of(file)).split(";"))
			if(!sql.isBlank())
				assertTrue(j.ExecSQL(sql));
		j.CloseJDBC();
	}

	@Test
	void gmconvWritesThePlantsShapesFromTheExampleTables(@TempDir Path tmp) throws Exception
	{
		load("Mappe", "examples/db/tables.sql");
		Path gm = tmp.resolve("p1.gm");
		// run as the README runs it, in the LNI files' charset (the loader reads them as Latin-1)
		assertEquals(0, MapagerTest.readme(Path.of("."), "cost.util.GMConv", "examples/db/gmconv.ini", "P1", gm.toString()));
		String out = Files.readString(gm, StandardCharsets.ISO_8859_1);
		assertTrue(out.startsWith("PANEL OMG\n"));
		assertTrue(out.contains(":EDITABLE GLB:\u00a7CONN[2]==mapeditor\n"));
		assertTrue(out.contains("OBJECT POLYLINE\n:NAME shape_LINE@main@2\n:DESCRIPTION Main pipe\n:LOCATE 80,60\n:SCALABLE false\n"
				+ ":ONDBLCLICK POPUP;LOC:commands;LINE;main;2\n:THICK 3\n"));
		assertTrue(out.contains(":VERTEX 0,0\n:VERTEX 100,20\n"));
		assertTrue(out.contains(":NAME shape_AREA@south@3\n:DESCRIPTION \n"));
		assertFalse(out.contains("east") || out.contains("west"));
	}

	@Test
	void loggerCreatesItsTableInsertsQuotedTextAndReopensALostConnection()
	{
		JDBCLink j = open("lamlog_test");
		j.ExecSQL("DROP TABLE IF EXISTS lamlog_test");
		Logger l = new Logger();
		l.SetModule("test");
		l.SetDestination("DBASE:" + DB + "lamlog_test");
		assertEquals(1, l.d.size());
		assertTrue(l.Store(false, "src", Logger.TYP_EVENT, Logger.LEV_ALARM, "say \"hi\" \\ bye"));
		((Logger.DBASE_Dest) l.d.elementAt(0)).jdbc.CloseJDBC();
		// past Message's 255 characters: cut, not refused
		assertTrue(l.Store(false, "src", Logger.TYP_ERROR, Logger.LEV_INFO_, "after" + "-".repeat(300)));

		assertTrue(j.OpenTable("lamlog_test", "ORDER BY Message DESC"));
		assertTrue(j.Fetch());
		j.GetObject();
		assertEquals("test", j.GetObject());
		assertEquals("src", j.GetObject());
		assertEquals("EVENT", j.GetObject());
		assertEquals("ALARM", j.GetObject());
		assertEquals("say \"hi\" \\ bye", j.GetObject());
		assertTrue(j.Fetch());
		for(int i = 0; i < 5; i++)
			j.GetObject();
		assertEquals(255, ((String) j.GetObject()).length());
		assertFalse(j.Fetch());
		j.CloseJDBC();
	}

	@Test
	void wrongPasswordOrTableFailsWithoutThrowing()
	{
		Logger l = new Logger();
		l.SetDestination("DBASE:mysql://lambda:wrong@127.0.0.1:3306/lambdatest/lamlog_test");
		assertEquals(new Vector(), l.d);

		JDBCLink j = open("NoSuchTable");
		assertFalse(j.OpenTable());
		assertFalse(j.Fetch());
		j.CloseJDBC();
	}
}
