/*
 * An AWT list widget whose entries are label/value pairs, filled either from ITEM parameters or
 * from a column of a source table named by SOURCE. ParseParam stores the raw settings, and Init
 * must follow it: Init resolves the source and the LINK targets through lw.g.LTparse, loads the
 * rows and registers as an observer. After that, OnUpdate mirrors clear, insert, delete and
 * replace commands from the source into the list. Each selection change joins the selected labels
 * and values with ":" and writes them to the linked VALUE and SHOW cells, and can also send a
 * filter.
 */
package cost.lambda;

import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;
import java.util.Vector;

public class LList extends List implements LWidgetinterface, ItemListener
{
	public LWidget lw = new LWidget(this);

	/**
	 * Each element is a String[2]: [0] is the label shown in the AWT list and [1] is the value
	 * written to links. Element k matches list position k, because every add, insert, remove and
	 * replace in this class touches both.
	 */
	public Vector items = new Vector(); // -- Vector[String[2]]
	public String value = ""; // -- selected value
	public String shows = ""; // -- selected label
	/**
	 * Holds the pair most recently built by ParseParam, Init, OnUpdate or itemStateChanged. A new
	 * array is allocated each time, so pairs already stored in items are never overwritten through
	 * it.
	 */
	public String elems[];    // -- LT item temporary item


	boolean  automode = true;
	boolean multimode = false;
	Vector tmplnk = null; // -- Vector(String)

    LT_interface sourcelti = null;
    /**
     * After Init resolves the source, this holds only the table name returned by getName, which
     * OnUpdate compares against the name of each updating table.
     */
    String       sourcenam = null;      // -- example: "SINGLE;ItemLTname[col]"
    /**
     * Filled by LTparse; only element [0] is read, as the source column.
     */
    int []       sourcendx = null;      // -- col index in source LT

    /**
     * When false, source column c supplies the labels and column c+1 the values.
     */
    boolean      sourcesingle = true;


    LT_interface valuelti = null; // default null, to be connected to LT out value
    String       valuenam = null; // linked LT name
    int []       valuendx = null; // ref to LTitem for value
    /**
     * Taken from the optional third field of a VALUE link, and stays 4 when that field is absent
     * or not a number.
     */
    int          valuetyp = 4;

    LT_interface showslti = null; // default null, to show in LT out value
    String       showsnam = null; // linked LT name
    int []       showsndx = null; // ref to LTitem for show
    int          showstyp = 4;

    /**
     * SETFLT settings: for "F1;3:VALUE" the tag is F1, the field is 3 and setflt_what is 0, so
     * each selection sends "3:" followed by the joined values.
     */
    String       setflt_tag   = null; // null=not active
    int          setflt_field = 0;
    int          setflt_what  = 0;    // 0=value 1=label

//  Commands ----------------------------------------------------------------------


    public void SetBase (LBase base)
    {
        lw.InitFromBase (base);
    }

    /**
     * Consumes what ParseParam stored (sourcenam, multimode, tmplnk), so it must run after all
     * parameters have been parsed.
     */
    public void Init ()
    {
    	setMultipleMode(multimode);


        if (sourcenam != null)
        {
        	automode = false;

            items.removeAllElements();
            removeAll();

            // sourcenam interpreter
            int i = sourcenam.indexOf(';');
            // A prefix before ';' selects the mode: only the exact word SINGLE keeps sourcesingle
            // true, and any other prefix switches to two-column mode. With no ';' the default true
            // is kept.
            if (i >= 0)
            {
                sourcesingle = sourcenam.substring(0, i).trim().equals("SINGLE");
                sourcenam    = sourcenam.substring(i+1).trim();
            }

			int [] ndx = new int [2];
            sourcelti = lw.g.LTparse(lw.lb, sourcenam, ndx); // (source name = aaa[ccc])
            if (sourcelti != null)
            {
                sourcendx = ndx;
                sourcenam = sourcelti.getName();

                // The table is locked for the whole read, so the row count and the cell values
                // come from one consistent state.
                sourcelti.Lock();
                // Rows are read from 1 upward, and row r lands at list position r-1; OnUpdate uses
                // the same index-1 mapping.
                for (int i2=1; i2 < sourcelti.getRowCount(); i2++)
                {
                	elems = new String [2];
                	if (sourcesingle)
                 		 elems[0] = elems[1] = sourcelti.getValueRowCol(i2, sourcendx[0]);
                	else
                	{
                		 elems[0] = sourcelti.getValueRowCol(i2, sourcendx[0]);
	                	 elems[1] = sourcelti.getValueRowCol(i2, sourcendx[0]+1);
                	}

                    items.insertElementAt  (elems, i2-1);
                    addItem                (elems[0], i2-1);
                }

                // Registers for change notifications, which arrive in OnUpdate.
                lw.ObsLinkTo(sourcelti.getObservable());

                sourcelti.UnLock();
            }
        }

		addItemListener(this);

        if (tmplnk != null)
        {
            for (int i = 0; i < tmplnk.size(); i++)
            {
                // Each spec reads "KEY;table[...];typ", for example "VALUE;T[2,3];4". Specs with
                // fewer than two fields, or with a key other than VALUE or SHOW, are skipped.
                StringTokenizer st = new StringTokenizer ((String)tmplnk.elementAt(i), ";");
                if (st.countTokens() >= 2)
                {
                    String key = st.nextToken().trim();
                    String nam = st.nextToken().trim();
                    int    typ = 4;
                    if (st.hasMoreTokens())
                        try { typ = Integer.parseInt(st.nextToken().trim());} catch (Exception e){}

                    int[] ndx = new int [2];
                    if (key.equals("VALUE"))
                    {
                        valuelti = lw.g.LTparse(lw.lb, nam, ndx);
                        if (valuelti != null)
                        {
	                         valuendx = ndx;
                             valuetyp = typ;
                             valuenam = valuelti.getName();
                             lw.ObsLinkTo(valuelti.getObservable());
                        }
                    }
                    else if (key.equals("SHOW"))
                    {
                        showslti = lw.g.LTparse(lw.lb, nam, ndx);
                        if (showslti != null)
                        {
	                         showsndx = ndx;
                             showstyp = typ;
                             showsnam = showslti.getName();
                             lw.ObsLinkTo(showslti.getObservable());
                        }
                    }
                }
            }

            // The specs are resolved only once; clearing them keeps a repeated Init from linking
            // the same targets again.
            tmplnk.removeAllElements();
            tmplnk = null;
        }
    }

    public boolean ParseParam (String key, String val, int x, int y)
    {
        if      (key.equals("SOURCE"))
		{
            sourcenam = val;
		}
        else if (key.startsWith("ITEM"))
		{
            // "a;b" becomes label a and value b; without ';' the text serves as both.
            elems = new String[2];
            int i = val.indexOf (';');
            if (i >= 0)
            {
	             elems[0] =        val.substring (0,   i);
                 elems[1] =        val.substring (i+1);
            }
            else elems[0] = elems[1] = val;

            items.addElement(elems);
            addItem(elems[0]);
		}
        else if (key.equals("LINK"))
        {
            if (tmplnk == null) tmplnk = new Vector();
            tmplnk.addElement(val);
        }
        else if (key.equals("MULTI"))
        {
            // True for values such as "TRUE", "t" or "1"; anything else turns multiple selection
            // off.
            multimode = val.toUpperCase().startsWith("T") || val.startsWith("1");
        }
        else if (key.equals("SETFLT"))
        {
            // A spec with no second field, no ':' or a non-numeric field number sets setflt_tag
            // back to null, which turns filtering off.
            StringTokenizer st = new StringTokenizer (val, ";");
            setflt_tag = st.nextToken().trim();
            if (st.hasMoreTokens())
            {
                String fnam = st.nextToken().trim();
	            int i = fnam.indexOf(':');
	            if (i >= 0)
	            {
	                try
	                {
	                    setflt_field = Integer.parseInt(fnam.substring(0, i));
	                    if (fnam.substring(i+1).equals("VALUE"))
	                         setflt_what = 0;
	                    else setflt_what = 1;
	                }
	                catch (Exception exc)
	                { setflt_tag = null; }
	            }
	            else setflt_tag = null;
            }
            else     setflt_tag = null;
        }
        else
            return lw.ParseParam (key, val, x, y);
        return true;
    }

    /**
     * Reacts only to the resolved source table, and only when its type is 0 or 1. The index is a
     * source row, so the affected list position is index-1.
     */
    public void OnUpdate(LT_interface lt, int command, int index)
    {
        if (lt.getName().equals(sourcenam))
        {
        	if (sourcelti != null)
        	{
	            if (lt.GetType() == 1
	             || lt.GetType() == 0)
	            {
                    try
                    {
	                	switch (command)
	                	{
							// Empties the pair vector and the visible list together, so their
							// positions stay aligned.
							case 0: // clear
					            items.removeAllElements();
					            deselect(getSelectedIndex());
					            removeAll();
					        break;
					        case 1: // insert
			                    elems = new String [2];
			                    if (sourcesingle)
					                 elems[0] = elems[1] = sourcelti.getValueRowCol(index, sourcendx[0]);
			                	else
			                	{
			                		 elems[0] = sourcelti.getValueRowCol(index, sourcendx[0]);
					                 elems[1] = sourcelti.getValueRowCol(index, sourcendx[0]+1);
			                	}
			                    items.insertElementAt  (elems, index-1);
			                    addItem                (elems[0], index-1);
						    break;
							case 2: // delete
	                            items.removeElementAt(index-1);
	                            remove               (index-1);
					break;
	                	case 3: // replace
	                    elems = new String [2];
	                    if (sourcesingle)
			                 elems[0] = elems[1] = sourcelti.getValueRowCol(index, sourcendx[0]);
	                	else
	                	{
	                		 elems[0] = sourcelti.getValueRowCol(index, sourcendx[0]);
			                 elems[1] = sourcelti.getValueRowCol(index, sourcendx[0]+1);
	                	}
	                    items.setElementAt   (elems, index-1);
	                    replaceItem             (elems[0], index-1);
					break;
				    }
                    } catch(Exception ex) {ex.printStackTrace();}
                }
	            else if (lt.GetType() == 2)
	            {
	            }
        	}
        }
    }

    public void OnAction(int chaintype, String command, int x, int y)
    {
        // Chain type 0 is ignored, 2 calls CallFrame with the command and 7 calls CallLogin; a
        // null command is passed on as "".
        if (chaintype == 0) return;
        if (command == null) command = "";

        switch (chaintype)
        {
            case 2: // frame
                lw.g.CallFrame(lw.lb, command);
            break;

            case 7: // login
                lw.g.CallLogin(0);
            break;
        }
    }

    //
    // -- User methods --
    //


	public LWidget GetLWidget()
	{
		return lw;
	}

	public void Kill()
	{
	    // Drops the observer links made in Init.
	    lw.ObsUnlinkAll();
	}

	public void ChangeProperty (int prop)
	{
		switch (prop)
		{
		    default:
			break;
		}
	}


    //
    // -- Specific Items --
    //

	public void Refresh()
	{
		repaint();
	}

	/**
	 * Example: items [a,x], [b,y], [c,z] with positions 0 and 2 selected give the label "a:c" and
	 * the value "x:z". An empty selection writes "" to both.
	 */
	public void itemStateChanged(ItemEvent evt)
		{
		if (evt.getStateChange() == ItemEvent.SELECTED
		 || evt.getStateChange() == ItemEvent.DESELECTED)
		{
			elems = new String [2];
			elems[0] = elems[1] = "";

			int [] selected = getSelectedIndexes();
			for (int i=0; i < selected.length;i++)
			{
				String [] tmpi = (String[])items.elementAt(selected[i]);
				elems[0] = elems[0] + ":" + tmpi[0];
				elems[1] = elems[1] + ":" + tmpi[1];
			}

			if (selected.length > 0)
			{
				// Removes the leading ':' that the loop puts before the first entry.
				elems[0] = elems[0].substring(1);
				elems[1] = elems[1].substring(1);
			}

			// The VALUE link gets the joined values and the SHOW link the joined labels, each at
			// the row and column parsed from its spec.
			if (valuelti != null) valuelti.setValueRowCol(valuendx [0], valuendx [1], elems[1]);
			if (showslti != null) showslti.setValueRowCol(showsndx [0], showsndx [1], elems[0]);

			if (setflt_tag != null)
				lw.g.CallSendFilter(setflt_tag, Integer.toString(setflt_field)+":"+((setflt_what == 0) ? elems[1] : elems[0]));
		}
	}

    public void SetGhost (boolean ghost)
    {
        System.out.println("MISSING METHOD");
    }

    public void SetEditMode (boolean enabled)
    {
        System.out.println("MISSING METHOD");
    }
}
