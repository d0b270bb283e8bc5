/*
 * Holds a keyed, observable table of Records. addRecord rewrites field values by their type code,
 * optionally keeps only records matching a row of another table through the where clauses, merges
 * the record by key into data with indice mapping each key to its position, and notifies observers
 * with {event kind, 1-based row}. The table view puts field names in row 0 and row numbers in
 * column 0, so getRowCount and getColCount are one larger than the stored data. Lock and UnLock
 * pause addRecord, Flush replaces the storage, FieldDisconn then InitDisconn build the template
 * from field description lines before records arrive, and setSimul feeds random records from a
 * background thread.
 */
package cost.lambda;

import cost.util.Record;
import cost.util.Template;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

//===========================================================================
public class TAGData extends Observable implements Runnable, LT_interface {
	//===========================================================================

	public String                   name     ;

	/**
	 * Field count, names, types and key positions; addRecord and the accessors need it, and it
	 * stays null after construction without a Template until InitDisconn sets it.
	 */
	public ATemplate                atemp    ;
	/**
	 * Stored records in arrival order, position p shown as row p + 1; before InitDisconn it
	 * temporarily holds field description strings.
	 */
	public Vector                   data     ;
	/**
	 * Maps each record's strkey to its position in data; it has to be rebuilt whenever a removal
	 * shifts positions.
	 */
	public Hashtable                indice   ;

	public String                   tagName  ;
	/**
	 * Set by Lock and cleared by UnLock; only addRecord waits on it.
	 */
	public boolean                  lock     = false;

	/**
	 * Parsed where clauses, or null when the reference carries none.
	 */
	public Vector                   where    ;
	/**
	 * Table the where clauses compare with; each clause that resolves overwrites it, so every
	 * clause is checked against the last one resolved.
	 */
	LT_interface                    where_lti= null;

	/**
	 * Background feeder, started at most once by setSimul.
	 */
	Thread                          sim    = null;

	/**
	 * The stored record most recently removed by a dead incoming record with the same key.
	 */
	public Record                   lastremoved = null;

	//-----------------------------------------------------------------------
	public class TDWhere {
		//-----------------------------------------------------------------------
		int fld = -1;
		/**
		 * ndx[0] is the compared column in where_lti's 1-based column numbering.
		 */
		int[] ndx;

		//---------------------------------
		public TDWhere(String wh) { 
			//---------------------------------
			ndx = null;
			try {
				// Clause form is field:source, e.g. "2:T" compares field 2 of each incoming
				// record; ind > 0 demands a field number, and without a colon fld stays -1.
				int ind = wh.indexOf(':');
				if (ind > 0) {
					fld = Integer.parseInt(wh.substring(0, ind));
					ndx = new int[2];
					// Uses the static g of LBase, so no LBase instance is needed here.
					LT_interface lti = LBase.g.LTparse(wh.substring(ind+1), ndx);
					if (lti == null) fld = -1;
					else             where_lti = lti;
				}
			}
			catch (Exception e) {
				// A non-numeric field number lands here; the TAGData constructor drops every
				// clause with fld < 0.
				fld = -1;
			}
		}
	}

	//--------------------------------------------
	public TAGData(TAGreference tagref) {
		this(tagref, null);
	}

	//-------------------------------------------------------
	public TAGData(TAGreference tagref, Template aux) {
		//-------------------------------------------------------
		name       = tagref.nameOfData;
		tagName    = LBase.g.ResolvePlusNames(tagref.tagName);
		if (aux == null) atemp = null;
		else             atemp = new ATemplate(aux);
		data       = new Vector();
		indice     = new Hashtable();
		// A null where disables filtering; a list whose clauses all failed leaves where_lti null,
		// which disables it as well.
		if (tagref.where == null)
			where = null;
		else {
			where = new Vector();
			StringTokenizer st = new StringTokenizer(tagref.where, ";");
			while (st.hasMoreTokens()) {
				TDWhere w = new TDWhere(st.nextToken());
				if (w.fld >= 0) where.addElement(w);
			}
		}

	}

	//------------------------------------------------------------------------------
	// Add a new record to the existing ones
	// If exist a record with the same key, it is replaced by the new one
	//------------------------------------------------------------------------------
	public  void addRecord(Record record) throws Exception {
		//------------------------------------------------------------------------------

		Integer tmp;
		// -1 means no stored record carries this key.
		int index = -1;
		// Notification payload: what[0] is the event kind, what[1] the 1-based row.
		int[] what = new int[2];

		// Transform the record to a 'user' form

		for (int i=0; i<atemp.numOfFields; i++) {
			// Values are rewritten in place on the caller's Record before the key is built, so
			// keys are made from the rewritten text.
			switch (atemp.fieldTypes[i].spectype) {
			case 220:
				record.fieldValues[i] = record.fieldValues[i].trim();
				switch (record.fieldValues[i].length()) {
				case 8:
					// An 8-character value is split 4/2/2, e.g. "12345678" becomes "1234/56/78";
					// any other length becomes empty.
					record.fieldValues[i] = record.fieldValues[i].substring(0,4) + "/" + record.fieldValues[i].substring(4,6) + "/" + record.fieldValues[i].substring(6,8);
					break;
				default:
					record.fieldValues[i] = "";
					break;
				}
				break;

			case 230:
				record.fieldValues[i] = record.fieldValues[i].trim();
				if (record.fieldValues[i].equals("0"))
					record.fieldValues[i] = "";
				if (record.fieldValues[i].length() > 0) {
					// Complete with zeros
					while (record.fieldValues[i].length() < 8) record.fieldValues[i] = "0" + record.fieldValues[i];
					// Padded to 8 digits and split 2/2/2/rest, e.g. "1234567" becomes
					// "01:23:45.67"; a lone "0" becomes empty and stays empty.
					record.fieldValues[i] = record.fieldValues[i].substring(0,2) + ":" + record.fieldValues[i].substring(2,4) + ":" + record.fieldValues[i].substring(4,6) + '.' + record.fieldValues[i].substring(6);
				}
				break;


			case 231:
				record.fieldValues[i] = record.fieldValues[i].trim();
				if (record.fieldValues[i].equals("0"))
					record.fieldValues[i] = "";
				if (record.fieldValues[i].length() > 0) {
					// Complete with zeros
					while (record.fieldValues[i].length() < 9) record.fieldValues[i] = "0" + record.fieldValues[i];
					// As for code 230 but padded to 9 digits, so "123456789" becomes
					// "12:34:56.789".
					record.fieldValues[i] = record.fieldValues[i].substring(0,2) + ":" + record.fieldValues[i].substring(2,4) + ":" + record.fieldValues[i].substring(4,6) + '.' + record.fieldValues[i].substring(6);
				}
				break;

			case 410:
			case 411:
			case 412:
			case 413:
			case 414:
			case 415:
			case 416:
			case 417:
			case 418:
			case 419:

				if (record.fieldValues[i].length() == 0) break;

				try {
					// Codes 410 to 419 pick formatter Global.df[0] to Global.df[9], e.g. 412 uses
					// df[2]; a value that does not parse as a double is left unchanged.
					int niFld = atemp.fieldTypes[i].spectype - 410; 
					double value = Double.valueOf(record.fieldValues[i]).doubleValue();
					record.fieldValues[i] = Global.df[niFld].format(value);
				}
				catch (Exception e) {
				}
				break;
			}
		}

		// Bit 0x80 of flags switches on the RECORD TRACE printouts throughout this method.
		if ((record.flags & 0x80) == 0x80)
			System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() transformed record " + record);

		// Synchronize the records to discard (or duplicate) the records
		// with the same key.

		synchronized (this) {

			// Wait if the object is locked

			while (lock)
				try {
					// The timed wait releases the monitor so UnLock can run, and rechecks lock
					// every 100 ms, so a waiter resumes even if no notify reaches it.
					wait(100);
				} catch (Exception e) {
				}

			// Determine if this record matches a particular entry in other observed Local Table

			if (where != null && where_lti != null) {
				boolean match = false;
				// Starts at row 1 because row 0 is the header in the where table's numbering; the
				// record is kept if any row satisfies all clauses.
				for (int j=1; j<where_lti.getRowCount(); j++) {
					boolean localmatch = true;
					Record record2 = where_lti.getRecord(j);
					for (int i=0; i<where.size(); i++) {
						TDWhere w = (TDWhere)where.elementAt(i);
						// ndx[0] is 1-based, so subtracting 1 gives the field index; a clause
						// whose field lies beyond the record's length counts as matching.
						if (w.fld < record.fieldValues.length && !record.fieldValues[w.fld].equals(record2.fieldValues[w.ndx[0]-1])) {
							localmatch = false;
							break;
						}
					}
					if (localmatch) {
						match = true;
						break;
					}
				}

				// If doesn't match, exit...
				if (!match) return;
			}

			// The key is the key fields joined by the character with code 22, trailing separator
			// cut off, e.g. keys "A" and "B" give "A" + (char)22 + "B"; with no key fields it
			// stays empty.
			record.strkey = "";
			for (int i=0; i<atemp.numOfKeys; i++)
				record.strkey += record.fieldValues[atemp.keys[i]] + (char)22;
			if (record.strkey.length() > 0)
				record.strkey = record.strkey.substring(0, record.strkey.length()-1);
			if ((record.flags & 0x80) == 0x80)
				System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() RECALC KEY = " + record.strkey);


			// Without key fields no lookup happens, so index stays -1 and every alive record is
			// appended as new.
			if (atemp.numOfKeys > 0) {
				tmp = (Integer)indice.get(record.strkey);
				if (tmp != null) index = tmp.intValue();
			}


			if (index >= 0) {				

				// There already exist a record with the same key

				if (record.alive) {

					Record storedrecord = (Record)data.elementAt(index);

					// The record to be recover is alive
					// Compare both records.
					// 1) If both are equal nothing have to be done

					if ((record.flags & 0x80) == 0x80)
						System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() SUBSTITUTE record " + storedrecord);

					// Copied before the in-place update so the old values can still be printed.
					Record op = storedrecord.Copy();

					boolean diff = false;
					// Values are copied into the stored Record instead of replacing it, so anyone
					// holding that object sees the new values; a length mismatch swaps in the
					// whole array.
					if (storedrecord.fieldValues.length == record.fieldValues.length) {
						for (int i=0; i<storedrecord.fieldValues.length; i++)
							if (!storedrecord.fieldValues[i].equals(record.fieldValues[i])) {
								diff = true;
								storedrecord.fieldValues[i] = record.fieldValues[i];
							}
					}
					else {
						diff = true;
						storedrecord.fieldValues = record.fieldValues;
					}

					// A non-null buffer on either side counts as a change, even when both hold the
					// same content.
					if (storedrecord.buffer != null || record.buffer != null) {
						diff = true;
						storedrecord.buffer = record.buffer;
					}

					if (!diff) {   // If both are equal do not add the new record

						if ((record.flags & 0x80) == 0x80)
							System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() records are equal (STOP DISPATCH)");
						// An unchanged record ends here with no notification.
						return;
					}

					// Not the same record

					if (op.tagName.equals("GUARD_MAP_INFO")) {
						System.out.println("CHANGE:");
						System.out.println("   " + op.toString());
						System.out.println("   " + record.toString());
					}

					if ((record.flags & 0x80) == 0x80)
						System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() records are different (->CNG)");
					what[0] = 3;    // Record modified
					// Rows are 1-based to match getValueRowCol, where row 0 is the header.
					what[1] = index + 1;
				} 
				else {              // Already exists a record with the same key, but the incomming record die

					if ((record.flags & 0x80) == 0x80)
						System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() REMOVE previous record (->SUB)");

					lastremoved = (Record)data.elementAt(index);
					// Removal shifts later records down, e.g. removing position 2 of 5 moves
					// positions 3 and 4 to 2 and 3, which is why indice is rebuilt in full
					// afterwards.
					data.removeElementAt(index);
					what[0] = 2;    // Record deleted              
					what[1] = index+1;  

					// Rebuild the indice

					indice.clear();
					for (int i=0; i<data.size(); i++) {
						Record r = (Record)data.elementAt(i);
						indice.put(r.strkey, new Integer(i));
					}

				}
			}
			else {
				if (record.alive == false) {

					if ((record.flags & 0x80) == 0x80)
						System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() NEW DEAD record (STOP DISPATCH)");

					// This is a new record but is dead... No stored
					return;  
				}
				else {
					if ((record.flags & 0x80) == 0x80)
						System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() NEW ALIVE record (->ADD)");
					// This is a new record and is alive. Stored

					int ind = data.size();
					// Appended at the end, so its position is the old size and its row that plus
					// one.
					tmp = new Integer(ind);
					what[0] = 1;  // Record added
					what[1] = ind + 1;

					data.addElement(record);
					indice.put(record.strkey, tmp);
				}
			}

			if ((record.flags & 0x80) == 0x80)
				System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() Notify to " + countObservers() + " observers (" + what[0] + "," + what[1] + ")");

			// With the ever detected change notify to the observers

			setChanged();
			// Observers run on this thread with the monitor held, so other addRecord calls, Lock,
			// UnLock and Flush's swap wait until every observer returns; observers may read this
			// table through the accessors meanwhile.
			notifyObservers(what);

			if ((record.flags & 0x80) == 0x80)
				System.out.println("RECORD TRACE: LAMBDA TAGData.addRecord() Finish notification to all observers");
		}

	}

	//--------------------------------------------------------------
	public void setSimul() throws Exception {
		//--------------------------------------------------------------
		if (sim == null) {
			// Guarded by sim == null, so repeated calls start a single thread.
			sim = new Thread(this);
			sim.start();
		}
	}

	//-------------------------------------------------------
	public void run() {
		//-------------------------------------------------------

		try {

			Random random = new Random();
			int nfield;
			try {
				// Ten-second pause before the first simulated record.
				Thread.sleep(10000); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("START");

			while (true) {
				try {
					Record rec = new Record(atemp.numOfFields);
					for (int i=0; i<atemp.numOfFields; i++) {
						// nextInt() % 100 lies in -99..99; after the sign flip and +50 each field
						// is a number from 50 to 149, stored as text.
						nfield = random.nextInt() % 100;
						if (nfield < 0) nfield = -nfield;
						nfield += 50;
						rec.fieldValues[i] = "" + nfield;
					}
					// Simulated records are keyed and merged like any other; an exception is
					// printed and the loop carries on every 2 seconds without end.
					addRecord(rec);
					Thread.sleep(2000); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//------------------------------------------------------------------
	public void Init() {}
	//------------------------------------------------------------------

	//------------------------------------------------------------------
	public boolean ParseParam(String key, String cmd) { return false; }

	//------------------------------------------------------------------
	public int GetType() { return 0; }
	//------------------------------------------------------------------

	//------------------------------------------------------------------
	public Object[] OmegaLink(Observer fObs, int fRow, int fFld, int oCol) { return null; }
	//------------------------------------------------------------------

	//------------------------------------------------------------------------
	public Observable getObservable() { return this; }
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	public LBase GetLBase() { return null; }
	//------------------------------------------------------------------------

	//-----------------------------------------------------------------
	public void Kill() {
		//-----------------------------------------------------------------
	}

	//-----------------------------
	public String getName() { return name; }
	//-----------------------------

	//--------------------------------
	public int getRowCount() { 
		//--------------------------------
		return data.size() + 1;
	}

	//-------------------------------
	public int getColCount() { 
		//-------------------------------
		return atemp.numOfFields + 1;
	}

	//------------------------------------------------------
	public String getValueRowCol(int row, int col) {
		//------------------------------------------------------
		if (col > 0) {
			// Row 0 gives field names and column 0 the row number, e.g. (3,2) returns field 1 of
			// data position 2 and (0,0) returns an empty string.
			if (row > 0)
				return ((Record)data.elementAt(row-1)).fieldValues[col-1];
			else
				return atemp.fieldNames[col-1];
		}
		else if (row > 0)
			return "" + row;
		else 
			return "";
	}

	//----------------------------------------
	public Record getRecord(int ndx) {
		//----------------------------------------
		return (Record)data.elementAt(ndx-1);
	}

	//----------------------------------------------------
	public void setValueRowCol(int r, int c, String cmd) {
		//----------------------------------------------------
	}

	//----------------------------------------
	public LColType getColType(int c) { 
		//----------------------------------------
		if (c > 0)
			return atemp.fieldTypes[c-1];
		else
			return null;
	}


	//-------------------------------------------------------
	public void Lock() {
		//-------------------------------------------------------
		synchronized (this) {
			// Only addRecord heeds this flag; the accessors and Flush ignore it.
			lock = true;
		}
	}

	//-------------------------------------------------------
	public void UnLock() {
		//-------------------------------------------------------
		synchronized (this) {
			lock = false;
			// Wakes a single waiter; any others resume through their 100 ms timed wait.
			notify();
		}
	}

	//------------------------------------
	public String getEditID() { return null; }


	//-----------------------------------------
	public void Flush() {
		//-----------------------------------------
		// Gets a new versions of data and indice

		synchronized (this) {
			data   = new Vector(); 
			// New objects rather than cleared ones, so a Vector already handed out keeps its rows.
			// Flush takes the monitor for the swap but does not wait for lock.
			indice = new Hashtable();
		}

		int[] what = new int[2];
		what[0] = 0;  // All records flushed
		what[1] = 0;

		setChanged();
		try {
			// Observers are notified outside the synchronized block, and an exception thrown by
			// one is printed instead of reaching the caller.
			notifyObservers(what);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//-----------------------------------------------------------
	public void FieldDisconn(String fieldline) {
		//-----------------------------------------------------------
		data.addElement(fieldline);     
	}

	//-----------------------------------
	public void InitDisconn() {
		//-----------------------------------
		try {
			// Each line in data is one field description: an optional '*' marking a key field, an
			// optional integer type ending in ';', then the field name, e.g. "*5;ID" is key field
			// ID with type 5. FieldDisconn has to have supplied the lines before this call.
			int numOfKeys = 0;
			for (int i=0; i<data.size(); i++)
				if(((String)data.elementAt(i)).charAt(0) == '*')
					numOfKeys++;

			// The first pass counted keys only to size the Template; the second fills it, listing
			// key field positions in order.
			Template tmp = new Template(data.size(), numOfKeys, 0, 0L);

			numOfKeys = 0;

			for (int i=0; i<data.size(); i++) {

				String fieldline = (String)data.elementAt(i);

				if(fieldline.charAt(0) == '*') {
					fieldline = fieldline.substring(1);
					tmp.keys[numOfKeys++] = i;
				}

				int ind = fieldline.indexOf(';');

				if (ind >= 0) {
					// A non-numeric type prefix throws, leaving atemp as it was.
					tmp.fieldTypes[i] = Integer.parseInt(fieldline.substring(0, ind));
					fieldline = fieldline.substring(ind+1);
				}
				else
					tmp.fieldTypes[i] = 0;

				tmp.fieldNames[i] = fieldline;
			}
			atemp  = new ATemplate(tmp);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared even after a failure, so description lines never remain in data as records.
		data.removeAllElements();
	}


}
