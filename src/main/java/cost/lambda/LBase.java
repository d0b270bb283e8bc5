/*
 * Builds a window's contents from INI-style text lines and keeps them live. LoadINI buffers the
 * lines with a null at the end, and Parse/_Parse reads the leading ":" property lines into window
 * options. AddObjects then turns each following section into tables, actions, reports or widgets,
 * held in repo, trans, reports and widgs. The class listens to the mouse on every widget it adds,
 * to fire click actions and drive Ctrl-based editing, and observes the manager, connection and
 * editability tables. DynamicLNIlink adds extra objects from g.lnicollector records and updates
 * them as records change; Clear undoes all of this.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

public class LBase implements Observer,MouseListener,MouseMotionListener
{public static final int COLOR_BACK=0,COLOR_FORE=1,COLOR_FILL=2;
 /**
  * Shared by every LBase instance: it holds the global repository, the connection table, the
  * collectors and the loaders used throughout this class.
  */
 public static Global g=new Global();
 public boolean btype_omega=false;
 // Parent resources
 public LBase parent=null;
 public LFrame lframe=null;
 public LDialog ldial=null;
 public Frame fakeframe=null;
 public Container c=null;
 public Insets brd=null;
 public Hashtable repo=null;
 /**
  * Indexed by COLOR_BACK, COLOR_FORE and COLOR_FILL; the constructors seed it from the container,
  * and BACKCOLOR, FORECOLOR and FILLCOLOR overwrite it.
  */
 public Color[] color=new Color[3];
 public Color selectcolor=null;
 public Font font;
 public String title="";
 public Vector trans=new Vector();
 public Vector widgs=new Vector();
 public Vector reports=new Vector();
 public OmegaSpace os=null;
 public LT_interface managerlti=null;
 public TAGData tdata=null;
 // LFrame options
 public int resizable=0;
 public int closeable=0;
 public String onclose=null;
 public int iconiable=0;
 public int moveable=0;
 public boolean dieonclose=false;
 public boolean editable=false;
 public String editablesrc="FALSE";
 /**
  * Filled by EvalAsBoolean while evaluating the EDITABLE expression; both tables are then observed
  * so that update can recompute editable when they change.
  */
 public LT_interface editablelti[]=new LT_interface[2];
 public DynamicLNIlink DLNIlink=null;
 // Helper variables for serial processing
 Vector inilines=null;
 /**
  * Lock shared by DynamicLNIlink's constructor and its update, so their AddObjects calls do not
  * overlap.
  */
 Object objsynch=new Object();
 /**
  * "--" is the default; DynamicLNIlink overwrites it from a CONTEXT[...] prefix, and any other
  * value makes LoadPLOT and LoadText go through the relay.
  */
 public String context="--";
 public String editid=null;
 public String editag=null;
 public boolean zoomable=true;
 public LWidget clkobjmouseon=null;
 public String[] startparms=null;
 
 /**
  * Maps an OBJECT section keyword to a class in cost.lambda; the lookup in AddObjects stops at the
  * first matching row.
  */
 static String[][] refclasses={
                               {"LABEL","LLabel"},
                               {"BUTTON","LButton"},
                               {"TEXTFIELD","LTextField"},
                               {"TEXTAREA","LTextArea"},
                               {"LIST","LList"},
                               {"CHOICE","LCombo"},
                               {"CHECKBOX","LCheckbox"},
                               {"SPIN","LSpin"},
                               {"BITMAP","LBitmap"},
                               {"STREAMIMAGE","LStreamImage"},
                               {"SCROLLBAR","LScrollbar"},
                               {"CONTAINER","LContainer"},
                               {"GRID","LGrid"},
                               {"TREE","LTree"},
                               {"CELL","LCell"},
                               {"MENU","LMenu"},
                               {"CELL","LCell"},
                               {"IMAGELIST","LImageList"},
                               {"BORDER","LBorder"},
                               {"TIMESLIDE","LTimeSlide"},
                               {"VALUESLIDE","LValueSlide"}
                              };
 
 /**
  * Used in place of refclasses when btype_omega is set; each class found here must be an O_Object.
  */
 static String[][] refomegacls={
                                {"COLUMN","O_Column"},
                                {"BITMAP","O_Bitmap"},
                                {"POLYGON","O_Polygon"},
                                {"POLYLINE","O_Polyline"},
                                {"PLOT","O_Plot"},
                                {"GISMAP","O_GISMap"},
                                {"LABEL","O_Label"},
                                {"CGRAPH","O_CGraph"},
                                {"O3SPACE","O_3Space"},
                                {"IMAGESET","O_ImageSet"},
                                {"PLACE","O_Place"}
                               };
 
 
 // Constructors
 public LBase(Container c)
  {c.setVisible(true);
   // Showing and then hiding the container lets AWT create its native peer, so getInsets on the
   // next line reports the real border sizes.
   c.setVisible(false);
   brd=c.getInsets();
   this.c=c;
   color[COLOR_BACK]=c.getBackground();
   // The fill color starts out equal to the foreground until a FILLCOLOR line changes it.
   color[COLOR_FILL]=color[COLOR_FORE]=c.getForeground();
   font=c.getFont();
  }
 public LBase(Container c,boolean btype_omega)
  {this.btype_omega=btype_omega;
   c.setVisible(true);
   c.setVisible(false);
   brd=c.getInsets();
   this.c=c;
   color[COLOR_BACK]=c.getBackground();
   color[COLOR_FILL]=color[COLOR_FORE]=c.getForeground();
   font=c.getFont();
  }
 
 public void SetParent(LBase parent)
  {this.parent=parent;
   // The parent's frame is inherited only when this base has none of its own.
   if(this.parent!=null && lframe==null) lframe=this.parent.lframe;
  }
 public Frame CreateFakeFrame()         {if(fakeframe==null) fakeframe=new Frame();return(fakeframe);}
 public void DisposeFakeFrame()         {if(fakeframe!=null) fakeframe.dispose();fakeframe=null;}
 /**
  * Returns the real frame when there is one, and otherwise a hidden Frame created on first use and
  * kept until DisposeFakeFrame.
  */
 public Frame GetSafeFrame()            {if(lframe==null)    {CreateFakeFrame();return(fakeframe);}
                                         else                {return(lframe);                     }
                                        }
 
 // INI line loaders
 public boolean LoadINI(Vector vec)
  {
   // The copy is shallow but separate, so the cleanup in Parse empties only this buffer and not
   // the caller's vector; the caller's vector must already end with a null entry.
   inilines=(Vector)vec.clone();
   return(true);
  }
 public boolean LoadINI(DataInputStream dis)
  {String line=null;
   inilines=new Vector();
   try
    {
     while(true)
      {line=dis.readLine();
       if(line!=null)
        {line=line.trim();
         // Skip empty lines
         if(line.length()==0) continue;
         inilines.addElement(line);
        }
       else break;
      }
    }
   catch(Exception e)
    {e.printStackTrace();
     // On a read error the partial buffer is kept without its null terminator, so Parse must not
     // be called after a false return.
     return(false);
    }
   // Make sure the latest line is null
   inilines.addElement(null);
   return(true);
  }
 
 
 // The INI parser
 public boolean Parse(String context)
  {boolean retval;
   // The buffer is released after _Parse whatever the result. The dynamic link is then built from
   // the same context string and reads its lines from the collector, not from this buffer.
   retval=_Parse(context);
   // Cleanup INI buffer
   if(inilines!=null)
    {inilines.removeAllElements();
     inilines=null;
    }
   if(g.ini_mode==1 && g.lnicollector!=null) DLNIlink=new DynamicLNIlink(context);
   return(retval);
  }
 
 
 public boolean _Parse(String context)
  {String temp[],line=null;
   int i=0;
   // With no layout, the positions each widget reads from its parameters are taken as absolute; a
   // LAYOUT BORDER line replaces this.
   c.setLayout(null);
   while(true)
    {line=(String)inilines.elementAt(i++);
     if(line==null) break;
     // Only lines starting with ':' are window properties, and temp holds {":", KEYWORD, value}.
     if((temp=ParseLine(line))[0].equals(":"))
      {if(temp[1].equals("RELEASE")) continue;
       else if(temp[1].equals("TITLE")) {title=temp[2];continue;}
       else if(temp[1].equals("REPOSITORY"))
        {if(temp[2]!=null)
          {if(temp[2].equals("GLOBAL")) {repo=g.repo;continue;}
           else if(temp[2].equals("PARENT") && parent!=null) repo=parent.repo;
          }
        }
       else if(temp[1].equals("NORESIZE"))   {resizable=Integer.MAX_VALUE;if(temp[2].length()>0) resizable=GetIntegers(temp[2])[0];continue;}
       else if(temp[1].equals("NOCLOSE"))    {closeable=Integer.MAX_VALUE;if(temp[2].length()>0) closeable=GetIntegers(temp[2])[0];continue;}
       else if(temp[1].equals("ONCLOSE"))    {onclose=temp[2];continue;}
       else if(temp[1].equals("NOICONIFY"))  {iconiable=Integer.MAX_VALUE;if(temp[2].length()>0) iconiable=GetIntegers(temp[2])[0];continue;}
       else if(temp[1].equals("NOMOVE"))     {moveable=Integer.MAX_VALUE;if(temp[2].length()>0) moveable=GetIntegers(temp[2])[0];continue;}
       else if(temp[1].equals("MANAGER"))
        {if(parent!=null)
          {int[] pos=new int[2];
           // The manager reference is resolved against the parent, so a base without a parent
           // ignores MANAGER; changes to it arrive in update and are passed on to OnManager.
           managerlti=g.LTparse(parent,temp[2],pos);
           if(managerlti!=null) managerlti.getObservable().addObserver(this);
          }
         continue;
        }
       else if(temp[1].equals("LOCATE"))     {int[] pos=GetIntegers(temp[2]);c.setLocation(pos[0],pos[1]);continue;}
       else if(temp[1].equals("SIZE"))       {int[] size=GetIntegers(temp[2]);c.setSize(size[0]+brd.left+brd.right,size[1]+brd.top+brd.bottom);continue;}
       else if(temp[1].equals("BACKCOLOR"))  {int[] rgb=GetIntegers(temp[2]);color[COLOR_BACK]=new Color(rgb[0],rgb[1],rgb[2]);c.setBackground(color[COLOR_BACK]);continue;}
       else if(temp[1].equals("FORECOLOR"))  {int[] rgb=GetIntegers(temp[2]);color[COLOR_FORE]=new Color(rgb[0],rgb[1],rgb[2]);c.setForeground(color[COLOR_FORE]);continue;}
       else if(temp[1].equals("FILLCOLOR"))  {int[] rgb=GetIntegers(temp[2]);color[COLOR_FILL]=new Color(rgb[0],rgb[1],rgb[2]);continue;}
       else if(temp[1].equals("FONT"))
        {String[] font=GetStrings(temp[2]);
         // The value is read as name,size,style: ":FONT Dialog,12,1" gives the font Dialog with
         // style 1 at size 12.
         this.font=new Font(font[0],Integer.parseInt(font[2]),Integer.parseInt(font[1]));
         c.setFont(this.font);
         continue;
        }
       else if(temp[1].equals("LAYOUT"))
        {if(temp[2].equals("NULL")) {c.setLayout(null); continue;}
         else if(temp[2].equals("BORDER")) {c.setLayout(new BorderLayout()); continue;}
         else {System.out.println("Remote INI error: unknown layout "+temp[2]);return(false);}
        }
       else if(temp[1].equals("EDITABLE"))
        {editablesrc=temp[2];
         // Editing is allowed only when the expression is true and cell (11,0) of the connection
         // table holds "PE"; the observers registered next make update recompute this on change.
         editable=g.EvalAsBoolean(this,editablesrc,editablelti) && g.connlti.getValueRowCol(11,0).equals("PE");
         g.connlti.getObservable().addObserver(this);
         if(editablelti[0]!=null) editablelti[0].getObservable().addObserver(this);
         if(editablelti[1]!=null) editablelti[1].getObservable().addObserver(this);
         continue;
        }
       else if(temp[1].equals("EDITAG"))   {editag=temp[2];continue;}
       else if(temp[1].equals("EDITID"))   {editid=temp[2];continue;}
       else if(temp[1].equals("ZOOMABLE")) {zoomable=g.EvalAsBoolean(this,temp[2],null);continue;}
       else if(temp[1].equals("SELECTCOLOR")) {int[] rgb=GetIntegers(temp[2]);selectcolor=new Color(rgb[0],rgb[1],rgb[2]);continue;}
       else if(temp[1].equals("SET"))
        {int pos;
         // The value has the form "reference;value": the part before the first ';' is resolved to
         // a table plus row and column in rc, and the rest is stored there.
         if((pos=temp[2].indexOf(';'))>=0)
          {LT_interface lti;int[] rc=new int[2];
           if((lti=g.LTparse(this,temp[2].substring(0,pos),rc))!=null)
            lti.setValueRowCol(rc[0],rc[1],temp[2].substring(pos+1));
          }
        }
      }
     else
      // The first line that is not a property starts the object list
      break;
    }
   // Without a REPOSITORY line the base gets its own empty table, which AddObjects needs for names
   // that do not start with '\247'.
   if(repo==null)
    // Add special environment tab
    {LT_REC lr;
     int j;
     repo=new Hashtable();
     // Initialize if start parameters were set
     if(startparms!=null)
      {String tmp;
       // This record always goes into the local table, even though its name starts with '\247'.
       lr=new LT_REC("\247PARAMS",this,g);
       repo.put(lr.name,lr);
       // Add parameter names
       lr.ParseParam("NFIELD",Integer.toString(startparms.length));
       // Add values
       tmp="";
       // Parameters are joined with ';' and the leading ';' is then cut: {"a","b"} gives ";a;b"
       // and then "a;b".
       for(j=0;j<startparms.length;j++) tmp+=";"+startparms[j];
       lr.ParseParam("VALUES",tmp.substring(1));
       lr.Init();
      }
    }
   if(selectcolor==null) selectcolor=color[COLOR_FORE];
   
   return(AddObjects(inilines,i-1));
  }
 
 // Adds a list of components
 public boolean AddObjects(Vector inilines,int i)
  {String temp[],line=null;
   O_Object oo=null;
   int j,refidx=0,pos=0;
   // This local shadows the container field, so the container is reached through this.c below.
   Component c=null;
   LWidgetinterface lwi;LWidget lw;
   LT_interface lti=null;
   
   try
    {for(pos=i,line=(String)inilines.elementAt(pos++);line!=null;)
      {temp=ParseLine(line);
       if(temp[1].equals("TAG"))
        {tdata=null;TAGreference tagref=new TAGreference(temp[2]);
         g.tdr.put(tagref.nameOfData,tagref);
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           if(temp[1].equals("SOURCE")) {tagref.tagName=temp[2];continue;}
           else if(temp[1].equals("FILTER")) {tagref.filter=temp[2];continue;}
           else if(temp[1].equals("MODE")) {tagref.mode=temp[2];continue;}
           else if(temp[1].equals("WAIT")) {tagref.wait=temp[2];continue;}
           else if(temp[1].equals("WHERE")) {tagref.where=temp[2];continue;}
           else if(temp[1].equals("EDITID")) {tagref.editid=temp[2];continue;}
           else if(temp[1].equals("FIELD"))
            {if(tagref.linked==null) tagref.linked=new TAGData(tagref);
             tagref.linked.FieldDisconn(temp[2]);
             continue;
            }
           else System.out.println("Remote INI error: unknown TAG property "+temp[1]);
          }
         if(tagref.linked!=null) {tagref.linked.InitDisconn();g.tdh.put(g.ResolvePlusNames(tagref.tagName),tagref.linked);}
         // Only a WAIT value of exactly "SUBSCRIPTION" asks for the data right away.
         if(tagref.wait!=null && tagref.wait.equals("SUBSCRIPTION")) g.ObtainTAG(tagref.nameOfData);
        }
       else if(temp[1].equals("DBQ"))
        {DBQData dbq=new DBQData(temp[2]);
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           else if(temp[1].equals("FIELDS")) dbq.fieldcnt=Integer.parseInt(temp[2]);
          }
         g.dbh.put(dbq.name,dbq);
        }
       else if(temp[1].equals("TAB"))
        {LT_TAB tab;
         tab=new LT_TAB(temp[2],this,g);
         // Names starting with '\247' go to the global repository and all others to this base's
         // repo; ACTION, REC and SOUND below follow the same rule.
         if(tab.name.charAt(0)=='\247') g.repo.put(tab.name,tab);
         else repo.put(tab.name,tab);
         lti=tab;
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           lti.ParseParam(temp[1],temp[2]);
          }
         // The table is listed in trans, so Clear and RemoveSingle can kill it. Init runs only
         // after all of its parameters are read.
         trans.addElement(lti);
         lti.Init();
        }
       else if(temp[1].equals("REC"))
        {LT_REC rec;
         rec=new LT_REC(temp[2],this,g);
         if(rec.name.charAt(0)=='\247') g.repo.put(rec.name,rec);
         else repo.put(rec.name,rec);
         lti=rec;
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           lti.ParseParam(temp[1],temp[2]);
          }
         trans.addElement(lti);
         lti.Init();
        }
       else if(temp[1].equals("SOUND"))
        {SoundPOD sound;
         sound=new SoundPOD(temp[2],this,g);
         if(sound.name.charAt(0)=='\247') g.repo.put(sound.name,sound);
         else repo.put(sound.name,sound);
         lti=sound;
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           lti.ParseParam(temp[1],temp[2]);
          }
         trans.addElement(lti);
         lti.Init();
        }
       else if(temp[1].equals("ACTION"))
        {Action action;
         action=new Action(temp[2],this,g);
         if(action.name.charAt(0)=='\247') g.repo.put(action.name,action);
         else repo.put(action.name,action);
         lti=action;
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           lti.ParseParam(temp[1],temp[2]);
          }
         trans.addElement(lti);
         lti.Init();
        }
       else if(temp[1].equals("PRINTREPORT"))
        {PrintReport pr;
         // A print report is kept in reports, which Clear kills; neither a repository nor trans holds it.
         pr=new PrintReport(temp[2],this,g);
         reports.addElement(pr);
         while(true)
          {line=(String)inilines.elementAt(pos++);if(line==null) break;
           temp=ParseLine(line);
           if(!temp[0].equals(":")) break;
           pr.ParseParam(temp[1],temp[2]);
          }
         pr.Init();
        }
       else if(temp[1].equals("OBJECT"))
        {if(btype_omega)
          {for(refidx=-1,j=0;j<refomegacls.length;j++)
            {if(temp[2].equals(refomegacls[j][0]))
              {try {oo=(O_Object)Class.forName("cost.lambda."+refomegacls[j][1]).newInstance();refidx=j;}
               catch(Exception e) {e.printStackTrace();}
               // Setting j to the array length ends the search at the first match. If newInstance
               // throws, refidx stays -1 and the section is reported as unknown.
               j=refomegacls.length;
              }
            }
           if(refidx<0) {System.out.println("Remote INI error: unknown object "+temp[2]);return(false);}
           // The object is bound to the omega space before its parameters are parsed, then queued
           // in tmpogg for that space to pick up.
           oo.SetOO(os);
           while(true)
            {line=(String)inilines.elementAt(pos++);if(line==null) break;
             temp=ParseLine(line);
             if(!temp[0].equals(":")) break;
             oo.ParseParam(temp[1],temp[2]);
            }
           oo.SpecDressUp();
           // Add it to TMPOGG queue
           os.tmpogg.addElement(oo);
          }
         else
          {if(temp[2].equals("OMEGASPACE")==false)
            {for(refidx=-1,j=0;j<refclasses.length;j++)
              {if(temp[2].equals(refclasses[j][0]))
                {try {c=(Component)Class.forName("cost.lambda."+refclasses[j][1]).newInstance();refidx=j;}
                 catch(Exception e) {e.printStackTrace();}
                 j=refclasses.length;
                }
              }
             if(refidx<0) {System.out.println("Remote INI error: unknown object "+temp[2]);return(false);}
            }
           else c=new OmegaSpace(this);
           // Construct a new object with offsetted positions
           lwi=(LWidgetinterface)c;
           lwi.SetBase(this);
           widgs.addElement(lwi);
           while(true)
            {line=(String)inilines.elementAt(pos++);if(line==null) break;
             temp=ParseLine(line);
             if(!temp[0].equals(":")) break;
             // The left and top insets are passed so the widget can shift its coordinates into the
             // client area.
             lwi.ParseParam(temp[1],temp[2],brd.left,brd.top);
            }
           lwi.Init();
           lw=lwi.GetLWidget();
           
           // A position value is used as the add constraint, which matters once LAYOUT BORDER is
           // in effect.
           if(lw.position!=null) this.c.add(c,lw.position);
           else this.c.add(c);
           c.repaint(100L);
           
           // The mouse handlers below cast the event source to LWidgetinterface, which holds
           // because they are registered only on widgets built here.
           c.addMouseListener(this);
           c.addMouseMotionListener(this);
          }
        }
       else if(temp[1].equals("CUSTOM"))
        {if(btype_omega)
          {refidx=-1;
           // The class name is taken verbatim from the header and looked up in cost.lambda, with
           // no table. A failed load leaves refidx at -1 and aborts parsing.
           try {oo=(O_Object)Class.forName("cost.lambda."+temp[2]).newInstance();refidx=0;}
           catch(Exception e) {e.printStackTrace();}
           if(refidx<0) {System.out.println("Remote INI error: unknown object "+temp[2]);return(false);}
           oo.SetOO(os);
           while(true)
            {line=(String)inilines.elementAt(pos++);if(line==null) break;
             temp=ParseLine(line);
             if(!temp[0].equals(":")) break;
             oo.ParseParam(temp[1],temp[2]);
            }
           oo.SpecDressUp();
           // Add it to TMPOGG queue
           os.tmpogg.addElement(oo);
          }
         else
          {refidx=-1;
           try {c=(Component)Class.forName("cost.lambda."+temp[2]).newInstance();refidx=0;}
           catch(Exception e) {e.printStackTrace();}
           if(refidx<0) {System.out.println("Remote INI error: unknown object "+temp[2]);return(false);}
           // Construct a new object with offsetted positions
           lwi=(LWidgetinterface)c;
           lwi.SetBase(this);
           widgs.addElement(lwi);
           while(true)
            {line=(String)inilines.elementAt(pos++);if(line==null) break;
             temp=ParseLine(line);
             if(!temp[0].equals(":")) break;
             lwi.ParseParam(temp[1],temp[2],brd.left,brd.top);
            }
           lwi.Init();
           lw=lwi.GetLWidget();
           
           if(lw.position!=null) this.c.add(c,lw.position);
           else this.c.add(c);
           
           c.addMouseListener(this);
           c.addMouseMotionListener(this);
          }
        }
       else {System.out.println("Remote INI error: unknown section "+temp[1]);return(false);}
      }
    }
   catch(Exception e)
    {System.out.println("Errore LNI in oggetto '"+line+"'");e.printStackTrace();
     // Sections added before the failure stay in place.
     return(false);
    }
   return(true);
  }


 
 /**
  * Splits a line into {":" or "", uppercased keyword, trimmed rest}: ":SIZE 200,100" gives
  * {":","SIZE","200,100"} and "OBJECT BUTTON" gives {"","OBJECT","BUTTON"}. An empty string leaves
  * all three entries null.
  */
 public String[] ParseLine(String line)
  {String[] out=new String[3];
   int pos;
   if(line.length()>0)
    {if(line.charAt(0)==':')
      {out[0]=":";line=line.substring(1);
      }
     else out[0]="";
     if((pos=line.indexOf(' '))<0) {out[1]=line.toUpperCase();out[2]="";}
     else {out[1]=line.substring(0,pos).toUpperCase();out[2]=line.substring(pos+1).trim();}
    }
   return(out);
  }
  
 /**
  * Tokens are split on commas with no trimming, and a token that does not parse is left at 0: "10,
  * 20" gives {10,0}. StringTokenizer skips empty tokens, so "1,,2" gives {1,2}.
  */
 public static int[] GetIntegers(String data)
  {StringTokenizer st=new StringTokenizer(data,",");
   int count=st.countTokens();
   int[] ints=new int[count];
   for(int i=0;i<count;i++)
    {try{ints[i]=Integer.parseInt(st.nextToken());}catch(Exception e){}
    }
   return(ints);
  }
 
 /**
  * Splits on commas with no trimming, so spaces stay in the parts; empty parts are dropped.
  */
 public static String[] GetStrings(String data)
  {StringTokenizer st=new StringTokenizer(data,",");
   int count=st.countTokens();
   String[] strs=new String[count];
   for(int i=0;i<count;i++)
    strs[i]=st.nextToken();
   return(strs);
  }
 
 
 /**
  * Each press first takes every widget of the starter's base out of edit mode. Edit mode is turned
  * back on only for the pressed widget, and only when this base is editable and Ctrl is held.
  */
 public void mousePressed(MouseEvent me)
  {LWidgetinterface lw=(LWidgetinterface)me.getComponent();
   int m=me.getModifiers();
   
   // When pressed, turn off the edit modes of the other widgets
   lw.GetLWidget().jumpedtset=true;
   g.lstarter.GetLBase().SetEditList(false);
   lw.GetLWidget().jumpedtset=false;
   
   if(editable && ((m&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK)) lw.SetEditMode(true);
   else lw.SetEditMode(false);
  }
 
 public void mouseReleased(MouseEvent me)
  {LWidgetinterface lw=(LWidgetinterface)me.getComponent();LWidget lwobj=lw.GetLWidget();
   LBaseinterface lb;Point p;int m=me.getModifiers();
   // With Ctrl the release only serves editing; without it, the release fires the widget's click
   // actions.
   if((m&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK)
    {if(editable)
      {// If widget has editonly specified, exit PopUp if not accepted
       if(lwobj.editonly!=null && !lwobj.editonly[2]) return;
       lb=(LBaseinterface)c;
       if((m&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK)
        // Transform coordinates to the container
        {p=lwobj.c.getLocation();lb.OnEditObject(lw,p.x+me.getX(),p.y+me.getY());}
      }
    }
   else
    {int x=me.getX(),y=me.getY(),clicks=me.getClickCount();
     // A left release fires the single-click action on click count 1 and the double-click action
     // on count 2; higher counts fire nothing. A right release fires only on count 1.
     if((m&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK)
      {if(clicks==1) lw.OnAction(lwobj.actonclick,lwobj.argonclick,x,y);
       else if(clicks==2) lw.OnAction(lwobj.actondblclick,lwobj.argondblclick,x,y);
      }
     else if((m&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK)
      {if(clicks==1) lw.OnAction(lwobj.actonrgtclick,lwobj.argonrgtclick,x,y);
      }
    }
  }
 
 public void mouseEntered(MouseEvent me)                  {}
  
 public void mouseExited(MouseEvent me)                   {}
 
 // Unused routines
 public void mouseClicked(MouseEvent me)                  {}
 
 
 // Drag widget handler
 public void mouseDragged(MouseEvent me)
  {LWidgetinterface lw=(LWidgetinterface)me.getComponent();LWidget lwobj=lw.GetLWidget();
   int x=me.getX(),y=me.getY(),clicks=me.getClickCount();
   int m=me.getModifiers();
   // Disable if widget selected out of edit mode
   if(!lwobj.editstate) return;
   if(lwobj.editonly!=null && !lwobj.editonly[0]) return;
   // Move only with button 1 and Ctrl pressed in editable mode
   if((m&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK && editable && ((m&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK))
    {lwobj.DoDeltaEditDrag(me.getX(),me.getY());
    }
  }
  
 public void mouseMoved(MouseEvent me) {}

 
 /**
  * arg is an int[] describing the change. Changes from the connection table or the editability
  * tables recompute editable with a null array, so no new observers are added. Any other source is
  * the manager, whose change goes to the container's OnManager.
  */
 public void update(Observable ser,Object arg)
  {LT_interface lti=(LT_interface)ser;int[] changer=(int[])arg;
   if(lti==g.connlti || lti==editablelti[0] || lti==editablelti[1])
    editable=g.EvalAsBoolean(this,editablesrc,null) && g.connlti.getValueRowCol(11,0).equals("PE");
   else
    {if(changer[0]==0) ((LBaseinterface)c).OnManager(lti,changer[0],0);
     else ((LBaseinterface)c).OnManager(lti,changer[0],changer[1]);
    }
  }
 
 public void RefreshList()
  {int i;
   for(i=0;i<widgs.size();i++) ((LWidgetinterface)widgs.elementAt(i)).Refresh();
  }
  
 public void SetGhostList(boolean state)
  {int i;
   for(i=0;i<widgs.size();i++) ((LWidgetinterface)widgs.elementAt(i)).SetGhost(state);
  }

  
 public void SetEditList(boolean state)
  {int i;
   for(i=0;i<widgs.size();i++) ((LWidgetinterface)widgs.elementAt(i)).SetEditMode(state);
  }
  
  
 /**
  * Kills and empties the widgets, tables and reports, drops the repository so the next Parse
  * builds a new one, and detaches every observer this base registered, leaving it ready for a new
  * Parse.
  */
 public void Clear()
  {// Kill all widgets and transactions
   int i;
   for(i=0;i<widgs.size();i++) ((LWidgetinterface)widgs.elementAt(i)).Kill();
   widgs.removeAllElements();
   for(i=0;i<trans.size();i++) ((LT_interface)trans.elementAt(i)).Kill();
   trans.removeAllElements();
   for(i=0;i<reports.size();i++) ((PrintReport)reports.elementAt(i)).Kill();
   reports.removeAllElements();
   
   c.removeAll();
   
   repo=null;
   
   if(os!=null) os.Clear();
   
   if(DLNIlink!=null)
    {DLNIlink.Clear();DLNIlink=null;
    }
   
   // Remove all observables
   if(managerlti!=null) managerlti.getObservable().deleteObserver(this);
   managerlti=null;
   
   if(g.connlti!=null) g.connlti.getObservable().deleteObserver(this);
   
   if(editablelti[0]!=null) editablelti[0].getObservable().deleteObserver(this);
   editablelti[0]=null;
   
   if(editablelti[1]!=null) editablelti[1].getObservable().deleteObserver(this);
   editablelti[1]=null;
   
   editablesrc="FALSE";
   editable=false;
  }
 
 
 public void AddSingle()
  {if(os!=null) os.AddSingle();
  }
 
 
 public void ReplaceSingle(String editid)
  {if(os!=null) os.ReplaceSingle(editid);
  }
  
 /**
  * Kills and removes every widget and table whose edit id equals key; reports are left alone. The
  * omega space is cleared of the key only when fromomega is set.
  */
 public void RemoveSingle(String key,boolean fromomega)
  {LWidgetinterface lw;LT_interface lt;
   
   // From bottom because elements are removed while iterating
   for(int i=widgs.size()-1;i>=0;i--)
    {lw=(LWidgetinterface)widgs.elementAt(i);
     if(key.equals(lw.GetLWidget().editid))
      {lw.Kill();c.remove((Component)widgs.elementAt(i));widgs.removeElementAt(i);}
    }
   for(int i=trans.size()-1;i>=0;i--)
    {lt=(LT_interface)trans.elementAt(i);
     if(key.equals(lt.getEditID())) {lt.Kill();trans.removeElementAt(i);}
    }
   if(fromomega && os!=null) os.RemoveSingle(key);
  }
 
 public Vector LoadPLOT(String file)
  // Outside the default context the file is fetched through the relay of the connected host
  {
   if(context.equals("--")) return(g.LoadPLOT(file));
   else return(g.LoadPLOT("RELAY<-http://"+g.connlti.getValueRowCol(10,0)+"/"+file));
  }
  
 public Vector LoadText(String file,boolean onespace,boolean rdfmt)
  // Outside the default context the file is fetched through the relay of the connected host
  {
   // Builds the same relay address as LoadPLOT, from cell (10,0) of the connection table.
   if(context.equals("--")) return(g.LoadTextAsVector(file,onespace,rdfmt));
   else return(g.LoadTextAsVector("RELAY<-http://"+g.connlti.getValueRowCol(10,0)+"/"+file,onespace,rdfmt));
  }

  
 /**
  * Adds objects from g.lnicollector records whose filter field matches, and keeps them in step
  * with the collector. Each matching record's fields are INI lines followed by ":EDITID key", so
  * the key attaches to the last section of that record and lets RemoveSingle find it later.
  */
 public class DynamicLNIlink implements Observer
  {String filter;
   
   public DynamicLNIlink(String def)
    {Vector vec=new Vector();
     Record rec;
     // With mscontext, field 0 of a record holds the context and everything shifts by one: the
     // filter moves to field 1, the enable flag to field 2 and the lines start at field 3.
     int relidx=g.mscontext?1:0;
     int i,j;
     
     filter=def;

     context="--";
     // "CONTEXT[A]win" sets the outer context to "A" and the filter to "/win"; a plain "win" keeps
     // context "--" and becomes "/win".
     if(filter.startsWith("CONTEXT["))
      {filter=filter.substring(8);
       if((i=filter.indexOf(']'))>=0)
        {context=filter.substring(0,i);
         filter=filter.substring(i+1);
        }
      }
     // Make sure the filter begins with a slash
     if(filter.charAt(0)!='/') filter="/"+filter;

     // The snapshot of matching records and the observer registration both happen while holding
     // the collector's lock.
     synchronized(g.lnicollector)
      {for(i=0;i<g.lnicollector.data.size();i++)
        {rec=(Record)g.lnicollector.data.elementAt(i);
         // Make sure the records from the other context are not visible in the current context scope
         if(g.mscontext && !rec.fieldValues[0].equals(context)) continue;
         // Copy the remaining fields of the matching records
         if(rec.fieldValues[relidx].equals(filter) && !rec.fieldValues[relidx+1].equals("0"))
          {for(j=relidx+2;j<rec.fieldValues.length;j++) vec.addElement(rec.fieldValues[j]);
           // Tag the objects with the record key
           vec.addElement(":EDITID "+rec.strkey);
          }
        }
       // Terminate the line list
       vec.addElement(null);
       g.lnicollector.addObserver(this);
      }
     
     // The collected lines end in null, as AddObjects requires.
     synchronized(objsynch) {AddObjects(vec,0);}
    }
   
   public void update(Observable ser,Object arg)
    {Record rec;
     Vector vec;int i;
     LT_interface lti=(LT_interface)ser;int cty=((int[])arg)[0],idx=((int[])arg)[1];
     
     int relidx=g.mscontext?1:0;
     
     // Change type 1 adds a record and 3 replaces one, 2 removes one; any other type is ignored.
     switch(cty)
      {case 1:
       case 3:
        // Fetch the changed record
        rec=(Record)g.lnicollector.getRecord(idx);
        if(!g.mscontext || rec.fieldValues[0].equals(context))
         {if(rec.fieldValues[relidx].equals(filter) && !rec.fieldValues[relidx+1].equals("0"))
           {vec=new Vector();
            for(i=relidx+2;i<rec.fieldValues.length;i++) vec.addElement(rec.fieldValues[i]);
            vec.addElement(":EDITID "+rec.strkey);
            vec.addElement(null);
            // The old widgets and tables for this key are removed first, but its omega items stay,
            // because ReplaceSingle or AddSingle updates the omega space right after.
            RemoveSingle(rec.strkey,false);
            synchronized(objsynch)
             {AddObjects(vec,0);
              // Add item instead of fetching the whole new set of items
              if(cty==3) ReplaceSingle(rec.strkey);
              else AddSingle();
             }
            // The layout is redone so the new widgets take their place.
            c.invalidate();
            c.validate();
           }
         }
        break;
       case 2:
        // Get the last entry removed from the list for removal
        rec=g.lnicollector.lastremoved;
        // Removal checks only context and filter, not the enable field, and also removes the key's
        // items from the omega space.
        if(!g.mscontext || rec.fieldValues[0].equals(context))
         {if(rec.fieldValues[relidx].equals(filter))
           {RemoveSingle(rec.strkey,true);
            c.invalidate();
            c.validate();
           }
         }
      }
    }
   
   /**
    * Only stops the updates; widgets already added stay until the outer Clear or RemoveSingle.
    */
   public void Clear() {g.lnicollector.deleteObserver(this);}
  }
 
 /**
  * parm is split on ';'. For SENDREC and SENDMET, the first token is the tag name and the rest are
  * the fields, so "T;a;b" gives tag T with fields {a,b}.
  */
 public void ExecuteAction(String action,String parm)
  {String arg;
   int i;
   StringTokenizer st;
   
   System.out.println("ACT = "+action+" PAR = "+parm);
   
   st=new StringTokenizer(parm,";");
   if(action.equals("SENDREC"))
    {Record rec;
     // The record holds one field fewer than the token count, since the first token is the tag
     // name.
     rec=new Record(st.countTokens()-1);
     rec.tagName=st.nextToken();
     for(rec.alive=true,i=0;st.hasMoreTokens();i++) rec.fieldValues[i]=st.nextToken();
     g.CallSendRecord(rec,null);
    }
   if(action.equals("SENDMET"))
    {Record rec;
     rec=new Record(st.countTokens()-1);
     rec.tagName=st.nextToken();
     for(rec.alive=true,i=0;st.hasMoreTokens();i++) rec.fieldValues[i]=st.nextToken();
     g.CallSendMeta(rec);
    }
   else if(action.equals("OPENFRAME")) {for(arg="";st.hasMoreTokens();) arg+=st.nextToken();g.CallFrame(this,arg);}
   else if(action.equals("OPENDIALOG")) {for(arg="";st.hasMoreTokens();) arg+=st.nextToken();g.CallDialog(this,arg);}
   else if(action.equals("STORE"))
    {int[] pos;LT_interface lti;
     // First parameter names the target cell, second one the value
     pos=new int[2];
     // The first token is a cell reference resolved to a table and row/column, and the second
     // token is the value stored there.
     lti=g.LTparse(this,st.nextToken(),pos);
     if(lti!=null) lti.setValueRowCol(pos[0],pos[1],st.nextToken());
    }
  }
 }
