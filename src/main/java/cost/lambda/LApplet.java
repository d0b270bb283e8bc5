package cost.lambda;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is instanced from a WWW browser
*/
public class LApplet extends Applet implements LBaseinterface, LStarterinterface
{
  /**
   * Bit flags for the "closeonexit" parameter, joined with '+'. For example, "CONN+KILL" gives 5,
   * and destroy() tests each bit on its own.
   */
  public  static final int  COE_NONE=0;
  public  static final int  COE_CONN=1;
  public  static final int  COE_WIND=2;
  public  static final int  COE_KILL=4;

  /** The central core of the client */
  public  LBase       lb=new LBase(this);
  /** The reference to the HTTP server */
  public  String      reference;
  /** The name of the initialization script */
  public  String      iniscript;

  public  String      str;
  int                 chi_port=80;
  boolean             secureserver=false;
  Vector              servlist=null;
  int                 phi_port=8080;
  int                 language=0;
  int                 con_mode=1;
  int                 log_mode=0;
  int                 ini_mode=0;
  String              inisource=null;
  String              ctxttag=null;
  char                con_type='c';
  String              compress="D10";
  char                crypto='0';
  public  String      username="guest";
  public  String      password="guest";
  public  String      nickname="";
  int[]               flags=new int[10];
  int                 closeonexit=0;
  String[]            extrapars=new String[10];

  /**
   * The applet initialization
  */
  public void init()
  {
    try
    {
      //
      // Wait for a pending destroy to complete
      //
      while(Global.wait4stop) Thread.sleep(50);

      //
      // lb was built with the applet, before the page gave it a parent: take the colours and
      // font it has from the page now, as LBase takes its container's (an LFrame's from its peer)
      //
      lb.color[LBase.COLOR_BACK]=getBackground();
      lb.color[LBase.COLOR_FILL]=lb.color[LBase.COLOR_FORE]=getForeground();
      lb.font=getFont();

      System.out.println("LAMBDA release: 60");
      System.out.println("     FastBlink: true");

      reference=getDocumentBase().getHost().trim();

      //
      // Check closeonexit cases
      //
      str=getParameter("closeonexit");
      if(str!=null)
      {
        StringTokenizer tok=new StringTokenizer(str,"+");

        while(tok.hasMoreTokens())
        {
          String tk=tok.nextToken().trim();
          // Tokens are matched case-sensitively after trimming. Unknown tokens are only logged.
          if(tk.equals("CONN"))  closeonexit|=COE_CONN;
          else
          if(tk.equals("WIND"))  closeonexit|=COE_WIND;
          else
          if(tk.equals("KILL"))  closeonexit|=COE_KILL;
          else
          System.out.println("Parametro di chiusura "+tk);
        }
      }

      // destroy() runs the closeonexit cleanup and clears the flag. Initialization still
      // continues, and the next line sets the flag again.
      if(Global.otherapplet && getParameter("singapplet")!=null)
      {
        System.out.println("*** Other applet is active: DESTROY ***");
        destroy();
      }

      Global.otherapplet=true;

      //
      // Get initialization scripts informations
      //
      iniscript=getParameter("ini_file");

      str=getParameter("ini_mode");
      if(str!=null)
      {
        // Unknown prefixes reset the mode to 0 with no source. The substring lengths match the
        // prefixes, so "FILE:x.ini" gives source "x.ini".
        if(str.startsWith("PSI:"))
        { ini_mode=1;  inisource=str.substring(4); }
        else
        if(str.startsWith("PSIX:"))
        { ini_mode=2;  inisource=str.substring(5); }
        else
        if(str.startsWith("FILE:"))
        { ini_mode=3;  inisource=str.substring(5); }
        else
        { ini_mode=0;  inisource=null; }
      }

      str=getParameter("con_mode");
      if(str!=null)
      {
        // Only the first character counts, in either case, and unlisted letters mean mode 1. An
        // empty value throws here, and the outer catch then skips the rest of init.
        switch(str.charAt(0))
        {
          default:
          case 'A':
          case 'a':
          con_mode=1;
          break;

          case 'M':
          case 'm':
          con_mode=2;
          break;

          case 'F':
          case 'f':
          con_mode=3;
          break;

          case 'O':
          case 'o':
          con_mode=0;
          break;
        }
      }

      str=getParameter("con_type");
      // As above, an empty value throws and ends init.
      if(str!=null) con_type=Character.toLowerCase(str.charAt(0));

      str=getParameter("log_mode");
      if(str!=null)
      {
        switch(str.charAt(0))
        {
          default:
          case 'G':
          case 'g':
          log_mode=0;
          break;

          case 'N':
          case 'n':
          log_mode=1;
          break;

          case 'L':
          case 'l':
          log_mode=2;
          break;

          case 'C':
          case 'c':
          log_mode=3;
          break;
        }
      }

      str=getParameter("language");
      // A non-numeric value keeps the previous default.
      if(str!=null) { try { language=Integer.parseInt(str); } catch(Exception e){} }

      //
      // Get primary server CHI/PHI ports
      //
      str=getParameter("chi_port");
      if(str!=null)
      {
        // A leading "S" marks the server as secure. For example, "S443" gives port 443 with
        // secureserver set.
        if(str.startsWith("S")) { secureserver=true;  str=str.substring(1); }
        try { chi_port=Integer.parseInt(str); } catch(Exception e){}
      }

      //
      // Add a CHI server given as parameter
      //
      str=getParameter("chi");
      if(str!=null)
      {
        // A "chi" parameter creates the list here, so the default entry below is not added.
        // chi_port and secureserver reach servlist only through that default entry.
        if(servlist==null) servlist=new Vector();
        CHIreference chi=new CHIreference(reference);
        chi.Parse(str);
        servlist.addElement(chi);
      }

      str=getParameter("phi_port");
      if(str!=null) { try { phi_port=Integer.parseInt(str); } catch(Exception e){} }

      //
      // Get other options from client
      //
      str=getParameter("compress");
      if(str!=null) compress=str;

      str=getParameter("contxtag");
      if(str!=null) ctxttag=str;

      str=getParameter("username");
      if(str!=null) username=str;

      str=getParameter("password");
      if(str!=null) password=str;

      str=getParameter("nickname");
      if(str!=null) nickname=str;

      for(int i=0;i<10;i++)
      {
        str=getParameter("extra"+Integer.toString(i));
        // extra0..extra9 are never null; a missing one becomes "".
        if(str==null) extrapars[i]="";
        else          extrapars[i]=str;
      }

      str=getParameter("security");
      // Only the exact, case-sensitive "CRYPTO" enables it.
      if(str!=null)
      if(str.equals("CRYPTO"))
      crypto='1';

      str=getParameter("forceblock");
      // Each flag is 0 when unset, 1 when the value starts with 't' or 'T', and 2 for any other
      // value. flags[6] is read by GetImage.
      if(str!=null) flags[0]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("relaychiphi");
      if(str!=null) flags[1]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("requiretest");
      if(str!=null) flags[2]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("avoidcache");
      if(str!=null) flags[3]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("nofastsock");
      if(str!=null) flags[4]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("serverlog");
      if(str!=null) flags[5]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("rootdocbase");
      if(str!=null) flags[6]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      str=getParameter("forcephihost");
      if(str!=null) flags[7]=(str.toLowerCase().startsWith("t") ? 1 : 2);

      // (this must be done after all "?chi"/"?chi_port" are parsed)
      //
      if(servlist==null)
      {
        // The fallback server is the page's own host.
        servlist=new Vector();
        CHIreference chi=new CHIreference(reference);
        chi.chi_port=chi_port;
        chi.secureserver=secureserver;
        servlist.addElement(chi);
      }

      str=getParameter("forblist");
      if(str!=null) lb.g.forbidlist=str.trim();

      //
      // Let's go on
      //
      lb.g.Setup((LStarterinterface)this,servlist,phi_port,language,con_mode,con_type,log_mode,ini_mode,inisource,ctxttag,compress,crypto,username,password,nickname,flags,extrapars,0);

      str=getParameter("iniconcat");
      // A concatenated INI is used only when ini_mode is 0, which covers an absent or unrecognised
      // ini_mode.
      if(str!=null && ini_mode==0) lb.g.LoadConcat(str);
      str=getParameter("inipreload");
      if(str!=null) lb.g.PreLoadJob(str,'L');
      str=getParameter("bmppreload");
      if(str!=null) lb.g.PreLoadJob(str,'B');
      str=getParameter("pltpreload");
      if(str!=null) lb.g.PreLoadJob(str,'P');

      // A null result means the script was not found. In that case the Setup hook is not called.
      Vector vec=lb.g.LoadINI(iniscript);

      if(vec!=null)
      {
        lb.LoadINI(vec);
        lb.Parse(iniscript);
        Setup();
      }
      else
      System.out.println("Remote INI error: not found");

      //
      // Check to see if there is some document to show on startup
      //
      str=getParameter("loadonstart");
      if(str!=null)
      {
        int    i;

        i=str.indexOf(';');
        // The format is "target;url", with the URL relative to the document base. Without ';'
        // nothing is shown.
        if(i>=0) getAppletContext().showDocument(new URL(getDocumentBase(),str.substring(i+1)),str.substring(0,i));
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Get the current instance of the central core
   * @return The reference to the central core
  */
  public LBase GetLBase() { return lb; }

  /**
   * Hook called after the initialization script has been parsed
  */
  public void Setup() {}

  /**
   * Asynchronous wrapper of the "LT_manager" interface
   * @param mgr the manager object
   * @param type the type
   * @param p1 the row of the command
  */
  public void OnManager(LT_interface mgr,int type,int p1)
  {
    // Column 0 of row p1 holds the command value. Row 1 names an INI script to reload, and row 2
    // may request a frame print.
    String   str=mgr.getValueRowCol(p1,0);

    try
    {
      switch(p1)
      {
        case  2:
        if(str.equals("FRAMEPRINT"))
        new K_OffPrinter((Component)this,lb.lframe,lb);
        break;

        case  1:
        // The core is cleared before loading, so a missing script leaves it empty.
        lb.Clear();

        Vector vec=lb.g.LoadINI(str);

        if(vec!=null)
        {
          lb.LoadINI(vec);
          lb.Parse(str);
          Setup();
        }
        else
        System.out.println("Remote INI error: not found");

        System.gc();
        break;
      }
    } catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Command executed on an object in "EDIT" mode; does nothing here
   * @param obj the current object
   * @param type the type
   * @param info an additional 'integer'
  */
  public void OnEditObject(LWidgetinterface obj,int type,int info) {}

  /**
   * Utility to determine either if we are running 'as an applet'
   * @result true if and only if the current process is an applet
  */
  public boolean isApplet() { return true; }

  /**
   * Image supply from the document base or from its root
   * @param name name of image file
   * @result null or the image
  */
  public Image GetImage(String name)
  {
    try
    {
      URL    url=getDocumentBase();

      // With rootdocbase true, image names resolve against the server root instead of the page's
      // directory. Protocol, host and port are kept.
      if(flags[6]==1)
      url=new URL(url.getProtocol(),url.getHost(),url.getPort(),"");

      return(getImage(url,name));
    }
    catch(Exception e) { return null; }
  }

  /**
   * Creates a new image
   * @param x the width
   * @param y the height
   * @result the image
  */
  public Image CreateImage(int x,int y)
  { return(createImage(x,y)); }

  /**
   * Loading of a sound relative to the document base
   * @param name the name of the file
   * @result the clip
  */
  public AudioClip GetSound(String name)
  {
    try { return(getAudioClip(getDocumentBase(),name)); } catch(Exception e) { e.printStackTrace(); return null; }
  }

  /**
   * Not supported by the applet
   * @return false
  */
  public boolean Execute(String name,boolean app)
  { return false; }

  /**
   * Gets the current component 'this.'
   * @return this
  */
  public Component GetComponent() { return this; }

  /**
   * Destroy the applet
  */
  public void destroy()
  {
    // Blocks a concurrent init until the cleanup below is done.
    Global.wait4stop=true;
    Global.otherapplet=false;
    System.out.println("APPLET DESTROY");

    //
    // Verify that collections/frames are correctly cancelled
    //
    if((closeonexit&COE_WIND)==COE_WIND) { System.out.println("   clear frames");      lb.g.ClearFrames();      }
    // The login is reset before the collections are cleared.
    if((closeonexit&COE_CONN)==COE_CONN) { System.out.println("   clear collections"); lb.g.ResetLogin(false);  lb.g.ClearCollections(); }
    if((closeonexit&COE_KILL)==COE_KILL) { System.out.println("   kill all");          lb.g.DestroyALL();       }

    System.out.println(" ************** END of DESTROY *************");
    Global.wait4stop=false;
  }

  /**
   * Invoke the URL in the browser
   * @param type the type
   * @param name the target
   * @return true if it's all ok.
  */
  public boolean GoToURL(String type,String name)
  {
    try { getAppletContext().showDocument(new URL(getDocumentBase(),name),type); return true; } catch(Exception e) { return false; }
  }

  /**
   * Logging hook; does nothing in the applet
   * @param type the text type
   * @param text the text
  */
  public void Log(String type,String text)
  {
  }
}
