package cost.lambda;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Draws a 3D rectangle frame. TYPE "UP" draws it raised; otherwise it is sunken.
 */
public class LBorder extends Component implements LWidgetinterface
{
  /** Standard widget object */
  public  LWidget    lw=new LWidget(this);

  boolean         up=false;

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
    if(name.equals("TYPE"))
    {
      // Any other TYPE value is still consumed and leaves the border sunken.
      if(value.equals("UP"))   up=true;
    }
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
   * A property change has been asynchronously fired; nothing to do here
   *
   * @param type the property number that has changed
  */
  public void ChangeProperty(int type)
  {
    switch(type)
    {
      // Every property change is ignored.
      default:
      return;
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
   * Usual paint method
   * @param g the graphics context
  */
  public void paint(Graphics g)
  {
    if(lw.editstate)
    lw.paintDots(g);
    else
    {
      g.setColor(lw.color[0]);
      // The size comes from lw, not getSize(). The -1 keeps the right and bottom edges inside the
      // lw.width by lw.height area.
      g.draw3DRect(0,0,lw.width-1,lw.height-1,up);
    }
  }
}
