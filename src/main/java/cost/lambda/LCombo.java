/*
 * An AWT panel that wraps a Choice drop-down and maps each shown label to a stored value through
 * the autoelem table. It can also add an edit button that swaps the Choice for a TextField, so the
 * user can rename the current entry. ParseParam receives the parameters one at a time, and Init
 * must run after parsing ends: it resolves table references through lw.g.LTparse, loads entries
 * from the SOURCE table, wires the VALUE and SHOW links and applies the START rule. Every
 * selection funnels into selectionExecute, which writes value and shows to the linked tables and
 * sends the priority and filter calls. OnUpdate keeps the entries and the selection in step when a
 * linked table changes.
 */
package cost.lambda;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LCombo extends Panel implements LWidgetinterface, ItemListener, ActionListener, MouseListener {
	public LWidget lw;

	public static final int STYP_NULL = 0;
	public static final int STYP_INDEX = 1;
	public static final int STYP_VALUE = 2;
	public static final int STYP_DNEAR = 3;
	public static final int STYP_SNEAR = 4;

	public static final int OPT_UNIQUE = 0;
	public static final int OPT_OUTSHW = 1;
	public static final int OPT_OUTVAL = 2;

	public static final int SORT_NO = 0;
	public static final int SORT_ALPHA = 1;
	public static final int SORT_NUMERIC = 2;

	/**
	 * Keys are the Choice labels and values are the stored values. With OPT_UNIQUE off, a repeated
	 * label overwrites the stored value here but still adds another Choice item.
	 */
	Hashtable autoelem;
	/**
	 * Selects the start rule that Init and OnUpdate apply; startat keeps the raw argument, which
	 * is passed through ResolvePlusNames each time it is used.
	 */
	int startype;
	String startat;

	public String value;
	public String shows;
	public int alignment;
	public int border;

	/**
	 * Raw LINK parameter strings collected during parsing; Init consumes them and then drops the
	 * list.
	 */
	Vector tmplnk;

	boolean editable;
	/**
	 * True while the TextField occupies the Center slot in place of the Choice.
	 */
	boolean actualmode;
	String bedittext;
	int beditsize;
	/**
	 * editifwhat is VALUE or SHOW; editifcond holds an operator character followed by its operand,
	 * for example "<10".
	 */
	String editifwhat;
	String editifcond;
	/**
	 * Holds "tableref;template" after parsing; Init resolves the part before ';' into onedstlti
	 * and onedstndx and keeps only the template.
	 */
	String oneditstore;
	LT_interface onedstlti;
	int onedstndx[];

	LT_interface sourcelti;
	String sourcenam;
	int sourcendx[];
	/**
	 * True means one source column supplies both label and value; false means the label comes from
	 * that column and the value from the next one.
	 */
	boolean sourcesingle;

	LT_interface valuelti;
	String valuenam;
	int valuendx[];
	/**
	 * Taken from the optional third LINK field, parsed as an integer; it stays 4 when that field
	 * is absent or not a number.
	 */
	int valuetyp;

	LT_interface showslti;
	String showsnam;
	int showsndx[];
	int showstyp;

	String setpri_tag;
	String setpri_view;
	int setpri_field;
	/**
	 * 0 sends value, any other number sends shows; setflt_what follows the same rule.
	 */
	int setpri_what;

	String setflt_tag;
	int setflt_field;
	int setflt_what;

	/**
	 * Counts the Choice items added by ELEM parameters. Source rows start at row 1 and are placed
	 * after these items, so row r sits at index dynabase + r - 1; with 2 ELEM items, row 3 is at
	 * index 4.
	 */
	int dynabase;
	boolean options[];

	int sort;

	Choice chc;
	Button but;
	TextField edt;

	public LCombo() {
		//presolved vars
		lw = new LWidget(this);
		autoelem = new Hashtable();
		startype = STYP_NULL;
		startat = null;
		value = "";
		shows = "";
		alignment = 0;
		border = 0;

		tmplnk = null;

		editable = false;
		actualmode = false;
		bedittext = "";
		beditsize = 20;
		editifwhat = null;
		editifcond = null;
		oneditstore = null;
		onedstlti = null;
		onedstndx = null;

		sourcelti = null;
		sourcenam = null;
		sourcendx = null;
		sourcesingle = true;

		valuelti = null;
		valuenam = null;
		valuendx = null;
		valuetyp = 4;

		showslti = null;
		showsnam = null;
		showsndx = null;
		showstyp = 4;

		setpri_tag = null;
		setpri_view = null;
		setpri_field = 0;
		setpri_what = 0;

		setflt_tag = null;
		setflt_field = 0;
		setflt_what = 0;

		dynabase = 0;
		options = new boolean[10];

		sort = SORT_NO;

		//visual stuff
		chc = new Choice();
		but = new Button();
		edt = new TextField();

		dynabase = 0;

		// The children are only created here; Init adds them to this layout.
		setLayout(new BorderLayout());
		addMouseListener(this);
	}

	// --------------------------------------------------------------------
	public void setEnabled(boolean ise) {
		// Only the three children are switched, not the panel itself.
		chc.setEnabled(ise);
		but.setEnabled(ise);
		edt.setEnabled(ise);
	}

	// --------------------------------------------------------------------
	public void setFont(Font f) {
		super.setFont(f);
		chc.setFont(f);
		but.setFont(f);
		edt.setFont(f);
	}

	// --------------------------------------------------------------------
	public void SetBase(LBase lb) {
		lw.InitFromBase(lb);
	}

	// --------------------------------------------------------------------
	// Called after parsing has been completed
	public void Init() {

		// Enabled state, visibility and font are copied from the LWidget state before the children
		// are added.
		setEnabled(lw.enable);
		setVisible(lw.visible);
		setFont(lw.font);

		// Each child forwards its mouse presses to this object, so a ctrl-click on any part of the
		// widget reaches mousePressed.
		chc.addMouseListener(this);
		but.addMouseListener(this);
		edt.addMouseListener(this);

		chc.setForeground(getForeground());
		chc.setBackground(getBackground());
		add("Center", chc);
		// The edit button and the TextField listener are set up only when ADDEDIT was given; edt
		// is not added here and only enters the layout in edit mode.
		if (editable) {
			edt.setForeground(getForeground());
			edt.setBackground(getBackground());
			edt.addActionListener(this);
			but.setSize(beditsize, 100);
			but.setLabel(bedittext);
			but.addActionListener(this);
			add("West", but);
		}

		// Without a ';', or when the reference does not resolve, oneditstore becomes null and
		// TriggerShowChange writes nothing. For example, "ref;$SHOW$=$VALUE$" keeps
		// "$SHOW$=$VALUE$" as the template.
		if (oneditstore != null) {
			int ip = oneditstore.indexOf(';');
			if (ip < 0)
				oneditstore = null;
			else {

				int ndx[] = new int[2];
				LT_interface lti = lw.g.LTparse(lw.lb, oneditstore.substring(0, ip), ndx);
				if (lti != null) {
					onedstlti = lti;
					onedstndx = ndx;
					oneditstore = oneditstore.substring(ip + 1);
				} else
					oneditstore = null;
			}
		}

		if (sourcenam != null) {
			// An optional "MODE;ref" prefix is parsed here: only "SINGLE" keeps single-column
			// mode, and any other prefix selects two columns.
			int ips = sourcenam.indexOf(';');
			if (ips >= 0) {
				sourcesingle = sourcenam.substring(0, ips).trim().equals("SINGLE");
				sourcenam = sourcenam.substring(ips + 1).trim();
			}
			int ndx[] = new int[2];
			LT_interface lti = lw.g.LTparse(lw.lb, sourcenam, ndx);
			if (lti != null) {
				sourcelti = lti;
				sourcendx = ndx;
				// The resolved table name replaces the reference, because OnUpdate recognises the
				// source table by comparing getName with sourcenam.
				sourcenam = sourcelti.getName();
				sourcelti.Lock();
				// Row 0 is skipped and rows from 1 onward become entries, matching the dynabase +
				// top - 1 positions used in OnUpdate.
				int si = 1;
				while (si < sourcelti.getRowCount()) {
					String elems[] = new String[2];
					if (sourcesingle)
						elems[0] = elems[1] = sourcelti.getValueRowCol(si, sourcendx[0]);
					else {
						elems[0] = sourcelti.getValueRowCol(si, sourcendx[0]);
						elems[1] = sourcelti.getValueRowCol(si, sourcendx[0] + 1);
					}
					// Under OPT_UNIQUE a label that is already present is skipped entirely.
					if (autoelem.get(elems[0]) == null || options[OPT_UNIQUE] == false) {
						autoelem.put(elems[0], elems[1]);
						switch (sort) {
							case SORT_NO:
								chc.add(elems[0]);
								break;
							case SORT_ALPHA:
								SortInsert(false, elems[0]);
								break;
							case SORT_NUMERIC:
								SortInsert(true, elems[0]);
								break;
						}
					}
					si++;
				}
				lw.ObsLinkTo(lti.getObservable());
				sourcelti.UnLock();
			}
		}

		// The listener is attached only after the initial items are loaded. The start rules below
		// call selectionExecute themselves rather than relying on the listener.
		chc.addItemListener(this);

		// Each LINK has the form "KEY;target[;type]", where KEY is VALUE or SHOW. Entries with
		// fewer than two fields, or with another key, are ignored.
		if (tmplnk != null) {
			int tlx = 0;
			while (tlx < tmplnk.size()) {
				StringTokenizer st = new StringTokenizer((String) tmplnk.elementAt(tlx), ";");
				if (st.countTokens() >= 2) {
					String key = st.nextToken().trim();
					String tgt = st.nextToken().trim();

					int typ = 4;
					if (st.hasMoreTokens()) {
						try {
							typ = Integer.parseInt(st.nextToken().trim());
						} catch (Exception e) {
							;
						}
					}

					int ndx[] = new int[2];
					if (key.equals("VALUE")) {
						valuelti = lw.g.LTparse(lw.lb, tgt, ndx);
						if (valuelti != null) {
							valuendx = ndx;
							valuetyp = typ;
							valuenam = valuelti.getName();
							lw.ObsLinkTo(valuelti.getObservable());
						}
					} else if (key.equals("SHOW")) {
						showslti = lw.g.LTparse(lw.lb, tgt, ndx);
						if (showslti != null) {
							showsndx = ndx;
							showstyp = typ;
							showsnam = showslti.getName();
							lw.ObsLinkTo(showslti.getObservable());
						}
					}
				}
				tlx++;
			}
			tmplnk.removeAllElements();
			tmplnk = null;
		}

		// Without a START rule the SHOW link is read first, unless OUTSHW marks it as output only;
		// otherwise the VALUE link is read, unless OUTVAL is set.
		switch (startype) {
			case STYP_NULL:
				if (showslti != null && options[OPT_OUTSHW] == false)
					LoadShows();
				else if (valuelti != null && options[OPT_OUTVAL] == false)
					LoadValue();
				break;
			case STYP_INDEX:
				try {
					// Negative or non-numeric indexes are ignored, and a large index is clamped to
					// the last item. With an empty Choice the index becomes -1 and select throws,
					// which is caught. This rule does not call selectionExecute.
					int si = Integer.parseInt(LBase.g.ResolvePlusNames(lw.lb, startat));
					if (si >= 0) {
						if (si >= chc.getItemCount()) {
							si = chc.getItemCount() - 1;
						}
						chc.select(si);
					}
				} catch (Exception e) {
				}
				break;
			case STYP_VALUE:
				FindValue(LBase.g.ResolvePlusNames(lw.lb, startat));
				break;
			case STYP_DNEAR:
				NearValue(LBase.g.ResolvePlusNames(lw.lb, startat));
				break;
			case STYP_SNEAR:
				NearString(LBase.g.ResolvePlusNames(lw.lb, startat));
				break;
			default:
				break;
		}

		// validateTree has to run while the AWT tree lock is held.
		synchronized (getTreeLock()) {
			validateTree();
		}
	}

	// --------------------------------------------------------------------
	public void LoadValue() {
		// Reads the linked cell and selects the first entry whose stored value equals it.
		// Hashtable enumeration order is unspecified, so when values repeat, which label wins is
		// not fixed. A cell that matches nothing leaves the selection unchanged.
		String elem = valuelti.getValueRowCol(lw.GetDynamicLTindex(valuendx[0]), lw.GetDynamicLTindex(valuendx[1]));
		Enumeration ek = autoelem.keys();
		while (ek.hasMoreElements()) {
			String key = (String) ek.nextElement();
			String val = (String) autoelem.get(key);
			if (elem.equals(val)) {
				shows = key;
				value = val;
				chc.select(shows);
				selectionExecute();
				break;
			}
		}
	}

	// --------------------------------------------------------------------
	public void FindValue(String elem) {
		// Same reverse lookup as LoadValue, but the value to match is passed in.
		Enumeration ek = autoelem.keys();
		while (ek.hasMoreElements()) {
			String key = (String) ek.nextElement();
			String val = (String) autoelem.get(key);
			if (elem.equals(val)) {
				shows = key;
				value = val;
				chc.select(shows);
				selectionExecute();
				break;
			}
		}
	}

	// --------------------------------------------------------------------
	public void NearValue(String elem) {
		try {
			// If the target is not numeric, the whole search is abandoned. Entries whose value is
			// not numeric are skipped.
			double fv = Double.valueOf(elem).doubleValue();
			double dval = Double.NaN;
			String sval = null;
			Enumeration ek = autoelem.keys();
			while (ek.hasMoreElements()) {
				String key = (String) ek.nextElement();
				try {
					double vval = Double.valueOf((String) autoelem.get(key)).doubleValue();
					// Keeps the smallest absolute distance, and a tie keeps the entry seen first.
					// For target 7 with values 5 and 10, the distances are 2 and 3, so the label
					// for 5 is chosen.
					if (Double.isNaN(dval) || dval > Math.abs(fv - vval)) {
						dval = Math.abs(fv - vval);
						sval = key;
					}
				} catch (Exception e) {
				}
			}
			if (sval != null) {
				shows = sval;
				value = (String) autoelem.get(sval);
				chc.select(shows);
				selectionExecute();
			}
		} catch (Exception ze) {
		}
	}

	// --------------------------------------------------------------------
	public void NearString(String elem) {
		Enumeration ek = autoelem.keys();
		while (ek.hasMoreElements()) {
			String key = (String) ek.nextElement();
			String val = (String) autoelem.get(key);
			// Matches when either string is a prefix of the other, so the target "AB" matches the
			// values "A" and "ABC" alike. The first match in enumeration order wins.
			if (elem.startsWith(val) || val.startsWith(elem)) {
				shows = key;
				value = val;
				chc.select(shows);
				selectionExecute();
				break;
			}
		}
	}

	// --------------------------------------------------------------------
	public void LoadShows() {
		// The linked cell holds a label, so it is looked up directly. A label that is not in the
		// table leaves the selection unchanged.
		String elem = showslti.getValueRowCol(lw.GetDynamicLTindex(showsndx[0]), lw.GetDynamicLTindex(showsndx[1]));
		String val = (String) autoelem.get(elem);
		if (val != null) {
			shows = elem;
			value = val;
			chc.select(shows);
			selectionExecute();
		}
	}

	// --------------------------------------------------------------------
	// Called during parsing to process one of the params
	public boolean ParseParam(String var, String val, int dpth, int lnum) {
		// Returns true for the parameters handled here and passes all others to the LWidget. SORT
		// and OPTION only affect ELEM entries parsed after them.
		if (var.equals("SOURCE"))
			sourcenam = val;
		else if (var.equals("TEXT"))
			value = val;
		else if (var.equals("ALIGNMENT"))
			alignment = Integer.parseInt(val);
		else if (var.equals("BORDER"))
			border = Integer.parseInt(val);
		else if (var.equals("ADDEDIT")) {
			// Accepts "size;label" or just "size". A size that is not a number falls back to 20;
			// for example, "30;Edit" gives width 30 and the label "Edit".
			editable = true;
			int ip = val.indexOf(';');
			String bet;
			if (ip >= 0) {
				bet = val.substring(0, ip);
				bedittext = val.substring(ip + 1);
			} else
				bet = val;
			try {
				beditsize = Integer.parseInt(bet);
			} catch (Exception e) {
				beditsize = 20;
			}
		} else if (var.equals("EDITIF")) {
			// Without a ';' the EDITIF parameter is ignored, so editing stays unconditional.
			int ip = val.indexOf(';');
			if (ip >= 0) {
				editifwhat = val.substring(0, ip);
				editifcond = val.substring(ip + 1);
			}
		} else if (var.equals("ONEDITSTORE"))
			oneditstore = val;
		else if (var.equals("LINK")) {
			if (tmplnk == null)
				tmplnk = new Vector();
			tmplnk.addElement(val);
		} else if (var.equals("ELEM")) {
			// The split uses the last ';', so a label may itself contain ';': "A;B;7" gives the
			// label "A;B" and the value "7". The current shows and value fields are overwritten as
			// a side effect.
			int ids = val.lastIndexOf(';');
			if (ids >= 0) {
				shows = val.substring(0, ids);
				value = val.substring(ids + 1);
			} else
				shows = value = val;
			if (autoelem.get(shows) == null || options[OPT_UNIQUE] == false) {
				autoelem.put(shows, value);
				switch (sort) {
					case SORT_NO:
						chc.add(shows);
						break;
					case SORT_ALPHA:
						SortInsert(false, shows);
						break;
					case SORT_NUMERIC:
						SortInsert(true, shows);
						break;
				}
				// Only ELEM items that are actually added are counted, so the source rows start
				// right after them.
				dynabase++;
			}
		} else if (var.equals("START")) {
			// For example, "NEAR:12" selects the numerically nearest value to 12, and a value
			// without a known prefix is taken as an index.
			if (val.startsWith("EQUAL:")) {
				startype = STYP_VALUE;
				startat = val.substring(6);
			} else if (val.startsWith("NEAR:")) {
				startype = STYP_DNEAR;
				startat = val.substring(5);
			} else if (val.startsWith("PREFIX:")) {
				startype = STYP_SNEAR;
				startat = val.substring(7);
			} else {
				startype = STYP_INDEX;
				startat = val;
			}
		} else if (var.equals("SETPRI")) {
			// Expects "tag;view;field:what", where what is VALUE or anything else for the label. A
			// missing part or a non-numeric field sets setpri_tag to null, which turns the
			// priority call off.
			StringTokenizer st = new StringTokenizer(val, ";");
			setpri_tag = st.nextToken().trim();
			if (st.hasMoreTokens()) {
				setpri_view = st.nextToken().trim();
				if (st.hasMoreTokens()) {
					String about = st.nextToken().trim();
					int ip = about.indexOf(':');
					if (ip >= 0) {
						try {
							setpri_field = Integer.parseInt(about.substring(0, ip));
							if (about.substring(ip + 1).equals("VALUE")) {
								setpri_what = 0;
							} else
								setpri_what = 1;
						} catch (Exception e) {
							setpri_tag = null;
						}
					} else
						setpri_tag = null;
				} else
					setpri_tag = null;
			} else
				setpri_tag = null;
		} else if (var.equals("SETFLT")) {
			// Same scheme as SETPRI but without a view: "tag;field:what".
			StringTokenizer st = new StringTokenizer(val, ";");
			setflt_tag = st.nextToken().trim();
			if (st.hasMoreTokens()) {
				String about = st.nextToken().trim();
				int ip = about.indexOf(':');
				if (ip >= 0) {
					try {
						setflt_field = Integer.parseInt(about.substring(0, ip));
						if (about.substring(ip + 1).equals("VALUE"))
							setflt_what = 0;
						else
							setflt_what = 1;
					} catch (Exception e) {
						setflt_tag = null;
					}
				} else
					setflt_tag = null;
			} else
				setflt_tag = null;
		} else if (var.equals("SORT")) {
			// Only the first letter counts, and N is checked after A.
			if (val.startsWith("A"))
				sort = SORT_ALPHA;
			if (val.startsWith("N"))
				sort = SORT_NUMERIC;
		} else if (var.equals("OPTION")) {
			// Substring tests, so one value can switch on several options; nothing resets an
			// option to false.
			if (val.indexOf("UNIQUE") >= 0)
				options[OPT_UNIQUE] = true;
			if (val.indexOf("OUTSHW") >= 0)
				options[OPT_OUTSHW] = true;
			if (val.indexOf("OUTVAL") >= 0)
				options[OPT_OUTVAL] = true;
		} else
			return lw.ParseParam(var, val, dpth, lnum);

		return true;
	}

	// --------------------------------------------------------------------
	// Called when a linked LT has been updated
	public void OnUpdate(LT_interface lti, int dim, int top) {
		String somekey = null;

		String linkname = lti.getName();
		// Changes to tables other than the source only recompute the selection. Changes to the
		// source table add, remove or replace entries according to dim.
		if (!linkname.equals(sourcenam)) {
			if (linkname.equals(valuenam)) {
				String elem = lti.getValueRowCol(lw.GetDynamicLTindex(valuendx[0]), lw.GetDynamicLTindex(valuendx[1]));
				// Any text from the first ':' onward is dropped before the value is matched
				// against the stored values.
				int ip = elem.indexOf(':');
				if (ip >= 0)
					elem = elem.substring(0, ip);
				String val;
				Enumeration ek = autoelem.keys();
				while (ek.hasMoreElements()) {
					somekey = (String) ek.nextElement();
					val = (String) autoelem.get(somekey);
					if (elem.equals(val)) {
						shows = somekey;
						value = val;
						break;
					}
				}
			} else if (linkname.equals(showsnam)) {
				shows = lti.getValueRowCol(lw.GetDynamicLTindex(showsndx[0]), lw.GetDynamicLTindex(showsndx[1]));
				// If the linked label is unknown, value becomes null.
				value = (String) autoelem.get(shows);
			} else if (valuelti != null) {
				String elem = valuelti.getValueRowCol(lw.GetDynamicLTindex(valuendx[0]), lw.GetDynamicLTindex(valuendx[1]));
				int ip = elem.indexOf(':');
				if (ip >= 0)
					elem = elem.substring(0, ip);
				String val;
				Enumeration ek = autoelem.keys();
				while (ek.hasMoreElements()) {
					somekey = (String) ek.nextElement();
					val = (String) autoelem.get(somekey);
					if (elem.equals(val)) {
						shows = somekey;
						value = val;
						break;
					}
				}
			}
		} else {
			String elems[];
			switch (dim) {
				// dim 0 clears every source-derived item. Items from index dynabase onward are
				// removed from both the Choice and the table, while the ELEM items stay.
				case 0:
					try {
						while (chc.getItemCount() > dynabase) {
							somekey = chc.getItem(dynabase);
							if (somekey == null)
								break;
							chc.remove(dynabase);
							autoelem.remove(somekey);
						}
					} catch (Exception e) {
					}
					shows = "";
					value = "";
					chc.select(shows);
					// Edit mode is left because the entry being edited may be gone.
					if (actualmode) {
						remove(edt);
						add("Center", chc);
						actualmode = false;
					}
					break;
				// dim 1 adds source row top. Unsorted, it goes to its row position: with dynabase
				// 2 and top 1, the row is inserted at index 2.
				case 1:
					elems = new String[2];
					if (sourcesingle)
						elems[0] = elems[1] = sourcelti.getValueRowCol(top, sourcendx[0]);
					else {
						elems[0] = sourcelti.getValueRowCol(top, sourcendx[0]);
						elems[1] = sourcelti.getValueRowCol(top, sourcendx[0] + 1);
					}
					if (autoelem.get(elems[0]) == null || options[OPT_UNIQUE] == false) {
						autoelem.put(elems[0], elems[1]);
						switch (sort) {
							case SORT_NO:
								chc.insert(elems[0], dynabase + top - 1);
								break;
							case SORT_ALPHA:
								SortInsert(false, elems[0]);
								break;
							case SORT_NUMERIC:
								SortInsert(true, elems[0]);
								break;
						}
						// The start rule is applied again after each added row, so a selection
						// whose matching row arrives late can still be made.
						switch (startype) {
							case STYP_NULL:
								if (showslti != null)
									LoadShows();
								else if (valuelti != null)
									LoadValue();
								break;
							case STYP_INDEX:
								try {
									int si = Integer.parseInt(LBase.g.ResolvePlusNames(lw.lb, startat));
									if (si >= 0) {
										if (si >= chc.getItemCount())
											si = chc.getItemCount() - 1;
										chc.select(si);
									}
								} catch (Exception e) {
								}
								break;
							case STYP_VALUE:
								FindValue(LBase.g.ResolvePlusNames(lw.lb, startat));
								break;
							case STYP_DNEAR:
								NearValue(LBase.g.ResolvePlusNames(lw.lb, startat));
								break;
							case STYP_SNEAR:
								NearString(LBase.g.ResolvePlusNames(lw.lb, startat));
								break;
						}
					}
					break;
				// dim 2 removes row top by position. Positions line up with rows only when no row
				// was skipped (OPT_UNIQUE off) and no sorting moved them.
				case 2:
					if (!options[OPT_UNIQUE] && sort <= 0) {
						autoelem.remove(chc.getItem(dynabase + top - 1));
						chc.remove(dynabase + top - 1);
					}
					break;
				// dim 3 replaces row top in place under the same positional condition, and keeps
				// the selection if the replaced item was selected. Otherwise only the stored value
				// of an already existing label is updated.
				case 3:
					elems = new String[2];
					if (sourcesingle)
						elems[0] = elems[1] = sourcelti.getValueRowCol(top, sourcendx[0]);
					else {
						elems[0] = sourcelti.getValueRowCol(top, sourcendx[0]);
						elems[1] = sourcelti.getValueRowCol(top, sourcendx[0] + 1);
					}
					if (!options[OPT_UNIQUE] && sort <= 0) {
						int ssel = chc.getSelectedIndex();
						String oval = chc.getItem(dynabase + top - 1);
						chc.remove(dynabase + top - 1);
						autoelem.remove(oval);
						autoelem.put(elems[0], elems[1]);
						chc.insert(elems[0], dynabase + top - 1);
						if (ssel == dynabase + top - 1) {
							chc.select(ssel);
							shows = elems[0];
							value = elems[1];
						}
					} else {
						if (autoelem.get(elems[0]) != null)
							autoelem.put(elems[0], elems[1]);
					}
					break;
			}
		}
		// Reselects the current label after any change. The OUT options also push the result back
		// to the linked cells.
		chc.select(shows);
		if (options[OPT_OUTVAL] && valuelti != null)
			valuelti.setValueRowCol(lw.GetDynamicLTindex(valuendx[0]), lw.GetDynamicLTindex(valuendx[1]), value);
		if (options[OPT_OUTSHW] && showslti != null)
			showslti.setValueRowCol(lw.GetDynamicLTindex(showsndx[0]), lw.GetDynamicLTindex(showsndx[1]), shows);
	}

	// --------------------------------------------------------------------
	// Dont care
	public void OnAction(int act, String mne, int typ, int who) {
	}

	// --------------------------------------------------------------------
	// Returns the LWidget used internally
	public LWidget GetLWidget() {
		return lw;
	}

	// --------------------------------------------------------------------
	// Called when the widget is destroyed
	public void Kill() {
		lw.ObsUnlinkAll();
	}

	// --------------------------------------------------------------------
	// Called when some property changes in LBase
	public void ChangeProperty(int which) {
		switch (which) {
			default:
				return;
		}
	}

	// --------------------------------------------------------------------
	public void Refresh() {
		repaint();
	}

	/**
	 * Renames the selected entry to the edited text and keeps its stored value. Nothing happens
	 * when the list is empty or the new text is already a label. The code relies on shows being
	 * the label at the selected index.
	 */
	private void TriggerShowChange(String now) {
		if (autoelem.size() == 0)
			return;
		if (autoelem.get(now) != null)
			return;
		int ssel = chc.getSelectedIndex();
		chc.remove(ssel);
		autoelem.remove(shows);
		shows = now;
		autoelem.put(shows, value);
		chc.insert(shows, ssel);
		chc.select(ssel);

		// Placeholders are replaced repeatedly, so "$SHOW$:$VALUE$" with label Red and value 3 is
		// stored as "Red:3". The target cell is the fixed parsed index, with no dynamic
		// adjustment.
		if (oneditstore != null) {
			String expr = oneditstore;
			int ip;
			while ((ip = expr.indexOf("$SHOW$")) >= 0)
				expr = expr.substring(0, ip) + shows + expr.substring(ip + 6);
			while ((ip = expr.indexOf("$VALUE$")) >= 0)
				expr = expr.substring(0, ip) + value + expr.substring(ip + 7);
			onedstlti.setValueRowCol(onedstndx[0], onedstndx[1], expr);
		}
	}

	// --------------------------------------------------------------------
	// Called by selection from choice
	public void itemStateChanged(ItemEvent e) {
		// The event item is the label, so the stored value is looked up from it in
		// selectionExecute.
		shows = (String) e.getItem();
		selectionExecute();
	}

	// --------------------------------------------------------------------
	public void selectionExecute() {
		// value becomes null if shows is not a key. The filter string is "field:text"; for
		// example, field 2 with value 7 sends "2:7".
		value = (String) autoelem.get(shows);
		if (valuelti != null)
			valuelti.setValueRowCol(lw.GetDynamicLTindex(valuendx[0]), lw.GetDynamicLTindex(valuendx[1]), value);
		if (showslti != null)
			showslti.setValueRowCol(lw.GetDynamicLTindex(showsndx[0]), lw.GetDynamicLTindex(showsndx[1]), shows);
		if (setpri_tag != null)
			lw.g.CallSendPriority(setpri_tag, setpri_view, setpri_field, setpri_what == 0 ? value : shows);
		if (setflt_tag != null)
			lw.g.CallSendFilter(setflt_tag, Integer.toString(setflt_field) + ":" + (setflt_what == 0 ? value : shows));
	}

	// --------------------------------------------------------------------
	// Called by edit button or edit field
	public void actionPerformed(ActionEvent e) {
		// The button toggles edit mode: a second press commits the edit, and Enter in the field
		// commits as well.
		if (e.getSource() == but) {
			if (actualmode) {
				remove(edt);
				TriggerShowChange(edt.getText());
				add("Center", chc);
				actualmode = false;
			}
			// editing needs an existing element to replace
			else if (autoelem.size() > 0 && EvalEditIf()) {
				remove(chc);
				edt.setText(shows);
				add("Center", edt);
				edt.setCaretPosition(0);
				actualmode = true;
			}
		} else if (e.getSource() == edt) {
			remove(edt);
			TriggerShowChange(edt.getText());
			add("Center", chc);
			actualmode = false;
		}
		validateTree();
	}

	// --------------------------------------------------------------------
	private boolean EvalEditIf() {
		// No EDITIF condition means editing is always allowed, and so does an unknown target name.
		if (editifwhat == null)
			return true;
		String targ = null;
		if (editifwhat.equals("VALUE"))
			targ = value;
		else if (editifwhat.equals("SHOW"))
			targ = shows;
		else
			return true;
		double cmpv = 0.0, ltiv = 0.0;
		boolean bltiv = false;
		// The comparison is numeric only when both the target and the operand parse as numbers.
		// For example, "<10" against the value 7 gives true.
		try {
			cmpv = Double.valueOf(targ).doubleValue();
			ltiv = Double.valueOf(editifcond.substring(1)).doubleValue();
			bltiv = true;
		} catch (Exception ze) {
		}
		switch (editifcond.charAt(0)) {
			case '=':
				// Non-numeric operands are compared as exact strings for '=' and '!', while '<'
				// and '>' then allow editing.
				return bltiv ? cmpv == ltiv : targ.equals(editifcond.substring(1));
			case '!':
				return bltiv ? cmpv != ltiv : !targ.equals(editifcond.substring(1));
			case '<':
				return bltiv ? cmpv < ltiv : true;
			case '>':
				return bltiv ? cmpv > ltiv : true;
		}
		return true;
	}

	// --------------------------------------------------------------------
	public void mousePressed(MouseEvent e) {
		int mf = e.getModifiers();
		// keep SetEditMode from reacting while the edit list is reset
		lw.jumpedtset = true;
		LBase.g.lstarter.GetLBase().SetEditList(false);
		lw.jumpedtset = false;
		// A ctrl-click opens layout edit mode only when the base is editable.
		if (lw.lb.editable && (mf & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
			SetEditMode(true);
	}

	// --------------------------------------------------------------------
	public void mouseReleased(MouseEvent e) {
	}

	// --------------------------------------------------------------------
	public void mouseEntered(MouseEvent e) {
	}

	// --------------------------------------------------------------------
	public void mouseExited(MouseEvent e) {
	}

	// --------------------------------------------------------------------
	public void mouseClicked(MouseEvent e) {
	}

	// --------------------------------------------------------------------
	public void SetGhost(boolean isghost) {
		// A ghosted widget first leaves edit mode and is then disabled and hidden.
		lw.ghoststate = isghost;
		if (lw.editstate)
			SetEditMode(false);
		setEnabled(!lw.ghoststate);
		setVisible(!lw.ghoststate);
	}

	// --------------------------------------------------------------------
	public void SetEditMode(boolean mde) {
		// Ignored while mousePressed resets the edit list, so that reset cannot change the mode.
		if (lw.jumpedtset)
			return;
		lw.SetEditMode(mde);
		// In edit mode the children are hidden so that paint can show the panel with its edit
		// dots.
		if (lw.editstate) {
			chc.setEnabled(false);
			but.setEnabled(false);
			edt.setEnabled(false);
			chc.setVisible(false);
			but.setVisible(false);
			edt.setVisible(false);
		} else {
			chc.setEnabled(lw.enable);
			but.setEnabled(lw.enable);
			edt.setEnabled(lw.enable);
			chc.setVisible(lw.visible);
			but.setVisible(lw.visible);
			edt.setVisible(lw.visible);
		}
		repaint();
	}

	// --------------------------------------------------------------------
	public void paint(Graphics g) {
		super.paint(g);
		if (lw.editstate)
			lw.paintDots(g);
	}

	// --------------------------------------------------------------------
	private void SortInsert(boolean isnum, String elem) {
		// Numeric sorting uses the leading digits after trimming. No digits, or digits too long to
		// parse, count as 0.
		int filler = 0;
		if (isnum) {
			String ss = elem.trim();
			int isd = 0;
			while (ss.length() > isd && Character.isDigit(ss.charAt(isd)))
				isd++;
			ss = ss.substring(0, isd);
			try {
				filler = Integer.parseInt(ss);
			} catch (Exception e) {
				;
			}
		}
		int itc = 0;
		// Inserts before the first item that is not smaller, so equal keys go ahead of existing
		// ones. Numeric example: with "3 a" and "10 b" present, "5 c" is inserted at index 1.
		// Alphabetic order uses the case-sensitive String.compareTo.
		while (itc < chc.getItemCount()) {
			String ref = chc.getItem(itc);
			if (isnum) {
				int fref = 0;
				String ss = ref.trim();
				int isd = 0;
				while (ss.length() > isd && Character.isDigit(ss.charAt(isd)))
					isd++;
				ss = ss.substring(0, isd);
				try {
					fref = Integer.parseInt(ss);
				} catch (Exception e) {
					;
				}
				if (filler <= fref) {
					chc.insert(elem, itc);
					return;
				}
			} else {
				if (elem.compareTo(ref) <= 0) {
					chc.insert(elem, itc);
					return;
				}
			}
			itc++;
		}
		// Larger than every existing item, or the list is empty, so the item is appended.
		chc.add(elem);
	}

}
