/*
 * Plays, stops or loops an audio clip in response to values appearing in other tables. ParseParam
 * gathers FILE, SOURCE, SELECT and EDITID settings, and Init must then be called to load the clip,
 * resolve each source and select expression through g.LTparse, replay the existing rows of every
 * source through update and register as their observer. Each later notification passes through
 * update, which drops it when a select condition on that table fails and otherwise hands the
 * source cell's text to setValueRowCol as a sound command. Kill deregisters from every observed
 * table, and most other table-style methods return fixed or empty results.
 */
package cost.lambda;

import cost.util.Record;

import java.applet.AudioClip;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

//===========================================================================
public class SoundPOD 
//===========================================================================
implements Observer, LT_interface {

	public   Global       g               = null; 
	public   LBase        lb              = null; 
	/**
	 * Set from the EDITID parameter and handed back by getEditID.
	 */
	public   String       editid          = null;
	/**
	 * Every Observable this POD registered with through ObsLinkTo, kept so Kill can deregister
	 * from each; entries are stored as given, duplicates included.
	 */
	Vector              observed        = null;

	// Name of the POD
	public   String  name                 = "";

	// Configuration
	String                sndfile         = null;
	/**
	 * Clip loaded in Init from sndfile; while it is null setValueRowCol ignores every command.
	 */
	AudioClip             snd             = null;

	// Source of actions
	private  Vector       tmpsrc          = null;
	/**
	 * SELECT strings as gathered by ParseParam, like tmpsrc for SOURCE strings; Init parses both
	 * into the arrays below and then sets them to null.
	 */
	private  Vector       tmpsel          = null;
	/**
	 * Parallel arrays with one slot per SOURCE: the resolved table, its name as matched in update,
	 * and the column taken from ndx[0] of LTparse. A slot whose source did not resolve keeps a
	 * null table and name and never matches.
	 */
	public   LT_interface[] lt_inter      = null;
	public   String[]     lt_name         = null;
	public   int[]        index           = null;

	/**
	 * Parallel arrays with one slot per SELECT condition: resolved table, its name, column,
	 * operator code 0 to 5 set in Init, and the text compared against.
	 */
	public   LT_interface[] S_lt_inter    = null;
	public   String[]     S_lt_name       = null;
	public   int[]        S_index         = null;
	public   int[]        S_operator      = null;
	public   String[]     S_value         = null;

	//----------------------------------------------
	public SoundPOD(String vname, LBase vlb, Global pg) {
		//----------------------------------------------
		System.out.println("------------- SOUNDPOD --------------");
		name         = vname;
		lb           = vlb;
		g            = pg;
	}

	//------------------------------------------------------------------
	public boolean ParseParam(String key, String cmd) {
		//------------------------------------------------------------------

		if      (key.equals("FILE"))
			sndfile = cmd;
		else if (key.equals("SOURCE")) {
			// Repeated SOURCE keys accumulate instead of replacing each other, so several tables
			// can drive one POD.
			if (tmpsrc == null) tmpsrc = new Vector();
			tmpsrc.addElement(cmd);
		}
		else if (key.equals("SELECT")) {
			if (tmpsel == null) tmpsel = new Vector();
			tmpsel.addElement(cmd);
		}
		else if (key.equals("EDITID"))
			editid = cmd;
		else 
			return false;
		// True tells the caller the key was consumed; any unknown key falls through to false.
		return true;
	}

	//------------------------------------------------------------------
	public void Init() {
		//------------------------------------------------------------------
		// Load the sound (if any)

		if (sndfile != null)
			snd = g.LoadSound(sndfile);

		// Initialize the sources (if any)

		int len = 0;
		// len stays 0 when no SOURCE was given, which turns the linking loop at the end of Init
		// into a no-op.
		if (tmpsrc != null) {
			len       = tmpsrc.size();
			lt_inter  = new LT_interface[len];
			lt_name   = new String[len];
			index     = new int[len];
			for (int i=0; i<len; i++) {
				String src = (String)tmpsrc.elementAt(i);
				int[] ndx = new int[2];
				// LTparse fills ndx, and only ndx[0], the column, is kept.
				lt_inter[i] = g.LTparse(lb, src, ndx);
				if (lt_inter[i] != null) {
					index  [i]  = ndx[0];
					lt_name[i]  = lt_inter[i].getName();
				}
			}
			// Emptied and nulled here because tmpsrc is reused further down as a set of already
			// linked tables.
			tmpsrc.removeAllElements(); tmpsrc = null;
		}

		// Initialize the select (if any)

		if (tmpsel != null) {
			int nsel = tmpsel.size();
			S_lt_inter  = new LT_interface[nsel];
			S_lt_name   = new String[nsel];
			S_index     = new int[nsel];
			S_operator  = new int[nsel];
			S_value     = new String[nsel];

			// Each SELECT needs three ';'-separated parts, source, operator and value; for example
			// "T;>=;10" gives operator code 3 and value "10". With fewer parts nextToken throws
			// out of Init.
			for (int i=0; i<nsel; i++) {
				// A null name keeps the condition inactive, since update tests only slots with a
				// name; an unknown operator skips the rest of the loop and so leaves the slot
				// inactive.
				S_lt_name[i] = null;

				// Parse the select
				String sel = (String)tmpsel.elementAt(i);
				StringTokenizer st = new StringTokenizer(sel, ";");

				// First Identifies
				String src = st.nextToken().trim();

				// Second Identifies the operator
				String operator    = st.nextToken().trim();

				// Third identifies the value
				S_value[i] = st.nextToken().trim();

				// Determine the operator
				if      (operator.equals("!=") || operator.equals("<>")) S_operator[i] = 0;
				else if (operator.equals("==") || operator.equals("="))  S_operator[i] = 1;
				else if (operator.equals(">"))                           S_operator[i] = 2;
				else if (operator.equals(">="))                          S_operator[i] = 3;
				else if (operator.equals("<"))                           S_operator[i] = 4;
				else if (operator.equals("<="))                          S_operator[i] = 5;
				else continue;

				// Search the source
				int[] ndx = new int[2];
				// As for sources, the compared column comes from ndx[0].
				S_lt_inter[i] = g.LTparse(lb, src, ndx);
				if (S_lt_inter[i] != null) {
					S_index[i]  = ndx[0];
					S_lt_name[i]= S_lt_inter[i].getName();
				}
			}
			tmpsel.removeAllElements(); tmpsel = null;
		}

		// Link the sources
		// They have to report their full content

		int[] what = new int[2];
		// tmpsrc now records tables already linked, so a table named by several SOURCE entries is
		// replayed and observed once.
		tmpsrc = new Vector();
		for (int i=0; i<len; i++)
			if (lt_inter[i] != null && !tmpsrc.contains(lt_inter[i])) {
				tmpsrc.addElement(lt_inter[i]);
				// For a TAGData source, Lock makes addRecord wait, so no row can arrive between
				// the replay below and the registration and be missed.
				lt_inter[i].Lock();
				Observable obs = lt_inter[i].getObservable();
				int n = lt_inter[i].getRowCount();
				// Row 0 is the header row in TAGData's numbering, so the replay starts at 1 and
				// feeds each row to update as an added event {1, j}.
				for (int j=1; j<n; j++) {
					what[0] = 1;
					what[1] = j;
					update(obs, what);
				}
				ObsLinkTo(obs);
				lt_inter[i].UnLock();
			}
			tmpsrc = null;
	}

	//------------------------------------------------------------------------
	public int GetType() { return 3; }
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	public Object[] OmegaLink(Observer fObs, int fRow, int fFld, int oCol) { return null; }
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	public Observable getObservable() { return null; }
	//------------------------------------------------------------------------

	//-----------------------------------------
	public String getValueRowCol(int r, int c) {
		//-----------------------------------------
		return "";
	}

	//----------------------------------------------------
	public void setValueRowCol(int r, int c, String cmd) {
		//----------------------------------------------------
		if (snd == null) return;
		// Matching is case-sensitive, and any other command text is ignored.
		if      (cmd.equals("STOP")) snd.stop();
		else if (cmd.equals("PLAY")) snd.play();
		else if (cmd.equals("LOOP")) snd.loop();
	}

	//-----------------------------
	public String getName() { 
		//-----------------------------
		return name; 
	}

	//-------------------------------
	public int getColCount() { 
		//-------------------------------
		return 1; 
	}

	//-------------------------------
	public int getRowCount() { 
		//-------------------------------
		return 1; 
	}

	//------------------------------------------
	public LColType getColType(int c) { 
		//------------------------------------------
		return null;
	}

	//-------------------------------------------------------
	public Record getRecord(int row) {
		//-------------------------------------------------------
		return null;
	}

	// ---------------------------------------------------------
	public void update (Observable o, Object arg) { 
		// ---------------------------------------------------------
		LT_interface lti = (LT_interface)o;
		// what[0] is the event kind and what[1] the 1-based row, as sent by TAGData.addRecord.
		int[] what = (int[])arg;

		// This local name is the notifying table's name and shadows the POD's own name field.
		String  name = lti.getName();

		// Check the select conditions on this source

		if (S_lt_inter != null) {
			for (int i=0; i<S_lt_inter.length; i++) {
				if (S_lt_name[i] != null && S_lt_name[i].equals(name)) {
					// The condition reads the notified row, so a condition on one table is tested
					// only for events coming from that table.
					String value = lti.getValueRowCol(what[1], S_index[i]);
					switch (S_operator[i]) {
					case 0: if (value.equals(S_value[i])) return; break;
					case 1: if (!value.equals(S_value[i])) return; break;
					default: // ">", ">=", "<", "<=": as numbers, or as texts when not numbers
						double d;
						// Numeric when both texts parse, e.g. "10" against "9" gives d = 1 so ">"
						// passes; if either fails to parse, String.compareTo decides, e.g. "abc"
						// against "abd" gives -1 so ">" drops the event.
						try { d=Double.parseDouble(value)-Double.parseDouble(S_value[i]); } catch(Exception ex) { d=value.compareTo(S_value[i]); }
						// Each test is the negation of its operator, so returning means the
						// condition failed and no sound command is issued.
						if (S_operator[i]==2 && d<=0 || S_operator[i]==3 && d<0 || S_operator[i]==4 && d>=0 || S_operator[i]==5 && d>0) return;
						break;
					}
				}
			}
		}


		// After the select checks, only added (1) and changed (3) events act; deletions and
		// flushes do nothing.
		switch (what[0]) {
		case 1:   // Some records were added
		case 3:   // Some records were change

			int index = -1;
			// The first SOURCE whose name matches wins; this local index shadows the index field,
			// hence this.index below.
			for (int i=0; i<lt_name.length; i++)
				if (name.equals(lt_name[i])) {
					index = i;
					break;
				}

			if (index >= 0) {

				// Prepare the value

				String value = null;
				// For a source of type 2 the fixed row this.index[index] at column 1 is read,
				// whatever row changed; for other types the changed row at the configured column
				// is read.
				if (lti.GetType() == 2)
					value = lt_inter[index].getValueRowCol(this.index[index], 1);
				else
					value = lt_inter[index].getValueRowCol(what[1], this.index[index]);

				// The cell text itself is the command, so the source must hold STOP, PLAY or LOOP
				// for a sound to change; the row and column arguments are not used.
				setValueRowCol(1, 1, value);
			}
			break;
		}
	}

	// ---------------------------------------------------------
	public void ObsLinkTo(Observable o) {
		// ---------------------------------------------------------
		// Link the POD to the Observable object. Subsequent changes
		// in o will automatically drive changes in the POD.
		// ---------------------------------------------------------
		if (observed == null) observed = new Vector();
		observed.addElement(o);

		o.addObserver(this);		
	}

	//-----------------------------
	public LBase GetLBase() { 
		//-----------------------------
		return lb; 
	}

	//-------------------------------
	public void Kill() { 
		//-------------------------------
		if (observed == null) return;
		// Undoes every ObsLinkTo; afterwards observed is null, so a second Kill returns at once
		// and a later ObsLinkTo starts a fresh list.
		for (int i=0; i<observed.size(); i++) {
			Observable o = (Observable)observed.elementAt(i);
			o.deleteObserver(this);
		}
		observed.removeAllElements();
		observed = null;
	}

	//-------------------------------------------------------
	public void Lock() {
		//-------------------------------------------------------
	}

	//-------------------------------------------------------
	public void UnLock() {
		//-------------------------------------------------------
	}

	//------------------------------------
	public String getEditID() { return editid; }
	/**
	 * Nothing to flush: the POD keeps no rows, and its row and column queries return fixed values.
	 */
	public void Flush() {}
}
