/*
 * Base object for an OmegaSpace display. It reads name/value settings in ParseParam and keeps
 * unzoomed source values (_pos, _dim, ccomp, font parts) alongside the zoomed integers, AWT colors
 * and font built from them. A value starting with LOC: or GLB: is bound through OLinkTo, which
 * records the Observable it gets back. A later update passes the change to Recalculate, which
 * finds the matching field by reference and rebuilds the values that depend on it. Base-prefixed
 * methods do the shared work and then call the Spec-prefixed hooks, most of which are empty or
 * return false here. SetOO must run before ParseParam, because parsing reads os.zoom and scalable.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

public class O_Object implements Observer
{ public static final int EDTCNG_POS = 1;
  public static final int EDTCNG_DIM = 2;
  public static final int EDTCNG_VER = 4;

  public String name = ""; /* Object Name {"NAME"} */
  public String desc = null; /* descriptor text {"DESCRIPTION"} */

  /**
   * Set by SetOO; supplies the lb defaults, zoom factor, repaint and refspeed used throughout.
   */
  public OmegaSpace os; /* Owned by Omega Space */
  /**
   * Observables gathered by OLinkTo; Kill detaches this object from each of them.
   */
  public Vector observed = null; /* observed Objects */
  public String editid = null; /* Edit ID when used with {"EDITID"} */
  public String refobj = null; /* Reference Object when with {"BELONGS"} */
  public O_Object refobjpnt = null; /* Pointer for Reference Object when with {"BELONGS"} */
  /**
   * Created with 100 slots on the first PARn setting and indexed by the digits after PAR.
   */
  public String[] genpars = null; /* General Parameters */
  public String blinkval = null; /* Value for Blinking based {"BLINKON"} */
  /**
   * Values that switch blinking on; each BLINKON setting appends to it.
   */
  public String[] blinkarr = new String[0]; /* Blinking Array */
  public boolean blinking = false; /* is currently blinking */
  /**
   * Kept as Boolean objects because Recalculate matches a linked source by reference; SetOO sets
   * all three to true.
   */
  public Boolean visible; /* is visible */
  public Boolean stealth; /* is stealth */
  public Boolean scalable; /* is scalable */
  public boolean verbose = false; /* Verbose */

  public boolean editsel = false; /* Edit Selected */
  public int desc_x, desc_y; /* Descriptor Location offset */

  public int pos[] = new int[3]; /* Object Location {"LOCATE"} */
  /**
   * Unzoomed sources; pos is round(_pos * zoom), e.g. 10.0 at zoom 1.5 gives 15.
   */
  public Double _pos[] = new Double[3]; /* Object Location Source {"LOCATE"} */
  /**
   * Number of SIZE values read, capped at 3; SetOO sets it to 2.
   */
  public int dims; /* dimensions */
  public int dim[] = new int[3]; /* Dimension {"SIZE"} */
  public Double _dim[] = new Double[3]; /* Dimension Source {"SIZE"} */
  public Rectangle bound = new Rectangle(); /* Rectangle Bounding Area */
  public Polygon shape = null; /* if also shape based */
  public Color color[] = new Color[3]; /* Colors { back fore fill } */
  /**
   * Index is slot*3 + channel, with slots 0 back, 1 fore, 2 fill and channels red, green, blue;
   * e.g. the green of FILLCOLOR is ccomp[7].
   */
  public Integer ccomp[] = new Integer[9]; /* color components */
  public Font font; /* default Font */
  public String fontname;
  public Integer fontsize;
  public Integer fontstyle;

  /**
   * Codes from ParseAction: 1 SENDREC, 2 OPENFRAME, 3 CLOSEFRAME, 6 CUSTOM, 7 OPENLOGIN, 8 STORE,
   * 9 POPUP; 0 means no action.
   */
  public int actonclick = 0; /* actions on Click */
  public int actondblclick = 0; /* actions on Double Click */
  public int actonrgtclick = 0; /* actions on Right Click */
  public String argonclick = null; /* arguments on Click */
  public String argondblclick = null; /* arguments on Double Click */
  public String argonrgtclick = null; /* arguments on Right Click */

  public boolean isO3 = false; /* is O3 object */

  public String ODebug = ""; /* Debugging Flags */
  public String EditGroup = null; /* Edit Group Object [null= none] */
  /**
   * SKIP hides the selection handles and ignores drags, SELONLY ignores drags, and SENDREC also
   * reports each drag through os.SendEditRecord.
   */
  public String EditOption = "SENDREC"; /* SENDREC | SKIP | SELONLY */
  /**
   * Offset of the grab point from pos, set by SetStartEditDrag and cleared after one
   * DoDeltaEditDrag.
   */
  public Point edit_start = null; /* start point of editing selection */
  public int edit_change = 0; /* type of change */
  /**
   * Lock held by DoDeltaEditDrag while it moves the object.
   */
  public Object EditSynch = new Object();

  /**
   * Carried over from a replaced instance by InheritRuntime.
   */
  int editvert = -1;

  /**********************/
  public void SetOO(OmegaSpace m)
  {
    int i;

    // Copies the three default colors and the font from os.lb and seeds ccomp from them. It then
    // zeroes position and size, sets dims to 2 and sets all three Boolean flags to true.
    os = m;

    for (i = 0; i < 3; i++)
    {
      color[i] = os.lb.color[i];
      ccomp[i * 3 + 0] = new Integer(color[i].getRed());
      ccomp[i * 3 + 1] = new Integer(color[i].getGreen());
      ccomp[i * 3 + 2] = new Integer(color[i].getBlue());
    }
    font = os.lb.font;
    fontname = new String(font.getName());
    fontsize = new Integer(font.getSize());
    fontstyle = new Integer(font.getStyle());

    /* Initial Position and Dimension */
    Double dv = new Double(0.0);
    // All six source slots start as one shared Double instance until parsing replaces them.
    for (i = 0; i < 3; i++)
    {
      _pos[i] = dv;
      pos[i] = 0;
      _dim[i] = dv;
      dim[i] = 0;
    }

    dims = 2;
    Boolean sv = new Boolean(true);
    // The chained assignment gives all three fields the same Boolean instance.
    scalable = visible = stealth = sv;
  }
  /**********************/
  public void VRetrieve(String vname)
  {
  }
  /**********************/
  /* Description Graphic Painting */
  public void SpecDescription(Graphics gr, int bx, int by, int bw, int bh)
  {
    // Nothing is drawn when there is no description text.
    if (desc == null)
    {
      return;
    }
    if (desc.length() == 0)
    {
      return;
    }

    SpecDescription(gr, bx, by, bw, bh, desc);
  }
  /**
   * Draws the text as a framed popup near (bx+desc_x, by+desc_y), one line per segment between
   * '\247' characters. The box is moved back inside the area bx..bx+bw and, when needed, below the
   * anchor.
   */
  public void SpecDescription(Graphics gr, int bx, int by, int bw, int bh, String desc)
  {
    FontMetrics fm;
    // With popright true and yd 0, the box starts 32 pixels above by+desc_y.
    boolean popright = true;
    int yd = 0;
    Vector linedesc = new Vector();
    int x1, y1, x2, y2;
    String linelabel; /* current line */
    int ds, df; /* scan start, separator index */

    fm = gr.getFontMetrics(font);

    // Both edges start at the same x, 4 pixels left of the anchor, and x2 is widened to the widest
    // line.
    x1 = x2 = bx + desc_x - 4;
    y1 = by + desc_y;
    if (popright)
    {
      y1 -= 32 + yd;
    }
    else
    {
      y1 += yd + 16;
    }
    // y2 starts one line tall and each separator adds one more line, so n separators give n+1
    // lines.
    y2 = y1 + fm.getHeight();

    ds = 0;
    do
    { /* split to line, and find maximums */
      linelabel = null;
      // Example: "A\247BC" yields "A", then "BC"; the box gets the width of "BC" and a height of
      // two lines.
      df = desc.indexOf('\247', ds);
      if (df >= 0)
      { /* has remains */
        linelabel = desc.substring(ds, df);
        ds = df + 1;
        y2 += fm.getHeight();
      }
      else
      {
        if (ds > 0)
        {
          // Takes the text after the last separator, so a trailing separator gives an empty last
          // line.
          linelabel = desc.substring(ds);
        }
        else
        {
          linelabel = desc;
        }
      }
      if (fm.stringWidth(linelabel) > (x2 - x1))
      {
        x2 += fm.stringWidth(linelabel) - (x2 - x1);
      }
      linedesc.addElement(linelabel);
    }
    while (df >= 0);

    /* horizontal adjust */
    int xd;
    // Shifts the box left when its right edge plus an 8-pixel margin passes bx+bw; e.g. bx 0, bw
    // 200, x2 210 gives xd -18.
    xd = (bx + bw - (x2 + 8));
    if (xd < 0)
    {
      x1 += xd;
      x2 += xd;
    }
    /* vertical adjust */
    if (popright)
    {
      // If the box would start above the top edge, it moves down by its height plus 32, so it sits
      // below the anchor.
      if (y1 < 0)
      {
        xd = y2 - y1 + 32 + (yd << 1);
        y1 += xd;
        y2 += xd;
      }
    }
    else
    {
      if (by + bh - (y2 + 6) < 0)
      {
        xd = y2 - y1 + 32 + (yd << 1);
        y1 -= xd;
        y2 -= xd;
      }
    }

    gr.setFont(font);
    {
      // Fill and outline use the lb default colors, not this object's color array.
      gr.setColor(os.lb.color[0]);
      gr.fillRect(x1 - 2, y1, x2 - x1 + 4, y2 - y1);
      gr.setColor(os.lb.color[1]);
      gr.drawRect(x1 - 3, y1 - 1, x2 - x1 + 5, y2 - y1 + 1);
      // The first baseline is at y1 plus the font ascent; each later line is one font height
      // lower.
      int yp = y1 + fm.getAscent();
      for (int i = 0; i < linedesc.size(); i++)
      {
        linelabel = (String) linedesc.elementAt(i);
        gr.drawString(linelabel, x1, yp);
        yp += fm.getHeight();
      }
    }
  }
  /**********************/
  public void SpecZoom()
  { /* do nothing */
  }
  /**********************/
  public void BaseZoom()
  { 
    int i;
    
    for (i = 0; i < 3; i++)
    {
       // Rebuilds pos and dim from their sources at the current zoom; dim is zoomed only when
       // scalable, otherwise its source is only rounded. The hooks then run in the order zoom,
       // position, bounds.
       pos[i] = (int) Math.round( _pos[i].doubleValue() * os.zoom );
       if ( scalable.booleanValue() )
       {
         dim[i] = (int) Math.round( _dim[i].doubleValue() * os.zoom );
       }
       else
       {
         dim[i] = (int) Math.round( _dim[i].doubleValue() );
       }
    }

    SpecZoom();
    SpecUpdatePos();
    SpecRecalcBounds();
  }
  /**********************/
  public void Spec2DPaint(Graphics gr)
  {
  }
  /**
   * Four 5x5 squares centred on the corners of bound.
   */
  public void SpecEditSelPaint(Graphics gr)
  {
    /* Draw Four Selectors */
    gr.setColor(os.lb.selectcolor);
    gr.fillRect(bound.x - 2, bound.y - 2, 5, 5);
    gr.fillRect(bound.x + bound.width - 2, bound.y - 2, 5, 5);
    gr.fillRect(bound.x + bound.width - 2, bound.y + bound.height - 2, 5, 5);
    gr.fillRect((bound.x) - 2, bound.y + bound.height - 2, 5, 5);
  }
  public void BasePaint(Graphics gr, boolean blinkmode)
  {
    // During the blink phase a blinking object skips its body, so it flashes; the selection
    // handles are still drawn unless EditOption is SKIP.
    if ((!blinkmode) || (!blinking)) Spec2DPaint(gr);

    if (EditOption.equals("SKIP")) return;

    if (editsel) SpecEditSelPaint(gr);
  }
  /**********************/
  public void EditSelect(boolean state)
  {
    editsel = state;
  }
  /**********************/
  public void SpecDressUp()
  { /* do nothing */
  }
  /**********************/
  public boolean SpecParam(String pname, String pval)
  { /* virtual */
    // Subclass hook; false means the setting name was not recognised.
    return (false);
  }
  /**********************/
  public boolean ParseParam(String pname, String pval)
  {
    // Returns true for names handled here, otherwise the result of SpecParam. Linked values are
    // fetched through OLinkTo with type 0 for String, 2 for Integer, 4 for Double and 5 for
    // Boolean, matching the casts below.
    int PI;

    if (pname.equals("NAME"))
    {
      name = pval;
    }
    else if (pname.equals("LOCATE"))
    { StringTokenizer st = new StringTokenizer(pval, ",");
      int ct = st.countTokens();
      String ps;
      // Each comma token fills the next axis; a number that fails to parse becomes 0.0, and pos is
      // rebuilt at once with the current zoom.
      for (int i = 0; i < ct; i++)
      {
        ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          _pos[i] = (Double) OLinkTo(4, ps);
        }
        else
        {
          try
          {
            _pos[i] = new Double(ps);
          }
          catch (Exception e)
          {
            _pos[i] = new Double(0.0);
          }
        }
        pos[i] = (int) Math.round( _pos[i].doubleValue() * os.zoom );
      }
    }
    else if (pname.equals("SIZE"))
    { StringTokenizer st = new StringTokenizer(pval, ",");
      // Only the first dims tokens are read, and dims is capped at 3.
      dims = st.countTokens();
      if (dims > 3) dims = 3;
      String ps;
      for (int i = 0; i < dims; i++)
      {
        ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          _dim[i] = (Double) OLinkTo(4, ps);
        }
        else
        {
          try
          {
            _dim[i] = new Double(ps);
          }
          catch (Exception e)
          {
            _dim[i] = new Double(0.0);
          }
        }
        // scalable is read at this point, so a later SCALABLE setting does not rescale dim until
        // BaseZoom runs or a size change arrives.
        if ( scalable.booleanValue() )
        {
          dim[i] = (int) Math.round( _dim[i].doubleValue() * os.zoom );
        }
        else
        {
          dim[i] = (int) Math.round( _dim[i].doubleValue() );
        }
      }
    }
    else if (pname.equals("VISIBLE"))
    { String ps=pval;
      if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
      {
        visible = (Boolean) OLinkTo(5, ps);
      }
      else
      {
        // new Boolean(String) is true only for "true", ignoring case.
        visible = new Boolean(ps);
      }
    }
    else if (pname.equals("STEALTH"))
    { String ps=pval;
      if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
      {
        stealth = (Boolean) OLinkTo(5, ps);
      }
      else
      {
        stealth = new Boolean(ps);
      }
    }
    else if (pname.equals("SCALABLE"))
    { String ps=pval;
      if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
      {
        scalable = (Boolean) OLinkTo(5, ps);
      }
      else
      {
        scalable = new Boolean(ps);
      }
    }
    else if (pname.equals("BACKCOLOR") ||
             pname.equals("FILLCOLOR") ||
             pname.equals("FORECOLOR"))
    {
      // PI selects the color slot and is then scaled by 3 to the base index in ccomp.
      if (pname.equals("BACKCOLOR"))
      {
        PI = 0;
      }
      else if (pname.equals("FILLCOLOR"))
      {
        PI = 2;
      }
      else
      {
        PI = 1;
      }
      StringTokenizer st = new StringTokenizer(pval, ",");
      String ps;
      PI *= 3;
      // Tokens fill red, green, blue in order; a missing or bad token keeps the previous
      // component, and the color is then rebuilt from all three.
      for (int ix = 0; st.hasMoreTokens(); ix++)
      { ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          ccomp[PI + ix] = (Integer) OLinkTo(2, ps);
        }
        else
        {
          try
          {
            ccomp[PI + ix] = new Integer(ps);
          }
          catch (Exception e)
          {
          }
        }
      }
      // Back from the ccomp base index to the slot index.
      PI = PI / 3;
      color[PI] = new Color(ccomp[PI * 3 + 0].intValue(),
                            ccomp[PI * 3 + 1].intValue(),
                            ccomp[PI * 3 + 2].intValue());
    }
    else if (pname.equals("DESCRIPTION"))
    { StringTokenizer st = new StringTokenizer(pval, ",");
      String ps = null;
      if (st.hasMoreTokens())
      { ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          // Only the first comma token is kept, so text after a comma is dropped; lines are split
          // with the '\247' character instead.
          desc = (String) OLinkTo(0, ps);
        }
        else
        {
          try
          {
            desc = ps;
          }
          catch (Exception e)
          {
            desc = null;
          }
        }
      }
    }
    else if (pname.equals("FONT"))
    { StringTokenizer st = new StringTokenizer(pval, ",");
      String ps;
      if (st.hasMoreTokens())
      { ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          fontname = (String) OLinkTo(0, ps);
        }
        else
        {
          try
          {
            fontname = ps;
          }
          catch (Exception e)
          {
          }
        }
      }
      if (st.hasMoreTokens())
      { ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          fontsize = (Integer) OLinkTo(2, ps);
        }
        else
        {
          try
          {
            fontsize = new Integer(ps);
          }
          catch (Exception e)
          {
          }
        }
      }
      if (st.hasMoreTokens())
      { ps = st.nextToken();
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          fontstyle = (Integer) OLinkTo(2, ps);
        }
        else
        {
          try
          {
            fontstyle = new Integer(ps);
          }
          catch (Exception e)
          {
          }
        }
      }
      // The font is rebuilt from name, style and size, each of which keeps its previous value when
      // its token is absent or invalid.
      font = new Font(fontname, fontstyle.intValue(), fontsize.intValue());
    }
    else if (pname.equals("ONCLICK"))
    {
      // The second argument picks the event: 0 click, 1 double click, 2 right click.
      ParseAction(pval, 0);
    }
    else if (pname.equals("ONDBLCLICK"))
    {
      ParseAction(pval, 1);
    }
    else if (pname.equals("ONRGTCLICK"))
    {
      ParseAction(pval, 2);
    }
    else if (pname.equals("ODEBUG"))
    { ODebug = pval;
    }
    else if (pname.equals("EDITOPT"))
    {
      EditOption = pval;
    }
    else if (pname.equals("EDITID"))
    {
      editid = pval;
    }
    else if (pname.equals("EDITGROUP"))
    {
      EditGroup = pval;
    }
    else if (pname.equals("BLINKON"))
    {
      // Format is "value;v1;v2...": the first token is the current value and the rest are appended
      // to blinkarr. Only a linked value recomputes blinking here; a literal value leaves blinking
      // as it was.
      StringTokenizer st = new StringTokenizer(pval, ";");
      String ps = null;
      if (st.hasMoreTokens())
      {
        ps = st.nextToken();
      }
      while (st.hasMoreTokens())
      { String nps = st.nextToken();
        String[] narr = new String[blinkarr.length + 1];
        for (int ix = 0; ix < blinkarr.length; ix++)
        {
          narr[ix] = blinkarr[ix];
        }
        narr[blinkarr.length] = nps;
        blinkarr = narr;
      }

      if (ps != null)
      {
        if (ps.startsWith("LOC:") || ps.startsWith("GLB:"))
        {
          blinkval = (String) OLinkTo(0, ps);
          blinking = false;
          for (int ix = 0; ix < blinkarr.length; ix++)
          {
            // blinking becomes true when blinkval equals any listed value.
            if (blinkval.equals(blinkarr[ix])) blinking = true;
          }
        }
        else
        {
          try
          {
            blinkval = ps;
          }
          catch (Exception e)
          {
            blinkval = null;
          }
        }
      }
    }
    else if (pname.equals("BELONGS"))
    {
      refobj = pval;
    }
    else if (pname.startsWith("PAR") && (pname.length() >= 4) && Character.isDigit(pname.charAt(3)))
    {
      // "PAR12" stores into genpars[12]; a suffix that is not a number, or an index of 100 or
      // more, throws and is caught, so nothing is stored.
      try
      {
        PI = Integer.parseInt(pname.substring(3));
        if (genpars == null)
        {
          genpars = new String[100];
          for (int i = 0; i < 10; i++) genpars[i] = null;
        }
        genpars[PI] = pval;
      } catch (Exception e) { }
    }
    else
    {
      // Unrecognised names are passed to the subclass hook.
      return (SpecParam(pname, pval));
    }

    return (true);
  }
  /**********************/
  public void SpecUpdatePos()
  { /* do nothing */
  }
  /**********************/
  public void SpecUpdateDim()
  { /* do nothing */
  }
  /**********************/
  public boolean SpecRecalculate(Object change)
  { /* do nothing */
    return (false);
  }
  /**********************/
  public boolean Recalculate(Object change)
  { Object[] chs = (Object[]) change;
    // change is {old source, new value}. Each field is compared by ==, so only the exact object
    // handed out by OLinkTo matches, and the first match wins. Returns true when a field took the
    // value, which makes update repaint.
    for (int i = 0; i < 3; i++)
    {
      if (chs[0] == _pos[i])
      {
        _pos[i] = (Double) chs[1];
        // The zoomed value is rebuilt first, so the hooks and RecalcBounds see the new position.
        pos[i] = (int) Math.round( _pos[i].doubleValue() * os.zoom );
        SpecUpdatePos();
        SpecRecalcBounds();
        return (true);
      }
      if (chs[0] == _dim[i])
      {
        _dim[i] = (Double) chs[1];
        if ( scalable.booleanValue() )
        {
          dim[i] = (int) Math.round( _dim[i].doubleValue() * os.zoom );
        }
        else
        {
          dim[i] = (int) Math.round( _dim[i].doubleValue() );
        }
        SpecUpdateDim();
        SpecRecalcBounds();
        return (true);
      }
      if (chs[0] == ccomp[i * 3 + 0])
      {
        ccomp[i * 3 + 0] = (Integer) chs[1];
        color[i] = new Color(ccomp[i * 3 + 0].intValue(),
                             ccomp[i * 3 + 1].intValue(),
                             ccomp[i * 3 + 2].intValue());
        return (true);
      }
      if (chs[0] == ccomp[i * 3 + 1])
      {
        ccomp[i * 3 + 1] = (Integer) chs[1];
        color[i] = new Color(ccomp[i * 3 + 0].intValue(),
                             ccomp[i * 3 + 1].intValue(),
                             ccomp[i * 3 + 2].intValue());
        return (true);
      }
      if (chs[0] == ccomp[i * 3 + 2])
      {
        ccomp[i * 3 + 2] = (Integer) chs[1];
        color[i] = new Color(ccomp[i * 3 + 0].intValue(),
                             ccomp[i * 3 + 1].intValue(),
                             ccomp[i * 3 + 2].intValue());
        return (true);
      }
    }
    // After rematching against blinkarr it asks for a repaint; update then asks for another
    // because true is returned.
    if (chs[0] == blinkval)
    {
      blinkval = (String) chs[1];
      blinking = false;
      for (int ix = 0; ix < blinkarr.length; ix++)
      {
        if (blinkval.equals(blinkarr[ix])) blinking = true;
      }
      os.repaint(os.refspeed);
      return (true);
    }
    if (chs[0] == desc)
    {
      desc = (String) chs[1];
      return (true);
    }
    if (chs[0] == fontname)
    {
      // The font is rebuilt from all three parts whenever one of them changes.
      fontname = (String) chs[1];
      font = new Font(fontname, fontstyle.intValue(), fontsize.intValue());
      return (true);
    }
    if (chs[0] == fontsize)
    {
      fontsize = (Integer) chs[1];
      font = new Font(fontname, fontstyle.intValue(), fontsize.intValue());
      return (true);
    }
    if (chs[0] == fontstyle)
    {
      fontstyle = (Integer) chs[1];
      font = new Font(fontname, fontstyle.intValue(), fontsize.intValue());
      return (true);
    }
    if (chs[0] == visible)
    {
      visible = (Boolean) chs[1];
      return (true);
    }
    if (chs[0] == stealth)
    {
      stealth = (Boolean) chs[1];
      return (true);
    }
    if (chs[0] == scalable)
    {
      scalable = (Boolean) chs[1];
      return (true);
    }

    // Changes not matched here go to the subclass hook.
    return (SpecRecalculate(change));
  }
  /**********************/
  public void SpecRecalcBounds()
  {
    RecalcBounds();
  }
  public void RecalcBounds()
  {
    // x spans pos[0]..pos[0]+dim[0] and y spans pos[1]-dim[1]..pos[1]; e.g. pos (10,50), dim
    // (20,30) gives x 10, y 20, w 20, h 30. min and abs handle negative sizes.
    bound.x = Math.min(pos[0], pos[0] + dim[0]);
    bound.y = Math.min(pos[1], pos[1] - dim[1]);
    bound.width = Math.abs(dim[0]);
    bound.height = Math.abs(dim[1]);
  }
  public void RecalcBounds(int cx, int cy, int cw, int ch)
  {
    // Centres the box on (cx, cy); e.g. cx 100, cw 21 gives x 90.
    bound.x = cx - (cw >> 1);
    bound.y = cy - (ch >> 1);
    bound.width = cw;
    bound.height = ch;
  }
  public void RecalcBounds(Polygon pg)
  {
    int x2, y2;
    // Smallest and largest vertex coordinates; the polygon needs at least one point.
    bound.x = x2 = pg.xpoints[0];
    bound.y = y2 = pg.ypoints[0];
    for (int i = 1; i < pg.npoints; i++)
    {
      if (bound.x > pg.xpoints[i])
      {
        bound.x = pg.xpoints[i];
      }
      if (bound.y > pg.ypoints[i])
      {
        bound.y = pg.ypoints[i];
      }
      if (x2 < pg.xpoints[i])
      {
        x2 = pg.xpoints[i];
      }
      if (y2 < pg.ypoints[i])
      {
        y2 = pg.ypoints[i];
      }
    }
    bound.width = x2 - bound.x;
    bound.height = y2 - bound.y;
  }

  /**********************/
  public boolean SpecRightDownMouse(int X, int Y)
  { /* do nothing */
    return (false);
  }
  public boolean BaseRightDownMouse(int X, int Y)
  {
    // Forwards to the subclass hook, whose result tells whether the click was handled.
    return (SpecRightDownMouse(X, Y));
  }
  /**********************/
  public boolean SpecLeftDownMouse(int X, int Y)
  { /* do nothing */
    return (false);
  }
  public boolean BaseLeftDownMouse(int X, int Y)
  {
    return (SpecLeftDownMouse(X, Y));
  }
  /**********************/
  public void update(Observable o, Object change)
  {
    // ODEBUG "UPDATE" prints the source object of each change.
    if (ODebug.equals("UPDATE"))
    {
      Object[] chs = (Object[]) change;
      System.out.println(name + ": UPDATED on " + chs[0]);
    }
    // A repaint is requested only when some field took the change.
    if (Recalculate(change))
    {
      os.repaint(os.refspeed);
    }
  }

  /**********************/
  public Object OLinkTo(int type, String path)
  {
    int[] rc = new int[2];
    LT_interface lti;
    Object[] nu;

    // LTparse resolves the path to a target and a row/column in rc. OmegaLink returns {observable,
    // value}; the observable is kept for Kill, and the value becomes the field that Recalculate
    // later compares against. Returns null when either step fails.
    lti = LBase.g.LTparse(os.lb, path, rc);
    if (lti == null)
    {
      return (null);
    }
    nu = lti.OmegaLink(this, type, rc[0], rc[1]);
    if (nu == null)
    {
      return (null);
    }
    if (observed == null)
    {
      observed = new Vector();
    }
    observed.addElement(nu[0]);

    return (nu[1]);
  }

  public void Kill()
  {
    // A second call returns at once, since observed has been set to null.
    if (observed == null)
    {
      return;
    }
    for (int i = 0; i < observed.size(); i++)
    {
      ((Observable) observed.elementAt(i)).deleteObserver(this);
    }
    observed.removeAllElements();
    observed = null;
  }

  public void ParseAction(String pval, int onwhat)
  {
    int semcol, action;
    String comm, ops;
    // Format is "COMMAND;args": the text before the first ';' picks the code and the trimmed rest
    // becomes the arguments. Without a ';', or with an unknown command, the event's current action
    // stays.
    semcol = pval.indexOf(';');
    if (semcol >= 0)
    {
      comm = pval.substring(0, semcol).trim();
      ops = pval.substring(semcol + 1).trim();

      if (comm.equals("SENDREC"))
      {  action = 1;
      }
      else if (comm.equals("OPENFRAME"))
      {  action = 2;
      }
      else if (comm.equals("CLOSEFRAME"))
      {  action = 3;
      }
      else if (comm.equals("CUSTOM"))
      {  action = 6;
      }
      else if (comm.equals("OPENLOGIN"))
      {  action = 7;
      }
      else if (comm.equals("STORE"))
      {  action = 8;
      }
      else if (comm.equals("POPUP"))
      {  action = 9;
      }
      else
      {
        return;
      }

      switch (onwhat)
      {
        case 0:
          actonclick = action;
          argonclick = ops;
          break;
        case 1:
          actondblclick = action;
          argondblclick = ops;
          break;
        case 2:
          actonrgtclick = action;
          argonrgtclick = ops;
          break;
      }
    }
  }

  public void Execute(int action, String options, int x, int y)
  {
    // Action 0 means nothing is bound to the event.
    if (action == 0) return;

    if (options == null) options = "";

    /* tokenise options */
    StringTokenizer stk = new StringTokenizer(options, ";");
    // Options are split on ';' into trimmed arguments; null counts as empty.
    int ct = stk.countTokens();
    String[] parg = new String[ct];
    for (int i = 0; i < ct; i++)
    {
      parg[i] = stk.nextToken().trim();
    }
    if (isO3)
    {
      // O3 objects go through O3Execute, which here also ends in StdExecute.
      O3Execute(action, parg, x, y);
    }
    else
    {
      StdExecute(action,parg, x, y);
    }
  }
  /**********************/
  public void StdExecute(int action, String[] args, int x, int y)
  {
    int[] rc = new int[2];
    LT_interface lti;

    switch (action)
    {
      // 1 sends/receives with all the arguments, 8 writes args[0] into the cell at path args[1],
      // and 9 opens a popup at (x, y); other codes do nothing here.
      case 1:
        LBase.g.CallSendRec(os.lb, args, null, false, null);
        break;
      case 8:
        lti = LBase.g.LTparse(os.lb, args[1], rc);
        if (lti == null) break;
        lti.setValueRowCol(rc[0], rc[1], args[0]);
        break;
      case 9:
        LBase.g.CallPopup(os, x, y, os.lb, args, null);
        break;              
    }
  }
  /**********************/
  public void O3Execute(int action, String[] args, int x, int y)
  {
    StdExecute(action, args, x, y);
  }
  /**********************/
  public void SpecO3RotMtx()
  { /* virtual */
  }
  public void BaseO3RotMtx()
  {
    // The rotation hook runs only for O3 objects.
    if (isO3)
    {
      SpecO3RotMtx();
    }
  }
  /**********************/
  public boolean O3Inside(int X, int Y)
  {
    /* virtual */
    return (false);
  }
  /**********************/
  public boolean O3Select(int x1, int y1, int x2, int y2, int snx, int sny)
  {
    /* virtual */
    return (false);
  }
  /**********************/
  public void SetStartEditDrag(int xx,int yy,int level)
  {
    // Stores the grab offset from pos, so the drag keeps the same point under the cursor; a level
    // above 0 also calls SetEditLevel.
    edit_start = new Point(xx-pos[0], yy-pos[1]);
    if(level>0) SetEditLevel(level,xx,yy);    
  }
  /**********************/
  public void SetEditLevel(int st,int xx,int yy)
  { 
  }
  /**********************/
  public void DoDeltaEditDrag(int x,int y)
  { int olddx,olddy;
    int oldx,oldy;
    if(EditOption.equals("SKIP")) return;
    if(EditOption.equals("SELONLY")) return;
    synchronized(EditSynch)
    {
      olddx=desc_x; olddy=desc_y;
      oldx=pos[0];oldy=pos[1];
      // The description offset moves by the same amount as pos; e.g. pos 100, edit_start.x 5, x
      // 120 gives pos 115 and desc_x up by 15.
      desc_x+=x-edit_start.x-pos[0];
      desc_y+=y-edit_start.y-pos[1];
      pos[0]=x-edit_start.x;
      pos[1]=y-edit_start.y;
      // Divides by zoom to get the source position, so the next BaseZoom reproduces the dragged
      // position.
      _pos[0]=new Double(pos[0]/os.zoom);
      _pos[1]=new Double(pos[1]/os.zoom);
      // After this, another drag step needs a new SetStartEditDrag call first.
      edit_start=null;
      SpecUpdatePos();
      SpecRecalcBounds();
      if(EditOption.equals("SENDREC"))
      {
        // Flags a position change before the edit record is sent.
        edit_change|=EDTCNG_POS;
        os.SendEditRecord(this);
      }
    }
  }
  /**********************/
  public void InheritRuntime(O_Object prev)
  { 
    // Copies selection, edit and description-offset state from the instance being replaced, so
    // editing carries on uninterrupted.
    edit_start = prev.edit_start;
    edit_change = prev.edit_change;     
    editsel= prev.editsel;
    editvert = prev.editvert;
    desc_x = prev.desc_x;
    desc_y = prev.desc_y;
  }
  /**********************/
  public boolean ExtraShape(int x,int y)
  {
    // By default no extra shape answers to a point.
    return(false);
  }  
  /**********************/
  public void RelaySpecDescription(O_Object sob,Graphics gr,int bx,int by,int bw,int bh)
  {
  }  
  /**********************/
  public void RelayStdExecute(O_Object sob, int act, String[] args, int x, int y)
  {
  }  
}
