/*
 * Renders the rows of a source table as a collapsible tree of groups inside an AWT panel. Each
 * GROUPBY column adds one nesting level, each source row becomes an icon with a label, and
 * ATTRIBUTE columns add overlay icons, per-group totals and optional blinking. ParseParam collects
 * the configuration first; Init then parses it, builds the Node tree from the source through
 * SetArray and links to the source's observable, after which OnUpdate keeps the tree in step with
 * row changes, deletions and resets. Painting walks the tree into an offscreen image and records
 * every visible node's screen rectangle in Node.coords, and the mouse handlers hit-test those
 * rectangles to toggle groups, fire configured actions and show a description popup. A separate
 * blinker thread flips avoidblink and repaints while any painted element carries a blinking
 * attribute.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// ---------------------------------------------------------------------------------------------------------------------
public class LTree extends Panel implements LWidgetinterface, AdjustmentListener, MouseListener, MouseMotionListener,
                                            CellListener, Runnable { 
// ---------------------------------------------------------------------------------------------------------------------
    public static final int HSCROLL_ASNEED    = 1;
    /**
     * The four scroll flags are bits ORed together in the scrollbar field, so the default
     * VSCROLL_ASNEED | HSCROLL_ASNEED is 5 and "V_ALWAYS+H_ASNEED" gives 9.
     */
    public static final int HSCROLL_ALWAYS    = 2;
    public static final int VSCROLL_ASNEED    = 4;
    public static final int VSCROLL_ALWAYS    = 8;

    public static final int ACTN_NULL         = 0;
    public static final int ACTN_CSIZE        = 1;
    public static final int ACTN_RSIZE        = 2;
    public static final int ACTN_GSELE        = 3;
    public static final int ACTN_CSELE        = 4;
    public static final int ACTN_RSELE        = 5;
    public static final int ACTN_ISELE        = 6;
    public static final int ACTN_CSORT        = 7;
    public static final int ACTN_RSORT        = 8;

    public static final int AHOK_ABOVE        = 0;
    public static final int AHOK_PRESS        = 1;  // Can be pressed
    public static final int AHOK_CLICK        = 2;  // Can be clicked
    public static final int AHOK_DOUBL        = 3;  // Can be double clicked
    public static final int AHOK_RIGHT        = 4;  // Can be right clicked

    public static final int AHOK_GRID         = 0;

    public static final int AHOK_COL          = 1;
    public static final int AHOK_ROW          = 2;
    public static final int AHOK_CELL         = 3;

    /**
     * Used by mouseReleased: AVOID never toggles a group, SINGLE closes the open groups directly
     * under root before opening the clicked one, and MULTI opens or closes only the clicked group.
     */
    public static final int OPENMODE_AVOID    = 0;
    public static final int OPENMODE_SINGLE   = 1;
    public static final int OPENMODE_MULTI    = 2;

    /**
     * Both values also serve as indexes into Attribute.show.
     */
    public static final int SHOW_BLINK        = 0; // Blinks when there is at least count>0
    public static final int SHOW_INVERT       = 1; // Shown when there is no any elem in that category


// ---------------------------------------------------------------------------------------------------------------------
    class Divide {
        /**
         * Stays null when the definition has no name before a ':', when the colon is the first
         * character, or when the rest is not exactly four integers; ParseParam drops every Divide
         * whose name is null.
         */
        String divname  = null;
        int    fr_x,to_x,fr_y,to_y;

        /**
         * Expects "name:fr_x,fr_y,to_x,to_y". For example, "top:0,0,31,15" names a box from x 0 to
         * 31 and y 0 to 15, measured from an element's top-left corner.
         */
        public Divide (String defs) {
            int idx = defs.indexOf (':');
            if (idx > 0) {
                divname = defs.substring (0,idx);
                defs    = defs.substring (idx+1);
                StringTokenizer dfs = new StringTokenizer (defs,",");
                // A wrong token count and a parse failure both invalidate the region by clearing
                // divname, so a half-parsed box is never kept.
                if (dfs.countTokens() == 4) {
                    try {
                        fr_x = Integer.parseInt (dfs.nextToken());
                        fr_y = Integer.parseInt (dfs.nextToken());
                        to_x = Integer.parseInt (dfs.nextToken());
                        to_y = Integer.parseInt (dfs.nextToken());
                    } catch (Exception exc) {
                        divname = null;
                    }
                }
                else divname = null;
            }
        }
    }
// ---------------------------------------------------------------------------------------------------------------------
    class Attribute {
           int     arcol;   // Column number on array (0,1,..,), from column 1 on configuration
           int     value;   // Value to make it visible
           String  descr  = null; // Description of attribute
           Image[] icon   = null; // Icons shown for the totals of a closed group
           Image   elicon = null; // Icon drawn over the element icon
           /**
            * Indexed by SHOW_BLINK and SHOW_INVERT; SHOW:BLINK and SHOW:INVERT in the
            * configuration set the matching flag.
            */
           boolean[] show = new boolean[2]; // The way it must be shown
        public Attribute (int col) {
            // The configured column is 1-based and the field array is 0-based, so column 1 reads
            // fields[0]; value defaults to 1 until an EVAL entry overrides it.
            arcol = col-1;
            value = 1;
        }
    }
// ---------------------------------------------------------------------------------------------------------------------
    class Group {
        public static final int CLSD_NOT  = 0;
        public static final int CLSD_TOT  = 1;

        public static final int TYPE_NAME = 0;
        public static final int TYPE_ICON = 1;
        public static final int TYPE_BUTT = 2;

           int     arcol;   // Column number on array (0,1,..,), from column 1 on configuration
           int     type     = TYPE_NAME;
           int     onclose  = CLSD_NOT;  // What to shown when closed
           boolean defopen  = false;     // If the group is initially open
           Hashtable showht = null;      // Shown values conversion
           /**
            * One cell is shared by every group node at this depth; mypaint sets its text just
            * before painting each node, so its text only ever holds the last painted label.
            */
           Cella   cl       = new Cella (lw.lb,null); // How it appears
           Font    font     = null;     // Special font other than cell font (you have to care size by yourself)
        public Group (int col) {
            arcol       = col-1;
            // headsize is read here, when the Group is built in Init, so HEADSIZE must already
            // have been parsed for it to affect the cell size.
            cl.width[0] = headsize[0];
            cl.height[0]= headsize[1];
        }
    }
// ---------------------------------------------------------------------------------------------------------------------
    static class Node extends Vector {  // Contains duos: {key,Node}. If Node.index < 0 it's a group
        public static final int STAT_CLOSED = 0;
        public static final int STAT_OPEN   = 1;
           int[]    totals = null;      // For groupings some statistic
           int      status = STAT_CLOSED; // ONLY FOR GROUPS!!
           int      index  = -1;        // Row index in the source (-1 for groups)
           String   name   = null;      // To show last level
           String[] fields = null;      // Original fields from origin LTI
           Node     parent = null;      // Parent node (null for root)
           int[]    coords = new int[4]; // On screen visual coords: 0=xmin, 1=ymin, 2=xmax, 3=ymax
        private final LTree  tree;
     /* ********************************************************************************************************** */
        public Node(LTree tree, int attncnt, int indx, Node par) {
            this.tree = tree;
            status   = STAT_CLOSED;
            totals   = null;
            name     = null;
            fields   = null;
            parent   = null;
            coords   = new int[4];
            totals   = new int[attncnt];
            index    = indx;
            parent   = par;
        }
     /* ********************************************************************************************************** */
        public Node getGroup (String key, Group grp) {
            Node    p      = null;
            int     insp   = 0;
            Object[]duo;

            // Keys are kept in ascending String order, so the scan stops at the first larger key;
            // insp ends as the insertion point. For example, with keys "A","C" and key "B", insp
            // becomes 1 and "B" is inserted between them.
            for (int k=0; k<size(); k++) {
                duo = (Object[])elementAt (k);
                try {
                    int cmp = key.compareTo ((String)duo[0]);
                    if (cmp == 0) {p = (Node)duo[1]; break;}
                    if (cmp < 0) break;
                }
                catch (Exception exc) {break;}
                insp ++;
            }
            // A missing group is created as a child of this node with index -1, marking it as a
            // group, and it starts open only when the Group config has INIT:OPEN.
            if (p == null) {
                p = new Node (tree, totals.length, -1, this);
                p.name = key;
                if (grp.defopen) p.status = STAT_OPEN;
                duo = new Object[2];
                duo[0] = key;
                duo[1] = p;
                insertElementAt (duo, insp);
            }
            return (p);
        }
     /* ********************************************************************************************************** */
        public void setElem  (int k, String[] fields) {
            // The pair key is the row number as a string; it identifies the element when the same
            // row is set again or deleted.
            String key  = Integer.toString (k);
            Node   p    = new Node (tree, tree.attribs.length, k, this); // Index is here !
            // Each total keeps the parsed column value only when it is zero, negative or equal to
            // the attribute's EVAL value; any other positive value becomes 0. INVERT then maps 0
            // to 1 and everything else to 0. For example, with EVAL 2, "2" gives 2 and "1" gives
            // 0, and with INVERT "1" gives 1. A parse or index failure leaves 0 and skips the
            // inversion.
            for (int l=0; l<tree.attribs.length; l++) {
                p.totals[l] = 0;
                try {
                    p.totals[l] = Integer.parseInt (fields[tree.attribs[l].arcol]);
                    if ((p.totals[l] > 0) && (p.totals[l] != tree.attribs[l].value)) p.totals[l] = 0;
                    if (tree.attribs[l].show[SHOW_INVERT])
                        p.totals[l] = (p.totals[l] == 0) ? 1 : 0;
                } 
                catch (Exception ee) {}
            }
            // Without a key field the element's label is its row number; otherwise it is the value
            // of that column.
            p.name   = (tree.keyfield < 0) ? key : fields[tree.keyfield];
            p.fields = fields;
            
            // When the row is already here, its node is swapped in place, and the entry keeps its
            // old position even if its name changed.
            for (int l=0; l<size(); l++) {
                Object[] duo  = (Object[])elementAt (l);
                if (key.equals ((String)duo[0])) {duo[1] = p; return;}
            }
            int l;
            // A new element goes before the first entry whose name is greater, so equal names stay
            // in arrival order.
            for (l=0; l<size(); l++) {
                Object[] duo  = (Object[])elementAt (l);
                Node     prev = (Node)duo[1];
                if (p.name.compareTo(prev.name) < 0) {break;}
            }
            Object[] duo = new Object[2];
            duo[0] = key;
            duo[1] = p;
            insertElementAt (duo, l);
        }
     /* ********************************************************************************************************** */
        public boolean delElem (int k, Node keep) {
            // With a group to keep, element k leaves the other groups only, and no row moves up.
            if (this == keep) return false;
            // Set when anything below this node was removed, so that only groups on the affected
            // path re-sum their totals.
            boolean gone = false;
            // The walk runs backwards so that removeElementAt never shifts an entry that has not
            // been visited yet.
            for (int l=size()-1; l>=0; l--) {
                Object[] duo  = (Object[])elementAt (l);
                Node     p    = (Node)duo[1];
                if (p.index < 0) {
                    // A group emptied by the removal is dropped as well, so the tree never keeps a
                    // group with no elements.
                    if (p.delElem (k, keep)) { gone = true; if (p.size() == 0) removeElementAt (l); }
                }
                else if (p.index == k) { removeElementAt (l); gone = true; }
                else if (p.index > k && keep == null) {
                    // A name that was the row number (no key field) is renumbered together with
                    // the index, so labels keep matching the source row after a delete.
                    if (p.name.equals (duo[0])) p.name = Integer.toString (p.index-1);
                    p.index--; duo[0] = Integer.toString (p.index);
                }
            }
            // Totals are re-summed only after the children have changed; the parent sums this
            // node's updated totals when its own call returns.
            if (gone) recalcTotals();
            return gone;
        }
     /* ********************************************************************************************************** */
        public void recalcTotals() {
            // Element nodes never reach here: delElem only recurses into groups and SetArray
            // starts at a group, so an element's childless node never has its parsed totals
            // overwritten.
            for (int k=0; k<tree.attribs.length; k++) {
                totals[k] = 0;
                for (int l=0; l<size(); l++) {
                    Object[] duo  = (Object[])elementAt (l);
                    Node     prev = (Node)duo[1];
                    totals[k] += prev.totals[k];
                }
            }
        }
    }

// ---------------------------------------------------------------------------------------------------------------------
    Global                           glb          = null;
    /**
     * Holds the colours, the action settings and the base references used throughout; color[0] is
     * the background, and color[1] is used for text and the popup default.
     */
    public LWidget                   lw           = new LWidget (this);    // General properties
    // ---
    Dimension                        d            = null;
    // ---
    LT_interface                     sourcelti    = null;                  // Source LTInterface
    /**
     * Name compared against every incoming OnUpdate, so that events from other tables are ignored.
     */
    String                           srcltinam    = null;                  // Name of the source LTI
    String                           sourcenam    = null;                  // Name of the source LTI (temporary)
    /**
     * Set in Init from the source's key column converted to 0-based, so a reported column of 0
     * becomes -1.
     */
    int                              keyfield     = -1;                    // Key column field (-1 == no)
    // ---
    String                           description  = null;                  // How visually describes an element
    /**
     * Horizontal step used to line up elements that share a row: each element's width is rounded
     * up to the next multiple of this value.
     */
    int                              elemcolsize  = 80;                    // Size of elements inside a group (horizontal columns)
    /**
     * A negative value puts no limit on how many elements may share a row.
     */
    int                              maxelemcols  = -1;                    // Max Number of columns of elements appearing in group
    Font                             headfont     = null;                  // Font of header (groups)
    Font                             descfont     = null;                  // Font of popup description
    Color                            desccolor    = null;                  // Color of popup description
    /**
     * Cached rendering of the whole tree, reused when only the popup changes.
     */
    Image                            offScreen    = null;                  // Image (memory) of grid
    // ---
    Node                             root         = null;                  // Root node of tree
    /**
     * Built once in Init from tmpattrib; its length sets the size of every node's totals.
     */
    Attribute[]                      attribs      = null;                  // Recognized attributes of elements ----------------------------(text file)
    Group[]                          groups       = null;                  // Recognized groups ---------------------------------------------(text file)
    Vector                           tmpgroup     = new Vector();          // Temporary, to fill before text file
    Vector                           tmpattrib    = new Vector();          // Temporary, to fill before text file
    Image                            elemicon     = null;                  // Icon displayed for a rendered element (only one!!)
    /**
     * Default 80 by 20 from the constructor; [0] is the width and [1] the height of a group cell.
     */
    int[]                            headsize     = new int[2];            // Size of headings
    // ---
    Node                             mouseonode   = null;                  // Node currently under the mouse
    /**
     * A group toggles only when the release happens over the same node that was under the mouse at
     * the press.
     */
    Node                             pressdnode   = null;                  // Node that was pressed at first event
    /**
     * null means the next update redraws the tree; "" means only the cached image is copied, which
     * erases an old popup; any other text is drawn as a popup at showdesc_x, showdesc_y.
     */
    String                           showdesc     = null;                  // Description to show at next paint (if != null)
    int                              showdesc_x   = 0;
    int                              showdesc_y   = 0;
    boolean                          descshown    = false;                 // If a description was shown
    Hashtable                        onactions    = new Hashtable();       // On actions to be performed
    /**
     * Toggles on each full redraw, so every other redraw schedules a follow-up repaint one second
     * later.
     */
    boolean                          doublepaint  = true;                  // Double paint, to compute scrollbar
    Scrollbar                        vadj         = new Scrollbar(Scrollbar.VERTICAL); // Scrollbar (to be displayed is the case)
    /**
     * Height of the painted content plus a 3-pixel margin, taken from the last full redraw; it
     * drives the scrollbar maximum and the offscreen image height.
     */
    int                              extent_y     = 0;                     // To calculate vertical scroll size
    /**
     * Subtracted from the starting y of every paint, so the content moves up as the scrollbar
     * moves down.
     */
    int                              scrolloff    = 0;                     // Current scrolled y offset
    int                              scrollthick  = 18;                    // Scrollbar thickness
    int                              openmode     = OPENMODE_MULTI;        // Open mode of groups
    Vector                           divide       = null;                  // Named regions inside an element
    boolean                          descid       = false;                 // If the description is also used as element label
    boolean                          noover       = false;                 // Don't display tooltip on mouse over
    long                             blinksleep1  = 500;   // Time the blink icon stays shown
    long                             blinksleep2  = 500;   // Time the blink icon stays hidden
    boolean                          someblinks   = false; // True if we detected some nodes with blinks
    /**
     * Written by the blinker thread and read by mypaint, which skips blinking overlays while it is
     * true.
     */
    boolean                          avoidblink   = false; // True in the blink phasis in which we show nothing
    Thread                           blinker      = null;  // Task that makes the blink

    int                              scrollbar    = VSCROLL_ASNEED | HSCROLL_ASNEED;
    
    int[]                            custcurs     = {0,12,11,8}; // Cursor type codes

// =====================================================================================================================
    public LTree() {
        // Default group cell size, which HEADSIZE can replace before Init.
        headsize[0]= 80;
        headsize[1]= 20;
    }

    /**
     * glb is needed for every image load, so this must run before ParseParam handles ELEMICON and
     * before Init loads attribute icons.
     */
    public void SetBase (LBase base) {
        lw.InitFromBase (base);
        glb = LBase.g;
    }

    /**
     * Turns the collected GROUPBY and ATTRIBUTE strings into arrays, loads the source rows into
     * the tree and starts listeners and the blinker. It clears the temporary vectors, so it runs
     * once, after every ParseParam call that adds to them.
     */
    public void Init() {
        StringTokenizer st;
        Group           grp;
        String          defs;

        // Fonts and popup colour not set by parameters fall back to the panel font and the
        // widget's colour 1.
        if (headfont == null) headfont = getFont();
        if (descfont == null) descfont = getFont();
        if (desccolor== null) desccolor= lw.color[1] ;
        // ---
        attribs = new Attribute[tmpattrib.size()];
        // Each attribute string is "column;KEY:value;..." and its first token must be an integer
        // column, otherwise parsing throws out of Init.
        for (int k=0; k<tmpattrib.size(); k++) {
            st   = new StringTokenizer ((String)tmpattrib.elementAt(k), ";");
            attribs[k] = new Attribute (Integer.parseInt(st.nextToken().trim()));
            while (st.hasMoreTokens()) {
                defs = st.nextToken().trim();
                if (defs.startsWith ("NAME:"))
                    attribs[k].descr = defs.substring (5);
                else
                if (defs.startsWith ("ICON:")) {
                    // ICON takes a '$'-separated list; a closed group with total n shows icon n,
                    // clamped to the last icon.
                    StringTokenizer dfs = new StringTokenizer (defs.substring (5).trim(), "$");
                    attribs[k].icon = new Image[dfs.countTokens()];
                    for (int l=0; l<attribs[k].icon.length; l++) {
                        attribs[k].icon[l] = glb.LoadImage (dfs.nextToken().trim());
                    }
                }
                else
                if (defs.startsWith ("ELIC:")) {
                    attribs[k].elicon = glb.LoadImage (defs.substring (5).trim());
                }
                else
                if (defs.startsWith ("SHOW:")) {
                    // BLINK and INVERT are checked separately, but one SHOW entry holds only one
                    // word, so a second SHOW entry is needed to set both.
                    if (defs.substring(5).trim().equals("BLINK"))
                        attribs[k].show[SHOW_BLINK] = true;
                    if (defs.substring(5).trim().equals("INVERT"))
                        attribs[k].show[SHOW_INVERT] = true;
                }
                else
                if (defs.startsWith ("EVAL:"))
                    try {
                        // An unparsable EVAL value falls back to 1, the same as the default.
                        attribs[k].value = Integer.parseInt(defs.substring (5).trim());
                    } catch (Exception e) {
                        attribs[k].value = 1;
                    }
            }
        }
        // Dropping the temporary vector makes any later ATTRIBUTE parameter fail in addElement.
        tmpattrib = null;
        // ---
        root = new Node (this,attribs.length,-1,null);
        // ---
        groups = new Group[tmpgroup.size()];
        // Group i is used at tree depth i, so GROUPBY order sets the nesting order and each group
        // string configures one level.
        for (int k=0; k<tmpgroup.size(); k++) {
            st   = new StringTokenizer ((String)tmpgroup.elementAt(k), ";");
            groups[k] = new Group (Integer.parseInt(st.nextToken().trim()));
            while (st.hasMoreTokens()) {
                defs = st.nextToken().trim();
                if (defs.startsWith ("TYPE:")) {
                    defs = defs.substring (5);
                    // Any TYPE other than ICON or BUTTON resets to a name cell without a 3D
                    // border.
                    if (defs.equals("ICON")) groups[k].type = Group.TYPE_ICON; else
                    if (defs.equals("BUTTON")) {
                                 // BUTTON sets its own border, alignment and colours; later
                                 // BACKCOLOR, FORECOLOR or FILLCOLOR entries in the same string
                                 // still override them because they run after it.
                                 groups[k].type             = Group.TYPE_BUTT;
                                 groups[k].cl.bord3d   [0]  = true;
                                 groups[k].cl.align    [0]  = 0;
                                 groups[k].cl.shiftsel      = true;
                                 groups[k].cl.color    [0]  = lw.color[2];
                                 groups[k].cl.color    [2]  = lw.color[1];
                                 groups[k].cl.color    [1]  = lw.color[1];
                    } else {
                                 groups[k].type = Group.TYPE_NAME;
                                 groups[k].cl.bord3d[0] = false;
                    }
                }
                else
                if (defs.startsWith ("SHOW:")) {
                    // Entries look like "raw=shown"; mypaint shows the mapped text for a group key
                    // and the raw key when it has no mapping. Tokens without '=' are skipped.
                    groups[k].showht = new Hashtable();
                    StringTokenizer dfs = new StringTokenizer (defs.substring(5), ",");
                    while (dfs.hasMoreTokens()) {
                        String de = dfs.nextToken().trim();
                        int    id = de.indexOf ('=');
                        if (id >= 0) {
                            groups[k].showht.put (de.substring (0,id),de.substring (id+1));
                        }
                    }
                } else
                if (defs.startsWith ("CLSD:")) {
                    // Only exactly "TOTALS" turns on the closed-group total icons; any other value
                    // turns them off.
                    if (defs.substring(5).equals("TOTALS"))
                        groups[k].onclose = Group.CLSD_TOT;
                    else
                        groups[k].onclose = Group.CLSD_NOT;
                } else
                if (defs.startsWith ("INIT:")) {
                    // Only exactly "OPEN" makes groups at this level start open when getGroup
                    // creates them.
                    if (defs.substring(5).equals("OPEN"))
                        groups[k].defopen = true;
                    else
                        groups[k].defopen = false;
                } else
                if (defs.startsWith ("BACKCOLOR:")) {
                    // Cell colour slots are 0 background, 1 foreground and 2 fill, each given as
                    // three RGB integers.
                    int[] defi = LBase.GetIntegers (defs.substring (10));
                    groups[k].cl.color[0] = new Color (defi[0],defi[1],defi[2]);
                }
                else
                if (defs.startsWith ("FORECOLOR:")) {
                    int[] defi = LBase.GetIntegers (defs.substring (10));
                    groups[k].cl.color[1] = new Color (defi[0],defi[1],defi[2]);
                }
                else
                if (defs.startsWith ("FILLCOLOR:")) {
                    int[] defi = LBase.GetIntegers (defs.substring (10));
                    groups[k].cl.color[2] = new Color (defi[0],defi[1],defi[2]);
                }
                else
                if (defs.startsWith ("ALIG:")) {
                    // Alignment starts at 0 and ORs the bits LEFT 1, RIGHT 2, CTRL 4, TOP 8 and
                    // BOTTOM 16; for example "LEFT+TOP" gives 9.
                    groups[k].cl.align[0] = 0;
                    StringTokenizer dfs = new StringTokenizer (defs.substring (5), "+");
                    while (dfs.hasMoreTokens()) {
                        String de = dfs.nextToken();
                        if      (de.equalsIgnoreCase("LEFT")  ) groups[k].cl.align[0] |= 1   ;
                        else if (de.equalsIgnoreCase("RIGHT") ) groups[k].cl.align[0] |= 2   ;
                        else if (de.equalsIgnoreCase("CTRL")  ) groups[k].cl.align[0] |= 4   ;
                        else if (de.equalsIgnoreCase("TOP")   ) groups[k].cl.align[0] |= 8   ;
                        else if (de.equalsIgnoreCase("BOTTOM")) groups[k].cl.align[0] |= 0x10;
                    }
                }
                else
                if (defs.startsWith ("BORD:")) {
                    // Border bits are TOP 1, BOTTOM 2, LEFT 4 and RIGHT 8; FULL assigns all four
                    // (15), so "TOP+LEFT" gives 5, while any string containing FULL ends as 15.
                    groups[k].cl.bord3d [0] = false;
                    groups[k].cl.border [0] = 0;
                    StringTokenizer dfs = new StringTokenizer (defs.substring(5), "+");
                    while (dfs.hasMoreTokens()) {
                        String de = dfs.nextToken();
                        if      (de.equalsIgnoreCase("3D"    )) groups[k].cl.bord3d [0] = true;
                        else if (de.equalsIgnoreCase("FULL"  )) groups[k].cl.border [0] = 15;
                        else if (de.equalsIgnoreCase("TOP"   )) groups[k].cl.border [0] |= 1;
                        else if (de.equalsIgnoreCase("BOTTOM")) groups[k].cl.border [0] |= 2;
                        else if (de.equalsIgnoreCase("LEFT"  )) groups[k].cl.border [0] |= 4;
                        else if (de.equalsIgnoreCase("RIGHT" )) groups[k].cl.border [0] |= 8;
                    }
                }
                else
                if (defs.startsWith ("BDIM:")) {
                    try {
                        // A non-numeric BDIM is ignored and keeps the previous border width.
                        groups[k].cl.bordim [0] = Integer.parseInt(defs.substring (5));
                    } catch (Exception exc) {}
                } else
                if (defs.startsWith("FONT:")) {
                    // The font is written as name, size, style, while the Font constructor takes
                    // name, style, size, hence the swapped indexes.
                    String[] defi = LBase.GetStrings(defs.substring (5));
                    groups[k].font = new Font (defi[0],Integer.parseInt(defi[2]),Integer.parseInt(defi[1]));
                }
            }
        }
        tmpgroup = null;
        // ---
        if (sourcenam != null) {
            // LTparse writes the source's key column into tmpkey[0], so it is read only after the
            // call.
            int[] tmpkey= new int[2];  // Need to recover key field from source
            sourcelti = lw.g.LTparse (lw.lb, sourcenam, tmpkey);
            if (sourcelti != null) {
                // keyfield has to be set before rows are loaded, because setElem uses it to choose
                // each element's name.
                keyfield = tmpkey[0]-1;
                srcltinam= sourcelti.getName();
                // The source stays locked while its rows are copied and the observer is linked;
                // the finally block unlocks it even when a row fails.
                sourcelti.Lock();
                try {
                // Rows are read starting at index 1; each SetArray call places one row under its
                // group path.
                for (int k=1; k<sourcelti.getRowCount(); k++) SetArray (sourcelti.getRecord(k).fieldValues, k);
                lw.ObsLinkTo (sourcelti.getObservable());          // To be registered only when the Init are finished.
                } finally {
                sourcelti.UnLock();
                }
            }           
        }
        tmpgroup = null;
        // ---
        vadj.setVisible(false);
        vadj.setMinimum(0);
        add (vadj);
        vadj.addAdjustmentListener (this);
        // ---
        addMouseListener(this);
        addMouseMotionListener(this);
        // The blinker runs until Kill interrupts it.
        blinker = new Thread (this);
        blinker.start();
        // ---
    }

    /**
     * Returns true for a parameter handled here and otherwise passes it on to the LWidget and
     * returns its result. DESCRIPTION, FLAGS and SCROLLBAR match by prefix, and all others need an
     * exact name.
     */
    public boolean ParseParam(String name, String value,int idx, int sub) {
        if      (name.equals("SOURCE"      )) sourcenam = value;
        else if (name.startsWith("DESCRIPTION")) description = value;
        else if (name.startsWith("FLAGS")) {
            // Flags are found by substring, so "DESCID+NOOVER" sets both; neither is ever cleared.
            if (value.indexOf("DESCID") >= 0) descid = true;
            if (value.indexOf("NOOVER") >= 0) noover = true;
        } else if (name.startsWith("SCROLLBAR")) {
            // The value replaces the defaults entirely; a value with no known token leaves 0.
            scrollbar = 0;
            StringTokenizer pars = new StringTokenizer (value, "+");
            while (pars.hasMoreTokens()) {
                String  p    = pars.nextToken();
                if (p.equalsIgnoreCase("V_ALWAYS"))
                    scrollbar |= VSCROLL_ALWAYS;
                else
                if (p.equalsIgnoreCase("V_ASNEED"))
                    scrollbar |= VSCROLL_ASNEED;
                // The horizontal checks form their own chain, so one token is tested against both
                // the vertical and the horizontal words.
                if (p.equalsIgnoreCase("H_ALWAYS"))
                    scrollbar |= HSCROLL_ALWAYS;
                else
                if (p.equalsIgnoreCase("H_ASNEED"))
                    scrollbar |= HSCROLL_ASNEED;
            }
        }
        else
        if (name.equals   ("GROUPBY"     )) tmpgroup.addElement (value); else 
        if (name.equals   ("ATTRIBUTE"   )) tmpattrib.addElement(value); else 
        if (name.equals   ("ELEMICON"    )) elemicon  = glb.LoadImage (value.trim());     else
        if (name.equals   ("DIVIDE"      )) {
            // A later DIVIDE parameter replaces the whole list, and regions that do not parse are
            // dropped.
            divide = new Vector();
            StringTokenizer pars = new StringTokenizer (value, ";");
            while (pars.hasMoreTokens()) {
                Divide divi = new Divide (pars.nextToken());
                if (divi.divname != null) divide.addElement (divi);
            }
        }
        else 
        if   (name.equals ("ELEMCOLSIZE"  )) elemcolsize = LBase.GetIntegers(value)[0];
        else
        if   (name.equals ("HEADSIZE"     )) {
            // The first two integers are width and height; they only take effect if given before
            // Init builds the groups.
            int[] defi = LBase.GetIntegers (value);
            headsize [0]= defi[0];
            headsize [1]= defi[1];
        } else
        if   (name.equals ("HEADFONT"     )) {
            String[] defi   = LBase.GetStrings (value);
            // The same name, size, style order as the group FONT entry.
            headfont = new Font (defi[0],Integer.parseInt(defi[2]),Integer.parseInt(defi[1]));
        } else
        if   (name.equals ("DESCFONT"     )) {
            String[] defi   = LBase.GetStrings (value);
            descfont = new Font (defi[0],Integer.parseInt(defi[2]),Integer.parseInt(defi[1]));
        }
        else
        if   (name.equals ("DESCCOLOR"    )) {
            int[] defi = LBase.GetIntegers (value);
            desccolor = new Color (defi[0],defi[1],defi[2]);
        } else
        if   (name.equals ("ONGROUPOPEN"  )) onactions.put ("ONGROUPOPEN" ,value.trim());
        else 
        if   (name.equals ("ONGROUPCLOSE" )) onactions.put ("ONGROUPCLOSE",value.trim());
        else 
        if   (name.equals ("MAXELEMCOLS"  )) maxelemcols = LBase.GetIntegers(value)[0];
        else 
        if   (name.equals ("OPENMODE"     )) {
            // Any value other than AVOID or SINGLE selects MULTI.
            if (value.equals("AVOID")) openmode = OPENMODE_AVOID;
            else if (value.equals("SINGLE")) openmode = OPENMODE_SINGLE;
            else openmode = OPENMODE_MULTI;
        }
        else return lw.ParseParam (name,value,idx,sub);
        return (true);
    }

    /**
     * No property changes are handled, so every call returns at once.
     */
    public void ChangeProperty(int prop) {
        switch (prop) {
           default: return;
        }
    }

    /**
     * Applies a change from the source to the tree.
     */
    public void OnUpdate(LT_interface lti,int action, int row) {
        boolean repaintit = false;

        // Only events from the linked source are handled; events from other tables are ignored
        // entirely.
        if (srcltinam.equals(lti.getName())) {
            // Sources whose type is neither 0 nor 1 are ignored without a refresh.
            if (lti.GetType() != 0 && lti.GetType() != 1) return;
            // Action 1 or 3 re-reads the row into the tree, 2 removes it and shifts later rows,
            // and 0 discards the whole tree; any other code changes nothing but still refreshes.
            switch (action) {
                case 1 :
                case 3 : SetArray (sourcelti.getRecord(row).fieldValues, row);
                         repaintit = true;
                         break;
                case 2 : DelArray (row);
                         repaintit = true;
                         break;
                // The new empty root is filled again only by later action 1 or 3 events.
                case 0 : root = new Node (this,attribs.length,-1,null);
                         repaintit = true;
                         break;
            }
            if (repaintit) {repaint(100);}
            // Runs for every handled event, including codes that did not change the tree.
            Refresh();
        }
    }

    /**
     * Puts one source row into the tree, creating any missing groups on its path and moving the
     * element out of a group it no longer belongs to.
     */
    public void SetArray (String[] fields, int row) {
        // The root is created here on demand, for rows that arrive before Init has made it.
        if (root == null) root = new Node (this,attribs.length,-1,null);
        Node par = root;
        // Walks down one level per group, keyed by that group's column value. For example, with
        // groups on columns 2 and 5 and a row whose fields[1] is "A" and fields[4] is "B", the
        // path is root, then A, then B.
        for (int k=0; k<groups.length; k++) {
            par = par.getGroup (fields[groups[k].arcol],groups[k]);
        }
        // A changed row whose group changed leaves its old group.
        root.delElem (row,par);
        // The old element was removed from every other group first, so this either replaces the
        // entry already in par or inserts a new one.
        par.setElem (row,fields);
        // delElem already re-summed the groups on the old path; this walks from the leaf group to
        // the root so that each parent sums children that are already up to date.
        while (par != null) { par.recalcTotals(); par = par.parent; }
    }

    public void   DelArray(int row) {
        // The row's element leaves the tree, a group left empty goes with it, and the rows after
        // it move up one as in the source; totals are summed again on the way back up.
        if (root != null) root.delElem (row,null);
    }

    /**
     * Commands sent to this widget are ignored.
     */
    public void OnAction            (int command, String paramlist,int x,int y) { }

    public LWidget GetLWidget       () {
        return lw;
    }

    /**
     * The repaint is requested with a 100 ms limit, so close calls can be merged by AWT.
     */
    public void Refresh             () {
        repaint(100);
    }
    
    public void RepaintMe() {
        repaint(10);
    }
    
    public void CellModified() { }

    /**
     * Unlinks every observer and interrupts the blinker, which makes run return.
     */
    public void Kill() {
        lw.ObsUnlinkAll();
        // The interrupt reaches the blinker while it sleeps and ends its loop.
        if (blinker != null) blinker.interrupt();
    }
// ---------------------------------------------------------------------------------------------------------------------
    public void update (Graphics g) {
        // A pending popup text means only the popup has changed, so the cached tree image is
        // reused unless the size forces a rebuild.
        boolean redrawng = (showdesc == null);
        int descw,desch,desca;

        d = getSize();
        // The offscreen image is as tall as the panel, or as tall as the content when that is
        // larger.
        int atty = d.height;
        // extent_y is the height from the previous full redraw, so the scrollbar reflects that
        // pass.
        if (extent_y > d.height) {
            atty = extent_y;
            vadj.setSize     (scrollthick, d.height);
            vadj.setLocation (d.width-scrollthick,0);
            vadj.setVisibleAmount (d.height);
            vadj.setVisible  (true);
        }
        else {
            vadj.setVisible (false);
            // With no scrollbar shown, the content is drawn from its top again.
            scrolloff = 0; 
        }

        // A size change discards the cache and forces a full redraw, even when only a popup was
        // pending.
        if (offScreen==null || offScreen.getWidth(this) != d.width || offScreen.getHeight(this) != atty) {
            offScreen = lw.g.CreateImage (d.width, atty);
            redrawng  = true;
        }

        if (redrawng) {
            Graphics goffs= offScreen.getGraphics ();
            // ---
            goffs.setColor (lw.color[0]);
            goffs.fillRect (0,0, d.width, atty);
            // ---
            extent_y = mypaint (0,3-scrolloff,root,goffs) + 3;
            // mypaint returns the content height. Because the image and scrollbar were sized from
            // the previous extent_y, the follow-up repaint scheduled next applies the new value on
            // the following pass.
            vadj.setMaximum (extent_y);
            // ---
            if (doublepaint) {doublepaint = false; repaint(1000);} else doublepaint = true;
        }
        g.drawImage    (offScreen,0,0,this);
        // ---
        descshown = false;
        if (showdesc != null) {
            if (showdesc.length() > 0) {
                descshown = true;
                g.setClip (0,0,d.width,d.height);
                g.setFont (descfont);
                FontMetrics fm = g.getFontMetrics();
                Color col = g.getColor();
                descw = fm.stringWidth(showdesc);
                desca = fm.getMaxAscent();
                desch = desca + fm.getMaxDescent();
                // ---
                g.setColor(lw.color[0]);
                // The popup text starts a quarter of its width left of the mouse, with its
                // baseline 36 pixels below. For example, text 80 pixels wide at mouse (200,50)
                // starts at x 180 with its baseline at y 86, and the frame is drawn one pixel
                // outside the fill.
                g.fillRect(showdesc_x-(descw>>2)-2, showdesc_y+36-desca, descw+6, desch);
                // ---
                g.setColor(desccolor);
                g.drawRect(showdesc_x-(descw>>2)-3, showdesc_y+35-desca, descw+6+1, desch+1);
                g.drawString(showdesc,showdesc_x-(descw>>2),showdesc_y+36);
                g.setColor(col);
                // ---
            }
            // Clearing the text makes the next update redraw the tree.
            showdesc = null;
            // ---
        }
        // ---
    }

    /**
     * Both paths go through update, which always draws the whole panel from the cached image.
     */
    public void paint (Graphics g) {update (g);}

    /**
     * Paints the children of node at depth gridx starting at y gridy and returns the height they
     * used, recursing into open groups. Every painted node gets its screen rectangle stored in
     * coords for the hit test.
     */
    public int mypaint (int gridx, int gridy, Node node,Graphics g) {
        FontMetrics fm  = g.getFontMetrics();
        int         dy  = 0; // Returned value
        // Each level is indented 16 pixels, starting 3 pixels from the left edge.
        int         x   =  3   +  (gridx<<4);
        int         y   =  gridy+dy;
        Object[]    duo;
        String      key;
        Node        nnd;
        int         xw;
        int         linenum = 0;
        boolean     newl = true; // The loop is on a new line
        
        int         wx;
        int         hi = 0;
        
        g.setColor (lw.color[1]);
        // Only the top-level call resets the blink flag, so after a full pass it tells whether any
        // visible element has an active blinking attribute.
        if (gridx == 0) someblinks = false;
        for (int k=0; k<node.size(); k++) {
            // A new line restarts at the level's indent and resets the count of elements on that
            // line.
            if (newl) {
                x = 3   +  (gridx<<4);
                linenum = 0;
            }
            
            duo  = (Object[])node.elementAt (k);
            key  = (String)  duo [0];
            nnd  = (Node)    duo [1];
            // Element branch. It needs elemicon, because every element is drawn with that one
            // image and measured by it.
            if (nnd.index >= 0) {
                xw = elemicon.getWidth(null); wx = xw;
                hi = elemicon.getHeight(null);
                g.setClip (0,0,d.width,d.height);
                // The rectangle covers only the icon, not the label, so hover and clicks respond
                // over the icon alone.
                nnd.coords[0] = x;
                nnd.coords[1] = y;
                nnd.coords[2] = nnd.coords[0] + elemicon.getWidth (null);
                nnd.coords[3] = nnd.coords[1] + elemicon.getHeight(null);
                g.drawImage (elemicon, nnd.coords[0],nnd.coords[1], null);
                // Each attribute with a positive total draws its overlay; in the hidden blink
                // phase, blinking attributes are skipped but still mark someblinks.
                for (int l=0; l < attribs.length; l++) {
                    if (nnd.totals[l] > 0) {
                        if (attribs[l].show[SHOW_BLINK]) {
                            someblinks = true;
                            if (avoidblink) continue;
                        }
                        g.drawImage (attribs[l].elicon,nnd.coords[0],nnd.coords[1], null);
                    }
                }
                key = nnd.name;
                // With DESCID, the label is built from the description template with no region
                // name.
                if (descid) key = ReplaceFields (description, nnd.fields,"");
                // The baseline centres the text on the icon; for example, icon height 16, ascent
                // 12 and descent 3 give a baseline at y + 12.
                g.drawString (key,x+xw+4, y+((hi+fm.getMaxAscent()-fm.getMaxDescent())>>1));
                // ---
                // Check whether the next element fits on the same line
                newl = true;
                // The next element can share this line only if it is an element too; a following
                // group always starts a new line.
                if (k < node.size()-1) {
                    nnd  = (Node)    ((Object[])node.elementAt (k+1)) [1];
                    if (nnd.index >= 0) {
                        int nx = wx + 4 + fm.stringWidth(key);
                        // The current element's width is rounded up to the next multiple of
                        // elemcolsize, never down. With a column size of 80, an icon of 16 and
                        // text of 50, 70 becomes 80, and exactly 80 becomes 160.
                        nx = ((nx / elemcolsize)+1) * elemcolsize;
                        nx += x;
                        key = (descid) ? ReplaceFields (description, nnd.fields,"") : nnd.name;
                        wx   = xw + 4 + fm.stringWidth (key);
                        // The next element fits when the column limit still allows one more and
                        // its own width fits in what is left of lw.width after the new x.
                        if ((maxelemcols < 0 || linenum+1 < maxelemcols) && lw.width-nx > wx) {
                            // Can write still here
                            newl = false;
                            x = nx;
                            linenum++;
                        }
                    }
                }
                // A line break advances by the icon height only, since all elements share the same
                // icon.
                if (newl) {
                    dy += hi;
                    y   = gridy+dy;
                }
            }
            else {               // Paint it like a big button (It must be wide enough no wrap is checked here)
                // The group's label comes from the SHOW mapping of its level, and falls back to
                // the raw key when it has no mapping.
                key = (String)duo[0];
                if (groups[gridx].showht != null)
                    key = (String)groups[gridx].showht.get(key);
                if (key == null)
                    key = (String)duo[0];
                groups[gridx].cl.setText (key); 
                
                // Group cells are always placed at the level's indent, regardless of where the
                // last element line ended.
                nnd.coords[0] = 3   +  (gridx<<4);
                nnd.coords[1] = y;
                nnd.coords[2] = nnd.coords[0] + groups[gridx].cl.width[0];
                nnd.coords[3] = nnd.coords[1] + groups[gridx].cl.height[0];
                // The group's own font is used if one is set, otherwise the header font; the panel
                // font is restored afterwards for element labels.
                if (groups[gridx].font == null)
                     g.setFont  (headfont);
                else
                     g.setFont  (groups[gridx].font);
                groups[gridx].cl.xypaint      (g,nnd.coords[0],nnd.coords[1]);
                g.setFont (getFont());
                // One spare pixel separates each group cell from what follows it.
                dy+= groups[gridx].cl.height[0]+1;
                y  = gridy+dy;
                // ---
                if (nnd.status == Node.STAT_OPEN) {
                    dy+=mypaint (gridx+1, gridy+dy,nnd,g);
                    y = gridy+dy;
                } else
                 switch (groups[gridx].onclose) {
                         case Group.CLSD_TOT: // Not open, but need to show total icons
                            // Total icons start one indent step in from the group cell and run
                            // left to right with 2-pixel gaps.
                            int xd = 16 + (gridx<<4);
                            int ym = 0;
                            for (int l=0; l < attribs.length; l++) {
                                    g.setClip (0,0,d.width,d.height);
                              int  attnc;
                                   attnc = nnd.totals[l];
                                   // A total larger than the icon list shows the last icon; for
                                   // example, a total of 5 with 3 icons shows icon 2.
                                   if (attnc >= attribs[l].icon.length) attnc = attribs[l].icon.length-1;
                                   g.drawImage (attribs[l].icon[attnc],xd,y, null);
                                   xd += attribs[l].icon[attnc].getWidth(null)+2;
                                   if (ym < attribs[l].icon[attnc].getHeight(null))
                                       ym = attribs[l].icon[attnc].getHeight(null);
                            }
                            // The row of total icons is as tall as its tallest icon plus 2 pixels.
                            dy += ym+2;
                            y   = gridy+dy;
                         break;
                         case Group.CLSD_NOT: break;
                 }           
             }
        }
        return (dy);
    }
// ---------------------------------------------------------------------------------------------------------------------
    public void adjustmentValueChanged (AdjustmentEvent ev) {
        // The scrollbar value becomes the paint offset directly; since showdesc is null by then,
        // the repaint redraws the tree fully.
        scrolloff = ev.getValue();
        repaint (100);
    }

    /**
     * Acts only on elements, using the node that mouseMoved last found; groups are handled in
     * mouseReleased.
     */
    public void   mouseClicked (MouseEvent ev) {
        if (mouseonode == null) return;
        if (mouseonode.index < 0) return;
        int modifiers = ev.getModifiers();
        int x         = ev.getX();
        int y         = ev.getY();
        int clickcnt  = ev.getClickCount();
        // Left single and double clicks run the widget's click and double-click actions, with the
        // argument template filled from the row's fields and the name of the region under the
        // pointer; higher click counts do nothing.
        if ((modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
            if (clickcnt == 1) lw.StdAction (lw.actonclick   , ReplaceFields (lw.argonclick   , mouseonode.fields, GetDivide(mouseonode,x,y)), x,y); else
            if (clickcnt == 2) lw.StdAction (lw.actondblclick, ReplaceFields (lw.argondblclick, mouseonode.fields, GetDivide(mouseonode,x,y)), x,y);
        } else
        if ((modifiers & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            // A right button single click runs the right-click action in the same way.
            if (clickcnt == 1) lw.StdAction (lw.actonrgtclick, ReplaceFields (lw.argonrgtclick, mouseonode.fields, GetDivide(mouseonode,x,y)), x,y);
        }
    }
    public void   mouseEntered(MouseEvent ev)  { }
    /**
     * An erase is requested only if a popup is actually on screen.
     */
    public void   mouseExited (MouseEvent ev)  {
        if (descshown) {showdesc = ""; repaint (50);}
    }
    /**
     * The node under the mouse at press time is remembered, so that mouseReleased can require a
     * press and release over the same node.
     */
    public void   mousePressed(MouseEvent ev)  {
        pressdnode = mouseonode;
    }
    public void   mouseReleased(MouseEvent ev) {
        if (mouseonode == null) return;
        // A release over a different node leaves pressdnode set and toggles nothing.
        if (mouseonode != pressdnode) return;
        pressdnode = null;
        if (mouseonode.index < 0) {
            // Only group nodes toggle; releasing over an element does nothing here.
            if (mouseonode.status == Node.STAT_OPEN) {
                // In AVOID mode an open group stays open; otherwise it closes and its ONGROUPCLOSE
                // action runs.
                if (openmode != OPENMODE_AVOID) {
                    mouseonode.status = Node.STAT_CLOSED;
                    // Execute action ONGROUPCLOSE upon mouseonode
                    NodeAction (mouseonode,"ONGROUPCLOSE");
                }
            }
            else 
                switch (openmode) {
                // SINGLE has no break: it closes the open groups directly under root, firing
                // ONGROUPCLOSE for each, and then falls into MULTI to open the clicked group and
                // fire ONGROUPOPEN.
                case OPENMODE_SINGLE: closeallnodes (0,root);
                case OPENMODE_MULTI:  mouseonode.status = Node.STAT_OPEN;
                                      // Execute action ONGROUPOPEN upon mouseonode
                                      NodeAction (mouseonode,"ONGROUPOPEN");
                default:    
                }
            repaint (40);
        }
    }
    public void   mouseDragged(MouseEvent mev) {
    }
    /**
     * Tracks the node under the pointer for the click handlers and sets the popup text for the
     * next repaint.
     */
    public void   mouseMoved  (MouseEvent mev) {
        Node    nnd = mouseonode;
        // The hit test uses coords from the last paint, which already include the scroll offset,
        // so they match the mouse position on the panel.
        mouseonode  = searchmouseon (0, root, mev.getX(), mev.getY());
        if (mouseonode == null) {
            // Leaving every node erases a popup only if one was shown.
            if (descshown) showdesc = "";
        }
        else
        if ((mouseonode.index >= 0) && (description != null)) {
            // With NOOVER, hovering an element only erases; no popup text is ever set.
            if (noover)
                showdesc = "";
            else {
                showdesc = ReplaceFields (description, mouseonode.fields, GetDivide (mouseonode,mev.getX(),mev.getY()));
                showdesc_x = mev.getX();
                showdesc_y = mev.getY();
            }
        }
        else if (descshown) showdesc = "";
        // Repaints only when the popup text changed state, so moving over empty space with nothing
        // shown causes no repaint.
        if (showdesc != null) repaint(50);
    }

// ---------------------------------------------------------------------------------------------------------------------
    public Node searchmouseon (int gridx, Node node, int x,int y) {
        Object[] duo;
        String   key;
        Node     rnd,nnd;
        // Searches in paint order and returns the first node whose rectangle holds the point,
        // edges included.
        for (int k=0; k<node.size(); k++) {
            duo  = (Object[])node.elementAt (k);
            key  = (String)  duo [0];
            nnd  = (Node)    duo [1];
            if (x >= nnd.coords[0] && x <= nnd.coords[2] && y >= nnd.coords[1] && y <= nnd.coords[3]) {
                return (nnd);
            }
            // Only open groups are searched, because children of closed groups keep the rectangles
            // from an earlier paint while no longer being on screen.
            if (nnd.index < 0 && nnd.status == Node.STAT_OPEN) {
                rnd = searchmouseon (gridx+1, nnd, x,y);
                if (rnd != null) return (rnd);
            }
        }
        return null;
    }
// ---------------------------------------------------------------------------------------------------------------------
    public void closeallnodes (int gridx, Node node) {
        Object[] duo;
        Node     nnd;
        for (int k=0; k<node.size(); k++) {
            duo  = (Object[])node.elementAt (k);
            nnd  = (Node)    duo [1];
            // Only this node's direct children are closed; deeper open groups keep their status.
            if ((nnd.index < 0) && (nnd.status == Node.STAT_OPEN)) {
                nnd.status = Node.STAT_CLOSED;
                // Execute action ONGROUPCLOSE upon the node
                NodeAction (nnd, "ONGROUPCLOSE");
            }
        }
    }
// ---------------------------------------------------------------------------------------------------------------------
// Ghoststate
    public void SetGhost (boolean ghost) {
        // A ghosted widget leaves edit mode and is disabled and hidden; clearing the ghost shows
        // and enables it again.
        lw.ghoststate = ghost;
        if (lw.editstate) SetEditMode(false);
        setEnabled(!lw.ghoststate);
        setVisible(!lw.ghoststate);
    }
// ---------------------------------------------------------------------------------------------------------------------
// EditMode
    public void SetEditMode(boolean on) {
        // Nothing happens while lw.jumpedtset is set, not even a repaint.
        if (lw.jumpedtset) return;
        lw.SetEditMode(on);
        repaint();
    }
// ---------------------------------------------------------------------------------------------------------------------
    private String ReplaceFields (String descr, String[] fields, String div) {
        int     ai, af;
        // Each "$#n$" is replaced by fields[n-1] and each "$DIV$" by div. For example, "Row $#2$
        // at $DIV$" with fields {"7","abc"} and div "top" becomes "Row abc at top".
        if (descr == null) return (null);
       
        // A bad number, a missing field or a "$#" without a closing '$' stops the substitution,
        // leaving that marker and everything after it as literal text.
        while ((ai = descr.indexOf("$#")) >= 0) {
            if ((af = descr.indexOf('$',ai+2)) >= 0) {
                try {
                    descr = descr.substring(0,ai)
                        + fields[Integer.parseInt(descr.substring(ai+2,af))-1]
                        + descr.substring(af+1);
                }catch (Exception exc) {break;}
            }
            else break;
        }

        // Region names are substituted after the field markers, so the field values are already in
        // place.
        while ((ai = descr.indexOf("$DIV$")) >= 0) {
            descr = descr.substring(0,ai) + div + descr.substring(ai+5);
        }
        return (descr);
    }
// ---------------------------------------------------------------------------------------------------------------------
    public String GetDivide (Node node, int x, int y) {
        String ret = "";
        // Returns "" when no regions are configured or none contains the point.
        if (divide == null) return ("");
        for (int k=0; k<divide.size(); k++) {
            Divide divi = (Divide)divide.elementAt (k);
            // Boxes are relative to the element's top-left corner and include their edges; the
            // first match wins. For example, with the node at (100,40) and "top:0,0,31,15", the
            // point (110,45) lies at 10,5 and gives "top".
            if (x >= node.coords[0] + divi.fr_x && x <= node.coords[0] + divi.to_x &&
                y >= node.coords[1] + divi.fr_y && y <= node.coords[1] + divi.to_y) {
                ret = divi.divname;
                break;
            }
        }
        return (ret);
    }
// ---------------------------------------------------------------------------------------------------------------------
// DO the action upon event
    public void NodeAction (Node node, String event) {
        // Runs the action configured for event ("ONGROUPOPEN" or "ONGROUPCLOSE"), if any.
        String act  = (String)onactions.get(event);
        if (act == null) return;
        
        Object   obj= null;
        String   prm= null;
        int      clt= 0, evn;
        // The configured string is "KEYWORD;argument"; without a ';' the whole string is the
        // keyword and the argument is empty.
        int      i  = act.indexOf (";");
        
        if (i >= 0) {
            prm = act.substring(0,i).trim();
            act = act.substring(i+1).trim();
        } else {
            prm = act.trim();
            act = "";
        }
        
        // An unknown keyword runs no action.
        if      (prm.equals("SENDREC"  )) evn = LWidget.LWA_SENDREC ; else
        if      (prm.equals("SENDMET"  )) evn = LWidget.LWA_SENDMET ; else
        if      (prm.equals("OPENFRAME")) evn = LWidget.LWA_OPENFRAME ; else
        if      (prm.equals("CLOSEFRAME")) evn = LWidget.LWA_CLOSEFRAME ; else
        if      (prm.equals("OPENDLG"  )) evn = LWidget.LWA_OPENDLG ; else
        if      (prm.equals("CLOSEDLG" )) evn = LWidget.LWA_CLOSEDLG ; else
        if      (prm.equals("CUSTOM"   )) evn = LWidget.LWA_CUSTOM ; else
        if      (prm.equals("OPENLOGIN")) evn = LWidget.LWA_OPENLOGIN ; else 
        if      (prm.equals("STORE"    )) evn = LWidget.LWA_STORE ; else 
        if      (prm.equals("POPUP"    )) evn = LWidget.LWA_POPUP ; // Popup windows
        else return;
        
        // For group events, every "$GROUP$" in the argument becomes the group's key. For example,
        // "OPENFRAME;detail $GROUP$" on group "A" passes "detail A".
        if (event.startsWith ("ONGROUP") && node.index < 0) {
            while ((i = act.indexOf("$GROUP$")) >= 0)
                act = act.substring(0,i)+node.name+act.substring(i+7);
        }
       
        // The action is placed at the node's top-left corner as last painted.
        lw.StdAction (evn, act, node.coords[0],node.coords[1]);    
    }
// ---------------------------------------------------------------------------------------------------------------------
// Just to make the blinks....
    public void run() {
        while (true) {
            try {
                while (true) {
                    // Alternates blinking overlays between shown for blinksleep1 and hidden for
                    // blinksleep2. While nothing blinks, it polls every 100 ms. The loop ends when
                    // the thread is interrupted, and any other exception just restarts it.
                    if (someblinks) {
                        Thread.sleep(blinksleep1);
                        // While avoidblink is true, mypaint leaves blinking overlays out. Since
                        // showdesc is normally null here, each repaint redraws the tree fully and
                        // also recomputes someblinks.
                        avoidblink = true;
                        repaint();
                        Thread.sleep(blinksleep2);
                        avoidblink = false;
                        repaint();
                    } else Thread.sleep(100);
                }
            }
            catch (InterruptedException iexc) {return;}
            catch (Exception exc) {}
        }
    }
}
