package cost.lambda;

import cost.util.Formula;
import cost.util.Record;
import cost.util.VarSolver;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Popup menu built from a TAB table named by def ("LOC:name" or "GLB:name", optionally followed by
 * "|mask"). Row 0 is skipped. In each other row, column 1 is the label, column 2 the action tokens
 * and column 3 an optional enable formula.
 */
public class G_Popup extends PopupMenu
		implements ActionListener, VarSolver {

  Global g = null;
  LBase lb = null;
  String def = null;
  LT_interface lti = null;
  java.util.Vector param = new java.util.Vector();
  Hashtable actions = new Hashtable();
  Hashtable gruppi = new Hashtable();

  public G_WaitCursor wc = null;
  LBase reflb = null;

  /**
   * Password prompt shown before an action prefixed "?SUPER:" or "?USER:". The constructor returns
   * at once. The dialog runs on its own thread, which blocks until OK, Enter, Cancel or window
   * close, and runs the action only on a match.
   */
  public static class VerifyPwd extends Dialog implements ActionListener, Runnable {

    boolean su;
    String[] v;
    String uname,upass;
    Label label1,label2,cname;
    TextField cpass;
    Button OKbutton,CANCbutton;
    boolean result;
    boolean okdone;
    private final G_Popup owner;

    public VerifyPwd(G_Popup owner, boolean su, String[] v) {
		super(owner.g.lstarter.GetLBase().GetSafeFrame(), Global.abc[81]);
		this.owner = owner;
        this.v = v;
        this.su = su;
        uname = owner.g.connlti.getValueRowCol(2,0);
        // In superuser mode there is nothing to compare locally; the typed text is stored in upass
        // and checked by CheckSU after the wait.
        upass = su ? null : owner.g.connlti.getValueRowCol(3,0);
        okdone = false;
        new Thread(this).start();
    }
    
    public void run() {
            setLayout(null);
            setFont(new Font("TimesRoman", Font.BOLD, 13));
            setBackground(SystemColor.control);
            setResizable(false);
            // Showing once creates the native peer, so getInsets() below returns the real border
            // sizes instead of zero.
            setVisible(true);
            setVisible(false);
            setBounds(160,200,330,120+getInsets().top);
			label1 = new Label(Global.abc[7]);
			label1.setBackground(SystemColor.control);
			label1.setBounds(10+getInsets().left,10+getInsets().top,70,20);
			add(label1);
            cname = new Label(su ? "superuser" : uname);
            cname.setBackground(SystemColor.control);
            cname.setBounds(90+getInsets().left,10+getInsets().top,200,20);
			add(cname);
			label2 = new Label(Global.abc[8]);
			label2.setBackground(SystemColor.control);
			label2.setBounds(10+getInsets().left,36+getInsets().top,70,20);
			add(label2);
			cpass = new TextField();
            add(cpass);
            cpass.setEchoCharacter('*');
			cpass.setBounds(90+getInsets().left,36+getInsets().top,200,23);
            cpass.addActionListener(this);
			OKbutton = new Button(Global.abc[16]);
			add(OKbutton);
			OKbutton.setBounds(28+getInsets().left,78+getInsets().top,80,28);
			OKbutton.setEnabled(true);
			OKbutton.addActionListener(this);
			CANCbutton = new Button(Global.abc[17]);
			add(CANCbutton);
			CANCbutton.setBounds(220+getInsets().left,78+getInsets().top,80,28);
			CANCbutton.setEnabled(true);
			CANCbutton.addActionListener(this);
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			setVisible(true);
			show();
            try {
                // Released by notify() from actionPerformed or processWindowEvent.
                synchronized(this) { while ( !okdone ) wait(); }
                if ( su ) result = owner.g.CheckSU(upass);
                if ( result ) cpass.setBackground(Color.green);
                else cpass.setBackground(Color.red);
                // Leaves the field green or red for a second before the dialog closes.
                Thread.sleep(1000);
            } catch (Exception e2) { }
            setVisible(false);
            dispose();
			if ( result ) G_Popup.ExecAction(owner.g,owner.lb,v,owner.wc);			
    }

    public void actionPerformed(ActionEvent e) {
		try {
            if ( e.getSource() == OKbutton ||
                      e.getSource() == cpass ) {
                // Ignores a second OK or Enter after the first was accepted; Cancel is not
                // blocked.
                if ( okdone ) return;
                okdone = true;
                // In superuser mode upass is null here, so result stays false until CheckSU sets
                // it.
                result = cpass.getText().equals(upass);
                upass = cpass.getText();
                synchronized(this) { notify(); }
            } else if ( e.getSource() == CANCbutton ) {
                result = false;
                synchronized(this) { okdone = true; notify(); }
            }
		}
		catch (Exception exc) { exc.printStackTrace(); }
    }

	protected void processWindowEvent(WindowEvent e) 
	{
		switch ( e.getID() ) {
		case  WindowEvent.WINDOW_CLOSING:
            result = false;
            synchronized(this) { okdone = true; notify(); }
			break;
		}
		super.processWindowEvent(e);
	}
    
  }

  public G_Popup(Global g, LBase lb, String def) {
	super();
    this.g = g;
    this.lb = lb;
    this.def = def;
  }
  
  public boolean Start(Component comp, int x, int y) {
    int group = -1;
    Hashtable repo = null;
    String rawsrc = def;
    String src = rawsrc;
    // A '|' at position 0 is not taken as a mask separator. A non-numeric mask leaves group at -1,
    // which shows every row.
    int p = rawsrc.indexOf('|');
    if ( p > 0 ) {
        src = rawsrc.substring(0,p);
        try {
    		group = Integer.parseInt(rawsrc.substring(p+1));
        } catch (Exception esce) { }
    }
    // The four-character prefix selects the repository; the rest is the table key.
    if ( src.startsWith("LOC:") ) repo = lb.repo;
    else if ( src.startsWith("GLB:") ) repo = g.repo;
    if ( repo == null ) {
        System.out.println("ERROR: bad source definition in popup");
        return false;
    }
    lti = (LT_interface) repo.get(src.substring(4));
    if ( lti == null ) return false;
    reflb = lti.GetLBase();
    if ( lti.GetType() != 1 ) {
        System.out.println("ERROR: source for popup must be TAB");
        return false;
    }
    int nr = lti.getRowCount();
    int nc = lti.getColCount();
    for ( int i=1; i<nr; i++ ) {
        if ( group >= 0 ) {
            // Bit i-1 enables row i, so mask 5 (binary 101) shows rows 1 and 3. Java masks the
            // shift count to five bits, so row 33 reuses bit 0.
            if ( (group&(1<<(i-1))) == 0 ) continue;
        }
		MenuItem mnu;
        String label = lti.getValueRowCol(i,1);
        String lbullet = label;
        Menu cmnu = this;
        String path = "";
        // Each '/' in the label opens a submenu. Submenus are cached by full path in gruppi, so
        // rows sharing "A/B" land in the same menu.
        for ( int p0=lbullet.indexOf('/'); p0>=0; p0=lbullet.indexOf('/') ) {
            String lab0 = lbullet.substring(0,p0);
            lbullet = lbullet.substring(p0+1);
            path += "/" + lab0;
            Menu v1 = (Menu) gruppi.get(path);
            if ( v1 == null ) {
                v1 = new Menu(lab0);
                v1.setFont(reflb==null?lb.font:reflb.font);
                gruppi.put(path,v1);
                v1.addActionListener(this);
                cmnu.add(v1);
            }
            cmnu = v1;
        }
        // A last segment of "---" adds a separator and registers no action.
        if ( !lbullet.equals("---") ) {
            mnu = new MenuItem(lbullet);
            mnu.setFont(reflb==null?lb.font:reflb.font);
            // The full label is the key into actions; two rows with the same label both run the
            // action of the later row.
            mnu.setActionCommand(label);
			if ( nc > 2 ) {
	            String pars = lti.getValueRowCol(i,3);
	            // Everything after "FORBID:" becomes the literal FALSE when EvalForbid holds, else
	            // TRUE, so the formula can use it directly.
	            int px = pars.indexOf("FORBID:");
	            if ( px >= 0 ) {
					String stt = pars.substring(px+7);
					stt = ParamSubstitution(comp,x,y,stt);
					pars = pars.substring(0,px) + (g.EvalForbid(stt) ? "FALSE" : "TRUE");
	            }
				Formula f = new Formula(pars);
				try {
					f.Evaluate(this);
					// Only a FALSE result disables the item; a formula that throws leaves it
					// enabled.
					if ( "FALSE".equals(f.LastEvalValue()) ) mnu.setEnabled(false);
				} catch (Exception ex) {
					ex.printStackTrace();
					mnu.setEnabled(true);
				}
			}
            cmnu.add(mnu);
            String action = lti.getValueRowCol(i,2);
            StringTokenizer st = new StringTokenizer(action,"\247");
            int nt = st.countTokens();
            String param[] = new String[nt];
            for ( int ii=0; ii<nt; ii++ ) {
                param[ii] = st.nextToken();
            }

            // riunisce al token seguente ogni token che termina con GLB:
            for ( int ii=nt-2; ii>0; ii-- ) {
				// Example: tokens STORE, GLB:, T1, v become STORE, GLB:§T1, v. Token 0 is never
				// merged, and the last token is only ever absorbed.
				while ( ii < nt-1 && param[ii].endsWith("GLB:") ) {
					String[] newparam = new String[nt-1];
					for ( int iii=0; iii<nt; iii++ ) {
						int jjj = iii <= ii ? iii : iii - 1;
						newparam[jjj] = param[iii];
					}
					newparam[ii] = param[ii]+((char)167)+param[ii+1];
					param = newparam;
					nt--;
				}
            }

            // Token 0 is the command name and is never substituted.
            for ( int ii=1; ii<nt; ii++ ) {
                if ( param[ii].startsWith("*") )
					System.out.println("ERRORE * in popup");
                // A leading "@" marks a formula whose result replaces the token.
                if ( param[ii].startsWith("@") ) {
					Formula f = new Formula(param[ii].substring(1));
					try {
						f.Evaluate(this);
						param[ii] = f.LastEvalValue();
					} catch (Exception exf) {
						exf.printStackTrace();
						param[ii] = param[ii];
					}
				} else {
                    // STORE targets are cell references parsed later by LTparse, so they skip name
                    // resolution.
                    if ( !param[0].equals("STORE") ) {
        				param[ii] = g.ResolvePlusNames(lb,param[ii]);
                    }
					param[ii] = ParamSubstitution(comp,x,y,param[ii]);
				}
            }
            actions.put(label,param);

        } else cmnu.addSeparator();
    }
    addActionListener(this);
    if ( Global.robot != null )
    	Global.robot.SetTime(G_Robot.SEND_ESCAPE,System.currentTimeMillis()+30000);
    show(comp,x,y);
    return true;
  }
  
  /**
   * "#k" returns the k-th added parameter; any other name goes to Global. Any error, including a
   * missing index, yields "".
   */
  public String getValue(String s) {
	try {
		if ( s.startsWith("#") ) {
			int k = Integer.parseInt(s.substring(1));
			return (String)(param.elementAt(k));
		}
		return g.getValue(s,lb);
	} catch (Exception e) {
		return "";
	}
  }
  
  public void AddParam(String par) {
  	param.addElement(par);
  }

  /**
   * Replaces #0 to #9 with a parameter (one digit only), #x and #y with the point relative to
   * comp, and #X and #Y with screen coordinates. Example: "#x,#Y" with x=5, y=7 and comp at
   * (100,200) gives "5,207". A missing parameter inserts nothing; a '#' before any other
   * character, or at the end, is dropped.
   */
  private String ParamSubstitution(Component comp, int x, int y, String stt) {
  	String ss = "";
	int j;
	while ( (j=stt.indexOf('#')) >= 0 ) {
		ss += stt.substring(0,j);
		stt = stt.substring(j+1);
		if ( stt.length() > 0 ) {
			if ( Character.isDigit(stt.charAt(0)) ) {
				try {
					ss += (String)(param.elementAt(Integer.parseInt(stt.substring(0,1))));
				} catch (Exception acce) {
				}
				stt = stt.substring(1);
			} else if ( stt.charAt(0) == 'x' ) {
				ss += Integer.toString(x);
				stt = stt.substring(1);
			} else if ( stt.charAt(0) == 'y' ) {
				ss += Integer.toString(y);
				stt = stt.substring(1);
			} else if ( stt.charAt(0) == 'X' ) {
				Point p = comp.getLocationOnScreen();
				ss += Integer.toString(p.x+x);
				stt = stt.substring(1);
			} else if ( stt.charAt(0) == 'Y' ) {
				Point p = comp.getLocationOnScreen();
				ss += Integer.toString(p.y+y);
				stt = stt.substring(1);
			}
		}
	}
	ss += stt;
	return ss;
  }
  public void actionPerformed(ActionEvent e) {
  	if ( Global.robot != null )
    	Global.robot.SetTime(G_Robot.SEND_ESCAPE,0);
	String[] v = (String[]) actions.get(e.getActionCommand());
	// The prefix is stripped from the stored token before prompting.
	if ( v[0].startsWith("?SUPER:") ) {
		v[0] = v[0].substring(7);
		new VerifyPwd(this,true,v);
	} else if ( v[0].startsWith("?USER:") ) {
		v[0] = v[0].substring(6);
		new VerifyPwd(this,false,v);
	} else ExecAction(g,lb,v,wc);
  }
  
  /**
   * Runs a parsed action whose command is v[0]. Returns false for an unknown command.
   */
  public static boolean ExecAction(Global g, LBase lb, String[] v, G_WaitCursor wc) {
	if ( v[0].equals("SENDREC") ) {
		// v[1] is the tag, and v[2] onward are the field values in order.
		Record rec = new Record(v.length-2);
		rec.tagName = v[1];
		rec.alive = true;
		for ( int iz=2; iz<v.length; iz++ )
			rec.fieldValues[iz-2] = v[iz];
		g.CallSendRecord(rec,wc);
    } else if ( v[0].equals("SENDMET") ) {
		Record rec = new Record(v.length-2);
		rec.tagName = v[1];
		rec.alive = true;
		for ( int iz=2; iz<v.length; iz++ )
			rec.fieldValues[iz-2] = v[iz];
		g.CallSendMeta(rec);
    } else if ( v[0].equals("OPENFRAME") ) {
		// Tokens are joined with no separator.
		String paramstring = "";
		for ( int iz=1; iz<v.length; iz++ )
			paramstring += v[iz];
		g.CallFrame(lb,paramstring);
    } else if ( v[0].equals("OPENDIALOG") ) {
		String paramstring = "";
		for ( int iz=1; iz<v.length; iz++ )
			paramstring += v[iz];
		g.CallDialog(lb,paramstring);
    } else if ( v[0].equals("OPENVIDEO") ) {
		g.CallVideo(lb,v);
    } else if ( v[0].equals("STORE") ) {
		// Tokens after the command come in pairs of cell reference and value; a reference LTparse
		// cannot resolve is skipped.
		for ( int iz=1; iz<v.length; iz += 2 ) {
	        int[] rc = new int[2];
            LT_interface lti = g.LTparse(lb,v[iz],rc);
			if ( lti != null )
            	lti.setValueRowCol(rc[0],rc[1],v[iz+1]);
		}
    } else if ( v[0].equals("RACMD") ) {
    	G_LRAclient mvrac = new G_LRAclient(g,v[1],0);
    	String cmnd = "";
    	for ( int iz=2; iz<v.length; iz++ ) cmnd += ((iz==2) ? "" : " ")+v[iz];
    	if ( mvrac != null ) mvrac.RAcommand(cmnd);
    } else if ( v[0].equals("LRACMD") ) {
    	String cmnd = "";
    	// Sent to the first remote client, with tokens joined by spaces.
    	for ( int iz=1; iz<v.length; iz++ ) cmnd += ((iz==1) ? "" : " ")+v[iz];
    	if ( g.mvracs != null && g.mvracs[0] != null ) g.mvracs[0].RAcommand(cmnd);
    } else return false;
	return true;
  }
}
