/*
 * Turns configured DO steps into side effects that run whenever a watched value changes.
 * ParseParam collects the configuration, and Init must run afterwards to resolve the SOURCE and
 * SELECT entries, replay each source's current rows through update and subscribe to the sources.
 * update applies the SELECT filters and passes the chosen cell or record to setValueRowCol, which
 * starts a new thread running run only when the value differs from actual. run expands
 * placeholders with ReplaceFields and executes the DO steps in order, skipping any step whose
 * CASEDO condition is false. Kill unsubscribes from every source linked by ObsLinkTo.
 */
package cost.lambda;

import cost.util.Formula;
import cost.util.Record;

import java.applet.AudioClip;
import java.awt.FileDialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

public class Action implements Observer, LT_interface, Runnable
{
	public Global g = null;
	public LBase lb = null;
	public String editid = null;

	/**
	 * Observables subscribed to through ObsLinkTo, kept so Kill can detach from all of them.
	 */
	Vector observed = null;
	
	public String name = "";
	/**
	 * Raw SOURCE, SELECT and VALUE texts, held only between ParseParam and Init, which clears both
	 * lists.
	 */
	private Vector tmpsrc = null;
	private Vector tmpsel = null;
	private String tmpval = null;

	/**
	 * Parallel arrays with one slot per SOURCE entry: the resolved source, its name, an optional
	 * reset value written back after a type-2 read, and the index to read, or -1 to read the whole
	 * record.
	 */
	public LT_interface[] lt_inter;
	public String[] lt_name;
	public String[] lt_reset;
	public int[] index;
	
	/**
	 * Parallel arrays with one slot per SELECT filter; update ignores a slot whose name stays
	 * null.
	 */
	public LT_interface[] S_lt_inter;
	public String[] S_lt_name = null;
	public int[] S_index;
	public int[] S_operator;
	public String[] S_value;

	/**
	 * actual is the last value seen and is compared with each new one; back_actual is the value
	 * that last started a run and feeds $VALUE$.
	 */
	private String actual = null;
	private String back_actual = null;
	/**
	 * Each DO step is stored as {type, CASEDO condition or null, parameter text}, and run executes
	 * them in this order.
	 */
	Vector vact = new Vector();
	AudioClip snd = null;
	String confirm = null;
	/**
	 * Condition attached to every DO step parsed until the next CASEDO; ANY makes later steps
	 * unconditional.
	 */
	String lastcasedo = null;

	public Action(String name, LBase lb, Global g)
	{
		this.name = name;
		this.lb = lb;
		this.g = g;
	}

	public boolean ParseParam(String cmd, String params)
	{
		// The two leading letters are stripped, so DOOPENFRM yields a step of type OPENFRM.
		if(cmd.startsWith("DO"))
			vact.addElement(new String[] { cmd.substring(2), lastcasedo, params });
		else if(cmd.startsWith("CASEDO"))
		{
			lastcasedo = params;
			if(lastcasedo.equals("ANY"))
				lastcasedo = null;
		}
		else if(cmd.equals("SOURCE"))
		{
			if(tmpsrc == null) tmpsrc = new Vector();
			tmpsrc.addElement(params);
		}
		else if(cmd.equals("SELECT"))
		{
			if(tmpsel == null) tmpsel = new Vector();
			tmpsel.addElement(params);
		}
		else if(cmd.equals("VALUE"))
		{
			tmpval = params;
		}
		else if(cmd.equals("EDITID"))
		{
			editid = params;
		}
		else if(cmd.equals("CONFIRM"))
		{
			confirm = params;
		}
		else return false;
		// Only the commands handled above return true; any other command returns false.
		return true;
	}
	
	/**
	 * Must run once after all ParseParam calls, because it consumes the SOURCE, SELECT and VALUE
	 * texts collected there.
	 */
	public void Init()
	{
		int len = 0;
		if(tmpsrc != null)
		{
			len = tmpsrc.size();
			lt_inter = new LT_interface[len];
			lt_name = new String[len];
			lt_reset = new String[len];
			index = new int[len];
			
			for(int i=0; i<len; i++)
			{
				String tmp = (String)tmpsrc.elementAt(i);
				// The text after the first ';' becomes the reset value, and only the part before
				// it is parsed as the source.
				int j = tmp.indexOf(';');
				if(j >= 0)
				{
					lt_reset[i] = tmp.substring(1+j);
					tmp = tmp.substring(0, j);
				}
				else lt_reset[i] = null;
				int res[] = new int[2];
				lt_inter[i] = g.LTparse(lb, tmp, res);
				if(lt_inter[i] != null)
				{
					// index takes res[0] only when '[' appears after the first character;
					// otherwise -1 means the whole record is read.
					if(tmp.indexOf('[') > 0)
						index[i] = res[0];
					else
						index[i] = -1;
					lt_name[i] = lt_inter[i].getName();
				}
			}
			tmpsrc.removeAllElements();
			tmpsrc = null;
		}
		if(tmpsel != null)
		{
			int slen = tmpsel.size();
			S_lt_inter = new LT_interface[slen];
			S_lt_name = new String[slen];
			S_index = new int[slen];
			S_operator = new int[slen];
			S_value = new String[slen];
			for(int i=0; i<slen; i++)
			{
				S_lt_name[i] = null;
				String tmp = (String)tmpsel.elementAt(i);
				// Each SELECT entry needs three ';'-separated fields (source, operator, value);
				// nextToken throws NoSuchElementException when one is missing.
				StringTokenizer st = new StringTokenizer(tmp, ";");
				String cond1 = st.nextToken().trim();
				String op = st.nextToken().trim();
				S_value[i] = st.nextToken().trim();
				
				// operator codes: 0 !=, 1 ==, 2 >, 3 >=, 4 <, 5 <=
				if(op.equals("!=") || op.equals("<>")) S_operator[i] = Global.SOP_DIFFE;
				else if(op.equals("==") || op.equals("=")) S_operator[i] = Global.SOP_EQUAL;
				else if(op.equals(">")) S_operator[i] = Global.SOP_GRETH;
				else if(op.equals(">=")) S_operator[i] = Global.SOP_GREEQ;
				else if(op.equals("<")) S_operator[i] = Global.SOP_LESTH;
				else if(op.equals("<=")) S_operator[i] = Global.SOP_LESEQ;
				else continue;

				// Reached only for a known operator; an unknown one leaves S_lt_name null, so
				// update skips that filter.
				int res[] = new int[2];
				S_lt_inter[i] = g.LTparse(lb, cond1, res);
				if(S_lt_inter[i] != null)
				{
					S_index[i] = res[0];
					S_lt_name[i] = S_lt_inter[i].getName();
				}
			}
			tmpsel.removeAllElements();
			tmpsel = null;
		}
		if(tmpval != null)
		{
			// FIRE: starts from an empty actual, so the rest differs and starts a run at once. For
			// example, FIRE:PLAY runs the steps with actual PLAY, while a plain VALUE only sets
			// the starting value.
			if(tmpval.startsWith("FIRE:"))
			{
				actual = "";
				setValueRowCol(1, 1, tmpval.substring(5));
			}
			else actual = tmpval;
		}
		int xx[] = new int[2];

		// tmpsrc is reused as a set, so a source named by several SOURCE entries is replayed and
		// subscribed only once.
		tmpsrc = new Vector();
		for(int i=0; i<len; i++)
		{
			if(lt_inter[i] == null || tmpsrc.contains(lt_inter[i]))
				continue;
			else tmpsrc.addElement(lt_inter[i]);
			
			// Rows 1 to getRowCount()-1 are replayed as code-1 events, and the observer is
			// registered before the source is unlocked.
			lt_inter[i].Lock();
			Observable obs = lt_inter[i].getObservable();
			int lim = lt_inter[i].getRowCount();
			for(int c=1; c<lim; c++)
			{
				xx[0] = 1;
				xx[1] = c;
				update(obs, xx);
			}
			ObsLinkTo(obs);
			lt_inter[i].UnLock();
		}
		tmpsrc = null;
	}
	
	public int GetType() { return 4; }
	public Object[] OmegaLink(Observer o, int base, int cursor, int no) { return null; }
	private final Observable obs = new Observable();
	public Observable getObservable() { return obs; }
	public String getValueRowCol(int row, int col) { return ""; }
	
	/**
	 * row and col are ignored. The first value only initialises actual; afterwards each differing
	 * value starts a new thread. For example, A then B fires, and a second B does not. Nothing
	 * waits for an earlier thread, so runs may overlap.
	 */
	public void setValueRowCol(int row, int col, String val)
	{
		if(actual == null) actual = val;
		if(!val.equals(actual))
		{
			actual = val;
			back_actual = val;
			new Thread(this).start();
		}
	}

	/**
	 * Placeholders are expanded in a fixed order, with $VALUE$ first, so any later placeholders
	 * inside the value are expanded too. A tag missing its closing '$' stops that kind of
	 * expansion and leaves the rest of the text unchanged.
	 */
	private String ReplaceFields(String com)
	{
		String tmp;
		while(true)
		{
			int p0 = com.indexOf("$VALUE$");
			if(p0 < 0) break;
			com = com.substring(0, p0) + back_actual + com.substring(p0+7);
		}
		// $KEYSYNCH$ becomes the SYN control character
		while(true)
		{
			int p0 = com.indexOf("$KEYSYNCH$");
			if(p0 < 0) break;
			com = com.substring(0, p0) + "\u0016" + com.substring(p0+10);
		}
		while(true)
		{
			int p0 = com.indexOf("$2/$");
			if(p0 < 0) break;
			com = com.substring(0, p0) + "//" + com.substring(p0+4);
		}
		while(true)
		{
			int p0 = com.indexOf("$TODAY:");
			if(p0 < 0) break;
			int p1 = com.indexOf('$', p0+7);
			if(p1 < 0) break;
			// The text between $TODAY: and the next '$' is a SimpleDateFormat pattern; for
			// example, $TODAY:yyyyMMdd$ becomes the current date in that pattern with the US
			// locale.
			SimpleDateFormat fmt = new SimpleDateFormat(com.substring(p0+7, p1), Locale.US);
			tmp = fmt.format(new Date());
			com = com.substring(0, p0) + tmp + com.substring(p1+1);
		}
		while(true)
		{
			int p0 = com.indexOf("$LOC:");
			if(p0 < 0) break;
			int p1 = com.indexOf('$', p0+5);
			if(p1 < 0) break;
			// The lookup name keeps its LOC: prefix, because the substring starts just after the
			// opening '$'.
			tmp = g.GetValue(lb, com.substring(p0+1, p1), null, 0);
			com = com.substring(0, p0) + tmp + com.substring(p1+1);
		}
		while(true)
		{
			int p0 = com.indexOf("$INC:");
			if(p0 < 0) break;
			int p1 = com.indexOf('$', p0+5);
			if(p1 < 0) break;
			int val = 0;
			try
			{
				tmp = g.GetValue(lb, com.substring(p0+5, p1), null, 0);
				// A leading '+' is stripped, and a missing or non-numeric value counts as 0.
				// Non-negative results get a '+' prefix, so +5 gives +6 and an unreadable value
				// gives +1.
				if(tmp.startsWith("+")) tmp = tmp.substring(1);
				val = Integer.parseInt(tmp);
			}
			catch(Exception e)
			{
			}
			val++;
			String pos = val >= 0 ? "+" : "";
			tmp = pos + Integer.toString(val);
			com = com.substring(0, p0) + tmp + com.substring(p1+1);
		}
		while(true)
		{
			int p0 = com.indexOf("$DEC:");
			if(p0 < 0) break;
			int p1 = com.indexOf('$', p0+5);
			if(p1 < 0) break;
			int val = 0;
			try
			{
				tmp = g.GetValue(lb, com.substring(p0+5, p1), null, 0);
				if(tmp.startsWith("+")) tmp = tmp.substring(1);
				val = Integer.parseInt(tmp);
			}
			catch(Exception e)
			{
			}
			// Works as $INC: does: +5 gives +4, while 0 or an unreadable value gives -1 with no
			// sign prefix.
			val--;
			String pos = val >= 0 ? "+" : "";
			tmp = pos + Integer.toString(val);
			com = com.substring(0, p0) + tmp + com.substring(p1+1);
		}
		return com;
	}
	
	public void run()
	{
		// If the confirmation is declined, every step is skipped.
		if((confirm != null) && !g.RequestConfirm(ReplaceFields(confirm)))
			return;
		
		// Each run has its own buffer, so SENDREC and SENDMET send only what GETBUFF loaded earlier
		// in the same run.
		byte[] recbuff = null;
		for(int n=0; n<vact.size(); n++)
		{
			String act[] = (String [])vact.elementAt(n);
			// A step with a CASEDO condition runs only when GetDynamicBool finds it true for this
			// lb.
			if(act[1] != null && !g.GetDynamicBool(new Formula(act[1]), lb, (LT_interface[][])null, 0))
				continue;
			String com = ReplaceFields(act[2]);
			if(act[0].equals("SETFILT"))
			{
				// The parameter is source;filter, split at the first ';'; without a ';' the step
				// does nothing.
				int p = com.indexOf(';');
				if(p >= 0)
				{
					String lt = com.substring(0, p);
					String filt = com.substring(p+1);
					g.CallSendFilter(lt, filt);
				}
			}
			else if(act[0].equals("OPENFRM"))
			{
				g.CallFrame(lb, com);
			}
			else if(act[0].equals("CLOSFRM"))
			{
				if(lb.lframe != null)
					lb.lframe.CloseLFrame();
			}
			else if(act[0].equals("OPENDLG"))
			{
				g.CallDialog(lb, com);
			}
			else if(act[0].equals("CLOSDLG"))
			{
				if(lb.ldial != null)
					lb.ldial.CloseLDial();
			}
			else if(act[0].equals("LTSTORE"))
			{
				// The parameter is value;target, and the value is written at the row and column
				// that LTparse returned for the target.
				int p = com.indexOf(';');
				if(p >= 0)
				{
					String[] par = new String[2];
					par[0] = com.substring(0, p);
					par[1] = com.substring(p+1);
					int res[] = new int[2];
					LT_interface xlt = g.LTparse(lb, par[1], res);
					if(xlt != null)
						xlt.setValueRowCol(res[0], res[1], par[0]);
				}
			}
			else if(act[0].equals("CSVSAVE"))
			{
				LT_interface xlt = g.LTparse(lb, com, null);
				if(xlt != null)
				{
					try
					{
						FileDialog fd = new FileDialog(lb.lframe, "Salva CSV", FileDialog.SAVE);
						fd.setFile("file.csv");
						fd.show();
						if(fd.getFile() != null)
						{
							FileOutputStream fos = new FileOutputStream(fd.getDirectory() + fd.getFile());
							try
							{
								String intest = null;
								// Columns and data rows start at 1, so column 0 is left out and
								// row 0 supplies the quoted header. Cells are joined by ';' and
								// lines end with CRLF.
								for(int c=1; c<xlt.getColCount(); c++)
								{
									String t0 = (intest == null ? "" : (intest + ';'));
									intest = t0 + "\"" + xlt.getValueRowCol(0, c) + "\"";
								}
								fos.write((intest  + "\r\n").getBytes());
								// The lock covers only the data rows and is released in finally,
								// even if a write fails.
								xlt.Lock();
								try
								{
									for(int r=1; r<xlt.getRowCount(); r++)
									{
										String inline = null;
										for(int c=1; c<xlt.getColCount(); c++)
										{
											String t0 = (inline == null ? "" : (inline + ';'));
											LColType ct = xlt.getColType(c);
											// base type 0 is quoted as text
											if(ct.basetype == 0)
												inline = t0 + "\"" + xlt.getValueRowCol(r, c) + "\"";
											else
												inline = t0 + xlt.getValueRowCol(r, c);
										}
										fos.write((inline  + "\r\n").getBytes());
									}
								}
								finally
								{
									xlt.UnLock();
								}
							}
							finally
							{
								fos.close();
							}
						}
					}
					catch(Exception e)
					{
						// Any failure is printed, and the run continues with the next step.
						e.printStackTrace();
					}
				}
			}
			else if(act[0].equals("SENDREC"))
			{
				// Two ';'-separated tokens are required. recbuff is null unless an earlier GETBUFF
				// in this run loaded a file, and SENDMET differs only by passing true.
				StringTokenizer st = new StringTokenizer(com, ";");
				String tos[] = new String[2];
				tos[0] = st.nextToken();
				tos[1] = st.nextToken();
				g.CallSendRec(lb, tos, recbuff, false, null);
			}
			else if(act[0].equals("SENDMET"))
			{
				StringTokenizer st = new StringTokenizer(com, ";");
				String tos[] = new String[2];
				tos[0] = st.nextToken();
				tos[1] = st.nextToken();
				g.CallSendRec(lb, tos, recbuff, true, null);
			}
			else if(act[0].equals("GETBUFF"))
			{
				StringTokenizer st = new StringTokenizer(com, ";");
				FileDialog fd = new FileDialog(lb.lframe, st.nextToken(), FileDialog.LOAD);
				fd.show();
				File fs = new File(fd.getDirectory() + fd.getFile());
				ByteArrayOutputStream baos = null;
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(fs);
					baos = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					while(true)
					{
						int rd = fis.read(buff);
						if(rd < 0) break;
						baos.write(buff, 0, rd);
					}
					baos.close();
					fis.close();
				}
				catch(Exception e)
				{
					// Any failure opening or reading the file moves on to the next step and leaves
					// recbuff unchanged.
					continue;
				}
				finally
				{
					try { if(fis != null) fis.close(); } catch(Exception e) { }
				}
				if(baos != null)
					recbuff = baos.toByteArray();
			}
			else if(act[0].equals("PLAYSND"))
			{
				// Runs can overlap, so the clip is loaded under this object's lock and only once
				// per Action.
				synchronized(this)
				{
					if(snd == null)
						snd = g.LoadSound(com);
				}
				// If the clip cannot be loaded, the return ends the whole run and later steps are
				// skipped.
				if(snd == null) return;
				// The clip follows actual, which a SETVALU earlier in the run may have changed:
				// PLAY plays once, LOOP loops, and anything else stops.
				if(actual.equals("PLAY")) snd.play();
				else if(actual.equals("LOOP")) snd.loop();
				else snd.stop();
			}
			else if(act[0].equals("EXECUTE"))
			{
				System.out.println("EXEC:" + com);
				g.CallExecute(com);
			}
			else if(act[0].equals("EXESING"))
			{
				System.out.println("EXEC:" + com);
				g.CallExecute(com, true);
			}
			else if(act[0].equals("GOTOURL"))
			{
				g.CallGoToURL(com);
			}
			else if(act[0].equals("LTCLEAN"))
			{
				g.LT_CleanUp(lb, com);
			}
			else if(act[0].equals("SETVALU"))
			{
				// Changes actual without starting a run; the next incoming value is compared
				// against it.
				actual = com;
			}
			else if(act[0].equals("LTPRINT"))
			{
				int[] xy = new int[2];
				LT_interface lt = g.LTparse(lb, com, xy);
				if(lt == null) System.out.println("LT '" + com + "' not found.");
				else
				{
					System.out.println("LT '" + com + "' = '" + lt.getValueRowCol(xy[0], xy[1]) + "'");
				}
			}
		}
	}

	public String getName() { return name; }
	public int getColCount() { return 1; }
	public int getRowCount() { return 1; }
	public LColType getColType(int col) { return null; }
	public Record getRecord(int row) { return null; }
	
	/**
	 * obs must itself be the LT_interface and obj an int[2] of event code and row, since both are
	 * cast. Every SELECT filter on this source must pass or the event is dropped. Ordering tests
	 * are numeric through AtoI, so a filter of > 10 on the value abc compares 0 with 10 and drops
	 * the event.
	 */
	public void update(Observable obs, Object obj)
	{
		LT_interface lt = (LT_interface)obs;
		int[] xy = (int [])obj;
		
		String ltname = lt.getName();

		if(S_lt_inter != null)
		for(int i=0; i<S_lt_inter.length; i++)
		{
			if(S_lt_name[i] == null || !(S_lt_name[i].equals(ltname))) continue;
			else
			{
				String value = lt.getValueRowCol(xy[1], S_index[i]);
				switch(S_operator[i])
				{
					case Global.SOP_EQUAL: if(!value.equals(S_value[i])) return; break;
					case Global.SOP_DIFFE: if(value.equals(S_value[i])) return; break;
					case Global.SOP_GRETH: if(AtoI(value) <= AtoI(S_value[i])) return; break;
					case Global.SOP_GREEQ: if(AtoI(value) < AtoI(S_value[i])) return; break;
					case Global.SOP_LESTH: if(AtoI(value) >= AtoI(S_value[i])) return; break;
					case Global.SOP_LESEQ: if(AtoI(value) > AtoI(S_value[i])) return; break;
				}
			}
		}

		// Only event codes 1 and 3 are handled.
		switch(xy[0])
		{
			case 1:
			case 3:
				int lpos = -1;
				// Sources are matched by name, and the first matching SOURCE entry wins.
				for(int i=0; i<lt_name.length; i++)
				{
					if(ltname.equals(lt_name[i]))
					{
						lpos = i;
						break;
					}
				}
				if(lpos >= 0)
				{
					// A type-2 source is read at row 1 whatever row the event names, with index
					// passed as the row. Writing the reset value back and setting actual to it
					// lets the same value fire again later.
					if(lt.GetType() == 2)
					{
						String tmp;
						if(index[lpos] < 0)
							tmp = lt_inter[lpos].getRecord(1).toValues();
						else
							tmp = lt_inter[lpos].getValueRowCol(index[lpos], 1);
						setValueRowCol(1, 1, tmp);
						if(lt_reset[lpos] != null)
						{
							lt_inter[lpos].setValueRowCol(index[lpos], -1, lt_reset[lpos]);
							actual = lt_reset[lpos];
						}
					}
					else
					{
						// Other sources read the event's row, either as the whole record or at the
						// index column.
						String tmp;
						if(index[lpos] < 0)
							tmp = lt_inter[lpos].getRecord(xy[1]).toValues();
						else
							tmp = lt_inter[lpos].getValueRowCol(xy[1], index[lpos]);
						setValueRowCol(1, 1, tmp);
					}
				}
				break;				
		}
	}
	
	/**
	 * Non-numeric or null input gives 0.
	 */
	private int AtoI(String v)
	{
		try{ return Integer.parseInt(v); } catch(Exception e) { }
		return 0;
	}
	
	public void ObsLinkTo(Observable obj)
	{
		if(observed == null) observed = new Vector();
		observed.addElement(obj);
		obj.addObserver(this);
	}

	public LBase GetLBase() { return lb; }

	/**
	 * A second call returns at once, because observed is set to null.
	 */
	public void Kill()
	{
		if(observed == null) return;
		for(int i=0; i<observed.size(); i++)
			((Observable)observed.elementAt(i)).deleteObserver(this);
		observed.removeAllElements();
		observed = null;
	}

	public void Flush(){}
	public void Lock() {}
	public void UnLock() {}
	public String getEditID() { return editid; }
}
