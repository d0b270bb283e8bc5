/*
 * Renders a scrollable, sortable AWT grid of Riga rows and Colonna columns built from Cella cells,
 * fed either by ITEM parameters or by a linked source table whose add, remove and change notices
 * arrive through OnUpdate. ParseParam gathers settings, and Init must then run once to build
 * columns, load rows and wire the scrollbars and listeners. Mouse events pass through DetectRowCol
 * and EvaluateAction to either resize headers or fire ActionHook, which runs ONUSER scripts with
 * $...$ placeholders filled from row data. A background thread steps blink and fade events, and
 * changes to righe are guarded by synchronizing on the grid.
 */
package cost.lambda;

import cost.util.Formula;
import cost.util.Record;
import cost.util.VarSolver;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The grid is its own mouse, scroll and adjustment listener and the Runnable for its blink
 * scheduler; that thread starts in the constructor and runs until Kill.
 */
public class LGrid extends Panel implements LWidgetinterface, AdjustmentListener,
	   MouseListener, MouseMotionListener, CellListener, Runnable
{
/**
 * Scrollbar policy bits combined in scrollbar; for one axis ALWAYS wins over ASNEED, and with
 * neither bit set that axis never scrolls.
 */
public static final int    HSCROLL_ASNEED = 1;
public static final int    HSCROLL_ALWAYS = 2;
public static final int    VSCROLL_ASNEED = 4;
public static final int    VSCROLL_ALWAYS = 8;

/**
 * Pointer actions: proposeactn holds what a press would do at the current pointer spot, actualactn
 * the resize in progress between press and release.
 */
public static final int    ACTN_NULL = 0;
public static final int    ACTN_CSIZE = 1;     public static final int    ACTN_RSIZE = 2;
public static final int    ACTN_GSELE = 3;
public static final int    ACTN_CSELE = 4;     public static final int    ACTN_RSELE = 5;
public static final int    ACTN_ISELE = 6;
public static final int    ACTN_CSORT = 7;     public static final int    ACTN_RSORT = 8;

/**
 * How the pointer acted, the first part of an event key; ActionHook pairs it with a zone code to
 * build names such as COL_CLICK.
 */
public static final int    AHOK_ABOVE = 0;
public static final int    AHOK_PRESS = 1;
public static final int    AHOK_CLICK = 2;
public static final int    AHOK_DOUBL = 3;
public static final int    AHOK_RIGHT = 4;

/**
 * Which zone was hit: the top-left corner, a column header, a row header or a data cell.
 */
public static final int    AHOK_GRID = 0;
public static final int    AHOK_COL = 1;
public static final int    AHOK_ROW = 2;
public static final int    AHOK_CELL = 3;

public final boolean   COMMON_BLINK = true;

public  LWidget     lw = new LWidget(this);
/*
 * IN PARAME
 */
public Vector       items = new Vector();
/**
 * Raw COLUMN parameter strings, applied in Init and then dropped.
 */
public Vector       tmpcols = new Vector();
/**
 * Maps a source row position (the vector index) to that row's display index in righe, as an
 * int[1]; created only when a source table is linked, and kept in step by AddRecord, SubRecord and
 * ReSort.
 */
public Vector       order = null;
LT_interface        sourcelti = null;
String              srcltinam = null;
String              sourcenam = null;
LT_interface        commandlti = null;
/**
 * Row and column of the command cell in commandlti, filled in by LTparse.
 */
int[]               commandndx = null;
String              commandnam = null;
String              commandrep = null;

/**
 * Back buffer for update, rebuilt whenever the visible area changes size.
 */
Image               offScreen = null;
/**
 * headsize[0] is the row-header column width, headsize[1] the column-header row height.
 */
int[]               headsize = new int[2];
/**
 * cellsize[0] is the default column width, cellsize[1] the default row height.
 */
int[]               cellsize = new int[2];
int[]               bordim = new int[1];
/**
 * Index 0 allows column resizing and index 1 row resizing; NORESIZE clears them.
 */
boolean[]           canresize = new boolean[2];
int                 scrollbar = HSCROLL_ASNEED | VSCROLL_ASNEED;
/*
 * TMP STATUS
 */
int[]               actdim = new int[2];
int[]               inner = new int[2];
int[]               outer = new int[2];
Scrollbar           vadj = new Scrollbar(Scrollbar.VERTICAL);
Scrollbar           hadj = new Scrollbar(Scrollbar.HORIZONTAL);
int                 scrollthick = 18;
/**
 * scrollstart[0] is the first visible data column (at least 1); scrollstart[1] is the 1-based
 * first visible row.
 */
int[]               scrollstart = new int[2];
/**
 * Pixel width and height of the columns and rows scrolled out of view, recomputed on each paint
 * and used as the base for new scrollbar values.
 */
int[]               scrolloffset = new int[2];
/**
 * Whether the horizontal (0) and vertical (1) scrollbars show, as decided in RecalcSize.
 */
boolean[]           iscroll = new boolean[2];
/*
 * HEADER COLOR AND OVERRIDE
 */
Color[]             headcolor = new Color[3];
Color[]             tmpheadcolor = new Color[3];
/**
 * RGB triple handed to the cells of rows at odd indices for alternating shading.
 */
int[]               deltabackcolor = null;
/**
 * Row colour rules for the back, fore and fill slots; a negative component -n takes its value from
 * column n of the row.
 */
int[][]             rowcolor = null;
Color[]             selcolor = null;
int[]               oversize = new int[1];
Color               overlinecolor = null;

/**
 * Sort keys as 1-based column numbers, negative for descending; null turns sorting off.
 */
int[]               baseorder = null;

/**
 * ONUSER scripts keyed by event name such as COL_CLICK; the four click keys are preloaded, so the
 * click zones get the clickable cursor unless a key is removed.
 */
Hashtable           onuser = new Hashtable();
/**
 * ONREC scripts keyed by ADD or CNG, each an Object[] of String[] whose first element is the
 * action name.
 */
Hashtable           onrecord = new Hashtable();
String[]            initselect = null;
/**
 * Data indices of the columns changed by the last CngRecord, ended by -1; CELL blink and fade use
 * them when no column is given.
 */
int[]               changeblinker = new int[100];
/**
 * Direction of each change listed in changeblinker: 1 for a numeric rise, -1 for a numeric fall, 0
 * otherwise.
 */
int[]               changefader = new int[100];
Font                overfont = null;
Font                headfont = null;
String              outinfonam = null;
LT_interface        outinfolti = null;
/**
 * Last row count written to the OUTINFO cell, so the cell is written only when the count changes.
 */
int                 lastotrow = -1;
/**
 * Cursor types by role: 0 idle, 1 over a zone that has a click script, 2 column resize, 3 row
 * resize; SETCURSOR replaces entries.
 */
int[]               custcurs = {Frame.DEFAULT_CURSOR,
                                Frame.HAND_CURSOR,
                                Frame.E_RESIZE_CURSOR,
                                Frame.N_RESIZE_CURSOR};


Vector              overlist = null;
/**
 * Display rows in screen order; index kk holds displayed row kk+1.
 */
Vector              righe = new Vector();
Vector              colonne = new Vector();
/**
 * Pending blink and fade events, each an Object[] of {long[]{due time in ms, packed steps and
 * interval}, Cella, "B" or "F"}.
 */
Vector              blinkevents = new Vector();
Thread              blinkrunner = null;
/**
 * Parsed fade rules keyed by their text, so each R|G|B string is split only once.
 */
Hashtable           rulecache = new Hashtable();
/**
 * Merges the RecalcSize calls that follow a burst of added records into one.
 */
public DelayedRecalcSize drs = null;
/**
 * Scratch list shared by all ArgumentTokenizer calls and cleared at the start of each call.
 */
private static Vector argv = new Vector();

/*
 * Splits on ',' ; a leading {...} block is kept together
 */
private static String[] ArgumentTokenizer(String aStr)
{
    // A pass may unwrap a leading brace block: the braces are removed and the comma search starts
    // inside the former block, so commas there stay in the token. Example: "{a,b},c" becomes
    // "a,b,c", and the search from index 3 gives "a,b" and then "c". A null input yields one empty
    // token.
    if (aStr == null) aStr = "";
    argv.removeAllElements();
    while (true) {
        int from = 0;
        if (aStr.startsWith("{")) {
            int cb = aStr.indexOf('}');
            if (cb > 0) {
                aStr = aStr.substring(1, cb) + aStr.substring(cb + 1);
                from = cb - 1;
            }
        }
        int cm = aStr.indexOf(',', from);
        if (cm < 0) break;
        argv.addElement(aStr.substring(0, cm));
        aStr = aStr.substring(cm + 1);
    }
    argv.addElement(aStr);
String[]    tr = new String[argv.size()];
    for (int kk = 0; kk < tr.length; kk++) tr[kk] = (String)argv.elementAt(kk);
    return (tr);
}
/**
 * Returns the arguments after the first one (the action name), or null for an empty array.
 */
private static String[] ArgumentHeadStrip(String[] aArgs)
{
    if (aArgs.length <= 0) return (null);
String[]    tr = new String[aArgs.length - 1];
    for (int kk = 1; kk < aArgs.length; kk++) tr[kk - 1] = aArgs[kk];
    return (tr);
}

/**
 * Sets sizing defaults and preloads the click scripts, then starts the blink thread at once,
 * before any parameter is parsed.
 */
public LGrid()
{
    actdim[0] = 0;
    setLayout(null);
    tmpheadcolor[0] = tmpheadcolor[1] = tmpheadcolor[2] = null;
    headsize[0] = 10;
    headsize[1] = 20;
    cellsize[0] = 70;
    cellsize[1] = 16;
    oversize[0] = 20;
    bordim[0] = 1;
    onuser.put("GRIDCLICK", "SELECT GRID");
    onuser.put("COL_CLICK", "SELECT COL");
    onuser.put("ROW_CLICK", "SELECT ROW");
    onuser.put("CELLCLICK", "SELECT CELL");
    canresize[0] = canresize[1] = true;
    blinkrunner = new Thread(this);
    blinkrunner.start();
    drs = new DelayedRecalcSize(this);
}
public void SetBase(LBase aLB)
{
    this.lw.InitFromBase(aLB);
}
/**
 * Builds an overhead label for columns aa..ab inclusive. Its cell shares the oversize and
 * headcolor arrays by reference, so later changes to those arrays reach it. Returns null when no
 * OVERHEAD parameter has created overlist.
 */
public OverHead makeOverHead(String aTxt, int aa, int ab)
{
OverHead    t = null;

    if (overlist == null)
        return (t);
    t = new OverHead();
    t.c = new Cella(this.lw.lb, null);
    t.c.value = aTxt;
    t.c.height = oversize;
    t.c.color = headcolor;
    t.c.ctrl[0] = 0;
    t.c.align[0] = 0;
    t.a = aa;
    t.b = ab;
    overlist.addElement(t);
    return (t);
}
/**
 * Finds the overhead for column aCol: first any span that covers it, then an unnamed span ending
 * just before aCol, which is stretched by one, and otherwise a new unnamed span. Example with span
 * A over 1..3: column 4 gets a new empty [4,4], and column 5 stretches it to [4,5].
 */
public OverHead fillOverHead(int aCol)
{
OverHead    t = null;

    if (overlist == null)
        return (t);
    for (int kk = 0; kk < overlist.size(); kk++) {
        t = (OverHead)overlist.elementAt(kk);
        if ((t.a <= aCol) && (t.b >= aCol)) return(t);
    }
    for (int kk = 0; kk < overlist.size(); kk++) {
        t = (OverHead)overlist.elementAt(kk);
        if ((t.c.value.equals("")) && (t.b + 1 == aCol) &&
            (aCol > 1)) {
            t.b += 1;
            return (t);
        }
    }
    return(makeOverHead("", aCol, aCol));
}

/**
 * Grows colonne on demand up to aCol. Column 0 is the row-header column, and each later column
 * reuses column 0's header height array, so resizing the header row resizes every header.
 */
public Colonna getColonna(int aCol)
{
Colonna     c = null;
OverHead    t = null;

    while (aCol >= colonne.size()) {
        t = fillOverHead(colonne.size());
        if (colonne.size() == 0) {
            colonne.addElement(new Colonna(this, null, t));
            continue;
        }
        c = (Colonna)colonne.elementAt(0);
        colonne.addElement(new Colonna(this, c.head.height, t));
    }
    return ((Colonna)colonne.elementAt(aCol));
}
/**
 * Rows are 1-based here: 0 means the header row and yields null, and row n is righe index n-1,
 * created along with any missing rows before it.
 */
public Riga getRiga(int aRow)
{
Riga    t = null;

    if (aRow == 0) return (t);
    aRow --;
    while (aRow >= righe.size()) {
        righe.addElement(new Riga(this));
    }
    return ((Riga)righe.elementAt(aRow));
}


/*
 * MULTI OPERANTION ZONE
 */
public void Array2Riga(String[] aStr, Riga aRiga, boolean reAll)
{
// Fills a row from aStr. Only when setData has rebuilt the cells do they inherit their column
// template and take the column width array and row height array by reference, which lets header
// and row resizing reach every cell; an in-place value update keeps the links made earlier.
Colonna     c;

    if (aRiga.setData(aStr, reAll) == false) return;
    c = getColonna(0);
    aRiga.head.width = c.head.width;
    for (int kk = 0; kk < aRiga.dati.length; kk++) {
        c = getColonna(kk + 1);
        aRiga.dati[kk].inherit(c.tipo);
        aRiga.dati[kk].width = c.head.width;
        aRiga.dati[kk].height = aRiga.head.height;
    }
    return;
}
/**
 * Applies the ROW*COLOR rules to one row. Each component is literal unless it is negative: -3
 * reads dati[2], that is column 3, and parses it as an integer. A null rule leaves that slot to
 * the cell.
 */
public void Color2Riga(Riga aRiga)
{
Color[]         tmpc;
int             tr, tg, tb;

    // Any parse or index failure is printed and leaves the row colours unchanged, because setColor
    // runs only after all three slots are built.
    try { if (rowcolor == null) return;
        tmpc = new Color[3];
        if (rowcolor[0] == null) tmpc[0] = null;
        else {
            tr = rowcolor[0][0];
            if (tr < 0) tr = Integer.parseInt(
              aRiga.dati[-(1 + tr)].value);
            tg = rowcolor[0][1];
            if (tg < 0) tg = Integer.parseInt(
              aRiga.dati[-(1 + tg)].value);
            tb = rowcolor[0][2];
            if (tb < 0) tb = Integer.parseInt(
              aRiga.dati[-(1 + tb)].value);
            tmpc[0] = new Color(tr, tg, tb);
        }
        if (rowcolor[1] == null) tmpc[1] = null;
        else {
            tr = rowcolor[1][0];
            if (tr < 0) tr = Integer.parseInt(
              aRiga.dati[-(1 + tr)].value);
            tg = rowcolor[1][1];
            if (tg < 0) tg = Integer.parseInt(
              aRiga.dati[-(1 + tg)].value);
            tb = rowcolor[1][2];
            if (tb < 0) tb = Integer.parseInt(
              aRiga.dati[-(1 + tb)].value);
            tmpc[1] = new Color(tr, tg, tb);
        }
        if (rowcolor[2] == null) tmpc[2] = null;
        else {
            tr = rowcolor[2][0];
            if (tr < 0) tr = Integer.parseInt(
              aRiga.dati[-(1 + tr)].value);
            tg = rowcolor[2][1];
            if (tg < 0) tg = Integer.parseInt(
              aRiga.dati[-(1 + tg)].value);
            tb = rowcolor[2][2];
            if (tb < 0) tb = Integer.parseInt(
              aRiga.dati[-(1 + tb)].value);
            tmpc[2] = new Color(tr, tg, tb);
        }
        aRiga.setColor(tmpc);
    } catch (Exception e) { e.printStackTrace(); }
    return;
}

/**
 * Inserts a source record at display position aFrom-1, where aFrom counts from 1 as in the source
 * table. Display indices in order at or above that position are raised before the new mapping goes
 * in, so each source position still points at its row. The ADD script runs before ReSort moves the
 * row.
 */
void AddRecord(Record aRec, int aFrom)
{
int         cnt = aFrom - 1;
Riga        firet;

    // A null record is shown as a one-cell error row rather than rejected.
    if (aRec == null) {
        System.out.println("LGRID Error: null record added");
        aRec = new Record(1);
        aRec.fieldValues[0] = "*** ERROR ***";
    }
    synchronized (this) {
        firet = new Riga(this);
        righe.insertElementAt(firet, cnt);
        Array2Riga(aRec.fieldValues, firet, true);
        if (order != null) {
            for (int kk = 0; kk < order.size(); kk++) {
                int[]   t = (int[])order.elementAt(kk);
                if (t[0] >= cnt) t[0] ++;
            }
            int[]  nr = new int[1];
            nr[0] = cnt;
            order.insertElementAt(nr, cnt);
        }
        Color2Riga(firet);
    }
    RecordHook(1, cnt);
    ReSort(cnt, baseorder);
    return;
}
/**
 * Updates in place the displayed row for source record aFrom, and records which columns changed
 * for CELL blink or fade scripts.
 */
void CngRecord(Record aRec, int aFrom)
{
int         cnt = aFrom - 1;
int         chci = 0;
int         min;
int         colx;
Riga        firet;
boolean     needre;

    if (aRec == null) {
        System.out.println("LGRID Error: null record changed");
        aRec = new Record(1);
        aRec.fieldValues[0] = "*** ERROR ***";
    }
    synchronized (this) {
        // With a source linked, the source position is mapped to the row's current display index.
        if (order != null) cnt = ((int[])order.elementAt(aFrom - 1))[0];
        firet = (Riga)righe.elementAt(cnt);
        min = Math.min(firet.dati.length, aRec.fieldValues.length);
        chci = 0;
        // Compares only the columns both sides have, keeping at most 99 changes so the -1 end
        // marker fits in the 100 slots. Example: old "10" and new "12.5" give direction 1, while a
        // non-numeric change keeps 0.
        for (int kk = 0; kk < min; kk++) {
            if (aRec.fieldValues[kk].equals(
              firet.dati[kk].value)) continue;
            changeblinker[chci] = kk;
            changefader[chci] = 0;
            try  {
                double dn = Double.valueOf(aRec.fieldValues[kk]).doubleValue();
                double dc = Double.valueOf(
                      firet.dati[kk].value).doubleValue();
                changefader[chci] = (dn < dc) ? -1 : 1;
            } catch (Exception e) { }
            chci ++;
            if (chci == 99) break;
        }
        changeblinker[chci] = -1;
        Array2Riga(aRec.fieldValues, firet, false);
        Color2Riga(firet);
        RecordHook(3, cnt);
    }
    // Re-sorts only when a changed column is a sort key, found by matching each key's column (its
    // magnitude minus 1) against the changed data indices.
    if (baseorder == null) return;
    needre = false;
    for (int kk = 0; kk < baseorder.length; kk++) {
        colx = Math.abs(baseorder[kk]) - 1;
        for (chci = 0; changeblinker[chci] >= 0; chci++) {
            needre = changeblinker[chci] == colx;
            if (needre) break;
        }
        if (needre) break;
    }
    if (needre) ReSort(cnt, baseorder);
    return;
}
/**
 * Removes the row for source record aFrom and closes the gap in order by lowering the display
 * indices above it.
 */
void SubRecord(int aFrom)
{
int         cnt = aFrom - 1;

    synchronized (this) {
        if (order != null) {
            cnt = ((int[])order.elementAt(aFrom - 1))[0];
            order.removeElementAt(aFrom - 1);
            for (int kk = 0; kk < order.size(); kk++) {
                int[]   t = (int[])order.elementAt(kk);
                if (t[0] > cnt) t[0] --;
            }
        }
        righe.removeElementAt(cnt);
    }
}
/**
 * Completes setup after all parameters are parsed. It must run once, since it nulls tmpheadcolor,
 * items and tmpcols.
 */
public void Init()
{
int[]           t;

    // Header colours come from the widget colours, with slots 1 and 2 taken from lw.color[2] and
    // lw.color[1]; HEADBACKCOLOR, HEADFORECOLOR and HEADFILLCOLOR then override single slots.
    headcolor[0] = lw.color[0];
    headcolor[2] = lw.color[1];
    headcolor[1] = lw.color[2];
    // Without OVERHEAD the overhead band takes no height.
    if (overlist == null) oversize[0] = 0;
    for (int kk = 0; kk < 3; kk++)
        if (tmpheadcolor[kk] != null)
            headcolor[kk] = tmpheadcolor[kk];
    tmpheadcolor = null;
    // Static ITEM rows fill rows 1..n. Otherwise the source table gives the column headers from
    // its row 0 and the column types for the cell templates, and its records are loaded further
    // down.
    if (sourcenam == null) {
        for (int kk = 0; kk < items.size(); kk++) {
            Array2Riga((String[])items.elementAt(kk), getRiga(kk + 1), true);
        }
    } else {
        t = new int[2];
        sourcelti = lw.g.LTparse(lw.lb, sourcenam , t);
        if (sourcelti != null) {
            order = new Vector();
            for (int kk = 0; kk < sourcelti.getColCount(); kk++) {
                Colonna cc = getColonna(kk);
                cc.head.setValue(sourcelti.getValueRowCol(0, kk));
                cc.tipo.setupCTRL(sourcelti.getColType(kk));
            }
        }
    }
    /* REMOVE INTERNAL CONTENT */
    items = null;
    // The row-header width is set after the columns exist, so the default cell width does not
    // replace it.
    getColonna(0).head.width[0] = headsize[0];
    /* MANAGE COLUMNS */
    for (int kk = 0; kk < tmpcols.size(); kk++) {
        int rn = -1;
        String ctrlnam;
        StringTokenizer st = new StringTokenizer(
                         (String)tmpcols.elementAt(kk), ";");
        String nv = st.nextToken().trim();
        try {
            if (!nv.startsWith("#")) {
                System.out.println("GRID: COLUMN Error - " +
                         "First chunk must be number");
                continue;
            }
            rn = Integer.parseInt(nv.substring(1));
        } catch (Exception e) {}
        if (rn < 1) continue;
        Colonna cx = getColonna(rn);
        while (st.hasMoreTokens()) {
            nv = st.nextToken().trim();
            if (nv.startsWith("NAME:")) { cx.head.value = nv.substring(5);  continue; }
            if (nv.startsWith("SIZE:")) {
                try { rn = Integer.parseInt(nv.substring(5));  cx.head.width[0] = rn; }
                catch (Exception ex) {}
                continue;
            }
            if (nv.startsWith("CTRL:")) {
                // A '$' after the type name starts a type spec, and any further '$' become ';'
                // because ';' already separates chunks. Example: "ENUM$a$b" sets type 5 with spec
                // "a;b".
                ctrlnam = nv.substring(5);
                int cs = ctrlnam.indexOf('$');
                if (cs > 0) {
                    cx.tipo.ctrlspec[0] = ctrlnam.substring(cs + 1).replace('$', ';');
                    ctrlnam = ctrlnam.substring(0, cs);
                }
                // Compare sorts type codes 1, 5 and 6 as integers, 2 as reals and the rest as
                // text; an unknown name gives 0.
                if (ctrlnam.equalsIgnoreCase("INT"))   cx.tipo.ctrl[0] = 1;  else
                if (ctrlnam.equalsIgnoreCase("REAL"))  cx.tipo.ctrl[0] = 2;   else
                if (ctrlnam.equalsIgnoreCase("DATE"))  cx.tipo.ctrl[0] = 3;   else
                if (ctrlnam.equalsIgnoreCase("TIME"))  cx.tipo.ctrl[0] = 4;   else
                if (ctrlnam.equalsIgnoreCase("ENUM"))  cx.tipo.ctrl[0] = 5;   else
                if (ctrlnam.equalsIgnoreCase("IMAGE")) cx.tipo.ctrl[0] = 6;   else
                if (ctrlnam.equalsIgnoreCase("FLAG"))  cx.tipo.ctrl[0] = 7;  else
                if (ctrlnam.equalsIgnoreCase("SUBST")) cx.tipo.ctrl[0] = 9;  else
                if (ctrlnam.equalsIgnoreCase("TSUTC")) cx.tipo.ctrl[0] = 10;  else
                cx.tipo.ctrl[0] = 0;
                continue;
            }
            // Alignment flags are OR-ed from '+'-separated words after the old value is cleared.
            if (nv.startsWith("ALIG:")) {
                cx.tipo.align[0] = 0;
                StringTokenizer sa = new StringTokenizer(nv.substring(5), "+");
                while (sa.hasMoreTokens()) {
                    ctrlnam = sa.nextToken();
                    if (ctrlnam.equalsIgnoreCase("LEFT"))   cx.tipo.align[0] |= 1; else
                    if (ctrlnam.equalsIgnoreCase("RIGHT"))  cx.tipo.align[0] |= 2; else
                    if (ctrlnam.equalsIgnoreCase("CTRL"))   cx.tipo.align[0] |= 4; else
                    if (ctrlnam.equalsIgnoreCase("TOP"))    cx.tipo.align[0] |= 8; else
                    if (ctrlnam.equalsIgnoreCase("BOTTOM")) cx.tipo.align[0] |= 0x10;
                }
                continue;
            }
            if (nv.startsWith("HALG:")) {
                cx.head.align[0] = 0;
                StringTokenizer sa = new StringTokenizer(nv.substring(5), "+");
                while (sa.hasMoreTokens()) {
                    ctrlnam = sa.nextToken();
                    if (ctrlnam.equalsIgnoreCase("LEFT"))   cx.head.align[0] |= 1; else
                    if (ctrlnam.equalsIgnoreCase("RIGHT"))  cx.head.align[0] |= 2; else
                    if (ctrlnam.equalsIgnoreCase("CTRL"))   cx.head.align[0] |= 4; else
                    if (ctrlnam.equalsIgnoreCase("TOP"))    cx.head.align[0] |= 8; else
                    if (ctrlnam.equalsIgnoreCase("BOTTOM")) cx.head.align[0] |= 0x10;
                }
                continue;
            }
            // Border bits: TOP 1, BOTTOM 2, LEFT 4, RIGHT 8, and FULL sets all four; 3D is a
            // separate flag.
            if (nv.startsWith("BORD:")) {
                cx.tipo.bord3d[0] = false;
                cx.tipo.border[0] = 0;
                StringTokenizer sa = new StringTokenizer(nv.substring(5), "+");
                while (sa.hasMoreTokens()) {
                    ctrlnam = sa.nextToken();
                    if (ctrlnam.equalsIgnoreCase("3D")) cx.tipo.bord3d[0] = true; else
                    if (ctrlnam.equalsIgnoreCase("FULL")) cx.tipo.border[0] = 15; else
                    if (ctrlnam.equalsIgnoreCase("TOP")) cx.tipo.border[0] |= 1; else
                    if (ctrlnam.equalsIgnoreCase("BOTTOM")) cx.tipo.border[0] |= 2; else
                    if (ctrlnam.equalsIgnoreCase("LEFT")) cx.tipo.border[0] |= 4; else
                    if (ctrlnam.equalsIgnoreCase("RIGHT")) cx.tipo.border[0] |= 8;
                }
                continue;
            }
            if (nv.startsWith("BDIM:")) {
                try { cx.tipo.bordim[0] = Integer.parseInt(nv.substring(5)); } catch (Exception ex) {}
                continue;
            }
            // The template colour array starts out as the widget's own colour array, so it is
            // copied before one slot changes; otherwise every column and the widget would change
            // together.
            if (nv.startsWith("COLR:")) {
                Color[] nc = new Color[3];
                nc[0] = cx.tipo.color[0];
                nc[2] = cx.tipo.color[2];
                nc[1] = cx.tipo.color[1];
                cx.tipo.color = nc;
                ctrlnam = nv.substring(5);
                if (ctrlnam.startsWith("BACK=")) {
                    t = LBase.GetIntegers(ctrlnam.substring(5));
                    cx.tipo.color[0] = new Color(t[0], t[1], t[2]);
                } else
                if (ctrlnam.startsWith("FORE=")) {
                    t = LBase.GetIntegers(ctrlnam.substring(5));
                    cx.tipo.color[1] = new Color(t[0], t[1], t[2]);
                } else
                if (ctrlnam.startsWith("FILL=")) {
                    t = LBase.GetIntegers(ctrlnam.substring(5));
                    cx.tipo.color[2] = new Color(t[0], t[1], t[2]);
                }
                continue;
            }
            // Per-cell colour rule in the same form as ROW*COLOR, evaluated at paint time.
            if (nv.startsWith("XCOL:")) {
                cx.tipo.expcolor = LBase.GetIntegers(nv.substring(5));
                continue;
            }
            if (nv.startsWith("FCOL:")) {
                continue;
            }
            // HIDE gives the column zero width; resizing and CSV export also skip hidden columns.
            if (nv.startsWith("FLAG:")) {
                StringTokenizer sa = new StringTokenizer(nv.substring(5), "+");
                while (sa.hasMoreTokens()) {
                    ctrlnam = sa.nextToken();
                    if (ctrlnam.equalsIgnoreCase("HIDE")) {
                        cx.hidden = true;
                        cx.head.width[0] = 0;
                    } else
                    if (ctrlnam.equalsIgnoreCase("NSOR")) {
                    } else
                    if (ctrlnam.equalsIgnoreCase("NSEL")) {
                    }
                }
                continue;
            }
            // Each STRP adds one string to the template's stripoff list, growing the array by one.
            if (nv.startsWith("STRP:")) {
                if (cx.tipo.stripoff == null) cx.tipo.stripoff = new String[1];
                else {
                    String[] tt = new String[1 + cx.tipo.stripoff.length];
                    for (int jj = 0; jj < cx.tipo.stripoff.length; jj++)
                        tt[jj] = cx.tipo.stripoff[jj];
                    cx.tipo.stripoff = tt;
                }
                cx.tipo.stripoff[cx.tipo.stripoff.length - 1] = nv.substring(5);
                continue;
            }
        }
    }
    // Source rows from 1 onward are added while the source is locked, so no update can arrive
    // mid-load. The grid then observes the source, and the lock is released even if loading fails.
    if (sourcelti != null) {
        srcltinam = sourcelti.getName();
        sourcelti.Lock();
        try {
            for (int kk = 1; kk < sourcelti.getRowCount(); kk++) {
                AddRecord(sourcelti.getRecord(kk), kk);
            }
            lw.ObsLinkTo(sourcelti.getObservable());
        } finally {
            sourcelti.UnLock();
        }
    }
    // INITSELECT gives "ROW", a key column and a table reference; each row whose key value equals
    // the referenced cell is selected. A key written as "*cN" splits the referenced value on
    // character c, so any listed value selects. Key column 0 means the row header, and failures
    // are ignored.
    if (initselect != null) {
        try {
            if (initselect[0].equals("ROW")) {
                String npc = initselect[1];
                boolean spli = false;
                String splc = ";";
                if (npc.startsWith("*")) {
                    splc = npc.substring(1, 2);
                    npc = npc.substring(2);
                    spli = true;
                }
                int keycol = Integer.parseInt(npc);
                LT_interface tis = null;
                String  seli = null;
                t = new int[2];
                tis = lw.g.LTparse(lw.lb, initselect[2], t);
                if (tis != null) {
                    seli = tis.getValueRowCol(t[0], t[1]);
                }
                if (seli != null) {
                    Vector  vs = new Vector();
                    if (spli) {
                        StringTokenizer st = new StringTokenizer(seli, splc);
                        while (st.hasMoreTokens()) vs.addElement(st.nextToken());
                    } else vs.addElement(seli);
                    for (int kk = 0; kk < righe.size(); kk++) {
                        Riga rx = (Riga)righe.elementAt(kk);
                        String sva = (keycol == 0) ? rx.head.value :
                                         rx.dati[keycol - 1].value;
                        rx.select[0] = vs.contains(sva);
                    }
                }
            }
        } catch (Exception e) {}
    }
    // The command cell is reset to the reply text and observed, so OnUpdate can spot a new
    // command.
    if (commandnam != null) {
        commandndx = new int[2];
        commandlti = lw.g.LTparse(lw.lb, commandnam, commandndx);
        if (commandlti != null) {
            commandnam = commandlti.getName();
            commandlti.setValueRowCol(commandndx[0], commandndx[1], commandrep);
            lw.ObsLinkTo(commandlti.getObservable());
        }
    }
    if (outinfonam != null) {
        outinfolti = lw.g.LTparse(lw.lb, outinfonam, null);
    }
    tmpcols = null;
    // Scrollbars start hidden; RecalcSize and doLayout decide whether to show them.
    hadj.setVisible(false);
    vadj.setVisible(false);
    add(hadj);
    add(vadj);
    hadj.addAdjustmentListener((AdjustmentListener)this);
    vadj.addAdjustmentListener((AdjustmentListener)this);
    hadj.setMinimum(0);
    vadj.setMinimum(0);
    // Scrolling starts at the first data column and row, with no offset.
    scrollstart[0] = scrollstart[1] = 1;
    scrolloffset[0] = scrolloffset[1] = 0;
    RecalcSize();
    addMouseListener((MouseListener)this);
    addMouseMotionListener((MouseMotionListener)this);
}
/**
 * Handles one NAME=value parameter; unknown names go to lw.ParseParam, whose result is returned.
 * Colour values are read as three integers through LBase.GetIntegers.
 */
public boolean ParseParam(String aName, String aVal, int anInLine, int anInStart)
{
int[]       t = null;

    if (aName.equals("SOURCE")) { sourcenam = aVal;  return (true);  }
    // COMMAND has the form "reference[;reply]"; the reply is written back into the command cell
    // after each command.
    if (aName.equals("COMMAND")) {
        int ti = aVal.indexOf(';');
        if (ti < 0) {
            commandnam = aVal;
            commandrep = null;
        } else {
            commandnam = aVal.substring(0, ti);
            commandrep = aVal.substring(ti + 1);
        }
        return (true);
    }
    // Each ITEM* value is one static row of ';'-separated cells.
    if (aName.startsWith("ITEM")) {
        StringTokenizer st = new StringTokenizer(aVal, ";");
        String[] s = new String[st.countTokens()];
        int kx = 0;
        while (st.hasMoreTokens()) { s[kx] = st.nextToken();  kx++; }
        items.addElement(s);
        return (true);
    }
    // The V and H words are tested in two separate chains, so one token sets at most one bit per
    // axis.
    if (aName.startsWith("SCROLLBAR")) {
        scrollbar = 0;
        StringTokenizer st = new StringTokenizer(aVal, "+");
        while (st.hasMoreTokens()) {
            String nv = st.nextToken();
            if (nv.equalsIgnoreCase("V_ALWAYS")) scrollbar |= VSCROLL_ALWAYS; else
            if (nv.equalsIgnoreCase("V_ASNEED")) scrollbar |= VSCROLL_ASNEED;
            if (nv.equalsIgnoreCase("H_ALWAYS")) scrollbar |= HSCROLL_ALWAYS; else
            if (nv.equalsIgnoreCase("H_ASNEED")) scrollbar |= HSCROLL_ASNEED;
        }
        return (true);
    }
    if (aName.equals("HEADSIZE")) {
        t = LBase.GetIntegers(aVal);
        headsize[0] = t[0];
        headsize[1] = t[1];
        return (true);
    }
    if (aName.equals("CELLSIZE")) {
        t = LBase.GetIntegers(aVal);
        cellsize[0] = t[0];
        cellsize[1] = t[1];
        return (true);
    }
    if (aName.equals("BORDIM")) {
        try { bordim[0] = Integer.parseInt(aVal); } catch (Exception ex) {}
        return (true);
    }
    if (aName.equals("NORESIZE")) {
        StringTokenizer st = new StringTokenizer(aVal, ",");
        while (st.hasMoreTokens()) {
            String nv = st.nextToken();
            if (nv.equalsIgnoreCase("COL")) canresize[0] = false; else
            if (nv.equalsIgnoreCase("ROW")) canresize[1] = false;
        }
        return (true);
    }
    if (aName.equals("INITSELECT")) { initselect = LBase.GetStrings(aVal);  return (true); }
    if (aName.equals("COLUMN")) { tmpcols.addElement(aVal);  return (true); }
    if (aName.equals("SELECTIONCOLOR")) {
        t = LBase.GetIntegers(aVal);
        selcolor = new Color[1];
        selcolor[0] = new Color(t[0], t[1], t[2]);
        return (true);
    }
    if (aName.equals("DELTABACKCOLOR")) {
        deltabackcolor = LBase.GetIntegers(aVal);
        return (true);
    }
    if (aName.equals("HEADBACKCOLOR")) {
        t = LBase.GetIntegers(aVal);
        tmpheadcolor[0] = new Color(t[0], t[1], t[2]);
        return (true);
    }
    if (aName.equals("HEADFORECOLOR")) {
        t = LBase.GetIntegers(aVal);
        tmpheadcolor[1] = new Color(t[0], t[1], t[2]);
        return (true);
    }
    if (aName.equals("HEADFILLCOLOR")) {
        t = LBase.GetIntegers(aVal);
        tmpheadcolor[2] = new Color(t[0], t[1], t[2]);
        return (true);
    }
    // HEADFONT lists name, size and style, while Font takes name, style and size, hence indices 0,
    // 2 and 1.
    if (aName.equals("HEADFONT")) {
        String[] ss = LBase.GetStrings(aVal);
        headfont = new Font(ss[0],
              Integer.parseInt(ss[2]), Integer.parseInt(ss[1]));
        return (true);
    }
    // A key that fails to parse becomes 0, which Compare skips.
    if (aName.equals("BASEORDER")) {
        StringTokenizer st = new StringTokenizer(aVal, ";");
        baseorder = new int[st.countTokens()];
        int kx = 0;
        while (st.hasMoreTokens()) {
            try { baseorder[kx] = Integer.parseInt(st.nextToken().trim()); }
            catch (Exception e) { baseorder[kx] = 0; }
            kx ++;
        }
        return (true);
    }
    // Each of the three slots may get a rule; slots left unset stay null and keep the cell's own
    // colour.
    if (aName.equals("ROWBACKCOLOR")) {
        if (rowcolor == null) rowcolor = new int[3][];
        t = LBase.GetIntegers(aVal);
        rowcolor[0] = new int[3];
        rowcolor[0][0] = t[0];
        rowcolor[0][1] = t[1];
        rowcolor[0][2] = t[2];
        return (true);
    }
    if (aName.equals("ROWFORECOLOR")) {
        if (rowcolor == null) rowcolor = new int[3][];
        t = LBase.GetIntegers(aVal);
        rowcolor[1] = new int[3];
        rowcolor[1][0] = t[0];
        rowcolor[1][1] = t[1];
        rowcolor[1][2] = t[2];
        return (true);
    }
    if (aName.equals("ROWFILLCOLOR")) {
        if (rowcolor == null) rowcolor = new int[3][];
        t = LBase.GetIntegers(aVal);
        rowcolor[2] = new int[3];
        rowcolor[2][0] = t[0];
        rowcolor[2][1] = t[1];
        rowcolor[2][2] = t[2];
        return (true);
    }
    // OVERHEAD lists "Label:first,last" spans separated by ';'; a span with no ':', or with first
    // above last, is dropped. overlist must exist before getColonna assigns columns to spans.
    if (aName.equals("OVERHEAD")) {
        overlist = new Vector();
        StringTokenizer st = new StringTokenizer(aVal, ";");
        while (st.hasMoreTokens()) {
            String nv = st.nextToken().trim();
            int x = nv.indexOf(':');
            if (x < 0) continue;
            String nc = nv.substring(0, x);
            t = LBase.GetIntegers(nv.substring(x + 1));
            if ((t.length >= 2) && (t[0] <= t[1])) makeOverHead(nc, t[0], t[1]);
        }
        return (true);
    }
    if (aName.equals("OVERLINE")) {
        t = LBase.GetIntegers(aVal);
        overlinecolor = new Color(t[0], t[1], t[2]);
        return (true);
    }
    if (aName.equals("OVERFONT")) {
        String[] ss = LBase.GetStrings(aVal);
        overfont = new Font(ss[0],
              Integer.parseInt(ss[2]), Integer.parseInt(ss[1]));
        return (true);
    }
    if (aName.equals("OVERSIZE")) {
        t = LBase.GetIntegers(aVal);
        oversize[0] = t[0];
        return (true);
    }
    // SETCURSOR has the form "index:NAME"; a bad index or number is ignored.
    if (aName.equals("SETCURSOR")) {
        int ti = aVal.indexOf(':');
        if (ti >= 0) {
            try {
                int ini = Integer.parseInt(aVal.substring(0, ti));
                aVal = aVal.substring(ti + 1);
                if (aVal.equals("DEFAULT")) custcurs[ini] = Frame.DEFAULT_CURSOR; else
                if (aVal.equals("HAND")) custcurs[ini] = Frame.HAND_CURSOR; else
                if (aVal.equals("E_RESIZE")) custcurs[ini] = Frame.E_RESIZE_CURSOR; else
                if (aVal.equals("N_RESIZE")) custcurs[ini] = Frame.N_RESIZE_CURSOR;
            } catch (Exception e) {}
        }
        return (true);
    }
    // ONUSER<event> sets the script for that event, and an empty value removes it.
    if (aName.startsWith("ONUSER")) {
        if (aVal.trim().length() > 0) onuser.put(aName.substring(6), aVal.trim());
        else onuser.remove(aName.substring(6));
        return (true);
    }
    // ONREC<ADD|CNG> holds ';'-separated "ACTION:args" items; each becomes String[]{ACTION,
    // args...}, with the args split by ArgumentTokenizer. Example: "FADE:CELL,200" gives
    // {"FADE","CELL","200"}.
    if (aName.startsWith("ONREC")) {
    Object[]    ov;
    String[]    tt;
        if (aVal.trim().length() > 0) {
            StringTokenizer st = new StringTokenizer(aVal.trim(), ";");
            ov = new Object[st.countTokens()];
            for (int kx = 0; kx < ov.length; kx++) {
                String  nv = st.nextToken().trim();
                tt = new String[1];
                int ni = nv.indexOf(':');
                if (ni < 0) tt[0] = nv;
                else {
                    String tx[] = ArgumentTokenizer(nv.substring(ni + 1).trim());
                    tt = new String[1 + tx.length];
                    tt[0] = nv.substring(0, ni).trim();
                    for (int jj = 1; jj < tt.length; jj++)
                        tt[jj] = tx[jj - 1];
                }
                ov[kx] = tt;
            }
            onrecord.put(aName.substring(5), ov);
        } else onrecord.remove(aName.substring(5));
        return (true);
    }
    if (aName.startsWith("OUTINFO")) {
        outinfonam = aVal.trim();
        return (true);
    }
    return (lw.ParseParam(aName, aVal, anInLine, anInStart));
}
/**
 * Handles source notices: act 0 clears, 1 adds, 2 removes and 3 changes record aFrom. An add
 * defers RecalcSize through drs so a burst of inserts lays out once; a removal recalculates at
 * once, and a change only repaints. Only source types 0 and 1 are handled.
 */
public void OnUpdate(LT_interface aLti, int anAct, int aFrom)
{
    // The source is matched by the name saved in Init.
    if (aLti.getName().equals(srcltinam)) {
        if ((aLti.GetType() != 0) &&
            (aLti.GetType() != 1)) return;
        switch (anAct) {
            case 0:
                synchronized (this) {
                    righe.removeAllElements();
                    if (order != null) order.removeAllElements();
                }
                RecalcSize();
                break;
            case 1:
                sourcelti.getRecord(aFrom);
                AddRecord(sourcelti.getRecord(aFrom), aFrom);
                drs.EnqueueRequest();
                break;
            case 2:
                SubRecord(aFrom);
                RecalcSize();
                break;
            case 3:
                CngRecord(sourcelti.getRecord(aFrom), aFrom);
                Refresh();
                break;
        }
    } else
    if (aLti.getName().equals(commandnam)) {
        if (aLti.GetType() != 2) return;
    String  s = commandlti.getValueRowCol(commandndx[0], 1);
        if (s.equals(commandrep)) return;
        commandlti.setValueRowCol(commandndx[0], 1, commandrep);
        ExecuteCommand(s);
    }
    return;
}
public void OnAction(int anIn, String aStr, int anObj, int aWhat) {}
public LWidget GetLWidget() { return(lw); }
public void Refresh() { repaint(100); }
public void RepaintMe() { repaint(20); }
public void CellModified() {}
/**
 * Detaches the observers and halts the blink thread; column and row blink threads end on their
 * own.
 */
public void Kill()
{
    lw.ObsUnlinkAll();
    if (blinkrunner != null) {
        blinkrunner.stop();
        blinkrunner = null;
    }
}
public void ChangeProperty(int anOne)
{
    switch (anOne) {
    default: break;
    }
    return;
}

/*
 * FRAME RELATED METHOD
 */
public void doLayout()
{
// A size change goes to RecalcSize, which records the new size and calls back here, so the second
// pass places the scrollbars. The horizontal bar also covers the corner when the vertical bar
// shows.
Dimension   actd = getSize();

    if ((actd.width != actdim[0]) || (actd.height != actdim[1])) {
        RecalcSize();
        return;
    }
    hadj.setVisible(iscroll[0]);
    vadj.setVisible(iscroll[1]);
    hadj.setSize(inner[0] + (iscroll[1] ? scrollthick : 0),
                                       scrollthick);
    vadj.setSize(scrollthick, inner[1]);
    hadj.setLocation(0, inner[1]);
    vadj.setLocation(inner[0], 0);
    repaint(10);
    return;
}
/**
 * Paints into an off-screen image the size of the visible area, then copies it to the screen;
 * nothing is drawn before RecalcSize has recorded a size.
 */
public void update(Graphics g)
{
    if (actdim[0] == 0) return;
    if ((offScreen == null) ||
        (offScreen.getWidth(this) != inner[0]) ||
        (offScreen.getHeight(this) != inner[1])) {
        offScreen = lw.g.CreateImage(inner[0], inner[1]);
    }
Graphics    grax = offScreen.getGraphics();

    grax.setColor(lw.color[0]);
    grax.fillRect(0, 0, inner[0], inner[1]);
    mypaint(grax);
    grax.dispose();
    g.drawImage(offScreen, 0, 0, this);
    super.paint(g);
}
public void paint(Graphics g) { update(g); }
/**
 * Draws in layers: the overhead band, the column headers, the rows, then the overhead separator
 * lines. Positions come from the shared width and height arrays, so a resize shows on the next
 * paint.
 */
public void mypaint(Graphics g)
{
int         py = 0, px;
Colonna     c;
Riga        r;

    g.setFont(lw.font);
    c = (Colonna)colonne.elementAt(0);
    // Each overhead's width is the sum of all its columns, while until is the right edge of its
    // last column in the scrolled layout. Drawing at until-width lets a group partly scrolled out
    // run off the left edge. Example: a row header of 10, columns 1..3 of 70 each and scrollstart
    // 2 give until 150 and width 210, so the group starts at -60.
    if (overlist != null) {
        for (int kk = 0; kk < overlist.size(); kk++)  {
            ((OverHead)overlist.elementAt(kk)).width = 0;
            ((OverHead)overlist.elementAt(kk)).until = 0;
        }
        px = 0;  new Rectangle(c.head.width[0], 0, inner[0], oversize[0]);
        for (int kk = 0; kk < colonne.size(); kk++) {
            Colonna cc = (Colonna)colonne.elementAt(kk);
            if ((kk == 0) || (kk >= scrollstart[0])) px += cc.head.width[0];
            if (cc.over == null) continue;
            cc.over.width += cc.head.width[0];
            if (cc.over.until < px) cc.over.until = px;
        }
        if (overfont != null) g.setFont(overfont);
        for (int kk = 0; kk < overlist.size(); kk++) {
            OverHead    t = (OverHead)overlist.elementAt(kk);
            t.c.width[0] = t.width;
            t.c.xypaint(g, t.until - t.width, 0);
        }
        if (overfont != null) g.setFont(lw.font);
        py += oversize[0];
    }
    if (headfont != null) g.setFont(headfont);
    c.head.xypaint(g, 0, py);
    // While headers are drawn, scrolloffset[0] sums the widths of the columns before scrollstart;
    // drawing stops past the right edge.
    px = c.head.width[0];    scrolloffset[0] = 0;
    for (int kk = 1; kk < colonne.size(); kk++) {
        Colonna cc = (Colonna)colonne.elementAt(kk);
        if (kk < scrollstart[0]) { scrolloffset[0] += cc.head.width[0]; continue; }
        if (px > inner[0]) break;
        cc.head.xypaint(g, px, py);
        px += cc.head.width[0];
    }
    if (headfont != null) g.setFont(lw.font);
    // Each row is painted under the grid lock, so no record can be added or removed in the middle
    // of drawing a row.
    py += c.head.height[0];    scrolloffset[1] = 0;
    for (int kk = 0; kk < righe.size(); kk++) {
        synchronized (this) {
        r = (Riga)righe.elementAt(kk);
        if (kk < (scrollstart[1] - 1)) { scrolloffset[1] += r.head.height[0]; continue; }
        if (py > inner[1]) break;
        if (headfont != null) g.setFont(headfont);
        r.head.xypaint(g, 0, py);
        if (headfont != null) g.setFont(lw.font);
        px = r.head.width[0];
        // Rows at odd indices pass deltabackcolor for striping. Data index zz draws column zz+1,
        // so the loop starts at scrollstart[0]-1.
        if ((kk & 1) != 0) {
            for (int zz = scrollstart[0] - 1; zz < r.dati.length; zz++) {
                if (px > inner[0]) break;
                Color expc;
                // For an XCOL rule, each negative component -n is read from column n of this row.
                if (r.dati[zz].expcolor == null) expc = null;
                else {
                    int tr = r.dati[zz].expcolor[0];
                    if (tr < 0) tr = Integer.parseInt(
                                 r.dati[-(1 + tr)].value);
                    int tg = r.dati[zz].expcolor[1];
                    if (tg < 0) tg = Integer.parseInt(
                                 r.dati[-(1 + tg)].value);
                    int tb = r.dati[zz].expcolor[2];
                    if (tb < 0) tb = Integer.parseInt(
                                 r.dati[-(1 + tb)].value);
                    expc = new Color(tr, tg, tb);
                }
                r.dati[zz].xypaint(g, px, py, expc, deltabackcolor);
                px += r.dati[zz].width[0];
            }
        } else
        for (int zz = scrollstart[0] - 1; zz < r.dati.length; zz++) {
            if (px > inner[0]) break;
            Color expc;
            if (r.dati[zz].expcolor == null) expc = null;
            else {
                int tr = r.dati[zz].expcolor[0];
                if (tr < 0) tr = Integer.parseInt(
                             r.dati[-(1 + tr)].value);
                int tg = r.dati[zz].expcolor[1];
                if (tg < 0) tg = Integer.parseInt(
                             r.dati[-(1 + tg)].value);
                int tb = r.dati[zz].expcolor[2];
                if (tb < 0) tb = Integer.parseInt(
                             r.dati[-(1 + tb)].value);
                expc = new Color(tr, tg, tb);
            }
            r.dati[zz].xypaint(g, px, py, expc);
            px += r.dati[zz].width[0];
        }
        py += r.head.height[0];
        }
    }
    // Separators sit at each overhead's right edge: a darker line, then a brighter one, make a
    // groove clipped to the painted area.
    if ((overlist != null) && (overlinecolor != null)) {
        g.setClip(0, 0, px, py);
        for (int kk = 0; kk < overlist.size(); kk++) {
            OverHead    oh = (OverHead)overlist.elementAt(kk);
            if (oh.until <= 0) continue;
            g.setColor(overlinecolor.darker());
            g.drawLine(oh.until - 1, 0, oh.until - 1, py - 1);
            g.setColor(overlinecolor.brighter());
            g.drawLine(oh.until, 0, oh.until, py - 1);
        }
    }
}
/*
 * SIZE AND GROWTH MANAGEMENT
 */
public void RecalcSize()
{
// Computes the full content size (outer) and the visible size (inner), decides the scrollbars,
// updates their ranges and the first visible row, then lays out.
Colonna     col;
Riga        rig;
Dimension   actd;

    outer[0] = 0;    outer[1] = oversize[0];
    for (int kk = 0; kk < colonne.size(); kk++) {
        col = (Colonna)colonne.elementAt(kk);
        outer[0] += col.head.width[0];
    }
    col = (Colonna)colonne.elementAt(0);
    outer[1] += col.head.height[0];
    for (int kk = 0; kk < righe.size(); kk++) {
        rig = (Riga)righe.elementAt(kk);
        outer[1] += rig.head.height[0];
    }
    actd = getSize();
    inner[0] = actdim[0] = actd.width;    inner[1] = actdim[1] = actd.height;
    if ((scrollbar & HSCROLL_ALWAYS) == HSCROLL_ALWAYS) iscroll[0] = true;
    else if ((scrollbar & HSCROLL_ASNEED) == HSCROLL_ASNEED) iscroll[0] = inner[0] < outer[0];
    else iscroll[0] = false;
    if ((scrollbar & VSCROLL_ALWAYS) == VSCROLL_ALWAYS) iscroll[1] = true;
    else if ((scrollbar & VSCROLL_ASNEED) == VSCROLL_ASNEED) iscroll[1] = inner[1] < outer[1];
    else iscroll[1] = false;
    // One bar narrows the other axis, which can make the other bar needed too. Example: in a
    // 300x200 area with content 290 wide and 400 tall, the vertical bar is needed, the inner width
    // drops to 282 (below 290), so the horizontal bar is added and the height drops to 182.
    if (iscroll[0]) inner[1] -= scrollthick;
    if (iscroll[1]) inner[0] -= scrollthick;
    if ((scrollbar & HSCROLL_ASNEED) == HSCROLL_ASNEED) {
        if (!iscroll[0] && iscroll[1] && (inner[0] < outer[0]))
        { iscroll[0] = true;  inner[1] -= scrollthick; }
    }
    if ((scrollbar & VSCROLL_ASNEED) == VSCROLL_ASNEED) {
        if (!iscroll[1] && iscroll[0] && (inner[1] < outer[1]))
        { iscroll[1] = true;  inner[0] -= scrollthick; }
    }
    if (iscroll[0]) {
        hadj.setMaximum(outer[0]);
        hadj.setVisibleAmount(inner[0]);
    } else { scrollstart[0] = 1;  hadj.setValue(0); }
    // The first visible row is recomputed from the current scrollbar value: it is the first row
    // whose top offset reaches that value.
    if (iscroll[1]) {
        vadj.setMaximum(outer[1]);
        vadj.setVisibleAmount(inner[1]);
        int tt = vadj.getValue();
        int ik = 0;
        for (int kk = 0; kk < righe.size(); kk++) {
            if (ik >= tt) { scrollstart[1] = kk + 1; break; }
            rig = (Riga)righe.elementAt(kk);
            ik += rig.head.height[0];
        }
    } else { scrollstart[1] = 1;  vadj.setValue(0); }
    doLayout();
    // The OUTINFO cell (1,1) receives the row count, written only when the count changes.
    if ((outinfolti != null) && (lastotrow != righe.size())) {
        lastotrow = righe.size();
        outinfolti.setValueRowCol(1, 1, Integer.toString(lastotrow));
    }
}

public void setSize(int x, int y) { super.setSize(x, y); }
/**
 * Scrolls in whole columns and rows. Unit steps move by one. Block steps move over as many whole
 * columns or rows as fit the data area (the inner size minus the row-header width, or minus the
 * header and overhead heights), stopping after the step that passes the maximum offset
 * outer-inner. Tracking maps the pixel value to the first column or row whose start reaches it.
 * The scrollbar value is set to the new pixel offset to stay in step with scrollstart.
 */
public void adjustmentValueChanged(AdjustmentEvent aAe)
{
Riga        r;
Colonna     c;
int         lx, ly;
boolean     kickme;

    if (aAe.getAdjustable() == hadj) {
        switch (aAe.getAdjustmentType()) {
        case AdjustmentEvent.UNIT_INCREMENT:
            c = (Colonna)colonne.elementAt(scrollstart[0]);
            hadj.setValue(scrolloffset[0] + c.head.width[0]);
            scrollstart[0] ++;
            break;
        case AdjustmentEvent.UNIT_DECREMENT:
            if (scrollstart[0] > 1) {
                c = (Colonna)colonne.elementAt(scrollstart[0] - 1);
                hadj.setValue(scrolloffset[0] - c.head.width[0]);
                scrollstart[0] --;
            }
            break;
        case AdjustmentEvent.BLOCK_INCREMENT:
            c = (Colonna)colonne.elementAt(0);
            lx = 0;        ly = inner[0] - c.head.width[0];
            kickme = true;
            while (kickme) {
                c = (Colonna)colonne.elementAt(scrollstart[0]);
                if ((lx + c.head.width[0]) >= ly) break;
                if (scrolloffset[0] + lx + c.head.width[0] > outer[0] - inner[0]) kickme = false;
                scrollstart[0] ++;
                lx += c.head.width[0];
            }
            hadj.setValue(scrolloffset[0] + lx);
            break;
        case AdjustmentEvent.BLOCK_DECREMENT:
            c = (Colonna)colonne.elementAt(0);
            lx = 0;        ly = inner[0] - c.head.width[0];
            while (scrollstart[0] > 1) {
                c = (Colonna)colonne.elementAt(scrollstart[0] - 1);
                if ((lx + c.head.width[0]) >= ly) break;
                scrollstart[0] --;
                lx += c.head.width[0];
            }
            hadj.setValue(scrolloffset[0] - lx);
            break;
        case AdjustmentEvent.TRACK:
            int tt = aAe.getValue();
            int ik = 0;
            for (int kk = 1; kk < colonne.size(); kk++) {
                if (ik >= tt) { scrollstart[0] = kk; break; }
                c = (Colonna)colonne.elementAt(kk);
                ik += c.head.width[0];
            }
        }
    } else {
        switch (aAe.getAdjustmentType()) {
        case AdjustmentEvent.UNIT_INCREMENT:
            // The vertical scrollstart is 1-based, so the first visible row is righe index
            // scrollstart[1]-1.
            r = (Riga)righe.elementAt(scrollstart[1] - 1);
            vadj.setValue(scrolloffset[1] + r.head.height[0]);
            scrollstart[1] ++;
            break;
        case AdjustmentEvent.UNIT_DECREMENT:
            if (scrollstart[1] > 1) {
                r = (Riga)righe.elementAt(scrollstart[1] - 2);
                vadj.setValue(scrolloffset[1] - r.head.height[0]);
                scrollstart[1] --;
            }
            break;
        case AdjustmentEvent.BLOCK_INCREMENT:
            c = (Colonna)colonne.elementAt(0);
            lx = 0; ly = inner[1] - (c.head.height[0] + oversize[0]);
            kickme = true;
            while (kickme) {
                r = (Riga)righe.elementAt(scrollstart[1] - 1);
                if ((lx + r.head.height[0]) >= ly) break;
                if (scrolloffset[1] + lx + r.head.height[0] > outer[1] - inner[1]) kickme = false;
                scrollstart[1] ++;
                lx += r.head.height[0];
            }
            vadj.setValue(scrolloffset[1] + lx);
            break;
        case AdjustmentEvent.BLOCK_DECREMENT:
            c = (Colonna)colonne.elementAt(0);
            lx = 0; ly = inner[1] - (c.head.height[0] + oversize[0]);
            while (scrollstart[1] > 1) {
                r = (Riga)righe.elementAt(scrollstart[1] - 2);
                if ((lx + r.head.height[0]) >= ly) break;
                scrollstart[1] --;
                lx += r.head.height[0];
            }
            vadj.setValue(scrolloffset[1] - lx);
            break;
        case AdjustmentEvent.TRACK:
            int tt = aAe.getValue();
            int ik = 0;
            for (int kk = 0; kk < righe.size(); kk++) {
                if (ik >= tt) { scrollstart[1] = kk + 1; break; }
                r = (Riga)righe.elementAt(kk);
                ik += r.head.height[0];
            }
        }
    }
    repaint(100);
    return;
}

/**
 * Pointer state: actualcurs is the cursor now set. In next2bord, bit 1 means near the top edge, 2
 * the bottom, 4 the left and 8 the right, each within 3 px. mr is -1 for the overhead band, 0 for
 * the header row and n for data row n; mc is 0 for the row-header column and k for column k; -1000
 * means none. m_x and m_y feed $X$, $Y$ and popups.
 */
int         actualcurs = custcurs[0], proposeactn = ACTN_NULL;
int         actualactn = ACTN_NULL;
int         next2bord = -1, mr = -1000, mc = -1000;
int         m_x = 0, m_y = 0;

/**
 * Maps a single left click to CLICK, a single right click to RIGHT and a double left click to
 * DOUBL, then fires the hook for the zone EvaluateAction last chose; other clicks are ignored.
 */
public void mouseClicked(MouseEvent e)
{
int    s = e.getClickCount();
int    b = e.getModifiers();
int    ii;

    if (s == 1) {
        if ((b & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) ii = AHOK_CLICK;
        else {
            if ((b & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) ii = AHOK_RIGHT;
            else return;
        } 
    }
    else {
        if (s == 2) {
            if ((b & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) ii = AHOK_DOUBL;
            else return;
        }  
        else return;
    }
    switch (proposeactn) {
        case ACTN_GSELE: ActionHook(ii, AHOK_GRID, mr, mc, b); break;
        case ACTN_CSELE: ActionHook(ii, AHOK_COL, mr, mc, b); break;
        case ACTN_RSELE: ActionHook(ii, AHOK_ROW, mr, mc, b); break;
        case ACTN_ISELE: ActionHook(ii, AHOK_CELL, mr, mc, b); break;
    }
}
public void mouseEntered(MouseEvent e)
{
}
/**
 * Leaving the widget ends any resize, applying it through RecalcSize, and clears the hover zone.
 */
public void mouseExited(MouseEvent e)
{
    mr = mc = -1000;
    if ((actualactn == ACTN_CSIZE) || (actualactn == ACTN_RSIZE)) RecalcSize();
    actualactn = ACTN_NULL;    EvaluateAction();
}
/**
 * A resize keeps a reference to the width or height array being dragged, along with the starting
 * pointer position and the starting value.
 */
int             sizeposstart = -1, sizevalstart = -1;
int[]           sizethis = null;

/**
 * A press on a header border starts a resize. A right edge resizes that column; a left edge
 * resizes the nearest visible non-hidden column to the left, or else the row-header column unless
 * it is zero wide. A bottom edge resizes that row, the header row or the overhead band; a top edge
 * resizes the row above, the header row for the first visible row, or the overhead band from the
 * header row.
 */
public void mousePressed(MouseEvent e)
{
Colonna     colpotra;

    DetectRowCol(e.getX(), e.getY());
    EvaluateAction();
    if (proposeactn == ACTN_CSIZE) {
        if ((next2bord & 8) == 8) {
            sizethis = ((Colonna)colonne.elementAt(mc)).head.width;
            sizeposstart = e.getX();    sizevalstart = sizethis[0];
            actualactn = ACTN_CSIZE;
            return;
        }
        if ((next2bord & 4) == 4) {
            for (int kk = mc - 1; kk >= scrollstart[0]; kk--) {
                colpotra = (Colonna)colonne.elementAt(kk);
                if (colpotra.hidden) continue;
                sizethis = colpotra.head.width;
                sizeposstart = e.getX();    sizevalstart = sizethis[0];
                actualactn = ACTN_CSIZE;
                return;
            }
            colpotra = (Colonna)colonne.elementAt(0);
            if (colpotra.head.width[0] == 0) return;
            sizethis = colpotra.head.width;
            sizeposstart = e.getX();    sizevalstart = sizethis[0];
            actualactn = ACTN_CSIZE;
        }
    } else
    if (proposeactn == ACTN_RSIZE) {
        if ((next2bord & 2) == 2) {
            if (mr > 0) sizethis = ((Riga)righe.elementAt(mr - 1)).head.height;
            else if (mr == 0) sizethis = ((Colonna)colonne.elementAt(0)).head.height;
            else sizethis = oversize;
            sizeposstart = e.getY();    sizevalstart = sizethis[0];
            actualactn = ACTN_RSIZE;
        } else
        if ((next2bord & 1) == 1) {
            if (mr - 1 >= scrollstart[1]) sizethis = ((Riga)righe.elementAt(mr - 2)).head.height;
            else if (mr > 0) sizethis = ((Colonna)colonne.elementAt(0)).head.height;
            else sizethis = oversize;
            sizeposstart = e.getY();    sizevalstart = sizethis[0];
            actualactn = ACTN_RSIZE;
        }
    } else {
        // Only single presses fire PRESS; the second press of a double click does not.
        if (e.getClickCount() != 1) return;
        int ii;
        
        ii = e.getModifiers();
        switch (proposeactn) {
            case ACTN_GSELE: ActionHook(AHOK_PRESS, AHOK_GRID, mr, mc, ii); break;
            case ACTN_CSELE: ActionHook(AHOK_PRESS, AHOK_COL, mr, mc, ii); break;
            case ACTN_RSELE: ActionHook(AHOK_PRESS, AHOK_ROW, mr, mc, ii); break;
            case ACTN_ISELE: ActionHook(AHOK_PRESS, AHOK_CELL, mr, mc, ii); break;
        }
    }
}

/**
 * Release applies any resize through RecalcSize, then re-evaluates the zone under the pointer.
 */
public void mouseReleased(MouseEvent e)
{
    if ((actualactn == ACTN_CSIZE) || (actualactn == ACTN_RSIZE)) RecalcSize();
    actualactn = ACTN_NULL;    DetectRowCol(e.getX(), e.getY());
    EvaluateAction();
}

/**
 * Dragging writes the shared size array directly with a 4 px minimum; the layout is recomputed
 * only on release or exit.
 */
public void mouseDragged(MouseEvent e)
{
int     curlen;

    switch (actualactn) {
    case ACTN_CSIZE:
        curlen = e.getX() - sizeposstart;
        sizethis[0] = Math.max(sizevalstart + curlen, 4);
        repaint();
        break;
    case ACTN_RSIZE:
        curlen = e.getY() - sizeposstart;
        sizethis[0] = Math.max(sizevalstart + curlen, 4);
        repaint();
        break;
    }
}

/**
 * Movement keeps the hover zone and the cursor current.
 */
public void mouseMoved(MouseEvent e)
{
    DetectRowCol(e.getX(), e.getY());
    EvaluateAction();
}

/**
 * Locates the pointer. Example: with a row header 10 wide, no overhead, a header 20 high and
 * columns 70 wide, x=78 and y=25 give mc 1 with bit 8 (2 px from the right edge) and mr 1, since
 * row 1 starts at y=20 and 5 px is not near its top edge.
 */
void DetectRowCol(int a_x, int a_y)
{
int         rx, ry;
Colonna     col;
Riga        rig;

    mr = mc = -1000;
	next2bord = 0;
    col = (Colonna)colonne.elementAt(0);
    rx = col.head.width[0];
    ry = oversize[0] + col.head.height[0];
    m_x = a_x; m_y = a_y;
    if (a_y < oversize[0]) {
        mr = -1;
        if (oversize[0] - a_y < 3) next2bord |= 2;
    } else
    if (a_y < ry) {
        mr = 0;
        if (ry - a_y < 3) next2bord |= 2;
        if (oversize[0] > 0) { if (a_y - oversize[0] < 3) next2bord |= 1; }
    }
    if (a_x < rx) {
        mc = 0;
        if (rx - a_x < 3) next2bord |= 8;
    }
    if (mc < 0) {
        mc = -1000;
        for (int kk = 1; kk < colonne.size(); kk++) {
            col = (Colonna)colonne.elementAt(kk);
            if (kk >= scrollstart[0]) {
                if (rx > inner[0]) break;
                if ((a_x >= rx) && (a_x < (rx + col.head.width[0]))) {
                    mc = kk;
                    if (a_x - rx < 3) { next2bord |= 4;  break; }
                    if ((rx + col.head.width[0]) - a_x < 3) next2bord |= 8;
                    break;
                }    rx += col.head.width[0];
            }
        }
    }
    // Rows are searched only when the pointer is below the headers.
    if (mr < -1) {
        for (int kk = 0; kk < righe.size(); kk++) {
            rig = (Riga)righe.elementAt(kk);
            if (kk >= (scrollstart[1] - 1)) {
                if (ry > inner[1]) break;
                if ((a_y >= ry) && (a_y < (ry + rig.head.height[0]))) {
                    mr = kk + 1;
                    if (a_y - ry < 3) { next2bord |= 1;  return; }
                    if ((ry + rig.head.height[0]) - a_y < 3) next2bord |= 2;
                    return;
                }    ry += rig.head.height[0];
            }
        }
    }
}
int[]   lastabove = new int[2];
/**
 * Turns the located zone into a proposed action and a cursor. In the header row, a pointer near a
 * column border proposes a column resize; in the row-header column, a pointer near a row border
 * proposes a row resize, each only if allowed. The ABOVE hook fires once per change of zone,
 * tracked by lastabove.
 */
void EvaluateAction()
{
int     curscursor = custcurs[0];    proposeactn = ACTN_NULL;
    if (mr == 0) {
        if ((next2bord & 12) == 0) {
            if (mc > 0) {
                if (onuser.get("COL_CLICK") != null) curscursor = custcurs[1];
                proposeactn = ACTN_CSELE;
                if ((mc != lastabove[0]) || (mr != lastabove[1])) {
                    lastabove[0] = mc;    lastabove[1] = mr;
                    ActionHook(AHOK_ABOVE, AHOK_COL, mr, mc, 0);
                }
            } else
            if (mc == 0) {
                if (onuser.get("GRIDCLICK") != null) curscursor = custcurs[1];
                proposeactn = ACTN_GSELE;
                if ((mc != lastabove[0]) || (mr != lastabove[1])) {
                    lastabove[0] = mc;    lastabove[1] = mr;
                    ActionHook(AHOK_ABOVE, AHOK_GRID, mr, mc, 0);
                }
            }
        } else {
            if (canresize[0]) {
                curscursor = custcurs[2];    proposeactn = ACTN_CSIZE;
            }
        }
    } else
    if (mc == 0) {
        if ((next2bord & 3) == 0) {
            if (mr > 0) {
                if (onuser.get("ROW_CLICK") != null) curscursor = custcurs[1];
                proposeactn = ACTN_RSELE;
                if ((mc != lastabove[0]) || (mr != lastabove[1])) {
                    lastabove[0] = mc;    lastabove[1] = mr;
                    ActionHook(AHOK_ABOVE, AHOK_ROW, mr, mc, 0);
                }
            } else
            if (mr == 0) {
                if (onuser.get("GRIDCLICK") != null) curscursor = custcurs[1];
                proposeactn = ACTN_GSELE;
                if ((mc != lastabove[0]) || (mr != lastabove[1])) {
                    lastabove[0] = mc;    lastabove[1] = mr;
                    ActionHook(AHOK_ABOVE, AHOK_GRID, mr, mc, 0);
                }
            }
        } else {
            if (canresize[1]) {
                curscursor = custcurs[3];    proposeactn = ACTN_RSIZE;
            }
        }
    } else
    if ((mc > 0) && (mr > 0)) {
        if (onuser.get("CELLCLICK") != null) curscursor = custcurs[1];
        proposeactn = ACTN_ISELE;
        if ((mc != lastabove[0]) || (mr != lastabove[1])) {
            lastabove[0] = mc;    lastabove[1] = mr;
            ActionHook(AHOK_ABOVE, AHOK_CELL, mr, mc, 0);
        }
    }
    // The cursor is set only when it changes.
    if (curscursor == actualcurs) return;
    setCursor(Cursor.getPredefinedCursor(curscursor));
    actualcurs = curscursor;
}

/**
 * Builds the event key from zone and action, so AHOK_COL with AHOK_CLICK gives "COL_CLICK". It
 * then runs each ';'-separated "ACTION:args" of that script in order. SELECT, BLINK and FADE get
 * the raw argument text, and other actions get it split by ArgumentTokenizer. Example:
 * "SELECT:ROW,M" toggles the row and leaves others selected.
 */
public void ActionHook(int actp, int wgo,
                       int aRow, int aCol, int aMask)
{
String      nomeon, t;

    /* PRIMO INDICE */
    switch (wgo) {
        case AHOK_GRID: nomeon = "GRID"; break;
        case AHOK_COL:  nomeon = "COL_"; break;
        case AHOK_ROW:  nomeon = "ROW_"; break;
        case AHOK_CELL: nomeon = "CELL"; break;
        default: return;
    }
    /* SECONDO INDICE */
    switch (actp) {
        case AHOK_ABOVE: nomeon += "ABOVE"; break;
        case AHOK_PRESS: nomeon += "PRESS"; break;
        case AHOK_CLICK: nomeon += "CLICK"; break;
        case AHOK_DOUBL: nomeon += "DOUBL"; break;
        case AHOK_RIGHT: nomeon += "RIGHT"; break;
        default: return;
    }
String      arg = (String)onuser.get(nomeon);
    if (arg == null) return;
StringTokenizer st = new StringTokenizer(arg, ";");
    while (st.hasMoreTokens()) {
        arg = st.nextToken().trim();
        int mc = arg.indexOf(':');
        String  acti;
        if (mc < 0) { acti = arg;  t = null; }
        else { acti = arg.substring(0, mc).trim();
               t = arg.substring(mc + 1).trim(); }
        if (acti.equals("SELECT")) { ActionSelect(t, aRow, aCol, aMask); continue; }
        if (acti.equals("BLINK")) { ActionBlink(t, aRow, aCol); continue; }
        if (acti.equals("FADE")) { ActionFade(t, aRow, aCol); continue; }
        ActionRelay(acti, ArgumentTokenizer(t), aRow, aCol);
    }
    return;
}

/**
 * Runs ONREC scripts after a record is added (1) or changed (3). aRow is a 0-based display index
 * and is passed on as 1-based; a column of -1 makes CELL blink and fade use the changed columns.
 */
public void RecordHook(int actp, int aRow)
{
String      nomeon;
String[]    bak;
Object[]    ot;

    nomeon = "";
    if (actp == 1) nomeon = "ADD";
    else if (actp == 3) nomeon = "CNG";
    ot = (Object[])onrecord.get(nomeon);
    if (ot == null) return;
    for (int kk = 0; kk < ot.length; kk++) {
        bak = (String[])ot[kk];
        if (bak[0].equals("BLINK")) ActionBlink(bak, aRow + 1, -1); else
        if (bak[0].equals("FADE")) ActionFade(bak, aRow + 1, -1); else
        ActionRelay(bak[0], ArgumentHeadStrip(bak), aRow + 1, -1);
    }
    return;
}
/**
 * Translates the arguments from aStart onward, in place.
 */
private void TranslateArgs(String[] aArgs, int aStart,
                           int aRow, int aCol)
{
    for (int kk = aStart; kk < aArgs.length; kk++)
        aArgs[kk] = TranslateArg(aArgs[kk], aRow, aCol);
    return;
}
private String TranslateArg(String aArg, int aRow, int aCol)
{
    String  tr = "";
    int ix, ci;
    Riga    r;
    String  tx;
    
    synchronized (this) {
        r = (Riga)righe.elementAt(aRow - 1);
        if (aArg.startsWith("@")) {
        Formula frm = new Formula(aArg.substring(1));
            try { frm.Evaluate(r); aArg = frm.LastEvalValue(); }
            catch (Exception e) { e.printStackTrace(); }
            return (aArg);
        }
        while ((ix = aArg.indexOf('$')) >= 0) {
            tr += aArg.substring(0, ix);    aArg = aArg.substring(ix + 1);
            ix = aArg.indexOf('$');
            if (ix >= 0) {
                if (ix == 0) tr += '$'; else {
                    try {
                        tx = aArg.substring(0, ix);
                        if (tx.equals("COL#")) tr += Integer.toString(aCol); else
						if (tx.equals("X")) tr += Integer.toString(m_x); else
						if (tx.equals("Y")) tr += Integer.toString(m_y); else
                        if (tx.equals("COL@")) {
                            Colonna c = (Colonna)colonne.elementAt(aCol);
                            tr += c.head.getValue();
                        } else {
                            boolean privi = false, toall = false;
                            char spli = ';';
                            if (tx.equals("CELL")) ci = aCol;
                            else {
                                if (tx.startsWith("*")) {
                                    spli = tx.charAt(1);
                                    tx = tx.substring(2);
                                    privi = true;
                                }
                                ci = Integer.parseInt(tx);
                            }
                            if (privi) {
                                toall = false;
                                for (int kk = 0; kk < righe.size(); kk++) {
                                    r = (Riga)righe.elementAt(kk);
                                    if (r.select[0] == false) continue;
                                    toall = true;
                                    if (ci == 0) tr += r.head.value;
                                    else tr += r.dati[ci - 1].value;
                                    tr += spli;
                                }
                                if (toall) tr = tr.substring(0, tr.length() - 1);
                            } else {
                                r = (Riga)righe.elementAt(aRow - 1);
                                if (ci == 0) tr += r.head.value;
                                else tr += r.dati[ci - 1].value;
                            }
                        }
                    } catch (Exception e) {}
                }
            } else break;
            aArg = aArg.substring(ix + 1);
        }
        return (tr + aArg);
    }
}
/*
 * SINGLE ACTIONS
 */
public void ActionSelect(String aStr, int aRow, int aCol, int aMask)
{
// The target is "COL", "ROW" or "CELL", optionally followed by ",N", ",M" or ",S". Alt clears the
// target; Ctrl selects it, after clearing all the others when the mode is S; both together act as
// neither. With no modifier the target toggles and the others are cleared unless the mode is M.
// CELL toggles only that cell's own flag.
boolean         ctpr, altpr;
String          act = "N";    char actw;

    ctpr = (aMask & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK;
    altpr = (aMask & InputEvent.ALT_MASK) == InputEvent.ALT_MASK;
    if (ctpr && altpr) ctpr = altpr = false;
    /*
        ACTION TO BE DONE
        N = NEW SELECTION
        M = MULTI SEL
        S = STAND ALONE
    */
int mc = aStr.indexOf(',');
    if (mc >= 0) {
        act = aStr.substring(mc + 1);
        aStr = aStr.substring(0, mc);
        if (act.length() < 1) act = "N";
    }
    actw = act.toUpperCase().charAt(0);
    if (aStr.equals("COL")) {
        if (altpr) ((Colonna)colonne.elementAt(aCol)).select[0] = false;
        else if (ctpr) {
            if (actw == 'S') for (int kk = 1; kk < colonne.size(); kk++)
                ((Colonna)colonne.elementAt(kk)).select[0] = false;
            ((Colonna)colonne.elementAt(aCol)).select[0] = true;
        }
        else {
            if (actw != 'M') for (int kk = 1; kk < colonne.size(); kk++) {
                if (aCol != kk) ((Colonna)colonne.elementAt(kk)).select[0] = false;
            }
        Colonna c = (Colonna)colonne.elementAt(aCol);
            c.select[0] = !c.select[0];
        }
    } else if (aStr.equals("ROW")) {
        if (altpr) ((Riga)righe.elementAt(aRow - 1)).select[0] = false;
        else if (ctpr) {
            if (actw == 'S') for (int kk = 0; kk < righe.size(); kk++)
                ((Riga)righe.elementAt(kk)).select[0] = false;
            ((Riga)righe.elementAt(aRow - 1)).select[0] = true;
        }
        else {
            if (actw != 'M') for (int kk = 0; kk < righe.size(); kk++) {
                if ((aRow - 1) != kk) ((Riga)righe.elementAt(kk)).select[0] = false;
            }
        Riga c = (Riga)righe.elementAt(aRow - 1);
            c.select[0] = !c.select[0];
        }
    } else if (aStr.equals("CELL")) {
        synchronized (this) {
        Riga    r = (Riga)righe.elementAt(aRow - 1);
            if (aCol <= r.dati.length) {
            Cella c = r.dati[aCol - 1];
                c.selected = !c.selected;
            }
        }
    }
    repaint(50);
}
public void ActionBlink(String aStr, int aRow, int aCol)
{
StringTokenizer st = new StringTokenizer(aStr, ",");
String[]        args = new String[1 + st.countTokens()];
    args[0] = "BLINK";
    for (int kk = 1; kk < args.length; kk++)
        args[kk] = st.nextToken().trim();
    ActionBlink(args, aRow, aCol);
}
/**
 * args are {name, target, interval ms, count}, with defaults of 60 ms and 4. Columns and rows
 * blink in their own threads, while cells go to the scheduler. With aCol below 0, the cells
 * changed by the last CngRecord blink.
 */
public void ActionBlink(String[] args, int aRow, int aCol)
{
String  arg;
Riga    r;
int     howmany = 4, howms = 60;

    /* COL, ROW, CELL */
    arg = args[1];
    if (args.length > 2) {
        try { howms = Integer.parseInt(args[2]); }
        catch (Exception e) {}
        if (args.length > 3) {
            try { howmany = Integer.parseInt(args[3]); }
            catch (Exception e) {}
        }
    }
    if (arg.equals("COL")) ((Colonna)colonne.elementAt(aCol)).Blink(howmany, howms); else
    if (arg.equals("ROW")) ((Riga)righe.elementAt(aRow - 1)).Blink(howmany, howms); else
    if (arg.equals("CELL")) synchronized (this) {
        r = (Riga)righe.elementAt(aRow - 1);
        if (aCol < 0) {
            for (int kk = 0; (kk < 100) && (changeblinker[kk] >= 0); kk++) {
                if (changeblinker[kk] < r.dati.length) AddBlinkEvent(
                    r.dati[changeblinker[kk]], howmany, howms);
            }
        } else if (aCol <= r.dati.length) AddBlinkEvent(
                        r.dati[aCol - 1], howmany, howms);
    }
    return;
}
public void ActionFade(String aStr, int aRow, int aCol)
{
StringTokenizer st = new StringTokenizer(aStr, ",");
String[]        args = new String[1 + st.countTokens()];
    args[0] = "FADE";
    for (int kk = 1; kk < args.length; kk++)
        args[kk] = st.nextToken().trim();
    ActionFade(args, aRow, aCol);
}
/**
 * Takes the same args as blink, plus DEFAULT=, RMORE= and RLESS= rules from index 4; the defaults
 * are 200 ms, 4 steps and -80|-80|-80. A column blinks instead; a row fades each cell by the
 * default rule; changed cells use RMORE when the value rose and RLESS when it fell.
 */
public void ActionFade(String[] args, int aRow, int aCol)
{
String  arg;
Riga    r;
int     howmany = 4, howms = 200;
String  defrule = "-80|-80|-80";
String  rdefault, rmore, rless;

    /* COL, ROW, CELL */
    arg = args[1];
    if (args.length > 2) {
        try { howms = Integer.parseInt(args[2]); }
        catch (Exception e) {}
        if (args.length > 3) {
            try { howmany = Integer.parseInt(args[3]); }
            catch (Exception e) {}
        }
    }
    rmore = rless = rdefault = defrule;
    for (int kk = 4; kk < args.length; kk++) {
        if (args[kk].startsWith("DEFAULT=")) rdefault = args[kk].substring(8); else
        if (args[kk].startsWith("RMORE=")) rmore = args[kk].substring(6); else
        if (args[kk].startsWith("RLESS=")) rless = args[kk].substring(6);
    }
    if (arg.equals("COL")) ((Colonna)colonne.elementAt(aCol)).Blink(howmany, howms); else
    if (arg.equals("ROW")) {
        r = (Riga)righe.elementAt(aRow - 1);
        for (int kk = 0; kk < r.dati.length; kk++)
            AddFadeEvent(r.dati[kk], howmany, howms, rdefault);
    } else if (arg.equals("CELL")) synchronized (this) {
        r = (Riga)righe.elementAt(aRow - 1);
        if (aCol < 0) {
            for (int kk = 0; (kk < 100) && (changeblinker[kk] >= 0); kk++) {
                if (changeblinker[kk] < r.dati.length) {
                    Cella   ttt = r.dati[changeblinker[kk]];
                    if (changefader[kk] == 1) AddFadeEvent (ttt, howmany, howms, rmore); else 
                    if (changefader[kk] == -1) AddFadeEvent (ttt, howmany, howms, rless);
                    else AddFadeEvent (ttt, howmany, howms, rdefault);
                }
            }
        } else if (aCol <= r.dati.length) AddFadeEvent(
                            r.dati[aCol - 1], howmany, howms, rdefault);
    }
    return;
}
/**
 * The event is due at once. Shifting the count by 33 leaves twice the count in the step field,
 * which the scheduler reads from bit 32 up, so the cell toggles an even number of times and ends
 * as it began: a count of 4 gives 8 toggles.
 */
private void AddBlinkEvent(Cella a_c, long aHowmany, long aHowms)
{
Object[]    o = new Object[3];
long[]      t = new long[2];

    t[0] = System.currentTimeMillis();
    t[1] = (aHowmany << 33) | aHowms;
    o[0] = t;    o[1] = a_c;    o[2] = "B";
    blinkevents.addElement(o);
}
/*
 * The rule is a R|G|B delta, e.g. -40|-40|-40
 */
private void AddFadeEvent(Cella a_c, long aHowmany,
                          long aHowms, String arule)
{
// Parses "R|G|B" once into the cache, with missing or bad parts as 0. The shift is split into
// equal steps and one extra step is added, because the scheduler subtracts a step on every tick.
// Example: -80 over 4 steps gives a step of -20 and a start of -100, then -80, -60, -40 and -20,
// and the event ends after the fourth tick. The start time rounds up to the next multiple of the
// interval (200 ms at time 1050 gives 1200), so cells faded together step in sync.
Object[]    o;
long[]      t;
int[]       iv;
    iv = (int[])rulecache.get(arule);
    if (iv == null) {
    int     vi;
    String  rr = arule, gg = "0", bb = "0";
        iv = new int[3];    vi = rr.indexOf('|');
        if (vi >= 0) {
            gg = rr.substring(vi + 1);
            rr = rr.substring(0, vi);
            vi = gg.indexOf('|');
            if (vi >= 0) {
                bb = gg.substring(vi + 1);
                gg = gg.substring(0, vi);
            }
        }
        try { iv[0] = Integer.parseInt(rr); }
        catch (Exception e) { iv[0] = 0; }
        try { iv[1] = Integer.parseInt(gg); }
        catch (Exception e) { iv[1] = 0; }
        try { iv[2] = Integer.parseInt(bb); }
        catch (Exception e) { iv[2] = 0; }
        rulecache.put(arule, iv);
    }
    a_c.fadealt[0] = iv[0];
    a_c.fadealt[1] = iv[1];
    a_c.fadealt[2] = iv[2];
    a_c.fadestep = (int)aHowmany;
    a_c.fadelta[0] = a_c.fadealt[0] / a_c.fadestep;
    a_c.fadelta[1] = a_c.fadealt[1] / a_c.fadestep;
    a_c.fadelta[2] = a_c.fadealt[2] / a_c.fadestep;
    a_c.fadealt[0] += a_c.fadelta[0];
    a_c.fadealt[1] += a_c.fadelta[1];
    a_c.fadealt[2] += a_c.fadelta[2];
    o = new Object[3];
    t = new long[2];
    t[0] = (System.currentTimeMillis() / aHowms + 1) * aHowms;
    t[1] = (aHowmany << 32) | aHowms;
    o[0] = t;    o[1] = a_c;    o[2] = "F";
    blinkevents.addElement(o);
}
/**
 * Dispatches relayed actions by name; an unknown name does nothing.
 */
public void ActionRelay(String aAct, String[] aArg,
                        int aRow, int aCol)
{
    if (aAct.equals("STORE")) ActionStore(aArg, aRow, aCol); else
    if (aAct.equals("POPUP")) ActionPopUp(aArg, aRow, aCol); else
    if (aAct.equals("VIDEO")) ActionVideo(aArg, aRow, aCol); else
    if (aAct.equals("SENDREC")) ActionSendRec(aArg, aRow, aCol); else
    if (aAct.equals("SENDMET")) ActionSendMet(aArg, aRow, aCol); else
    if (aAct.equals("OPENFRAME")) ActionOpenFrm(aArg, aRow, aCol); else
    if (aAct.equals("OPENDIALOG")) ActionOpenDlg(aArg, aRow, aCol); else
    if (aAct.equals("LRACMD")) ActionLRACmd(aArg, aRow, aCol); else
    if (aAct.equals("EXECUTE")) ActionExecute(aArg, aRow, aCol); else
    if (aAct.equals("TOOLTIP")) ActionToolTip(aArg, aRow, aCol);
    return;
}
/**
 * Needs {value template, target}; the value is translated and the pair swapped, so CallStore gets
 * {target, value}.
 */
public void ActionStore(String[] aArg, int aRow, int aCol)
{
String  arg;
    if (aArg.length != 2) return;
    arg = TranslateArg(aArg[0], aRow, aCol);
    aArg[0] = aArg[1];    aArg[1] = arg;
    lw.g.CallStore(lw.lb, aArg);
    return;
}
/**
 * The first argument is passed untranslated, and the rest are filled from the row.
 */
public void ActionPopUp(String[] aArg, int aRow, int aCol)
{
    TranslateArgs(aArg, 1, aRow, aCol);
    lw.g.CallPopup(this, m_x, m_y, lw.lb, aArg, null);
    return;
}
public void ActionVideo(String[] aArg, int aRow, int aCol)
{
    TranslateArgs(aArg, 1, aRow, aCol);
    lw.g.CallVideo(lw.lb, aArg);
    return;
}
/**
 * The first argument is the record tag, and the rest become its fields after translation.
 */
public void ActionSendRec(String[] aArg, int aRow, int aCol)
{
Record          r;

    TranslateArgs(aArg, 1, aRow, aCol);
    r = new Record(aArg.length - 1);
    r.tagName = aArg[0];
    r.alive = true;
    for (int kk = 1; kk < aArg.length; kk++) r.fieldValues[kk - 1] = aArg[kk];
    lw.g.CallSendRecord(r, null);
    return;
}
public void ActionSendMet(String[] aArg, int aRow, int aCol)
{
Record          r;

    TranslateArgs(aArg, 1, aRow, aCol);
    r = new Record(aArg.length - 1);
    r.tagName = aArg[0];
    r.alive = true;
    for (int kk = 1; kk < aArg.length; kk++) r.fieldValues[kk - 1] = aArg[kk];
    lw.g.CallSendMeta(r);
    return;
}
/**
 * All arguments are translated and joined with no separator into one frame reference.
 */
public void ActionOpenFrm(String[] aArg, int aRow, int aCol)
{
String      tr = "";

    TranslateArgs(aArg, 0, aRow, aCol);
    for (int k = 0; k < aArg.length; k++) tr += aArg[k];
    lw.g.CallFrame(lw.lb, tr);
    return;
}
public void ActionOpenDlg(String[] aArg, int aRow, int aCol)
{
String      tr = "";

    TranslateArgs(aArg, 0, aRow, aCol);
    for (int k = 0; k < aArg.length; k++) tr += aArg[k];
    lw.g.CallDialog(lw.lb, tr);
    return;
}
/**
 * The arguments are translated and joined with single spaces into one command line.
 */
public void ActionLRACmd(String[] aArg, int aRow, int aCol)
{
String      tr = "";

    TranslateArgs(aArg, 0, aRow, aCol);
    for (int k = 0; k < aArg.length; k++) tr += (k == 0 ? "":" ") + aArg[k];
    lw.g.CallMVcmd(0, tr);
    return;
}
/**
 * Translates the first argument, splits it on '§' into an action and its arguments, and relays
 * that, so a script can build the action from row data.
 */
public void ActionExecute(String[] aArg, int aRow, int aCol)
{
String[]        ts;
String          t;

    TranslateArgs(aArg, 0, aRow, aCol);
StringTokenizer st = new StringTokenizer(aArg[0], "\u00A7");
    ts = new String[st.countTokens() - 1];
    t = st.nextToken();
    for (int kk = 0; kk < ts.length; kk++)
        ts[kk] = st.nextToken();
    ActionRelay(t, ts, aRow, aCol);
}
/**
 * Shows one translated text near the pointer; failures, such as the widget not being on screen,
 * are ignored.
 */
public void ActionToolTip(String[] aArg, int aRow, int aCol)
{
String      tr;

    if (aArg.length != 1) return;
    tr = TranslateArg(aArg[0], aRow, aCol);
    try {
    Point c = lw.c.getLocationOnScreen();
        G_ToolTip.Display(false, lw.lb.lframe, c.x  + m_x + 20, c.y + m_y + 10, tr);
    } catch (Throwable e) { }
    return;
}

/*
 * COMMAND EXECUTOR
 */
public void ExecuteCommand(String anAct)
{
// CSVSAVE asks for a file and writes the non-hidden column headers, then each row, as quoted
// ';'-separated fields ending in CRLF, encoded with the platform charset. Data cell zz is matched
// to column zz+1 for the hidden test. Errors are printed and end the export.
FileDialog      fd;
String          s, t;
FileOutputStream fos;
Colonna         colw;
Riga            rigw;

    if (anAct.equals("CSVSAVE")) try {
        fd = new FileDialog(lw.lb.lframe, "Salva CSV", FileDialog.SAVE);
        fd.setFile("file.csv");
        fd.show();
        if (fd.getFile() == null) return;
        fos = new FileOutputStream(fd.getDirectory() + fd.getFile());
        s = null;    t = null;
        for (int kk = 1; kk < colonne.size(); kk++) {
            colw = (Colonna)colonne.elementAt(kk);
            if (colw.hidden) continue;
            if (s == null) t = ""; else t = s + ';';
            s = t + "\"" + colw.head.getText() + "\"";
        }
        s += "\r\n";
        fos.write(s.getBytes());
        for (int kk = 0; kk < righe.size(); kk++) {
            s = null;    rigw = (Riga)righe.elementAt(kk);
            for (int zz = 0; zz < rigw.dati.length; zz++) {
                t = null;
                if ((zz > colonne.size()) ||
                    !((Colonna)colonne.elementAt(zz + 1)).hidden) {
                    if (s == null) t = ""; else t = s + ';';
                    s = t + "\"" + rigw.dati[zz].getReplacedText() + "\"";
                }
            }
            s += "\r\n";
            fos.write(s.getBytes());
        }
        fos.close();
    } catch (Exception e) { e.printStackTrace(); }
    return;
}

/**
 * Moves row aWho to its sorted place, assuming the other rows are already sorted. The scan keeps
 * cur as the last row ordered before it and stops at the first row ordered after it. Example:
 * values [1,3,5,2], ascending, with aWho 3 give cur 0 and first 1, so the row moves to index 1,
 * giving [1,2,3,5]. Each order entry is then shifted to match, and the new index is returned.
 */
public int ReSort(int aWho, int[] aOrder)
{
int         cur, first;
int         koc;
int         rr, tt;

    if (aOrder == null) return(aWho);
    cur = -1;
    first = righe.size();
    for (int kk = 0; kk < righe.size(); kk++) {
        {
            if (kk == aWho) continue;
            koc = Compare(kk, aWho, aOrder);
            if (koc < 0) cur = kk;
            else if (koc > 0) { first = kk;  break; }
        }
    }
    if ((aWho > cur) && (aWho < first)) return(aWho);
    rr = cur + 1;
    if (rr <= aWho) tt = rr;
    else tt = rr - 1;
    // Only the move and the remap hold the grid lock; the scan above reads rows without it.
    synchronized (this) {
    try {
    Object  t = righe.elementAt(aWho);
        righe.removeElementAt(aWho);
        righe.insertElementAt(t, tt);
        for (int kk = 0; kk < order.size(); kk++) {
        int[]   t2 = (int[])order.elementAt(kk);
            if (t2[0] == aWho) t2[0] = tt;
            else {
                if (t2[0] > aWho) t2[0] --;
                if (t2[0] >= tt) t2[0] ++;
            }
        }
    } catch (Exception e) { e.printStackTrace(); }
    }
    return (tt);
}

/**
 * Compares two display rows by each sort key in turn until one differs; a key of 0 is skipped, and
 * a negative key reverses the result. Numeric types parse their values, with unparseable text as
 * 0; other types compare as strings.
 */
public int Compare(int aRow1, int aRow2, int[] aOrder)
{
int     cmp = 0;
Riga    r1, r2;
int     ixo;
boolean inv;
String  s1, s2;

    r1 = (Riga)righe.elementAt(aRow1);
    r2 = (Riga)righe.elementAt(aRow2);
    for (int kk = 0; (kk < aOrder.length) && (cmp == 0); kk++) {
        inv = aOrder[kk] < 0;
        ixo = Math.abs(aOrder[kk]);    if (ixo == 0) continue;
        s1 = r1.dati[ixo - 1].getValue();
        s2 = r2.dati[ixo - 1].getValue();
        if (s1.equals(s2)) continue;
        switch (getColonna(ixo).tipo.ctrl[0]) {
            case 1:
            case 5:
            case 6:
                long tl1 = 0, tl2 = 0;
                try { tl1 = Long.parseLong(s1); } catch (Exception e) {}
                try { tl2 = Long.parseLong(s2); } catch (Exception e) {}
                cmp = (tl1 > tl2) ? 1 : ((tl1 < tl2) ? -1 : 0);
                break;
            case 2:
                double td1 = 0, td2 = 0;
                try { td1 = Double.valueOf(s1).doubleValue(); } catch (Exception e) {}
                try { td2 = Double.valueOf(s2).doubleValue(); } catch (Exception e) {}
                cmp = (td1 > td2) ? 1 : ((td1 < td2) ? -1 : 0);
                break;
            default:
                cmp = s1.compareTo(s2);
        }
        if (inv) cmp = -cmp;
    }
    return(cmp);
}
/*
 * LWIDGETINTERFACE
 */
public void SetGhost(boolean aValue)
{
    // Ghost state hides and disables the grid and ends edit mode.
    lw.ghoststate = aValue;
    if (lw.editstate) SetEditMode(false);
    setEnabled(!lw.ghoststate);
    setVisible(!lw.ghoststate);
}
public void SetEditMode(boolean aState)
{
    if (lw.jumpedtset) return;
    lw.SetEditMode(aState);
    repaint();
}

/*
 * Blink/fade scheduler: each event holds the next due time and
 * (remaining steps << 32 | step interval in ms)
 */
public void run()
{
    // Runs forever, waking every 64 ms. Events are scanned newest first, so removing one does not
    // skip the next. A blink event toggles its cell's selection; a fade event takes one step off
    // the colour shift and uses the steps left as its count. Events at zero are dropped, and the
    // others are rescheduled one interval on. One repaint covers all changes in a pass, and any
    // exception restarts the loop. Vector methods lock the vector itself, so an addElement from an
    // action waits while a pass runs.
    while (true) {
        try {
            while (true) {
                boolean redo = false;
                synchronized (blinkevents) {
                    long now = System.currentTimeMillis();
                    for (int kk = blinkevents.size() - 1; kk >= 0; kk--) {
                        Object[]    o = (Object[])blinkevents.elementAt(kk);
                        long[]      t = (long[])o[0];
                        if (t[0] > now) continue;
                        Cella   c = (Cella)o[1];
                        String  w = (String)o[2];
                        long    ms = t[1] & 0xffffffffL;
                        long    left = (t[1] >> 32) & 0xffffffffL;
                        if (w.equals("B")) {
                            c.selected = !c.selected;
                            left --;
                        } else if (w.equals("F")) {
                            c.fadestep --;
                            if (c.fadestep < 0) c.fadestep = 0;
                            left = c.fadestep;
                            c.fadealt[0] -= c.fadelta[0];
                            c.fadealt[1] -= c.fadelta[1];
                            c.fadealt[2] -= c.fadelta[2];
                        }
                        redo = true;
                        if (left == 0) blinkevents.removeElementAt(kk);
                        else {
                            t[0] = now + ms;
                            t[1] = (t[1] & 0xffffffffL) | (left << 32);
                        }
                    }
                }
                if (redo) RepaintMe();
                Thread.sleep(64);
            }
        } catch (Exception e) {}
    }
}

/**
 * An overhead span a..b (inclusive column numbers) with its label cell; width and until are
 * recomputed on each paint.
 */
class OverHead
{
int             a, b;
Cella           c = new Cella(lw.lb, null);
int             width, until;
}
/*
 * XCOL:COLORE RGB COME NEL NORMALE OPERATORE
 * SE FG DELLA COLONNA E' NEGATIVO VUOL DIRE COLONNA
 */
class Colonna implements Runnable
{
/**
 * A column: head is the header cell, and tipo is the template that data cells inherit. The select
 * flag array is shared by reference with the header and with each row's cells through inhsele.
 */
LGrid           grid;
Cella           head, tipo;
OverHead        over = null;
boolean         hidden = false;
boolean[]       select = new boolean[1];

    /**
     * aSize, when given, becomes this header's height array, shared with column 0.
     */
    public Colonna(LGrid ag, int[] aSize, OverHead aOver) 
    { 
        grid = ag;
        over = aOver;
        head = new Cella(lw.lb, null);
        head.width[0] = ag.cellsize[0];
        if (aSize != null) head.height = aSize;
        else head.height[0] = ag.headsize[1];
        head.color = ag.headcolor;
        head.bordim[0] = ag.bordim[0];
        tipo = new Cella(lw.lb, null);
        tipo.color = ag.lw.color;
        // The template reads selcolor when the column is built, so SELECTIONCOLOR must be parsed
        // before the first column is created.
        tipo.selcolor = selcolor;
        tipo.ctrl[0] = 0;
        tipo.align[0] = 4;
        tipo.bordim[0] = ag.bordim[0];
        head.inhsele.addElement(select);
        tipo.inhsele.addElement(select);
    }

int             times;
int             inter;
Thread          t = null;
/**
 * Ignored while a blink is running; the thread flips select twice per count, so it ends as it
 * began.
 */
public void Blink(int aHowmany, int aHowms)
{
    if (t != null) return;
    times = aHowmany;
    inter = aHowms;
    t = new Thread(this);
    t.start();
}
public void run() {
    for(int ichk = 0; ichk < (times << 1); ichk ++) {
        try {
            select[0] = !select[0];
            grid.RepaintMe();
            Thread.sleep(inter);
        } catch (Exception e) {}
    }
    t = null;
}
}
/**
 * A display row: head is the row-header cell and dati the data cells, with dati[k] showing column
 * k+1. It also resolves $n$ for formulas.
 */
class Riga implements Runnable, VarSolver
{
Cella           head;
Cella[]         dati = null;
LGrid           grid;
boolean[]       select = new boolean[1];

public Riga(LGrid aBase)
{
    grid = aBase;
    head = new Cella(lw.lb, null);
    head.width[0] = grid.headsize[0];
    head.height[0] = grid.cellsize[1];
    head.bordim[0] = grid.bordim[0];
    head.color = grid.headcolor;
    head.inhsele.addElement(select);
}
/**
 * Rebuilds the cells when asked, or when the field count differs, and returns true; otherwise only
 * the values change, and false tells Array2Riga to keep the cell setup.
 */
public boolean setData(String[] aVal, boolean reAll)
{
    if (reAll || (dati.length != aVal.length)) {
        dati = new Cella[aVal.length];
        for (int kk = 0; kk < aVal.length; kk++) {
            dati[kk] = new Cella(lw.lb, grid);
            dati[kk].setValue(aVal[kk]);
            dati[kk].inhsele.addElement(select);
        }
        return (true);
    }
    for (int kk = 0; kk < aVal.length; kk++) dati[kk].setValue(aVal[kk]);
    return (false);
}
/**
 * Gives each cell its own colour array; a null slot keeps the cell's current colour.
 */
public void setColor(Color[] kc)
{
    for (int kk = 0; kk < dati.length; kk++) {
    Color[]     nc = new Color[3];
        nc[0] = kc[0] == null ? dati[kk].color[0] : kc[0];
        nc[1] = kc[1] == null ? dati[kk].color[1] : kc[1];
        nc[2] = kc[2] == null ? dati[kk].color[2] : kc[2];
        dati[kk].color = nc;
    }
}

int             times;
int             inter;
Thread          t = null;
public void Blink(int aHowmany, int aHowms)
{
    if (t != null) return;
    times = aHowmany;
    inter = aHowms;
    t = new Thread(this);
    t.start();
}
public void run() {
    for(int ichk = 0; ichk < (times << 1); ichk ++) {
        try {
            select[0] = !select[0];
            grid.RepaintMe();
            Thread.sleep(inter);
        } catch (Exception e) {}
    }
    t = null;
}
/*
 * VARSOLVER
 */
public String getValue(String aStr)
{
    // Resolves "$n$" to the row header (0) or to column n; anything else, or a bad index, comes
    // back unchanged.
    if (!aStr.startsWith("$") || !aStr.endsWith("$")) return (aStr);
    try {
    int ti = Integer.parseInt(aStr.substring(1, aStr.length() - 1));
        if (ti == 0) return (head.value);
        return (dati[ti - 1].value);
    } catch (Exception e) {}
    return (aStr);
}
}
/**
 * Delays RecalcSize after a burst. The first request starts a thread that sleeps 50 ms per count.
 * Later requests made while it waits raise the count up to 16, and since the loop rereads the
 * count, each one extends the wait, to about 800 ms at most.
 */
class DelayedRecalcSize implements Runnable
{
int             many = 1;
LGrid           lgrid = null;
Thread          t = null;
public DelayedRecalcSize(LGrid aGrid)
{
    lgrid = aGrid;
}
public void EnqueueRequest()
{
    synchronized (this) {
        if (t == null) {
            many = 1;    t = new Thread(this);
            t.start();
        } else {
            if (many < 16) many ++;
        }
    }
}
public void run()
{
    try {
        for (int kk = 0; kk < many; kk++) Thread.sleep(50);
    } catch (Exception e) {}
    // RecalcSize runs under the same lock as EnqueueRequest, so a request that arrives meanwhile
    // waits and, once t is cleared, starts a new delayed run.
    synchronized (this) {
        lgrid.RecalcSize();
        t = null;
    }
}
}
}
