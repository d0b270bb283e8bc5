package cost.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class INIRead {

    /**
     * Local file path, or the remote path when host is set; null when reading from a Vector.
     */
    private String name = null;

    /**
     * Source lines for Vector input, and also for remote input once Open has filled it.
     */
    private Vector list = null;

    private String host = null;

    /**
     * Paragraph filter: when non-null, only parameters under a matching '@' line are returned.
     */
    private String paragrafo;

    private String act_paragrafo = "";

    /**
     * Stays true until the first '@' line; only before that is a "setinivar = name value"
     * parameter treated as a variable definition.
     */
    private boolean globalpar = true;

    /*
     * Variables defined through setinivar or through #setinivar directive
     * Model:
     *
     * %%varname%% value
     *
     * Var substitution is carried out on parameter values and on
     * #insertini file names
     *
     **/

    private Vector inivar = new Vector();

    /*
     * Actual section stack
     * Model:
     *
     * [SOM_DOM
     *  [SEZ_USUL
     *  [ABCDEF
     *
     */

    private Vector act_sezione = new Vector();

    private BufferedReader fin;

    /**
     * Index of the next line to take from list.
     */
    private int vcnt = 0;

    /**
     * Reader opened by #insertini; its pairs are returned first, before this reader continues.
     */
    private INIRead subini = null;

    /**
     * Set when an #ifinivar test fails, so that the next raw line is discarded.
     */
    private boolean jumpnext = false;

    public INIRead(String f) {
        this(f, null);
    }

    public INIRead(Vector v) {
        this(v, null);
    }

    public INIRead(String f, String act_par) {
        if(f.toLowerCase().startsWith("ra://")) {
            String t = f.substring(5);
            int slash = t.indexOf('/');
            if(slash > 0) {
                host = t.substring(0, slash);
                name = t.substring(slash);
            }
        } else
            name = f;
        paragrafo = act_par;
    }

    public INIRead(Vector v, String act_par) {
        list = v;
        paragrafo = act_par;
    }

    /**
     * Vector input needs no opening; a local file opens a reader, and a remote file is fetched
     * whole.
     */
    public boolean Open() {
        if(name == null)
            return list != null;
        if(host == null) {
            try {
                fin = new BufferedReader(new FileReader(name));
            } catch(IOException e) {
                return false;
            }
            return true;
        }
        // The fetched chunks are joined into one byte array, then split into trimmed lines with
        // blank lines dropped.
        Vector v = (new RAclient(host)).RAgetfile(name);
        if(v == null)
            return false;
        int i;
        int size = 0;
        for(i = 0; i < v.size(); i++)
            size += ((byte[])v.elementAt(i)).length;
        byte[] b = new byte[size];
        int pos = 0;
        byte[] t;
        for(i = 0; i < v.size(); i++) {
            t = (byte[])v.elementAt(i);
            System.arraycopy(t, 0, b, pos, t.length);
            pos += t.length;
        }
        list = new Vector();
        DataInputStream din;
        try {
            din = new DataInputStream(new ByteArrayInputStream(b));
            String s;
            while( (s = din.readLine()) != null) {
                s = s.trim();
                if(s.length() == 0)
                    continue;
                list.addElement(s);
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Variables are applied newest first, so the latest definition of a name wins. The search
     * resumes after the inserted value, so a value that contains its own name is not expanded
     * again; for example, with %%D%% set to "/opt", "%%D%%/x" becomes "/opt/x".
     */
    private String ReplaceINIVars(String s) {
        String[] vvar;
        int pos;
        for(int i = inivar.size() - 1; i >= 0; i--) {
            vvar = (String[])(inivar.elementAt(i));
            int from = 0;
            while( (pos = s.indexOf(vvar[0], from)) >= 0) {
                s = s.substring(0, pos) + vvar[1] + s.substring(pos + vvar[0].length());
                from = pos + vvar[1].length();
            }
        }
        return s;
    }

    public String[] Fetch() {
        String s;
        String[] t;
        String[] vvar;
        String rc[];
        int pos;

        while(true) {
            // A nested reader is drained and closed before this reader reads its own next line.
            if((subini != null)) {
                rc = subini.Fetch();
                if(rc != null)
                    return rc;
                subini.Close();
                subini = null;
            }
            s = null;
            if(list != null) {
                if(vcnt < list.size())
                    s = (String)list.elementAt(vcnt++);
            }
            else if(name != null) {
                try {
                    s = fin.readLine();
                } catch(IOException e) {
                    s = null;
                }
            }
            if(s == null)
                return null;
            // The skip applies to the next raw line whatever it holds, including a blank line or a
            // comment.
            if(jumpnext) {
                jumpnext = false;
                continue;
            }
            s = s.trim();
            if(s.length() == 0)
                continue;
            switch(s.charAt(0)) {
                case '\'': // this is a comment
                    break;
                case '#': // compiler directive
                    // "#setinivar D /opt" stores ["%%D%%", "/opt"]; a line with no space after the
                    // name is ignored.
                    if(s.startsWith("#setinivar ")) {
                        vvar = new String[2];
                        vvar[1] = s.substring(11).trim();
                        pos = vvar[1].indexOf(' ');
                        if(pos <= 0)
                            break;
                        vvar[0] = "%%" + vvar[1].substring(0, pos).trim() + "%%";
                        vvar[1] = vvar[1].substring(pos + 1).trim();
                        inivar.addElement(vvar);
                        break;
                    }
                    if(s.startsWith("#insertini ")) {
                        // The file name gets variable substitution, but the nested reader starts
                        // with no paragraph filter, no variables and no sections of its own; if it
                        // cannot be opened, the directive is ignored.
                        subini = new INIRead(ReplaceINIVars(s.substring(11).trim()));
                        if(!subini.Open())
                            subini = null;
                        break;
                    }
                    if(s.startsWith("#ifinivar ")) {
                        vvar = new String[2];
                        vvar[1] = s.substring(10).trim();
                        pos = vvar[1].indexOf(' ');
                        if(pos <= 0)
                            break;
                        vvar[0] = "%%" + vvar[1].substring(0, pos).trim() + "%%";
                        vvar[1] = vvar[1].substring(pos + 1).trim();
                        // Compared with the latest definition only: a differing value skips the
                        // next line, and an undefined name skips nothing.
                        for(pos = inivar.size() - 1; pos >= 0; pos--) {
                            t = (String[])(inivar.elementAt(pos));
                            if(t[0].equals(vvar[0])) {
                                if(!t[1].equals(vvar[1]))
                                    jumpnext = true;
                                break;
                            }
                        }
                    }
                    break;
                case '@': // new paragraph
                    act_paragrafo = s.substring(1);
                    globalpar = false;
                    break;
                case '[': // new section
                    act_sezione.addElement(s.substring(1));
                    break;
                case ']': // end of section
                    if(act_sezione.size() > 0)
                        act_sezione.removeElementAt(act_sezione.size()-1);
                    break;
                default: // this is a parameter
                    // A line with no '=', or with '=' as its first character, is ignored.
                    pos = s.indexOf('=');
                    if(pos <= 0)
                        break;
                    rc = new String[2];
                    rc[0] = s.substring(0, pos).trim();
                    rc[1] = s.substring(pos + 1).trim();
                    if(rc[0].length() <= 0)
                        break;
                    if(globalpar && rc[0].equals("setinivar")) {
                        pos = rc[1].indexOf(' ');
                        if(pos <= 0)
                            break;
                        rc[0] = "%%" + rc[1].substring(0, pos).trim() + "%%";
                        rc[1] = rc[1].substring(pos + 1).trim();
                        inivar.addElement(rc);
                        break;
                    }
                    // Parameters outside the required paragraph are dropped, but variable
                    // definitions above are still recorded.
                    if(paragrafo != null)
                        if(!paragrafo.equals(act_paragrafo))
                            break;
                    // With open sections [A, B], key k becomes "A.B.k".
                    for(int i = act_sezione.size()-1; i >= 0; i--) {
                        rc[0] = ((String)(act_sezione.elementAt(i)))+"."+rc[0];
                    }
                    rc[1] = ReplaceINIVars(rc[1]);
                    return rc;
            }
        }
    }

    /**
     * Vector and remote sources hold no open file, so only a local reader is closed.
     */
    public void Close() {
        if(subini != null) {
            subini.Close();
            subini = null;
        }
        if(name == null)
            return;
        if(host != null)
            return;
        try {
            fin.close();
        } catch(IOException e) {
        }
    }

}
