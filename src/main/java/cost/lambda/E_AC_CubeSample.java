/*
 * Draws a rotatable wireframe cube with three colored axes ending in arrowheads, and turns mouse
 * drags and slider changes into a rotation matrix whose angles it reports back to its
 * E_AngleChoice. Input handlers only store pending angles and set flags under a lock. paint calls
 * ActualizeCube, which calls RecalcRotMtx to use up those flags, then rotates and scales every
 * vertex before drawing. Absolute angles typed in the dialog replace the matrix outright.
 */
package cost.lambda;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class E_AC_CubeSample extends Canvas implements MouseListener, MouseMotionListener
{
/**
 * Vertices are 8 cube corners, 6 axis ends at ±2 (indices 8 to 13), then 8 arrowhead points near
 * 1.6 on each of the x, y and z axes.
 */
public final static int nvert=38;
public final static double FLENGTH=0.4;

/**
 * Pixels per model unit; paint resets it from the canvas size before the vertices are transformed.
 */
public double uniscale=1;

/**
 * Pending slider rotations in radians, one per axis, added to by E_AngleChoice and zeroed once
 * applied.
 */
public double []  srot = new double[3];
/**
 * Pending drag angles in radians, index 0 from vertical motion and index 1 from horizontal; the
 * array is also the lock for drotfill.
 */
public double []  drot = new double[2];
public boolean drotfill=false;
public boolean trotfill=false;
public boolean [] srotfill = new boolean[3];
E_AngleChoice pdialog= null;
double versore[] = new double[3];
double rotmtx[][] = new double[3][3];
double oldmtx[][] = new double[3][3];
double newmtx[][] = new double[3][3];
double cubevert[][] = {{-1,-1,-1},
                       {1,-1,-1},
                       {1,1,-1},
                       {-1,1,-1},
                       {-1,-1,1},
                       {1,-1,1},
                       {1,1,1},
                       {-1,1,1},
                       {-2,0,0},
                       {2,0,0},
                       {0,-2,0},
                       {0,2,0},
                       {0,0,-2},
                       {0,0,2},
                       {1.6,0,.1},
                       {1.6,0,-.1},
                       {1.6,.1,0},
                       {1.6,-.1,0},
                       {1.6,.07,.07},
                       {1.6,.07,-.07},
                       {1.6,-.07,.07},
                       {1.6,-.07,-.07},
                       {0,1.6,.1},
                       {0,1.6,-.1},
                       {.1,1.6,0},
                       {-.1,1.6,0},
                       {.07,1.6,.07},
                       {.07,1.6,-.07},
                       {-.07,1.6,.07},
                       {-.07,1.6,-.07},
                       {0,.1,1.6},
                       {0,-.1,1.6},
                       {.1,0,1.6},
                       {-.1,0,1.6},
                       {.07,.07,1.6},
                       {.07,-.07,1.6},
                       {-.07,.07,1.6},
                       {-.07,-.07,1.6}
                      };

double [][] actualcube = new double[nvert][3];


/**
 * Links 0 to 11 are cube edges, 12 to 14 the x, y and z axes, and each following group of eight
 * joins an axis tip to its arrowhead points; paint depends on this order.
 */
int cubelink[][] = {{0,1},{1,2},{2,3},{3,0},
                   {4,5},{5,6},{6,7},{7,4},
                   {0,4},{1,5},{2,6},{3,7},
                   {8,9},{10,11},{12,13},
                   {9,14},{9,15},{9,16},{9,17},
                   {9,18},{9,19},{9,20},{9,21},
                   {11,22},{11,23},{11,24},{11,25},
                   {11,26},{11,27},{11,28},{11,29},
                   {13,30},{13,31},{13,32},{13,33},
                   {13,34},{13,35},{13,36},{13,37},
                   };

Color [] grayscale = new Color[16];


int prevx,prevy;


 public E_AC_CubeSample(E_AngleChoice parent)
 {
  pdialog=parent;
  for (int cgrayl=0; cgrayl<16; cgrayl++)
  {
   // Level 0 gives light gray 170 and level 15 gives 170*(1-1) = 0, black.
   int cgv = (int)(170*(1-Math.pow(cgrayl/15.0,2.3)));
   grayscale[cgrayl]= new Color(cgv,cgv,cgv);
  }
  srotfill[2] = srotfill[1] = srotfill[0] = false;
  srot[2] = srot[1] = srot[0] = 0.0;
  drot[1] = drot[0] = 0.0;
  O3_Math.UNIT_Mtx(rotmtx);

  addMouseListener(this);
  addMouseMotionListener(this);
 }

 public void RecalcRotMtx()
 {
  double sina,cosa,sinb,cosb,rotang;
  boolean gotone = false;

   if (drotfill)
   {
    // Angles are read and reset under the lock, so a drag that arrives meanwhile is kept for the
    // next pass.
    synchronized(drot)
    {
    sina = Math.sin(drot[0]);
    cosa = Math.cos(drot[0]);
    sinb = Math.sin(drot[1]);
    cosb = Math.cos(drot[1]);
    drot[1] = drot[0] = 0.0;
    drotfill=false;
    }
   newmtx[0][0] = cosb;
   newmtx[0][1] = -sina*sinb;
   newmtx[0][2] = cosa*sinb;

   newmtx[1][0] = 0;
   newmtx[1][1] = cosa;
   newmtx[1][2] = sina;

   newmtx[2][0] = -sinb;
   newmtx[2][1] = -sina*cosb;
   newmtx[2][2] = cosa*cosb;

   // The previous orientation is kept in oldmtx so that the product is not read from the matrix it
   // is written into.
   O3_Math.COPY_Mtx_Mtx(oldmtx,rotmtx);
   O3_Math.MULT_Mtx_Mtx(rotmtx,newmtx,oldmtx);

    gotone=true;
   }

   if (srotfill[0])
   {
     synchronized(srot)
     {
     rotang = srot[0]; srot[0]=0.0; srotfill[0]=false;
     }
     // The axis is column 0 of rotmtx, where the model x axis currently points, so the slider
     // turns the cube about its own x axis.
     versore[0] = rotmtx[0][0];
     versore[1] = rotmtx[1][0];
     versore[2] = rotmtx[2][0];
     O3_Math.CONV_VecZ_RotMtx(newmtx,versore,rotang);
     gotone=true;
     O3_Math.COPY_Mtx_Mtx(oldmtx,rotmtx);
     O3_Math.MULT_Mtx_Mtx(rotmtx,newmtx,oldmtx);
   }

   if (srotfill[1])
   {
     synchronized(srot)
     {
     rotang = srot[1]; srot[1]=0.0; srotfill[1]=false;
     }

     versore[0] = rotmtx[0][1];
     versore[1] = rotmtx[1][1];
     versore[2] = rotmtx[2][1];
     O3_Math.CONV_VecZ_RotMtx(newmtx,versore,rotang);
     gotone=true;
     O3_Math.COPY_Mtx_Mtx(oldmtx,rotmtx);
     O3_Math.MULT_Mtx_Mtx(rotmtx,newmtx,oldmtx);
   }

   if (srotfill[2])
   {
     synchronized(srot)
     {
     rotang = srot[2]; srot[2]=0.0; srotfill[2]=false;
     }
     versore[0] = rotmtx[0][2];
     versore[1] = rotmtx[1][2];
     versore[2] = rotmtx[2][2];
     O3_Math.CONV_VecZ_RotMtx(newmtx,versore,rotang);
     gotone=true;
     O3_Math.COPY_Mtx_Mtx(oldmtx,rotmtx);
     O3_Math.MULT_Mtx_Mtx(rotmtx,newmtx,oldmtx);
   }

   // Typed angles are in degrees and replace the whole matrix after any incremental steps; gotone
   // stays unset, so they are not sent back to the dialog that supplied them.
   if (trotfill)
   {
    synchronized(pdialog.rotXYZ)
    {
    versore[0] = O3_Math.toRadians(pdialog.rotXYZ[0]);
    versore[1] = O3_Math.toRadians(pdialog.rotXYZ[1]);
    versore[2] = O3_Math.toRadians(pdialog.rotXYZ[2]);
    trotfill=false;
    }
    O3_Math.CONV_Rot_Mtx(rotmtx,versore);
   }


   if (gotone)
   {
    // If extraction fails, the matrix is rebuilt from the angles it gave, and a marker line is
    // printed.
    if (!O3_Math.CONV_Mtx_Rot(rotmtx,versore))
    {
    O3_Math.CONV_Rot_Mtx(rotmtx,versore);
    System.out.println("***********************************");
    }
    pdialog.NotifyAngles(versore);
   }



 }

 public void ActualizeCube()
 {
  RecalcRotMtx();
  for (int vtx = 0; vtx < nvert; vtx++)
  {
   O3_Math.MULT_Mtx_Vec(actualcube[vtx],rotmtx,cubevert[vtx]);
   O3_Math.MULT_Scl_Vec(actualcube[vtx],uniscale);
  }
 }

 public void mouseClicked(MouseEvent e)
 {
 }

  public void mousePressed(MouseEvent e)
  {
   prevx = e.getX();
   prevy = e.getY();
   e.consume();
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

 public void mouseDragged(MouseEvent e)
 {
  int x = e.getX();
  int y = e.getY();
  synchronized(drot)
  {
  // On a 200 px wide canvas a 100 px vertical drag adds PI/2; vertical motion is scaled by the
  // width and horizontal motion by the height.
  drot[0] += (y-prevy)*Math.PI/getSize().width;
  drot[1] -= (x-prevx)*Math.PI/getSize().height;
  drotfill=true;
  }
  // This only queues a paint; the rotation is applied when paint reaches RecalcRotMtx.
  repaint();
  prevx = x;
  prevy = y;
  e.consume();
 }

 public void mouseMoved(MouseEvent e)
 {
 }

 public void paint(Graphics g)
  {
   int pencol,i,x1,x2,y1,y2;
   Dimension size = getSize();
   int xcentr=size.width >> 1;
   int ycentr=size.height >> 1;
   // For a 200 by 160 canvas the centres are 100 and 80 and uniscale is 40, so unrotated corners
   // sit 40 px from the centre on each axis and the axis ends sit 80 px away.
   uniscale=Math.min(xcentr,ycentr) >> 1;
   ActualizeCube();

   // back edges of the cube first, so that the axes are drawn over them
   for (i=0; i < 12; i++)
   {
    // Screen y grows downward, so model y is subtracted.
    x1 = xcentr + (int)Math.round(actualcube[cubelink[i][0]][0]);
    x2 = xcentr + (int)Math.round(actualcube[cubelink[i][1]][0]);
    y1 = ycentr - (int)Math.round(actualcube[cubelink[i][0]][1]);
    y2 = ycentr - (int)Math.round(actualcube[cubelink[i][1]][1]);
    // Shade comes from the summed z of both ends in units of uniscale: an unrotated edge at z = +1
    // gives 2*3+5 = 11, passes pencol > 8 and is drawn here in grayscale[4]; one at z = -1 gives
    // -1, clamped to 0 and drawn last in black.
    pencol = ((int)Math.round((actualcube[cubelink[i][0]][2] + actualcube[cubelink[i][1]][2])/uniscale*3)) + 5;
    pencol = pencol<0 ? 0 : (pencol>15 ? 15 : pencol);
    if (pencol > 8)
    {
    g.setColor(grayscale[15-pencol]);
    g.drawLine(x1,y1,x2,y2);
    }
   }


   // Red x axis (link 12), then its arrowhead links 15 to 22.
   g.setColor(Color.red);
   x1 = xcentr + (int)Math.round(actualcube[cubelink[12][0]][0]);
   x2 = xcentr + (int)Math.round(actualcube[cubelink[12][1]][0]);
   g.drawLine(x1,ycentr - (int)Math.round(actualcube[cubelink[12][0]][1]),x2,ycentr - (int)Math.round(actualcube[cubelink[12][1]][1]));

   for (i=15; i < 23; i++)
   {
    x1 = xcentr + (int)Math.round(actualcube[cubelink[i][0]][0]);
    x2 = xcentr + (int)Math.round(actualcube[cubelink[i][1]][0]);
    g.drawLine(x1,ycentr - (int)Math.round(actualcube[cubelink[i][0]][1]),x2,ycentr - (int)Math.round(actualcube[cubelink[i][1]][1]));
   }

   g.setColor(Color.green.darker());
   x1 = xcentr + (int)Math.round(actualcube[cubelink[13][0]][0]);
   x2 = xcentr + (int)Math.round(actualcube[cubelink[13][1]][0]);
   g.drawLine(x1,ycentr - (int)Math.round(actualcube[cubelink[13][0]][1]),x2,ycentr - (int)Math.round(actualcube[cubelink[13][1]][1]));

   for (i=23; i < 31; i++)
   {
    x1 = xcentr + (int)Math.round(actualcube[cubelink[i][0]][0]);
    x2 = xcentr + (int)Math.round(actualcube[cubelink[i][1]][0]);
    g.drawLine(x1,ycentr - (int)Math.round(actualcube[cubelink[i][0]][1]),x2,ycentr - (int)Math.round(actualcube[cubelink[i][1]][1]));
   }

   g.setColor(Color.blue);
   x1 = xcentr + (int)Math.round(actualcube[cubelink[14][0]][0]);
   x2 = xcentr + (int)Math.round(actualcube[cubelink[14][1]][0]);
   g.drawLine(x1,ycentr - (int)Math.round(actualcube[cubelink[14][0]][1]),x2,ycentr - (int)Math.round(actualcube[cubelink[14][1]][1]));

   for (i=31; i < 39; i++)
   {
    x1 = xcentr + (int)Math.round(actualcube[cubelink[i][0]][0]);
    x2 = xcentr + (int)Math.round(actualcube[cubelink[i][1]][0]);
    g.drawLine(x1,ycentr - (int)Math.round(actualcube[cubelink[i][0]][1]),x2,ycentr - (int)Math.round(actualcube[cubelink[i][1]][1]));
   }


   // front edges of the cube last
   for (i=0; i < 12; i++)
   {
    x1 = xcentr + (int)Math.round(actualcube[cubelink[i][0]][0]);
    x2 = xcentr + (int)Math.round(actualcube[cubelink[i][1]][0]);
    y1 = ycentr - (int)Math.round(actualcube[cubelink[i][0]][1]);
    y2 = ycentr - (int)Math.round(actualcube[cubelink[i][1]][1]);
    pencol = ((int)Math.round((actualcube[cubelink[i][0]][2] + actualcube[cubelink[i][1]][2])/uniscale*3)) + 5;
    pencol = pencol<0 ? 0 : (pencol>15 ? 15 : pencol);
    // This is the complement of the first pass, so each edge is drawn exactly once.
    if (pencol <= 8)
    {
    g.setColor(grayscale[15-pencol]);
    g.drawLine(x1,y1,x2,y2);
    }
   }
    }
  }
