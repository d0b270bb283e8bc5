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
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Transfers local files and directories to the RA.
 */
public class FTLocalToRADialog extends Dialog implements ActionListener,
                                                         RACallBack {
  
   private static final boolean USEFILEMODE=true;
   private static final boolean USEXTRAINFO=true;

   RAclient rc=null;

   Image[] icons = null;
   
   Button babort=new Button("Abort");
   Button byes=new Button("Yes");
   Button byesall=new Button("Yes/All");
   Button bno=new Button("No");
   Button bnoall=new Button("No/All");
   
   boolean still=true;
   boolean reqpending=false;
   boolean toall=false;
   boolean ansyes=false;

   long prevtot=0;
   long secondo=0;
   long speed=0;
   
   String actactn="";
   String actperc=null;
   String actfile="";
   String actdesc="";
   
   FL2RDBottomTools botools=null;
   FL2RDDisplay display=null;
   
   static class FL2RDDisplay extends Component {
      Font f1, f2;
      FontMetrics fm;

      private final FTLocalToRADialog owner;

      public FL2RDDisplay(FTLocalToRADialog owner,
                          FTLocalToRADialog rifo) {
         this.owner = owner;
         f1 = (f2 = null);
         fm = null;
      }
      
      public void paint(Graphics g) {
         if(f1 == null) {
            f1 = g.getFont();
            f2 = f1.deriveFont(Font.BOLD);
         }
         g.setColor(Color.black);
         g.setFont(f2);
         g.drawString((owner.reqpending ? "Waiting answer" : owner.actactn), 6, 18);
         g.setFont(f1);
         if(owner.actperc != null) {
            if(fm == null) {
               fm = g.getFontMetrics();
            }
            int idx = owner.actperc.indexOf('%');
            g.drawString(owner.actperc, 160 - fm.stringWidth(owner.actperc.substring(0, idx)), 18);
         }
         g.drawString(owner.actfile, 4, 40);
         if(owner.reqpending) {
            g.setFont(f2);
            g.setColor(Color.yellow);
            g.fillRect(0, 50, getSize().width, 20);
            g.setColor(Color.black);
            g.drawString(owner.actdesc, 4, 66);
         } else {
            g.drawString(owner.actdesc, 4, 62);
         }
      }
   }
   
   static class FL2RDBottomTools extends Container {
      final int butdim_x = 60;
      final int butdim_y = 24;

      private final FTLocalToRADialog owner;

      public FL2RDBottomTools(FTLocalToRADialog owner,
               FTLocalToRADialog rifo) {
         this.owner = owner;
         setLayout(null);
         updateReqPending();
         
         owner.babort.setBounds(115,4,butdim_x,butdim_y);
         add(owner.babort);
         
         owner.byes.setBounds(10,4,butdim_x,butdim_y);
         add(owner.byes);
         
         owner.byesall.setBounds(80,4,butdim_x,butdim_y);
         add(owner.byesall);
         
         owner.bno.setBounds(150,4,butdim_x,butdim_y);
         add(owner.bno);
         
         owner.bnoall.setBounds(220,4,butdim_x,butdim_y);
         add(owner.bnoall);
      }
      
      public void updateReqPending() {
         owner.babort.setVisible(!owner.reqpending);
         
         owner.byes.setVisible(owner.reqpending);
         owner.byesall.setVisible(owner.reqpending);
         owner.bno.setVisible(owner.reqpending);
         owner.bnoall.setVisible(owner.reqpending);
      }
      
      public Dimension getPreferredSize() {
         return(new Dimension(100,34));
      }
   }
   
   public FTLocalToRADialog(Frame owner) {
      super(owner, false);
      setVisible(false);
      setLayout(new BorderLayout());
      setSize(296, 146);
      setResizable(false);
      
      babort.addActionListener(this);
      byes.addActionListener(this);
      byesall.addActionListener(this);
      bno.addActionListener(this);
      bnoall.addActionListener(this);
   }
   
   public void setRAHost(String host, int[] enc_def) {
      rc=new RAclient(host);
      if(enc_def!=null) {
         rc.SetCrypto(enc_def);
      }
   }
   
   public void setRAHost(String host, String[] endpoints, int[] enc_def) {
      rc=new RAclient(host, endpoints);
      if(enc_def!=null) {
         rc.SetCrypto(enc_def);
      }
   }
   
   public void setRAHost(RAclient con) {
      this.rc=con;
   }
   
   public void setPost(boolean kactive) {
      rc.SetPost(kactive);
   }
   
   public void testFileX() {
      if(rc.Ping()>=46) {
         rc.filex=true;
      }
   }
   
   public void setIcons(Image[] iconlist) {
      this.icons=iconlist;
   }
   
   public boolean DoTrans(String rmpath, File[] todir) {
      setVisible(true);
      
      display=new FL2RDDisplay(this,this);
      add(display, "Center");
      botools=new FL2RDBottomTools(this,this);
      add(botools, "South");
      show();
      
      TransLevel(rmpath, todir);
      
      dispose();
      return(true);
   }
   
   public void TransLevel(String rmpath, File[] todir) {
      File ld;
      Vector rdl;
      String[] data;
      boolean found;
      boolean isdir;
      int i, j;
      
      actactn="RDir Reading";
      actfile=rmpath;
      actdesc="";
      reqpending=false;
      display.repaint();
      botools.updateReqPending();
      rdl=getRemoteDir(rmpath);
      
      if(rdl==null) {
         rdl=new Vector();
      }
      
      for(i=0; i<todir.length && still; i++) {
         ld=todir[i];
         
         if(!ld.exists()) continue;
         
         if(ld.isDirectory()) {
            TransLevel(rmpath+ld.getName()+"/", ld.listFiles((FilenameFilter)null));
         } else if(ld.isFile()) {
            found=false;
            isdir=false;
            actactn="File Transfer";
            actfile=ld.getName();
            actdesc="to "+rmpath;
            reqpending=false;
            display.repaint();
            botools.updateReqPending();
            for(j=0; j<rdl.size(); j++) {
               data=(String[])rdl.elementAt(j);
               if(data[0].equalsIgnoreCase(ld.getName())) {
                  found=true;
                  isdir=data[1].equals("[DIR]");
                  break;
               }
            }
            
            if(isdir) continue;
            
            if(found) {
               if(!toall) {
                  actdesc="File exists. Overwrite?";
                  reqpending=true;
                  display.repaint();
                  
                  // wait for the user's answer from the button handlers
                  synchronized(this) {
                     botools.updateReqPending();
                     try {
                        this.wait();
                     } catch(Exception e) { }
                  }
               }
               
               if(!ansyes) {
                  continue;
               }
               actdesc="to "+rmpath;
               reqpending=false;
               display.repaint();
               botools.updateReqPending();
            }
            rc.RAputfile(rmpath+ld.getName(), null, ld,this);
         }
      }
   }
   
   public boolean NotifyProgress(int perc, long totdown) {
      long nowsec=System.currentTimeMillis()/1000;
      
      if(nowsec!=secondo) {
         speed=(totdown-prevtot)>>10;
         prevtot=totdown;
         secondo=nowsec;
      }
      
      actperc=(Integer.toString(perc) + " %    (" + speed + " KBps)");
      repaint(200);
      
      return(still);
   }
   
   public Vector getRemoteDir(String path) {
      Vector raw;
      Vector ret;

      String[] cmd=new String[2];
      
      cmd[0]="FILELIST";
      cmd[1]=path;
      raw=rc.RAcommand(cmd);
      if(raw==null||raw.size()==0) return(null);
      else if(!( (String)raw.firstElement()).startsWith("OK:")) {
         return(null);
      } else {
         ret=new Vector();
         String[] data;
         StringTokenizer st;
         for(int i=1; i<raw.size(); i++) {
            data=new String[2];
            st=new StringTokenizer( (String)raw.elementAt(i), "\t");
            data[0]=st.nextToken().trim(); // Filename
            data[1]=st.nextToken().trim(); // Type
            ret.addElement(data);
         }
      }
      return(ret);
   }
   
   public void actionPerformed(ActionEvent ev) {
      if(ev.getSource()==babort) {
         still=false;
      } else if(ev.getSource()==byes) {
         synchronized(this) {
            ansyes=true;
            notify();
         }
      } else if(ev.getSource()==byesall) {
         synchronized(this) {
            toall=true;
            ansyes=true;
            notify();
         }
      } else if(ev.getSource()==bno) {
         synchronized(this) {
            ansyes=false;
            notify();
         }
      } else if(ev.getSource()==bnoall) {
         synchronized(this) {
            toall=true;
            ansyes=false;
            notify();
         }
      }
   }
   
}
