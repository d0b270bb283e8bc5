/*
 * Modeless AWT dialog for picking folders or files from a remote repository through an RAclient,
 * listing each folder with a FILELIST request. execute builds the top bar, a scrolled Elenco list
 * and the OK/Cancel bar, then blocks the calling thread in wait() until actionPerformed fills
 * result and calls notify. The folder stack actual, the current listing dirlist, its parallel
 * selection flags and actpath live in the outer class and are rewritten by Elenco on each
 * navigation. rc must be set through a setRAHost overload before GetDir or GetFiles, because
 * building Elenco already queries the server.
 */
package cost.util.ra;

import cost.util.RAclient;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

/** File choice per il repository.
**/
public class RAChoiceFileDialog extends Dialog implements ActionListener {
	RAclient rc;

	Image[] icons;
	Label where;

	Button back,bok,bno;

	boolean dironly;
	boolean oneonly;
	
	/**
	 * Folder names from the root down; actpath is "/" plus each name followed by "/", so ["a","b"]
	 * gives "/a/b/".
	 */
	Vector actual;
	/**
	 * Entries are String[2] {name, type}; when dironly is set only "[DIR]" entries are kept.
	 */
	Vector dirlist;
	String actpath;

	/**
	 * Same length and order as dirlist; null while a listing is being loaded or after a failed
	 * reply.
	 */
	boolean[] selection;
	String[] result;
	
	class RCFDTopTools extends Container {
		final int butdim_x=24;
		final int butdim_y=24;
		public RCFDTopTools(RAChoiceFileDialog p) {
			super();
			setLayout(null);
			back.setSize(butdim_x,butdim_y);
			add(back);
			where.setSize(100,butdim_y);
			add(where);
		}
		public void doLayout() {
			Dimension d=getSize();
			// Subtraction binds tighter than the shift, so this is (height-24)/2, centering the
			// button vertically; a height of 28 gives y=2.
			back.setLocation(2,d.height-butdim_y>>1);
			where.setLocation(butdim_x+6,d.height-butdim_y>>1);
			where.setSize(d.width-butdim_x-6,butdim_y);
		}
 		public Dimension getPreferredSize () {
 			return new Dimension(100,butdim_y+4);
 		}
	}
	class RCFDBottomTools extends Container {
		final int butdim_x=70;
		final int butdim_y=24;
		public RCFDBottomTools(RAChoiceFileDialog p) {
			super();
			setLayout(null);
			bok.setSize(butdim_x,butdim_y);
			add(bok);
			bno.setSize(butdim_x,butdim_y);
			add(bno);
		}
		public void doLayout() {
			Dimension d=getSize();
			// xbase is the width left after both buttons: OK starts at a quarter of it and Cancel
			// after a further half, e.g. width 300 gives xbase 160, OK at 40, Cancel at 190.
			int xbase=d.width-butdim_x*2;
			int xbase2=xbase>>2;
			bok.setLocation(xbase2,(d.height-butdim_y>>1)+1);
			bno.setLocation(xbase2+butdim_x+(xbase2<<1),(d.height-butdim_y>>1)+1);
		}
 		public Dimension getPreferredSize () {
 			return new Dimension(100,butdim_y+10);
 		}
	}
	class Elenco extends Component implements MouseListener,ActionListener {
		public final static int XOFFS_ICONA=18+2;
		RAChoiceFileDialog p;
		ScrollPane sp;
		int dimy,oldimy,acton;
		Vector paintqueue;
		public Elenco(RAChoiceFileDialog p,ScrollPane sp) {
			super();
			dimy=oldimy=10;
			acton=-1;
			paintqueue=new Vector();
			this.p=p;
			this.sp=sp;
			addMouseListener(this);
			UpdateDirList();
		}
		public void Clear(boolean nounlistfolders) {
			UpdateDirList();
			repaint();
		}
		/**
		 * Clears the list, selection and OK button before the request, so a null, empty or non
		 * "OK:" reply leaves an empty list and returns false; each later reply line is split on
		 * tabs into trimmed name and type.
		 */
		public boolean UpdateDirList() {
			actpath="/";
			for(int i=0;i<actual.size();i++)
			{
				actpath+=(String)actual.elementAt(i)+'/';
			}
			p.where.setText(actpath);
			dirlist.removeAllElements();
			bok.setEnabled(false);
			selection=null;
			String[] req=new String[2];
			req[0]="FILELIST";
			req[1]=actpath;
			Vector resp=rc.RAcommand(req);
			if(resp==null||resp.size()==0) return false;
			if(((String)resp.firstElement()).startsWith("OK:"))
			{
				for(int i=1;i<resp.size();i++)
				{
					String[] s=new String[2];
					StringTokenizer st=new StringTokenizer((String)resp.elementAt(i),"\t");
					s[0]=st.nextToken().trim();
					s[1]=st.nextToken().trim();
					if(!dironly||s[1].equals("[DIR]"))
						dirlist.addElement(s);
				}
				selection=new boolean[dirlist.size()];
				return true;
			}
			else return false;
		}
		/**
		 * Rows are 18 px apart starting at y=8; only rows from 20 px above the scroll position
		 * down to the viewport bottom are drawn, with the type at x=4 and the name at x=80.
		 */
		public void paint(Graphics g) {
			Dimension d=getSize();
			// disegna solo le righe nell'area visibile dello scroller
			int auxy=sp.getScrollPosition().y;
			int auxyf=auxy+sp.getViewportSize().height;
			int actualy=8;
			for(int i=0;i<dirlist.size();i++)
			{
				String[] s=(String[])dirlist.elementAt(i);
				if(actualy>auxy-20&&actualy<auxyf)
				{
					if(selection[i])
					{
						g.setColor(Color.blue);
						g.fillRect( 0,actualy-4,d.width,18);
						g.setColor(Color.white);
					}
					else g.setColor(Color.black);
					g.drawString(s[1],   4,actualy+10);
					g.drawString(s[0],80,actualy+10);
				}
				actualy+=18;
			}
			// Three rows end at actualy=62, so dimy=72; a change in height resizes the component
			// via getPreferredSize and scrolls back to the top.
			dimy=actualy+10;
			if(oldimy!=dimy)
			{
				// l'altezza della lista e' cambiata: riallinea lo scroller
				oldimy=dimy;
				invalidate();
				sp.setScrollPosition(0,0);
				sp.validate();
			}
		}
 		public Dimension getPreferredSize () {
 			return new Dimension(50,dimy);
 		}
 		
		public void mousePressed(MouseEvent e) { }
		public void mouseReleased(MouseEvent e) { }
		public void mouseEntered(MouseEvent e) { }
		public void mouseExited(MouseEvent e) { }
		public void mouseClicked(MouseEvent mouseevent)
		{
			mouseevent.getX();
			int y=mouseevent.getY();
			int clicks=mouseevent.getClickCount();
			int mods=mouseevent.getModifiers();
			if((mods&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK)
			{
				// Row idx is hit for y between 3+18*idx and 19+18*idx; y=25 hits row 1 (21..37),
				// while the 1 px gaps hit nothing.
				int regy=3;
				if(clicks==1)
				{
					// Every flag is rewritten on a click and rows do not overlap, so at most one
					// entry ends up selected.
					for(int idx=0;idx<dirlist.size();idx++)
					{
						String[] s=(String[])dirlist.elementAt(idx);
						if(y>=regy&&y<=regy+16)
							selection[idx]=true;
						else selection[idx]=false;
						regy+=18;
					}
					boolean found=false;
					for(int idx=0;selection!=null&&idx<selection.length;idx++)
						if(selection[idx])
						{
							found=true;
							break;
						}
					bok.setEnabled(found);
					repaint();
				}
				else
				if(clicks==2)
				{
					// A double click on a directory row descends into it; on a file row it does
					// nothing.
					for(int idx=0;idx<dirlist.size();idx++)
					{
						String[] s=(String[])dirlist.elementAt(idx);
						if(y>=regy&&y<=regy+16)
						{
							if(s[1].equals("[DIR]"))
							{
								p.actual.addElement(s[0]);
								UpdateDirList();
								repaint(100);
							}
							break;
						}
						regy+=18;
					}
				}
			}
		}
		public void actionPerformed(ActionEvent ae)
		{
			if(ae.getSource()==p.back)
			{
				// At the root there is nothing to pop.
				if(p.actual.size()==0) return;
				p.actual.removeElementAt(p.actual.size()-1);
				UpdateDirList();
				repaint(100);
			}
		}
	}

	public RAChoiceFileDialog(Frame p,Vector dirstack) {
		super(p,false);
		rc=null;
		icons=null;
		where=new Label("");
		back=new Button("Up");
		dironly=false;
		oneonly=false;
		bok=new Button("OK");
		bno=new Button("Cancel");
		// A given dirstack is used directly as the folder stack, so navigating changes the
		// caller's Vector.
		if(dirstack==null)
			actual=new Vector();
		else actual=dirstack;
		dirlist=new Vector();
		actpath="/";
		selection=null;
		result=null;
		setVisible(false);
		setSize(300,220);
	}
	/** Inizializza il client al server Repository.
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

	public void setRAHost(String host,String[] serqueue,int[] crypto) {
		rc=new RAclient(host,serqueue);
		if(crypto!=null)
			rc.SetCrypto(crypto);
	}
	
	public void setRAHost(RAclient rc) {
		this.rc=rc;
	}

	public void setPost(boolean postflag) {
		// Requires rc to be set already.
		rc.SetPost(postflag);
	}

	public void setIcons(Image[] ic) {
		icons=ic;
	}
	
	public String GetDir() {
		String[] ris=execute(true,true);
		// Returns the first selected path, or null on Cancel or an empty result.
		if(ris==null) return null;
		else if(ris.length>0) return ris[0];
		else return null;
	}

	public String[] GetFiles() {
		return execute(false,false);
	}
	
	private String[] execute(boolean _dironly,boolean _oneonly) {
		dironly=_dironly;
		oneonly=_oneonly;
		setLayout(new BorderLayout());
		setVisible(true);
		add(new RCFDTopTools(this),"North");
		ScrollPane sp=new ScrollPane();
		Elenco el=new Elenco(this,sp);
		sp.add(el);
		add(sp,"Center");
		add(new RCFDBottomTools(this),"South");
		back.addActionListener(el);

		show();
		// The OK/Cancel listeners are added while holding the lock, and actionPerformed takes the
		// same lock, so their notify cannot run before wait() has released it.
		synchronized(this)
		{
			bok.addActionListener(this);
			bno.addActionListener(this);
			try { wait(); } catch(Exception e) { }
		}
		back.removeActionListener(el);
		dispose();
		return result;
	}
	public void actionPerformed(ActionEvent ae)
	{
		synchronized(this)
		{
			if(ae.getSource()==bok)
			{
				int nselez=0;
				for(int i=0;i<selection.length;i++)
					if(selection[i]) nselez++;
				result=new String[nselez];
				int idx=0;
				for(int i=0;i<selection.length;i++)
					if(selection[i])
					{
						String[] s=(String[])dirlist.elementAt(i);
						// Directories get a trailing "/": actpath "/a/" and selected folder "x"
						// give "/a/x/".
						if(s[1].equals("[DIR]"))
							result[idx++]=actpath+s[0]+'/';
						else result[idx++]=actpath+s[0];
					}
				notify();
			}
			else if(ae.getSource()==bno)
			{
				result=null;
				notify();
			}
		}
	}
}
