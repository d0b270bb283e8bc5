/*
 * Draws tab-separated text at a 3D point. The record supplies the text, a font spec, a
 * justification code and word and line steps, and ResolveParams turns them into tabtext, font,
 * justify and justsize before painting. Paint projects loc to the screen once and lays each line's
 * words out on a grid from there.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class O3_R_label extends O3_R_object {

	public static final int JUST_LEFT = 0;
	public static final int JUST_RIGHT = 1;
	public static final int JUST_CENTER = 2;

	public String o3text;
	/**
	 * One String[] of words per line; null until ResolveParams fills it, and Paint iterates it.
	 */
	Vector tabtext = null;
	public String o3font;
	public String o3just;
	public double o3stepx, o3stepy;	/* passo tra una parola e l'altra a seconda del terminatore */

	public Font font;
	public double sizeratio;
	public double tstep = 0.1;
	public int nofjump = 0;

	public static final int CHAR_HTAB = 9;
	public static final int CHAR_VTAB = 11;

	public Vector shapes = new Vector();
	public int justify = JUST_LEFT;
	public double justsize = 0;

	public O3_R_label(O_3Space p_o3s, String p_path, double x1, double y1, double z1)
	{ super(p_o3s, p_path, x1, y1, z1); }

	public O3_R_label(O_3Space p_o3s, Record p_R)
	{
		super(p_o3s, p_R);
		o3text = ""; o3font = null; o3just = null; o3stepx = Double.NaN; o3stepy = Double.NaN;
		font = font = p_o3s.os.lw.font; sizeratio = Double.NaN; nofjump = 0;
		try {
			o3text = p_R.fieldValues[8];
			o3font = p_R.fieldValues[9];
			o3just = p_R.fieldValues[10];
			try {
				// Field 11 is either "x,y" for separate word and line steps or one number used for
				// both; an unparseable part becomes NaN and Paint then falls back to 40 and 30.
				String a = p_R.fieldValues[11];
				int j = a.indexOf(',');
				if (j >= 0) {
					try { o3stepx = Double.valueOf(a.substring(0, j)).doubleValue(); }
					catch (Exception e) { o3stepx = Double.NaN; }
					try { o3stepy = Double.valueOf(a.substring(j + 1, a.length())).doubleValue(); }
					catch (Exception e) { o3stepy = Double.NaN; }
				}
				else o3stepx = o3stepy = Double.valueOf(a).doubleValue();
			} catch (Exception e2) { o3stepx = Double.NaN; o3stepy = Double.NaN; }
		} catch (Exception ex) { ex.printStackTrace(); }
		ResolveParams();
	}

	/* public: */
	public void RecalcShape()
	{
		// A tiny square of half-side tolleranza, independent of the text.
		bound[0] = -OmegaSpace.tolleranza;
		bound[1] = -OmegaSpace.tolleranza;
		bound[2] = OmegaSpace.tolleranza;
		bound[3] = OmegaSpace.tolleranza;
	}

	/* public: */
	public void InheritSelection(O3_R_object pR) { }

	/* public: */
	public void Paint(Graphics g, Color clr)
	{
		g.setColor(color);
		g.setFont(font);
		String [ ] sss;
		double x1 = loc[0] - o3s.os.rotcenter[0];
		double y1 = loc[1] - o3s.os.rotcenter[1];
		double z1 = loc[2] - o3s.os.rotcenter[2];
		double xr = o3s.os.rotmtx[0][0] * x1 + o3s.os.rotmtx[0][1] * y1;
		double yr = o3s.os.rotmtx[1][0] * x1 + o3s.os.rotmtx[1][1] * y1 + o3s.os.rotmtx[1][2] * z1;
		FontMetrics pf = g.getFontMetrics();
		for (int i = 0; i < tabtext.size(); i++) {
			sss = (String [ ]) tabtext.elementAt(i);
			double xx = 0;
			for (int j = 0; j < sss.length; j++) {
				double jfos = 0;
				if (justify != JUST_LEFT) {
					// For R the word's right edge lands justsize pixels past its column start;
					// e.g. justsize 100 and a 30-pixel word give offset 70, or 35 when centred.
					jfos = justsize - pf.stringWidth(sss[j]);
					if (justify == JUST_CENTER)
						jfos /= 2;
				}
				// The word step xx is added after the zoom factor, so it is in pixels, while yr is
				// added before it, so the line step scales with zoom.
				g.drawString(sss[j], (int)Math.round(jfos + xx + (o3s.os.rotcenter[0] + xr) * o3s.os.zoom), (int)Math.round((o3s.os.rotcenter[1] + yr) * o3s.os.zoom));
				xx += Double.isNaN(o3stepx) ? 40 : o3stepx;
			}
			yr += Double.isNaN(o3stepy) ? 30 : o3stepy;
		}
	}

	/* public: */
	public String InsideDescription(int x, int y) { return null; }

	/* public: */
	public void Select(int x, int y, boolean[ ] sso) { }

	/* private: organizza la stampa del testo */
	private void ResolveParams()
	{
		tabtext = new Vector();
		String o3t = o3text;
		while (o3t != null) {
			String line;
			int x = o3t.indexOf((char)CHAR_VTAB);
			// Each vertical tab ends a line; empty text still yields one line with no words.
			if (x >= 0) { line = o3t.substring(0, x); o3t = o3t.substring(x + 1); }
			else { line = o3t; o3t = null; }
			// StringTokenizer drops empty tokens, so a run of tabs acts as one separator.
			StringTokenizer ln = new StringTokenizer(line, "\t");
			String[ ] ss = new String[ln.countTokens( )];
			for (int i = 0; i < ss.length; i++)
				ss[i] = ln.nextToken( );
			tabtext.addElement(ss);
		}
		StringTokenizer ss = new StringTokenizer(o3text, "\t");
        try {
            // Entry 0 is the font name, 2 the style and 1 the size; any failure, including a null
            // o3font, keeps the default font.
            if (o3font.trim( ).length( ) > 0) {
					String[ ] sss  = LBase.GetStrings(o3font);
					font = new Font(sss[0], Integer.parseInt(sss[2]), Integer.parseInt(sss[1]));
				}
        }
        catch (Exception e) { }
		// Only a leading R or C changes justify; the rest is the width, and a missing or
		// unparseable number gives 0.
		if (o3just != null && o3just.length( ) > 0) {
			if (o3just.charAt(0) == 'R') {
				justify = JUST_RIGHT;
				try { justsize = Double.valueOf(o3just.substring(1)).doubleValue( ); }
				catch (Exception e) { justsize = Double.NaN; }
			}
			else if (o3just.charAt(0) == 'C') {
				justify = JUST_CENTER;
				try { justsize = Double.valueOf(o3just.substring(1)).doubleValue( ); }
				catch (Exception e) { justsize = Double.NaN; }
			}
			if (Double.isNaN(justsize)) justsize = 0;
		}
	}
}
