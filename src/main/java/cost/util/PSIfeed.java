/*
 * Feeds tag definitions into a RexWinterface connection as an INI file directs, either standalone
 * through main or as a Cannable thread started by run(String[]). run reads the records in order:
 * uninumber and psi set up the connection, and tag, define, srctable, link and wait records then
 * act on it. CreateTAG, SetSource and LoadDB take their parameters from the shared TAG fields, so
 * a link applies to the most recently created tag. Any record that needs the connection fails with
 * a sequence error unless a psi record came first.
 */
package cost.util;

import cost.util.rex.RexConnector;
import cost.util.rex.RexWinterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class PSIfeed implements Cannable {

public static final String RELEASE = "1.0";
public static final boolean REXDEBUG = false;

long uninumber = 0;
String psiloc = null;
String psiref = null;
String table = null;

String TAGname;
String TAGclass;
int TAGclear;
long TAGarea;
String TAGflags;
String TAGargs;

String fromTAG;

RexWinterface rexwi = null;

// Cannable implementation
Thread t = null;
public String[] argv = null;
public static void main(String[] argv) {
	PSIfeed self = new PSIfeed();
	self.argv = argv;
	self.run();
}

public PSIfeed() { }

/**
 * Embedded start: cannedexec makes run end by clearing modrunstate instead of exiting the process.
 */
public Thread run(String[] argv) {
	cannedexec = true;
	this.argv = argv;
	modrunstate = true;
	t = new Thread(this);
	t.start();
	return(t);
}
/**
 * Does nothing unless a thread exists and is still marked running; otherwise it halts the thread
 * and closes the connection.
 */
public void stop() {
	if(t != null && modrunstate) { } else
		return;
	modrunstate = false;
	t.stop();
	if(rexwi != null) {
		rexwi.RW_Finish();
		rexwi = null;
	}
}
public boolean cannedexec = false;
public boolean RURunning() {
	return(modrunstate);
}
public boolean modrunstate = false;
// Cannable implementation

PrintStream fout = null;

/**
 * Messages go to standard output and, after an outfile record has been read, also to that file;
 * earlier messages are not copied there.
 */
private void PrintOut(String message) {
	System.out.println(message);
	if(fout != null)
		fout.println(message);
}
private void PrintOut(Exception message) {
	message.printStackTrace();
	if(fout != null)
		message.printStackTrace(fout);
}



public void run() {

try {
	if(argv.length < 1) {
		PrintOut("\tMissing INI file: can't continue");
		if(cannedexec)
			modrunstate = false;
		else
			System.exit(0);
		return;
	}
	
	// Records the current thread so stop also works when run was called directly.
	t = Thread.currentThread();
	
	System.setSecurityManager(null);
	
	INIRead inir = new INIRead(argv[0], (argv.length>1)? argv[1] : null);
	if(inir.Open()) {
	// Loop through the INI file for getting parameters
	String[] inirec;
	while((inirec = inir.Fetch()) != null) {
		// The connector takes uninumber when psi creates it, so uninumber must appear before psi
		// to take effect.
		if(inirec[0].equals("uninumber")) {
			try {
				uninumber = Long.parseLong(inirec[1]);
			} catch(NumberFormatException e) {
				PrintOut("*** BEWARE, BAD UNINUMBER ***");
			}
			continue;
		}
		if(inirec[0].equals("psi")) {
			// The optional second argument also names the connector, defaulting to PSIFEED.
			rexwi = new RexConnector(inirec[1], RexConnector.RWI_MONODIR, uninumber, 
			(argv.length > 1) ? argv[1] : "PSIFEED", REXDEBUG);
			continue;
		}
		if(inirec[0].equals("srctable")) {
			table = inirec[1];
			LoadDB();
			continue;
		}
		if(inirec[0].equals("outfile")) {
			try {
				fout = new PrintStream(new FileOutputStream(inirec[1]));
			} catch(Exception e) {
				PrintOut(e);
			}
			continue;
		}
		if(inirec[0].equals("tag")) {
			// Expects name;class;numbers;flags;args with at least four semicolons.
			// "T1;*base;2,500;F;x=1" gives clear 2, area 500 and flags F. Without a comma, as in
			// "T1;*base;2;500;x=1", the fourth field is read as the area and flags are empty.
			// Unparsable numbers become 0.
			String all = inirec[1];
			int ist;
			if((ist = all.indexOf(';')) >= 0) { } 
				else {
				PrintOut("ERROR: bad syntax in INI file");
					continue;
			   }
			TAGname = all.substring(0, ist).trim();
			all = all.substring(ist + 1);
			if((ist = all.indexOf(';')) >= 0) { } 
				else {
				PrintOut("ERROR: bad syntax in INI file");
					continue;
			   }
			TAGclass = all.substring(0, ist).trim();
			all = all.substring(ist + 1);
			if((ist = all.indexOf(';')) >= 0) { } 
				else {
				PrintOut("ERROR: bad syntax in INI file");
					continue;
			   }
			String numvals = all.substring(0, ist).trim();
			all = all.substring(ist + 1);
			if((ist = all.indexOf(';')) >= 0) { } 
				else {
				PrintOut("ERROR: bad syntax in INI file");
					continue;
			   }
			String flags = all.substring(0, ist).trim();
			all = all.substring(ist + 1);
			// Attempt to break in two parts
			if((ist = numvals.indexOf(',')) >= 0) { 
				try {
					TAGclear = Integer.parseInt(numvals.substring(0, ist).trim());
				} catch(Exception e) {
					TAGclear = 0;
				}
				try {
					TAGarea = Long.parseLong(numvals.substring(ist + 1).trim());
				} catch(Exception e) {
					TAGarea = 0;
				}
				TAGflags = flags.trim();
			} else {
				try {
					TAGclear = Integer.parseInt(numvals.trim());
				} catch(Exception e) {
					TAGclear = 0;
				}
				try {
					TAGarea = Long.parseLong(flags.trim());
				} catch(Exception e) {
					TAGarea = 0;
				}
				TAGflags = "";
			}
			TAGargs = all.trim();
			CreateTAG();
			continue;
		}
		if(inirec[0].equals("link")) {
			// Each semicolon-separated name is linked as a source of the tag named last.
			StringTokenizer stk = new StringTokenizer(inirec[1], ";");
			while(stk.hasMoreTokens()) {
				fromTAG = stk.nextToken().trim();
				SetSource();
			}
			continue;
		}
		if(inirec[0].equals("define")) {
			// A null TAGname makes CreateTAG only define the class.
			TAGname = null;
			TAGclass = inirec[1];
			CreateTAG();
			continue;
		}
		if(inirec[0].equals("wait")) {
			PrintOut("*************** WAIT "+inirec[1]+" secs ***************");
			try {
				// The value is in seconds; a non-numeric value skips the wait.
				Thread.sleep(1000L*Integer.parseInt(inirec[1])); 
			} catch(Exception e) { 
			}
			continue;
		}
	}			// INI records
	inir.Close();
	}

	if(fout != null)
		fout.close();
	if(rexwi != null) {
		rexwi.RW_Finish();
		rexwi = null;
	}

} catch(Exception e) {
	PrintOut(e);
}
// Reached on normal end and after an exception; standalone runs then exit.
modrunstate = false;
// Ends the process in standalone mode only.
if(!cannedexec)
	System.exit(0);

}

/**
 * Needs the connection from an earlier psi record. For each row the GetObject calls supply name,
 * class, clear, area and args in that order, and the tag is created. Every further non-null value
 * is then linked as a source. TAGflags is not read from the row and keeps its last value.
 */
public void LoadDB() {
try {
    if(rexwi == null) {
    	PrintOut("ERROR: bad sequence in INI file");
    	return;
    }
	JDBCLink jl = new JDBCLink();
    if(jl.ParseURL(table)) {
    	if(jl.OpenJDBC()) {
    		try {
    		if(jl.OpenTable()) {
    			try {
    			while(jl.Fetch()) {

    				TAGname = jl.GetObject().toString();
					TAGclass = jl.GetObject().toString();
					// The clear value must be an Integer; any other type raises
					// ClassCastException, which ends the whole load after the table and connection
					// are closed.
					TAGclear = (Integer) jl.GetObject();
					TAGarea = Long.parseLong(jl.GetObject().toString());
					Object targs = jl.GetObject();
					if(targs == null)
						TAGargs = "";
					   else
						TAGargs = targs.toString();
					CreateTAG();

					// Loop on link records
					Object fobj;
					while((fobj = jl.GetObject()) != null) {
						fromTAG = fobj.toString();
						SetSource();
					}

    			}
    			} finally {
    			jl.CloseTable();
    			}
				} else
				PrintOut("Error in ODBC access to FEED table");
    		} finally {
			jl.CloseJDBC();
    		}
			} else
			PrintOut("Error in ODBC access to FEED DB");
	} else
		PrintOut("Error in parsing URL");

} catch(Exception e) {
	PrintOut("Error: "+e);
}
}

public void CreateTAG() {

final int MAXTRIES = 10;

try {

    if(TAGname == null)
    	PrintOut("DEFINE: "+TAGclass);
    	else
    	PrintOut("TAG: "+TAGname+"("+TAGargs+")"+"["+TAGflags+"]");

    if(rexwi == null) {
    	PrintOut("ERROR: bad sequence in INI file");
    	return;
    }

    // Up to MAXTRIES attempts with three seconds between them; a warning is printed after each
    // failure, including the last.
    int trycount = MAXTRIES;
    while(trycount-- > 0) {
		boolean rval;
		
		// Create the one TAG here
		if(TAGclass.startsWith("*")) { 
			// Create from template
			rval = rexwi.CreateTAG(TAGname,	
							Template.AUTOSET,
							TAGclass,
					null,
							TAGclear, TAGarea, 
							TAGflags+';'+TAGargs);
			if(rval)
				break;
        } else {
			// Create from class
			int ist;
			byte[] bcode = null;
			
			// First, remove the filename part
			try {
				// If TAGclass names an existing file, its bytes are sent as code and the name is
				// cut to the file name before its first dot, e.g. lib/Feed.v2.class becomes Feed.
				// Otherwise no code is sent and the name is used unchanged. TAGclass keeps the
				// shortened name for later attempts, and a read error ends CreateTAG without
				// retrying.
				File f = new File(TAGclass);
				if(f.exists() && f.isFile()) { } else
					f = null;
				if(f != null) {
					TAGclass = f.getName();
					// Take the string up to extension
					while(true) {
							if((ist = TAGclass.lastIndexOf('.')) < 0)
								break;
						TAGclass = TAGclass.substring(0, ist);
					}
					// Open as binary
					bcode = new byte[(int) f.length()];
					FileInputStream fis = new FileInputStream(f);
					fis.read(bcode);
					fis.close();
				}
			} catch(IOException fe) {
				PrintOut(fe);
				return;
			}
			
			rval = this.rexwi.CreateTAG((TAGname == null)? "* define only *" : TAGname,	
							Template.AUTOSET,
							TAGclass,
							bcode,		// or NULL 
							TAGclear, TAGarea, 
							TAGflags+';'+TAGargs);
			if(rval)
				break;
        }			// from class
       
        PrintOut("WARNING: retry CreateTAG for " + TAGname);
        Thread.sleep(3000);
    }
    
} catch(Exception e) {
	PrintOut(e);
}
}

/**
 * Errors are printed and not rethrown, so a failed link does not stop the INI loop or the database
 * load.
 */
public void SetSource() {
try {
	PrintOut("   Link: "+fromTAG);
	if(rexwi == null) {
		PrintOut("ERROR: bad sequence in INI file");
		return;
	}

	rexwi.SetTAGSource(TAGname, fromTAG);
} catch(Exception e) { 
	PrintOut(e);
}
}

}
