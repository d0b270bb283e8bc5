/*
 * Shows a map image fetched from a remote source through RAclient and keeps it aligned with the
 * view's pan and zoom. SpecDressUp derives the base zoom and origin Olon/Olat from the range and
 * starts the worker thread. Paint and SpecZoom post a {lon, lat, zoom} request in asyncreq, which
 * run polls, fetches with RetrieveMap and turns into img. The image, its centre and zoom, and
 * dzoom are shared under imgsync.
 */
package cost.lambda;

import cost.util.RAclient;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class O_GISMap extends O_Object implements ImageObserver, Runnable {
 public static final double BASEXMETRIC=0.71225;
 public static final double BASEYMETRIC=40.75;
 /**
  * Converts degrees to radians around a one-degree band centred on lat, giving pixels per degree
  * of latitude there at that zoom.
  */
 public static double CorrectYMetric(int zoom,double lat) {
  return CorrectYMetric(zoom,(lat-0.5)/(180/Math.PI),(lat+0.5)/(180/Math.PI));
 }
 /**
  * Difference of the Mercator function ln(tan φ + sec φ) between two latitudes in radians, scaled
  * by BASEYMETRIC and doubled per zoom step.
  */
 public static double CorrectYMetric(int zoom,double minlat,double maxlat) {
  return BASEYMETRIC*(1<<zoom)*Math.log((Math.tan(maxlat)+1/Math.cos(maxlat))/(Math.tan(minlat)+1/Math.cos(minlat)));
 }

 RAclient rc=null;
 String par_s="1",par_t="1",par_f="png";
 LT_interface par_slti=null; int[] par_sndx=null;
 LT_interface par_tlti=null; int[] par_tndx=null;
 LT_interface par_flti=null; int[] par_fndx=null;
 Thread t=null; double[] asyncreq=null;
 double mlt_x=1.0,mlt_y=1.0;
 int min_x,min_y,max_x,max_y;
 private boolean keepratio=false; double[] z1lat=new double[2],z1lon=new double[2]; int z1zoom=1,z1cenx,z1ceny; double Olon,Olat;

 Object imgsync=new Object(); Image img=null; double ilat,ilon; int izoom,ires_x,ires_y; double alat,alon; int azoom; double dzoom=1.0;

 public int CorrectY(int y) {
  // dlt is how far y lies from the vertical centre of the drawn image; the result pulls y back by
  // 9% of it, so dlt 100 gives y-9.
  int dlt=y-(pos[1]-(int)((CorrectYMetric(izoom,ilat)*(ilat-Olat)+(ires_y>>1))*dzoom)+(ires_y>>1));
  System.out.println("DLT="+dlt);
  return y-(int)(dlt*0.09);
 }

 public void SpecDescription(java.awt.Graphics g,int x,int y,int w,int h) {
 }

 public void Spec2DPaint(Graphics g) {
  int px,py,dx,dy; if (visible) { synchronized (imgsync) {
   if (img!=null) {
    // Scale of the fetched image in the view: os.zoom 5 with izoom two steps above z1zoom gives
    // 5/4 = 1.25.
    dzoom=os.zoom/(1<<(izoom-z1zoom));
    px=pos[0]; py=pos[1];
    dx=(int)((BASEXMETRIC*(1<<izoom)*(ilon-Olon)-(ires_x>>1))*dzoom);
    dy=(int)((CorrectYMetric(izoom,ilat)*(ilat-Olat)+(ires_y>>1))*dzoom);
    g.drawImage(img,px+dx,py-dy,(int)(ires_x*dzoom),(int)(ires_y*dzoom),this);
    // request a new map when the current image no longer covers the visible area
    if (asyncreq==null) { boolean eval=false;
     // The left edge is right of the view or the right edge falls short of it; vertically 4 pixels
     // of slack apply.
     if ((px+dx+os.off_x)>0 || ((px+dx+os.off_x)+((int)(ires_x*dzoom)))<ires_x) eval=true;
     if ((py-dy+os.off_y)>4 || ((py-dy+os.off_y)+((int)(ires_y*dzoom)))<(ires_y-4)) eval=true;
     // Longitude and latitude at the centre of the visible area, found by undoing offset and
     // scale; azoom keeps its last set value.
     if (eval) { alon=Olon+(0-os.off_x-pos[  0]) /dzoom /(BASEXMETRIC*(1<<izoom)) +(ires_x>>1)/(BASEXMETRIC*(1<<izoom));
	  	 alat=Olat+(pos[1]-(ires_y*dzoom-os.off_y))/dzoom /(CorrectYMetric(izoom,ilat)) +(ires_y>>1)/(CorrectYMetric(izoom,ilat));
		 asyncreq=new double[] { alon,alat,(double)(azoom) };
     }
    }
   }
  } }
  return;
 }

 /**
  * Returning true keeps load notices coming; once ALLBITS arrives a repaint is scheduled and false
  * ends them.
  */
 public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height) {
  if ((infoflags&ImageObserver.ALLBITS)==ImageObserver.ALLBITS) os.repaint(os.refspeed);
  else return true;
  return false;
 }

 public O_GISMap() {
  z1lon[0]=-10.0;  z1lon[1]=41.0; z1lat[0]=36.0;  z1lat[1]=59.0;
 }

 public boolean SpecParam(String key,String val) {
	 if (key.equals("SOURCE")) {
		 rc=new RAclient(val);
	 }
	 else if (key.equals("PAR_S")) par_s=val;
	 else if (key.equals("PAR_F")) par_f=val;
	 else if (key.equals("PAR_T")) par_t=val;
	 else if (key.equals("RANGE")) {
		 // Expects "lon0,lon1;lat0,lat1"; a half without a comma is left unchanged, and a bad
		 // number stops parsing with earlier values kept.
		 int k=val.indexOf(';'); if (k>0) { String tmp1=val.substring(0,k),tmp2=val.substring(k+1);
		 try { k=tmp1.indexOf(','); if (k>0) {
				 z1lon[0]=Double.parseDouble(tmp1.substring(0,k)); z1lon[1]=Double.parseDouble(tmp1.substring(k+1));
		 } k=tmp2.indexOf(','); if (k>0) {
				 z1lat[0]=Double.parseDouble(tmp2.substring(0,k)); z1lat[1]=Double.parseDouble(tmp2.substring(k+1));
		 } }
		 catch (Exception ka){}
		 }
	 }
	 else if (key.equals("ASPECT")) { if (val.equals("KEEP")) keepratio=true;
	 return true;
	 }
	 return false;
 }

 public void SpecDressUp() {
  par_slti=(par_sndx=new int[2]).length>0?LBase.g.LTparse(os.lb,par_s,par_sndx):null;
  par_tlti=(par_tndx=new int[2]).length>0?LBase.g.LTparse(os.lb,par_t,par_tndx):null;
  par_flti=(par_fndx=new int[2]).length>0?LBase.g.LTparse(os.lb,par_f,par_fndx):null;
  alon=(z1lon[0]+z1lon[1])/2.0; alat=(z1lat[0]+z1lat[1])/2.0;
  double t1=z1lon[1]-z1lon[0];
  ires_x=(int)(_dim[0].doubleValue());
  ires_y=(int)(_dim[1].doubleValue());
  // Highest zoom from 1 to 14 at which the longitude span fits the width: with the default 51°
  // span and 800 pixels, 0.71225·51·16≈581 fits but ·32≈1162 does not, so z1=4.
  int k,z1; for (k=z1=1; k<15 && (BASEXMETRIC*(1<<k))*t1<ires_x; k++) z1=k;
  // The latitude span gets its own highest fitting zoom, and the lower of the two is used.
  int z2; t1=z1lat[1]-z1lat[0]; for (k=z2=1; k<15 && (CorrectYMetric(k,alat))*t1<ires_y; k++) z2=k;
  z1=Math.min(z1,z2);
  z1zoom=z1; z1cenx=(int)(BASEXMETRIC*(1<<z1)*alon); z1ceny=(int)(CorrectYMetric(z1,alat)*alat);
  // Olon/Olat are the coordinates of the image corner at the base zoom, half the resolution from
  // the centre.
  Olon=alon-(ires_x>>1)/(BASEXMETRIC*(1<<z1));
  Olat=alat-(ires_y>>1)/(CorrectYMetric(z1,alat));
  System.out.println("OLON="+Olon+" @"+(BASEXMETRIC*(1<<z1)));
  azoom=z1zoom;
  (t=new Thread(this)).start();
 }

 public void SpecUpdatePos() {
 }

 public void SpecRecalcBounds() {
 }

 public void SpecZoom() {
  System.out.println("SpecZoom="+os.zoom);
  // Adds one zoom step per halving of os.zoom: 5 becomes 2, then 1, so two steps.
  int z=z1zoom; { for (int k=(int)os.zoom; (k>>=1)!=0; ) {
   z++;
  } }
  if (img==null || azoom!=z) synchronized (imgsync) {
   boolean up= z>azoom?true:false;
   azoom=z;
   dzoom=os.zoom/(1<<(azoom-z1zoom));
   // Only zooming in recentres the request on the current view; otherwise the previous centre is
   // reused.
   if (up && img!=null) {
    alon=Olon+(0-os.off_x-pos[0]) / dzoom / (BASEXMETRIC*(1<<azoom)) + (ires_x>>1) / (BASEXMETRIC*(1<<azoom));
    alat=Olat+(pos[1]-(ires_y*dzoom-os.off_y)) / dzoom / CorrectYMetric(azoom,ilat) + (ires_y>>1) / CorrectYMetric(azoom,ilat);
   }
   asyncreq=new double[] { alon,alat,(double)(azoom) };
  }
  return;
 }

 byte[] RetrieveMap(double lon,double lat,int zoom) {
  if (rc==null) return null;
  Vector vr=rc.RAgetfile(new String[] { "GISMAP","S:"+(par_slti==null?par_s:par_slti.getValueRowCol(par_sndx[0],par_sndx[1])),"T:"+(par_tlti==null?par_t:par_tlti.getValueRowCol(par_tndx[0],par_tndx[1])),"F:"+(par_flti==null?par_f:par_flti.getValueRowCol(par_fndx[0],par_fndx[1])),"C:"+Double.toString(lat)+","+Double.toString(lon),"Z:"+Integer.toString(zoom),"R:"+ires_x+"x"+ires_y
  },null,null);
  if (vr==null) return null;
  // The reply is a Vector of byte chunks joined in order into one array; an empty Vector gives an
  // empty array.
  int i=0,j; for (int k=0; k<vr.size(); k++) i+=((byte[])(vr.elementAt(k))).length;
  byte[] result=new byte[i]; i=0; for (int k=0; k<vr.size(); k++) {
   byte[] tmp=(byte[])(vr.elementAt(k));
   System.arraycopy(tmp,0,result,i,j=tmp.length);
   i+=j;
  }
  return result;
 }

 public void run() { while (true) {
  try { while (asyncreq==null) Thread.sleep(100);
  // The request is read once; if a newer one replaces it during the fetch, the identity check
  // below leaves it for the next round.
  double[] areq=asyncreq; byte[] tmpar=RetrieveMap(areq[0],areq[1],(int)(areq[2]));
  synchronized (imgsync) {
   img=Toolkit.getDefaultToolkit().createImage(tmpar);
   ilon=areq[0]; ilat=areq[1]; izoom=(int)areq[2];
   if (asyncreq==areq) asyncreq=null;
  }
  os.repaint(os.refspeed);
  }
  // A failed fetch is asked again after a pause.
  catch (Exception r1){ try { Thread.sleep(1000); } catch (InterruptedException r2) {} }
 } }

}
