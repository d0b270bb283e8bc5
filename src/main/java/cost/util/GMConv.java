/*
 * Command-line converter that builds a .gm panel file from two database tables. An INI file gives
 * the database type, the connection reference and the table names. The shape table is loaded first
 * into an id-to-vertex map. The output file then gets a fixed header and a plot object for the
 * chosen plant. After that, each map-table row for that plant adds a record block and a shape
 * object whose vertices may come from that map. Configuration or database errors print a message
 * and end the process with System.exit(0).
 */
package cost.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Graphic map converter from table to .gm file
 **/

class GMConv {

    public static void main(String[] arg) {
        // Removes any installed security manager, then runs the conversion on a fresh instance.
        System.setSecurityManager(null);
        (new GMConv()).main2(arg);
    }

    /**
     * Expects arg[0] as the INI path, arg[1] as the plant and arg[2] as the output path; with
     * fewer arguments an ArrayIndexOutOfBoundsException is thrown before anything is read.
     */
    public void main2(String[] arg) {
        INIRead dbini;
        String ks, vs;
        String[] v;
        PrintStream pr;
        String dbref;
        String map_table, shape_table;
        String scada_server;
        String dest;
        int dbtype;
        JDBCLink jdbc;
        Hashtable sh_list;
        String plant;
        plant = "";
        dbtype = JDBCLink.ODBC;
        dbref = null;
        map_table = "Mappe";
        shape_table = "Forme";
        dest = "";
        pr = null;
        scada_server = "";
        jdbc = new JDBCLink();
        sh_list = new Hashtable();
        // lettura parametri da command line
        plant = arg[1];
        dest = arg[2];
        // INI
        dbini = new INIRead(arg[0], null);
        // If the INI cannot be opened, the defaults stay in place and dbref remains null, so the
        // check below ends the run.
        if(dbini.Open()) {
            while((v = dbini.Fetch()) != null) {
                ks = v[0];
                vs = v[1];
                // Only dbtype, reference, map_table and shape_table are used; other keys are
                // ignored, and an unrecognised dbtype value ends the run.
                if(ks.equals("dbtype")) {
                    if(vs.equals("ODBC"))
                        dbtype = JDBCLink.ODBC;
                    else if(vs.equals("MYSQL"))
                        dbtype = JDBCLink.MYSQL;
                    else {
                        System.out.println("INI ERROR: bad source type");
                        System.exit(0);
                    }
                }
                else if(ks.equals("reference"))
                    dbref = vs;
                else if(ks.equals("map_table"))
                    map_table = vs;
                else if(ks.equals("shape_table"))
                    shape_table = vs;
            }
            dbini.Close();
        }
        if(dbref == null) {
            System.out.println("INI ERROR: DB reference not specified");
            System.exit(0);
        }
        if(dest == null) {
            System.out.println("INI ERROR: Destination not specified");
            System.exit(0);
        }
        // open database
        if(!jdbc.OpenJDBC(dbtype, dbref, "", "")) {
            System.out.println("ERROR: unable to access database");
            System.exit(0);
        }
        // load shape table
        if(jdbc.OpenTable(shape_table, null)) {
            Object obj;
            String id, val;
            while(jdbc.Fetch()) {
                obj = jdbc.GetObject();
                if(obj == null)
                    continue;
                id = obj.toString();
                obj = jdbc.GetObject();
                if(obj == null)
                    continue;
                val = obj.toString();
                sh_list.put(id, val);
            }
            jdbc.CloseTable();
        }
        else {
            System.out.println("ERROR: unable to open shape table '" + shape_table +  "'");
            System.exit(0);
        }
        // open .gm file
        try {
            // The header and plot object are written before the map table is opened, so they
            // appear ahead of every shape block.
            pr = new PrintStream(new FileOutputStream(dest));
            // write .gm header
            pr.println("PANEL OMG");
            pr.println(":RELEASE 1.0");
            pr.println(":SIZE 510,460");
            pr.println(":BACKCOLOR 220,220,220");
            pr.println(":FORECOLOR 0,0,0");
            pr.println(":FILLCOLOR 10,200,10");
            pr.println(":FONT Dialog,12,1");
            pr.println(":REPOSITORY PARENT");

            pr.println(":EDITABLE GLB:§CONN[2]==mapeditor");
            pr.println(":EDITAG GUARD_MAP_EDIT");
            pr.println(":MANAGER LOC:manager");
            pr.println(":LAYOUT NULL");
            pr.println();
            // write plot object
            pr.println("OBJECT PLOT");
            pr.println(":NAME plt1");
            pr.println(":FILE Guardian/PLT/" + plant);
            pr.println(":LOCATE 6,430");
            pr.println(":SIZE 500,420");
            pr.println(":EDITOPT SKIP");
            pr.println();
            // load shape list
            if(jdbc.OpenTable(map_table, null)) {
                Object obj;
                String id, description, pl, shape, vertex, locate, scalable;
                String cmd, arg1, arg2;
                StringTokenizer id_tk, vertex_tk;
                boolean scalable_true;
                while(jdbc.Fetch()) {
                    scalable_true = true;
                    // get suitable information
                    obj = jdbc.GetObject();
                    if(obj == null)
                        continue;
                    id = obj.toString();
                    obj = jdbc.GetObject();
                    if(obj == null)
                        description = "";
                    else
                        description = obj.toString();
                    obj = jdbc.GetObject();
                    if(obj == null)
                        continue;
                    pl = obj.toString();
                    obj = jdbc.GetObject();
                    if(obj == null)
                        continue;
                    shape = obj.toString();
                    obj = jdbc.GetObject();
                    if(obj == null)
                        continue;
                    locate = obj.toString();
                    obj = jdbc.GetObject();
                    if(obj == null)
                        continue;
                    vertex = obj.toString();
                    obj = jdbc.GetObject();
                    if(obj == null)
                        continue;
                    scalable = obj.toString();
                    // write single shape object
                    if(!plant.equals(pl))
                        continue;
                    // A vertex value such as "#12" is replaced by the shape-table entry with id
                    // "12"; if there is no such entry, the row is skipped.
                    if(vertex.startsWith("#")) {
                        vertex = (String)(sh_list.get(vertex.substring(1)));
                        if(vertex == null)
                            continue;
                    }
                    // The id must hold at least three '@'-separated tokens, so "A@B@C" gives cmd
                    // A, arg1 B and arg2 C. With fewer tokens, nextToken throws, the outer catch
                    // is reached and no further rows are written.
                    id_tk = new StringTokenizer(id, "@");
                    cmd = id_tk.nextToken();
                    arg1 = id_tk.nextToken();
                    arg2 = id_tk.nextToken();
                    // Only values beginning with 'n' or 'N', such as "No", give false; anything
                    // else, including an empty string, gives true.
                    scalable_true = !scalable.toLowerCase().startsWith("n");
                    // The record alms<id> selects the alarm row matching this id, and its fields 1
                    // to 3 feed the shape's colour below.
                    pr.println("REC alms" + id);
                    pr.println(":NFIELD 4");
                    pr.println(":VALUES " + id + ";10;10;200");
                    pr.println(":SELECT TAG:allarmi[0];=;" + id);
                    pr.println(":SOURCE 0;TAG:allarmi[0];IN");
                    pr.println(":SOURCE 1;TAG:allarmi[1];IN");
                    pr.println(":SOURCE 2;TAG:allarmi[2];IN");
                    pr.println(":SOURCE 3;TAG:allarmi[3];IN");
                    pr.println();
                    pr.println("OBJECT " + shape);
                    pr.println(":NAME shape_" + id);
                    pr.println(":DESCRIPTION " + description);
                    pr.println(":LOCATE " + locate);

                    pr.println(":SCALABLE " + scalable_true);
                    pr.println(":ONDBLCLICK POPUP;LOC:commands;" + cmd + ';' + arg1 + ';' + arg2);
                    // POLYLINE shapes take a thickness of 3 and colour their line from the record;
                    // every other shape uses the record for its fill colour.
                    if(shape.equals("POLYLINE")) {
                        pr.println(":THICK 3");
                        pr.println(":FORECOLOR LOC:alms" + id + "[1],LOC:alms" + id + "[2],LOC:alms" + id + "[3]");
                    }
                    else
                        pr.println(":FILLCOLOR LOC:alms" + id + "[1],LOC:alms" + id + "[2],LOC:alms" + id + "[3]");
                    // Vertex lists are colon-separated, so "10,20:30,40" produces two VERTEX
                    // lines.
                    vertex_tk = new StringTokenizer(vertex, ":");
                    while(vertex_tk.hasMoreTokens())
                        pr.println(":VERTEX " + vertex_tk.nextToken());
                    pr.println();
                }
                jdbc.CloseTable();
            }
            else {
                System.out.println("ERROR: unable to open map table '" + map_table +  "'");
                System.exit(0);
            }
            // close .gm file
            if(pr.checkError())
                System.out.println("ERROR: unable to write '" + dest + "'");
            pr.close();
        } catch(Exception e) {
            // On an exception the trace is printed and the file is closed, but the database is
            // still closed below.
            e.printStackTrace();
            if(pr != null)
                pr.close();
        }
        // close database
        jdbc.CloseJDBC();
    }

}
