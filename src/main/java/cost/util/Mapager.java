/*
 * Rewrites every .lni file in a fixed working directory. Each file is split into records, and any
 * record whose first line is OBJECT PLACE gets its first :PAR10 line replaced with :PAR10 63. The
 * records are then written back over the same file, and the names of changed files are printed.
 */
package cost.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

class Mapager {
	String basedir = "C:/mapwork";

public static void main(String[] argv) {
	new Mapager().main2(argv);
}

public void main2(String[] argv) {

// Shared across files; cleared after each record and on error, so a half-built record from a
// failed file is not carried into the next one.
Vector eventstart = new Vector();
File wdir = new File(basedir);
if(wdir.isDirectory()) { } else
	return;

File[] flist = wdir.listFiles();
for(int i=0; i<flist.length; i++) {
	if(flist[i].isFile()) { }
		else continue;
	String isodesc = flist[i].getName();
	if(isodesc.endsWith(".lni")) { } else
		continue;
	BufferedReader br = null;
	String opstr;
	try {
	
	br = new BufferedReader(new FileReader(flist[i]));
	
	// Loop into the stream and split into messages
	int lncnt = 0;
	Vector reclst = new Vector();
	while(true) {
		String aline = br.readLine();
		if(aline == null)
			break;
		// Clear trailing comments
		int ist = aline.indexOf("//");
		if(ist >= 0)
			aline = aline.substring(0, ist);
		// Skip empty lines
		String trimmed = aline.trim();
		if(trimmed.length() == 0)
			continue;
		// A line starting with ':' continues the current record; any other line closes the pending
		// record and starts a new one. For example "OBJECT PLACE", ":PAR1 5" and ":PAR10 12" form
		// one three-field record.
		if(trimmed.charAt(0) == ':') { }
		else
		if(eventstart.size() > 0) {
			// Break into a new record if we see a tag
			reclst.addElement(MakeRecord(eventstart));
			eventstart.removeAllElements();
		}
		eventstart.addElement(trimmed);
	}						// loop through records
	
	br.close();
	if(eventstart.size() > 0) {
		// Create last record
		reclst.addElement(MakeRecord(eventstart));
		eventstart.removeAllElements();
	}
	
	// Check loaded records
	boolean modif = false;
	for(int j=0; j<reclst.size(); j++) {
		Record rec = (Record) reclst.elementAt(j);
		if(rec.fieldValues[0].equals("OBJECT PLACE")) {
			// Matches a field containing :PAR10 anywhere, so :PAR100 would match as well; only the
			// first match is replaced.
			int fieldidx = FindFirstInside(rec, ":PAR10");
			if(fieldidx >= 0) {
				rec.fieldValues[fieldidx] = ":PAR10 63";
				modif = true;
			}
		}
	}
	if(modif)
		System.out.println(isodesc);
	
	// The file is rewritten even when nothing changed; stripped comments, blank lines and
	// indentation are not restored, and each record is followed by one blank line.
	BufferedWriter bw = new BufferedWriter(new FileWriter(flist[i]));
	
	for(int j=0; j<reclst.size(); j++) {
		Record rec = (Record) reclst.elementAt(j);
		for(int rcnt=0; rcnt<rec.fieldValues.length; rcnt++) {
			opstr = rec.fieldValues[rcnt];
			bw.write(opstr, 0, opstr.length());
			bw.newLine();
		}
	
		bw.newLine();
	}
	
	bw.close();
	
	} catch(Exception e) {
		eventstart.removeAllElements();
		System.err.println(isodesc + ": " + e);
	}
}
}

private Record MakeRecord(Vector elements) {
Record rc = new Record(elements.size());
for(int fii=0; fii<elements.size(); fii++)
	rc.fieldValues[fii] = (String) elements.elementAt(fii);
return(rc);
}

private int FindFirst(Record rec, String patter) {
	// Index of the first field starting with the given string
	for(int j=0; j<rec.fieldValues.length; j++)
		if(rec.fieldValues[j].startsWith(patter))
			return(j);
	return(-1);
}

private int FindFirstInside(Record rec, String patter) {
	// Index of the first field containing the given string
	for(int j=0; j<rec.fieldValues.length; j++)
		if(rec.fieldValues[j].indexOf(patter) >= 0)
			return(j);
	return(-1);
}

/**
 * Returns the three trimmed tokens, or null unless there are exactly three; StringTokenizer skips
 * empty tokens, so "a;;b" with delimiter ";" gives two tokens and null.
 */
private String[] SplitPDN(String chain, String delim) {
StringTokenizer stk = new StringTokenizer(chain, delim);
if(stk.countTokens() == 3) {
	String[] rval = new String[3];
	rval[0] = stk.nextToken().trim();
	rval[1] = stk.nextToken().trim();
	rval[2] = stk.nextToken().trim();
	return(rval);
}
return(null);
}

}
