package cost.util.ra;

import cost.util.RAclient;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/** Finestra remota Repository->filesystem in locale.
**/
public class FTRAToLocalDialog extends Dialog implements ActionListener,RACallBack {
	/**
	 * Modeless dialog that copies a remote file or directory tree into a local folder, stopping to
	 * ask before touching a local file that already exists.
	 */
	private static final boolean USEFILEMODE=true;
	private static final boolean USEXTRAINFO=true;

	RAclient rc;

	Image[] icons;

	Button babort,byes,byesall,bno,bnoall;

	boolean still;
	boolean reqpending;
	boolean toall;
	boolean ansyes;
	
	long prevtot;
	long secondo;
	long speed;

	String actactn;
	String actperc;
	String actfile;
	String actdesc;
	
	FR2LDBottomTools botools;
	FR2LDDisplay display;
	/**
	 * Status area: action or "Waiting answer", percentage and speed, current file, and the
	 * description, drawn on a yellow band while a question is pending.
	 */
	class FR2LDDisplay extends Component {
		Font f1,f2;
		FontMetrics fm;
		public FR2LDDisplay(FTRAToLocalDialog p) {
			f1=f2=null;
			fm=null;
		}
		public void paint(Graphics g) {
			// Fonts are taken from the first Graphics seen, since the component's font is known
			// only once painting starts.
			if(f1==null) {
				f1=g.getFont();
				f2=f1.deriveFont(Font.BOLD);
			}
			g.setColor(Color.black);
			g.setFont(f2);
				if(reqpending) g.drawString("Waiting answer",6,18); else g.drawString(actactn,6,18);
			g.setFont(f1);
				if(actperc!=null)
				{
					if(fm==null) fm=g.getFontMetrics();
					// Shifts the text left by the width of the number so the '%' always sits at
					// x=160, e.g. "5 %" and "75 %" line up.
					int l=actperc.indexOf('%');
					g.drawString(actperc,160-fm.stringWidth(actperc.substring(0,l)),18);
				}
			g.drawString(actfile,4,40);
			if(reqpending) {
				g.setFont(f2);
				g.setColor(Color.yellow);
				g.fillRect(0,50,getSize().width,20);
				g.setColor(Color.black);
					g.drawString(actdesc,4,66);
			}
			else g.drawString(actdesc,4,62);
		}
	}

	/**
	 * Abort overlaps Yes/All, but updateReqPending keeps only one group visible: Abort while
	 * working, the four answers while a question waits.
	 */
	class FR2LDBottomTools extends Container {
		final int butdim_x=60;
		final int butdim_y=24;
		public FR2LDBottomTools(FTRAToLocalDialog p) {
			super();
			setLayout(null);
			updateReqPending();
			babort.setBounds(  115,4,butdim_x,butdim_y);
			add(babort);
			byes.setBounds(     10,4,butdim_x,butdim_y);
			add(byes);
			byesall.setBounds(  80,4,butdim_x,butdim_y);
			add(byesall);
			bno.setBounds(     150,4,butdim_x,butdim_y);
			add(bno);
			bnoall.setBounds(  220,4,butdim_x,butdim_y);
			add(bnoall);
		}
		public void updateReqPending() {
			babort.setVisible(!reqpending);
			byes.setVisible(reqpending);
			byesall.setVisible(reqpending);
			bno.setVisible(reqpending);
			bnoall.setVisible(reqpending);
		}
 		public Dimension getPreferredSize () {
 			return new Dimension(100,34);
 		}
	}

	public FTRAToLocalDialog(Frame p) {
		super(p,false);
		rc=null;
		icons=null;
		setVisible(false);
		setLayout(new BorderLayout());
		setSize(296,146);
		setResizable(false);
		babort=new Button("Abort");
		byes=new Button("Yes");
		byesall=new Button("Yes/All");
		bno=new Button("No");
		bnoall=new Button("No/All");
		still=true;
		reqpending=false;
		toall=false;
		ansyes=false;
		prevtot=0;
		secondo=0;
		speed=0;
		actactn="";
		actperc=null;
		actfile="";
		actdesc="";
		babort.addActionListener(this);
		byes.addActionListener(this);
		byesall.addActionListener(this);
		bno.addActionListener(this);
		bnoall.addActionListener(this);
		botools=null;
		display=null;
	}

	/** Inizializza il protocollo al server Repository.
	Crea un oggetto RAClient che incapsula il protocollo
	di comunicazione con il Repository.
	@param host host/indirizzo del host che fornisce il Repository
	se non e' la porta standard, va indicata con :porta.
	@param crypto specifica le caratteristiche di crittografia.
	null se nessuna.
	**/
	public void setRAHost(String host,int crypto[]) {
		rc=new RAclient(host);
		if(crypto!=null)
			rc.SetCrypto(crypto);
	}

	public void setRAHost(String host,String[] serqueue,int crypto[]) {
		rc=new RAclient(host,serqueue);
		if(crypto!=null)
			rc.SetCrypto(crypto);
	}
	
	public void setRAHost(RAclient rc) {
		this.rc=rc;
	}
	
	public void setIcons(Image[] ic) {
		icons=ic;
	}
	
	/** Apre la finestra di trasferimento.
	Chiusa la finestra restituisce il controllo.
	@param remote path remoto del file/dir da transferire.
	@param fold cartella locale di destinazione.
	**/
	public boolean DoTrans(String remote,File fold)
	{
		setVisible(true);
		display=new FR2LDDisplay(this);
		add(display,"Center");
		// The bottom bar reads the buttons, so they must exist before this; the constructor
		// creates them.
		botools=new FR2LDBottomTools(this);
		add(botools,"South");
		show();
		// Runs on the calling thread and can block in wait() until an answer button is pressed, so
		// this must not be called from the AWT event thread that delivers those clicks.
		TransLevel(remote,fold);
		dispose();
		return true;
	}
	
	/** Ricorsivamente transferisce dal remoto in locale
	una directory con il suo contenuto o un file singolo.
	@param actfile path remoto del file/dir da transferire.
	@param dest cartella locale di destinazione.
	**/
	public void TransLevel(String actfile,File dest) {
		// A trailing '/' marks a directory; the last path segment becomes the local name, e.g.
		// "/a/b/" creates dest/b and its entries go inside it.
		String trimmed=actfile;
		if(trimmed.endsWith("/"))
			trimmed=trimmed.substring(0,trimmed.length()-1);
		int lx=trimmed.lastIndexOf('/');
		if(lx<0) return;
		String shortname=trimmed.substring(lx+1);
		// Rejects empty names, "." and "..", and names holding a separator, so every entry lands
		// directly inside dest.
		if(!isPlainName(shortname)) return;
		File destfile=new File(dest,shortname);
		if(actfile.endsWith("/"))
		{
			// creo il path locale
			if(!destfile.exists()) destfile.mkdir();
			actactn="RDir Reading";
			this.actfile=actfile;
			actdesc="";
			reqpending=false;
			display.repaint();
			botools.updateReqPending();
			// scandisco
			Vector dirlist=getRemoteDir(actfile);
			// A listing that fails is treated as empty, so the local folder is still created.
			if(dirlist==null) dirlist=new Vector();
			// Stops early once Abort sets still to false.
			for(int i=0;i<dirlist.size()&&still;i++)
			{
				String[] aelem=(String[])dirlist.elementAt(i);
				if(aelem[1].equals("[DIR]"))
					TransLevel(actfile+aelem[0]+"/",destfile);
				else
					TransLevel(actfile+aelem[0],destfile);
			}
		}
		else
		{
			actactn="File Transfer";
			this.actfile=shortname;
			actdesc=new StringBuffer().append("to ").append(dest.toString()).toString();
			reqpending=false;
			display.repaint();
			botools.updateReqPending();
			boolean exists=destfile.exists();
			
			// A local directory with the file's name is skipped without asking.
			if(!destfile.isDirectory())
			{
				if(exists)
				{
					// After Yes/All or No/All, the last answer applies to every later existing
					// file without asking again.
					if(!toall)
					{
						actdesc="File exists. Append?";
						reqpending=true;
						display.repaint();
						synchronized(this)
						{
							botools.updateReqPending();
							// The answer buttons call notify under this same monitor, after
							// setting ansyes.
							try { wait(); }	catch(Exception e) { }
						}
					}
					if(!ansyes) return;
					actdesc=new StringBuffer().append("to ").append(dest.toString()).toString();
					reqpending=false;
					display.repaint();
					botools.updateReqPending();
				}
				rc.RAgetfile(actfile,destfile,this);
			}
		}
	}
	
	private static boolean isPlainName(String name)
	{
		return name.length()>0&&!name.equals(".")&&!name.equals("..")
			&&name.indexOf('/')<0&&name.indexOf(File.separatorChar)<0;
	}

	public boolean NotifyProgress(int perc,long totdown)
	{
		long tsec=System.currentTimeMillis()/1000;
		// Speed is sampled only when the wall-clock second changes: (totdown-prevtot)>>10, e.g.
		// 300000 bytes since the last sample gives 292 KBps.
		if(tsec!=secondo)
		{
			speed=totdown-prevtot>>10;
			prevtot=totdown;
			secondo=tsec;
		}
		actperc=new StringBuffer().append(Integer.toString(perc)).append(" %    (").append(speed).append(" KBps)").toString();
		repaint(200);
		// Returns false once Abort has been pressed.
		return still;
	}
	
	/** Legge il contenuto di una directory.
	@param remote path da leggere.
	@return Vector dei file contenuti nella directory.
	I valori dei record contenuti sono array di due String,
	con l'elemento profondita' 0 il nome del file e con
	1 il tipo, [DIR] per le directory. */
	public Vector getRemoteDir(String remote)
	{
		String[] req=new String[2];
		req[0]="FILELIST";
		req[1]=remote;
		Vector resp=rc.RAcommand(req);
		// Null for no reply or a first line not starting with "OK:"; each following line must hold
		// at least two tab-separated fields.
		if(resp==null||resp.size()==0) return null;
		if(((String)resp.firstElement()).startsWith("OK:"))
		{
			Vector er=new Vector();
			for(int i=1;i<resp.size();i++)
			{
				String[] s=new String[2];
				StringTokenizer st=new StringTokenizer((String)resp.elementAt(i),"\t");
				s[0]=st.nextToken().trim();
				s[1]=st.nextToken().trim();
				er.addElement(s);
			}
			return er;
		}
		else return null;
	}

   public void actionPerformed(ActionEvent ae)
	{
		if(ae.getSource()==babort)
			still=false;
		else if(ae.getSource()==byes)
			synchronized(this) { ansyes=true; notify(); }
		else if(ae.getSource()==byesall)
			synchronized(this) { toall=true; ansyes=true; notify(); }
		else if(ae.getSource()==bno)
			synchronized(this) { ansyes=false; notify(); }
		else if(ae.getSource()==bnoall)
			synchronized(this) { toall=true; ansyes=false; notify(); }
	}
}
