package cost.lambda;

import cost.util.Record;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Virtual DataSource acting as a table<br>
* Uses data source links and produces data combining joining, conditions and sorting.
*/
public class LT_TAB extends Observable implements Observer, LT_interface {

   /** Global pointer (for system access) */
   public Global g;
   /** LBase pointer (for system access) */
   public LBase lb;
   /** Record name */
   public String name;
   /** REC contents (edit ID) */
   public String editid;

//- properties and internal stuff ---------------------------------------------------------

   /** AutoSet flag; true if table fields are not derived from inherited joined sources */
   private boolean autoset;
   /** Lock flag; locks internal synchronization*/
   private boolean lock;
   /** Freeform flag; true if table fields are not derived from SELECT */
   private boolean freeform;

   /** Field names */
   private String[] fieldNames;
   /** Field types */
   private LColType[] fieldTypes;

   /** Number of columns */
   private int numofcols;
   /** Number of rows */
   private int numofrows;

   /** Vector containing LT_interface objects that are observed; will disconnect in Kill() */
   Vector observed;

   /** Records Vector */
   private Vector records;

   /** Number of sort fields */
   private int numofsort;

   /** Joining Vector */
   private Vector cross;
   /** Conditioning Vector */
   private Vector where;
   /** Sorting Vector */
   private Vector order;
   /** Element last removed or changed; passed on to the where and sort stages */
   private int[] _vrec;

//- stuff used in setup phase ----------------------------------------------------------------

   /** Number of joining tables (1 or 2) */
   private int numofjoin;
   /** Joining settings temporarily stored in a vector<br>
   * Each element is a string containing source and field number
   */
   private Vector tempjoin;
   /** Where settings temporarily stored in a vector<br>
   * Each element is a string containing comparison, field, expression
   */
   private Vector tempwher;
   /** Sort settings temporarily stored in a comma-separated list */
   private String tempsort;
   /** Select settings temporarily stored in a comma-separated list */
   private String tempsele;

   /** LT_TAB pointers for multiple joining */
   private LT_interface[] jgridi;
   /** Original names of joined tabled */
   private String[] jtable;
   /** Data Size of each joined table */
   private int[] jdsize;
   /** Join field number for each join source */
   private int[] jfield;

   /** Select info - first array contains source number, second array field number within source */
   private int[] select;
   /** Sort field info, 4 ints per entry: join source, field, order (0= ascending, 1= descending)
   */
   private int[] sfield;

   /** Number of Where Conditions (fields checked) */
   private int numofwher;

   /** Original LT_interface pointers for each Where Field check */
   private LT_interface[] wlti;
   /** LT_interface info for each Where Field check (row is msb) */
   private int[] wlti_ndx;
   /** Where Value for each field check */
   private String[] wvalues;
   /** Names of original LT_interface sources for Where fields */
   private String[] wnames;

   /** Join source for each where field check (0 or 1) */
   private int[] wjoin;
   /** Field number for each where field check */
   private int[] wfield;
   /** Where Value comparison for each field check */
   private int[] wcomp;

   /** Constructor - sets name and LBase pointer */
   public LT_TAB(String name, LBase lb, Global g) {
      // The cross Vector exists from construction because Init may make where and order share it
      // instead of getting their own Vectors.
      this.name = name; this.lb = lb; this.g = g;

      lock = false; editid = null;

      freeform = false; autoset = false;

      numofcols = 0; numofrows = 0;

      observed = null;

      records = null; 
      numofsort = 0;
      cross = new Vector(); where = null; order = null;
      _vrec = null;

      tempjoin = null; tempwher = null; tempsort = null; tempsele = null;

      jgridi = null; jtable = null; jfield = null; jdsize = null; 
      select = null; sfield = null;

      numofwher = 0; wlti = null; wlti_ndx= null; wvalues=null; wnames=null; wjoin=null; wfield=null; wcomp=null;
   }

   /** No Flush Method */
   public void Flush() {    }

   /** Parses a configuration String and sets parameters */
   public boolean ParseParam(String key, String value) {

      // JOIN and WHERE entries add up across calls; a repeated SORT or SELECT replaces the earlier
      // value.
      if ( key.equals("JOIN") ) {  // join definition
  
         if ( tempjoin == null ) tempjoin = new Vector();
         tempjoin.addElement(value);
         
      } else if ( key.equals("WHERE") ) {  // where definition

         if ( tempwher == null ) tempwher = new Vector();
         tempwher.addElement(value);

      } else if ( key.equals("SORT") ) {  // sort definition

         tempsort = value;

      } else if ( key.equals("SELECT") ) {  // select definition
   
         tempsele = value;

      } else if ( key.equals("AUTOSET") ) {  // temporary REC record setting (fixed record)

         StringTokenizer rst; int nt,cc;

         // An AUTOSET table skips Init's join, where, sort and select handling and serves its REC
         // rows directly.
         autoset = true;
         records = new Vector();

         // Field names are separated by ';'; "$NULL$" stands for an empty name, so "a;$NULL$;c"
         // gives three columns named "a", "" and "c".
         rst = new StringTokenizer(value,";"); nt = rst.countTokens();

         numofcols = nt;
         fieldNames = new String[numofcols];
         fieldTypes = new LColType[numofcols];

         cc = 0;
         for(int i=0;i<nt;i++) {
            fieldNames[cc] = rst.nextToken(); 
            if ( fieldNames[cc].equals("$NULL$") ) fieldNames[cc] = "";  // translate "null"
            cc++;
         }

      } else if ( key.equals("REC") ) {  //  temporary REC record

         StringTokenizer rst; int nt;
         Record tempr;

         // records is created only by AUTOSET, so a REC entry must come after it. Each REC line
         // adds one data row with its ';'-separated values, using the same "$NULL$" rule.
         rst = new StringTokenizer(value,";"); nt = rst.countTokens();
         tempr = new Record(nt);
         tempr.tagName = this.name;

         for(int i=0;i<tempr.fieldValues.length;i++) {
            tempr.fieldValues[i] = rst.nextToken();
            if ( tempr.fieldValues[i].equals("$NULL$") ) tempr.fieldValues[i] = ""; //translate "null"
         }
         records.addElement(tempr);

         numofrows++;

      } else if ( key.equals("EDITID") ) {  // edit file ID

         editid = value;

      } else {

         // Any key not listed here is reported as unhandled to the caller.
         return false;   // wrong indicator - return false

      }

      return true;       //- return true; might result in error during "INIT"
   }

   /** Initialisation is called after all configuration is parsed. Should execute (pointer) links. */
   public void Init() {

      StringTokenizer rst;
      String pfld,s1,s2;
      int npos,n;

      // Apart from AUTOSET tables, at least one JOIN entry is needed, because tempjoin is only
      // created by ParseParam. Only the first two joins are used.
      if ( autoset ) return;    // use AutoSet setting (static fields...)

      // --- Get Join data ---

      numofjoin = tempjoin.size();     // determine number of joining tables (1 or 2)
      if ( numofjoin > 2 ) {
         numofjoin = 2;
         System.out.println("WARNING: cannot join more than 2 tables - ignoring extra tables");
      }
      jgridi = new LT_interface[numofjoin];   // initialise stuff
      jtable = new String[numofjoin];  // -- & get original names
      jfield = new int[numofjoin];
      jdsize = new int[numofjoin];

      for(int i=0;i<numofjoin;i++) {   // -- get data sources
         s1 = (String)tempjoin.elementAt(i);
         // A join entry starts with a four-character source prefix (TAG:, LOC:, GLB: or DBQ:),
         // then the name, then an optional "[n]" join field. For example "LOC:orders[2]" gives
         // jtable "orders" and jfield 2. Without brackets jfield stays -1, so joining reads column
         // jfield+1 = 0, which is the row-number column.
         pfld = s1.substring(0,4);
         jdsize[i] = 1; jfield[i] = -1; // no join
         s1 = s1.substring(4);
         // -- sort out source name--
         n = s1.indexOf('[');
         if ( n >=0 ) {  // ["x"] spec specified (set join field)
            jtable[i] = s1.substring(0, n);
            s1 = s1.substring(n+1);
            n = s1.indexOf(']');
            if ( n >=0 ) s1 = s1.substring(0, n);
            try {
              jfield[i] = Integer.parseInt(s1);
            } catch (Exception e) { System.out.println("ERROR: JOIN argument invalid in TAB '"+name+"'"); }
         }
         else {
            jtable[i] = s1;
         }
         // -- get datasource --
         if ( pfld.equals("TAG:") ) {
            TAGData tt = g.ObtainTAG( jtable[i] );     // -- get TAGData pointer
            if ( tt == null) {
               System.out.println("Data source '"+jtable[i]+"' access failed");
            } else {
               jgridi[i] = tt;
               ObsLinkTo(tt);                  // -- set link..
            }
         } else if ( pfld.equals("LOC:") ) {          // local request
            LT_interface tt = (LT_interface) lb.repo.get( jtable[i] );
            if ( tt == null) {
               System.out.println("Data source '"+jtable[i]+"' not found!");
            } else {
               jgridi[i] = tt;
               ObsLinkTo(tt.getObservable());
            }
         } else if ( pfld.equals("GLB:") ) {          // global request (tagged)
            LT_interface tt = (LT_interface) g.repo.get( jtable[i] );
            if ( tt == null) {
               System.out.println("Data source '"+jtable[i]+"' not found!");
            } else {
               jgridi[i] = tt;
               ObsLinkTo(tt.getObservable());
            }
         } else if ( pfld.equals("DBQ:") ) {       // - DB connection thread -
            DBQData dd = (DBQData) g.dbh.get( jtable[i] );
            if ( dd == null) {
               System.out.println("DB source '"+jtable[i]+"' access failed");
            } else {
               jgridi[i] = dd;
               ObsLinkTo(dd);
            }
         }
         // ---
         // A missing source (message above) leaves the table empty and unlinked.
         if ( jgridi[i] == null ) { Kill(); numofcols = 0; return; }
         numofcols += (jgridi[i].getColCount()-1);
      }

      // -- sort out various settings ---

      if ( tempsort != null ) {  // get information for sort table
         // sorting field definition - standard
         rst = new StringTokenizer(tempsort,",");  // get nr of table fields
         numofsort = rst.countTokens();
         // Four ints are reserved per sort key, but only the first three are filled: source, field
         // and 1 for descending. "0:2:1, 1:0:0" sorts by source 0 field 2 descending, then by
         // source 1 field 0 ascending.
         sfield = new int[numofsort<<2];   // create working storage (sort fields)
         for(int i=0;i<numofsort;i++) {

            // sorting format ' join:field:order '  ( ignoring spaces )
            StringTokenizer rst2 = new StringTokenizer((rst.nextToken()).trim(),":"); 
            try {
               sfield[i<<2] = Integer.parseInt((rst2.nextToken()).trim());
               sfield[(i<<2)+1] = Integer.parseInt((rst2.nextToken()).trim());
               sfield[(i<<2)+2] = Integer.parseInt((rst2.nextToken()).trim());
            } catch ( Exception e ) { System.out.println("ERROR: SORT argument invalid in TAB '"+name+"'"); }
         }
      }

      if ( tempwher != null ) {             // get information for where table
         // where field definition - complex format
         int[] pos2 = new int[2];
         numofwher = tempwher.size();
         wlti = new LT_interface[numofwher];
         wlti_ndx= new int[numofwher];
         wvalues = new String[numofwher];
         wnames = new String[numofwher];
         wjoin = new int[numofwher];
         wfield = new int[numofwher];
         wcomp = new int[numofwher];

         for(int i=0;i<numofwher;i++) {   // get expressions

            wlti[i] = null;  // general - clear link pointer
            wvalues[i] = null; // - and value

            // where format '#...:#...=xxxx' or '#...:#...=xxx|xxx|...' or '#...:#...<xxx' ...
            s1 = (String)tempwher.elementAt(i);
            try {
               // A where entry reads "join:field<op>value", where op is '=' or ':' (equal), '<',
               // '>', '!' (not equal) or '~' (prefix). For example "1:3<10" gives wjoin 1, wfield
               // 3, wcomp 1, value "10".
               n = s1.indexOf(':');      // parse compare operands
               wjoin[i] = Integer.parseInt(s1.substring(0,n));
               s1 = s1.substring(n+1);
               npos = 0; // sort out number part  
               while (Character.isDigit(s1.charAt(npos))) npos++;
               wfield[i] = Integer.parseInt(s1.substring(0,npos));
               switch ( s1.charAt(npos) ) {
                  case ':' :  case '=' : {wcomp[i] = 0;}; break;
                  case '<' : {wcomp[i] = 1;}; break;
                  case '>' : {wcomp[i] = 2;}; break;
                  case '!' : {wcomp[i] = 3;}; break;
                  case '~' : {wcomp[i] = 4;}; break;
                  // If no operator follows the digits, the decrement cancels the increment below,
                  // so that character stays part of the value. wcomp keeps its array default of 0,
                  // which means equality.
                  default: npos--; // unknown - ignore
               }; npos++;
               s1 = s1.substring(npos);  // get value

               // - get original LT_interface pointers (indirection to variable) -
               wlti[i] = g.LTparse(lb,s1,pos2);
               // If the value names another data source cell, the condition follows that cell and
               // this table observes its source. wlti_ndx packs the row into bits 10 and up and
               // the column into the low 10 bits, so row 3 column 5 gives 3077. Columns must stay
               // below 1024.
               if (wlti[i] != null) {  
                  wlti_ndx[i] = (pos2[0]<<10)|pos2[1];
                  wnames[i] = wlti[i].getName();
                  wvalues[i] = wlti[i].getValueRowCol(wlti_ndx[i]>>10,wlti_ndx[i]&1023);
                  ObsLinkTo((Observable)(wlti[i]));
               } else {
                  wvalues[i] = s1;  // keep string for later
               }
            } catch ( Exception e ) { System.out.println("ERROR: WHERE argument invalid in TAB '"+name+"'"); }
         }
      }

      // - create Select 'data structure' and sort some other info out -

      if ( tempsele == null) {      // freeform (no inset field selection)
         // Without SELECT, every data column of every source is published in source order. Sources
         // with 3 and 2 data columns give the (source, field) pairs (0,0),(0,1),(0,2),(1,0),(1,1).
         // Field f is read from source column f+1.
         freeform = true;
         select = new int[numofcols<<1];  // create selection info
         n = 0;                     // cycle through tables and fields
         for(int ii=0;ii<numofjoin;ii++) {
            for(int ij=1;ij<(jgridi[ii].getColCount());ij++) {
               select[n<<1] = ii;
               select[(n<<1)+1]= ij-1;
               n++;
            }
         }
      }  else {                     // fixed freeform
         // A SELECT entry reads "source:field" items separated by commas, and it replaces the
         // column count summed up from the joins.
         rst = new StringTokenizer(tempsele,",");  // get nr of select fields
         numofcols = rst.countTokens();            // total nr of fields
         select = new int[numofcols<<1];               // create selection info
         for(int i=0;i<numofcols;i++) {
            s1 = (rst.nextToken()).trim();
            n = s1.indexOf(':');
            if (n >= 0) {
               s2 = s1.substring(n+1); s1 = s1.substring(0, n);
               try {
                  select[i<<1] = Integer.parseInt(s1);
                  select[(i<<1)+1] = Integer.parseInt(s2);
               } catch ( Exception e ) {  // catch error...
                  System.out.println("ERROR: SELECT argument invalid in TAB '"+name+"'");
               }
            } else {
               System.out.println("ERROR: SELECT argument invalid in TAB '"+name+"'");
            }
         }
      }

      tempjoin = null; tempwher = null;  // remove remains...

      // -- create header --

      fieldNames = new String[numofcols];    // -- and set up header for fixed one...
      // Header names and types come from row 0 and the column types of the selected source
      // columns.
      fieldTypes = new LColType[numofcols];
      int sj,sf;
      for (int j=0; j<numofcols; j++) {
         sj = select[j<<1]; sf = select[(j<<1)+1];
         fieldNames[j] = jgridi[sj].getValueRowCol( 0, sf+1 );
         fieldTypes[j] = jgridi[sj].getColType( sf+1 );
      }

      // --

      if ( numofwher>0 ) {
         where = new Vector();    
      } else {
         where = cross;           // if no where condition -> where = cross too
      }

      // With no where conditions, where is the same Vector as cross, and with no sort keys, order
      // is the same Vector as where. Each stage only clears or inserts into its own Vector when it
      // is active, so an aliased stage passes events through. The ToJoin(0,0,0) call that follows
      // fills the whole chain.
      if ( numofsort>0 ) {
         order = new Vector();    
      } else {
         order = where;           // if no sort condition -> order = where (= cross too)
      }

      // -- put all into(!) 'cross' - then 'where' and 'order' --

      ToJoin(0,0,0);
   }

   /** type query */
   public int GetType() {
      return 1;
   }

   /** link abstraction method */
   public Object[] OmegaLink(Observer oo, int query, int r, int c) {
      return null;
   }

   /** observable object pointer */
   public Observable getObservable() {
      return (Observable) this;
   }

   /** name query */
   public String getName() {
      return this.name;
   }

   /** Get record contents
   *  @param row is the table row (header is row 0)
   */
   public Record getRecord(int row) {

      Record res;
      int[] vrec;

      // A freeform data row returns the record of the first source row. Every other row, including
      // the header row 0, gets a new Record built from the published column values.
      if ( freeform && row>0 ) {               // freeform record - (dummy) descendant table

         if ( autoset ) {
            res = (Record) records.elementAt(row-1);
         } else {
            vrec = (int[]) order.elementAt(row-1);	  // connect to root object's record
            res = jgridi[0].getRecord(vrec[0]+1);
         }

      } else {                         // default record - gets published fields!

         // - create new record and set data -

         res = new Record(numofcols); 
         for(int i=0;i<numofcols;i++) {
            res.fieldValues[i] = getValueRowCol(row,1+i);
         }
      }
      return res;
   }

   /** get number of columns */
   public int getColCount() { return numofcols+1; }

   /** get number of rows */
   public int getRowCount() { return numofrows+1; }

   /** get value in row/column (header included) */
   public String getValueRowCol(int row, int col) {
  
      String res="";
      int[] vrec;
      int sj,sf;

      try {
         // Row 0 is the header and column 0 is the 1-based row number. Any exception while reading
         // a cell, such as an index out of range, gives "<...>".
         if ( row == 0 ) {           // header ?
            if ( col==0 ) {
               res = "";
            } else {
               res = fieldNames[col-1];
            }
         } else if ( col == 0 ) {    // row number ?
            res = Integer.toString(row);
         } else {

            if ( autoset ) {        // - autoset is different (will use static data records )
    
               res = ((Record) records.elementAt(row-1)).fieldValues[col-1];

            } else {

               row--; col--;           // get order vector/record
               vrec = (int[]) order.elementAt(row);

               if ( freeform && numofjoin == 1 ) {

                  res = jgridi[0].getValueRowCol( vrec[0]+1, col+1);

               } else {
   
                  // A pair array is indexed by source number, and select uses the same source
                  // numbers. Stored rows are 0-based, hence the +1 when reading from the source.
                  sj = select[col<<1]; sf = select[(col<<1)+1];
                  res = jgridi[sj].getValueRowCol( vrec[sj]+1, sf+1);
               }
            }

         } 
      }  catch ( Exception e ) {
         res = "<...>";
      }
      return res;
   }

   /** set data (internal use) */
   public void setValueRowCol(int row, int col, String value) {

   }

   /** get data type info */
   public LColType getColType(int col) {
      LColType res;
      if ( col>0 ) {
         // col is 1-based; a col of 0 or beyond the last field gives null.
         if ( fieldTypes.length >= col ) res = fieldTypes[col-1];
         else res = null;
      } else res = null;
      return res;
   }

   //- -- update object pointers -----------------

   /** Observation update */
   public void update(Observable oo, Object arg) {

      // Other threads can hold Lock(); in that case the update waits here until UnLock() calls
      // notify().
      LT_interface lti;
      String nval;
      boolean changed;

      synchronized(this) {  // --- synchronize with second thread ---

         while ( lock ) {  // --- wait can cause errors ---
            try {
               wait();
            } catch ( Exception ee ) { ; }
         }

         lti = (LT_interface)oo;
         changed = false;

         // Only where conditions tied to the notifying source are refreshed. A changed value
         // rebuilds the whole pipeline and then reports every row as an insert.
         for(int i=0; i<numofwher; i++) {   // refresh where values linked to the source
            if ( (wlti[i] != null) && wnames[i].equals(lti.getName()) ) {
               nval = wlti[i].getValueRowCol(wlti_ndx[i]>>10, wlti_ndx[i]&1023);
               if ( !nval.equals(wvalues[i]) ) {
                  wvalues[i] = nval;
                  changed = true;
               }
            }
         }

         if ( changed ) {                              // where condition changed - rebuild all
            ToJoin(0,0,0);
            for(int i=0; i<order.size(); i++) {
               Notify(1, i+1);
            }
         } else if ( lti.GetType() == 2 ) {           // rec table Update
            updREC(lti, (int[]) arg);
         } else {                                      // grid table Update
            updGRID(lti, (int[]) arg);
         }
      }
   }

   /** REC Update **(dummy) */
   public void updREC(LT_interface rtab, int[] arg) {
      ;
   }

   /** GRID Update */
   public void updGRID(LT_interface rtab, int[] arg) {
      int idx=0;
      String name;

      if ( numofjoin > 1 ) {                 // get index for join table (if joined)
         name = rtab.getName();
         for(int i=0; i<numofjoin; i++) {
            if ( name.equals( jtable[i] ))
               { idx = i; break; }
         }
      }

      // A null argument means the source changed as a whole, so this table does a full rebuild.
      // Otherwise arg holds {command, 1-based row}.
      if (arg == null) ToJoin( idx , 0, 0 );   // if header - give 0 as parameters...
      else ToJoin( idx , arg[0], arg[1] );
   }

   /**
    * The value "<else>" on either side counts as a match only while norm is true. ToJoin passes
    * !fieldNonEqual, so this holds only until the first pair is created within one ToJoin call.
    */
   private boolean FieldEquals(String s1, String s2, boolean norm) {
      if ((s1.equals("<else>") )&&( norm )) return true;
      if ((s2.equals("<else>") )&&( norm )) return true;
      return s1.equals(s2);
   }

   /** Joining - update is indicated by the command and pointed to by row
   *  (inserts in join table). This method creates matching pairs in 'cross'
   *  and indicates a notification-update for the 'where' sub-stage. In the case the change was
   *  a change in an inherited join table, minimum maintenance is used to not destroy the 
   *  joined records (and maintain the sub-nodes position).
   *
   *  @param sector is the update-providing sector of the join.
   *  @param cmd is the command indicator (0 full update, 1 insert, 2 delete, 3 change)
   *  @param row is the changed row of the source
   */
   public void ToJoin(int sector, int cmd, int row) {

      // With two sources, sjoin is the source that changed and it = 1 - sjoin is the other one. it
      // is only used when numofjoin > 1. Pairs hold 0-based source rows; source row k is stored as
      // k-1.
      int it,sjoin;
      String jstring;
      int[] vrec;
      Vector tvec;
      boolean fieldNonEqual=false;

      sjoin = sector;                 // set sjoin for initial nested table
      it = 1-sjoin;                   // target table

      switch (cmd) {
         case 0: {   // existing data have changed

            cross.removeAllElements();    
            jdsize[sjoin] = jgridi[sjoin].getRowCount();
            
            // Row 0 of a source is its header, so data rows start at 1.
            for(int k=1; k<jdsize[sjoin]; k++) {    // -- for all INHERITED table entries --

               if (numofjoin > 1) {                 // 2 tables; cross:k=tab1
                  jstring = (jgridi[sjoin].getValueRowCol(k,jfield[sjoin]+1));
                  jdsize[it] = jgridi[it].getRowCount();               // nr of target elements (1 based)
                  for(int l=1; l<jdsize[it]; l++ ) {                   // -- for all target table entries --
                     if (FieldEquals(jstring,jgridi[it].getValueRowCol( l, jfield[it]+1 ), !fieldNonEqual )) {
                        if ( !fieldNonEqual ) fieldNonEqual = true; // first match found
                                                         // -*- if equal then create pair definition
                        vrec = new int[2]; vrec[sjoin] = k-1; vrec[it] = l-1;
                        cross.addElement(vrec);
                     }
                  }
               } else {                            // 1 table; cross(k)=tab1
                  vrec = new int[1]; vrec[0] = k-1;
                  cross.addElement(vrec);
               }
            }

            ToWhere(0,0);      // full update (clear vector)

         }; break;
 
         case 1: {   // data is inserted

            for(int j1=0; j1<cross.size(); j1++) {   // pairs at or after the new source row move down
               vrec = (int[]) cross.elementAt(j1);
               if (vrec[sjoin] >= row-1) vrec[sjoin] += 1;
            }
            if ( numofjoin > 1 ) {                  // join  if there is a join
               jstring = (jgridi[sjoin].getValueRowCol(row,jfield[sjoin]+1));
               jdsize[it] = jgridi[it].getRowCount();
               for(int l=1; l<jdsize[it]; l++ ) {   // -- for all target table entries --
                  if (FieldEquals(jstring,jgridi[it].getValueRowCol( l, jfield[it]+1 ), !fieldNonEqual )) {
                     if ( !fieldNonEqual ) fieldNonEqual = true;
                                               // -*- if equal then create pair definition
                     vrec = new int[2]; vrec[sjoin] = row-1; vrec[it] = l-1;
                     cross.addElement(vrec);
                     // Each new pair is sent to the where stage on its own, as the last index of
                     // cross.
                     ToWhere(1,cross.size()-1);   // (propagate where) 
                  }
               }
            }  else {                          // pass on INS
               vrec = new int[1]; vrec[0] = row-1;
               cross.insertElementAt(vrec, row-1);
               ToWhere(1,row-1);       // (propagate where)
            }

         }; break;

         case 2: {   // data is deleted

            // ---- explanation for algorithm ------------------------------------------
            //  A	  example  of deletion  is as  follows:  diff-1 and  diff2 contains
            // field  pointers (to original  data) for these tables
        		// table  0	  table 1	  
            // off1	  off2	
      	   // 0	      0
            // 0	      1
            // 1	      0
            // 1	      3
            // 2	      0
            // 2	      1
            // 2	      2
            // 2	      3
         
            for(int ji=cross.size()-1; ji>=0; ji--) {    // proceed in reverse!
               // The loop runs from the end so removals do not shift entries not yet visited.
               // Pairs pointing below the deleted row are moved up by one to follow the source's
               // renumbering. _vrec keeps the removed array for the later stages.
               vrec = (int[]) cross.elementAt(ji);
               if (vrec[sjoin] == row-1) {
                  _vrec = (int[]) cross.elementAt(ji);
                  cross.removeElementAt(ji);
                  ToWhere(2,ji);
               } else if (vrec[sjoin] > row-1) vrec[sjoin] -= 1;
            }
         }; break;

         case 3: {   // change in table, key value may have changed

            if ( numofjoin > 1 ) {                  // join  if there is a join
            
               // tvec collects the pairs the changed row forms under its current key. Existing
               // pairs for that row are then either kept as a change or removed as a delete, and
               // whatever is left in tvec is inserted.
               tvec = new Vector();
               jstring = (jgridi[sjoin].getValueRowCol(row,jfield[sjoin]+1));
               jdsize[it] = jgridi[it].getRowCount();
               for(int l=1; l<jdsize[it]; l++ ) {   // -- for all target table entries --
                  if (FieldEquals(jstring,jgridi[it].getValueRowCol( l, jfield[it]+1 ), !fieldNonEqual )) {
                     if ( !fieldNonEqual ) fieldNonEqual = true;
                                               // -*- if equal then create pair definition
                     vrec = new int[2]; vrec[sjoin] = row-1; vrec[it] = l-1;
                     tvec.addElement(vrec);
                  }
               }
               for(int j1=cross.size()-1; j1>=0; j1--) {    // proceed in reverse!
                  vrec = (int[]) cross.elementAt(j1);
                  if (vrec[sjoin] == row-1) {
                     int tj = -1;
                     for (int j2=0; j2<tvec.size(); j2++) {
                        if ( Arrays.equals((int[]) tvec.elementAt(j2), vrec) ) { tj = j2; break; }
                     }
                     if ( tj >= 0 ) {
                        tvec.removeElementAt(tj);        // still there, removing from tvec
                        ToWhere(3, j1);                // 'change'
                     }
                     else {
                        _vrec = vrec;                        // not there, removing from cross
                        cross.removeElementAt(j1);           // 'delete'
                        ToWhere(2,j1);
                     }
                  }
               }

               // go through remaining entries in temporary Vector 'tvec' and add to cross
               for (int j1=0; j1<tvec.size(); j1++) {
                  cross.addElement( tvec.elementAt(j1) );
                  ToWhere(1,cross.size()-1);       // pass on INS
               }
            }  else {                          // pass on CNG
               ToWhere(3, row-1);
            }

         }; break;

      }
   }

   /** Where stage update - will indicate to Sort stage before notifying
   * @param cmd is 0 for total, 1 for this entry and 2 for delete
   * @param index is the changed 'cross' entry.
   */
   public void ToWhere(int cmd, int index) {  // optimised update following vector change event
      // The same int[] objects are shared by cross, where and order. Vector.equals, indexOf and
      // lastIndexOf compare arrays by identity, which is how a removed pair is found again through
      // _vrec.
      int[] cross_e;
      boolean found;
      if ( numofwher > 0 ) {
         switch (cmd) {
            case 0:  {           // - full where test

               where.removeAllElements();
               for(int i=0; i<cross.size(); i++) {
                  cross_e = (int[]) cross.elementAt(i);
                  if ( CheckWhereCond(cross_e) )
                  {
                     where.addElement(cross_e);       // passed where condition
                  }
               }
               ToSort(0,0);               // notify sort vector full change

            }; break;
            case 1: { 

               cross_e = (int[]) cross.elementAt(index);
               if ( CheckWhereCond(cross_e) )
               {
                  where.addElement(cross_e);       // passed where condition
                  ToSort(1,where.size()-1);        // notify sort vector insert
               }

            }; break;

            case 2: {

               for(int j=0; j<where.size(); j++) {
                  cross_e = (int[]) where.elementAt(j);
                  if ( cross_e.equals(_vrec) ) {
                     where.removeElementAt(j);
                     ToSort(2,j);
                     break;
                  }
               }

            }; break;

            case 3: {

               System.out.println("Where CNG on "+index);
               // A changed pair can stay in where, drop out of it, or newly pass the condition.
               _vrec = (int[]) cross.elementAt(index);
               found = false;
               for(int j=0; j<where.size(); j++) {
                  cross_e = (int[]) where.elementAt(j);
                  if ( cross_e.equals(_vrec) ) {
                     if ( CheckWhereCond(_vrec) )
                        ToSort(3, j);        // update... 	   	
                     else
                     {
                        where.removeElementAt(j);
                        ToSort(2, j);        // delete...
                     }
                     found = true; break;
                  }
               }
               if ((!found)&&(CheckWhereCond(_vrec))) {
                  where.addElement(_vrec); ToSort(1, where.size()-1); // create...
               }

            }; break;

         }
      } else {
         ToSort(cmd,index);      // no where, pass on event directly
      }
   }

   /** Sort stage update - 
   * @param cmd is 0 for total, 1 for this entry and 2 for delete
   * @param index is the changed 'where' entry.
   */
   public void ToSort(int cmd, int index) { // optimised update following vector change event
      int[] where_e; int whpos,lwhpos;

      if ( numofsort > 0 ) {

         switch (cmd) {
            case 0:  {           // - full sort

               // Each entry is inserted at its computed place, so order stays sorted as it is
               // built up.
               order.removeAllElements();

               for(int i=0; i<where.size(); i++) {
                  where_e = (int[]) where.elementAt(i);
                  whpos = CalcSortPlace(where_e);
                  order.insertElementAt( where_e, whpos );
               }

               numofrows = order.size();
               Notify(0,0);          // Header
            }; break;

            case 1: {
               where_e = (int[]) where.elementAt(index);
               whpos = CalcSortPlace(where_e);
               order.insertElementAt( where_e, whpos );

               numofrows = order.size();
               Notify(1, (whpos+1));   // insert
            }; break;

            case 2: {
               where_e = _vrec;
               lwhpos = order.lastIndexOf(where_e);
               if ( lwhpos >=0 ) {
                  order.removeElementAt(lwhpos);

                  numofrows = order.size();
                  Notify(2, (lwhpos+1));
               }
            }; break;     

            case 3: {
               where_e = (int[]) where.elementAt(index);
               // The entry is taken out before its place is computed, so CalcSortPlace does not
               // compare it against itself. If the place is unchanged, a single update is sent
               // instead of a delete and an insert.
               lwhpos = order.lastIndexOf(where_e);
               if ( lwhpos >=0 ) {
                  order.removeElementAt(lwhpos);
                  numofrows = order.size();
                  
                  whpos = CalcSortPlace(where_e);
                  if ( whpos != lwhpos ) {
                     Notify(2,(lwhpos+1));       // delete...
                     order.insertElementAt( where_e, whpos );
                     numofrows = order.size();
                     Notify(1,(whpos+1));        // insert...
                  } else {
                     order.insertElementAt( where_e, whpos );
                     numofrows = order.size();
                     Notify(3,(whpos+1));        // update..
                  }
               }
            }; break;

         }
      } else {
         numofrows = order.size();
         // Without sort keys, the index is already the row position in order; the +1 turns it into
         // a 1-based row.
         Notify(cmd,index+1);               // pass on event
      }
   }

   /** Calculate Sort Place internal */
   private int CalcSortPlace(int[] where_e) {
      // Each key narrows the range [whpos, wend) to the entries equal to the new one under the
      // earlier keys. Sorted keys 1,3,3,5 with a new key of 3 give whpos 1 and wend 3, so the next
      // key only orders positions 1 and 2. If no key tells them apart, the new entry goes before
      // its equals.
      int whpos=0,wend,rd,j;
      wend = order.size();
      for(int i=0;i<numofsort;i++) {   // subsort within the range of equal previous keys
         int sjoin=sfield[i<<2]; int sf=sfield[(i<<2)+1];
         boolean desc = (sfield[(i<<2)+2]== 1);
         String s1_v = jgridi[sjoin].getValueRowCol(where_e[sjoin]+1,sf+1);
         for(j=whpos; j<wend; j++) {

            int[] s1i = (int[]) order.elementAt(j);
            String s2_v = jgridi[sjoin].getValueRowCol(s1i[sjoin]+1,sf+1);
            rd = TCompare(jgridi[sjoin].getColType(sf+1).basetype, s1_v, s2_v );
            if (desc) rd=-rd;
            if ( rd<0 ) break;
            if ( rd!=0 ) whpos++;
         }
         wend = j;
      }
      return whpos;
   }

   /** Internal CheckCond */
   public boolean CheckWhereCond(int[] elem) {
      // All conditions must hold, and '|'-separated values within one condition are alternatives.
      // A null or "*" value turns the condition off. '<' and '>' parse both sides as doubles, so a
      // non-numeric value throws out of this method.
      boolean res=true;
      boolean tcv;
      StringTokenizer rst;
      String fval,f1;
      for(int i=0; ((i<numofwher)&&(res)); i++) {
         if ((wvalues[i] != null)&&(!wvalues[i].equals("*"))) {
    
            tcv=false;  // condition not met so far
            fval = jgridi[wjoin[i]].getValueRowCol(elem[wjoin[i]]+1, wfield[i]+1);
            
            rst = new StringTokenizer(wvalues[i],"|");
            while((rst.hasMoreTokens())&&(!tcv)) {

               f1 = rst.nextToken();
               if (wcomp[i]==0) {
                  tcv = fval.equals(f1);     // equality
               } else if (wcomp[i]==1) {
                  tcv = Double.valueOf(fval) < Double.valueOf(f1);
               } else if (wcomp[i]==2) {
                  tcv = Double.valueOf(fval) > Double.valueOf(f1);
               } else if (wcomp[i]==3) {
                  tcv = fval.equals(f1) == false;  // inequality
               } else if (wcomp[i]==4) {          // prefix match in either direction
                  // Either string may be the prefix of the other, so "ab" matches both "abc" and
                  // "a".
                  tcv = f1.startsWith(fval) || fval.startsWith(f1);
               }
            }
            if (!tcv) { res = false; break; }
         }
      }
      return res;    // breaks at tcv to avoid unnecessary comparisons
   }

   /** Notify Method - call observers, then clear update status
   * @param cmd is drawing command
   * @param index is index of update object
   */
   public void Notify(int cmd,int index) {

      int[] update = new int[2];
      update[0] = cmd; update[1] = index;
      // notifyObservers only notifies after setChanged; the payload is {cmd, 1-based row}, and 0
      // means the header.
      setChanged();              // actual notifying
      notifyObservers(update);

   }

   /** Internal: Compare - return d=a-b - an algorithm used for sorting */
   private int TCompare(int tp, String a, String b) {

      // Type 4 is compared as double and types 1 to 3 as long, giving -1, 0 or 1. Other types, or
      // values that fail to parse, fall back to String.compareTo, whose result is only reliable in
      // sign.
      long al,bl;
      double ad,bd;

      if (tp == 4) {
         try {
           ad = Double.valueOf(a).doubleValue();
           bd = Double.valueOf(b).doubleValue();
           if (ad==bd) return 0;
           if (ad<bd) return -1;
           return 1;
         } catch (Exception e) {   }
      } else if (tp == 3 || tp == 2 || tp == 1) {
         try {
            al = Long.parseLong(a);
            bl = Long.parseLong(b);
            if (al==bl) return 0;
            if (al>=bl) return 1;
            else return -1;
         } catch (Exception e) {   }
      }
      return a.compareTo(b);
   }

   /** Method for observer pointer insertion */
   public void ObsLinkTo(Observable lt) {
      if (observed == null) observed = new Vector();
      observed.addElement(lt);
      lt.addObserver(this);
   }

   /** Method for LBase pointer */
   public LBase GetLBase() {
      return lb;
   }

   /** gets EditID */
	public String getEditID() {
		return editid;
	}

   /** Kill Method - clean up all observers */
   public void Kill() {

      // Removes this table as observer from every source linked through ObsLinkTo, so sources stop
      // calling update.
      if ( observed == null ) return;
      for(int i=0; i<(observed.size()); i++) {
         ((Observable) observed.elementAt(i)).deleteObserver(this);
      }
      observed.removeAllElements();
      observed = null;

   }


   /** lock (sync) method -
   *  Lock the LT_TAB in update mode for executing synchronized operations */
   public void Lock() {
      synchronized(this) {
         lock = true;
      }
   }

   /** unlock (sync) method -
   *  Unlock the LT_TAB after execution of sync operations */
   public void UnLock() {
      synchronized(this) {
         lock = false;
         this.notify();
      }
   }
}
