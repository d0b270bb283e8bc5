/*
 * A horizontal menu bar of Cella items, drawn left to right. Each item may have a popup menu name
 * and a tooltip. SetBase must run first because it creates the template cell tipo, which
 * ParseParam changes and clones for every ITEM; Init then copies height and font into the items
 * and attaches the mouse listeners. Mouse events turn an x position into an item index with
 * DetectItem. EvaluateAction fires the ABOVE hook and the tooltip whenever the hovered item
 * changes, and press and release events map to the PRESS, CLICK, RIGHT and DOUBL hooks. ActionHook
 * runs the ONUSER action string for the event as SELECT, BORDER and POPUP steps; by default CLICK
 * opens the popup.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class LMenu extends Panel implements LWidgetinterface, MouseListener, MouseMotionListener, CellListener
{
    // ActionHook entries
    public static final int AHOK_ABOVE = 0;   // SELECT BORDER POPUP
    public static final int AHOK_PRESS = 1;   // SELECT BORDER POPUP
    public static final int AHOK_CLICK = 2;   // SELECT BORDER POPUP
    public static final int AHOK_DOUBL = 3;   // SELECT BORDER POPUP
    public static final int AHOK_RIGHT = 4;   // SELECT BORDER POPUP

    Global    glb = null;
    public LWidget lw  = new LWidget(this);

	Color headcolor [] = new Color [3];
	Color tmpheadcolor [] = new Color [3];

	int   deltabackcolor [] = null;
	int   rowcolor [][] = (int [][])null;
	Color selcolor [] = null;


    /**
     * Maps an event name (ABOVE, PRESS, CLICK, DOUBL, RIGHT) to a ';'-separated list of steps such
     * as "SELECT;BORDER:3D;POPUP".
     */
    Hashtable onuser = new Hashtable(); // String ==> String

//  Specific items
    Cella      tipo  = null;       // Reference cella to clone

    /**
     * items, menus and tooltip are parallel arrays: index i in each describes the same entry, and
     * ParseParam grows all three together.
     */
    Cella []   items = new Cella [0];
	String []  menus = new String[0];
	String []  tooltip = new String[0];


    /**
     * Cursor type constants for Cursor.getPredefinedCursor. EvaluateAction uses entry 0 (default),
     * or entry 1 (hand) whenever a CLICK hook exists.
     */
    int custcurs [] = { 0, 12, 11, 8 };
//                   normal handcurs ctrclick modonetcurs

//  Commands ----------------------------------------------------------------------

    public LMenu()
    {
        setLayout(null);
        // Gives every menu a CLICK hook that opens the item's popup, unless ONUSERCLICK replaces
        // or removes it.
        onuser.put("CLICK", "POPUP"); // generica
    }

    public void SetBase (LBase pgbase)
    {
        lw.InitFromBase (pgbase);
        glb = LBase.g;

        // preset values for new cell
        tipo = new Cella (lw.lb, this);
		tipo.color = lw.color;
		tipo.width [0] = 70;
		tipo.ctrl  [0] = 0;
		tipo.align [0] = 0;
    }

    public void Init ()
    {
		// Items created by ITEM share the tipo.height array, so this one store sets the height of
		// every item that has no array of its own.
		tipo.height [0] = lw.height;

		for (int i=0; i < items.length; i++)
			 items [i].setFont(lw.font);

        addMouseListener      (this);
        addMouseMotionListener(this);
    }

    public boolean ParseParam (String param, String val, int x, int y)
    {
		if (param.equals("CELLSIZE"))
		{
		    // Only the first integer is used, as the width for items parsed afterwards and for any
		    // item still sharing tipo.width.
		    int [] val2 = LBase.GetIntegers(val);
		    tipo.width [0] = val2 [0];
		}
		else
		if (param.equals("ITEM"))
		{
		    // Arrays are copied into new ones one larger, so each ITEM appends exactly one entry
		    // in the order the parameters arrive.
		    Cella [] val2 = new Cella [items.length + 1];
		    String[] val3 = new String[items.length + 1];
		    String[] val4 = new String[items.length + 1];
		    for (int i=0; i < items.length; i++)
		    {
		        val2 [i] = items [i];
		        val3 [i] = menus [i];
		        val4 [i] = tooltip[i];
		    }

			StringTokenizer tk = new StringTokenizer(val, ";");

            val2 [items.length] = new Cella (lw.lb, this);
            val2 [items.length].inherit(tipo);
            // Width and height are shared by reference with tipo, so later CELLSIZE values and the
            // height set in Init reach this item; a SIZE option gives it its own width array
            // instead.
            val2 [items.length].width  = tipo.width;
            val2 [items.length].height = tipo.height;
            // The first ';' field is the label. A later option such as "MENU:file" names its
            // popup, "TTIP:text" sets its tooltip and "SIZE:90" sets its width; a SIZE value that
            // is not a number is ignored.
            val2 [items.length].setText(tk.nextToken().trim());

            val3 [items.length] = null;
            val4 [items.length] = null;

            while (tk.hasMoreTokens() == true)
            {
                String value = tk.nextToken().trim();

                if (value.startsWith("MENU:")) // MENU:name
				{
				    val3 [items.length] = value.substring(5);
				}
                else if (value.startsWith("TTIP:")) // TTIP:text
				{
				    val4 [items.length] = value.substring(5);
				}
                else if (value.startsWith("SIZE:")) // width in pixels
				{
				    try
					{
		        		int [] val5 = new int [1];
		        		val5 [0] = Integer.parseInt(value.substring(5));
		        		val2 [items.length].width = val5;
					} catch (Exception ex) {}
				}
            }

            items = val2;
            menus = val3;
            tooltip = val4;
		}
		else
		if (param.equals("ALIGNMENT"))
		{
            // Bits are rebuilt from zero: LEFT 1, RIGHT 2, CTRL 4, TOP 8, BOTTOM 16, so "LEFT+TOP"
            // gives 9.
            tipo.align [0] = 0;

            StringTokenizer tk = new StringTokenizer (val, "+");
            while (tk.hasMoreTokens() == true)
            {
                String value = tk.nextToken();
                     if (value.equalsIgnoreCase("LEFT"  )) tipo.align [0] |= 1;
                else if (value.equalsIgnoreCase("RIGHT" )) tipo.align [0] |= 2;
                else if (value.equalsIgnoreCase("CTRL"  )) tipo.align [0] |= 4;
                else if (value.equalsIgnoreCase("TOP"   )) tipo.align [0] |= 8;
                else if (value.equalsIgnoreCase("BOTTOM")) tipo.align [0] |= 0x10;
            }
		}
		else
		if (param.equals("BORDER"))
		{
		    tipo.bord3d [0] = false;
		    tipo.border [0] = 0;

		    // FULL sets all four sides (15), 3D sets the 3D flag, and otherwise sides are combined
		    // with TOP 1, BOTTOM 2, LEFT 4, RIGHT 8, so "TOP+LEFT" gives 5.
		    if      (val.equals("FULL")) tipo.border [0] = 15;
		    else if (val.equals("3D"  )) tipo.bord3d [0] = true;
			else
			{
	            StringTokenizer tk = new StringTokenizer (val, "+");
	            while (tk.hasMoreTokens() == true)
	            {
	                String value = tk.nextToken();
	                     if (value.equalsIgnoreCase("TOP"   )) tipo.border [0] |= 1;
	                else if (value.equalsIgnoreCase("BOTTOM")) tipo.border [0] |= 2;
	                else if (value.equalsIgnoreCase("LEFT"  )) tipo.border [0] |= 4;
	                else if (value.equalsIgnoreCase("RIGHT" )) tipo.border [0] |= 8;
	            }
			}
		}
		else
		if (param.startsWith("ONUSER"))
		{
            // The key is the text after "ONUSER", so "ONUSERCLICK" sets the CLICK hook; an empty
            // value removes the hook.
            if (val.trim().length() > 0) onuser.put(param.substring(6), val.trim());
            else                         onuser.remove(param.substring(6));
		}
		else return lw.ParseParam (param, val, x, y);
		return true;
    }

    public void OnAction(int chaintype, String command, int row, int col)
    {
    }



    //
    // -- User methods --
    //



    public LWidget GetLWidget()
    {
        return lw;
    }

    public void Refresh()
    {
        repaint(100);
    }

    public void RepaintMe()
    {
        repaint(20);
    }

    public void CellModified()
    {
    }


    //
    // -- Specific Drawing --
    //

    public void Kill ()
    {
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

    public void paint (Graphics g)
    {
        // In edit state only the dot pattern is drawn.
        if (lw.editstate == true)
        {
            lw.paintDots(g);
            return;
        }

		int x = 0;

        // Each item is drawn at the sum of the widths before it, the same layout that DetectItem
        // and ActionPopUp compute.
        for (int i=0; i < items.length; i++)
        {
            items [i].xypaint(g, x, 0);
            x += items [i].width [0];
        }
    }

    public void OnUpdate(LT_interface eventlt, int subtype, int index)
    {
        // listen LT_interface updates
    }



    //
    // -- P-code --
    //

    public void SetGhost (boolean onoff)
    {
        lw.ghoststate = onoff;
        // A widget being ghosted leaves edit mode first, then is both disabled and hidden.
        if (lw.editstate == true) SetEditMode(false);

        setEnabled(!lw.ghoststate);
        setVisible(!lw.ghoststate);
    }

    public void SetEditMode (boolean onoff)
    {
        // While lw.jumpedtset is true, edit-mode requests are ignored.
        if (lw.jumpedtset == true) return;
        lw.SetEditMode(onoff);

        repaint();
    }


    //
    // -- Action methods --
    //

    int actualcurs = custcurs [0];

    /**
     * Index of the item under the mouse: -1 over the bar beyond the last item, and -1000 once the
     * mouse has left the window. Keeping the two apart makes leaving from the empty area still
     * count as a change.
     */
    int mc     = -1000; // idx di colonna
    int lastabove = -1;

    public void mouseClicked (MouseEvent e)
    {
    }
    public void mouseEntered (MouseEvent e)
    {
    }
    public void mouseExited  (MouseEvent e)
    {
        mc = -1000; // fuori dalla finesta
        EvaluateAction(e);
    }
    public void mousePressed (MouseEvent e)
    {
        mc = DetectItem(e.getX());
        EvaluateAction(e);

        // PRESS fires only for the first press of a sequence, with any button.
        if (e.getClickCount() == 1) // una sola pressione
		{
			int mod = e.getModifiers();
	    	ActionHook (AHOK_PRESS, mc, mod);
		}
    }

    public void mouseReleased(MouseEvent e)
    {
        mc = DetectItem(e.getX());
        EvaluateAction(e);

		int i   = e.getClickCount();
		int mod = e.getModifiers();

		// One click with button 1 is CLICK and with button 3 is RIGHT; a double click with button
		// 1 is DOUBL. Any other combination fires nothing.
		if (i == 1) // una sola pressione
		{
			     if ((mod & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) i = AHOK_CLICK;
			else if ((mod & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) i = AHOK_RIGHT;
			else return;
		}
		else if (i == 2) // due pressioni
		{
			if ((mod & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) i = AHOK_DOUBL;
			else return;
		}
		else return;

    	ActionHook (i, mc, mod);
    }

    public void mouseDragged(MouseEvent e)
    {
        mc = DetectItem(e.getX());
        EvaluateAction(e);
    }
    public void mouseMoved  (MouseEvent e)
    {
        mc = DetectItem(e.getX());
        EvaluateAction(e);
    }

    /**
     * Boundaries are strict: with widths 70 and 70, x=30 gives 0, x=71 gives 1, and x=0 or x=70
     * give -1.
     */
    int DetectItem (int x)
    {
        int cumpos = 0;
		int newpos;

        for (int i = 0; i < items.length; i++)
        {
        	newpos = cumpos + items [i].width [0];

        	if (x > cumpos && x < newpos)
        		return i;

        	cumpos = newpos;
        }
        return -1; // extra area
    }

    void EvaluateAction (MouseEvent e)
    {
        int newcurs = custcurs [0];

        if (onuser.get("CLICK") != null)
            newcurs = custcurs [1];

        // ABOVE and the tooltip fire only when the hovered index changes, not on every move; a
        // negative index passes a null tooltip.
        if (mc != lastabove)
        {
            lastabove = mc;
            ActionHook(AHOK_ABOVE, mc, 0);

            // invoca il tooltip
            lw.g.CallToolTip(lw, e.getX(), e.getY(), (mc < 0 ? null : tooltip[mc]));
        }

        if (newcurs != actualcurs)
        {
            setCursor(Cursor.getPredefinedCursor(newcurs));
            actualcurs = newcurs;
        }
    }

    /**
     * Event types without a matching constant return at once; so do events with no hook. Each step
     * is "NAME" or "NAME:param", and unknown names are skipped.
     */
    public void ActionHook (int type, int ax, int mod)
    {
        String nam = "";

        switch (type)
        {
            case AHOK_ABOVE: nam = "ABOVE"; break;
            case AHOK_PRESS: nam = "PRESS"; break;
            case AHOK_CLICK: nam = "CLICK"; break;
            case AHOK_DOUBL: nam = "DOUBL"; break;
            case AHOK_RIGHT: nam = "RIGHT"; break;

            default: return;
        }

        String act = (String) onuser.get(nam);
        if (act == null) return; // no hook

        // costruisco il tokenizer
        StringTokenizer act1 = new StringTokenizer (act, ";");
        String          act2;

        while (act1.hasMoreTokens())
        {
            String        args;
            String        parm;
            act2 = act1.nextToken().trim();

            int i = act2.indexOf(':');
            if (i < 0)
            {
                args = act2;
                parm = null;
            }
            else
            {
                args = act2.substring (0, i).trim();
                parm = act2.substring (i+1).trim();
            }

            if (args.equals("SELECT"))
                ActionSelect(parm, ax, mod);
            else if (args.equals("BORDER"))
                ActionBorder(parm, ax, mod);
            else if (args.equals("POPUP"))
                ActionPopUp (parm, ax);
        }
	}

    public void ActionSelect (String parm, int ax, int mod)
    {
        // Only index ax ends up selected; ax -1 clears every selection.
        for (int i = 0; i < items.length; i++)
        	 items [i].selected = (i == ax);

        repaint(50);
    }


    public void ActionBorder (String parm, int ax, int mod)
    {
        int []     valb = new int [1];
        boolean [] val3 = new boolean [1];

        val3 [0] = false;
        valb [0] = 0;

        if (parm == null) parm = "";
        if      (parm.equals("FULL")) valb [0] = 15;
        else if (parm.equals("3D"  )) val3 [0] = true;
		else
		{
	        StringTokenizer tk = new StringTokenizer (parm, "+");
	        while (tk.hasMoreTokens() == true)
	        {
	            String value = tk.nextToken();
	                 if (value.equalsIgnoreCase("TOP"   )) valb [0] |= 1;
	            else if (value.equalsIgnoreCase("BOTTOM")) valb [0] |= 2;
	            else if (value.equalsIgnoreCase("LEFT"  )) valb [0] |= 4;
	            else if (value.equalsIgnoreCase("RIGHT" )) valb [0] |= 8;
	        }
		}

        // The hovered item gets its own new arrays. All others go back to sharing tipo's arrays,
        // so the highlight moves and earlier ones are undone.
        for (int i = 0; i < items.length; i++)
        {
        	 items [i].bord3d = (i == ax ? val3 : tipo.bord3d);
        	 items [i].border = (i == ax ? valb : tipo.border);
        }

        repaint(50);
    }


    public void ActionPopUp (String parm, int ax)
    {
        if (ax < 0) return;
        String [] menunames = new String [1];
        			        menunames [0] = menus [ax];

        // x offset of the selected item

		int realofs = 0;
        // Example: widths 70 and 70 with ax=2 give an offset of 139.
        for (int i=0; i < ax; i++) realofs += items [i].width [0];
        realofs += -1;

		// Using the cell height as the y offset places the popup just below the bar.
		int height = tipo.height [0];

		lw.g.CallPopup(this, realofs, height, lw.lb, menunames, null);
    }
}
