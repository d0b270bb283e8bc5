/*
 * Starts the standalone application. main2 reads settings from an INI file named by the first
 * argument, while main3 takes them as eight fixed command-line values. Both then build an LFrame,
 * copy the settings into its LBase's shared object through Setup, queue preloads and load the
 * initial LNI. Once running, the object acts as the LStarterinterface host: it builds image and
 * sound URLs from the host, port and postcode held in lb.g, launches OS commands and appends to a
 * log file. lb must be set by main2 or main3 before GetImage, GetSound or GetLBase are used.
 */
package cost.lambda;

import cost.util.INIRead;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

// A Lambda object is used for:
//   * containing full standalone LNI/LIK application
//   * emulating applet environment for LNI/LIK development

public class Lambda extends Component implements LStarterinterface
{
	/**
	 * Set by the "rcx" key; a ":port" suffix is split off into rcx_port.
	 */
	String rcx_host=null;
	int rcx_port=2007;
	String chi_host="localhost";
	int chi_port=80;
	/**
	 * Turned on when the chi_port value starts with "S"; it only affects the default server entry
	 * built when no "chi" keys were given.
	 */
	boolean secureserver=false;
	Vector servlist=null;
	int phi_port=8080;
	int lra_port=2017;
	/**
	 * Name of the initial LNI, passed both to lb.g.LoadINI and to lb.Parse.
	 */
	String inifile="default.lni";
	int language=0;
	int ini_mode=0;
	String inisource=null;
	String ctxttag=null;
	/**
	 * Letter mapping from the "con_mode" key: A gives 1, M gives 2, F gives 3, O gives 0, and any
	 * other letter gives 1.
	 */
	int con_mode=1;
	char con_type='c';
	/**
	 * Letter mapping from the "log_mode" key: G gives 0, N gives 1, L gives 2, C gives 3, and any
	 * other letter gives 0.
	 */
	int log_mode=0;
	String compress="D10";
	char crypto='0';
	public String username="guest";
	public String password="guest";
	public String nickname="";
	/**
	 * Slots 0, 3, 4, 5 and 7 are set from forceblock, avoidcache, nofastsock, serverlog and
	 * forcephihost, with 1 for a value starting with "t" and 2 otherwise; slots no key sets stay
	 * 0.
	 */
	int[] flags=new int[10];

//--------------------------------------------------------------------------------

// Standalone entry point
	public static void main(String[] argst)
	{
		// argst must hold at least one element, the path of the parameter file.
		new Lambda().main2(argst);
	}

	/**
	 * Collects the "profile" values that appear before the first other key.
	 */
	private Vector prolist=null;
	/**
	 * Chosen profile name plus a trailing '.', used as the prefix that keys must carry.
	 */
	private String profile=null;
	private String logto=null;
	private String udpalarm=null;
	private String forbidlist=null;
	private String preloadini=null;
	private String preloadimg=null;
	private String preloadplt=null;
	boolean undecorated=false;
	LFrame lf=null;
	public LBase lb=null;
	/**
	 * Ten slots filled from keys extra0 to extra9; unset slots are empty strings.
	 */
	String[] extrapars=new String[10];

	public void main2(String[] argst)
	{	String val;
		String[] stk;
		GSelectorFrame cdl;
		DataInputStream dis=null;
		
		// preset extra parameters
		for(int i=0;i<10;i++) extrapars[i]="";
					
		// LIK establish or close connection under command
		flags[1]=2;
		// No key in the parameter file changes slots 1 and 2, so they keep this value.
		flags[2]=2;

		// read parameter file
		INIRead ir=new INIRead(argst[0],null);

		// get connection parameters from configuration file
		if(ir.Open())
		{	while((stk=ir.Fetch())!=null)
			{
				// strip profile info if any
				if(profile==null)
				{	if(stk[0].equals("profile"))
					{	if(prolist==null) prolist=new Vector();
						// Profile lines are only collected, never treated as parameters.
						prolist.addElement(stk[1]);
						continue;
					}
					else
					if(prolist!=null)
					{	if(prolist.size()>1)
						{	cdl=new GSelectorFrame("Start LNI selection");
							for(int i=0;i<prolist.size();i++)
							{	String pnam=(String)prolist.elementAt(i);
								if(pnam.indexOf(';')<0) cdl.addChoice(pnam);
								else cdl.addChoice(pnam.substring(pnam.indexOf(';')+1));
							}
							// getChoice is used as an index into prolist, so choices must be added
							// in list order.
							profile=(String)prolist.elementAt(cdl.getChoice());
						}
						else
						if(prolist.size()==1) profile=(String)prolist.firstElement();
						// Keeps only the part before ';', so "b;Home" becomes "b".
						if(profile.indexOf(';')>=0) profile=profile.substring(0,profile.indexOf(';'));
						// With profile "b." the key "b.rcx" becomes "rcx", and keys without that
						// prefix are skipped.
						profile+='.'; // add qualifier for future compare
						// Clearing prolist keeps the selection from running again on later lines.
						prolist=null;
					}
				}
				// If the file has no profile lines, profile stays null and every key is used
				// unprefixed.
				if(profile!=null)
				{	if(stk[0].startsWith(profile)) stk[0]=stk[0].substring(profile.length());
					else continue;
				}

				// get value from command line
				if(stk[1].equals("?"))
				{	System.out.print("Input parameter '"+stk[0]+"': ");
					try
					{	if(dis==null) dis=new DataInputStream(System.in);
						// At end of input readLine returns null, and the resulting exception makes
						// the key skipped.
						val=dis.readLine().trim();
						stk[1]=val;
					}
					catch(Exception e)
					{	continue;
					}
				}
				
				// keep parameter
				if(stk[0].equals("rcx"))
				{	rcx_host=stk[1].trim();
					// For "srv:2010" the host becomes "srv" and the port 2010; if the port does
					// not parse, the host is still cut and the port keeps its old value.
					int rcx_idx=rcx_host.indexOf(':');
					if(rcx_idx>=0)
					{	try	{ rcx_port=Integer.parseInt(rcx_host.substring(rcx_idx+1)); }			catch(Exception e) {};
						rcx_host=rcx_host.substring(0,rcx_idx);
					}
				}
				else
				if(stk[0].equals("chi_host"))
					chi_host=stk[1].trim();
				else
				if(stk[0].equals("chi_port"))
				{	String chirus=stk[1];
					// For "S443", secureserver becomes true and the port 443.
					if(chirus.startsWith("S"))
					{	secureserver=true;
						chirus=chirus.substring(1);
					}	
					try	{ chi_port=Integer.parseInt(chirus); }
						catch(NumberFormatException e)
					{}
				}
				else
				if(stk[0].equals("chi"))
				{	// multiple CHI servers
					// Once any "chi" key fills servlist, the single-server default built after
					// parsing is skipped, and chi_host and chi_port no longer matter.
					if(servlist==null) servlist=new Vector();
					CHIreference chirus=new CHIreference("localhost");
					chirus.Parse(stk[1]);
					servlist.addElement(chirus);
				}
				else
				if(stk[0].equals("phi_port"))
				{	try	{ phi_port=Integer.parseInt(stk[1]); }
						catch(NumberFormatException e)
					{}
				}
				else
				if(stk[0].equals("lra_port"))
				{	try	{ lra_port=Integer.parseInt(stk[1]); }
						catch(NumberFormatException e)
					{}
				}
				else
				if(stk[0].equals("postcode"))
					postcode=stk[1].trim();
				else
				if(stk[0].equals("ini_file"))
					inifile=stk[1].trim();
				else
				if(stk[0].equals("compress"))
					compress=stk[1].trim();
				else
				if(stk[0].equals("language"))
				{	try	{ language=Integer.parseInt(stk[1]); }
						catch(NumberFormatException e)
					{}
				}
				else
				if(stk[0].equals("con_mode"))
				{	switch(stk[1].charAt(0))
					{	case 'A': case 'a':
							con_mode=1; break;
						case 'F': case 'f':
							con_mode=3; break;
						case 'M': case 'm':
							con_mode=2; break;
						case 'O': case 'o':
							con_mode=0; break;
						default:
							con_mode=1; break;
					};
				}
				else
				if(stk[0].equals("ini_mode"))
				{	if(stk[1].startsWith("PSI:"))
					{	ini_mode=1;
						// Prefix mapping: "PSI:" gives 1, "PSIX:" gives 2, "FILE:" gives 3; the
						// rest of the value becomes inisource.
						inisource=stk[1].substring(4);
					}
					else
					if(stk[1].startsWith("PSIX:"))
					{	ini_mode=2;
						inisource=stk[1].substring(5);
					}
					else
					if(stk[1].startsWith("FILE:"))
					{	ini_mode=3;
						inisource=stk[1].substring(5);
					}
					else
					{	ini_mode=0;
						inisource=null;
					}
				}
				else
				if(stk[0].equals("con_type"))
					con_type=Character.toLowerCase(stk[1].charAt(0));
				else
				if(stk[0].equals("log_mode"))
				{	switch(stk[1].charAt(0))
					{	case 'G': case 'g':
							log_mode=0; break;
						case 'N': case 'n':
							log_mode=1; break;
						case 'L': case 'l':
							log_mode=2; break;
						case 'C': case 'c':
							log_mode=3; break;
						default:
							log_mode=0; break;
					};
				}
				else
				if(stk[0].equals("contxtag"))
					ctxttag=stk[1].trim();
				else
				if(stk[0].equals("username"))
					username=stk[1].trim();
				else
				if(stk[0].equals("password"))
					password=stk[1].trim();
				else
				if(stk[0].equals("nickname"))
					nickname=stk[1].trim();
				else
				if(stk[0].startsWith("extra"))
				{	try
					{	int rcu=Integer.parseInt(stk[0].substring(5));
						// "extra3" fills slot 3; indexes outside 0 to 9 and non-numeric suffixes
						// are ignored.
						if(rcu>=0 && rcu<10) extrapars[rcu]=stk[1];
					}
					catch(NumberFormatException e)
					{}
				}
				else
				if(stk[0].equals("avoidcache"))
					flags[3]=stk[1].toLowerCase().startsWith("t")?1:2;
				else
				if(stk[0].equals("nofastsock"))
					flags[4]=stk[1].toLowerCase().startsWith("t")?1:2;
				else
				if(stk[0].equals("forceblock"))
					flags[0]=stk[1].toLowerCase().startsWith("t")?1:2;
				else
				if(stk[0].equals("serverlog"))
					flags[5]=stk[1].toLowerCase().startsWith("t")?1:2;
				else
				if(stk[0].equals("forcephihost"))
					flags[7]=stk[1].toLowerCase().startsWith("t")?1:2;
				else
				if(stk[0].equals("proxyset"))
					Global.proxySet=stk[1].trim();
				else
				if(stk[0].equals("security"))
				{	if(stk[1].equals("CRYPTO")) crypto='1';
				}
				else
				if(stk[0].equals("logto"))
					logto=stk[1].trim();
				else
				if(stk[0].equals("forblist"))
					forbidlist=stk[1].trim();
				else
				if(stk[0].equals("inipreload"))
					preloadini=stk[1].trim();
				else
				if(stk[0].equals("bmppreload"))
					preloadimg=stk[1].trim();
				else
				if(stk[0].equals("pltpreload"))
					preloadplt=stk[1].trim();
				else
				if(stk[0].equals("undecorated"))
					undecorated=stk[1].toLowerCase().startsWith("t");
				else
				if(stk[0].equals("mvclient"))
					mvclist.addElement(stk[1]);
			}
			ir.Close();
		}

		// prepare root frame
		lf=new LFrame();

		// disable frame decorations
		if(undecorated)
		{	try
			{	lf.removeNotify();
				lf.setUndecorated(true);
				lf.addNotify();
			}
			catch(Exception e)
			{}
		}

		// single root frame only
		lb=lf.lb;

		// build server list
		if(servlist==null)
		{	servlist=new Vector();
			CHIreference chirus=new CHIreference(chi_host);
			chirus.chi_port=chi_port;
			chirus.secureserver=secureserver;
			servlist.addElement(chirus);
		}

		// initialize special parameters
		lb.g.rcx_host=rcx_host;
		lb.g.rcx_port=rcx_port;
		lb.g.forbidlist=forbidlist;
		lb.g.mvclist=mvclist;
		lb.g.postcode=postcode;

		// initialize LNI/LIK environment
		lb.g.Setup(this,servlist,phi_port,language,con_mode,con_type,
							 log_mode,ini_mode,inisource,ctxttag,compress,crypto,
							 username,password,nickname,flags,extrapars,lra_port);
		lb.dieonclose=true;

		// The preload keys are queued only after Setup, with a type letter per key.
		if(preloadini!=null) lb.g.PreLoadJob(preloadini,'L');
		if(preloadimg!=null) lb.g.PreLoadJob(preloadimg,'B');
		if(preloadplt!=null) lb.g.PreLoadJob(preloadplt,'P');

		// pull initial LNI
		Vector lnilist=lb.g.LoadINI(inifile);

		// initialize LFrame
		if(lnilist!=null)
		{	lb.LoadINI(lnilist);
			lb.Parse(inifile);
			lf.Setup();
		}
		else System.out.println("Remote INI error: not found");
	}
	
//--------------------------------------------------------------------------------
	
	public void main3(String[] argst)
	{	Object dis = null;
		
		// preset extra parameters
		for(int i=0;i<10;i++) extrapars[i]="";
					
		// LIK establish or close connection under command
		flags[1]=2;
		flags[2]=2;

		// get connection parameters from command line
		//  par 1 is RCX host
		//  par 2 is RCX port
		//  par 3 is PSI host
		//  par 4 is PSI port
		//  par 5 is username
		//  par 6 is password
		//  par 7 is master selector
		//  par 8 is the postcode (or empty string, if none)

		// RCX host
		rcx_host=argst[0];

		// RCX port
		try
		{	rcx_port=Integer.parseInt(argst[1]); }
		catch(Exception e)
		{	// use default rcx_port
			// A missing or non-numeric port falls back to 2007.
			rcx_port=2007;
		}
		
		// PSI host
		chi_host=argst[2];

		// PSI port
		try
		{	chi_port=Integer.parseInt(argst[3]); }
		catch(NumberFormatException e)
		{ chi_port=80; }

		// PSI source for pulling the LNI on the fly
		ini_mode=1;
		// The LNI is pulled from PSI source GUARD_LNI; the selector "L1" gives
		// "Guardian/LNI/GuardianL1.lni".
		inisource="GUARD_LNI";
		inifile="Guardian/LNI/Guardian"+argst[6]+".lni";
		
		language=1;
		
		// Regular connection
		con_mode=1;
		
		// Unlike main2, these settings are fixed and not read from any file; argst needs all eight
		// elements.
		con_type='s';
		
		// No compression
		compress="NO";
		
		// Default log_mode and other unused parameters
		log_mode=0;

		// Guest name
		username=argst[4];

		// Guest password
		password=argst[5];

		// Postcode
		postcode=argst[7];
		// A blank postcode becomes null, so image and sound paths get no "post" prefix.
		if (postcode.trim().length() == 0) postcode = null;

		// prepare root frame
		lf=new LFrame();

		// disable frame decorations
		if(undecorated)
		{	try
			{	lf.removeNotify();
				lf.setUndecorated(true);
				lf.addNotify();
			}
			catch(Exception e)
			{}
		}

		// single root frame only
		lb=lf.lb;

		// build server list
		if(servlist==null)
		{	servlist=new Vector();
			// servlist is built here from chi_host and chi_port; secureserver is false unless it
			// was set on the object before this call.
			CHIreference chirus=new CHIreference(chi_host);
			chirus.chi_port=chi_port;
			chirus.secureserver=secureserver;
			servlist.addElement(chirus);
		}

		// initialize special parameters
		lb.g.rcx_host=rcx_host;
		lb.g.rcx_port=rcx_port;
		lb.g.forbidlist=forbidlist;
		lb.g.mvclist=mvclist;
		lb.g.postcode=postcode;

		// initialize LNI/LIK environment
		lb.g.Setup(this,servlist,phi_port,language,con_mode,con_type,
							 log_mode,ini_mode,inisource,ctxttag,compress,crypto,
							 username,password,nickname,flags,extrapars,lra_port);
		lb.dieonclose=true;

		if(preloadini!=null) lb.g.PreLoadJob(preloadini,'L');
		if(preloadimg!=null) lb.g.PreLoadJob(preloadimg,'B');
		if(preloadplt!=null) lb.g.PreLoadJob(preloadplt,'P');

		// pull initial LNI
		Vector lnilist=lb.g.LoadINI(inifile);

		// initialize LFrame
		if(lnilist!=null)
		{	lb.LoadINI(lnilist);
			lb.Parse(inifile);
			lf.Setup();
		}
		else System.out.println("Remote INI error: not found");
	}
	
//--------------------------------------------------------------------------------

  public boolean isApplet()
	{	return false;
	}

  public Image GetImage(String cod)
  {	Image ir;
  	int idx=0;

 		try
 		{	if(cod.startsWith("/")) cod=cod.substring(1);
 			while((idx=cod.indexOf('+'))>=0)
		 		cod=cod.substring(0,idx)+"%2b"+cod.substring(idx+1);
		  if(lb.g.postcode!=null) cod="post"+lb.g.postcode+"/"+cod;
			ir=Toolkit.getDefaultToolkit().createImage(new URL("http"+(lb.g.secureserver?"s":"")+"://"+lb.g.chi_host+':'+lb.g.chi_port+'/'+cod));
		}
		catch(Exception e)
		{	ir=null;
		}
		return ir;
  }

  public Image CreateImage(int w,int h)
  {	return lf.createImage(w,h);
  }

  /**
   * Builds the URL like GetImage, but without '+' escaping; errors print a stack trace and return
   * null.
   */
  public AudioClip GetSound(String cod)
  {	AudioClip au;
    
 		try
 		{	if(cod.startsWith("/")) cod=cod.substring(1);
		  if(lb.g.postcode!=null) cod="post"+lb.g.postcode+"/"+cod;
  		au=Applet.newAudioClip(new URL("http"+(lb.g.secureserver?"s":"")+"://"+lb.g.chi_host+':'+lb.g.chi_port+'/'+cod));
		}
  	catch(Exception e)
  	{	e.printStackTrace();
  		return null;
  	}
  	return au;
  }
  
// Execution registry for running applications

	Hashtable execlist=new Hashtable();
	Vector mvclist=new Vector();

  /**
   * In mono mode, exitValue throws while the earlier process for the same command is still alive,
   * so the method returns false and starts nothing. Otherwise the new process replaces the stored
   * one. Non-mono launches are not tracked. A failed exec also returns false.
   */
  public boolean Execute(String cmd,boolean mono)
  {	try
  	{	if(mono)
  		{	Process proc=(Process)execlist.get(cmd);
  			if(proc!=null) proc.exitValue(); // throws while the previous instance still runs
  			proc=Runtime.getRuntime().exec(cmd);
  			execlist.put(cmd,proc);
  		}
  		else Runtime.getRuntime().exec(cmd);
  	}
  	catch(Exception e)
  	{	e.printStackTrace();
  		return false;
  	}
  	return true;
  }

// interface implementation
  public Component GetComponent()
  {	return this;
  }

  public LBase GetLBase()
  {	return lb;
  }
  
// Ad hoc URL loading is not supported standalone
  public boolean GoToURL(String url,String wname)
  {	return false;
  }
  
// Appends an entry to the log file, if one is configured
  public void Log(String logdir,String logtxt)
  {	if(logto==null) return;
		// Opens the file in append mode on each call and writes "date;logdir;logtxt" plus the line
		// separator; errors are ignored silently.
		try
		{	DataOutputStream dos=new DataOutputStream(new FileOutputStream(logto,true));
			Date now=new Date();
			dos.writeBytes(now.toString()+';'+logdir+';'+logtxt+System.getProperty("line.separator"));
			dos.close();
		}
		catch(Exception e)
		{}
  }

  /**
   * Set from the "postcode" key or from argst[7], then copied into lb.g.postcode, where the URL
   * builders read it.
   */
  public String postcode=null;
}
