package cost.lambda;

import cost.icom.InterCOM;
import cost.icom.InterCOMException;
import cost.icom.InterCOMinterface;
import cost.util.ChameleonInputStream;
import cost.util.ChameleonOutputStream;
import cost.util.ClientChameleonInputStream;
import cost.util.ClientChameleonOutputStream;
import cost.util.Formula;
import cost.util.INTemplate;
import cost.util.Key;
import cost.util.Record;
import cost.util.Scheda;
import cost.util.Schedina;
import cost.util.SnapViewer;
import cost.util.Template;
import cost.util.VarSolver;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import sun.audio.AudioStream;

/**
 * Each interface has a role here: InterCOMinterface supplies Notify, Accept, CanAccept and the
 * description callbacks, Observer receives changes of the §ACTN table in update, Runnable is the
 * "Global Reader" thread body, and VarSolver lets a Formula pull table values through getValue.
 */
public class Global implements InterCOMinterface, Observer, Runnable, VarSolver {
	// System types ...
	public static final int LTT_TAG=0;
	public static final int LTT_TAB=1;
	public static final int LTT_REC=2;
	public static final int LTT_SND=3;
	public static final int LTT_ACT=4;
	// Linetable actions ...
	public static final int LTA_NEW=0;
	public static final int LTA_ADD=1;
	public static final int LTA_SUB=2;
	public static final int LTA_CNG=3;
	// Server communication modes ...
	public static final int SCM_OFFL=0;
	public static final int SCM_AUTO=1;
	public static final int SCM_MANU=2;
	public static final int SCM_FULL=3;
	// SQL log modes ...
	public static final int SLM_GHOST=0;
	public static final int SLM_NICNM=1;
	public static final int SLM_LOGIN=2;
	public static final int SLM_CRYPT=3;
	// Sort operators ...
	public static final int SOP_DIFFE=0;
	public static final int SOP_EQUAL=1;
	public static final int SOP_GRETH=2;
	public static final int SOP_GREEQ=3;
	public static final int SOP_LESTH=4;
	public static final int SOP_LESEQ=5;
	// Simulation types ...
	public static final int SIM_CHI=0;
	public static final int SIM_PSI=1;
	public static final int SIM_PSIX=2;
	public static final int SIM_FILE=3;
	/**
	 * Login identity modes stored in log_mode; AutomaticLogon switches on the literal values 0, 1
	 * and 2, so 0 and 1 here line up with its first two cases.
	 */
	public static final int LIF_NICK = 0;
	public static final int LIF_USER = 1;
	// Compiler flags
	public static final int LIF_COMPILE=0;
	/**
	 * Indexes of the flags array passed to Setup follow below; each one selects a single integer
	 * option.
	 */
	public static final int LIF_CONNECT=1;
	// Crypto
	public static final char CRYPTO_OFF='0';
	public static final char CRYPTO_ON='1';
	// Additional options ...
	public static final int FLAG_FORCEBLOCK=0;
	public static final int FLAG_RELAYMODE=1;
	public static final int FLAG_REQUIRETEST=2;
	public static final int FLAG_AVOIDCACHE=3;
	public static final int FLAG_NOFASTSOCK=4;
	public static final int FLAG_SERVERLOG=5;
	public static final int FLAG_ROOTDOCBASE=6;
	public static final int FLAG_FORCEPHIHOST=7;
	// Special formula index ...
	public static final int INDEX_ALL=1000000000;
	// Current release number
	public static final int CURREL=60;
	// Other statics ...
	public static final int MAXABC=100;
	/**
	 * Filled in by the static initializer as "name(version)"; the placeholder remains only when
	 * reading os.name throws.
	 */
	public static String osName="???";
	public static String vmVers="???";
	public static String browser="???";
	/**
	 * Either "host:port" from the standard proxy properties or the http entry of the plug-in proxy
	 * list; stays null when neither yields a value, and is reported to InterCOM through ProxyDesc.
	 */
	public static String proxySet=null;
	public static String userName=null;
	public static String userHome=null;
	public static final String NetCommID="Netscape Communicator";
	/**
	 * Sent as the User-Agent header on every CHI request and returned by AgentDesc, so the server
	 * sees the release number CURREL.
	 */
	public static final String useragent="JaMIX-Lambda "+CURREL;
	/**
	 * Context name meaning "no context": it is the default in LoadINI and update() treats it as
	 * the local context.
	 */
	public static final String LOCONTEXT="--";
	/**
	 * Frame icon shared by message frames; loaded by Setup through LoadImage.
	 */
	public static Image icona=null;
	public static boolean wait4stop=false;
	public static boolean otherapplet=false;
	public static Random rnd=new Random();
	// Actual Confirm dialog ...
	public static G_Confirm confdialog=null;
	// Robot
	public static G_Robot robot=null;
	static {
		// Robot ...
		try { robot=new G_Robot(); } catch(Exception e) {}
		// System properties
		try { PrivilegeManager.enablePrivilege("UniversalPropertyRead"); } catch(Throwable t) {}
		// Each property is read in its own try block so that a security refusal on one property
		// leaves the others and their defaults untouched.
		try { osName=System.getProperty("os.name"); } catch(Exception e) {}
		try { osName=osName+"("+System.getProperty("os.version")+")"; } catch(Exception e) {}
		try { vmVers=System.getProperty("java.version"); } catch(Exception e) {}
		try { vmVers=vmVers+"("+System.getProperty("java.class.version")+")"; } catch(Exception e) {}
		// A missing browser property becomes an empty string rather than null, so later string
		// concatenation prints nothing.
		try { browser=System.getProperty("browser"); if(browser==null) browser="";; } catch(Exception e) {}
		try { userName=System.getProperty("user.name"); } catch(Exception e) {}
		try { userHome=System.getProperty("user.home"); } catch(Exception e) {}
		// http.proxyHost wins; only when it is absent is the plug-in proxy list consulted.
		try { proxySet=System.getProperty("http.proxyHost"); } catch(Exception e) {}
		if(proxySet==null) {
			String nstp="";
			try { nstp=System.getProperty("javaplugin.proxy.config.list"); } catch(Exception e) {}
			// The plug-in list is scanned for the text after "http=" up to the next comma, e.g.
			// "http=host:8080,ftp=other" gives "host:8080"; if no comma follows, proxySet stays
			// null.
			if(nstp!=null) {
				int iidx=nstp.indexOf("http=");
				if(iidx>=0) {
					nstp=nstp.substring(iidx+5);
					iidx=nstp.indexOf(',');
					if(iidx>=0) {
						proxySet=nstp.substring(0,iidx);
					}
				}
			}
		} else {
			// Port is appended even when http.proxyPort is unset, which yields a "host:null" style
			// value.
			try { proxySet=proxySet+":"+System.getProperty("http.proxyPort"); } catch(Exception e) {}
		}
	}
	/**
	 * Only prints the message to standard output; it does not stop anything.
	 */
	public static void PanicSituation(String msg) {
		System.out.println(msg);
	}
	/**
	 * Converts a signed byte to its unsigned value: -1 becomes 255, 127 stays 127.
	 */
	public static int toInt(byte x) {
		int x1=(int)x;
		if(x1<0) x1=x1+256;
		return x1;
	}
	/**
	 * Keeps the low 8 bits and folds values above 127 into the negative byte range: 200 gives -56,
	 * 256 gives 0.
	 */
	public static byte toByte(int x) {
		int x1=x&0xFF;
		if(x1>127) x1=x1-256;
		return (byte)x1;
	}
	/**
	 * Parses "a[,b[,c]]" colour text; an unparsable token stops parsing and keeps what was set so
	 * far.
	 */
	public static Color parseColor(String x) {
		int r=0;
		int g=0;
		int b=0;
		try {
			StringTokenizer strt=new StringTokenizer(x,",");
			// The first token sets all three channels, the second overrides g and r, the third
			// overrides r; with the reversed constructor call below, "10,20,30" ends as
			// r=30,g=20,b=10 and produces new Color(10,20,30), so tokens map to red, green, blue
			// in order and a single token "128" gives grey.
			if(strt.hasMoreTokens()) r=g=b=Integer.parseInt(strt.nextToken());
			if(strt.hasMoreTokens()) r=g=Integer.parseInt(strt.nextToken());
			if(strt.hasMoreTokens()) r=Integer.parseInt(strt.nextToken());
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The constructor arguments are in (b,g,r) order, which matches the token assignment
		// above.
		return new Color(b,g,r);
	}
	/**
	 * Parses "name,size,style" with defaults dialog, 12 and PLAIN; the style number goes straight
	 * to the Font constructor, so 1 means bold and 2 italic as defined by java.awt.Font.
	 */
	public static Font parseFont(String x) {
		String fname="dialog";
		int fsize=12;
		int fstyle=Font.PLAIN;
		try {
			StringTokenizer strt=new StringTokenizer(x,",");
			if(strt.hasMoreTokens()) fname=strt.nextToken();
			if(strt.hasMoreTokens()) fsize=Integer.parseInt(strt.nextToken());
			if(strt.hasMoreTokens()) fstyle=Integer.parseInt(strt.nextToken());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new Font(fname,fstyle,fsize);
	}
	// Data
	// (1) Repository
	public Hashtable repo=new Hashtable();
	/**
	 * DBQData objects keyed by tag name; run() falls back to this table when no TAGData matches an
	 * incoming record, and LTparse reaches it through the "DBQ:" prefix.
	 */
	public Hashtable dbh=new Hashtable();
	/**
	 * TAGData keyed by the resolved tag name used on the wire; run() and OpenTAG look records up
	 * here.
	 */
	public Hashtable tdh=new Hashtable();
	/**
	 * TAGreference objects keyed by reference name (e.g. §LNIS, §CTAG); ObtainTAG resolves a
	 * reference name to its linked TAGData through this table.
	 */
	public Hashtable tdr=new Hashtable();
	/**
	 * PADData keyed by alias; cleared on every ResetLogin so personal data is requested again
	 * after a new login.
	 */
	public Hashtable pdh=new Hashtable();
	/**
	 * Image cache used by LoadImage when toCache is true.
	 */
	public Hashtable imh=new Hashtable();
	/**
	 * INI line vectors keyed by file name, filled by LoadINI and LoadConcat; each vector ends with
	 * a null element.
	 */
	public Hashtable inh=new Hashtable();
	/**
	 * Parsed O3F fonts keyed by font name, filled by LoadO3F unless avoidcache is set.
	 */
	public Hashtable o3f=new Hashtable();
	/**
	 * Plot row vectors keyed by plot name, filled by LoadPLOT unless avoidcache is set.
	 */
	public Hashtable plt=new Hashtable();
	/**
	 * Open LFrame windows keyed by frame name; CallFrame reuses an entry instead of opening a
	 * second frame with the same name.
	 */
	public Hashtable lfh=new Hashtable();
	public Vector cfc=new Vector();
	/**
	 * Names of concatenation files already processed, used by LoadConcat as both a duplicate guard
	 * and its lock object.
	 */
	public Vector catlni=new Vector();
	// RCXTablse unique table list
	public Hashtable rcxtables=new Hashtable();
	// User's interface
	public Hashtable logui=new Hashtable();
	// InterCOM class
	private InterCOM ic=null;
	// RCX class
	private RCXChannel rcx=null;
	// Tag currently being subscribed
	public String stopon=null;
	// Transmission on ?
	private boolean transon=false;
	// Incoming buffer
	private Vector inbuff=new Vector();
	/**
	 * Answer records keyed "sttrm:id" as built in Notify; WaitAns waits on this table's monitor
	 * and removes the entry it takes.
	 */
	private Hashtable ansbuff=new Hashtable();
	/**
	 * Records queued by Enqueue and handed out first-in first-out by Accept.
	 */
	private Vector outbuff=new Vector();
	// Log data
	private Record outrec=null;
	// Internal Thread
	private Thread runner=null;
	/**
	 * Loop condition of run(); ResetLogin clears it and joins the thread to stop the reader.
	 */
	private boolean mustrun=false;
	// Wait cursors pool
	private Hashtable waitcurs=new Hashtable();
	// Simulation interface
	public SimRobotinterface srif=null;
	// Default setup
	public boolean setup=false;
	/**
	 * CHIreference candidates; Check4CHI moves the first reachable one to index 0 so the next
	 * check tries it first.
	 */
	Vector chilist=null;
	// Use RCX instead of direct mode
	public boolean usercx=false;
	// Postcode id ...
	public String postcode=null;
	// Hosts and ports
	public String rcx_host=null;
	/**
	 * Effective CHI address; Check4CHI overwrites it with the entry that answered the ping.
	 */
	public String chi_host="127.0.0.1";
	public String phi_host="127.0.0.1";
	/**
	 * Used with rcx_host only when RCX mode is active; a non-null rcx_host switches Setup to RCX
	 * mode.
	 */
	public int rcx_port=2007;
	public int chi_port=80;
	/**
	 * Replaced by the server_port passed to Setup and again by the port carried in the login key.
	 */
	public int phi_port=8080;
	// Pass through SSL ?
	public boolean secureserver=false;
	// Avoid cache for lambda objects ?
	public boolean avoidcache=false;
	// Force ConStar's block mode on ping test
	public boolean forceblockmode=false;
	// Relay CHI & PHI data through CHI server ?
	public boolean relaychiphi=false;
	// Use fast socket channel if possible ?
	public boolean usefastsock=true;
	// Log access data to server ?
	public boolean log2server=false;
	// Force PHI host with CHI's
	public boolean forcephihost=false;
	// Interface language
	public int language=0;
    // 0=Offline, 1=Automatic, 2=Manual, 3=AutomaticFull
	public int con_mode=SCM_AUTO;
	// Channel type
	public char con_type='c';
	// Login mode
	public int log_mode=LIF_NICK;
	// INI source mode
	public int ini_mode=0;
	/**
	 * Set when Setup receives ini_mode 2; enables the CONTEXT[...] prefix in LoadINI and the
	 * context part of LNI keys.
	 */
	public boolean mscontext=false;
	/**
	 * Tag name of the LNI source; an ALIGN notice naming it marks the LNI data as aligned.
	 */
	public String inisourc=null;
	public String ctxtlist=null;
	/**
	 * One-element array so that the same flag object can be handed to DelayFrame and set later by
	 * Notify when alignment arrives.
	 */
	public boolean alignini[]=new boolean[1];
	// Compression
	public String compress="D10";
	// Encryption
	public char cryptoch=CRYPTO_OFF;
	// Login ...
	public String username="guest";
	/**
	 * Default credentials used by AutomaticLogon when log_mode asks for user and password.
	 */
	public String password="guest";
	public String nickname="";
	public String myaddressforserver=null;
	/**
	 * Name fragment of the forbid list file; when null the forbid list is kept empty.
	 */
	public String forbidlist=null;
	/**
	 * Time of the last forbid list load, in milliseconds; EvalForbid reloads once it is more than
	 * five minutes old.
	 */
	public long forbidtime=0;
	// Launcher controller
	public LStarterinterface lstarter=null;
	// Chameleon Server connection
	public Socket chifs_sock=null;
	/**
	 * Persistent fast-socket streams to the CHI server, created by Check4CHI and replaced whenever
	 * a request finds the connection no longer valid.
	 */
	public ClientChameleonInputStream chifs_in=null;
	public ClientChameleonOutputStream chifs_out=null;
	// Login flag
	public boolean login=false;
	// Runtime generated parameters
	public Schedina sc;
	/**
	 * Replaced by the key parsed from the login answer; its gate name, clearing, area and server
	 * time feed §CONN and remtime.
	 */
	public Key key=new Key();
	// Last login or channel open error
	public int globalerr=0;
	// Time difference between client and server
	public long remtime=0;
	// Java Settings
	public Properties sys=null;
	public Properties prefs=null;
	public String prefsplace=null;
	// Popup element ...
	public G_Popup popup=null;
	// Login Dialog
	public Dialog ldial=null;
	// Default Font ...
	public Font normalfont=new Font("Dialog", Font.PLAIN, 12);
	// Connotation Tables
	public LT_interface connlti;
	/**
	 * §ACTN is observed by this object, so writes to its cells trigger update().
	 */
	public LT_interface actnlti;
	/**
	 * Exists only when Setup ran with context support (ini_mode 2).
	 */
	public LT_interface ctxtlti;
	// Various statics ...
	public static String abc[]=null;
	/**
	 * df[i] formats with exactly i decimal places in US locale; Setup fills all ten entries.
	 */
	public static DecimalFormat df[]=new DecimalFormat[10];
	// Context collector
	public TAGData ctxcollector=null;
	// LNI collector
	public TAGData lnicollector=null;
	// ForbidList
	public Vector forbid=new Vector();
	// Test status
	public boolean testatus=false;
	public boolean uniqueba=false;
	// Last launch parameters
	private LBase lastbase=null;
	/**
	 * Dependency table of the formula currently evaluated, set by GetDynamicString and extended by
	 * getValue.
	 */
	private LT_interface lastltia[][]=null;
	private int lastndex=0;
	// CHICHECK on T_  methods ...
	private long lastchicheck=0;
	// Server time ...
	public long servertime=0;
	// Various flags
	public boolean t[]=new boolean[10];
	// Video data classes
	public Vector mvclist=new Vector();
	/**
	 * One video client per entry of mvclist, built by Setup outside applet mode; stays null in
	 * applet mode.
	 */
	public G_LRAclient mvracs[]=null;
	// Constructor
	public Global() {}
	// Setup variables
	public synchronized void Setup(LStarterinterface lst,Vector chilist,int server_port
		,int language,int con_mode,char con_type
		,int log_mode,int ini_mode,String inisourc,String ctxtlist
		,String compress,char cryptoch,String username,String password,String nickname,int flags[],String extras[],int stack) {
		// Only the first call after construction or ClearCollections does anything; the flag is
		// set at once so a second call returns immediately.
		if(setup) return;
		setup=true;
		this.chilist=chilist;
		for(int i=0;i<this.chilist.size();i++) {
			System.out.println(this.chilist.elementAt(i).toString());
		}
		// The channel type chooses the socket mode: 'c' uses the browser's URLConnection, 'i' and
		// 's' the fast raw socket; any other letter leaves the default.
		switch(con_type) {
		case 'c':
			usefastsock=false;
			break;
		case 'i':
			usefastsock=true;
			break;
		case 's':
			usefastsock=true;
			break;
		}
		// Other options ...
		if(flags[FLAG_FORCEBLOCK]>0) {
			// A positive flag overrides the default: 1 turns the option on, any other positive
			// value turns it off, and 0 leaves the current value.
			forceblockmode=flags[FLAG_FORCEBLOCK]==1;
		}
		if(flags[FLAG_NOFASTSOCK]>0) {
			// Here only the value 2 keeps fast sockets; value 1 or any other positive value
			// switches to URLConnection requests.
			usefastsock=flags[FLAG_NOFASTSOCK]==2;
		}
		if(usefastsock) System.out.println("...using fast sockets");
		else System.out.println("...using browser's agent");
		System.out.println("Detected browser is "+browser);
		// Only an exact 1 forces the PHI host to the CHI host in AskForService.
		if(flags[FLAG_FORCEPHIHOST]==1) forcephihost=true;
		if(flags[FLAG_RELAYMODE]>0) {
			relaychiphi=flags[FLAG_RELAYMODE]==1;
		}
		if(flags[FLAG_AVOIDCACHE]>0) {
			avoidcache=flags[FLAG_AVOIDCACHE]==1;
		}
		System.out.println("Lambda cache is "+(avoidcache?"DISABLED":"ENABLED"));
		// Other setup ...
		this.phi_port=server_port;
		this.language=language;
		this.con_mode=con_mode;
		this.con_type=con_type;
		this.ini_mode=ini_mode;
		this.inisourc=inisourc;
		this.ctxtlist=ctxtlist;
		this.log_mode=log_mode;
		this.compress=compress;
		this.cryptoch=cryptoch;
		this.username=username;
		this.password=password;
		this.nickname=nickname;
		this.lstarter=lst;
		// Builds patterns of growing precision: df[0] uses "###########0", df[1] "###########0.0",
		// df[3] "###########0.000", up to nine decimals in df[9].
		String ddd="###########0";
		df[0]=(DecimalFormat)NumberFormat.getInstance(Locale.US);
		df[0].applyPattern(ddd);
		ddd=ddd+'.';
		for(int i=1;i<10;i++) {
			df[i]=(DecimalFormat)NumberFormat.getInstance(Locale.US);
			ddd=ddd+'0';
			df[i].applyPattern(ddd);
		}
		// Without an RCX host the client talks to CHI directly: it pings the servers now so that
		// later requests have a target and, with fast sockets, an open connection.
		if(rcx_host==null) {
			Check4CHI();
			// Setup other parameters ...
			if(flags[FLAG_SERVERLOG]>0) {
				log2server=flags[FLAG_SERVERLOG]==1;
			}
			System.out.println("Lambda will "+(log2server?"LOG":"NOT log")+" to server");
			// Check for test over with flag ...
			if(flags[FLAG_REQUIRETEST]==1) {
				// With FLAG_REQUIRETEST set to 1 the caller blocks here, polling once a second
				// until some other code sets testatus.
				System.out.println("...waiting for test to finish");
				try {
					while(!testatus) {
						Thread.sleep(1000);
					}
				} catch(Exception e) {}
			}
		} else {
			// RCX mode takes its address from the first CHI entry, disables fast sockets and marks
			// usercx, which reroutes login, sending and file loading through the RCX channel.
			CHIreference chi_ref=(CHIreference)chilist.firstElement();
			chi_host=chi_ref.chi_host;
			// Hostname "localhost" becomes an empty host
			if(chi_host.equals("localhost")) chi_host="";
			chi_port=chi_ref.chi_port;
			usefastsock=false;
			usercx=true;
		}
		// 1 ... Connotation table CONN
		LT_REC conx=new LT_REC("§CONN",null,this);
		// Registered in repo so that "GLB:§CONN[row 0]" references reach it; rows hold status (1),
		// user (2), password (3), server time (4), gate (5), clearing (6), area (7), context (8),
		// context description (9), context host (10) and video mode (11).
		repo.put(conx.name,conx);
		connlti=conx;
		// NFIELD sets eleven values, filled in order from the semicolon-separated VALUES string.
		connlti.ParseParam("NFIELD","11");
		connlti.ParseParam("VALUES","disconnected;(none);(none);-;(none);0;0;--;[local];-;--");
		connlti.Init();
		// 2 ... Connotation table ACTN
		LT_REC actn=new LT_REC("§ACTN",null,this);
		// §ACTN is an input channel: writing row 1 or 2 triggers update(), which performs the
		// requested action and then clears the cell.
		repo.put(actn.name,actn);
		actnlti=actn;
		actnlti.ParseParam("NFIELD","4");
		actnlti.ParseParam("VALUES"," ; ; ; ");
		actnlti.Init();
		// Must be registered after Init so that the initial values do not trigger actions.
		actnlti.getObservable().addObserver(this);
		// 3 ... Connotation table XTRA
		LT_REC xtra=new LT_REC("§XTRA",null,this);
		// §XTRA exposes extras[1] to extras[9]; extras[0] is not used, so the array needs at least
		// ten entries.
		repo.put(xtra.name,xtra);
		xtra.ParseParam("NFIELD","9");
		xtra.ParseParam("VALUES",extras[1]+';'+extras[2]+';'+extras[3]+';'+extras[4]+';'
			+extras[5]+';'+extras[6]+';'+extras[7]+';'+extras[8]+';'+extras[9]);
		xtra.Init();
		// Video data setup
		if(lstarter.isApplet()) {
			connlti.setValueRowCol(11,0,"PE");
		} else {
			// An empty list gets one default local entry so that mvracs[0] always exists outside
			// applet mode.
			if(mvclist.size()==0) mvclist.addElement("127.0.0.1:2017");
			mvracs=new G_LRAclient[mvclist.size()];
			for(int i=0;i<mvclist.size();i++) {
				String host=(String)mvclist.elementAt(i);
				int port=2017;
				// Port 2017 is kept when the text after ':' does not parse; a colon at index 0 is
				// not treated as a separator, so the whole text stays the host.
				int idx=host.indexOf(':');
				if(idx>0) {
					try {
						port=Integer.parseInt(host.substring(idx+1));
					} catch(Exception e) {}
					host=host.substring(0,idx);
				}
				mvracs[i]=new G_LRAclient(this,host,port);
			}
		}
		// Connotation Table Requirements
		if(this.ini_mode==2) {
			// Lambda launched with CONTEXT support
			mscontext=true;
			// Mode 2 is folded into mode 1 with mscontext set, so the LNI branch below also runs.
			this.ini_mode=1;
			// Create virtual Connotation Table §CTXT
			LT_TAB ctxt=new LT_TAB("§CTXT",null,this);
			// Registered globally so that the context lookups in update() can read its rows.
			repo.put(ctxt.name,ctxt);
			ctxtlti=ctxt;
			// Without a context tag list the table is built with four plain columns; with one, it
			// is joined to the §CTAG reference and four columns are selected from it.
			if(this.ctxtlist==null) {
				ctxtlti.ParseParam("AUTOSET","Code;Desc;Stat;Addr");
			} else {
				// Special TAG support
				TAGreference tagr=new TAGreference("§CTAG");
				// The reference name §CTAG is registered in tdr before ObtainTAG, which resolves
				// it by that name.
				tagr.tagName=this.ctxtlist;
				tdr.put(tagr.nameOfData,tagr);
				// Subscribes at once; when not logged in and not in automatic mode this can return
				// null.
				ctxcollector=ObtainTAG(tagr.nameOfData);
				ctxtlti.ParseParam("JOIN","TAG:§CTAG[2]");
				ctxtlti.ParseParam("SELECT","0:2,0:3,0:4,0:0");
			}
			ctxtlti.Init();
		}
		//  0: INI Files from WebServer host
		//  1: INI Files from Chameleon Station (CACHED)
		//  2: As 1 with CONTEXT
		if(this.ini_mode==1) {
			// LNI collector TAG
			TAGreference tagr=new TAGreference("§LNIS");
			tagr.tagName=this.inisourc;
			// Cleared before subscribing so that an ALIGN notice naming inisourc, handled in
			// Notify, can set it to true for the delay frame created next.
			alignini[0]=false;
			tdr.put(tagr.nameOfData,tagr);
			// LoadINI reads INI text from this collector's records when ini_mode is 1.
			lnicollector=ObtainTAG(tagr.nameOfData);
			// Wait for LNI alignment
			new DelayFrame("",alignini);
		}
		// Automatic login (SCM_FULL)
		if(this.con_mode==SCM_FULL) { AutomaticLogon(); }
		// Load standard frame icon
		icona=LoadImage("lambda.gif");
		// Align LOGIN.TXT values
		Vector vvv=LoadTextAsVector("login.txt",true,true);
		if(vvv!=null) {
			for(int i=0;i<vvv.size();i++) {
				String ln=(String)vvv.elementAt(i);
				int idx=ln.indexOf('=');
				if(idx<0) continue;
				try {
					logui.put(ln.substring(0,idx).trim(),ln.substring(idx+1).trim());
				} catch(Exception e) {}
			}
		}
		// Load abc internal data
		vvv=LoadTextAsVector("l_lang"+language+".txt",true,true);
		// Every slot starts as an empty string, so missing language entries print as nothing
		// instead of null.
		abc=new String[MAXABC];
		for(int i=0;i<MAXABC;i++) abc[i]="";
		if(vvv!=null) {
			int indx=0;
			for(int i=0;i<vvv.size();i++) {
				String ln=(String)vvv.elementAt(i);
				int idx=ln.indexOf('=');
				if(idx<0) continue;
				try {
					int id=Integer.parseInt(ln.substring(0,idx).trim());
					if(indx<=id) indx=id+1;
				} catch(Exception e) {}
			}
			// Lines are "id=text"; an id outside 0..99 or a non-numeric id throws inside the try
			// and the line is ignored.
			for(int i=0;i<vvv.size();i++) {
				String ln=(String)vvv.elementAt(i);
				int idx=ln.indexOf('=');
				if(idx<0) continue;
				try {
					int id=Integer.parseInt(ln.substring(0,idx).trim());
					abc[id]=ln.substring(idx+1).trim();
				} catch(Exception e) {}
			}
			// Align connotation table
			if("disconnected".equals(connlti.getValueRowCol(1,0))) connlti.setValueRowCol(1,0,abc[2]);
			// Default status words are replaced by their localized text (abc[2], abc[3], abc[1],
			// abc[79]) only while the cell still holds the default.
			if("connected".equals(connlti.getValueRowCol(1,0))) connlti.setValueRowCol(1,0,abc[3]);
			if("(none)".equals(connlti.getValueRowCol(2,0))) connlti.setValueRowCol(2,0,abc[1]);
			if("(none)".equals(connlti.getValueRowCol(3,0))) connlti.setValueRowCol(3,0,abc[1]);
			if("[local]".equals(connlti.getValueRowCol(9,0))) connlti.setValueRowCol(9,0,abc[79]);
		}
	}
	// Send LOG entry to CHI
	public void Log2CHI(String msg) {
		// Does nothing unless server logging was enabled in Setup; the post carries the gate name
		// with ':' replaced by '_', or "--" before login, then a count of 1 and the message.
		if(!log2server) return;
		try {
			URL tchi=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/CHI/Log");
			URLConnection uc=tchi.openConnection();
			uc.setUseCaches(false);
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestProperty("User-Agent",useragent);
			uc.setRequestProperty("Connection","Keep-Alive");
			ChameleonOutputStream cos=new ChameleonOutputStream(uc.getOutputStream());
			cos.writeString((login?key.gateName.replace(':','_'):"--"));
			cos.writeInt(1);
			cos.writeString(msg);
			cos.close();
			ChameleonInputStream cis=new ChameleonInputStream(uc.getInputStream());
			cis.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	// CHI Ping Check
	public void Check4CHI() {
		// In RCX mode no ping happens; t[4] and t[9] are set as if the check had passed.
		if(usercx) { t[4]=true; t[9]=true; return; }
		// Calls within ten seconds of the previous check return without doing anything and keep
		// the earlier results in t[].
		if(System.currentTimeMillis()-lastchicheck<10000) return;
		lastchicheck=System.currentTimeMillis();
		// Reset T_ variables
		t[6]=false;
		t[9]=false;
		// Candidates are tried in list order; the first one that answers ends the method.
		SecurityManager sm=System.getSecurityManager();
		for(int i=0;i<chilist.size();i++) {
			CHIreference chi_ref=(CHIreference)chilist.elementAt(i);
			System.out.println("Check4CHI: EVAL "+chi_ref.chi_host);
			ChameleonInputStream cis=null;
			Socket tmp_sock=null;
			try {
				// Preliminary security check ...
				if(sm!=null) {
					// Records in t[1] whether the security manager allows the connection; a
					// refusal does not stop the attempt below.
					try {
						sm.checkConnect(chi_ref.chi_host,chi_ref.chi_port);
						t[1]=true;
					} catch(Exception e) { t[1]=false; }
				}
				// Try to open the connections.
				URL tchi=new URL("http"+(chi_ref.secureserver?"s":"")+"://"+chi_ref.chi_host+":"+chi_ref.chi_port+"/CHI/Ping");
				// With fast sockets any previous socket is closed and a new one opened, and the
				// HTTP request line and headers are written by hand through setHEntry and store.
				ClientChameleonOutputStream cos=null;
				if(usefastsock) {
					if(chifs_sock!=null) { try { chifs_sock.close(); } catch(Exception ecl) {} }
					tmp_sock=new Socket(tchi.getHost(),tchi.getPort());
					tmp_sock.setTcpNoDelay(true);
					cos=new ClientChameleonOutputStream(tmp_sock.getOutputStream());
					cos.setHEntry("REQ","GET "+tchi.getFile()+" HTTP/1.1");
					cos.setHEntry("User-Agent",useragent);
					cos.setHEntry("Connection","Keep-Alive");
					cos.setHEntry("Cache-Control","no-cache");
					cos.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
					cos.store();
					cis=new ClientChameleonInputStream(tmp_sock.getInputStream());
				} else {
					URLConnection uc=tchi.openConnection();
					uc.setUseCaches(false);
					uc.setDoOutput(false);
					uc.setDoInput(true);
					uc.setRequestProperty("User-Agent",useragent);
					uc.setRequestProperty("Connection","Keep-Alive");
					cis=new ChameleonInputStream(uc.getInputStream());
				}
				// t[4] holds whether the server's release number is not above CURREL.
				t[4]=cis.readInt()<=CURREL;
				myaddressforserver=cis.readString();
				System.out.println("Address: "+myaddressforserver);
				// Scan server properties ...
				String txix=cis.readString();
				// Server properties arrive as "key=value;key=value"; only T_CONT is used, and any
				// value other than "OK" sets t[6], which makes OpenICom ask for block-mode
				// channels.
				StringTokenizer txat=new StringTokenizer(txix,";");
				while(txat.hasMoreTokens()) {
					String txt=txat.nextToken();
					int idx=txt.indexOf('=');
					if(idx<0) continue;
					String key=txt.substring(0,idx).trim();
					String val=txt.substring(idx+1).trim();
					if(key.equals("T_CONT")) t[6]=!val.equals("OK");
				}
				// A fast socket stays open and becomes the shared connection used by every later
				// CHI request; a URLConnection stream is closed.
				if(usefastsock) {
					chifs_sock=tmp_sock;
					chifs_in=(ClientChameleonInputStream)cis;
					chifs_out=cos;
				} else {
					cis.close();
				}
				// The answering server becomes the current CHI target, including its SSL setting.
				chi_host=chi_ref.chi_host;
				chi_port=chi_ref.chi_port;
				secureserver=chi_ref.secureserver;
				System.out.println("CHI server: host="+chi_host+" port="+chi_port+" secure="+secureserver);
				// Put last chi in first position
				chilist.removeElementAt(i);
				chilist.insertElementAt(chi_ref,0);
				t[9]=true;
				return;
			} catch(Exception e) {
				// On failure only the resources of this attempt are closed before the next
				// candidate is tried.
				if(tmp_sock!=null) { try { tmp_sock.close(); } catch(Exception ecl) {} }
				else if(cis!=null) { try { cis.close(); } catch(Exception ecl) {} }
				e.printStackTrace();
			}
		}
	}
	// Server login with remote authentication
	public boolean AskForService(Scheda scheda) {
		// In RCX mode the credentials go over the RCX channel and this thread polls every 20 ms
		// until useraccept changes from 0.
		if(usercx) {
			// RCX version of this code, it is vaguely managed ...
			rcx.SendAuth(scheda.username,scheda.password);
			try {
				while(rcx.useraccept==0) Thread.sleep(20);
				// Value 1 is success; values 2 to 5 map to error codes 300001 to 300004 and
				// anything else to 300000.
				switch(rcx.useraccept) {
				case 2: globalerr=300001; break;
				case 3: globalerr=300002; break;
				case 4: globalerr=300003; break;
				case 5: globalerr=300004; break;
				default: globalerr=300000; break;
				}
				return(rcx.useraccept==1);
			} catch(Exception ece) {
				return(false);
			}
		} else {
			// Direct login requires a successful ping; otherwise it fails without touching login.
			if(!t[9]) return(false);
			login=false;
			try {
				URL tchi;
				URLConnection uc;
				ChameleonInputStream cis;
				ChameleonOutputStream cos;
				// The VM and OS description and the interface language travel with the login
				// request.
				scheda.vm_specs=vmVers+"#"+osName;
				scheda.language=language;
				// Base error code; a negative clearing in the answer is subtracted from it, so
				// clearing -3 gives 300003.
				globalerr=300000;
				tchi=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/CHI/ID");
				// Fast-socket requests reuse the shared connection; when the reply header is not
				// valid the socket is reopened and the request sent once more, and that second
				// reply is taken as it is.
				if(usefastsock) {
					chifs_out.setDefaultHeader();
					chifs_out.setHEntry("REQ","POST "+tchi.getFile()+" HTTP/1.1");
					chifs_out.setHEntry("User-Agent",useragent);
					chifs_out.setHEntry("Connection","Keep-Alive");
					chifs_out.setHEntry("Cache-Control","no-cache");
					chifs_out.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
					scheda.Send(chifs_out);
					chifs_out.store();
					chifs_in.recvHeader();
					if(!chifs_in.valido) {
						// Reopen the socket and resend
						try { chifs_sock.close(); } catch(Exception ecl) {}
						chifs_sock=new Socket(tchi.getHost(),tchi.getPort());
						chifs_sock.setTcpNoDelay(true);
						chifs_out=new ClientChameleonOutputStream(chifs_sock.getOutputStream());
						chifs_out.setHEntry("REQ","POST "+tchi.getFile()+" HTTP/1.1");
						chifs_out.setHEntry("User-Agent",useragent);
						chifs_out.setHEntry("Connection","Keep-Alive");
						chifs_out.setHEntry("Cache-Control","no-cache");
						chifs_out.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
						scheda.Send(chifs_out);
						chifs_out.store();
						chifs_in=new ClientChameleonInputStream(chifs_sock.getInputStream());
					}
					cis=chifs_in;
				} else {
					uc=tchi.openConnection();
					uc.setUseCaches(false);
					uc.setDoOutput(true);
					uc.setDoInput(true);
					uc.setRequestProperty("User-Agent",useragent);
					uc.setRequestProperty("Connection","Keep-Alive");
					cos=new ChameleonOutputStream(uc.getOutputStream());
					scheda.Send(cos);
					cos.close();
					cis=new ChameleonInputStream(uc.getInputStream());
				}
				// The login answer is read into a fresh Key; with fast sockets the stream stays
				// open for later requests.
				key=new Key(cis);
				// A negative clearing is a refusal: login stays false and globalerr carries the
				// derived code.
				if(key.clearing<0) {
					login=false;
					globalerr=globalerr-key.clearing;
					if(!usefastsock) cis.close();
					return(false);
				}
				if(!usefastsock) cis.close();
				// Creates the schedina for derivation
				sc=new Schedina();
				// The Schedina built from the key supplies the encryption key to InterCOM
				// channels.
				sc.username=key.userName;
				sc.key=key.key;
				// Phi Host & Port
				String phost=key.address.trim().substring(2);
				// The address is trimmed and its first two characters dropped; a leading '$' in
				// the rest selects SSL, so "xx$host:9000" gives SSL, host "host" and port 9000.
				boolean secphi=false;
				if(phost.startsWith("$")) {
					secphi=true;
					phost=phost.substring(1);
				}
				// Checks for forcephihost
				if(forcephihost) {
					// With forcephihost the PHI host is the CHI host, and phi_port keeps its
					// earlier value.
					phi_host=chi_host;
				} else {
					// Without a ':' only the host changes; an unparsable port after ':' keeps the
					// earlier phi_port.
					int pidx=phost.indexOf(':');
					if(pidx>=0) {
						phi_host=phost.substring(0,pidx);
						try {
							phi_port=Integer.parseInt(phost.substring(pidx+1));
						} catch(Exception _ep1) {}
					} else {
						phi_host=phost;
					}
				}
				System.out.println("PHI LOCATION "+phi_host+":"+phi_port+(secphi?" (SSL)":""));
				// Parses gateName for channel open
				key.gateName=key.gateName.trim();
				// The trimmed gate name forms the last part of the InterCOM address and the relay
				// path.
				System.out.println("Gate is "+key.gateName);
				// Fixes the timing difference between server and client (in msec)
				Date showdate=new Date();
				// Day 1 is set before the month so that setting a month cannot overflow a day such
				// as 31 into the following month.
				showdate.setDate(1);
				// showTime packs the server time as yyyymmddhhmmss digits; each division takes the
				// leading field and the remainder keeps the rest, e.g. dividing by 10^10 leaves
				// the four year digits.
				long yyyymmddhhmmss=key.showTime;
				showdate.setYear((int)(yyyymmddhhmmss/10000000000L)-1900);
				yyyymmddhhmmss=yyyymmddhhmmss%10000000000L;
				showdate.setMonth((int)(yyyymmddhhmmss/100000000L)-1);
				yyyymmddhhmmss=yyyymmddhhmmss%100000000L;
				showdate.setDate((int)(yyyymmddhhmmss/1000000L));
				yyyymmddhhmmss=yyyymmddhhmmss%1000000L;
				showdate.setHours((int)(yyyymmddhhmmss/10000L));
				yyyymmddhhmmss=yyyymmddhhmmss%10000L;
				showdate.setMinutes((int)(yyyymmddhhmmss/100L));
				yyyymmddhhmmss=yyyymmddhhmmss%100L;
				showdate.setSeconds((int)yyyymmddhhmmss);
				// remtime is server time minus local time in milliseconds; run() adds it to the
				// local clock to display server time.
				remtime=showdate.getTime()-System.currentTimeMillis();
				// Opens InterCOM
				OpenICom(false,"http"+(secphi?"s":"")+"://"+phi_host+":"+phi_port+"/"+key.gateName
					,relaychiphi?"http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/CHI/PHI/"+key.gateName:null,sc);
				// Starts the internal thread
				if(runner==null) {
					// Only one reader thread is started; later logins reuse it while runner is
					// set.
					runner=new Thread(this,"Global Reader");
					runner.start();
				}
				// login is set before Log2CHI so that the log carries the gate name instead of
				// "--".
				login=true;
				Log2CHI("Login OK");
				// §CONN is refreshed with the status text, credentials, gate, clearing and area of
				// the new session.
				connlti.setValueRowCol(1,0,abc==null?"connected":abc[3]);
				connlti.setValueRowCol(2,0,scheda.username);
				connlti.setValueRowCol(3,0,scheda.password);
				connlti.setValueRowCol(5,0,key.gateName);
				connlti.setValueRowCol(6,0,Integer.toString(key.clearing));
				connlti.setValueRowCol(7,0,Long.toString(key.area));
				// Loads the forbid list
				LoadForbidList();
			} catch(Exception e) {
				// Any exception during the exchange leaves login false and returns false.
				login=false;
				e.printStackTrace();
			}
			return(login);
		}
	}
	// CheckSU external call ...
	public boolean CheckSU(String cu) {
		// Posts the given string to the CHI SU service and returns true when the reply integer is
		// positive; any error returns false.
		Log2CHI("Richiesta controllo SU");
		try {
			URL tchi=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/CHI/SU");
			ChameleonInputStream cis;
			if(usefastsock) {
				chifs_out.setDefaultHeader();
				chifs_out.setHEntry("REQ","POST "+tchi.getFile()+" HTTP/1.1");
				chifs_out.setHEntry("User-Agent",useragent);
				chifs_out.setHEntry("Connection","Keep-Alive");
				chifs_out.setHEntry("Cache-Control","no-cache");
				chifs_out.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
				chifs_out.writeString(cu);
				chifs_out.store();
				chifs_in.recvHeader();
				if(!chifs_in.valido) {
					// Reopen the socket and resend
					try { chifs_sock.close(); } catch(Exception ecl) {}
					chifs_sock=new Socket(tchi.getHost(),tchi.getPort());
					chifs_sock.setTcpNoDelay(true);
					chifs_out=new ClientChameleonOutputStream(chifs_sock.getOutputStream());
					chifs_out.setHEntry("REQ","POST "+tchi.getFile()+" HTTP/1.1");
					chifs_out.setHEntry("User-Agent",useragent);
					chifs_out.setHEntry("Connection","Keep-Alive");
					chifs_out.setHEntry("Cache-Control","no-cache");
					chifs_out.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
					chifs_out.writeString(cu);
					chifs_out.store();
					chifs_in=new ClientChameleonInputStream(chifs_sock.getInputStream());
				}
				cis=chifs_in;
			} else {
				URLConnection uc=tchi.openConnection();
				uc.setUseCaches(false);
				uc.setDoOutput(true);
				uc.setDoInput(true);
				uc.setRequestProperty("User-Agent",useragent);
				uc.setRequestProperty("Connection","Keep-Alive");
				ChameleonOutputStream cos=new ChameleonOutputStream(uc.getOutputStream());
				cos.writeString(cu);
				cos.close();
				cis=new ChameleonInputStream(uc.getInputStream());
			}
			int sux=cis.readInt();
			if(!usefastsock) cis.close();
			return(sux>0);
		} catch(Exception e) {
			return(false);
		}
	}
	// Recovery of the ForbidList
	private void LoadForbidList() {
		// The list file name combines forbidlist with the user name stored in §CONN row 2; a load
		// failure empties the list.
		if(forbidlist==null) {
			forbid.removeAllElements();
		} else {
			Vector ffb=LoadTextAsVector("INFO-QUERY/local/d_AU:"+forbidlist+"."+connlti.getValueRowCol(2,0),true,true);
			if(ffb==null) forbid.removeAllElements();
			else forbid=ffb;
		}
		forbidtime=System.currentTimeMillis();
	}
	// Forbid evaluation
	public boolean EvalForbid(String txt) {
		// The list is reloaded at most once every 300000 ms; a failed load also resets the timer,
		// so the empty list stays in force for five minutes.
		if(System.currentTimeMillis()>forbidtime+300000L) LoadForbidList();
		for(int i=0;i<forbid.size();i++) {
			String fb=(String)forbid.elementAt(i);
			if(fb.equals(txt)) return(true);
			// Single '*' wildcard
			int si=fb.indexOf('*');
			if(si<0) continue;
			String fhead=fb.substring(0,si);
			String ftail=fb.substring(si+1);
			if(txt.startsWith(fhead) && txt.endsWith(ftail)) return(true);
		}
		return(false);
	}
	// GetUserList
	public String[] GetUserList() {
		// Reads a count followed by that many strings; a negative count returns null, and any
		// exception prints and returns null.
		try {
			URL tchi=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/CHI/UserList");
			ChameleonInputStream cis;
			if(usefastsock) {
				chifs_out.setDefaultHeader();
				chifs_out.setHEntry("REQ","GET "+tchi.getFile()+" HTTP/1.1");
				chifs_out.setHEntry("User-Agent",useragent);
				chifs_out.setHEntry("Connection","Keep-Alive");
				chifs_out.setHEntry("Cache-Control","no-cache");
				chifs_out.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
				chifs_out.store();
				chifs_in.recvHeader();
				if(!chifs_in.valido) {
					// Reopen the socket and resend
					try { chifs_sock.close(); } catch(Exception ecl) {}
					chifs_sock=new Socket(tchi.getHost(),tchi.getPort());
					chifs_sock.setTcpNoDelay(true);
					chifs_out=new ClientChameleonOutputStream(chifs_sock.getOutputStream());
					chifs_out.setHEntry("REQ","GET "+tchi.getFile()+" HTTP/1.1");
					chifs_out.setHEntry("User-Agent",useragent);
					chifs_out.setHEntry("Connection","Keep-Alive");
					chifs_out.setHEntry("Cache-Control","no-cache");
					chifs_out.setHEntry("Host",tchi.getHost()+":"+tchi.getPort());
					chifs_out.store();
					chifs_in=new ClientChameleonInputStream(chifs_sock.getInputStream());
				}
				cis=chifs_in;
			} else {
				URLConnection uc=tchi.openConnection();
				uc.setUseCaches(false);
				uc.setDoOutput(true);
				uc.setDoInput(true);
				uc.setRequestProperty("User-Agent",useragent);
				uc.setRequestProperty("Connection","Keep-Alive");
				ChameleonOutputStream cos=new ChameleonOutputStream(uc.getOutputStream());
				cos.close();
				cis=new ChameleonInputStream(uc.getInputStream());
			}
			// Scans the total number of ...
			int i=cis.readInt();
			// With fast sockets the shared stream is not closed because the connection is reused.
			if(i<0) { if(!usefastsock) cis.close(); return(null); }
			Vector uv=new Vector();
			for(int j=0;j<i;j++) uv.addElement(cis.readString());
			if(!usefastsock) cis.close();
			String ul[]=new String[uv.size()];
			uv.copyInto(ul);
			return(ul);
		} catch(Exception em) {
			em.printStackTrace();
			return(null);
		}
	}
	// Open/Close RCX connection
	public boolean OpenRCX(String user, String password) {
		// Opens the RCX channel with credentials embedded in a "//user:password@host:port"
		// address; the result is always true and login is set without waiting for authentication.
		rcx=new RCXChannel(this);
		rcx.Start("//"+user+":"+password+"@"+rcx_host+":"+rcx_port);
		// Fixes the timing difference between server and client (in msec)
		Date showdate=new Date();
		showdate.setDate(1);
		// Uses the showTime of the key currently held, decoded field by field as in AskForService.
		long yyyymmddhhmmss=key.showTime;
		showdate.setYear((int)(yyyymmddhhmmss/10000000000L)-1900);
		yyyymmddhhmmss=yyyymmddhhmmss%10000000000L;
		showdate.setMonth((int)(yyyymmddhhmmss/100000000L)-1);
		yyyymmddhhmmss=yyyymmddhhmmss%100000000L;
		showdate.setDate((int)(yyyymmddhhmmss/1000000L));
		yyyymmddhhmmss=yyyymmddhhmmss%1000000L;
		showdate.setHours((int)(yyyymmddhhmmss/10000L));
		yyyymmddhhmmss=yyyymmddhhmmss%10000L;
		showdate.setMinutes((int)(yyyymmddhhmmss/100L));
		yyyymmddhhmmss=yyyymmddhhmmss%100L;
		showdate.setSeconds((int)yyyymmddhhmmss);
		remtime=showdate.getTime()-System.currentTimeMillis();
		// Starts the internal thread
		if(runner==null) {
			runner=new Thread(this,"Global Reader");
			runner.start();
		}
		login=true;
		return(true);
	}
	/**
	 * Both methods need an RCX channel created by OpenRCX; RevertRCX re-authenticates with the
	 * credentials the channel started with.
	 */
	public void CloseRCX() { rcx.Stop(); }
	public void RevertRCX() { rcx.SendAuth(rcx.origuser,rcx.origpass); }
	// InterCOM and standard methods ...
	public boolean OpenICom(boolean startreader,String address,String caddress,Schedina sc) {
		// Forced block mode sets t[6], which selects the block-mode channel specifications below.
		if(forceblockmode) {
			System.out.println("BLOCK mode FORCED");
			t[6]=true;
		}
		// A new InterCOM replaces any previous reference; CloseICom is the shown way to stop the
		// old one.
		ic=new InterCOM(this);
		ic.Start(address,caddress,sc);
		System.out.println("Proxy set = "+proxySet);
		// Opens the starting channel
		try {
			// Channel 0 carries subscriptions and records; its specification depends on con_type
			// and t[6], and the session key is passed only when encryption is on, otherwise 0.
			switch(con_type) {
			case 'c':
				// Block mode when t[6] is set
				if(t[6])
					ic.Channel(0,"Cb|"+compress+"|01"+cryptoch+"11",cryptoch==CRYPTO_ON?sc.key:0L);
				else
					ic.Channel(0,"Cc|"+compress+"|01"+cryptoch+"11",cryptoch==CRYPTO_ON?sc.key:0L);
				break;
			case 'i':
				if(t[6])
					ic.Channel(0,"Ib|"+compress+"|01"+cryptoch+"11",cryptoch==CRYPTO_ON?sc.key:0L);
				else
					ic.Channel(0,"Ic|"+compress+"|01"+cryptoch+"11",cryptoch==CRYPTO_ON?sc.key:0L);
				break;
			case 's':
				ic.Channel(0,"Sa|"+compress+"|01"+cryptoch+"11",cryptoch==CRYPTO_ON?sc.key:0L);
				break;
			default:
				// An unknown channel type opens no channel but the method still returns true.
				System.out.println("Unknown channel type");
			}
		} catch(Exception e) {
			e.printStackTrace();
			return(false);
		}
		// Open the transaction channel
		if(startreader) {
			try {
				switch(con_type) {
				case 'c':
					if(t[6])
						ic.Channel(1,"Cb|"+compress+"|11100",sc.key);
					else
						ic.Channel(1,"Cc|"+compress+"|11100",sc.key);
					break;
				case 'i':
					if(t[6])
						ic.Channel(1,"Ib|"+compress+"|11100",sc.key);
					else
						ic.Channel(1,"Ic|"+compress+"|11100",sc.key);
					break;
				case 's':
					ic.Channel(1,"Sa|"+compress+"|11100",sc.key);
					break;
				default:
					System.out.println("Unknown channel type");
				}
				transon=true;
			} catch(InterCOMException e) {
				e.printStackTrace();
				return(false);
			}
		}
		return(true);
	}
	/**
	 * Safe to call repeatedly; the reference is cleared after stopping.
	 */
	public void CloseICom() {
		if(ic==null) return;
		ic.Stop();
		ic=null;
	}
	// Record committ through InterCOM
	public synchronized boolean SendMeta(Record r) {
		// In RCX mode the record is sent with its tag prefixed by "META#"; otherwise the answer
		// flag 0x20 is cleared and the record goes out as a meta record on channel 0.
		if(usercx) {
			// Unsecure RCX variant ...
			r.tagName="META#"+r.tagName;
			rcx.Send(r);
		} else {
			r.flags&=~0x20;
			try {
				ic.SendMeta(0,r);
			} catch(InterCOMException e) {
				e.printStackTrace();
				return(false);
			}
		}
		return(true);
	}
	/**
	 * Clearing 0x20 tells the other side no answer is expected; false means the InterCOM send
	 * threw.
	 */
	public synchronized boolean Send(Record r) {
		// Clear the answer flag
		r.flags&=~0x20;
		try {
			ic.Send(0,r);
		} catch(InterCOMException e) {
			e.printStackTrace();
			return(false);
		}
		return(true);
	}
	// Enqueueing method
	public synchronized boolean Enqueue(Record r) {
		// Nothing is sent here: the record waits in outbuff until InterCOM calls Accept, and
		// notify wakes an Accept that is waiting.
		r.flags&=~0x20;
		synchronized(outbuff) {
			outbuff.addElement(r);
			outbuff.notify();
		}
		return(true);
	}
	// Send of an answer with return code
	public synchronized int SendAns(Record r) {
		// Setting 0x20 requests an answer; the returned id is what WaitAns and the wait-cursor
		// table use as key, and -1 signals a failed send.
		r.flags|=0x20;
		try {
			return(ic.Send(0,r));
		} catch(InterCOMException e) {
			e.printStackTrace();
			return(-1);
		}
	}
	/**
	 * Key "0:id" matches what Notify builds for answers on stream 0; an id of -1 simply never
	 * matches.
	 */
	public Record WaitAns(int ret) {
		String kret="0:"+Integer.toString(ret);
		System.out.println("Subscribing "+kret);
		try {
			synchronized(ansbuff) {
				int wcnt=0;
				// Each round waits up to 3 s on ansbuff; after the 101st wait without the key the
				// method gives up with null, so the limit is about five minutes.
				do {
					if(ansbuff.containsKey(kret)) {
						System.out.println("Subscribed in "+wcnt);
						break;
					}
					wcnt++;
					ansbuff.wait(3000);
				} while(wcnt<=100);
				if(wcnt>100) {
					System.out.println("Waiting too long for subscription answer...");
					return(null);
				}
			}
			// The answer is removed so that each answer is returned to one caller only.
			return((Record)ansbuff.remove(kret));
		} catch(Exception ew) {
		}
		return(null);
	}
	// Rec4 transaction through InterCOM
	public synchronized Record Transaction(Record r) {
		// Without channel 1 (OpenICom called with startreader false) or on an InterCOM error, the
		// result is null.
		if(transon) {
			try {
				// Use channel 1
				return(ic.Transaction(1,r));
			} catch(InterCOMException e) {
				e.printStackTrace();
			}
		}
		return(null);
	}
	// Plus-names resolution ...
	String ResolvePlusNames(String from) {
		// Convenience form without a local base, so "LOC:" references do not resolve.
		return(ResolvePlusNames(null,from));
	}
	/**
	 * Splits the text on '+' and concatenates the pieces: Trans(...) calls are evaluated, table
	 * references become cell values and other pieces are copied as they are, e.g. "LOC:a[1 0]+x"
	 * gives the cell value followed by "x"; a '+' therefore cannot appear inside any piece.
	 */
	String ResolvePlusNames(LBase lb,String from) {
		String tout="";
		StringTokenizer strt=new StringTokenizer(from,"+");
		while(strt.hasMoreTokens()) {
			String tname=strt.nextToken();
			// Functions first ...
			if(tname.startsWith("Trans(") && tname.endsWith(")")) {
				// The inner text must look like "type",expr; anything else is written back as the
				// original Trans(...) text.
				tname=tname.substring(6,tname.length()-1);
				if(tname.length()<1) tout=tout+tname;
				int tbeg=tname.indexOf("\",",1);
				if(tbeg<0 || tname.charAt(0)!='"') { tout=tout+"Trans("+tname+")"; continue; }
				String ttype=tname.substring(1,tbeg).trim();
				String pvar=tname.substring(tbeg+2).trim();
				// The expression part is resolved recursively before conversion.
				pvar=ResolvePlusNames(lb,pvar);
				// Default accepted value ...
				if(ttype.length()<2 || ttype.charAt(1)!=':') { tout=tout+pvar; continue; }
				switch(ttype.charAt(0)) {
				// Only type 'D' converts: "D:<in>-><out>" where the first character of each side
				// chooses UTC ('U') or the other form and the rest is a format for Cella; without
				// "->" the value passes through.
				case 'D':
					int pidx=ttype.indexOf("->");
					if(pidx>0) {
						String ttin=ttype.substring(2,pidx);
						String ttou=ttype.substring(pidx+2);
						Date dat;
						pvar=Cella.GetReformatString(pvar,ttin.substring(1),null);
						// The zone conversion happens only when the two sides use different zone
						// letters; the input is reformatted first and the output format applied
						// last.
						if(ttin.charAt(0)!=ttou.charAt(0)) {
							if(ttin.charAt(0)=='U') {
								dat=Cella.ParseTSUTC2Local(pvar);
							} else {
								dat=Cella.ParseTSUTC2UTC(pvar);
							}
							if(ttou.charAt(0)=='U') {
								pvar=Cella.FormatLocal2TSUTC(dat);
							} else {
								pvar=Cella.FormatUTC2TSUTC(dat);
							}
						}
						pvar=Cella.GetReformatString(pvar,ttou.substring(1),null);
					}
				}
				tout=tout+pvar;
				continue;
			}
			// Format ...
			int pout[]=new int[2];
			// A piece that LTparse cannot resolve is kept as literal text.
			LT_interface lti=LTparse(lb,tname,pout);
			if(lti==null) {
				tout=tout+tname;
				continue;
			}
			tout=tout+lti.getValueRowCol(pout[0],pout[1]);
		}
		return(tout);
	}
	// TAG obtain
	public synchronized TAGData ObtainTAG(String ttn) {
		// Unknown reference names return null.
		TAGreference tagr=(TAGreference)tdr.get(ttn);
		if(tagr==null) return(null);
		// Before login, modes other than automatic return whatever data the reference already
		// holds (possibly null); automatic mode logs on first, retrying until it succeeds.
		if(!login) {
			if(con_mode!=SCM_AUTO) return(tagr.linked);
			AutomaticLogon();
		}
		try {
			// When OpenTAG yields nothing and the reference has a wait setting, the subscription
			// is retried every 200 ms for as long as that holds.
			while(true) {
				tagr.linked=OpenTAG(tagr
					,ResolvePlusNames(tagr.tagName)
					,ResolvePlusNames(tagr.filter));
				if(tagr.linked!=null || tagr.wait==null) break;
				Thread.sleep(200);
			}
		} catch(Exception e) { e.printStackTrace(); return(null); }
		return(tagr.linked);
	}
	// Revoke the subscription ...
	public synchronized void RevokeTAG(String tagname) {
		// Nothing to do
	}
	// TAG engine ...
	public synchronized TAGData OpenTAG(TAGreference tagr,String tagname,String filter) throws Exception {
		// Already subscribed names return the existing TAGData without contacting the server.
		TAGData tag=(TAGData)tdh.get(tagname);
		if(tag!=null) return(tag);
		// Wait for the Thread to complete creation ...
		stopon=tagname;
		// Connotation and report requirement ...
		Record r=SubscribeTAG(true,tagname,filter,tagr.mode);
		Template te;
		// The template is read from the RCX answer format in RCX mode; a negative clearing leaves
		// tag null and nothing is cached.
		if(usercx) {
			te=new Template();
			te.FromRCX(r);
		} else {
			te=new Template(r);
		}
		// Alls set up ... may be in error
		if(te.clearing>=0) {
			tag=new TAGData(tagr,te);
			tdh.put(tagname,tag);
		}
		stopon=null;
		return(tag);
	}
	// Subscribe into the data server ...
	public synchronized Record SubscribeTAG(boolean retry,String tname,String filter,String mode) throws Exception {
		// In RCX mode the subscription reply is expected in rcxtables under the tag name and is
		// polled 600 times at 100 ms, about a minute.
		Record r;
		if(usercx) {
			r=new Record(1);
			r.tagName="META#SUBSCRIBE";
			r.fieldValues[0]=tname;
			rcx.Send(r);
			if(retry) {
				for(int i=0;i<600;i++) {
					r=(Record)rcxtables.get(tname);
					if(r!=null) return(r);
					try {
						Thread.sleep(100);
					} catch(Exception e) {}
				}
			}
			return(null);
		} else {
			// Direct subscription sends name, filter and mode in one REQTAG meta record.
			r=new Record(3);
			r.tagName="META#REQTAG";
			r.fieldValues[0]=tname;
			r.fieldValues[1]=filter;
			r.fieldValues[2]=mode;
			// Retries up to five attempts with 1 s pauses; an answer only counts when it is alive,
			// and null is returned after the fifth failure.
			if(retry) {
				int maxscnt=3;
				int sscnt=0;
				while(true) {
					Record rr=WaitAns(SendAns(r));
					if(rr!=null && rr.alive) return(rr);
					if(sscnt>maxscnt) return(null);
					System.out.println("RETRY subscription on "+tname);
					try {
						Thread.sleep(1000);
					} catch(Exception eee) {}
					sscnt++;
				}
			} else {
				// Without retry the request is sent with no answer expected and the result is
				// null.
				Send(r);
				return(null);
			}
		}
	}
	// Personal data management
	public synchronized PADData ObtainPAD(String tagname) {
		// Same login rule as ObtainTAG; any exception from OpenPAD, including a missing answer,
		// ends as null.
		if(!login) {
			if(con_mode!=SCM_AUTO) return(null);
			AutomaticLogon();
		}
		try {
			return(OpenPAD(tagname,tagname));
		} catch(Exception e) { e.printStackTrace(); return(null); }
	}
	// PAD engine ...
	public synchronized PADData OpenPAD(String tagname,String alias) throws Exception {
		// PAD data is cached by alias.
		PADData pad=(PADData)pdh.get(alias);
		if(pad!=null) return(pad);
		Record r=new Record(1);
		// Connotation and report requirement ...
		r.tagName="META#REQPAD";
		r.fieldValues[0]=alias;
		Record ra=WaitAns(SendAns(r));
		// An answer of two fields whose second is "NOTUSED" creates PAD data without a database
		// template; otherwise a template with negative clearing yields null and is not cached.
		if(ra.fieldValues.length==2 && ra.fieldValues[1].equals("NOTUSED")) {
			// Without database
			pad=new PADData(tagname,null);
			pdh.put(alias,pad);
		} else {
			INTemplate in=new INTemplate(ra);
			if(in.clearing>=0) {
				pad=new PADData(tagname,in);
				pdh.put(alias,pad);
			}
		}
		return(pad);
	}

	// These are methods for the InterCOMinterface
	public void Notify(int sttrm, int channel, Record r) {
		// Records whose tag starts with "META#" are handled here and never reach run(); all others
		// go to inbuff.
		if(r.tagName.startsWith("META#")) {
			String subj=r.tagName.substring(5);
			if(subj.startsWith("ANSWER#")) {
				String key=subj.substring(7);
				// Answers are keyed by stream and answer id; a wait cursor registered by
				// CallSendRecord receives its answer directly, otherwise the record is parked for
				// WaitAns.
				String wckey=Integer.toString(sttrm)+":"+key;
				G_WaitCursor wc=(G_WaitCursor)waitcurs.get(wckey);
				if(wc==null) {
					synchronized(ansbuff) {
						ansbuff.put(wckey,r);
						ansbuff.notify();
					}
				} else {
					waitcurs.remove(wckey);
					wc.Answer(r);
				}
			} else if(subj.equals("STATUS")) {
				// Must be notified to the user
			} else if(subj.equals("DISPATCH")) {
				// DISPATCH shows field 1 in a message frame.
				ShowMessage(r.fieldValues[1]);
			} else if(subj.equals("HEALTH")) {
				// HEALTH "0" starts a background relogin, "1" and "2" only update the status text
				// in §CONN row 1.
				if(r.fieldValues[0].equals("0")) {
					new BackActor(this,BackActor.ACT_RELOGIN,Thread.currentThread());
				} else if(r.fieldValues[0].equals("1")) {
					// Connect ...
					connlti.setValueRowCol(1,0,abc==null?"connected":abc[3]);
				} else if(r.fieldValues[0].equals("2")) {
					// Recovery
					connlti.setValueRowCol(1,0,abc==null?"recovery":abc[4]);
				}
			} else if(subj.equals("FLUSH")) {
				// The LNI collector tag is never flushed so LoadINI keeps its source data; TAGData
				// is checked before DBQData.
				TAGreference tagr=(TAGreference)tdr.get("§LNIS");
				if(tagr!=null && r.fieldValues[0].equals(tagr.tagName)) return;
				TAGData tag=(TAGData)tdh.get(r.fieldValues[0]);
				if(tag!=null) {
					tag.Flush();
					return;
				}
				DBQData dbq=(DBQData)dbh.get(r.fieldValues[0]);
				if(dbq!=null) dbq.Flush();
			} else if(subj.equals("ALIGN")) {
				// The source name sits in field 0 for RCX and field 1 for direct records; a match
				// with inisourc releases the LNI delay frame.
				if(usercx) {
					System.out.println("*** Align ON "+r.fieldValues[0]);
					if(r.fieldValues[0].equals(inisourc)) alignini[0]=true;
				} else {
					System.out.println("*** Align ON "+r.fieldValues[1]);
					if(r.fieldValues[1].equals(inisourc)) alignini[0]=true;
				}
			}
			return;
		}
		// notify wakes run(), which waits on this buffer for at most 100 ms at a time.
		synchronized(inbuff) {
			inbuff.addElement(r);
			inbuff.notify();
		}
	}
	/**
	 * Called by InterCOM; waits up to 100 ms for an Enqueue when the queue is empty and returns
	 * null if nothing arrived.
	 */
	public Record Accept(int channel) {
		Record r=null;
		try {
			synchronized(outbuff) {
				if(outbuff.isEmpty()) {
					outbuff.wait(100);
					if(outbuff.isEmpty()) {
						r=null;
					} else {
						r=(Record)outbuff.firstElement();
						outbuff.removeElementAt(0);
					}
				} else {
					r=(Record)outbuff.firstElement();
					outbuff.removeElementAt(0);
				}
			}
		} catch(Exception e) {}
		return(r);
	}
	/**
	 * Reads the queue state without locking; Accept still checks again under the lock.
	 */
	public boolean CanAccept(int channel) {
		return(!outbuff.isEmpty());
	}
	public String AgentDesc() { return(useragent); }
	/**
	 * May return null when no proxy was detected.
	 */
	public String ProxyDesc() { return(proxySet); }
	public void RecycleTriplet(Object o) {}
	/**
	 * Only messages flagged for output are printed.
	 */
	public void IComLog(boolean onttd,String str) {
		if(onttd) System.out.println(str);
	}
	// Logon
	public void ResetLogin(boolean retry) {
		// Drops the result of the two-argument form.
		ResetLogin(retry,false);
	}
	// Logon
	public boolean ResetLogin(boolean retry,boolean relogin) {
		// Acts only for a direct-mode login; otherwise it returns true without changes.
		if(login && !usercx) {
			// Credentials are saved before §CONN is reset so that a relogin can reuse them.
			String ll1=connlti.getValueRowCol(2,0);
			String ll2=connlti.getValueRowCol(3,0);
			// Stops the reader first: it notices mustrun within about 100 ms and the join waits
			// for it to end.
			if(runner!=null) { mustrun=false; try { runner.join(); } catch(Exception e) {} runner=null; }
			connlti.setValueRowCol(1,0,abc[2]);
			connlti.setValueRowCol(2,0,abc[1]);
			connlti.setValueRowCol(3,0,abc[1]);
			connlti.setValueRowCol(4,0,"-");
			connlti.setValueRowCol(5,0,abc[1]);
			CloseICom();
			// PAD data and all buffers are dropped; TAG data objects stay registered but are
			// flushed, except the LNI collector tag.
			pdh.clear();
			inbuff.removeAllElements();
			outbuff.removeAllElements();
			ansbuff.clear();
			login=false;
			String lnisrc=null;
			if(ini_mode==1) {
				TAGreference tagr=(TAGreference)tdr.get("§LNIS");
				if(tagr!=null) lnisrc=tagr.tagName;
			}
			Enumeration en=tdh.keys();
			while(en.hasMoreElements()) {
				String key=(String)en.nextElement();
				if(key.equals(lnisrc)) continue;
				((TAGData)tdh.get(key)).Flush();
			}
			// Explicit garbage collection hint after the caches are emptied.
			System.gc();
			if(relogin) {
				// Relogin repeats every 3 s until login succeeds; with no TAG references the data
				// table is cleared, otherwise every reference is resubscribed and a failed
				// resubscription ends with false.
				while(!login) {
					Check4CHI();
					Scheda sc=new Scheda();
					sc.username=ll1;
					sc.password=ll2;
					sc.icanusephi=false;
					if(AskForService(sc)) {
						if(tdr.isEmpty()) { tdh.clear(); continue; }
						if(!RecoverTAGs()) return(false);
						continue;
					}
					// Prints the localized text for the last login error code.
					switch(globalerr) {
					case 300001:System.out.println(abc[21]); break;
					case 300002:System.out.println(abc[22]); break;
					case 300003:System.out.println(abc[23]); break;
					case 300004:System.out.println(abc[24]); break;
					default: System.out.println(abc[13]); break;
					}
					try {
						Thread.sleep(3000);
					} catch(Exception _ex) {}
				}
			} else {
				// Without relogin, automatic mode logs on again only with retry and TAG
				// references, full mode with retry; other modes just clear the data table when no
				// references exist.
				switch(con_mode) {
				case SCM_AUTO:
					if(tdr.isEmpty()) { tdh.clear(); break; }
					if(retry) AutomaticLogon();
					break;
				case SCM_FULL:
					if(retry) AutomaticLogon();
					break;
				default:
					if(tdr.isEmpty()) tdh.clear();
					break;
				}
			}
		}
		return(true);
	}
	/**
	 * Clearing setup lets the next Setup call run again.
	 */
	public void ClearCollections() {
		setup=false;
		tdh.clear();
		tdr.clear();
		pdh.clear();
		lfh.clear();
	}
	/**
	 * Each open frame's base is cleared before the window is disposed.
	 */
	public void ClearFrames() {
		Enumeration en=lfh.elements();
		while(en.hasMoreElements()) {
			LFrame lf=(LFrame)en.nextElement();
			lf.lb.Clear();
			lf.dispose();
		}
		lfh.clear();
	}
	/**
	 * Left-pads with zeros to the given width, e.g. Int2Str(7,3) gives "007"; longer numbers are
	 * returned unchanged.
	 */
	public static String Int2Str(int ooo,int siz) {
		String ret=Integer.toString(ooo);
		while(ret.length()<siz) { ret="0"+ret; }
		return(ret);
	}
	// Thread run
	public void run() {
		try {
			// -1 never equals a shifted clock value, so the first logged-in pass updates the time
			// display.
			long time4server=-1;
			long tmpl;
			Date serverD=new Date();
			// Set here, so a stop requested before the thread starts is overwritten.
			mustrun=true;
			while(mustrun) {
				try {
					// If not logged in, znuggle
					if(!login) {
						Thread.sleep(100);
						continue;
					}
					// Every 512 msec
					tmpl=System.currentTimeMillis()>>9;
					if(time4server!=tmpl) {
						time4server=tmpl;
						servertime=System.currentTimeMillis()+remtime;
						serverD.setTime(servertime);
						connlti.setValueRowCol(4,0
							,Int2Str(serverD.getDate(),2)+"/"+Int2Str(serverD.getMonth()+1,2)+"/"
							+Int2Str(serverD.getYear()+1900,4)+" "
							+Int2Str(serverD.getHours(),2)+":"+Int2Str(serverD.getMinutes(),2)
							+":"+Int2Str(serverD.getSeconds(),2));
					}
					// Eventually sleeps on inbuffer
					Record cr;
					// An empty buffer waits up to 100 ms and restarts the loop so the stop flag
					// and the clock are checked again.
					synchronized(inbuff) {
						if(inbuff.isEmpty()) {
							inbuff.wait(100);
							continue;
						}
						cr=(Record)inbuff.firstElement();
						inbuff.removeElementAt(0);
					}
					// Flag bit 0x80 turns on trace output along the whole routing path.
					if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() incoming record "+cr);
					// Commit the record to the actual interface or target TAG data ...
					if(srif!=null) {
						// When a simulation interface is set, every incoming record goes there and
						// no data table sees it.
						if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() record routed to simulation interface");
						srif.AddRecord(cr);
						continue;
					}
					// PROBE records are echoed straight back to the server.
					if(cr.tagName.equals("PROBE")) {
						if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() record is a PROBE -> sending back");
						Send(cr);
						continue;
					}
					Object tagd=null;
					// The record goes to the TAGData or, failing that, the DBQData with its tag
					// name; if neither exists and the tag is the one being subscribed, it polls
					// every 10 ms, otherwise the record is dropped.
					while(mustrun) {
						tagd=tdh.get(cr.tagName);
						if(tagd==null) {
							tagd=dbh.get(cr.tagName);
							if(tagd==null) {
								if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() TAGData '"+cr.tagName+" NOT found");
								if(!cr.tagName.equals(stopon)) {
									if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() DISCARD record");
									break;
								}
								if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() waiting for TAGData to be ready");
								Thread.sleep(10);
							} else {
								if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() DBQData '"+cr.tagName+" FOUND");
								try {
									if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() ADDRECORD to DBQData");
									((DBQData)tagd).addRecord(cr);
									break;
								} catch(Exception ex) { System.out.println("DBQ.ADDRECORD EXCEPTION"); ex.printStackTrace(); break; }
							}
						} else {
							if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() TAGData '"+cr.tagName+" FOUND");
							try {
								if((cr.flags&0x80)==0x80) System.out.println("RECORD TRACE: LAMBDA Global.run() ADDRECORD to TAGData");
								((TAGData)tagd).addRecord(cr);
								break;
							} catch(Exception ex) { System.out.println("TAG.ADDRECORD EXCEPTION"); ex.printStackTrace(); break; }
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	// ==============================================================================================
	// PreLoad job
	public synchronized void PreLoadJob(String lst,char type) {
		// Preloads each ';'-separated name: 'B' as image, 'L' as INI file, 'P' as plot.
		StringTokenizer strt=new StringTokenizer(lst,";");
		while(strt.hasMoreTokens()) {
			String tname;
			switch(type) {
			case 'B':
				System.out.println("Preloading BMP...");
				tname=strt.nextToken().trim();
				LoadImage(tname);
				break;
			case 'L':
				System.out.println("Preloading LNI...");
				tname=strt.nextToken().trim();
				LoadINI(tname);
				break;
			case 'P':
				System.out.println("Preloading PLT...");
				tname=strt.nextToken().trim();
				LoadPLOT(tname);
				break;
			}
		}
	}
	// LNI Concatenination class
	// ==============================================================================================
	public void LoadConcat(String ccatname) {
		// Each concatenation file is read once; the name is recorded before loading, so a failed
		// load is not retried.
		synchronized(catlni) {
			if(catlni.contains(ccatname)) return;
			catlni.addElement(ccatname);
			System.out.println("CAT file: "+ccatname);
			Vector catvect=null;
			String cname=null;
			String cline;
			int cidx;
			Vector tl=LoadTextAsVector(ccatname,false,false);
			if(tl!=null) {
				for(int i=0;i<tl.size();i++) {
					cline=(String)tl.elementAt(i);
					cidx=cline.indexOf("//");
					if(cidx>=0) {
						if(cidx==0) cline=cline.substring(0,cidx);
						else if(cline.charAt(cidx-1)!=':') cline=cline.substring(0,cidx);
					}
					cline=cline.trim();
					if(cline.length()==0) continue;
					// A line starting with '@' opens a section named by the rest of the line; the
					// lines that follow belong to it until the next '@' or the end.
					if(cline.charAt(0)=='@') {
						// On closing a section its first collected line is dropped, the vector is
						// stored in the INI cache under the section name and a trailing null is
						// appended, matching the vectors LoadINI returns.
						if(catvect!=null) {
							// Remove first element
							catvect.removeElementAt(0);
							// Store collection
							inh.put(cname,catvect);
							// INI editor support trick (a new line as last element)
							catvect.addElement(null);
						}
						catvect=new Vector();
						cname=cline.substring(1);
					} else catvect.addElement(cline);
				}
				if(catvect!=null) {
					// Remove first element
					catvect.removeElementAt(0);
					// Store collection
					inh.put(cname,catvect);
					// INI editor support trick (a new line as last element)
					catvect.addElement(null);
				}
			}
		}
	}
	// INI request means to HTTP server
	// ==============================================================================================
	public synchronized Vector LoadINI(String inifile) {
		String ctx_name=LOCONTEXT;
		// With context support "CONTEXT[name]file" selects a context; e.g. "CONTEXT[ABC]/x.ini"
		// gives context "ABC" and file "/x.ini".
		if(mscontext && inifile.startsWith("CONTEXT[")) {
			inifile=inifile.substring(8);
			int idx=inifile.indexOf(']');
			if(idx>=0) {
				ctx_name=inifile.substring(0,idx);
				inifile=inifile.substring(idx+1);
				// A context different from §CONN row 8 is written to §ACTN row 2, which triggers
				// update() to switch context.
				if(!ctx_name.equals(connlti.getValueRowCol(8,0))) actnlti.setValueRowCol(2,0,ctx_name);
			}
		}
		// The cache key is the file name without the context prefix.
		Vector v=(Vector)inh.get(inifile);
		if(v!=null) return(v);
		if(ini_mode==1) {
			String lname=inifile+'\u0016'+"0";
			if(lname.charAt(0)!='/') lname="/"+lname;
			int s_idx=1;
			// The context adds one leading key field, so the INI lines start one field later.
			if(mscontext) {
				lname=ctx_name+'\u0016'+lname;
				s_idx=2;
			}
			Record r=null;
			// Lookups are retried every 100 ms; the 17th miss returns null, about 1.7 s in total.
			int maxwait=16;
			int wait=0;
			while(true) {
				if(lnicollector==null) { System.out.println("lnicollector == null"); return(null); }
				synchronized(lnicollector) {
					Integer cin=(Integer)lnicollector.indice.get(lname);
					if(cin!=null) {
						r=(Record)lnicollector.data.elementAt(cin.intValue());
						// No need to synchronize since returned Vector is FRESH
						v=new Vector();
						// The INI lines are the fields after the key fields, followed by an
						// ":EDITID" line with the record key and the null terminator.
						for(int i=s_idx+2;i<r.fieldValues.length;i++) { v.addElement(r.fieldValues[i]); }
						v.addElement(":EDITID "+r.strkey);
						// INI editor support trick (a new line as last element)
						v.addElement(null);
						break;
					} else {
						System.out.println("Bad LNI name: "+lname);
						wait++;
						if(wait>maxwait) return(null);
					}
				}
				try {
					Thread.sleep(100);
				} catch(Exception _ex) {}
			}
			// Cached unless avoidcache is set, so a later call returns the same vector.
			if(!avoidcache) inh.put(inifile,v);
			return(v);
		}
		try {
			// The file is fetched from the CHI server; a name without a leading '/' gets one.
			URL urli=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+(inifile.startsWith("/")?"":"/")+inifile);
			DataInputStream dis;
			// Same fast-socket request pattern as AskForService, with one reconnect attempt when
			// the reply header is invalid.
			if(usefastsock) {
				chifs_out.setDefaultHeader();
				chifs_out.setHEntry("REQ","GET "+urli.getFile()+" HTTP/1.1");
				chifs_out.setHEntry("User-Agent",useragent);
				chifs_out.setHEntry("Connection","Keep-Alive");
				chifs_out.setHEntry("Cache-Control","no-cache");
				chifs_out.setHEntry("Host",urli.getHost()+":"+urli.getPort());
				chifs_out.store();
				chifs_in.recvHeader();
				if(!chifs_in.valido) {
					// Reopen the socket and resend
					try { chifs_sock.close(); } catch(Exception ecl) {}
					chifs_sock=new Socket(urli.getHost(),urli.getPort());
					chifs_sock.setTcpNoDelay(true);
					chifs_out=new ClientChameleonOutputStream(chifs_sock.getOutputStream());
					chifs_out.setHEntry("REQ","GET "+urli.getFile()+" HTTP/1.1");
					chifs_out.setHEntry("User-Agent",useragent);
					chifs_out.setHEntry("Connection","Keep-Alive");
					chifs_out.setHEntry("Cache-Control","no-cache");
					chifs_out.setHEntry("Host",urli.getHost()+":"+urli.getPort());
					chifs_out.store();
					chifs_in=new ClientChameleonInputStream(chifs_sock.getInputStream());
				}
				dis=chifs_in.dis;
			} else {
				URLConnection uc=urli.openConnection();
				uc.setRequestProperty("User-Agent",useragent);
				uc.setRequestProperty("Connection","Keep-Alive");
				uc.setUseCaches(false);
				uc.setDoOutput(false);
				uc.setDoInput(true);
				dis=new DataInputStream(uc.getInputStream());
			}
			// First line is skipped
			dis.readLine();
			// The first response line is skipped; after that comments are stripped by the same
			// "//" rule as LoadConcat, lines trimmed and empty lines dropped.
			v=new Vector();
			while(true) {
				String ln=dis.readLine();
				if(ln==null) break;
				int indx=ln.indexOf("//");
				if(indx>=0) {
					if(indx==0) ln=ln.substring(0,indx);
					else {
						if(ln.charAt(indx-1)!=':') ln=ln.substring(0,indx);
					}
				}
				ln=ln.trim();
				if(ln.length()==0) continue;
				v.addElement(ln);
			}
			// INI editor support trick (a new line as last element)
			v.addElement(null);
			// The shared fast-socket stream is left open; any error returns null and caches
			// nothing.
			if(!usefastsock) dis.close();
			if(!avoidcache) inh.put(inifile,v);
		} catch(Exception e) {
			e.printStackTrace();
			v=null;
		}
		return(v);
	}
	// Image request means to HTTP server
	// ==============================================================================================
	public Image LoadImage(String imgname) { return(LoadImage(imgname,true)); }
	/**
	 * With toCache false the cache is neither read nor written.
	 */
	public Image LoadImage(String imgname,boolean toCache) {
		Image img=null;
		if(toCache) img=(Image)imh.get(imgname);
		if(img==null) {
			// RCX file data is decoded in memory and the thread polls every 10 ms until
			// prepareImage reports the image fully loaded.
			if(usercx && rcx!=null && rcx.rcxmetafile) {
				try {
					byte[] ibytes=rcx.GetFile(imgname);
					if(ibytes==null) {
						System.out.println("Image Load Fail (RCX) on IMAGE "+imgname);
					} else {
						img=Toolkit.getDefaultToolkit().createImage(ibytes);
						while(!Toolkit.getDefaultToolkit().prepareImage(img,-1,-1,null)) {
							Thread.sleep(10);
						}
						if(toCache) imh.put(imgname,img);
					}
				} catch(Exception e) {
					System.out.println("Image Load Fail (RCX) on IMAGE "+imgname);
					e.printStackTrace();
				}
			} else {
				// Otherwise the launcher loads the image and a MediaTracker waits for it, up to
				// three attempts; the image is returned even when all three fail, but it is cached
				// only after a successful wait.
				img=lstarter.GetImage(imgname);
				MediaTracker mt=new MediaTracker(lstarter.GetComponent());
				int cnt=0;
				while(cnt<3) {
					mt.addImage(img,0);
					try {
						mt.waitForID(0);
						if(toCache) imh.put(imgname,img);
						break;
					} catch(Exception ex) { System.out.println("Image Load Fail #"+(cnt+1)+" on IMAGE "+imgname); ex.printStackTrace(); }
					cnt++;
				}
			}
		}
		return(img);
	}
	// Sound request means to HTTP server
	// ==============================================================================================
	public synchronized AudioClip LoadSound(String sndname) {
		// Sounds are not cached; RCX data is wrapped in an AudioStream, anything else comes from
		// the launcher, and failures return null.
		AudioClip snd=null;
		if(usercx && rcx!=null && rcx.rcxmetafile) {
			byte[] sndbytes=rcx.GetFile(sndname);
			if(sndbytes==null) {
				System.out.println("Sound Load Fail (RCX) on SND "+sndname);
			} else {
				try {
					snd=new AudioClipWrapper(new AudioStream(new ByteArrayInputStream(sndbytes)));
				} catch(Exception e) {
					System.out.println("Sound Creation Fail on SND "+sndname);
				}
			}
		} else {
			snd=lstarter.GetSound(sndname);
		}
		return(snd);
	}
	// Image capture ...
	// ==============================================================================================
	public synchronized Image CreateImage(int w,int h) {
		// Negative sizes become 1; zero passes through to the launcher.
		if(w<0) w=1;
		if(h<0) h=1;
		return(lstarter.CreateImage(w,h));
	}
	// O3F request means to HTTP server
	// ==============================================================================================
	public synchronized K_O3Ffont LoadO3F(String fontname) {
		// Fonts are cached by name; text that ParseFont rejects returns null and is not cached.
		K_O3Ffont k=(K_O3Ffont)o3f.get(fontname);
		if(k!=null) return(k);
		Vector v=LoadTextAsVector(fontname,true,true);
		if(v==null) return(null);
		k=new K_O3Ffont();
		if(k.ParseFont(v)) {
			if(!avoidcache) o3f.put(fontname,k);
			return(k);
		}
		k=null;
		return(null);
	}
	// PLOT request means to HTTP server
	// ==============================================================================================
	public synchronized Vector LoadPLOT(String plotname) {
		// Cached plots are returned as the same vector; a missing RCX file yields an empty list,
		// which is cached like a real one.
		Vector v=(Vector)plt.get(plotname);
		if(v!=null) return(v);
		v=new Vector();
		try {
			String row="";
			byte bec[]=new byte[1024];
			int numchar;
			DataInputStream dis=null;
			if(usercx && rcx!=null && rcx.rcxmetafile) {
				byte[] ibytes=rcx.GetFile(plotname);
				if(ibytes==null) {
					System.out.println("Plot Load Fail (RCX) on PLT "+plotname);
				} else {
					dis=new DataInputStream(new ByteArrayInputStream(ibytes));
				}
			} else {
				URL urlp=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/"+plotname);
				if(usefastsock) {
					chifs_out.setDefaultHeader();
					chifs_out.setHEntry("REQ","GET "+urlp.getFile()+" HTTP/1.1");
					chifs_out.setHEntry("User-Agent",useragent);
					chifs_out.setHEntry("Connection","Keep-Alive");
					chifs_out.setHEntry("Cache-Control","no-cache");
					chifs_out.setHEntry("Host",urlp.getHost()+":"+urlp.getPort());
					chifs_out.store();
					chifs_in.recvHeader();
					if(!chifs_in.valido) {
						// Reopen the socket and resend
						try { chifs_sock.close(); } catch(Exception ecl) {}
						chifs_sock=new Socket(urlp.getHost(),urlp.getPort());
						chifs_sock.setTcpNoDelay(true);
						chifs_out=new ClientChameleonOutputStream(chifs_sock.getOutputStream());
						chifs_out.setHEntry("REQ","GET "+urlp.getFile()+" HTTP/1.1");
						chifs_out.setHEntry("User-Agent",useragent);
						chifs_out.setHEntry("Connection","Keep-Alive");
						chifs_out.setHEntry("Cache-Control","no-cache");
						chifs_out.setHEntry("Host",urlp.getHost()+":"+urlp.getPort());
						chifs_out.store();
						chifs_in=new ClientChameleonInputStream(chifs_sock.getInputStream());
					}
					dis=chifs_in.dis;
				} else {
					URLConnection uc=urlp.openConnection();
					uc.setRequestProperty("User-Agent",useragent);
					uc.setRequestProperty("Connection","Keep-Alive");
					uc.setUseCaches(false);
					uc.setDoOutput(false);
					uc.setDoInput(true);
					dis=new DataInputStream(uc.getInputStream());
				}
			}
			// Reads one byte at a time, ending a row at '\n' or ';', so "1,2;3,4\n" gives the rows
			// "1,2" and "3,4".
			if(dis!=null) {
				boolean fine=true;
				int i;
				while(fine) {
					i=0;
					// Read a row up to '\n' or ';'
					while(true) {
						numchar=dis.read(bec,i,1);
						if(numchar<0) { fine=false; break; }
						if(numchar==0) continue;
						if(bec[i]=='\n' || bec[i]==';') break;
						i++;
						// A row is cut after 1001 bytes, which stays inside the 1024-byte buffer;
						// the remaining bytes start the next row.
						if(i>1000) break;
					}
					// A trailing '\r' is dropped, and empty rows are skipped.
					if(i>0 && bec[i-1]=='\r') i--;
					row=new String(bec,0,i);
					if(row.length()!=0) v.addElement(row);
				}
				if(!usefastsock) dis.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			v=null;
		}
		if(v==null) return(null);
		if(!avoidcache) plt.put(plotname,v);
		return(v);
	}
	// Text create from vector
	// ==============================================================================================
	public synchronized Vector LoadTextAsVector(String txtname,boolean skipblank,boolean trimline) {
		// Returns an empty vector for an empty or missing body and null only when an exception
		// occurs.
		Vector v=new Vector();
		try {
			String str;
			DataInputStream dis=null;
			if(usercx && rcx!=null && rcx.rcxmetafile) {
				byte[] ibytes=rcx.GetFile(txtname);
				if(ibytes==null) {
					System.out.println("Text Load Fail (RCX) on TXT "+txtname);
				} else {
					dis=new DataInputStream(new ByteArrayInputStream(ibytes));
				}
			} else {
				// Outside RCX mode a set postcode adds a "post<code>/" directory in front of the
				// name.
				if(postcode!=null) txtname="post"+postcode+"/"+txtname;
				URL urlt=new URL("http"+(secureserver?"s":"")+"://"+chi_host+":"+chi_port+"/"+txtname);
				if(usefastsock) {
					chifs_out.setDefaultHeader();
					chifs_out.setHEntry("REQ","GET "+urlt.getFile()+" HTTP/1.1");
					chifs_out.setHEntry("User-Agent",useragent);
					chifs_out.setHEntry("Connection","Keep-Alive");
					chifs_out.setHEntry("Cache-Control","no-cache");
					chifs_out.setHEntry("Host",urlt.getHost()+":"+urlt.getPort());
					chifs_out.store();
					chifs_in.recvHeader();
					if(!chifs_in.valido) {
						// Reopen the socket and resend
						try { chifs_sock.close(); } catch(Exception ecl) {}
						chifs_sock=new Socket(urlt.getHost(),urlt.getPort());
						chifs_sock.setTcpNoDelay(true);
						chifs_out=new ClientChameleonOutputStream(chifs_sock.getOutputStream());
						chifs_out.setHEntry("REQ","GET "+urlt.getFile()+" HTTP/1.1");
						chifs_out.setHEntry("User-Agent",useragent);
						chifs_out.setHEntry("Connection","Keep-Alive");
						chifs_out.setHEntry("Cache-Control","no-cache");
						chifs_out.setHEntry("Host",urlt.getHost()+":"+urlt.getPort());
						chifs_out.store();
						chifs_in=new ClientChameleonInputStream(chifs_sock.getInputStream());
					}
					// A zero chunk size or a non-positive content length means no body, so no
					// lines are read.
					if(chifs_in.getChunkSize()!=0) dis=chifs_in.dis;
				} else {
					URLConnection uc=urlt.openConnection();
					uc.setRequestProperty("User-Agent",useragent);
					uc.setRequestProperty("Connection","Keep-Alive");
					uc.setUseCaches(false);
					uc.setDoOutput(false);
					uc.setDoInput(true);
					if(uc.getContentLength()>0) dis=new DataInputStream(uc.getInputStream());
				}
			}
			if(dis!=null) {
				while(true) {
					str=dis.readLine();
					if(str==null) break;
					// trimline kills tabulators too ...
					if(trimline) str=str.trim();
					if(skipblank && str.length()==0) continue;
					v.addElement(str);
				}
				if(!usefastsock) dis.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			v=null;
		}
		return(v);
	}
	// Do immediately loguser Relogin
	public void AutomaticLogon() { AutomaticLogon(true); }
	/**
	 * Loops until login; RCX mode opens the RCX channel and returns true at once.
	 */
	public boolean AutomaticLogon(boolean retry) {
		while(!login) {
			try {
				if(usercx) {
					// RCX fake login ...
					OpenRCX(username,password);
					return(true);
				} else {
					Check4CHI();
					Scheda sc=new Scheda();
					// log_mode 0 sends user, password and nickname, 1 user and password, 2 only
					// the nickname.
					switch(log_mode) {
					case 0:
						sc.username=username;
						sc.password=password;
						sc.nickname=nickname;
						break;
					case 1:
						sc.username=username;
						sc.password=password;
						break;
					case 2:
						sc.nickname=nickname;
						break;
					}
					sc.icanusephi=false;
					// After a successful login existing TAG subscriptions are renewed; the result
					// of that renewal is ignored here.
					if(AskForService(sc)) {
						RecoverTAGs();
						return(true);
					}
					// Without retry the first failure returns false; with retry the thread waits
					// 10 s in two steps before the next attempt, and an interrupt ends with false.
					if(!retry) return(false);
					System.out.print("Connection trouble: ");
					Thread.sleep(7000);
					System.out.println("retry...");
					Thread.sleep(3000);
				}
			} catch(Exception earg) { return(false); }
		}
		return(true);
	}
	// Recover TAG subscription after net failure
	public boolean RecoverTAGs() {
		// RCX mode has no resubscription and returns false.
		if(usercx) return(false);
		System.out.println("RECOVER TAGS");
		TAGreference tagr;
		Enumeration en=tdr.keys();
		while(en.hasMoreElements()) {
			String key=(String)en.nextElement();
			try {
				tagr=(TAGreference)tdr.get(key);
				if(tagr.linked==null) continue;
				// Rename when the resolved name changed ...
				if(!tagr.linked.tagName.equals(ResolvePlusNames(tagr.tagName))) {
					tdh.remove(tagr.linked.tagName);
					tagr.linked.tagName=ResolvePlusNames(tagr.tagName);
					tdh.put(tagr.linked.tagName,tagr.linked);
				}
				// A failed resubscription stops the loop with false; exceptions for a single
				// reference are skipped.
				Record r=SubscribeTAG(true,ResolvePlusNames(tagr.tagName),ResolvePlusNames(tagr.filter),tagr.mode);
				if(r==null) return(false);
			} catch(Exception e) {}
		}
		return(true);
	}
	// ==============================================================================================
	public void CallToolTip(LWidget w,int adx,int ady,String mesg) {
		// Places the tooltip 10 pixels right of the widget plus the offset; any Throwable, such as
		// a component not on screen, is swallowed.
		try {
			Point ppp=w.c.getLocationOnScreen();
			G_ToolTip.Display(true,w.lb.lframe,ppp.x+adx+10,ppp.y+ady,mesg);
		} catch(Throwable noal) {}
	}
	/**
	 * Any visible tooltip is removed first; params[0] configures the popup and the remaining
	 * entries are added as parameters.
	 */
	public void CallPopup(Component c,int adx,int ady,LBase lb,String params[],G_WaitCursor wc) {
		G_ToolTip.Dispose();
		popup=new G_Popup(this,lb,params[0]);
		c.add(popup);
		for(int i=1;i<params.length;i++) {
			popup.AddParam(params[i]);
		}
		popup.wc=wc;
		popup.Start(c,adx,ady);
	}
	// Store object
	public void CallStore(LBase lb,String params[]) {
		// Writes params[1] into the cell that params[0] refers to; unresolved references are
		// ignored.
		int pout[]=new int[2];
		LT_interface lti=LTparse(lb,params[0],pout);
		if(lti==null) return;
		lti.setValueRowCol(pout[0],pout[1],params[1]);
	}
	// Position ...
	int last_posx=-1;
	/**
	 * Tiling position and row index for automatic popups, kept between CallVideo calls.
	 */
	int last_posy=-1;
	int last_index=1;
	// Call external video support
	public void CallVideo(LBase lb,String params[]) {
		try {
			// A numeric params[7] below 3 stops here; an unparsable value lets the call continue.
			if(Integer.parseInt(params[7])<3) return;
		} catch(Exception _eee) {}
		// params[4] holds '&'-separated items of the form "[host:][V]command[$options]".
		String video=params[4].trim();
		if(video.length()==0) return;
		if(usercx) {
			// Notify external server
			Record r=new Record(8,"VIDEOCMD");
			r.alive=true;
			for(int i=0;i<8;i++) {
				if(params.length>i && params[i]!=null) r.fieldValues[i]=params[i];
				else r.fieldValues[i]="";
			}
			r.fieldValues[3]="idclient (TODO)";
			rcx.Send(r);
		}
		String hostname="";
		String hostname2=null;
		// A host given in one item carries over to the following items that omit it.
		StringTokenizer strt=new StringTokenizer(video,"&");
		while(strt.hasMoreTokens()) {
			String perform=strt.nextToken();
			String perfom2="";
			Record r=null;
			int idx=perform.indexOf(':');
			if(idx>=0) {
				hostname=perform.substring(0,idx);
				perform=perform.substring(idx+1);
			}
			// Everything from the first '$' forms the option string.
			idx=perform.indexOf('$');
			if(idx>=0) {
				perfom2=perform.substring(idx).trim();
				perform=perform.substring(0,idx).trim();
			}
			// V prefix selects a view
			boolean isview=false;
			// A leading 'V' turns the item into a SETVIEW command.
			if(perform.startsWith("V")) {
				isview=true;
				perform=perform.substring(1);
			}
			boolean autoallowed=true;
			boolean hasframe=false;
			if(perfom2.length()==0) perfom2="-";
			// AUTOPOP calls are served only when the options contain "$A"; otherwise the method
			// returns.
			boolean autopop=params[0].equals("AUTOPOP");
			if(autopop && (perfom2.indexOf("$A")<0 || !autoallowed)) return;
			// Target video client
			int mvnum=0;
			// "$TG" followed by one digit selects the video client index, e.g. "$TG1" selects
			// mvracs[1]; anything else selects 0.
			int mvnidx=perfom2.indexOf("$TG");
			if(mvnidx>=0) {
				try {
					mvnum=Integer.parseInt(perfom2.substring(mvnidx+3,mvnidx+4));
				} catch(Exception _eee) {
					mvnum=0;
				}
			}
			// params[5] "LIV" marks live mode and "SHT" a snapshot; "$AL" on an automatic popup
			// also forces live mode.
			boolean uselive=params[5].trim().equals("LIV");
			boolean useshot=params[5].trim().equals("SHT");
			if(autopop && perfom2.indexOf("$AL")>=0) {
				uselive=true;
			}
			if(uselive && perfom2.indexOf("$LB")>=0 && hasframe) {
				hostname=perfom2.substring(perfom2.indexOf("$LB")+3);
				int idx2=hostname.indexOf('$');
				if(idx2>=0) {
					if(hostname.indexOf("$LB")>=0) {
						hostname2=hostname.substring(hostname.indexOf("$LB")+3);
					}
					hostname=hostname.substring(0,idx2);
					if(hostname2!=null) {
						idx2=hostname2.indexOf('$');
						if(idx2>=0) {
							hostname2=hostname2.substring(0,idx2);
						}
					}
				}
			}
			// The fourth character of params[3] is replaced by ':' to form a table reference, e.g.
			// "LOC.cams" becomes "LOC:cams".
			LT_interface lti=LTparse(lb,params[3].substring(0,3)+":"+params[3].substring(4),null);
			if(lti==null) return;
			lti.Lock();
			// A second pass with hostname2 runs only when one was found.
			for(int kk=1;kk<=2;kk++) {
				if(kk==2) {
					if(hostname2==null) break;
					hostname=hostname2;
				}
				// The host record is the first row, from row 1, whose column 1 equals the host
				// name.
				for(int i=1;i<lti.getRowCount();i++) {
					if(hostname.equals(lti.getValueRowCol(i,1))) {
						// Host found ...
						r=lti.getRecord(i);
						break;
					}
				}
				lti.UnLock();
				// params[1] and params[2] give the position; "FULL" or any non-numeric pair falls
				// back to 100,100.
				boolean fullscreen=params[1].equals("FULL");
				int num;
				int num2;
				try {
					num=Integer.parseInt(params[1]);
					num2=Integer.parseInt(params[2]);
				} catch(Exception e) {
					num=100;
					num2=100;
				}
				if(autopop) {
					// Get autopop parameters ...
					LT_interface autoparam=LTparse(lb,"LOC:autopoparam",null);
					if(autoparam!=null) {
						// A record parameter tiles popups: fields 0 to 2 are x start, x limit and
						// x step, fields 3 to 5 y start, y limit and y step, field 6 the row step;
						// with 0,800,400,0,600,0,300 successive calls give (0,0), (400,0),
						// (800,0), (0,300).
						if(autoparam.GetType()==LTT_REC) {
							Record autor=autoparam.getRecord(1);
							try {
								if(last_posy<0) { last_posy=Integer.parseInt(autor.fieldValues[3]); }
								else { last_posy+=Integer.parseInt(autor.fieldValues[5]); }
								if(last_posx<0) { last_posx=Integer.parseInt(autor.fieldValues[0]); }
								else { last_posx+=Integer.parseInt(autor.fieldValues[2]); }
								if(last_posx>Integer.parseInt(autor.fieldValues[1])) {
									last_posx=Integer.parseInt(autor.fieldValues[0]);
									last_posy+=Integer.parseInt(autor.fieldValues[6]);
								}
								if(last_posy>Integer.parseInt(autor.fieldValues[4])) last_posy=Integer.parseInt(autor.fieldValues[3]);
								num=last_posx;
								num2=last_posy;
							} catch(Exception _ex) {}
						} else if(autoparam.GetType()==LTT_TAB) {
							// A table parameter hands out positions row by row from row 1,
							// wrapping before the row count is reached.
							Record autor=autoparam.getRecord(last_index++);
							if(last_index>=autoparam.getRowCount()) last_index=1;
							try {
								num=Integer.parseInt(autor.fieldValues[0]);
								num2=Integer.parseInt(autor.fieldValues[1]);
							} catch(Exception _ex) {}
						}
					}
				} else {
					// Remove the $SN option
					int sn_idx=perfom2.indexOf("$SN");
					// For manual calls the "$SN" option is cut out up to the next '$'.
					if(sn_idx>=0) {
						int sn_end=perfom2.indexOf('$',sn_idx+1);
						if(sn_end>0) {
							perfom2=perfom2.substring(0,sn_idx)+perfom2.substring(sn_end);
						} else {
							perfom2=perfom2.substring(0,sn_idx);
						}
					}
				}
				perfom2=perfom2.trim();
				if(perfom2.length()==0) perfom2="-";
				// A known host whose field 1 does not start with "LRA:" gets no video command.
				if(r!=null && !r.fieldValues[1].startsWith("LRA:")) {
					// Only LRA or unknown hosts are sent to the video client
					if(r.fieldValues[1].startsWith("LNI:")) {}
				} else {
					// Without a video client for the chosen index nothing is sent.
					if(mvracs==null || mvracs[mvnum]==null) return;
					if(isview) {
						String cmd="SETVIEW "+perform;
						System.out.println(cmd);
						mvracs[mvnum].RAcommand(cmd);
					} else {
						// The command reads "POPUP host command options mode[timestamp] x,y w,h";
						// an unknown host gets 640,480 as size.
						String cmd="POPUP "+hostname+" "+perform+" "+perfom2;
						if(fullscreen) cmd=cmd+"$XMF";
						String sep="";
						String geom;
						if(r==null) {
							geom=" "+num+","+num2+" 640,480";
						} else {
							geom=" "+num+","+num2+" "+r.fieldValues[2]+","+r.fieldValues[3];
						}
						boolean addtime=true;
						String cmd2;
						if(autopop && perfom2.indexOf("$AL")>=0) {
							cmd2=cmd+" LIV";
							addtime=false;
						} else if(autopop && perfom2.indexOf("$AH")>=0) {
							cmd2=cmd+" HID";
							addtime=false;
						} else {
							cmd2=cmd+" "+params[5].trim();
						}
						String tstamp=null;
						// params[6] holds a yyyymmddhhmmss server time; it is shifted to local
						// time with remtime and moved back by the host's delay in field 8.
						if(addtime && params.length>6) {
							Date date=new Date();
							try {
								date.setDate(1);
								date.setYear(Integer.parseInt(params[6].substring(0,4))-1900);
								date.setMonth(Integer.parseInt(params[6].substring(4,6))-1);
								date.setDate(Integer.parseInt(params[6].substring(6,8)));
								date.setHours(0);
								date.setMinutes(0);
								date.setSeconds(0);
								date.setHours(Integer.parseInt(params[6].substring(8,10)));
								date.setMinutes(Integer.parseInt(params[6].substring(10,12)));
								date.setSeconds(Integer.parseInt(params[6].substring(12,14)));
							} catch(Exception e) {}
							date.setTime(date.getTime()-remtime);
							try {
								int delay=Integer.parseInt(r.fieldValues[8].trim());
								date.setSeconds(date.getSeconds()-delay);
							} catch(Exception e) {}
							// Builds yyyymmddhhmmss with two-digit padding for every field after
							// the year.
							tstamp=Integer.toString(date.getYear()+1900)
								+(date.getMonth()+1>9?"":"0")+Integer.toString(date.getMonth()+1)
								+(date.getDate()>9?"":"0")+Integer.toString(date.getDate())
								+(date.getHours()>9?"":"0")+Integer.toString(date.getHours())
								+(date.getMinutes()>9?"":"0")+Integer.toString(date.getMinutes())
								+(date.getSeconds()>9?"":"0")+Integer.toString(date.getSeconds());
							cmd2=cmd2+sep+tstamp;
						}
						String cmd3=cmd2+geom;
						// Snapshots are shown locally with a viewer instead of sending a command;
						// the name joins the host with '/' replaced by '_' and the command padded
						// to two characters, e.g. host "a/b" and command "3" give "a_b_03".
						if(useshot) {
							if(tstamp==null) {
								Date date=new Date();
								tstamp=Integer.toString(date.getYear()+1900)
									+(date.getMonth()+1>9?"":"0")+Integer.toString(date.getMonth()+1)
									+(date.getDate()>9?"":"0")+Integer.toString(date.getDate())
									+(date.getHours()>9?"":"0")+Integer.toString(date.getHours())
									+(date.getMinutes()>9?"":"0")+Integer.toString(date.getMinutes())
									+(date.getSeconds()>9?"":"0")+Integer.toString(date.getSeconds());
							}
							String snap[]=new String[3];
							snap[0]="/Bin/MV/SNAP";
							snap[1]=hostname.replace('/','_')+"_"+(perform.length()<2?"0":"")+perform;
							snap[2]=tstamp;
							System.out.println(snap[0]+" "+snap[1]+" "+snap[2]);
							new SnapViewer().main2(snap);
						} else {
							System.out.println(cmd3);
							mvracs[mvnum].RAcommand(cmd3);
						}
					}
				}
			}
		}
	}
	// Call mvclient command
	public void CallMVcmd(String cmd) { CallMVcmd(0,cmd); }
	// Call mvclient command
	public void CallMVcmd(int mvnum,String cmd) {
		// The client connection is checked again when the last check is older than 60 s before the
		// command is sent.
		if(mvracs==null) return;
		if(mvracs[mvnum].mvchk<System.currentTimeMillis()-60000) {
			// Restart connection ...
			mvracs[mvnum].CheckMV();
		}
		mvracs[mvnum].RAcommand(cmd);
	}
	// CALL LOGIN DIALOG
	public void CallLogin(int ltype) {
		// Don't use in offline mode
		if(con_mode==SCM_OFFL) return;
		// Only one login dialog at a time; types 1 and 2 use the typed dialog, any other value the
		// standard one.
		if(ldial!=null) return;
		switch(ltype) {
		case 1:
		case 2: ldial=new G_LoginT(this,ltype); break;
		default: ldial=new G_Login(this);
		}
	}
	// Creates a new frame ...
	public void CallFrame(LBase lb,String framename) {
		// "name|p1|p2" passes resolved start parameters; a trailing '|' gets a space so the empty
		// last parameter is counted, e.g. "F|a|" gives the parameters "a" and "".
		if(framename.endsWith("|")) framename=framename+' ';
		int nparams=new StringTokenizer(framename,"|").countTokens()-1;
		String startparms[]=null;
		if(nparams>0) {
			startparms=new String[nparams];
			StringTokenizer strt=new StringTokenizer(framename,"|");
			framename=strt.nextToken().trim();
			for(int i=0;i<nparams;i++) {
				String spp=strt.nextToken();
				startparms[i]=ResolvePlusNames(lb,spp.trim());
			}
		}
		Vector lims=LoadINI(framename);
		if(lims!=null) {
			// An already open frame of the same name is restored and brought to front, and the new
			// parameters are ignored.
			LFrame lfload=(LFrame)lfh.get(framename);
			if(lfload==null) {
				// Register data & load in list
				lfload=new LFrame(framename);
				lfload.lb.startparms=startparms;
				lfload.lb.SetParent(lb);
				lfload.lb.LoadINI(lims);
				lfload.lb.Parse(framename);
				lfload.Setup();
				lfh.put(framename,lfload);
			} else {
				try {
					lfload.setState(Frame.NORMAL);
				} catch(Throwable _ma) {}
				lfload.toFront();
			}
		} else System.out.println("Remote INI error: not found");
	}
	// Creates a new dialog ...
	public void CallDialog(LBase lb,String framename) {
		// Without a parent frame the dialog opens as a normal frame; dialogs are not registered in
		// lfh, so each call creates a new one.
		if(lb.lframe==null) { CallFrame(lb,framename); return; }
		if(framename.endsWith("|")) framename=framename+' ';
		int nparams=new StringTokenizer(framename,"|").countTokens()-1;
		String startparms[]=null;
		if(nparams>0) {
			startparms=new String[nparams];
			StringTokenizer strt=new StringTokenizer(framename,"|");
			framename=strt.nextToken().trim();
			for(int i=0;i<nparams;i++) {
				String spp=strt.nextToken();
				startparms[i]=ResolvePlusNames(lb,spp.trim());
			}
		}
		Vector lims=LoadINI(framename);
		if(lims!=null) {
			LDialog lfload=new LDialog(lb.lframe);
			lfload.lb.startparms=startparms;
			lfload.lb.SetParent(lb);
			// Pass Dialog to the interface
			lfload.lb.ldial=lfload;
			lfload.lb.LoadINI(lims);
			lfload.lb.Parse(framename);
			lfload.Setup();
		} else System.out.println("Remote INI error: not found");
	}
	// Show message string
	public static void ShowMessage(String message) {
		// Uses abc[29] as the title, so Setup must have loaded the language table first.
		new K_MessageFrame(abc[29],icona,message);
	}
	// CALL A SendRecord ...
	// ==============================================================================================
	public void CallSendRec(LBase lb,String params[],byte[] hidden,boolean meta,G_WaitCursor wc) {
		// When params[1] is not a table reference, the record is built from params[1] onward as
		// literal values; otherwise its values are the cells (i,0) for i from 1 to the table's
		// column count minus one.
		Record r=null;
		int pout[]=new int[2];
		LT_interface lti=LTparse(lb,params[1],pout);
		if(lti==null) {
			r=new Record(params.length-1);
			r.tagName=ResolvePlusNames(params[0]);
			for(int i=0;i<params.length-1;i++) {
				r.fieldValues[i]=params[i+1];
			}
		} else {
			int nf=lti.getColCount();
			r=new Record(nf-1);
			// A leading '-' on the tag name marks the record as not alive, and only the table form
			// attaches the hidden buffer.
			if(params[0].length()>0 && params[0].charAt(0)=='-') {
				params[0]=params[0].substring(1);
				r.alive=false;
			}
			r.tagName=ResolvePlusNames(params[0]);
			for(int i=1;i<nf;i++) {
				r.fieldValues[i-1]=lti.getValueRowCol(i,0);
			}
			r.buffer=hidden;
		}
		if(meta) CallSendMeta(r);
		else CallSendRecord(r,wc);
	}
	// Sends a PRIORITY meta record
	// ==============================================================================================
	public boolean CallSendPriority(String tname,String dlay,int prio,String desc) {
		// The third field joins priority and description, e.g. 3 and "alarm" give "3:alarm".
		Record r=new Record(3);
		r.tagName="PRIORITY";
		r.alive=true;
		r.fieldValues[0]=ResolvePlusNames(tname);
		r.fieldValues[1]=dlay;
		r.fieldValues[2]=Integer.toString(prio)+":"+desc;
		return(CallSendMeta(r));
	}
	// Sends a FILTER meta record
	public boolean CallSendFilter(String tname,String filt) {
		Record r=new Record(2);
		r.tagName="FILTER";
		r.alive=true;
		r.fieldValues[0]=ResolvePlusNames(tname);
		r.fieldValues[1]=filt;
		return(CallSendMeta(r));
	}
	// Sends a meta record
	// ==============================================================================================
	public boolean CallSendMeta(Record r) {
		// Login again
		if(!login) {
			// Outside automatic mode nothing is sent without a login; automatic mode logs on
			// first, retrying until it succeeds.
			if(con_mode!=SCM_AUTO) return(false);
			AutomaticLogon();
		}
		if(!login) return(false);
		return(SendMeta(r));
	}
	// CALL A SendRecord ...
	// ==============================================================================================
	public boolean CallSendRecord(Record r,G_WaitCursor wc) {
		// Direct sending requires PAD data for the tag; with a wait cursor the answer id is
		// registered under "0:id" so Notify hands the answer to the cursor.
		if(usercx) {
			rcx.Send(r);
		} else {
			PADData pad=ObtainPAD(r.tagName);
			if(pad==null) { return(false); }
			else {
				if(wc==null) return(Send(r));
				else {
					int ansid=SendAns(r);
					if(ansid<0) return(false);
					waitcurs.put(("0:"+Integer.toString(ansid)),wc);
					wc.Show();
				}
			}
		}
		return(true);
	}
	// INVOKE EXTERNAL PROGRAM
	// ==============================================================================================
	public boolean CallExecute(String cmdline) {
		return(lstarter.Execute(cmdline,false));
	}
	// INVOKE EXTERNAL PROGRAM
	// ==============================================================================================
	public boolean CallExecute(String cmdline,boolean wait) {
		return(lstarter.Execute(cmdline,wait));
	}
	// OPEN EXTERNAL URL
	// ==============================================================================================
	public boolean CallGoToURL(String geturl) {
		// "target;url" opens the url in the named target; without ';' the url opens in "_self".
		int semi=geturl.indexOf(';');
		if(semi>=0)	return(lstarter.GoToURL(geturl.substring(0,semi),geturl.substring(semi+1)));
		return(lstarter.GoToURL("_self",geturl));
	}
	// obtain the value from the given string
	// ==============================================================================================
	public LT_interface LTparse(String str,int pout[]) {
		// Uses the launcher's base as the local context.
		return(LTparse(lstarter.GetLBase(),str,pout));
	}
	public LT_interface LTparse(LBase lb,String str,int pout[]) {
		// Format is a four-character prefix ("TAG:", "DBQ:", "LOC:" or "GLB:"), a name and an
		// optional "[row col]"; text shorter than five characters returns null.
		if(str.length()<5) return(null);
		LT_interface lti=null;
		// Capture types
		String slash=str;
		String compl=slash.substring(0,4);
		String name=slash.substring(4).trim();
		// pout is reset to row 0, column 0; with a null pout the bracket part is ignored.
		if(pout!=null) pout[1]=pout[0]=0;
		int bix=name.indexOf('[');
		if(bix>=0) {
			String typi=name.substring(bix);
			name=name.substring(0,bix);
			if(pout!=null) {
				// Brackets become spaces, so "[2 3]" yields row 2 and column 3; "ALL" means
				// INDEX_ALL, "NDX1005" means 5 (the number minus 1000), and unparsable numbers
				// give 0.
				typi=typi.replace('[',' ').replace(']',' ').trim();
				String beg=null;
				int spx=typi.indexOf(' ');
				if(spx>=0) {
					String secx=typi.substring(spx+1).trim();
					if(secx.equals("ALL")) pout[1]=INDEX_ALL;
					else {
						boolean fixed=secx.startsWith("NDX");
						if(fixed) secx=secx.substring(3);
						try {
							pout[1]=Integer.parseInt(secx);
							if(fixed) pout[1]=pout[1]-1000;
						} catch(Exception e) { pout[1]=0; }
					}
					beg=typi.substring(0,spx).trim();;
				} else beg=typi;
				if(beg.equals("ALL")) pout[0]=INDEX_ALL;
				else {
					boolean fixed=beg.startsWith("NDX");
					if(fixed) beg=beg.substring(3);
					try {
						pout[0]=Integer.parseInt(beg);
						if(fixed) pout[0]=pout[0]-1000;
					} catch(Exception e) { pout[0]=0; }
				}
			}
		}
		// A TAG reference that cannot be obtained is looked up as a local name instead.
		if(compl.equals("TAG:")) {
			TAGData tag=ObtainTAG(name);
			if(tag==null) compl="LOC:";
			else lti=tag;
		}
		if(compl.equals("DBQ:")) {
			DBQData dbq=(DBQData)dbh.get(name);
			if(dbq!=null) lti=dbq;
		} else if(lb!=null && compl.equals("LOC:")) {
			// "LOC:" needs a base; a null base leaves the result null.
			lti=(LT_interface)lb.repo.get(name);
		} else if(compl.equals("GLB:")) {
			lti=(LT_interface)repo.get(name);
		}
		return(lti);
	}
	/**
	 * Flushes the referenced table; unresolved references are ignored.
	 */
	public void LT_CleanUp(LBase lb,String from) {
		int pout[]=new int[2];
		LT_interface lti=LTparse(lb,from,pout);
		if(lti==null) return;
		lti.Flush();
	}
	// obtain the value from the given string
	// ==============================================================================================
	public String GetValue(LBase lb,String from,LT_interface rdo[],int idx) {
		// Unresolved text is returned unchanged, so literals pass through; rdo[idx] records the
		// table used so callers can track dependencies.
		int pout[]=new int[2];
		LT_interface lti=LTparse(lb,from,pout);
		if(rdo!=null) rdo[idx]=lti;
		if(lti==null) return(from);
		return(lti.getValueRowCol(pout[0],pout[1]));
	}
	// obtain the value from the given string or a number
	// ==============================================================================================
	public String GetValueEx(LBase lb,String from,LT_interface rdo[],int idx) {
		int pout[]=new int[2];
		LT_interface lti=LTparse(lb,from,pout);
		if(rdo!=null) rdo[idx]=lti;
		if(lti==null) return(from);
		return(lti.getValueRowCol(pout[0],pout[1]));
	}
	// Requests a confirm ...
	public boolean RequestConfirm(String message) {
		// A dialog still open is answered false and woken before the new one is asked, so the
		// newest request takes over.
		if(confdialog!=null) {
			confdialog.result=false;
			synchronized(confdialog) {
				confdialog.notify();
			}
		}
		// Serves the latest coming request
		confdialog=new G_Confirm(this,message);
		boolean ret=confdialog.ask();
		confdialog=null;
		return(ret);
	}
	// Evaluate a boolean value
	// ==============================================================================================
	public boolean EvalAsBoolean(LBase lb,String expr,LT_interface rdo[]) {
		// TRUE and FALSE in any case are constants; otherwise the first operator found in the
		// order >=, >, <=, <, ==, !=, !&, &, ~= splits the text at its first occurrence.
		if(expr.equalsIgnoreCase("TRUE")) return(true);
		if(expr.equalsIgnoreCase("FALSE")) return(false);
		String base=null;
		String comp=null;
		int es;
		int fen=0;
		double dbase=Double.NaN;
		double dcomp=Double.NaN;
		int ibase=0;
		int icomp=0;
		boolean interp=false;
		boolean integer=false;
		// Check for operators
		if((es=expr.indexOf(">="))>=0) { fen=1;base=expr.substring(0,es);comp=expr.substring(es+2); }
		else if((es=expr.indexOf(">"))>=0) { fen=2;base=expr.substring(0,es);comp=expr.substring(es+1); }
		else if((es=expr.indexOf("<="))>=0) { fen=3;base=expr.substring(0,es);comp=expr.substring(es+2); }
		else if((es=expr.indexOf("<"))>=0) { fen=4;base=expr.substring(0,es);comp=expr.substring(es+1); }
		else if((es=expr.indexOf("=="))>=0) { fen=5;base=expr.substring(0,es);comp=expr.substring(es+2); }
		else if((es=expr.indexOf("!="))>=0) { fen=6;base=expr.substring(0,es);comp=expr.substring(es+2); }
		else if((es=expr.indexOf("!&"))>=0) { fen=7;base=expr.substring(0,es);comp=expr.substring(es+2); }
		else if((es=expr.indexOf("&"))>=0)  { fen=8;base=expr.substring(0,es);comp=expr.substring(es+1); }
		else if((es=expr.indexOf("~="))>=0) { fen=9;base=expr.substring(0,es);comp=expr.substring(es+2); }
		else fen=0;
		// Both sides are resolved through GetValue; numeric comparison is used when both parse as
		// doubles and bitwise tests when both parse as ints.
		if(fen>0) {
			base=GetValue(lb,base,rdo,0);
			comp=GetValue(lb,comp,rdo,1);
			// Now check if these are numeric values
			try {
				dbase=Double.valueOf(base).doubleValue();
				dcomp=Double.valueOf(comp).doubleValue();
				if( dbase!=Double.NaN && dcomp!=Double.NaN) interp=true;
				try {
					ibase=Integer.parseInt(base);
					icomp=Integer.parseInt(comp);
					integer=true;
				} catch(Exception e) {}
			} catch(Exception nfe) {}
		} else expr=GetValue(lb,expr,rdo,0);
		// Evaluates the result as requested
		switch(fen) {
		// Without an operator the resolved value is true only for "true" in any case.
		case 0:	return(Boolean.valueOf(expr).booleanValue());
		case 1:	if(interp) return(dbase>=dcomp);
		else return(base.compareTo(comp)>=0);
		case 2:	if(interp) return(dbase>dcomp);
		else return(base.compareTo(comp)>0);
		case 3:	if(interp) return(dbase<=dcomp);
		else return(base.compareTo(comp)<=0);
		case 4:	if(interp) return(dbase<dcomp);
		else return(base.compareTo(comp)<0);
		case 5:	if(interp) return(dbase==dcomp);
		else return(base.compareTo(comp)==0);
		case 6:	if(interp) return(dbase!=dcomp);
		else return(base.compareTo(comp)!=0);
		// "!&" is true when the ints share no bits, "&" when they share some, e.g. "6&2" is true;
		// non-integers fall back to string equality or inequality.
		case 7:	if(integer) return((ibase&icomp)==0);
		else return(base.compareTo(comp)==0);
		case 8:	if(integer) return((ibase&icomp)!=0);
		else return(base.compareTo(comp)!=0);
		// "~=" is true when either side is a prefix of the other, e.g. "abc~=ab".
		case 9:	if(base.startsWith(comp)) return(true);
		if(comp.startsWith(base)) return(true);
		return(false);
		}
		return(true);
	}
	// Evaluate dynamic elements ...
	// ==============================================================================================
	public String getValue(String ll) { return(getValue(ll,lastbase)); }
	/**
	 * VarSolver callback: the table behind each reference is added once, compared by identity, to
	 * the current dependency row of the formula being evaluated.
	 */
	public String getValue(String ll,LBase lb) {
		int pout[]=new int[2];
		LT_interface lti=LTparse(lb,ll,pout);
		if(lti==null) return(ll);
		if(lastltia!=null) {
			boolean isnew=true;
			LT_interface tmp[]=new LT_interface[lastltia[lastndex].length+1];
			for(int i=0;i<lastltia[lastndex].length;i++) {
				if(lti==lastltia[lastndex][i]) {
					isnew=false;
					break;
				}
				tmp[i]=lastltia[lastndex][i];
			}
			if(isnew) {
				tmp[lastltia[lastndex].length]=lti;
				lastltia[lastndex]=tmp;
			}
		}
		// ALL in the row position joins rows 1 to rowCount-1 of the column with ';'; ALL in the
		// column position joins columns 1 to colCount-1 of the row.
		if(pout[0]==INDEX_ALL) {
			ll=lti.getValueRowCol(1,pout[1]);
			for(int i=2;i<lti.getRowCount();i++) {
					ll=ll+";"+lti.getValueRowCol(i,pout[1]);
			}
			return(ll);
		}
		if(pout[1]==INDEX_ALL) {
			ll=lti.getValueRowCol(pout[0],1);
			for(int j=2;j<lti.getColCount();j++) {
				ll=ll+";"+lti.getValueRowCol(pout[0],j);
			}
			return(ll);
		}
		return(lti.getValueRowCol(pout[0],pout[1]));
	}
	/**
	 * Stores the base and dependency context before evaluation because Formula calls back into
	 * getValue; any exception yields null.
	 */
	public String GetDynamicString(Formula frm,LBase lb,LT_interface ltia[][],int ndex) {
		lastbase=lb;
		lastltia=ltia;
		lastndex=ndex;
		try {
			frm.Evaluate(this);
			return(frm.LastEvalValue());
		} catch(Exception e) { return(null); }
	}
	/**
	 * A missing or non-numeric result gives 0.
	 */
	public int GetDynamicInt(Formula frm,LBase lb,LT_interface ltia[][],int ndex) {
		String strit=GetDynamicString(frm,lb,ltia,ndex);
		try {
			return(Integer.parseInt(strit));
		} catch(Exception e) { }
		return(0);
	}
	/**
	 * Only the exact text "TRUE" counts as true.
	 */
	public boolean GetDynamicBool(Formula frm,LBase lb,LT_interface ltia[][],int ndex) {
		return("TRUE".equals(GetDynamicString(frm,lb,ltia,ndex)));
	}
	/**
	 * Each separator-delimited token is trimmed and compiled into its own Formula.
	 */
	public static Formula[] GetFormulaList(String str,String sep) {
		StringTokenizer strt=new StringTokenizer(str,sep);
		Formula[] ret=new Formula[strt.countTokens()];
		for(int i=0;i<ret.length;i++) { ret[i]=new Formula(strt.nextToken().trim()); }
		return(ret);
	}
	// Connotation events handling ...
	public void update(Observable o,Object arg) {
		// Only changes of §ACTN are handled; coord[1] picks the case, 1 for the opcode cell (1,0)
		// and 2 for the context cell (2,0).
		LT_interface lti=(LT_interface)o;
		int[] coord=(int [])arg;
		if(lti.getName().equals(actnlti.getName())) {
			// OPCODE to serve if modified fields are ACTN:ACT1 != null
			switch(coord[1]) {
			case 1:
				String opcde=actnlti.getValueRowCol(1,0).toUpperCase();
				// Clearing the cell fires update() again with an empty value, which matches no
				// opcode.
				actnlti.setValueRowCol(1,0,"");
				if(opcde.equals("LOGIN")) {
					CallLogin(0);
				} else if(opcde.startsWith("LOGINT")) {
					// "LOGINTn" opens typed login dialog n; a missing or bad number means 1.
					int ofsi=1;
					try { ofsi=Integer.parseInt(opcde.substring(6)); } catch(Exception emm) { ofsi=1; }
					CallLogin(ofsi);
				} else if(opcde.equals("LOGOUT")) {
					// LOGOUT re-authenticates RCX with its original credentials, or resets a
					// direct login in the background.
					if(usercx) {
						RevertRCX();
					} else if(login) {
						new BackActor(Global.this,BackActor.ACT_RESETLIN,null);
					}
				}
				break;
			case 2:
				String ctx=actnlti.getValueRowCol(2,0).toUpperCase();
				// Blocks further calls
				actnlti.setValueRowCol(2,0,"");
				// The empty value written just above ends here, so clearing does not trigger a
				// context switch.
				if(ctx.trim().length()==0) break;
				connlti.setValueRowCol(8,0,ctx);
				// The local context shows abc[79] as description and "-" as host.
				if(ctx.equals(LOCONTEXT)) {
						connlti.setValueRowCol(9,0,abc[79]);
						connlti.setValueRowCol(10,0,"-");
				} else {
					boolean found=false;
					// Context codes are compared in upper case against column 1 of the context
					// table; column 2 gives the description and column 4 the address.
					for(int i=1;i<ctxtlti.getRowCount();i++) {
						if(!ctx.equals((ctxtlti.getValueRowCol(i,1)).toUpperCase())) continue;
						found=true;
						connlti.setValueRowCol(9,0,ctxtlti.getValueRowCol(i,2));
						try {
							String httpurl=ctxtlti.getValueRowCol(i,4);
							int idx=httpurl.indexOf("//");
							if(idx>=0) {
								httpurl="http:"+httpurl.substring(idx);
							}
							URL urlt=new URL(httpurl);
							connlti.setValueRowCol(10,0,urlt.getHost());
						} catch(Exception eaarg) { connlti.setValueRowCol(10,0,"?"); }
						break;
					}
					// An unknown context is shown as "Cont[NAME]" with host "-".
					if(!found) {
						connlti.setValueRowCol(9,0,"Cont["+ctx+"]");
						connlti.setValueRowCol(10,0,"-");
					}
				}
				break;
			}
		}
	}
	/**
	 * Has an empty body.
	 */
	void DestroyALL() {}
}
