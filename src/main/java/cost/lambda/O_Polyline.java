/*
 * Models a polyline whose vertices are offsets from the object position, each a Double[3] of x, y
 * and z. SpecParam fills the offsets, rotation and thickness first. SpecDressUp then sizes the
 * integer screen arrays, projects every vertex and builds the outline polygon, so it must run
 * before any method that reads those arrays. SpecUpdatePos, SpecZoom, SpecRecalculate and the drag
 * handlers recompute the same screen arrays whenever position, zoom, a linked value or an edit
 * changes. Spec2DPaint, SpecEditSelPaint, SetEditLevel and ExtraShape then read the results.
 */
package cost.lambda;

import java.awt.Graphics;
import java.awt.Polygon;
import java.util.StringTokenizer;
import java.util.Vector;

//*********************************************************************************
//*
//*  A POLYLINE OBJECT:
//*
//*

public class O_Polyline extends O_Object
{
  /**
   * Rotation angle in radians, passed to Math.cos and Math.sin; null means vertices are placed
   * unrotated and cosrot and sinrot are ignored.
   */
  public Double rotate;
  public Double thick;
  /**
   * Vertex offsets in parameter order, each a Double[3] relative to _pos; SpecRecalculate matches
   * these Double objects by identity.
   */
  public Vector ver;

  /**
   * Vertex count fixed by SpecDressUp; vertices added to ver later are not projected until
   * SpecDressUp runs again.
   */
  int npoints;
  /**
   * Screen coordinates of each vertex, recomputed from _pos, ver, zoom and rotation.
   */
  int[] xpoints;
  int[] ypoints;
  int[] zpoints;
  /**
   * Cached cosine and sine of rotate, refreshed wherever rotate is assigned.
   */
  double cosrot, sinrot;

  /**
   * Starts with no vertices, rotation or thickness; the point arrays stay null until SpecDressUp
   * allocates them.
   */
  public O_Polyline()
  {
    super();

    ver = new Vector();
    rotate = null;
    npoints = 0;
    xpoints = null;
    ypoints = null;
    zpoints = null;
    thick = null;
  }

  //
  //  SEE O_Object
  //
  public void SpecUpdatePos()
  {
    Double v[];
    // Scalable objects zoom the offset too: with _pos (2,3), offset (1,1) and zoom 10 the point is
    // (30,40).
    for(int a = 0; a < npoints; a++)
    {
      v = (Double[]) ver.elementAt(a);
      if(rotate == null)
      {
        if(scalable)
        {
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + v[0].doubleValue()) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + v[1].doubleValue()) * os.zoom);
        }
        else
        {
          // Non-scalable objects zoom only the position, so offsets stay fixed in pixels: the same
          // input gives (21,31).
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + v[0].doubleValue());
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + v[1].doubleValue());
        }
      }
      else
      {
        if(scalable)
        {
          // The offset is rotated before being added: with rotate π/2 (cos 0, sin 1) the offset
          // (10,0) becomes (0,-10).
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot)) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot)) * os.zoom);
        }
        else
        {
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot));
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot));
        }
      }
      if(scalable)
      {
        zpoints[a] = (int) Math.round((_pos[2].doubleValue() + v[2].doubleValue()) * os.zoom);
      }
      else
      {
        zpoints[a] = (int) Math.round(_pos[2].doubleValue() * os.zoom + v[2].doubleValue());
      }
    }
    // The outline polygon depends on the new screen points, so it is rebuilt after them.
    MakeNewShape();
  }

  //
  //  SEE O_Object
  //
  public boolean SpecRecalculate(Object value)
  {
    // value is an {old, new} pair; the old object identifies which linked Double is being
    // replaced.
    Object[] ov = (Object[]) value;
    Double v[];
    for(int a = 0; a < npoints; a++)
    {
      v = (Double[]) ver.elementAt(a);
      // Uses reference equality, so only a component holding the very same Double object matches,
      // and only the first match is updated before returning.
      if(ov[0] == v[0])
      {
        v[0] = (Double) ov[1];
        // Without rotation an x change moves only xpoints; with rotation both screen coordinates
        // depend on x.
        if(rotate == null)
        {
          if(scalable)
            xpoints[a] = (int) Math.round((_pos[0].doubleValue() + v[0].doubleValue()) * os.zoom);
          else
            xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + v[0].doubleValue());
        }
        else
        {
          if(scalable)
          {
            xpoints[a] = (int) Math.round((_pos[0].doubleValue() + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot)) * os.zoom);
            ypoints[a] = (int) Math.round((_pos[1].doubleValue() + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot)) * os.zoom);
          }
          else
          {
            xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot));
            ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot));
          }
        }
        // Shape and bounds follow the moved point so selection and redraw areas stay consistent.
        MakeNewShape();
        SpecRecalcBounds();
        return true;
      }
      else if(ov[0] == v[1])
      {
        v[1] = (Double) ov[1];
        if(rotate == null)
        {
          if(scalable)
            ypoints[a] = (int) Math.round((_pos[1].doubleValue() + v[1].doubleValue()) * os.zoom);
          else
            ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + v[1].doubleValue());
        }
        else
        {
          if(scalable)
          {
            xpoints[a] = (int) Math.round((_pos[0].doubleValue() + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot)) * os.zoom);
            ypoints[a] = (int) Math.round((_pos[1].doubleValue() + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot)) * os.zoom);
          }
          else
          {
            xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot));
            ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot));
          }
        }
        MakeNewShape();
        SpecRecalcBounds();
        return true;
      }
      else if(ov[0] == v[2])
      {
        // z plays no part in the 2D outline, so neither shape nor bounds is rebuilt here.
        v[2] = (Double) ov[1];
        if(scalable)
          zpoints[a] = (int) Math.round((_pos[2].doubleValue() + v[2].doubleValue()) * os.zoom);
        else
          zpoints[a] = (int) Math.round(_pos[2].doubleValue() * os.zoom + v[2].doubleValue());
        return true;
      }
    }
    // A new rotation changes every vertex, so all screen points, the shape and the bounds are
    // recomputed.
    if(ov[0] == rotate)
    {
      rotate = (Double) ov[1];
      cosrot = Math.cos(rotate);  sinrot = Math.sin(rotate);
      for(int a = 0; a < npoints; a++)
      {
        v = (Double[]) ver.elementAt(a);
        if(scalable)
        {
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot)) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot)) * os.zoom);
        }
        else
        {
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot));
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot));
        }
      }
      MakeNewShape();
      SpecRecalcBounds();
      return true;
    }
    else if(ov[0] == thick)
    {
      // Only the stored thickness changes here; the outline keeps its previous width until the
      // next shape rebuild.
      thick = (Double) ov[1];
      return true;
    }
    // False tells the caller that none of this object's values was the one replaced.
    return false;
  }

  //
  //  SEE O_Object
  //
  public void SpecZoom()
  {
    Double v[];
    // Same projection as SpecUpdatePos, rerun so the points reflect the current os.zoom.
    for(int a = 0; a < npoints; a++)
    {
      v = (Double[]) ver.elementAt(a);
      if(rotate == null)
      {
        if(scalable)
        {
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + v[0].doubleValue()) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + v[1].doubleValue()) * os.zoom);
        }
        else
        {
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + v[0].doubleValue());
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + v[1].doubleValue());
        }
      }
      else
      {
        if(scalable)
        {
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot)) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot)) * os.zoom);
        }
        else
        {
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot));
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot));
        }
      }
      if(scalable)
        zpoints[a] = (int) Math.round((_pos[2].doubleValue() + v[2].doubleValue()) * os.zoom);
      else
        zpoints[a] = (int) Math.round(_pos[2].doubleValue() * os.zoom + v[2].doubleValue());
    }
    MakeNewShape();
  }

  //
  //  SEE O_Object
  //
  public void SpecRecalcBounds()
  {
    // Bounds come from the outline polygon, so MakeNewShape must have run first.
    RecalcBounds(shape);
  }

  //
  //  SEE O_Object
  //
  public void SpecEditSelPaint(Graphics g)
  {
    g.setColor(os.lb.selectcolor);
    // The vertex being edited gets four 4×4 outlined corner squares around it, leaving its center
    // open; every other vertex gets a solid 5×5 square centered on it.
    for(int a = 0; a < npoints; a++)
    {
      if(a == editvert)
      {
        g.drawRect(xpoints[a] - 5, ypoints[a] - 5, 3, 3);
        g.drawRect(xpoints[a] - 5, ypoints[a] + 2, 3, 3);
        g.drawRect(xpoints[a] + 2, ypoints[a] + 2, 3, 3);
        g.drawRect(xpoints[a] + 2, ypoints[a] - 5, 3, 3);
      }
      else
      {
        g.fillRect(xpoints[a] - 2, ypoints[a] - 2, 5, 5);
      }
    }
  }

  //
  //  SEE O_Object
  //
  public void SetEditLevel(int stage, int x, int y)
  {
    // Starts above any realistic screen distance, so the first vertex always becomes the
    // provisional nearest.
    int minvert = 1000000;
    int v = 0;
    for(int a = 0; a < npoints; a++)
    {
      // Manhattan distance: a click at (100,100) and a vertex at (103,104) give 7.
      int newvert = Math.abs(x - xpoints[a]) + Math.abs(y - ypoints[a]);
      // A strict comparison keeps the lowest index when two vertices are equally near.
      if(minvert > newvert)
      {
        minvert = newvert;
        v = a;
      }
    }
    // A vertex counts as hit only within 7 pixels; with no vertices minvert stays large and
    // nothing is selected.
    if(minvert < 8)
    {
      // Stage 2 picks the hit vertex; stage 1 keeps it only if it is already the edited vertex,
      // otherwise editing falls back to the whole object.
      if((stage == 1 && editvert == v) || stage == 2)
        editvert = v;
      else
        editvert = -1;
    }
    else
    {
      editvert = -1;
    }
  }

  //
  //  SEE O_Object
  //
  public void DoDeltaEditDrag(int x, int y)
  {
    // These modes suppress any geometry change from dragging.
    if(EditOption.equals("SKIP") || EditOption.equals("SELONLY")) return;
    synchronized(EditSynch)
    {
      // x - edit_start.x is the new screen position, so subtracting pos[0] gives the move since
      // the last call, which is added to the description offset.
      desc_x += x - edit_start.x - pos[0]; desc_y += y - edit_start.y - pos[1];
      if(editvert < 0)
      {
        // Whole-object move: the screen position is stored and converted back to model units by
        // dividing by zoom.
        pos[0] = x - edit_start.x;
        pos[1] = y - edit_start.y;
        _pos [0] = new Double(pos[0] / os.zoom);
        _pos [1] = new Double(pos[1] / os.zoom);
        // edit_start is cleared after each use, so each further drag call needs it set again.
        edit_start = null;
        SpecUpdatePos();
        SpecRecalcBounds();
        if(EditOption.equals("SENDREC"))
        {
          edit_change= edit_change | EDTCNG_POS;
          os.SendEditRecord(this);
        }
      }
      else
      {
        // Single-vertex move shifts only that screen point by the same delta.
        xpoints[editvert] += x - edit_start.x - pos[0];
        ypoints[editvert] += y - edit_start.y - pos[1];
        Double[] v = (Double[]) ver.elementAt(editvert);
        // The offset is rederived as (screen - pos) / zoom: pos[0] 200, point 240, zoom 2 gives
        // 20.
        v[0] = new Double((xpoints[editvert] - pos[0]) / os.zoom);
        v[1] = new Double((ypoints[editvert] - pos[1]) / os.zoom);
        edit_start = null;
        SpecUpdatePos();
        SpecRecalcBounds();
        // SENDREC also flags which kind of change happened and passes the object on through
        // os.SendEditRecord.
        if(EditOption.equals("SENDREC"))
        {
          edit_change = edit_change | EDTCNG_VER;
          os.SendEditRecord(this);
        }
      }
    }
  }

  //*****************************************************************************
  //
  //  100% GENERIC INTERFACE SPECS
  //
 //
  //  SEE O_Object
  //
  public void Spec2DPaint(Graphics g)
  {
    // Hidden objects draw nothing, though their geometry is still kept up to date.
    if(!visible) return;

    // Thickness is rounded from its absolute value; 0.4 becomes 0, which takes the single-line
    // path.
    int lt = 1; if(thick != null) lt = (int) Math.round(Math.abs(thick.doubleValue()));

    g.setColor(color[1]);
    if(lt < 2)
    {
      int ox, oy, nx, ny;
      // Draws consecutive segments only; the last vertex is not joined back to the first.
      ox = xpoints[0]; oy = ypoints[0];
      for(int a = 1; a < npoints; a++)
      {
        nx = xpoints[a]; ny = ypoints[a];
        g.drawLine(ox, oy, nx, ny);
        ox = nx; oy = ny;
      }
    }
    else
    {
      // Trace the polyline along the outline of an lt x lt square of offsets:
      // right along the top, down, left along the bottom, then up again
      int x_ = -(lt >> 1), y_ = -(lt >> 1);
      // The polyline is redrawn 4 × lt times; for lt 3 the offsets start at (-1,-1) and reach
      // (1,1), each corner being drawn twice.
      for(int side = 0; side < 4; side++)
        for(int s = 1; s <= lt; s++)
        {
          int ox, oy, nx, ny;
          ox = xpoints[0] + x_; oy = ypoints[0] + y_;
          for(int a = 1; a < npoints; a++)
          {
            nx = xpoints[a] + x_; ny = ypoints[a] + y_;
            g.drawLine(ox, oy, nx, ny);
            ox = nx; oy = ny;
          }
          // Stopping the step on the last pass of a side leaves the next side starting from that
          // corner.
          if(s < lt)
          {
            if(side == 0) x_++;
            else if(side == 1) y_++;
            else if(side == 2) x_--;
            else y_--;
          }
        }
    }
  }

  //
  //  SEE O_Object
  //
  public void SpecDressUp()
  {
    // Arrays are resized from ver here, so vertices added through SpecParam become visible only
    // after this call.
    npoints = ver.size();
    xpoints = new int[npoints];
    ypoints = new int[npoints];
    zpoints = new int[npoints];

    Double v[];
    for(int a = 0; a < npoints; a++)
    {
      v = (Double[]) ver.elementAt(a);
      if(rotate == null)
      {
        if(scalable)
        {
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + v[0].doubleValue()) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + v[1].doubleValue()) * os.zoom);
        }
        else
        {
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + v[0].doubleValue());
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + v[1].doubleValue());
        }
      }
      else
      {
        if(scalable)
        {
          xpoints[a] = (int) Math.round((_pos[0].doubleValue() + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot)) * os.zoom);
          ypoints[a] = (int) Math.round((_pos[1].doubleValue() + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot)) * os.zoom);
        }
        else
        {
          xpoints[a] = (int) Math.round(_pos[0].doubleValue() * os.zoom + (v[0].doubleValue() * cosrot + v[1].doubleValue() * sinrot));
          ypoints[a] = (int) Math.round(_pos[1].doubleValue() * os.zoom + (v[1].doubleValue() * cosrot - v[0].doubleValue() * sinrot));
        }
      }
      // z is projected with the same scalable rule as x and y but never rotated.
      if(scalable)
        zpoints[a] = (int) Math.round((_pos[2].doubleValue() + v[2].doubleValue()) * os.zoom);
      else
        zpoints[a] = (int) Math.round(_pos[2].doubleValue() * os.zoom + v[2].doubleValue());
    }
    MakeNewShape();
    RecalcBounds(shape);
  }

  //
  //  SEE O_Object
  //
  public boolean SpecParam(String par, String value)
  {
    // Each VERTEX value is a comma list of up to three components; missing ones stay 0.
    if(par.equals("VERTEX"))
    {
      Double v[] = new Double[3];
      for(int a = 0; a < 3; a++) v[a] = new Double(0);
      StringTokenizer st = new StringTokenizer(value, ",");
      int toks = st.countTokens();
      for(int a = 0; a < toks; a++)
      {
        String toss = st.nextToken();
        // Prefixed tokens are resolved through OLinkTo, so the vertex can hold a Double object
        // that SpecRecalculate later matches by identity.
        if(toss.startsWith("LOC:") || toss.startsWith("GLB:"))
          v[a] = (Double) OLinkTo(4, toss);
        else
        {
          try
          {
            v[a] = new Double(toss);
          }
          catch(Exception e)
          {
            // An unparseable number becomes 0 instead of rejecting the vertex.
            v[a] = new Double(0);
          }
        }
      }
      // Vertices are drawn in the order their parameters arrive.
      ver.addElement(v);
      return true;
    }
    else if(par.equals("ROTATE"))
    {
      String toss = value;
      if(toss.startsWith("LOC:") || toss.startsWith("GLB:"))
        rotate = (Double) OLinkTo(4, toss);
      else
      {
        try
        {
          rotate = new Double(toss);
        }
        catch(Exception e)
        {
          // An unparseable angle turns rotation off entirely.
          rotate = null;
        }
      }
      if(rotate != null)
      {
        // cos and sin are cached once here so each vertex projection avoids recomputing them.
        cosrot = Math.cos(rotate);  sinrot = Math.sin(rotate);
      }
      return true;
    }
    else if(par.equals("THICK"))
    {
      String toss = value;
      if(toss.startsWith("LOC:") || toss.startsWith("GLB:"))
        thick = (Double) OLinkTo(4, toss);
      else
      {
        try
        {
          thick = new Double(toss);
        }
        catch(Exception e)
        {
          // An unparseable thickness falls back to the default width of 1.
          thick = null;
        }
      }
      return true;
    }
    return false;
  }


  //*****************************************************************************
  //
  //  INTERNAL FUNCTIONS
  //
  //  Construct a shape
  private void MakeNewShape()
  {
    // Each vertex contributes two points on each side of the line, giving 4 × npoints polygon
    // points.
    int len = npoints << 2;
    int[] xs = new int[len];
    int[] ys = new int[len];

    int lastox = 0, lastoy = 0;
    int lastx = 0, lasty = 0;

    int lx = 1, ly = 1;
    // The diagonal offset uses 0.7 of the thickness, close to 1/√2, so slanted edges sit about as
    // far out as straight ones.
    if(thick != null) { lx = (int) Math.round(Math.abs(thick.doubleValue())); ly = (int) Math.round(Math.abs(thick.doubleValue()) * 0.7); }

    for(int a = 0; a < npoints; a++)
    {
      int e = a << 1;
      lastox = lastx; lastoy = lasty;
      if(a < npoints - 1)
      {
        int dx = xpoints[a + 1] - xpoints[a], dy = ypoints[a + 1] - ypoints[a];
        // A segment's direction is snapped to horizontal or vertical when one axis is more than
        // twice the other, otherwise to a diagonal.
        if(Math.abs(dx) > Math.abs(dy) << 1) { lastx = dx > 0 ? lx : -lx; lasty = 0; }
        else if(Math.abs(dy) > Math.abs(dx) << 1) { lastx = 0; lasty = dy > 0 ? lx : -lx; }
        else { lastx = dx > 0 ? ly : -ly; lasty = dy > 0 ? ly : -ly; }
      }
      else
        lastx = lasty = 0;
      // Each vertex gets one point offset perpendicular to the previous segment and one to the
      // next; the first and last vertices use zero for the missing neighbor.
      xs[e] = xpoints[a] - lastoy; ys[e] = ypoints[a] + lastox;
      xs[e + 1] = xpoints[a] - lasty;  ys[e + 1] = ypoints[a] + lastx;
      // The opposite-side points fill the array from its end, so the polygon runs out along one
      // side and back along the other.
      xs[len - e - 1] = xpoints[a] + lastoy; ys[len - e - 1] = ypoints[a] - lastox;
      xs[len - e - 2] = xpoints[a] + lasty;  ys[len - e - 2] = ypoints[a] - lastx;
    }
    // For thick 4 and points (0,0) to (10,0) this yields
    // (0,0),(0,4),(10,4),(10,0),(10,0),(10,-4),(0,-4),(0,0), a band 8 pixels high.
    shape = new Polygon(xs, ys, len);
  }

  public boolean ExtraShape(int x, int y)
  {
    // Tests whether (x,y) lies in a square box around any vertex: with thick 3 a vertex at (50,50)
    // covers 47 to 53 on both axes, edges included.
    int lx = 1;
    if(thick != null) lx = (int) Math.round(Math.abs(thick.doubleValue()));

    for(int a = 0; a < npoints; a++)
    {
      if(x < xpoints[a] - lx || x > xpoints[a] + lx || y < ypoints[a] - lx || y > ypoints[a] + lx) continue;
      return true;
    }
    return false;
  }
}
