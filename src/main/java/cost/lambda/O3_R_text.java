package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.Vector;

/**
* Class used to describe a text.<br>
* Each character is drawn from the glyph elements (K_O3Fge) of a font.
* The parameters used by an object that displays the text are as
* described below:
* <br><br><ul>
* <li><i>text</i><br>		Text to represent.
* <li><i>font</i><br>		Name of the font to load.
* <li><i>size</i><br>		Size of the characters.
* <li><i>dept</i><br>		Amount of depth characters, if no value is present or	0,
*			then the text will be displayed on a 2D surface.
* <li><i>type</i><br>		Font type.
* <li><i>just</i><br>		Specifies how to justify the text
*			[R&lt;size&gt; | C&lt;size&gt;] (Right, Center; Left otherwise).
* <li><i>TAB</i><br>				Tab displacement (x or x,y).
* </ul>
*/
public class O3_R_text extends O3_R_object {
	// Decodifica dei justify
	static public final int JUST_LEFT   = 0;
	static public final int JUST_RIGHT  = 1;
	static public final int JUST_CENTER = 2;


	static public final int TYPE_BOLD		= 1;
	static public final int TYPE_ITALIC	= 2;

	static public final int CHAR_HTAB = 9;
	static public final int CHAR_VTAB = 11;

	public String o3text, o3font;
	public double o3size, o3dept;
	public String o3type, o3just;
	public double o3stepx, o3stepy;

	public K_O3Ffont o3f;
	public int chind[];
	public double sizeratio;
	public double tstep = .1;
	public int nofjump = 0;

	// Questo è un vettore di elementi grafici da disegnare
	public Vector shapes;

	public int justify;
	public double justsize;


	/**
	* Class constructor.<br>
	* In addition to calling the constructor of the base class
	* the constructor requires the parameters explained below.
	* @param	os	It is the reference to the space 3D.
	* @param	ref It is the label that references the<br>
	*			object and is defined by the identifier provided
	*			in creating object.
	* @param	dx	It is the displacement x for the first point of
	*			the attachment.
	* @param	dy	It is the displacement y for the first point of
	*			the attachment.
	* @param	dz	It is the displacement z for the first point of
	*			the attachment.
	*/
	public O3_R_text(O_3Space os, String ref, double dx,double dy,double dz) {
		super(os, ref, dx, dy, dz);

		shapes = new Vector();

		// NullParams
		justify = JUST_LEFT;
		justsize = 0;
	}


	/**
	* Class constructor.<br>
	* Extract parameters from the field and "translates".
	*/
	public O3_R_text(O_3Space o3s, Record el) {
		super(o3s, el);

		shapes = new Vector();

		// Passo i vari campi all'oggetto
		o3text	= ""; o3font = null; o3size	= Double.NaN;
		o3dept	= Double.NaN; o3just = null; o3type	= null;

		o3stepx = o3stepy = Double.NaN;

		o3f			= o3s.o3fdefault;
		chind		= null;
		sizeratio	= Double.NaN;
		nofjump		= 0;

		// NullParams
		justify = JUST_LEFT;
		justsize = 0;

		// Defaults are set first, so a missing or unreadable field keeps them, and ResolveParams
		// runs even when reading fails.
		try {
			// Estraggo i valori uno alla volta

			o3text = el.fieldValues[8];

			o3font = el.fieldValues[9];

			try {
				o3size = new Double(el.fieldValues[10]).doubleValue();
			} catch(Exception err) { o3size = Double.NaN; }

			try {
				o3dept = new Double(el.fieldValues[11]).doubleValue();
			} catch(Exception err) { o3dept = Double.NaN; }

			o3type = el.fieldValues[12];

			o3just = el.fieldValues[13];

			// TAB is "x" for both steps or "x,y". A part that does not parse, or a null field,
			// becomes NaN, which later means the default step.
			try {
				String str = el.fieldValues[14];

				int sep = str.indexOf(',');
				if(sep < 0) {
					try {
						o3stepx = o3stepy = new Double(str).doubleValue();
					} catch(Exception error) {
						o3stepx = o3stepy = Double.NaN;
					}
				}
				else {
					try {
						o3stepx = new Double(str.substring(0, sep)).doubleValue();
					} catch(Exception error) {
						o3stepx = Double.NaN;
					}

					try {
						o3stepy = new Double(str.substring(sep+1)).doubleValue();
					} catch(Exception error) {
						o3stepy = Double.NaN;
					}
				}

			} catch(Exception err) { o3stepx = Double.NaN; o3stepy = Double.NaN; }

		} catch(Exception err) { err.printStackTrace(); }

		ResolveParams();
	}

	public String[] RecFields() {
		return new String[] { o3text==null?"":o3text, o3font==null?"":o3font, ""+o3size, ""+o3dept,
			o3type==null?"":o3type, o3just==null?"":o3just, o3stepx+","+o3stepy };
	}

  /**
  * Calculates the shape of the text from its characters, its font and the current view.<br>
  */
  public void RecalcShape() {
		shapes.removeAllElements();

  	if(chind == null || o3f == null)
  		return;

		// A trace longer than maxDots points overflows dot; each curve element adds about 1/tstep
		// points.
		final	int maxDots = 1000;

		calcNOD();

		OmegaSpace os = o3s.os;

		double pntx = 0, pnty = 0;

		Polygon	VcuPoli;

		double	p1, p2;
		double	x0, y0, z0, x00, y00, z00;

		p1 = 0; p2 = 0;

		double	dot[][] = new double[maxDots][3];

		boolean start = true;
		double snapX = Double.NaN, snapY = Double.NaN;
		int	pnt = 0;
		int	jump= 0;

		// Vettore temp per disegnare le linee
		int nc = 0, ch[] = new int[chind.length];
		double curDisp;

		// Una passata per ogni tratto di testo separato da un salto (HTAB o VTAB)
		for(int pass=0 ; pass<=nofjump ; pass++) {
			curDisp = 0; nc = 0;
			int jumpChar = 0;

			// estraggo uno alla volta tutti i char da disegnare fino al prossimo salto
			while(jump < chind.length) {
				if(chind[jump] == CHAR_HTAB)			{ jumpChar = CHAR_HTAB; break; }
				else if(chind[jump] == CHAR_VTAB) { jumpChar = CHAR_VTAB; break; }

				ch[nc++] = chind[jump++];
			}

			// applico i parametri di formattazione

			switch(justify) {
				// stot is the run's width. Glyph 256 stands in for characters without a glyph, and
				// a character with neither adds nothing. With justsize 100 and stot 60, centering
				// shifts by 20 and right alignment by 40.
				case JUST_RIGHT:
				case JUST_CENTER:

					double stot = 0;

					// Effettuo un'altra passata per calcolare la larghezza totale
					for(int ci=0 ; ci<nc ; ci++) {
						Vector fgl = o3f.glyph[ch[ci]];

						if(fgl == null) {
							fgl = o3f.glyph[256];

							if(fgl != null) {
								stot += o3f.advance[256]*sizeratio;
							}
						}
						else {
							stot += o3f.advance[ch[ci]]*sizeratio;
						}
					}

					if(justify == JUST_CENTER)		curDisp += (justsize-stot)/2;
					else if(justify == JUST_RIGHT)	curDisp += (justsize-stot);

					break;
			}

			// visualizzo la stringa
			for(int ci=0 ; ci<nc ; ci++) {
				// glifo 256 usato per i caratteri senza glifo
				int gi = ch[ci];
				Vector fgl = o3f.glyph[gi];

				if(fgl == null) {
					gi = 256;
					fgl = o3f.glyph[gi];
				}

				if(fgl != null) {
					pntx = 0; pnty = 0;
					snapX = Double.NaN; snapY = Double.NaN;

					for(int i=0; i<fgl.size(); i++) {
						K_O3Fge fge = (K_O3Fge)fgl.elementAt(i);

						// I metodi 0 e 1 chiudono la traccia corrente
						if(fge.method == 0 || fge.method == 1) {

								// A trace is emitted only when a method 0 or 1 element follows it
								// and it has at least two points. pnt is not reset between glyphs,
								// so points left after a glyph's last element join the next
								// glyph's first trace.
								if(pnt > 1) {
										// Disegno l'attuale parte legata al testo

	    							VcuPoli = new Polygon();
	    							VcuPoli.xpoints = new int[pnt];
	    							VcuPoli.ypoints	= new int[pnt];
	    							VcuPoli.npoints = pnt;

	    							for(int j=0 ; j<pnt ; j++) {
	    								// Rotazione dell'oggetto
	    								x00 = loc[0] +			+dot[j][0] * rotmtx[0][0] +											+dot[j][1] * rotmtx[0][1] + dot[j][2] * rotmtx[0][2];
	    								y00 = loc[1] + dot[j][0] * rotmtx[1][0] +											+dot[j][1] * rotmtx[1][1] + dot[j][2] * rotmtx[1][2];
	    								z00 = loc[2] + dot[j][0] * rotmtx[2][0] +											+dot[j][1] * rotmtx[2][1] + dot[j][2] * rotmtx[2][2];

	    								// Rotazione finale
	    								x0 = x00-os.rotcenter[0];
	    								y0 = y00-os.rotcenter[1];
	    								z0 = z00-os.rotcenter[2];

	    								x00 = os.rotmtx[0][0]*x0 + os.rotmtx[0][1]*y0;
	    								y00 = os.rotmtx[1][0]*x0 + os.rotmtx[1][1]*y0 + os.rotmtx[1][2]*z0;

	    								// Allineamento al pixel calcolato sul primo punto del glifo
	    								if(Double.isNaN(snapX)) {
	    									// Offset that puts the glyph's first projected point
	    									// on a whole pixel: 10.3 gives -0.3. Every later point
	    									// of the glyph, on both faces, shifts by the same
	    									// amount, so its shape survives rounding.
	    									snapX = Math.round((os.rotcenter[0]+x00)*os.zoom)-(os.rotcenter[0]+x00)*os.zoom;
	    									snapY = Math.round((os.rotcenter[1]+y00)*os.zoom)-(os.rotcenter[1]+y00)*os.zoom;
	    								}

	    								VcuPoli.xpoints[j] = (int)Math.round((os.rotcenter[0]+x00)*os.zoom + snapX);
	    								VcuPoli.ypoints[j] = (int)Math.round((os.rotcenter[1]+y00)*os.zoom + snapY);

	    								// Calcolo le dimensioni dell'oggetto
	    								if(start) {
	    									// bound holds min x, min y, max x, max y in pixels,
	    									// seeded by the first projected point.
	    									bound[0] = bound[2] = VcuPoli.xpoints[j];
	    									bound[1] = bound[3] = VcuPoli.ypoints[j];
	    									start = false;
	    								}
	    								else {
	    									if(bound[0]>VcuPoli.xpoints[j])	bound[0] = VcuPoli.xpoints[j];
	    									if(bound[2]<VcuPoli.xpoints[j])	bound[2] = VcuPoli.xpoints[j];
	    									if(bound[1]>VcuPoli.ypoints[j])	bound[1] = VcuPoli.ypoints[j];
	    									if(bound[3]<VcuPoli.ypoints[j])	bound[3] = VcuPoli.ypoints[j];
	    								}

	    							}

	    							shapes.addElement(VcuPoli);


	    							// Se è presente la profondità, allora la disegno
	    							if(Double.isNaN(o3dept) == false) {
	    								Polygon	VprePoli = VcuPoli;

	    								// Calcolo ora il punto in Z

	    								VcuPoli = new Polygon();
	    								VcuPoli.xpoints = new int[pnt];
	    								VcuPoli.ypoints = new int[pnt];
	    								VcuPoli.npoints = pnt;

	    								for(int j=0 ; j<pnt ; j++) {
	    									dot[j][2] += o3dept;

	    									// Rotazione dell'oggetto
	    									x00 = loc[0] +			+dot[j][0] * rotmtx[0][0] +											+dot[j][1] * rotmtx[0][1] + dot[j][2] * rotmtx[0][2];
	    									y00 = loc[1] + dot[j][0] * rotmtx[1][0] +											+dot[j][1] * rotmtx[1][1] + dot[j][2] * rotmtx[1][2];
	    									z00 = loc[2] + dot[j][0] * rotmtx[2][0] +											+dot[j][1] * rotmtx[2][1] + dot[j][2] * rotmtx[2][2];

	    									// Rotazione finale
 	    									x0 = x00-os.rotcenter[0];
 	    									y0 = y00-os.rotcenter[1];
 	    									z0 = z00-os.rotcenter[2];

 	    									x00 = os.rotmtx[0][0]*x0 + os.rotmtx[0][1]*y0;
 	    									y00 = os.rotmtx[1][0]*x0 + os.rotmtx[1][1]*y0 + os.rotmtx[1][2]*z0;

 	    									VcuPoli.xpoints[j] = (int)Math.round((os.rotcenter[0]+x00)*os.zoom + snapX);
 	    									VcuPoli.ypoints[j] = (int)Math.round((os.rotcenter[1]+y00)*os.zoom + snapY);
	    								}

    	    						// Calcolo le dimensioni dell'oggetto
    	    						for(int j=0; j<pnt; j++) {
    		    						if(start) {
    		    							bound[0] = bound[2] = VcuPoli.xpoints[j];
    		    							bound[1] = bound[3] = VcuPoli.ypoints[j];
    		    							start = false;
    		    						}
    		    					else {
    		    						if(bound[0]>VcuPoli.xpoints[j])	bound[0] = VcuPoli.xpoints[j];
    		    						if(bound[2]<VcuPoli.xpoints[j])	bound[2] = VcuPoli.xpoints[j];
    		    						if(bound[1]>VcuPoli.ypoints[j])	bound[1] = VcuPoli.ypoints[j];
    		    						if(bound[3]<VcuPoli.ypoints[j])	bound[3] = VcuPoli.ypoints[j];
    		    					}
    	    						}

	    								Polygon linePar = null;

										// Disegno le varie linee connesse

			    						Polygon linePol = VprePoli;

										for(int j=0; j<pnt; j++) {
											linePar = new Polygon();
											linePar.xpoints = new int[2];
											linePar.ypoints = new int[2];
											linePar.npoints = 2;

											linePar.xpoints[0] = linePol.xpoints[j];
											linePar.ypoints[0] = linePol.ypoints[j];

											linePar.xpoints[1] = VcuPoli.xpoints[j];
											linePar.ypoints[1] = VcuPoli.ypoints[j];

											shapes.addElement(linePar);
										}

    	    						shapes.addElement(VcuPoli);
									}
								}

								pnt = 0;
						}

						// After the flush above, method 1 starts a new trace at its point. Method
						// 2 extends the trace with a straight segment, method 3 adds a
						// quadratic arc from (pntx, pnty) and method 4 a cubic one. Method 0
						// only closes the trace.
						switch(fge.method) {
							case 1:
							case 2:
								pntx = fge.pnt[0];
								pnty = fge.pnt[1];

								dot[pnt][0] = p1 + curDisp + (pntx)*sizeratio;
								dot[pnt][1] = p2 + (pnty)*sizeratio;
								dot[pnt][2] = 0;

								pnt++;
								break;

							case 3:
							case 4:
								for(double t=tstep ; t<1 ; t+=tstep) {
									if(fge.method == 3) {
										// Curva quadratica: punto di controllo pnt[0..1], punto finale pnt[2..3]
										dot[pnt][0] = p1 + curDisp + (pntx*B2(t, 0) + fge.pnt[0]*B2(t, 1) + fge.pnt[2]*B2(t, 2))*sizeratio;
										dot[pnt][1] = p2 + (pnty*B2(t, 0) + fge.pnt[1]*B2(t, 1) + fge.pnt[3]*B2(t, 2))*sizeratio;
									} else {
										// Curva cubica: punti di controllo pnt[0..1] e pnt[2..3], punto finale pnt[4..5]
										double u = 1-t;
										dot[pnt][0] = p1 + curDisp + (pntx*u*u*u + 3*t*u*(fge.pnt[0]*u + fge.pnt[2]*t) + fge.pnt[4]*t*t*t)*sizeratio;
										dot[pnt][1] = p2 + (pnty*u*u*u + 3*t*u*(fge.pnt[1]*u + fge.pnt[3]*t) + fge.pnt[5]*t*t*t)*sizeratio;
									}
									dot[pnt][2] = 0;

									pnt++;
								}

								// Do the last: pnt[2..3], or pnt[4..5] for the cubic
								pntx = fge.pnt[2*fge.method-4];
								pnty = fge.pnt[2*fge.method-3];

								dot[pnt][0] = p1 + curDisp + pntx*sizeratio;
								dot[pnt][1] = p2 + pnty*sizeratio;
								dot[pnt][2] = 0;

								pnt++;
								break;
						}
					}

					// Aggiorno il displacement
					curDisp += o3f.advance[gi]*sizeratio;
				}
			}

			if(jumpChar == 0) break;

			// salto il carattere di tabulazione
			jump++;

			// Tab steps are not scaled by sizeratio. HTAB adds o3stepx (40 if unset) and
			// accumulates. VTAB lowers y by o3stepy (30 if unset) and returns to the left margin.
			if(jumpChar == CHAR_HTAB)			{ p1 += (Double.isNaN(o3stepx))?40:o3stepx; }
			if(jumpChar == CHAR_VTAB)			{ p2 -= (Double.isNaN(o3stepy))?30:o3stepy; p1 = 0; }

		}

		bound[0] -= OmegaSpace.tolleranza; bound[1] -= OmegaSpace.tolleranza;
		bound[2] += OmegaSpace.tolleranza; bound[3] += OmegaSpace.tolleranza;
  }

  /**
  * The method is disabled.
  */
  public void InheritSelection(O3_R_object refObj) {
  }

	/**
	* Draws the object on the graphical context.
	* @param	g	Contex grafico su cui disegnare l'oggetto.
	* @param	selcolor	Colore di selezione.
	*/
	public void Paint(Graphics g, Color selcolor) {
		g.setColor(color);
		// Antialiasing is turned on for these polylines and set off afterwards, and failures to
		// set the hint are ignored.
		if(OmegaSpace.isGr2D) try { ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); } catch(Throwable t) {};

		for(int i=0; i<shapes.size(); i++) {
			Polygon poly = (Polygon)shapes.elementAt(i);
			o3s.DrawPolyline(g, ltype, poly.xpoints, poly.ypoints, poly.npoints);

    }

		if(OmegaSpace.isGr2D) try { ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF); } catch(Throwable t) {};
	}

  public String InsideDescription(int i1, int i2) { return null; }
  public void Select(int i1, int i2, boolean[] i3) { }

	private void ResolveParams() {
		// Decodifico i parametri di justify e font
		int ind;

		// Passo 0: decodifico i CHAR_HTAB
		chind = new int[o3text.length()];

		for(ind=0 ; ind<chind.length; ind++) {
			chind[ind] = (int)o3text.charAt(ind);

			if(chind[ind] == CHAR_HTAB || chind[ind] == CHAR_VTAB) nofjump++;
		}

		// Ricerco il font necessario
		if(o3font != null && o3font.trim().length() > 0) {
			 LBase lb = o3s.os.lb;
			o3f = lb.g.LoadO3F(o3font);

			if(o3f == null)
				o3f = o3s.o3fdefault;
		}

		//! Calculates the size ratio
		if(o3f != null)
			sizeratio = o3size/o3f.fontSize;

		//! Fixes some caratheristics
		if(Double.isNaN(sizeratio))	sizeratio = 1;
		// Depth 0 becomes NaN, so the text is drawn flat. sizeratio, e.g. size 24 on a 12-point
		// font giving 2, falls back to 1 when the size is missing.
		if(o3dept == 0) o3dept = Double.NaN;

		// Decodifico le informazioni legate al justify
  	if(o3just != null && o3just.length() > 0) {
  		// The first letter selects right or center alignment, and the rest is the width. "R" alone
  		// or a bad number gives width 0, and any other letter keeps left alignment.
  		if(o3just.charAt(0) == 'R') { // Additional value for justify
  			justify = JUST_RIGHT;
    		try { justsize = new Double(o3just.substring(1)).doubleValue(); } catch(Exception err) { justsize = Double.NaN; }
    	}
    	else if(o3just.charAt(0) == 'C') {
    		justify = JUST_CENTER;
    		try { justsize = new Double(o3just.substring(1)).doubleValue(); } catch(Exception err) { justsize = Double.NaN; }
    	}

    	if(Double.isNaN(justsize)) justsize = 0;
    }
	}

  /**
   * tstep = 1/ceil(sqrt(zoom*o3size/8 + 0.1)); zoom 1 and size 32 give 1/3. With a NaN size,
   * Math.round returns 0 and tstep becomes infinite, so curves then add only their end point.
   */
  private void calcNOD() {
  	// Aggiusta il passo di campionamento delle curve
  	tstep = 1.0/Math.round(Math.ceil(Math.sqrt(o3s.os.zoom*o3size/8 + .1)));
  }

  /**
   * Degree-2 Bernstein weights; at t = 0.5 they are 0.25, 0.5, 0.25.
   */
  private double B2(double t, int i) {
		switch(i) {
			case 0: return (1-t)*(1-t);
			case 1: return (2*t*(1-t));
			case 2: return (t*t);
			default: return Double.NaN;
		}
	}
}
