package cost.lambda;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/**
 * Draws every selected image stretched over the whole canvas. Later entries are painted over
 * earlier ones.
 */
public class LBitmap extends Canvas implements LWidgetinterface
{
  /** Standard widget object */
  public  LWidget  lw=new LWidget(this);

  Vector imgnames=new Vector();

  Image[]    img=null;
  String[] imgselect=null;
  boolean[]   imgsel=null;
  String[]  imgname=null;
  LT_interface[] imgnamelti=null;
  int[][]        imgnamendx=null;
  LT_interface[][] imgsellti=null;

  boolean    cache=true;

  int        refsecs=0;
  int        timercnt=0;
  LT_interface timerlti=null;

  String       reloadon=null;
  LT_interface reloadlti=null;

  /**
   * Sets the database of the object
   *
   * @param lb the central core
  */
  public void SetBase(LBase lb)
  {
    lw.InitFromBase(lb);
  }

  /**
   * This method is called by the instantiating/parsing code, once all
   * the parameters have been parsed.
  */
  public void Init()
  {
    setEnabled(lw.enable);
    setVisible(lw.visible);

    // All arrays are parallel and sized once from imgnames, so index i describes the same entry in
    // each.
    img=new Image[imgnames.size()];
    imgsel=new boolean[imgnames.size()];
    imgselect=new String[imgnames.size()];
    imgname=new String[imgnames.size()];
    imgnamelti=new LT_interface[imgnames.size()];
    imgnamendx=new int[imgnames.size()][2];
    imgsellti=new LT_interface[imgnames.size()][2];

    if(reloadon!=null)
    {
      try
      {
        reloadlti=lw.g.LTparse(lw.lb,reloadon,null);
        if(reloadlti!=null) lw.ObsLinkTo(reloadlti.getObservable());
      }
      catch(Exception e) { e.printStackTrace(); }
    }

    for(int i=0;i<imgnames.size();i++)
    {
      imgname[i]=(String)imgnames.elementAt(i);
      imgselect[i]="TRUE";

      // Entries read "name;condition", where condition defaults to "TRUE". For example, "a.gif;X"
      // gives name "a.gif" and condition "X".
      int    f1=imgname[i].indexOf(';');
      if(f1>=0)
      {
        imgselect[i]=imgname[i].substring(f1+1);
        imgname[i]=imgname[i].substring(0,f1);
      }

      try
      {
        String nn=imgname[i];
        // If the name parses as a data reference, the image name comes from that cell and the
        // widget follows its changes. Otherwise it is a literal file name.
        imgnamelti[i]=lw.g.LTparse(lw.lb,imgname[i],imgnamendx[i]);
        if(imgnamelti[i]!=null)
        {
          lw.ObsLinkTo(imgnamelti[i].getObservable());
          nn=imgnamelti[i].getValueRowCol(imgnamendx[i][0],imgnamendx[i][1]);
        }

        img[i]=lw.g.LoadImage(nn,cache);
        // Topics used by the condition are stored in imgsellti[i] so that OnUpdate can recognise
        // them.
        imgsel[i]=lw.g.EvalAsBoolean(lw.lb,imgselect[i],imgsellti[i]);
        if(imgsellti[i][0]!=null) lw.ObsLinkTo(imgsellti[i][0].getObservable());
        if(imgsellti[i][1]!=null) lw.ObsLinkTo(imgsellti[i][1].getObservable());

        if(refsecs>0)
        {
          // With REFRESH set, the widget also follows this topic, and OnUpdate counts its updates.
          timerlti=lw.g.LTparse(lw.lb,"GLB:\u00A7CONN[4]",null);
          if(timerlti!=null) lw.ObsLinkTo(timerlti.getObservable());
        }
      }
      catch(Exception e) { e.printStackTrace(); img[i]=null; imgsel[i]=false; imgselect[i]="FALSE"; }
    }
  }

  /**
   * This method is called by the instantiating/parsing code,
   * for each parameter that has declared the type of the object
   * as the owning.
   *
   * @param name the name of the parameter
   * @param value the value of the parameter
   * @param row the row in the database, if it is row-based
   * @param col the column in the database, if it is row-based
  */
  public boolean ParseParam(String name,String value,int row,int col)
  {
    if(name.equals("FILE"))
    imgnames.addElement(value);
    else
    if(name.equals("CACHE"))
    {
      // Only these four spellings turn caching off. Any other value leaves it on.
      if(value.equals("FALSE") || value.equals("false") || value.equals("F") || value.equals("0")) cache=false;
    }
    else
    if(name.equals("REFRESH"))
    {
      // A non-numeric REFRESH becomes 1, which reloads on every timer update.
      try { refsecs=Integer.parseInt(value); } catch(Exception e) { refsecs=1; e.printStackTrace(); }
    }
    else
    if(name.equals("RELOADON"))
    reloadon=value;
    else
    return lw.ParseParam(name,value,row,col);
    return true;
  }

  /**
   * An asynchronous event signaling that a datum in the
   * dependency list has changed
   *
   * @param lti the logic topic interface that has been changed
   * @param row the row, if it is row-based
   * @param col the column, if it is row-based
  */
  public void OnUpdate(LT_interface lti,int row,int col)
  {
    boolean    changed=false;

    // Counts timer updates. For example, REFRESH 5 reloads on the 5th, 10th, and so on.
    if(lti==timerlti) timercnt++;

    for(int i=0;i<img.length;i++)
    {
      if(lti==imgnamelti[i])
      {
        String nn=imgnamelti[i].getValueRowCol(imgnamendx[i][0],imgnamendx[i][1]);
        img[i]=lw.g.LoadImage(nn,cache);
        changed=true;
      }

      if(lti==imgsellti[i][0] || lti==imgsellti[i][1])
      {
        boolean    old=imgsel[i];
        // A null link array is passed so that re-evaluation adds no new links.
        imgsel[i]=lw.g.EvalAsBoolean(lw.lb,imgselect[i],null);
        if(old!=imgsel[i]) changed=true;
      }

      // Reloads even when the name is unchanged, so a changed file on the server is picked up.
      if((lti==timerlti && (timercnt%refsecs)==0) || (reloadlti!=null && lti==reloadlti))
      {
        String nn=imgname[i];
        if(imgnamelti[i]!=null) nn=imgnamelti[i].getValueRowCol(imgnamendx[i][0],imgnamendx[i][1]);
        img[i]=lw.g.LoadImage(nn,cache);
        changed=true;
      }
    }

    // Repaints only when an image or a selection actually changed.
    if(changed) repaint();
  }

  /**
   * An asynchronous event signaling an action that occurs
   * on the object
   *
   * @param type the type of the action
   * @param name the name of the param, in case it has "EVENT:" value
   * @param row the row of the field that owns the action
   * @param col the column of the field that owns the action
  */
  public void OnAction(int type,String name,int row,int col)
  {
    lw.StdAction(type,name,row,col);
  }

  /**
   * This method is used by the browser-like object to fetch
   * the LWidget object, and to perform a standard action.
   *
   * @return The reference to the LWidget object
  */
  public LWidget GetLWidget()
  {
    return lw;
  }

  /**
   * Unlinks all the links in the dependency list.
  */
  public void Kill()
  {
    lw.ObsUnlinkAll();
  }

  /**
   * A property change has been asynchronously fired
   *
   * @param type the property number that has changed
  */
  public void ChangeProperty(int type)
  {
    switch(type)
    {
      case  1:
      repaint();
    }
  }

  /**
   * This little method is used to force an integral
   * re-layout with a top down sequence, talking in terms of
   * "repaint"
  */
  public void Refresh()
  {
    repaint();
  }

  /**
   * Set the "ghost" state of an object
   *
   * @param s the "ghost" state
  */
  public void SetGhost(boolean s)
  {
    lw.ghoststate=s;
    // Edit mode is dropped before the widget is hidden and disabled.
    if(lw.editstate) SetEditMode(false);
    setEnabled(!lw.ghoststate);
    setVisible(!lw.ghoststate);
  }

  /**
   * Set the "EDIT" mode
   *
   * @param s the new state
  */
  public void SetEditMode(boolean s)
  {
    // Requests are ignored while jumpedtset is set.
    if(lw.jumpedtset) return;
    lw.SetEditMode(s);
    repaint();
  }

  /**
   * The canvas paint method
   * @param g the graphics context
  */
  public void paint(Graphics g)
  {
    if(lw.editstate)
    lw.paintDots(g);
    else
    if(lw.visible)
    {
      Dimension d=getSize();

      for(int i=0;i<img.length;i++)
      if(imgsel[i] && img[i]!=null)
      g.drawImage(img[i],0,0,d.width,d.height,this);
    }
  }
}
