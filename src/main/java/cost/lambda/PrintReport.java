/*
 * Prints a report of result rows on an AWT print job, driven by commands written into a "manage"
 * LT table. ParseParam gathers settings into scalar fields and into per-section vectors of
 * "KEY&value" strings (head, foot, body, page, table). Init then resolves the manage and result
 * sources and subscribes to the manage table, so ParseParam calls must come before Init and Init
 * before any START. update reads the command in cell (1,1) and starts, stops, suspends or resumes
 * a worker thread running run(). run copies the result rows, opens the job, sizes the page bands,
 * builds a TablePrint and draws header, a slice of rows and footer per page, writing the current
 * page, page count and state into rows 2, 3 and 4 of column 1.
 */
package cost.lambda;

import cost.util.Formula;
import cost.util.Record;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The print state (pg, pjob, maxh, maxw, margins, timeStamp) lives in instance fields, so the
 * drawing helpers only work while run() holds a page graphics; update keeps two runs from
 * overlapping by ignoring START while the thread is alive.
 */
public class PrintReport implements Observer, Runnable {
  /**
   * Passed as-is to PageAttributes.setOrientationRequested(int), whose int form accepts 3 for
   * portrait and 4 for landscape.
   */
  public final static int ORIENT_PORT = 3;
  public final static int ORIENT_LAND = 4;

  /**
   * SEP1 joins a section key to its value ("SIZE&80"), SEP2 splits attribute lists, SEP3 splits a
   * column position from its attributes and numbers job names, SEP4 splits "r,g,b" and
   * "name,style,size", SEP5 splits enum and substitution entries, SEP6 ends attribute names
   * ("X:10") and SEP7 splits a substitution key from its value.
   */
  public final static String SEP1 = "&";
  public final static String SEP2 = ";";
  public final static String SEP3 = "#";
  public final static String SEP4 = ",";
  public final static String SEP5 = "$";
  public final static String SEP6 = ":";
  public final static String SEP7 = "=";
  /**
   * Printed in place of a missing column title or a field the record does not have.
   */
  public final static String SVALNULL = "<--->";

  /**
   * Written back into the command cell once a command is read, so a later notification that still
   * sees the cell finds "-" and returns.
   */
  public static String voidcmd = "-";

  //riferimento alla classe global
  public Global g = null;
  /**
   * Passed to every LTparse and GetDynamicString call, and supplies the frame the print job needs.
   */
  public LBase lb = null;

  //attributi
  public String editid=null;

  /**
   * Observables this object is registered on; Kill walks it to unregister from each.
   */
  Vector observed = null;
  //attributi di base
  public String name="";
  /**
   * Raw source specs set by ParseParam; Init turns them into man_lt and res_lt.
   */
  public String man_src=null;
  public LT_interface man_lt=null;
  public String res_src=null;
  public LT_interface res_lt=null;
  private Thread pt = null;
  /**
   * Every pageblock-th page the current job is ended and a new one opened; the value must be
   * positive, since run takes the page number modulo it.
   */
  private int pageblock = 1000;

  /**
   * Each entry is the parameter name with its section prefix removed, SEP1, then the value, in the
   * order ParseParam received them.
   */
  private Vector exePage = null;
  private Vector exeHead = null;
  private Vector exeFoot = null;
  private Vector exeBody = null;
  private Vector exeTable = null;

  //variabili per la stampa
  Frame pframe;
  /**
   * Shared with the drawing helpers for the length of one run; pg is replaced for each page.
   */
  PrintJob pjob;
  Dimension dim;
  Graphics pg;
  int orient = 0;
  int resolu = 0;
  /**
   * Page height and width reported by the print job; every band position is computed from them.
   */
  private int maxh;
  private int maxw;

  /**
   * Page band sizes in page units; h_body is derived from the others in setSize.
   */
  private int h_mrg_up;
  private int h_mrg_down;
  private int w_mrg_left;
  private int w_mrg_right;
  private int h_head;
  private int h_foot;
  private int h_body;

  /**
   * Filled on the first DATE entry of a run and cleared at its end, so every page of one report
   * shows the same time.
   */
  private String timeStamp;
  /**
   * Page defaults; the fill colour starts as the same Color object as the background until a
   * PAGE-FILLCOLOR entry replaces it.
   */
  private Color foreColorPage = null;
  private Color backColorPage = null;
  private Color fillColorPage = null;
  private Font fontPage = null;

  /**
   * Built in run only when TABLE- entries exist; printBody skips the table while it is null.
   */
  private TablePrint table = null;

  //inner class per la tabella
  private class TablePrint {
    /**
     * One column: width in page units, optional value mapping (senum by index, subst by lookup),
     * strip and reform handed to Cella.GetReformatString, and colours where backColor fills the
     * cell, foreColor draws its border and fontColor draws its text; the fields ending in T apply
     * to the title row.
     */
    private class Colonna {
      public String name;
      public int size;
      public Hashtable subst = null;
      public String[] senum = null;
      public String[] strip = null;
      public String reform = null;
      public boolean visible;
      public Color backColor = null;
      public Color foreColor = null;
      public Color fontColor = null;
      public Font font = null;
      public Color backColorT = null;
      public Color foreColorT = null;
      public Color fontColorT = null;
      public Font fontT = null;

      /**
       * Columns start visible, with size 0 and no name, so a column without SIZE takes no width.
       */
      public Colonna(Color backColor, Color foreColor, Color fontColor,
                     Font font, Color backColorT, Color foreColorT,
                     Color fontColorT, Font fontT) {
        this.visible = true;
        this.size = 0;
        this.name = null;
        this.backColor = backColor;
        this.foreColor = foreColor;
        this.fontColor = fontColor;
        this.font = font;
        this.backColorT = backColorT;
        this.foreColorT = foreColorT;
        this.fontColorT = fontColorT;
        this.fontT = fontT;
      }
    } //fine class colonna

    private Vector exeTable = null;
    private Vector column = null;
    private Color tableBackColor = null;
    private Color tableForeColor = null;
    private Color tableFontColor = null;
    private Font tableFont = null;
    private Color tableBackColorT = null;
    private Color tableForeColorT = null;
    private Color tableFontColorT = null;
    private Font tableFontT = null;
    private Vector result = null;
    /**
     * x and y offset the table inside the body band, height bounds the table, h_row is one row's
     * height, and width is rebuilt by printTable as the total width of the visible columns.
     */
    public int x,y,height,h_row,width;

    /**
     * The text colour starts equal to the fore colour; after parsing, each title attribute still
     * unset falls back to its data counterpart.
     */
    public TablePrint(Vector exeTable, Vector result, Font tableFont,
                      Color tableForeColor, Color tableBackColor) {
      this.result = result;
      this.column = new Vector();
      this.exeTable = exeTable;
      this.tableFont = tableFont;
      this.tableBackColor = tableBackColor;
      this.tableForeColor = tableForeColor;
      this.tableFontColor = tableForeColor;
      settingFromVector();
      if (tableBackColorT == null) tableBackColorT = this.tableBackColor;
      if (tableForeColorT == null) tableForeColorT = this.tableForeColor;
      if (tableFontColorT == null) tableFontColorT = this.tableFontColor;
      if (tableFontT == null) tableFontT = this.tableFont;
    }

    /**
     * Entries are "SETTING&attr;attr..." or "COLUMN&pos#attr;attr..."; an exception stops the
     * remaining entries but keeps what was parsed so far, and the position defaults are only set
     * when exeTable is non-null.
     */
    private void settingFromVector() {
      try {
        if (exeTable == null) return;

        x = 0;
        y = 20;
        height = 300;
        h_row = 20;
        StringTokenizer st = null;

        for(int i=0; i<exeTable.size(); i++) {
          String el = (String)exeTable.get(i);

          if(el.startsWith("SETTING"+SEP1)) {
            // Skips the 8 characters of "SETTING&".
            el = el.substring(8, el.length());
            st = new StringTokenizer(el, SEP2);
            while(st.countTokens() > 0) {
              el = st.nextToken().trim();
              // X, Y, SIZE and ROW are tested with separate ifs rather than in the else-if chain;
              // "X:10" becomes "10" after dropping two characters.
              if (el.startsWith("X"+SEP6)) {
                el = el.substring(2, el.length());
                x = Integer.parseInt(el);
              }
              if (el.startsWith("Y"+SEP6)) {
                el = el.substring(2, el.length());
                y = Integer.parseInt(el);
              }
              if (el.startsWith("SIZE"+SEP6)) {
                el = el.substring(5, el.length());
                height = Integer.parseInt(el);
              }
              if (el.startsWith("ROW"+SEP6)) {
                el = el.substring(4, el.length());
                h_row = Integer.parseInt(el);
              }
              // A base font or colour also seeds the title variant only while that is unset, so an
              // explicit title value wins whichever order the two tokens appear in.
              if (el.startsWith("FONT"+SEP6)) {
                el = el.substring(5, el.length());
                tableFont = fontFromString(el, SEP4);
                if (tableFontT == null) tableFontT = tableFont;
              }
              else if (el.startsWith("FORECOLOR"+SEP6)) {
                el = el.substring(10, el.length());
                tableForeColor = colorFromString(el, SEP4);
                if (tableForeColorT == null) tableForeColorT = tableForeColor;
              }
              else if (el.startsWith("BACKCOLOR"+SEP6)) {
                el = el.substring(10, el.length());
                tableBackColor = colorFromString(el, SEP4);
                if (tableBackColorT == null) tableBackColorT = tableBackColor;
              }
              else if (el.startsWith("FONTCOLOR"+SEP6)) {
                el = el.substring(10, el.length());
                tableFontColor = colorFromString(el, SEP4);
                if (tableFontColorT == null) tableFontColorT = tableFontColor;
              }
              else if (el.startsWith("FONTTITLE"+SEP6)) {
                el = el.substring(10, el.length());
                tableFontT = fontFromString(el, SEP4);
              }
              else if (el.startsWith("FORECOLORTITLE"+SEP6)) {
                el = el.substring(15, el.length());
                tableForeColorT = colorFromString(el, SEP4);
              }
              else if (el.startsWith("BACKCOLORTITLE"+SEP6)) {
                el = el.substring(15, el.length());
                tableBackColorT = colorFromString(el, SEP4);
              }
              else if (el.startsWith("FONTCOLORTITLE"+SEP6)) {
                el = el.substring(15, el.length());
                tableFontColorT = colorFromString(el, SEP4);
              }
            }       
          }
          else if (el.startsWith("COLUMN"+SEP1)) {
            el = el.substring(7);
            int j = el.indexOf(SEP3);
            if (j <= 0) continue;
            int pos = Integer.parseInt(el.substring(0,j));
            // The column copies the table settings parsed so far, so SETTING entries only affect
            // COLUMN entries that come after them.
            Colonna co = new Colonna(tableBackColor, tableForeColor, tableFontColor, tableFont,
                                     tableBackColorT != null ? tableBackColorT : tableBackColor,
                                     tableForeColorT != null ? tableForeColorT : tableForeColor,
                                     tableFontColorT != null ? tableFontColorT : tableFontColor,
                                     tableFontT != null ? tableFontT : tableFont);
            el = el.substring(j+1);
            st = new StringTokenizer(el, SEP2);
            while(st.hasMoreTokens()) {
              el = st.nextToken().trim();

              if (el.startsWith("NAME"+SEP6)) {
                el = el.substring(5);
                co.name = el;
              }
              else if (el.startsWith("SIZE"+SEP6)) {
                el = el.substring(5);
                co.size = Integer.parseInt(el);
              }
              else if (el.startsWith("HIDE")) {
                co.visible = false;
              }
              else if (el.startsWith("ENUM"+SEP6)) {
                el = el.substring(5);
                //cerco nella lista le eventuali versioni dell'enumerativo
                StringTokenizer st2 = new StringTokenizer(el, SEP5);
                int k = 0;
                co.senum = new String[st2.countTokens()];
                while(st2.countTokens() > 0) {
                  co.senum[k++] = st2.nextToken();
                }
              }
              else if (el.startsWith("SUBST"+SEP6)) {
                el = el.substring(6);
                int coord[] = new int[2];
                co.subst = new Hashtable();
                LT_interface lt = LBase.g.LTparse(lb, el, coord);
                if (lt == null) {
                  StringTokenizer st2 = new StringTokenizer(el, SEP5);
                  while(st2.hasMoreTokens()) {
                    el = st2.nextToken().trim();
                    int j2 = el.indexOf(SEP7);
                    if (j2 < 0) continue;
                    co.subst.put(el.substring(0,j2),el.substring(j2+1));
                  }
                }
                else {
                  // The LT table is locked while its rows are read.
                  lt.Lock();
                  for(int row=1; row<lt.getRowCount(); row++) {
                    String sorg = lt.getValueRowCol(row,coord[0]);
                    String sdst = lt.getValueRowCol(row,coord[0]+1);
                    co.subst.put(sorg,sdst);
                  }
                  lt.UnLock();
                }
              }
              else if (el.startsWith("STRIP"+SEP6)) {
                if (co.strip == null) {
                  co.strip = new String[1];
                }
                else {
                  String[] strip = new String[co.strip.length+1];
                  for(int i2=0; i2<co.strip.length; i2++) {
                    strip[i2] = co.strip[i2];
                  }
                  co.strip = strip;
                }
                co.strip[co.strip.length-1] = el.substring(6);
              }
              else if (el.startsWith("REFORM"+SEP6)) {
                co.reform = el.substring(7);
              }
              else if (el.startsWith("FONT"+SEP6)) {
                el = el.substring(5);
                co.font = fontFromString(el, SEP4);
              }
              else if (el.startsWith("FORECOLOR"+SEP6)) {
                el = el.substring(10);
                co.foreColor = colorFromString(el, SEP4);
              }
              else if (el.startsWith("BACKCOLOR"+SEP6)) {
                el = el.substring(10);
                co.backColor = colorFromString(el, SEP4);
              }
              else if (el.startsWith("FONTCOLOR"+SEP6)) {
                el = el.substring(10);
                co.fontColor = colorFromString(el, SEP4);
              }
              else if (el.startsWith("FONTTITLE"+SEP6)) {
                el = el.substring(10);
                co.fontT = fontFromString(el, SEP4);
              }
              else if (el.startsWith("FORECOLORTITLE"+SEP6)) {
                el = el.substring(15);
                co.foreColorT = colorFromString(el, SEP4);
              }
              else if (el.startsWith("BACKCOLORTITLE"+SEP6)) {
                el = el.substring(15,el.length());
                co.backColorT = colorFromString(el, SEP4);
              }
              else if (el.startsWith("FONTCOLORTITLE"+SEP6)) {
                el = el.substring(15);
                co.fontColorT = colorFromString(el, SEP4);
              }
            }
            // Vector.add(int, Object) inserts at pos and shifts later columns, and throws when pos
            // exceeds the current count, which ends parsing through the catch; printTable reads
            // record field j for column j, so a column's final position is also its field index.
            column.add(pos,co);
          }
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    } //fine settingFromVector

    /**
     * left is the number of records already printed and right the end of the slice; the first
     * pass, at i equal to left-1, draws the title row, so printTable(12, 24, ...) draws titles and
     * then records 12 to 23.
     */
    public void printTable(int left, int right, int x,int y, Graphics g) {
      try {
        if (column == null) return;
        if (result == null) return;
        // Clamps the slice so the last page stops at the final record.
        if (right >= result.size()) right = result.size();

        int col_coun = column.size();
        int pos_left = x + this.x;
        int pos_top = y + this.y;

        Color backColor = null;
        Color foreColor = null;
        Color bordColor = null;
        Font cellFont = null;

        // pos_top moves down one row per pass, starting from the title row.
        for (int i=left-1; i<right; i++) {
          int pos_left_tmp = pos_left;
          width = 0;

          for(int j=0; j<col_coun; j++) {
            Colonna co = (Colonna)column.get(j);
            if (!co.visible) continue;

            String dato = "";
            // The title pass uses the column's T colours and font instead of reading a record.
            if (i == (left-1)) {
              if (co.name == null) dato = SVALNULL;
              else dato = co.name;
              backColor = co.backColorT;
              foreColor = co.foreColorT;
              bordColor = co.fontColorT;
              cellFont = co.fontT;
            }
            else {
              Record r = (Record)result.get(i);
              // A record with fewer fields than the column index prints the placeholder.
              if (j >= r.fieldValues.length) dato = SVALNULL;
              else {
                // An enum column needs integer text; values at or past the list length print as
                // stored, and enum takes precedence when a substitution map is also set.
                if (co.senum != null) {
                  //cerco il dato come enumerativo
                  int dnum = Integer.parseInt(r.fieldValues[j].trim());
                  if (dnum < co.senum.length) {
                    dato = co.senum[dnum];
                  }
                  else {
                    dato = r.fieldValues[j].trim();
                  }
                }
                else if (co.subst != null) {
                  //cerco il dato come chiave sostitutiva
                  dato = r.fieldValues[j].trim();
                  // Keys without a substitution print unchanged.
                  String val = (String)co.subst.get(dato);
                  if (val != null) dato = val;
                }
                else {
                  //nessun problema
                  dato = r.fieldValues[j].trim();
                }

                //applico eventuali strip e reformat
                dato = Cella.GetReformatString(dato, co.reform, co.strip);
              }

              backColor = co.backColor;
              foreColor = co.foreColor;
              bordColor = co.fontColor;
              cellFont = co.font;
            }

            // Each cell is filled with its background, outlined with its fore colour, then its
            // text is drawn in its font colour.
            g.setColor(backColor);
            g.fillRect(pos_left_tmp, pos_top, co.size, h_row);

            g.setColor(foreColor);
            g.drawRect(pos_left_tmp, pos_top, co.size, h_row);

            g.setColor(bordColor);
            g.setFont(cellFont);

            //centratura verticale del testo
            int base_info = 0;
            base_info = g.getFont().getSize();
            // Puts the baseline half the free height above the row bottom: with h_row 20 and a
            // 10-point font, 20 - (10 >> 1) gives 15.
            base_info = h_row - ((h_row - base_info) >> 1);

            // Text starts 2 units inside the cell's left edge.
            g.drawString(dato, pos_left_tmp+2, pos_top+base_info);

            pos_left_tmp += co.size;
            // width is reset per row, and since visibility is per column every row yields the same
            // total, which printBody uses to blank the area right of the table.
            width += co.size;
          }
          pos_top += h_row;
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    } //fine table

  } //fine inner class table

  /**costruttore
   */
  public PrintReport(String name, LBase lb, Global g) {
    // Sets the default page bands, black on white and a 10-point Arial; run replaces them with any
    // PAGE- and SIZE entries.
    this.name = name;
    this.lb = lb;
    this.g = g;
    exeHead = new Vector();
    exeFoot = new Vector();
    exeBody = new Vector();
    exePage = new Vector();
    exeTable = new Vector();
    //settaggi iniziali di default
    h_mrg_up = 32;
    h_mrg_down = 29;
    w_mrg_left = 28;
    w_mrg_right = 30;
    h_head = 80;
    h_foot = 32;
    foreColorPage = new Color(0,0,0);
    backColorPage = new Color(255,255,255);
    fillColorPage = backColorPage;
    fontPage = new Font("Arial", Font.PLAIN, 10);
  }

  /**parse del parametro
   */
  public boolean ParseParam(String pname,String value) {
    // Returns false for names it does not handle, so the caller can tell an unknown parameter
    // apart.
    if (pname.equals("MANAGE")) {
      man_src=value;
    }
    else if (pname.equals("RESULT")) {
      res_src=value;
    }
    else if (pname.equals("ORIENTATION")) {
      // Values other than LAND and PORT leave orient unchanged; 0 means no orientation is
      // requested.
      if      (value.equals("LAND")) orient = ORIENT_LAND;
      else if (value.equals("PORT")) orient = ORIENT_PORT;
    }
    else if (pname.equals("RESOLUTION")) {
      // A non-numeric resolution resets to 0, which run treats as unset; a bad PAGEBLOCK keeps the
      // previous value.
      try { resolu = Integer.parseInt(value); }
      catch(Exception e) { resolu = 0; }
    }
    else if (pname.equals("PAGEBLOCK")) {
      try { pageblock = Integer.parseInt(value); }
      catch(Exception e) { }
    }
    else if (pname.startsWith("HEAD-")) {
      // "HEAD-SIZE" with value "80" is stored as "SIZE&80" in exeHead.
      value = pname.substring(5, pname.length())+SEP1+value;
      exeHead.add(value);
    }
    else if (pname.startsWith("FOOT-")) {
      value = pname.substring(5, pname.length())+SEP1+value;
      exeFoot.add(value);
    }
    else if (pname.startsWith("BODY-")) {
      value = pname.substring(5, pname.length())+SEP1+value;
      exeBody.add(value);
    }
    else if (pname.startsWith("PAGE-") && !pname.equals("PAGE-MARGINE")) {
      value = pname.substring(5, pname.length())+SEP1+value;
      exePage.add(value);
    }
    else if (pname.startsWith("TABLE-")) {
      value = pname.substring(6, pname.length())+SEP1+value;
      exeTable.add(value);
    }
    else if (pname.equals("PAGE-MARGINE")) {
      //controllo la lista dei parametri
      StringTokenizer st = new StringTokenizer(value,SEP2);
      // "UP:40;LEFT:20" sets the top and left margins; a non-numeric margin is not caught here and
      // propagates to the caller.
      while(st.countTokens()>0) {
        value = st.nextToken();
        if (value.startsWith("UP"+SEP6)) {
          h_mrg_up = Integer.parseInt(value.substring(3,value.length()));
        }
        else if (value.startsWith("DOWN"+SEP6)) {
          h_mrg_down = Integer.parseInt(value.substring(5,value.length()));
        }
        else if (value.startsWith("LEFT"+SEP6)) {
          w_mrg_left = Integer.parseInt(value.substring(5,value.length()));
        }
        else if (value.startsWith("RIGHT"+SEP6)) {
          w_mrg_right = Integer.parseInt(value.substring(6,value.length()));
        }
      }
    }
    else {
      return false;
    }
    //fine
    return true;
  }

  /**init
   */
  public void Init() {
    //filtro base
    int coord[] = new int[2];
    // The manage table is locked while this object subscribes to its observable.
    if (man_src!=null) {
      man_lt=g.LTparse(lb, man_src, coord);
      if (man_lt!=null) {
        man_lt.Lock();
        //aggiungo al vettore degli osservati
        ObsLinkTo(man_lt.getObservable());
        man_lt.UnLock();
      }
    }
    //risultato
    if (res_src!=null) {
      // The result table is only resolved here; its rows are copied when a print starts.
      res_lt=g.LTparse(lb, res_src, coord);
    }
    //setting iniziale
    if (man_lt!=null) man_lt.setValueRowCol(4,1,"WAITING");
  }

  /**gestione osservati
   **/
  public void ObsLinkTo(Observable o) {
    if (observed==null) {
      observed=new Vector();
    }
    observed.addElement(o);
    o.addObserver(this);
  }

  /**
   * After Kill no further commands reach update, so STOP ends the report for good.
   */
  public void Kill() {
    if (observed==null) return;
    for(int i=0; i<observed.size(); i++) {
      Observable o = (Observable)observed.elementAt(i);
      o.deleteObserver(this);
    }
    observed.removeAllElements();
    observed = null;
  }

  /**update da parte di un osservato
   */
  public void update(Observable o, Object arg) {
    // The observable is cast to LT_interface, so only LT observables may be linked.
    LT_interface lt = (LT_interface) o;

    String value = lt.getValueRowCol(1,1);
    //evito di prenderlo 2 volte
    if (value.equals(voidcmd)) return;
    lt.setValueRowCol(1,1,voidcmd);

    if (value.equals("START")) {
      // A START while a print is still running is ignored.
      if (pt != null && pt.isAlive()) return;
      pt = new Thread(this);
      pt.start();
    }
    else if (value.equals("STOP")) {
      if (pt!=null) pt.stop();
      Kill();
      man_lt.setValueRowCol(4,1,"STOP");
    }
    else if (value.equals("SUSPEND")) {
      // SUSPEND is only honoured while the state cell reads PRINTING, and RESUME only while it
      // reads SUSPEND.
      if (man_lt.getValueRowCol(4,1).equals("PRINTING")) {
        pt.suspend();
        man_lt.setValueRowCol(4,1,"SUSPEND");
      }
    }
    else if (value.equals("RESUME")) {
      if (man_lt.getValueRowCol(4,1).equals("SUSPEND")) {
        pt.resume();
        man_lt.setValueRowCol(4,1,"PRINTING");
      }
    }
  }

  /**attivazione esecuzione stampa
   */
  public void run() {
    // Without a result table the run returns and leaves the state cell as it was.
    if (res_lt==null) return;

    try {
      //prendo il risultato iniziale dalla filtro
      Vector result = new Vector();
      // Rows from 1 on are copied under lock, so the print works on a snapshot that later edits of
      // the result table do not change.
      res_lt.Lock();
      int rows = res_lt.getRowCount();
      for(int i=1; i<rows; i++) {
        result.addElement(res_lt.getRecord(i));
      }
      res_lt.UnLock();

      //printing
      man_lt.setValueRowCol(4,1,"PRINTING");
      // Toolkit.getPrintJob needs a parent frame; the finally block disposes it.
      pframe = lb.CreateFakeFrame();
      JobAttributes jattr = new JobAttributes();
      // No print dialog is shown, so the job goes to the default printer.
      jattr.setDialog(JobAttributes.DialogType.NONE);

      //impostazioni della pagina
      PageAttributes pattr = new PageAttributes();
      if (orient > 0)
        pattr.setOrientationRequested(orient);
      if (resolu > 0)
        pattr.setPrinterResolution(resolu);
      pattr.setPrintQuality(3);
      pattr.setColor(PageAttributes.ColorType.MONOCHROME);
      int pcounter = 0;
      // The first job is named "Lambda_PRT#0" and each reopened job takes the next number.
      pjob = pframe.getToolkit().getPrintJob(pframe,"Lambda_PRT"+
                                             SEP3+(pcounter++), jattr, pattr);

      if (pjob != null) {
        //dimensioni da prendere dalle attuali di stampa e da assegnare alla pagina
        dim = pjob.getPageDimension();
        maxh = dim.height;
        maxw = dim.width;
        //impostazioni iniziali
        setSize();
        setPage();
        //stabilisco la tabella che mi permette di calcolare il numero delle pagine...
        //e le altre coordinate
        int fromRow=0,pageCounter,pcount,rec_num;
        if (exeTable.size()>0) {
          table = new TablePrint(exeTable,result,fontPage,foreColorPage,backColorPage);
          // Keeps the table inside the body band below its own y offset.
          if (table.height > (h_body - table.y)) {
            table.height = h_body - table.y;
          }
          //righe della tabella per pagina
          rec_num = (table.height - table.h_row);
          pcount = Math.max(1, rec_num/table.h_row);
          pageCounter = result.size()/pcount;
          if ((result.size()%pcount)!=0) pageCounter++;
        }
        else  {
          // Without a table one page of header, body and footer is printed, and pcount 0 makes
          // printBody draw nothing from the result.
          pageCounter = 1;
          pcount=0;
        }
        //scrivo la variabile num di pagine nel manage
        man_lt.setValueRowCol(3,1,Integer.toString(pageCounter));
        //ciclo sulle pagine
        for(int z=1; z<=pageCounter; z++) {
          // With pageblock 1000, pages 1000, 2000 and so on each start a new job.
          if ((z%pageblock)==0) {
            //ogni pageblock pagine chiudo il job e ne apro uno nuovo
            pjob.end();
            pjob = pframe.getToolkit().getPrintJob(pframe,"Lambda_PRT"+
                                                   SEP3+(pcounter++), jattr, pattr);
          }

          pg = pjob.getGraphics();
          // A page with no graphics is skipped, but the loop goes on to the next.
          if (pg != null) {
            //inizializzo la pagina...
            pg.setColor(foreColorPage);
            pg.setFont(fontPage);
            //stampo gli elementi fissi (header, footer e body)
            printHeader();
            //metto al giusto numero di pagina il manage
            man_lt.setValueRowCol(2,1,Integer.toString(z));
            // Java evaluates arguments left to right, so the first gets the old fromRow and the
            // second the advanced one: with pcount 14, page 1 prints (0, 14) and page 2 prints
            // (14, 28).
            printBody(fromRow,fromRow+=pcount);
            printFooter();
            pg.dispose();
          }
        }
        //ok stampato tutto
        pjob.end();
        pjob = null;
        timeStamp = null;
        man_lt.setValueRowCol(4,1,"END");
      }
    }
    catch(Exception e) {
      // Any exception marks the state STOP and ends a job already opened.
      e.printStackTrace();
      man_lt.setValueRowCol(4,1,"STOP");
      if (pjob != null) {
        pjob.end();
        pjob = null;
      }
    }
    finally {
      // Reached whether or not a print job was obtained, and however the run ends. A job cut by
      // STOP is not ended, so nothing of a stopped report is printed.
      if (pframe != null) {
        lb.DisposeFakeFrame();
        pframe = null;
      }
    }
  } //fine run...

  /**
   * Keys carry SEP1 because ParseParam joined the parameter name to its value: PAGE-FONT with
   * "Arial,1,12" arrives as "FONT&Arial,1,12"; a value that fails to parse leaves the field null.
   */
  private void setPage() {
    try {
      //ciclo di diverse fasi su una stessa vector (ky=valore di parsificabile)
      for(int i=0; i<exePage.size(); i++) {
        String el = (String)exePage.get(i);
        if (el.startsWith("FORECOLOR"+SEP1)) {
          el = el.substring(10,el.length());
          foreColorPage = colorFromString(el, SEP4);
        }
        else if (el.startsWith("FONT"+SEP1)) {
          el = el.substring(5,el.length());
          fontPage = fontFromString(el, SEP4);
        }
        else if (el.startsWith("BACKCOLOR"+SEP1)) {
          el = el.substring(10,el.length());
          backColorPage = colorFromString(el, SEP4);
        }
        else if (el.startsWith("FILLCOLOR"+SEP1)) {
          el = el.substring(10,el.length());
          fillColorPage = colorFromString(el, SEP4);
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void printHeader() {
    // Blanks the header band with the page background before its entries are drawn relative to the
    // top-left margin.
    clearArea(w_mrg_left,h_mrg_up,maxw,h_head);
    for(int i=0; i<exeHead.size(); i++) {
      String el = (String)exeHead.get(i);
      this.draw(w_mrg_left, h_mrg_up, el);
    }
  }

  private void printFooter() {
    // The footer band starts h_foot + h_mrg_down above the page bottom, and the blanking covers
    // the bottom margin too.
    clearArea(w_mrg_left, maxh-(h_foot+h_mrg_down),maxw,h_foot+h_mrg_down);
    for(int i=0; i<exeFoot.size(); i++) {
      String el = (String)exeFoot.get(i);
      this.draw(w_mrg_left, maxh-h_foot-h_mrg_down, el);
    }
  }

  private void printBody(int left, int right) {
    try {
      // The body band starts below the top margin and the header.
      clearArea(w_mrg_left,h_mrg_up+h_head,maxw,h_body);
      if(this.table != null) {
        table.printTable(left, right, w_mrg_left, h_mrg_up+h_head, pg);
        // Blanks everything right of the table's last column, so cell text running past the table
        // edge is erased before the body entries are drawn on top.
        clearArea(w_mrg_left+table.width+table.x+1,h_mrg_up+h_head,maxw,h_body);
      }
      for(int i=0; i<exeBody.size(); i++) {
        String el = (String)exeBody.get(i);
        this.draw(w_mrg_left, h_mrg_up+h_head, el);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the colour of the first SEP2-separated token that starts with res, or null when none
   * does or parsing fails.
   */
  public Color findColorFromString(String el, String res) {
    try {
      String elt = null;
      StringTokenizer st = new StringTokenizer(el,SEP2);
      while(st.countTokens()>0) {
        elt = st.nextToken();
        if (elt.startsWith(res)) {
          elt = elt.substring(res.length(),elt.length());
          return colorFromString(elt, SEP4);
        }
      }
      return null;
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same scan as findColorFromString, returning the font of the first matching token.
   */
  public Font findFontFromString(String el, String res) {
    try {
      String elt = null;
      StringTokenizer st = new StringTokenizer(el,SEP2);
      while(st.countTokens()>0) {
        elt = st.nextToken();
        if (elt.startsWith(res)) {
          elt = elt.substring(res.length(),elt.length());
          return fontFromString(elt, SEP4);
        }
      }
      return null;
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * "255,0,0" gives red; a missing or non-numeric part, or one outside 0 to 255, returns null.
   */
  public static Color colorFromString(String el, String rg) {
    try {
      StringTokenizer st = new StringTokenizer(el, rg);
      int r = Integer.parseInt(st.nextToken());
      int g = Integer.parseInt(st.nextToken());
      int b = Integer.parseInt(st.nextToken());
      return new Color(r,g,b);
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * "Arial,1,12" gives 12-point Arial with style 1, the value of Font.BOLD; the style is passed
   * through as a Font style int.
   */
  public static Font fontFromString(String el, String rg) {
    try {
      StringTokenizer st = new StringTokenizer(el, rg);
      String name = st.nextToken();
      int type = Integer.parseInt(st.nextToken());
      int size = Integer.parseInt(st.nextToken());
      return new Font(name,type,size);
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private void setSize() {
    try {
      // Scans from the end so the last SIZE entry wins, and removes it so printHeader does not try
      // to draw it; a later run keeps the height already set.
      for(int i=exeHead.size()-1; i>=0; i--) {
        String el = (String)exeHead.get(i);
        if (el.startsWith("SIZE"+SEP1)) {
          el = el.substring(5,el.length());
          h_head = Integer.parseInt(el);
          exeHead.remove(i);
          break;
        }
      }
      for(int i=exeFoot.size()-1; i>=0; i--) {
        String el = (String)exeFoot.get(i);
        if (el.startsWith("SIZE"+SEP1)) {
          el = el.substring(5,el.length());
          h_foot = Integer.parseInt(el);
          exeFoot.remove(i);
          break;
        }
      }
      //il body è tutto il resto della pagina
      h_body = maxh - (h_mrg_up+h_mrg_down+h_foot+h_head);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Entries read "KIND&x;y;..." with x and y relative to the section origin passed in; a parse
   * error skips only that entry.
   */
  private void draw(int x, int y, String el) {
    try {
      //parse della voce
      int f=el.indexOf(SEP1);
      if (f<0) return;
      String att=el.substring(f+1,el.length());

      StringTokenizer st = new StringTokenizer(att, SEP2);
      int x1=Integer.parseInt(st.nextToken());
      int y1=Integer.parseInt(st.nextToken());
      String data = null;
      boolean recharge = false;

      //IMMAGINE
      if (el.startsWith("IMAGE"+SEP1)) {
        // IMAGE entries name the image to load; a null image draws nothing.
        data = st.nextToken();
        Image im = g.LoadImage(data);
        if (im != null) {
          pg.drawImage(im, x+x1, y+y1, null);
        }
      }
      //STRINGA DINAMICA
      else if (el.startsWith("STRING"+SEP1)) {
        //parse del parametro
        data = st.nextToken();
        // The third token is a formula evaluated through Global.GetDynamicString, and its result
        // is what gets printed.
        Formula fo = new Formula(data);
        data = g.GetDynamicString(fo, lb, (LT_interface[][]) null, 0);
        //parametri per font e colore
        if (st.countTokens() > 0) {
          // Optional FORECOLOR and FONT tokens are applied to pg before the text is drawn.
          recharge = paramExtra(st);
        }
        pg.drawString(data, x1+x, y1+y);
      }
      //DATA CORRENTE
      else if (el.startsWith("DATE"+SEP1)) {
        if (timeStamp == null) {
          timeStamp = new Date().toLocaleString();
        }
        //parametri per font e colore
        if (st.countTokens() > 0) {
          recharge = paramExtra(st);
        }
        pg.drawString(timeStamp, x1+x, y1+y);
      }
      //LINEA
      else if (el.startsWith("LINE"+SEP1)) {
        // LINE draws from (x1,y1) to (x2,y2), both relative to the section origin.
        int x2 = Integer.parseInt(st.nextToken());
        int y2 = Integer.parseInt(st.nextToken());
        //parametri per colore
        if (st.countTokens() > 0) {
          recharge = paramExtra(st);
        }
        pg.drawLine(x+x1,y+y1,x+x2,y+y2);
      }
      //RETTANGOLO
      else if (el.startsWith("RECT"+SEP1)) {
        //dimensioni e altre possibili info
        int w = Integer.parseInt(st.nextToken());
        int h = Integer.parseInt(st.nextToken());
        //parametri per colori
        Color foreColor = null;
        Color backColor = null;
        Color fillColor = null;
        if (st.countTokens() > 0) {
          // The colours are searched in the whole entry rather than the remaining tokens, so their
          // order after the size does not matter.
          foreColor = findColorFromString(el, "FORECOLOR"+SEP6);
          backColor = findColorFromString(el, "BACKCOLOR"+SEP6);
          fillColor = findColorFromString(el, "FILLCOLOR"+SEP6);
        }
        //assegno se non settati
        if (foreColor == null) foreColor = foreColorPage;
        // The fill takes FILLCOLOR if given, else BACKCOLOR, else the page fill colour.
        if (fillColor == null) {
          if (backColor == null) fillColor = fillColorPage;
          else fillColor = backColor;
        }
        //disegno la figura
        pg.setColor(fillColor);
        pg.fillRect(x+x1, y+y1, w, h);
        pg.setColor(foreColor);
        pg.drawRect(x+x1, y+y1, w, h);
        recharge = true;
      }

      //ripristino il colore e il font di base
      if (recharge) {
        // Brings pg back to the page colour and font so the next entry starts from the page
        // defaults.
        pg.setColor(foreColorPage);
        pg.setFont(fontPage);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Consumes the remaining tokens, applying FORECOLOR and FONT to pg and ignoring others; it
   * returns true on an exception so the caller still restores the defaults.
   */
  private boolean paramExtra(StringTokenizer st) {
    try {
      boolean recharge = false;
      String el = null;
      while(st.countTokens() > 0) {
        el = st.nextToken();
        if (el.startsWith("FORECOLOR"+SEP6)) {
          el = el.substring(10,el.length());
          Color col = colorFromString(el, SEP4);
          pg.setColor(col);
          recharge = true;
        }
        else if (el.startsWith("FONT"+SEP6)) {
          el = el.substring(5,el.length());
          Font font = fontFromString(el, SEP4);
          pg.setFont(font);
          recharge = true;
        }
      }
      return recharge;
    }
    catch(Exception e) {
      e.printStackTrace();
      return true;
    }
  }

  /**
   * Fills the rectangle with the page background and then puts back the colour pg had, so callers
   * keep their current drawing colour.
   */
  private void clearArea(int x, int y, int w, int h) {
    try {
      Color c = pg.getColor();
      pg.setColor(backColorPage);
      pg.fillRect(x,y,w,h);
      pg.setColor(c);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

}
