/*
 * Holds one record of text fields that other structures can read, write and observe, and fills
 * those fields from cells of linked tables. ParseParam collects the field count, initial values,
 * source specs, select conditions and options. Init must run afterwards: it resolves these, sizes
 * the per-field arrays, replays the rows of each source table once, and then observes those
 * tables. Each later change from a source passes through update, where select conditions may drop
 * it, and then through updGRID, which filters, transforms and stores the value in every field fed
 * by that table. Changes are announced as {3, field number} through Notify and through the
 * per-field notifiers made by OmegaLink.
 */
package cost.lambda;

import cost.util.Record;

import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

/***************************************************************************/
/* This Class holds one single Record.*/
/***************************************************************************/

public class LT_REC extends Observable implements Observer,LT_interface{

	public Global g=null;
	public LBase lb=null;

	public String editid=null;
	/**
	 * Observables this record has registered with through ObsLinkTo, kept so Kill can unregister
	 * from each of them.
	 */
	Vector observed=null;

	public String name="";
	/**
	 * Number of fields, taken in Init from the value array length; it sizes every per-field array.
	 */
	private int numofvals=0;
	/**
	 * Current field values; field n, counting from 1, is fieldValues[n-1].
	 */
	private Record values=null;
	
	/**
	 * One notifier per field, created on demand by OmegaLink and marked modified whenever that
	 * field is stored.
	 */
	public K_ONotify k_onoti[];

	/**
	 * Raw VALUES, SOURCE and SELECT parameters kept by ParseParam until Init resolves them; the
	 * two vectors are dropped after use.
	 */
	private String tmpval=null;
	private Vector tmpsrc=null;
	private Vector tmpsel=null;
	/**
	 * Set by Lock and cleared by UnLock; update waits while it is set.
	 */
	private boolean lock=false;

	public LT_interface [] lt_inter=null; //LTable interfaces feeding each field
	public String [] lt_name=null; //shadow lt_inter[]
	public int [] index=null;         //Cell's Location = Column Value
	/**
	 * Per-field transform chain from the third SOURCE part, with steps joined by '&' (MAX:, SUB:,
	 * BEF:, AFT:).
	 */
	public String [] transform=null;
	/**
	 * Per-field filter from the fourth SOURCE part 'column=value': a source row feeds the field
	 * only when its cell in column F_index+1 equals F_value.
	 */
	public int [] F_index=null;
	public String [] F_value=null;

	public LT_interface [] S_lt_inter=null; //LTable interface for Select
	public String [] S_lt_name=null;//shadow S_lt_inter
	public int[] S_index=null;      //Cell's location = Column Value
	public int[] S_operator=null;   //Operator for Select
	public LT_interface[] SV_lt_inter=null; //LTable interface for S-Value
	public int[] SV_index_X=null;   //Cell's Location for S-Value
	public int[] SV_index_Y=null;
	public String[] SV_value=null;  //Literal for S-Value
	
	/**
	 * At 0 or more, updGRID stores fields silently and sends one notification for field unify+1
	 * per change; -1, also set by a bad UNIFYON, notifies each field as it is set.
	 */
	public int unify=-1;

	/************************************************************************/
	/************************************************************************/
	/************************************************************************/

	public LT_REC(String s,LBase bs,Global g) {
		
		// Only stores its arguments; no field storage exists until ParseParam or Init creates the
		// Record.
		name=s;
		lb=bs;
		this.g=g;

	}

	/***************************************************************************/
	public boolean ParseParam(String param, String value) {

		// NFIELD creates the value storage only once; a non-numeric count is ignored and leaves
		// values null.
		if (param.equals("NFIELD")) {
			if (values==null) {
				try { 
					values=new Record(Integer.parseInt(value)); 
					values.tagName=name;
				} catch(Exception e) { }
			}

		} else if (param.equals("VALUES")) {
			tmpval=value;

		} else if (param.equals("SOURCE")) {
			// SOURCE and SELECT may be given many times; each spec is queued in order.
			if (tmpsrc==null) {
				tmpsrc=new Vector();
			}
			tmpsrc.addElement(value);

		} else if (param.equals("SELECT")) {
			if (tmpsel==null) {
				tmpsel=new Vector();
			}
			tmpsel.addElement(value);

		} else if (param.equals("UNIFYON")) {
			try {
				unify=Integer.parseInt(value);
			} catch(Exception e) { unify=-1; }

		} else if (param.equals("EDITID")) {
			editid=value;

		} else {
			// Returns false for any other parameter name; true means the parameter was consumed.
			return false;

		}

		return true;

	}
	/***************************************************************************/
	public void Init() {

		int i;

		// VALUES is a ';'-separated list with one entry per field; the Record is sized by the
		// entry count unless NFIELD already created it.
		if (tmpval!=null) {
			StringTokenizer st=new StringTokenizer(tmpval,";");
			int counti=st.countTokens();
			if (values==null) {
				values=new Record(counti); 
				values.tagName=name;
			} else {}

			for (i=0;i<counti;i++) {
				values.fieldValues[i]=st.nextToken();
					// '§' marks an empty field; any other entry that LTparse resolves as a cell
					// reference is replaced by that cell's current value, otherwise it stays as
					// literal text.
					if (values.fieldValues[i].equals("§")) {
						values.fieldValues[i]="";
					} else {
						int tsr []={0,0};
						LT_interface ltmp=g.LTparse(lb,values.fieldValues[i],tsr);
						if (ltmp!=null) {
							values.fieldValues[i] = ltmp.getValueRowCol(tsr[0],tsr[1]);
						}
					}
			}

		}
		// All per-field arrays are sized from the final field count and start empty, so fields
		// without a SOURCE keep their initial value.
		numofvals=values.fieldValues.length;
		k_onoti=new K_ONotify[numofvals];
		lt_inter=new LT_interface[numofvals];
		lt_name=new String[numofvals];
		transform=new String[numofvals];
		index=new int[numofvals];
		F_value=new String[numofvals];
		F_index=new int[numofvals];
		for(i=0;i<numofvals;i++) {
			k_onoti[i]=null;
			lt_inter[i]=null;
			lt_name[i]=null;
			transform[i]=null;
			index[i]=0;
			F_value[i]=null;
			F_index[i]=0;
		}

		// A SOURCE spec reads 'field;link[;transform[;column=value]]', with field counted from 0;
		// a spec whose field number does not parse is reported and skipped.
		if (tmpsrc!=null) {
			int count=tmpsrc.size();
			for (i=0;i<count;i++) {
				String spec=(String) tmpsrc.elementAt(i);
				StringTokenizer st=new StringTokenizer(spec,";");
				int specndx=-1;
				try {
					specndx=Integer.parseInt(st.nextToken().trim());
				} catch (Exception ex) {
					System.out.println("Data source '"+spec+"' parsing failed");
				}

				if (specndx>=0) {
					String link=st.nextToken().trim();
					if (st.hasMoreTokens()) {
						transform[specndx]=st.nextToken().trim();
						if (st.hasMoreTokens()) {
							// The tokenizer is rebuilt and the first three parts skipped to reach
							// the filter part; e.g. a fourth part '4=open' gives F_index 4 and
							// F_value 'open'.
							st=new StringTokenizer(spec,";");
							st.nextToken(); st.nextToken();
							st.nextToken();
							String f=st.nextToken().trim();
							int ff=f.indexOf('=');
							if (ff>=0) {
								F_value[specndx]=f.substring(ff+1).trim();
								f=f.substring(0,ff).trim();
								try {
									F_index[specndx]=Integer.parseInt(f);
								} catch(Exception ex) { 
									// A non-numeric column clears F_value, so the filter is
									// dropped and the field takes every row.
									System.out.println( "ERROR: REC Source Filter Index - parser failed");
									F_value[specndx]=null;
								}
							} else {
								// Without '=', F_value stays null and no filter applies.
								System.out.println( "ERROR: REC Source Filter Index - parser failed");
							}
						}
					}
					int tsr []={0,0};
					// The link's first coordinate becomes the source column; an unresolved link
					// leaves lt_name null, so updGRID never feeds this field.
					lt_inter[specndx]=g.LTparse(lb,link,tsr);
					if (lt_inter[specndx]!=null) {
						index[specndx]=tsr[0];
						lt_name[specndx]=lt_inter[specndx].getName();
					}
				}

			}

			tmpsrc.removeAllElements();
			tmpsrc=null;
		}

		// A SELECT spec reads 'cell;operator;value'. Operators map to 0 (!= or <>), 1 (== or =), 2
		// (>), 3 (>=), 4 (<) and 5 (<=); any other operator skips the spec and leaves its
		// S_lt_name null, so update ignores it.
		if (tmpsel!=null) {
			int count=tmpsel.size();
			S_lt_inter=new LT_interface[count];
			S_lt_name=new String[count];
			S_index=new int[count];
			S_operator=new int[count];
			SV_lt_inter=new LT_interface[count];
			SV_index_X=new int[count];
			SV_index_Y=new int[count];
			SV_value=new String[count];
			
			for (i=0;i<count;i++) {
				S_lt_name[i]=null;

				String spec=(String) tmpsel.elementAt(i);
				StringTokenizer st=new StringTokenizer(spec,";");
				String xval=st.nextToken().trim();
				String oper=st.nextToken().trim();
				SV_value[i]=st.nextToken().trim();
				if (oper.equals("!=") || oper.equals("<>")) S_operator[i]=0;
				else if (oper.equals("==") || oper.equals("=")) S_operator[i]=1;
				else if (oper.equals(">")) S_operator[i]=2;
				else if (oper.equals(">=")) S_operator[i]=3;
				else if (oper.equals("<")) S_operator[i]=4;
				else if (oper.equals("<=")) S_operator[i]=5;
				else continue;
				
				int tsr []={0,0};
				S_lt_inter[i]=g.LTparse(lb,xval,tsr);
				if (S_lt_inter[i]!=null) {
					S_index[i]=tsr[0];
					S_lt_name[i]=S_lt_inter[i].getName();
				}
				
				// The compared value is itself tried as a cell reference; if it resolves, update
				// reads that cell each time, otherwise SV_value is used as a literal.
				SV_lt_inter[i]=g.LTparse(lb,SV_value[i],tsr);
				if (SV_lt_inter[i]!=null) {
					SV_index_X[i]=tsr[0];
					SV_index_Y[i]=tsr[1];
				}				
				
			}
			
			
			
    		tmpsel.removeAllElements();
			tmpsel=null;
		}
		

		// Each distinct source table is handled once, with tmpsrc reused to remember tables
		// already done. The table is locked, its rows from 1 up are replayed through update as
		// change kind 1 to fill the fields, and only then is this record registered as its
		// observer before the table is unlocked.
		int tsr []={0,0};
		tmpsrc = new Vector();
		for (i=0;i<numofvals;i++) {
			if (lt_inter[i]==null) continue;
			if (tmpsrc.contains(lt_inter[i])) continue;
			tmpsrc.addElement(lt_inter[i]); 
			lt_inter[i].Lock();
			Observable nobs=lt_inter[i].getObservable();
			int rcount=lt_inter[i].getRowCount();
			for (int ndx=1;ndx<rcount;ndx++) {
				tsr[0]=1;
				tsr[1]=ndx;
				update(nobs,tsr);
			}
			ObsLinkTo(nobs);
			lt_inter[i].UnLock();
		}
		tmpsrc=null;
	}
	/***************************************************************************/
	public int GetType() { return 2; } // record type
	/***************************************************************************/
	public Object[] OmegaLink(Observer obs, int type,int target,int extra){
		Object ret[]=null;
		// Returns null for a field beyond the field count, or when the notifier returns no value;
		// the observer is only registered on success. Fields count from 1, as in getValueRowCol.
		target--;
		if (target>=k_onoti.length) return null;
		
		// A field's notifier is shared by every observer linked to that field; the returned pair
		// is that notifier and the value SetValue gives for the field's current text.
		if (k_onoti[target]==null) k_onoti[target]=new K_ONotify();
		Object val=k_onoti[target].SetValue(type,values.fieldValues[target]);
		if (val==null) return null;
		
		ret=new Object[2];
		k_onoti[target].addObserver(obs);
		ret[0]=k_onoti[target];
		ret[1]=val;
		return ret;
	}
	/***************************************************************************/
	public Observable getObservable() { return this; }
	/***************************************************************************/
	public Record getRecord(int nchngeversion) { 
		
		// Copies the current field values into a new Record, so later stores in this record do not
		// alter the returned field array.
		Record toReturn=new Record(numofvals);
		for (int i=0;i<numofvals;i++) {
			toReturn.fieldValues[i]=values.fieldValues[i];
		}
		return toReturn;
	}
	/***************************************************************************/
	public String getValueRowCol(int row,int col) {
		
		// The row argument selects the field, counting from 1, and the column is not consulted;
		// row 0 or below gives an empty string.
		if (row>0) {
			return values.fieldValues[row-1];
		} else {		
			return "";
		}
	}
	/***************************************************************************/
	/* Propagate Column Value changing to the observers */
	/***************************************************************************/
	public void setValueRowCol(int row,int col,String val) {
		
		if (row<=0) return;
		// A value equal to the stored one is dropped unless col is -2, which forces the store and
		// the notification.
		if (values.fieldValues[row-1]==null || !values.fieldValues[row-1].equals(val) || col==-2 ) {
			values.fieldValues[row-1]=val;
		} else {
			return;
		}
		// col -1 stores without notifying; any other column marks the field's notifier and
		// notifies this record's observers.
		if (col!=(-1)) {
			if (k_onoti[row-1]!=null) k_onoti[row-1].SetModified(val);
			Notify(row);
		}
	}
	/***************************************************************************/
	public String getName() { return name; }
	/***************************************************************************/
	public int getColCount() { return numofvals+1; } 
	/***************************************************************************/
	public int getRowCount() { return 2; }
	/***************************************************************************/
	public LColType getColType(int target) { return null; }
	/************************************************************************/
	/************************************************************************/
	public void update(java.util.Observable o, Object arg) { 

		// wait releases the monitor, so UnLock can enter and wake this thread; the loop re-checks
		// the flag after each wake-up.
		synchronized(this) {
			while (lock==true) {
				try { this.wait(); } catch(Exception ex) { }
			}
			
			LT_interface lt_table=(LT_interface) o;

			// Every select condition tied to the changing table must hold for the changed row
			// arg[1], otherwise the whole change is dropped; conditions on other tables are
			// skipped.
			if (S_lt_inter!=null) {
				String expect=null;
				int[] change=(int[]) arg;
				for (int i=0;i<S_lt_inter.length;i++) {
					if (S_lt_name[i]==null) continue;
					if (!S_lt_name[i].equals(lt_table.getName())) continue;
					expect=lt_table.getValueRowCol(change[1],S_index[i]+1);
					String result=null;
					if (SV_lt_inter[i]==null) {
						result=SV_value[i];
					} else {
						result=SV_lt_inter[i].getValueRowCol(SV_index_X[i]+1,SV_index_Y[i]+1);;
					}
					// For '>' with expect "10" and result "9", d is 1 and the change passes; with
					// "abc" and "abd" the numbers fail to parse, compareTo gives -1, and the
					// change is dropped.
					switch(S_operator[i]) {
						case 0: //"!=" or "<>"
							if (expect.equals(result)) return;
							break;
						case 1: //"=" or "=="
							if (!expect.equals(result)) return;
							break;
						default: // ">", ">=", "<", "<=": as numbers, or as texts when not numbers
							double d;
							try { d=Double.parseDouble(expect)-Double.parseDouble(result); } catch(Exception ex) { d=expect.compareTo(result); }
							if (S_operator[i]==2 && d<=0 || S_operator[i]==3 && d<0 || S_operator[i]==4 && d>=0 || S_operator[i]==5 && d>0) return;
							break;
					}
				}
			}

			// Sources of record type 2 go to updREC, which does nothing; all others go to updGRID.
			int ttl=lt_table.GetType();
			if (ttl==2) {
				updREC(lt_table,arg);
			} else {
				updGRID(lt_table,arg);
			}

			return;
		}
	
	}
	/***************************************************************************/
	public void updREC(LT_interface lt_table,Object arg) {
	}
	/***************************************************************************/
	public void updGRID(LT_interface lt_table,Object arg) {
		String expect=null;
		String tabname=lt_table.getName();
		
		// arg is {change kind, row}.
		int [] tsr=(int[])arg;

		// only row changes of kinds 1..3 are handled
		switch(tsr[0]) {
			case 1:
			case 2:
			case 3:
				break;
			default: return;
		}

		int i;
		for (i=0;i<numofvals;i++) {
			if (tabname.equals(lt_name[i])==false) continue;
			// The filter is checked against the changed row except for kind 2, which always
			// reaches the field.
			if (F_value[i]!=null && tsr[0]!=2) {
				String tmp=lt_inter[i].getValueRowCol(tsr[1],F_index[i]+1);
				if (!F_value[i].equals(tmp)) continue;
			}

			switch(tsr[0]) {
			// Kind 2 sets the field to '-'; kinds 1 and 3 read the changed row's value in the
			// source column.
			case 2: expect="-"; break;
			default: expect=lt_inter[i].getValueRowCol(tsr[1],index[i]+1); break;
			}
	
			// Transform steps run left to right, each on the result of the one before.
			if (transform[i]!=null) {
			   StringTokenizer st=new StringTokenizer(transform[i],"&");
			   while (st.hasMoreTokens()) {
					String toks=st.nextToken().trim();
					// MAX: ignores the changed row and yields the largest integer in the source
					// column over rows 1 up, starting from 0, so rows '3', 'x', '7' give '7' and
					// only negative numbers give '0'.
					if (toks.startsWith("MAX:")) {
						int maxval=0;
						int rcnt=lt_inter[i].getRowCount();
						for (int rr=1;rr<lt_inter[i].getRowCount();rr++) {
							String tmp=lt_inter[i].getValueRowCol(rr,index[i]+1);
							int tnt=0;
							try {
								tnt=Integer.parseInt(tmp);
								if (maxval<tnt) maxval=tnt;
							} catch(Exception ex) { }
						}
						expect=Integer.toString(maxval);
						continue;
					}
					// SUB: is a '$'-separated table of key=replacement; the first entry whose key
					// matches replaces the value, e.g. 'SUB:A=Alpha$B=Beta' turns 'B' into 'Beta',
					// and no match leaves the value as it is.
					if (toks.startsWith("SUB:")) {
						toks=toks.substring(4);
						String lookf=expect+"=";
						StringTokenizer sst=new StringTokenizer(toks,"$");
						while (sst.hasMoreTokens()) {
							toks=sst.nextToken().trim();
							if (toks.startsWith(lookf)) {
								expect=toks.substring(lookf.length());
								break;
							}
						}
						continue;
					}
					// BEF: keeps the text before the first occurrence of the marker, e.g. 'BEF::'
					// turns '12:30' into '12'; without the marker the value is unchanged.
					if (toks.startsWith("BEF:")) {
						toks=toks.substring(4);
						int pos=expect.indexOf(toks);
						if (pos>=0) expect=expect.substring(0,pos);
						continue;
					}
					// AFT: keeps the text after the first occurrence, e.g. 'AFT::' turns '12:30'
					// into '30', but gives an empty string when the marker is absent.
					if (toks.startsWith("AFT:")) {
						toks=toks.substring(4);
						int pos=expect.indexOf(toks);
						if (pos>=0) {
							expect=expect.substring(pos+toks.length());
						} else {
							expect="";
						}
					}
				}
			}

			// Without unify each field is stored through setValueRowCol with column 1, so a value
			// equal to the stored one is not announced again.
			if (unify<0) {
				setValueRowCol(i+1,1,expect);
			} else {
				// With unify the field is written directly and only its notifier is marked; the
				// single Notify below announces the batch, even when no field took the change.
				values.fieldValues[i]=expect;
				if (k_onoti[i]!=null) k_onoti[i].SetModified(expect);
			}
		}
		if (unify>=0) Notify(unify+1);

	}
	/***************************************************************************/
	/***************************************************************************/
	/***************************************************************************/
	public void Notify(int row) {
		// Observers receive {3, row}; setChanged must come first, or notifyObservers sends
		// nothing.
		int tsr[]=new int[2];
		tsr[0]=3;
		tsr[1]=row;
		setChanged();
		notifyObservers(tsr);
	}
	/***************************************************************************/
	/***************************************************************************/
	/***************************************************************************/
	public void ObsLinkTo(Observable o) {
		if (observed==null) {
			observed=new Vector();
		}
		observed.addElement(o);
		o.addObserver(this);
	}
	/***************************************************************************/
	/***************************************************************************/
	public LBase GetLBase() { return lb; }
	/***************************************************************************/
	public void Kill() {
		
		// Unregisters from every linked source; the per-field notifiers and their observers are
		// left as they are.
		if (observed==null) return;
		int count=observed.size();
		for (int i=0;i<count;i++) {
			Observable ob=(Observable) observed.elementAt(i);
			ob.deleteObserver(this);
		}
		observed.removeAllElements();
		observed=null;
		
	}

	/***************************************************************************/
	public void Lock() {
		// While the flag is set, update calls wait; UnLock clears it and wakes one waiting thread.
		synchronized(this) { lock=true; }
	}
	/***************************************************************************/
	public void UnLock() {
		synchronized(this) { lock=false; notify(); }
	}
	/***************************************************************************/
	public String getEditID() {
		return editid;
	}
	public void Flush() {
	}
}
