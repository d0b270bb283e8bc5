/*
 * Records log events to a configurable set of destinations: a repository client, a JDBC table and
 * text files whose names can carry dates. SetDestination parses a semicolon-separated spec into
 * DestItem objects held in d. Each Store call fills the shared six-field array s, and may echo the
 * message to standard output and keep it in lastmsg. It then hands s to every destination in turn.
 * File destinations only queue copies and write them from their own thread every ten seconds or
 * when Flush is called. SetDestination must run before Store, which otherwise returns false.
 */
package cost.util;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class Logger {

// Field spec indexes
public static final int FLD_LTS = 0;		// Timestamp
public static final int FLD_MOD = 1;		// Module
public static final int FLD_SRC = 2;		// Source
public static final int FLD_TYP = 3;		// Event type
public static final int FLD_LEV = 4;		// Level
public static final int FLD_MSG = 5;		// Message

// Event types (3rd argument)
public static final String TYP_EVENT =	"EVENT";		// generic event
public static final String TYP_STATI =	"STATISTICS";	// statistics
public static final String TYP_ERROR =	"ERROR";		// error
public static final String TYP_EXCEP =	"EXCEPTION";	// exception
public static final String TYP_TRACE =	"TRACE";		// trace

// Importance levels (4th argument)
public static final int LEV_INFO_ = 0;					// Information
public static final int LEV_TROUB = 1;					// Trouble
public static final int LEV_ALARM = 2;					// Alarm
public static final int LEV_PANIC = 3;					// Panic

/**
 * Labels indexed by the LEV_ constants; Store looks the level up here, so a level outside 0 to 3
 * raises ArrayIndexOutOfBoundsException.
 */
public static final String[] lev_strings = new String[] {
												"INFO",
												"TROUBLE",
												"ALARM",
												"PANIC"
										};

/**
 * Field array reused by every Store call and indexed by the FLD_ constants; FLD_MOD persists
 * across calls while the other five are overwritten each time.
 */
public String[] s = new String[6];
/**
 * Active destinations; stays null until SetDestination runs, and while it is null Store logs
 * nothing and returns false.
 */
public Vector d = null;
/**
 * Messages logged with loclog set, oldest first, trimmed to the newest 1000 entries.
 */
public Vector lastmsg = new Vector();

//-----------------------------------------------------------------------------

// Base class for handling log clients
abstract class DestItem {

/**
 * Set by each subclass constructor once its link is ready; SetDestination discards destinations
 * left false.
 */
boolean valid = false;

public abstract boolean Store(String[] msgf);
/**
 * Default does nothing; only file destinations buffer, so only they override it.
 */
public void Flush() { }
}


// Logging to a RexAgent repository
class RA_Dest extends DestItem {

public static final int RARELREQ = 13;

String host, repo;
RAclient rc;

public RA_Dest(String longrepo) {
	int di = longrepo.indexOf(':');
	if(di < 0) {
        host = "127.0.0.1";
        repo = longrepo;
    } else {
		host = longrepo.substring(0, di);
		repo = longrepo.substring(di + 1);
	}

	// The destination becomes valid only when the ping answer is at least RARELREQ and the
	// repository opens with the PUTREPO request; otherwise SetDestination drops it.
	rc = new RAclient(host);

    // Link test
    if(rc.Ping() >= RARELREQ)
        if(rc.RepoOpen(null, "PUTREPO "+repo))
            valid = true;
}

/**
 * Tries one put after the reader check; on failure it closes the repository, reopens it and tries
 * the put once more, returning false if that also fails.
 */
public boolean Store(String[] msgf) {
    rc.RepoCheckReaders();
	if(rc.RepoPut(msgf))
        return(true);

    // Repository is closed... retry one time opening the repo
    rc.RepoClose();
    if(rc.RepoOpen(null, repo))
        if(rc.RepoPut(msgf))
            return(true);

    return(false);
}
}

// Writing operations to DB
class DBASE_Dest extends DestItem {

JDBCLink jdbc = new JDBCLink();
StringBuffer sbsql = new StringBuffer(512);

/**
 * The connection is opened and the six-column log table created only when the URL parses; valid
 * mirrors whether that statement succeeded.
 */
public DBASE_Dest(String dbase) {
	// Record default parameters for DB
    if(jdbc.ParseURL(dbase)) {
		jdbc.verbose = true;						// Be verbose on errors
       	jdbc.OpenJDBC();
        valid = jdbc.ExecSQL("CREATE TABLE IF NOT EXISTS " + jdbc.sup_table + " (" +
                        "Time DATETIME" + ", " +
                        "Module VARCHAR(32)" + ", " +
                        "Source VARCHAR(128)" + ", " +
                        "Type VARCHAR(32)" + ", " +
                        "Level VARCHAR(32)" + ", " +
                        "Message VARCHAR(255)" +
                    ")");
 
	}
}

// Escape a value for use inside a double-quoted SQL string literal
private String SqlQuote(String value) {
	if(value == null)
		return(null);
	// Backslashes are doubled and double quotes doubled, so say "x" becomes say ""x"" inside the
	// literal; a null field returns null, which StringBuffer.append writes as the text null.
	return(value.replace("\\", "\\\\").replace("\"", "\"\""));
}

/**
 * Reads the fields from the enclosing Logger's s array, the same array Logger.Store passes in. A
 * failed connection test closes the link, and a null JDBCName makes it reopen the connection and
 * re-create the table before the insert.
 */
public boolean Store(String[] msgf) {
	// If not connected, attempt to fix the error
	if(!jdbc.TestJDBC())
		jdbc.CloseJDBC();
	if(jdbc.JDBCName == null) {
       	jdbc.OpenJDBC();
        valid = jdbc.ExecSQL("CREATE TABLE IF NOT EXISTS " + jdbc.sup_table + " (" +
                        "Time DATETIME" + ", " +
                        "Module VARCHAR(32)" + ", " +
                        "Source VARCHAR(128)" + ", " +
                        "Type VARCHAR(32)" + ", " +
                        "Level VARCHAR(32)" + ", " +
                        "Message VARCHAR(255)" +
                    ")");
	}
	// Create the INSERT clause and pass to JDBC object
	sbsql.setLength(0);
	// Values follow the FLD_ order, matching the column order of the CREATE TABLE statement.
	sbsql.append("INSERT INTO " + jdbc.sup_table + " VALUES (");

	sbsql.append("\"").append(SqlQuote(s[FLD_LTS])).append("\"").append(", ");
	sbsql.append("\"").append(SqlQuote(s[FLD_MOD])).append("\"").append(", ");
	sbsql.append("\"").append(SqlQuote(s[FLD_SRC])).append("\"").append(", ");
	sbsql.append("\"").append(SqlQuote(s[FLD_TYP])).append("\"").append(", ");
	sbsql.append("\"").append(SqlQuote(s[FLD_LEV])).append("\"").append(", ");
	sbsql.append("\"").append(SqlQuote(s[FLD_MSG])).append("\"").append(")");

	return(jdbc.ExecSQL(sbsql.toString()));
}

}

// Writing operations to file
class FILE_Dest extends DestItem implements Runnable {

/**
 * Queue of copied field arrays waiting for the next Flush; Store fills it from the caller's thread
 * and the timer thread drains it.
 */
Vector pending = null;
String filename = null;

/**
 * Starts one background thread per destination that flushes every ten seconds; the destination is
 * always valid because the file is only opened at flush time.
 */
public FILE_Dest(String fname) {
	filename = fname;
	pending = new Vector();
	(new Thread(this)).start();
	valid = true;
}
public boolean Store(String[] msgf) {
	// Just record locally
	String[] localf = new String[msgf.length];
	// The fields are copied because Logger reuses its s array and overwrites it on the next Store.
	System.arraycopy(msgf, 0, localf, 0, msgf.length);
	pending.addElement(localf);
	return(true);
}

public void run() {
	// Do recording of possible pending messages every 10 seconds
	while(true) {
		try {
			// Exceptions, including interruption, are ignored, so the loop never ends.
			Thread.sleep(10000);
			Flush();
		} catch(Exception e) { }
	}
    
}

public void Flush() {               // This does the real file I/O

if(pending.isEmpty())
    return;

// Resolve date substitutions
Date now = null;
// The first occurrence of each token is replaced: $_DAY$ becomes year*10000+month*100+day, an
// eight-digit yyyymmdd value; $_MONTH$ becomes year*100+month; $_YEAR$ becomes the four-digit
// year. getYear counts from 1900 and getMonth from 0, hence the corrections. The added lengths 6,
// 8 and 7 are the token lengths, and a name containing $_DAY$ moves to a new file each day.
String modname = filename;
int marker;

if((marker = modname.indexOf("$_DAY$")) >= 0) {
    if(now == null) now = new Date();
    int value = 10000 * (1900 + now.getYear()) + 100 * (now.getMonth() + 1) + now.getDate();
    modname = modname.substring(0, marker) + Integer.toString(value) + modname.substring(marker + 6);
}
if((marker = modname.indexOf("$_MONTH$")) >= 0) {
    if(now == null) now = new Date();
    int value = 100 * (1900 + now.getYear()) + (now.getMonth() + 1);
    modname = modname.substring(0, marker) + Integer.toString(value) + modname.substring(marker + 8);
}
if((marker = modname.indexOf("$_YEAR$")) >= 0) {
    if(now == null) now = new Date();
    int value = (1900 + now.getYear());
    modname = modname.substring(0, marker) + Integer.toString(value) + modname.substring(marker + 7);
}

FileWriter fh = null;

try {
	// Opens in append mode, so successive flushes to the same name accumulate.
	fh = new FileWriter(modname, true);
} catch(Exception e) { 
	// If opening fails, pending messages are dropped
    pending.removeAllElements();
	return;
}

try {
	while(!pending.isEmpty()) {
		// Each message leaves the queue before it is written; if a write throws, that message is
		// lost while later ones stay queued for the next flush.
		String[] eventf = (String[]) pending.remove(0);
		// Write the message elements to file
		for(int i = 0; i < eventf.length; i++) {
			// Fields are joined with ';' with no trailing separator, one event per line; values
			// containing ';' or newlines are written unchanged.
			if(i == eventf.length - 1)
				fh.write(eventf[i]);
			else
				fh.write(eventf[i] + ';');
		}
		fh.write("\n");
	}
} catch(Exception e) { }

// Close the output file
try {
	fh.close();
} catch(Exception e) { }
}


}

//-----------------------------------------------------------------------------

SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", 
                                                    Locale.US);

// Main creator: load only subsystem ID string
public Logger() {
	// Only the module is preset; the other fields are filled on each Store.
	s[FLD_MOD] = "";
}

// This declare the specific subsystem ID for subsequent messages
public void SetModule(String sysstring) {
	s[FLD_MOD] = sysstring;
}

// Set up the log destinations
public void SetDestination(String rarelrc) {        // Syntax: <typcde>:<extra> ; ...
    // Accepts specs such as "FILE:app_$_DAY$.log;RA:host:repo"; each entry is split at its first
    // colon, so the RA entry receives "host:repo". Entries without a colon, unknown codes and
    // destinations that fail to initialise are skipped, and each call replaces the whole list.
    DestItem optr = null;

	d = new Vector();

    StringTokenizer stk = new StringTokenizer(rarelrc, ";");
    while(stk.hasMoreTokens()) {
        String spec = stk.nextToken();
        int st = spec.indexOf(':');
        if(st < 0)
            continue;
        String typcde = spec.substring(0, st);
        String extra = spec.substring(st + 1);
        optr = null;

        if(typcde.equals("RA"))
            optr = new RA_Dest(extra);
        if(typcde.equals("FILE"))
            optr = new FILE_Dest(extra);
        if(typcde.equals("DBASE"))
            optr = new DBASE_Dest(extra);

        if(optr != null && optr.valid)
            d.addElement(optr);
    }
}

// Message recording (for exceptions)
public boolean Store(boolean loclog, 
                String source, 
                String eventype, 
                                int level, 
                Exception exptr) {	
	// Renders the full stack trace into memory and logs it with a STACKTRACE: prefix. If that
	// fails, including when exptr is null, the failure itself is logged from source Logger.java as
	// an exception event at the same level.
	try {
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		exptr.printStackTrace(new PrintStream(ostr));
		ostr.close();
						return(Store(loclog, source, eventype, level, "STACKTRACE: " + new String(ostr.toByteArray())));
	} catch(Exception e) {
		return(Store(loclog, "Logger.java", TYP_EXCEP, level, e.toString()));
	}
}

// Save event and message into logger
public boolean Store(boolean loclog, 
                String source, 
                String eventype, 
                                int level, 
                String message) {

if(d == null)
	return(false);

boolean allok = true;

// Timestamp uses the yyyy/MM/dd HH:mm:ss.SSS pattern in the US locale.
s[FLD_LTS] = dateFormat.format(new Date());	// Immediate timestamp
s[FLD_SRC] = source;
s[FLD_TYP] = eventype;
s[FLD_LEV] = lev_strings[level];
s[FLD_MSG] = message;

// Local logging echoes only the message text, not the other fields.
if(loclog) {
    // Keep last 1000 messages
    lastmsg.addElement(message);
    while(lastmsg.size() > 1000)
        lastmsg.removeElementAt(0);
    
    System.out.println(message);
}

// Every destination is tried even after one fails; the result is true only if all succeed.
for(int i=0; i<d.size(); i++)
    if(!((DestItem) d.elementAt(i)).Store(s))
        allok = false;

return(allok);
}

/**
 * Makes file destinations write their queues now instead of waiting for the ten-second timer.
 */
public void Flush() {

for(int i=0; i<d.size(); i++)
    ((DestItem) d.elementAt(i)).Flush();
}

}
