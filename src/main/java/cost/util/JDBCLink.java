package cost.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** One database connection and one open table read row by row.
 *
 * <p><b>Types</b>: 0 is ODBC, the reference a data source name ("jdbc:odbc:" + ref; the JDK
 * has no such bridge since Java 8, so this needs a driver of its own); 1 is MYSQL, the
 * reference "host:port/database" opened with the MariaDB driver ("jdbc:mariadb://" + ref). A
 * reference already starting with "jdbc:" is used as it is. An empty user leaves the
 * credentials to the reference (e.g. "host:port/db?user=u&amp;password=p").
 *
 * <p><b>ParseURL</b> takes one string, with no ';' in it:
 * "mysql://user:pass@host:port/database/table" or "odbc://user:pass@dsn/table"; the part
 * after the last '/' is the table (sup_table), "user:pass@" may be left out.
 *
 * <p>Errors return false (null for GetObject) and are printed only when verbose is set.
 */
public class JDBCLink {

	public static final int ODBC = 0;
	public static final int MYSQL = 1;

	public boolean verbose = false;
	public String sup_table = null;
	/** The URL of the open connection, null when closed. */
	public String JDBCName = null;

	int sup_type = MYSQL;
	String sup_ref, sup_user = "", sup_pass = "";
	Connection con = null;
	PreparedStatement pst = null;
	ResultSet rs = null;
	int col = 0, ncol = 0;

	/** Records type, reference, credentials and table for OpenJDBC() and OpenTable(). */
	public boolean ParseURL(String url) {
		if(url == null)
			return(false);
		int p = url.indexOf("://");
		int t = url.lastIndexOf('/');
		if(p <= 0 || t <= p + 2 || t == url.length() - 1)
			return(false);
		String scheme = url.substring(0, p).toLowerCase();
		if(scheme.equals("mysql"))
			sup_type = MYSQL;
		else if(scheme.equals("odbc"))
			sup_type = ODBC;
		else
			return(false);
		String rest = url.substring(p + 3, t);
		sup_table = url.substring(t + 1);
		sup_user = "";
		sup_pass = "";
		int at = rest.lastIndexOf('@');
		if(at >= 0) {
			String cred = rest.substring(0, at);
			rest = rest.substring(at + 1);
			int c = cred.indexOf(':');
			sup_user = c < 0 ? cred : cred.substring(0, c);
			sup_pass = c < 0 ? "" : cred.substring(c + 1);
		}
		sup_ref = rest;
		return(rest.length() > 0);
	}

	public boolean OpenJDBC() {
		return(OpenJDBC(sup_type, sup_ref, sup_user, sup_pass));
	}

	public boolean OpenJDBC(int dbtype, String ref, String user, String pass) {
		if(ref == null)
			return(false);
		String url = ref.startsWith("jdbc:") ? ref : (dbtype == ODBC ? "jdbc:odbc:" : "jdbc:mariadb://") + ref;
		try {
			if(user == null || user.length() == 0)
				con = DriverManager.getConnection(url);
			else
				con = DriverManager.getConnection(url, user, pass);
			JDBCName = url;
			return(true);
		} catch(SQLException e) {
			Error("open " + url, e);
			return(false);
		}
	}

	/** True while the connection is open and answers. */
	public boolean TestJDBC() {
		try {
			return(con != null && con.isValid(5));
		} catch(SQLException e) {
			return(false);
		}
	}

	public void CloseJDBC() {
		CloseTable();
		try {
			if(con != null)
				con.close();
		} catch(SQLException e) { }
		con = null;
		JDBCName = null;
	}

	public boolean ExecSQL(String sql) {
		if(con == null)
			return(false);
		try {
			Statement st = con.createStatement();
			st.execute(sql);
			st.close();
			return(true);
		} catch(SQLException e) {
			Error(sql, e);
			return(false);
		}
	}

	/** Opens the table named by ParseURL. */
	public boolean OpenTable() {
		return(OpenTable(sup_table, null));
	}

	/** Selects all columns of table, the clause (e.g. "WHERE ...", "ORDER BY ...") appended when not null. */
	public boolean OpenTable(String table, String clause) {
		CloseTable();
		if(con == null)
			return(false);
		String sql = "SELECT * FROM " + table + (clause == null ? "" : " " + clause);
		try {
			pst = con.prepareStatement(sql);
			rs = pst.executeQuery();
			ncol = rs.getMetaData().getColumnCount();
			col = 0;
			return(true);
		} catch(SQLException e) {
			Error(sql, e);
			CloseTable();
			return(false);
		}
	}

	/** Moves to the next row; false at the end or on error. */
	public boolean Fetch() {
		col = 0;
		try {
			return(rs != null && rs.next());
		} catch(SQLException e) {
			Error("fetch", e);
			return(false);
		}
	}

	/** The next column of the row: null for SQL NULL and past the last column. */
	public Object GetObject() {
		if(rs == null || col >= ncol)
			return(null);
		try {
			return(rs.getObject(++col));
		} catch(SQLException e) {
			Error("column " + col, e);
			return(null);
		}
	}

	public void CloseTable() {
		try {
			if(rs != null)
				rs.close();
			if(pst != null)
				pst.close();
		} catch(SQLException e) { }
		rs = null;
		pst = null;
	}

	void Error(String what, SQLException e) {
		if(verbose)
			System.out.println("JDBC ERROR (" + what + "): " + e.getMessage());
	}
}
