/*
 * Draws one table-like cell as an AWT component and turns its raw string value into display text,
 * chosen by a control type: plain or reformatted string, enumeration, bit flags, substitution,
 * image, date, time or UTC timestamp. paint() syncs the size and font, then xypaint() computes the
 * display text, background, borders and disabled hatching; callers can also call xypaint() at any
 * offset to draw the cell inside another component. Style settings live in one-element arrays so
 * inherit() can share them by reference among many cells. When editable, date and timestamp
 * rendering records the pixel span of each field; mouse handlers hit-test those spans, pop up
 * value menus, and actionPerformed() writes the chosen part back into the value.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts as its own mouse, mouse-motion, popup-action and blink-thread handler, so one object
 * carries display, editing and timing state.
 */
public class Cella
	extends Component
	implements MouseListener, MouseMotionListener, ActionListener, Runnable
{
	/**
	 * Declared as a constant; nothing in this class reads it.
	 */
	public static final boolean FAST_BLINK = true;

	// definizioni di Tipo del CONTROLLO della cella
	public static final int CTRL_STRING	= 0;
	public static final int CTRL_INT		= 1;
	public static final int CTRL_REAL	= 2;
	public static final int CTRL_DATE	= 3;
	public static final int CTRL_TIME	= 4;
	public static final int CTRL_ENUM	= 5;
	public static final int CTRL_IMAGE	= 6;
	public static final int CTRL_FLAG	= 7;
	public static final int CTRL_PROGR	= 8;
	public static final int CTRL_SUBST	= 9;
	public static final int CTRL_TSUTC	= 10;

	// parametro di BORDO
	public static final int BORD_TOP		= 1;
	/**
	 * Border bits are meant to be OR-ed: for example BORD_TOP | BORD_BOTT = 3 draws only the top
	 * and bottom lines.
	 */
	public static final int BORD_BOTT	= 2;
	public static final int BORD_LEFT	= 4;
	public static final int BORD_RIGHT	= 8;

	// parametri di ALLINEAMENTO
	public static final int HALIGN_LEFT		= 1;
	/**
	 * Horizontal and vertical alignment bits share one align value and do not overlap, so
	 * HALIGN_LEFT | VALIGN_TOP = 9 selects both at once.
	 */
	public static final int HALIGN_RIGHT	= 2;
	/**
	 * HALIGN_CTRL lets xypaint pick the horizontal alignment from the control type instead of a
	 * fixed side.
	 */
	public static final int HALIGN_CTRL		= 4;

	/**
	 * With neither VALIGN bit set, text and images are centred vertically.
	 */
	public static final int VALIGN_TOP		= 8;
	public static final int VALIGN_BOTT	= 16;

	/**
	 * Joins the names of the set bits when a CTRL_FLAG value is shown.
	 */
	public static final String FLAG_SEPARATOR = ",";

	LBase lb = null;
	public CellListener cl = null;
	Thread t = null;
	/**
	 * Blink repeat count and sleep interval in milliseconds, handed from Blink() to run().
	 */
	int times, inter;

	/**
	 * The raw stored value; date, time and timestamp handling read it at fixed character
	 * positions.
	 */
	public String value = "";
	public boolean enabled = true;
	public boolean editable = false;
	public boolean selected = false;
	public boolean shiftsel = false;
	/**
	 * Set by SetupImages: true when the value is an index into an image list, false when one image
	 * is loaded from the value itself.
	 */
	public boolean enumimgs = false;
	/**
	 * Holds boolean[] holders; if the first element of any of them is true, xypaint draws the cell
	 * with the selected look.
	 */
	public Vector inhsele = new Vector();

	/**
	 * The style fields below are one-element arrays so that inherit() can share the array itself;
	 * a write to ctrl[0] through any sharing cell is then seen by all of them.
	 */
	public int[] ctrl = new int[1];
	public String[] ctrlspec = new String[1];
	public Color[] color = new Color[3]; // 0=backgr 1=foregr 2=bord
	/**
	 * Only element 0 is read; when present it replaces the background as the base for the darker
	 * selected fill and the border colour.
	 */
	public Color[] selcolor = null;
	public int[] expcolor = null;

	/**
	 * paint() overwrites these from the component size; xypaint() uses them as the drawing and
	 * clipping area.
	 */
	public int[] width = new int[1];
	public int[] height = new int[1];
	/**
	 * Zero means the 3D frame given by bord3d and bordim; otherwise a mask of BORD_ bits for flat
	 * lines in color[2].
	 */
	public int[] border = new int[1];
	public int[] bordim = new int[1];
	public boolean[] bord3d = new boolean[1];
	public int[] align = new int[1];

	public Image[] imgs = null;
	public Image[] selimgs = null;
	/**
	 * Lazily filled by SetupStrings from ctrlspec[0] when first needed for CTRL_ENUM or CTRL_FLAG.
	 */
	public String[][] enumstr = new String[1][];
	/**
	 * Lazily filled by SetupSubstStrings, mapping raw values to display text for CTRL_SUBST.
	 */
	public Hashtable[] subststr = new Hashtable[1];
	public Font font = null;

	/**
	 * When fadestep is non-zero, xypaint adds fadealt's three values to the background's red,
	 * green and blue.
	 */
	public int fadestep = 0;
	public int[] fadelta = new int[3];
	public int[] fadealt = new int[3];
	/**
	 * Substrings removed from CTRL_STRING display text, each at its first occurrence only.
	 */
	public String[] stripoff = null;

	/**
	 * Editable date and timestamp fields as int[3] holders {start pixel, end pixel, pattern
	 * letter}, measured from the start of the text; rebuilt on each xypaint.
	 */
	Vector placelist = null;
	/**
	 * The placelist entry under the mouse, compared by identity in mouseMoved.
	 */
	int[] placeover = null;
	/**
	 * Display text computed during the last xypaint.
	 */
	String xvalue = null;
	/**
	 * Offsets of the drawn text or image inside the cell from the last xypaint; the mouse handlers
	 * subtract x_offset to map a click onto placelist spans.
	 */
	int x_offset = 0, y_offset = 0;
	/**
	 * Replaces each {start,end} placeholder in Format with Value.substring(start, end) and keeps
	 * the literal text around it, then strips each Strip entry once. For example, Value "ABCDEFG"
	 * and Format "{0,3}-{3,5}" give "ABC-DE". A placeholder without a comma, or with bad numbers
	 * or bounds, becomes empty. An empty or null Format leaves Value as it is.
	 */
	public static String GetReformatString(String Value, String Format, String[] Strip)
	{
		int i, s, e, i1, i2;
		String b, s1, s2;
		if (Format != null && Format.length() > 0)
		{
			try {
				b = Format;
				// Each pass removes one brace pair, so the loop ends once no '{' is followed by a
				// '}'.
				while ((s = b.indexOf('{')) >= 0 && (e = b.indexOf('}', s)) >= 0)
				{
					s1 = b.substring(s + 1, e);
					s2 = ""; i2 = s1.indexOf(',');
					if (i2 >= 0)
					{
						try {
							i1 = Integer.parseInt(s1.substring(0, i2));
							i2 = Integer.parseInt(s1.substring(i2 + 1));
							// A failing parse or substring leaves s2 empty, so that placeholder
							// disappears instead of aborting the whole format.
							s2 = Value.substring(i1, i2);
						} catch (Exception e2) { }
					}
					b = b.substring(0, s) + s2 + b.substring(e + 1);
				}
				Value = b;
			} catch (Exception e2) { }
		}
		if (Strip != null)
		{
			for (i = 0; i < Strip.length; i++)
			{
				if (Strip[i] != null)
				{
					// Only the first occurrence of each strip string is removed.
					i2 = Value.indexOf(Strip[i]);
					if (i2 >= 0) Value = Value.substring(0, i2) + Value.substring(i2 + Strip[i].length());
				}
			}
		}
		return Value;
	}
	/**
	 * Reads fixed positions from the layout shown: year 0-3, month 5-6, day 8-9, hour 11-12,
	 * minute 14-15, second 17-18, fraction 20-22. Time parts are optional and taken by length, so
	 * a value of 10 characters gives midnight. The fields are handed to the deprecated Date
	 * constructor, which reads them in the default time zone.
	 */
	public static Date ParseTSUTC2UTC(String TSUTC) // 2018/10/01 22:49:18.123
	{
		int y = Integer.parseInt(TSUTC.substring(0, 4)) - 1900; // Anno
		int m = Integer.parseInt(TSUTC.substring(5, 7)) - 1; // Mese
		int d = Integer.parseInt(TSUTC.substring(8, 10)); // G Mese
		int ho = 0, mi = 0, se = 0, ms = 0;
		if (TSUTC.length() >= 13)
		{
			ho = Integer.parseInt(TSUTC.substring(11, 13));
			if (TSUTC.length() >= 16)
			{
				mi = Integer.parseInt(TSUTC.substring(14, 16));
				if (TSUTC.length() >= 19)
				{
					se = Integer.parseInt(TSUTC.substring(17, 19));
					if (TSUTC.length() >= 21)
					{
						// Each fraction digit is weighted separately, so ".12" gives 100 + 20 =
						// 120 ms and ".1" gives 100 ms.
						ms = Integer.parseInt(TSUTC.substring(20, 21)) * 100;
						if (TSUTC.length() >= 22)
						{
							ms += Integer.parseInt(TSUTC.substring(21, 22)) * 10;
							if (TSUTC.length() >= 23)
								ms += Integer.parseInt(TSUTC.substring(22, 23));
						}
					}
				}
			}
		}
		Date out = new Date(y, m, d, ho, mi, se);
		out.setTime(out.getTime() + ms);
		return out;
	}
	/**
	 * Same field layout as ParseTSUTC2UTC, but Date.UTC reads the fields as UTC, so the resulting
	 * instant shows local fields through the Date getters.
	 */
	public static Date ParseTSUTC2Local(String TSUTC) // 2018/10/01 22:49:18.123
	{
		int y = Integer.parseInt(TSUTC.substring(0, 4)) - 1900; // Anno
		int m = Integer.parseInt(TSUTC.substring(5, 7)) - 1; // Mese
		int d = Integer.parseInt(TSUTC.substring(8, 10)); // G Mese
		int ho = 0, mi = 0, se = 0, ms = 0;
		if (TSUTC.length() >= 13)
		{
			ho = Integer.parseInt(TSUTC.substring(11, 13));
			if (TSUTC.length() >= 16)
			{
				mi = Integer.parseInt(TSUTC.substring(14, 16));
				if (TSUTC.length() >= 19)
				{
					se = Integer.parseInt(TSUTC.substring(17, 19));
					if (TSUTC.length() >= 21)
					{
						ms = Integer.parseInt(TSUTC.substring(20, 21)) * 100;
						if (TSUTC.length() >= 22)
						{
							ms += Integer.parseInt(TSUTC.substring(21, 22)) * 10;
							if (TSUTC.length() >= 23)
								ms += Integer.parseInt(TSUTC.substring(22, 23));
						}
					}
				}
			}
		}
		return new Date(Date.UTC(y, m, d, ho, mi, se) + ms);
	}
	/**
	 * Writes the Date's default-time-zone fields in the same layout, zero-padded, with a
	 * three-digit millisecond part taken from getTime() modulo 1000.
	 */
	public static String FormatUTC2TSUTC(Date InDate)
	{
		String out, ms;
		out = Integer.toString(1900 + InDate.getYear()) + "/" +
			(InDate.getMonth() < 9 ? "0" : "") + Integer.toString(InDate.getMonth() + 1) + "/" +
			(InDate.getDate() < 10 ? "0" : "") + Integer.toString(InDate.getDate()) + " ";
		out += (InDate.getHours() < 10 ? "0" : "") + Integer.toString(InDate.getHours()) + ":" +
			(InDate.getMinutes() < 10 ? "0" : "") + Integer.toString(InDate.getMinutes()) + ":" +
			(InDate.getSeconds() < 10 ? "0" : "") + Integer.toString(InDate.getSeconds());
		ms = Long.toString(InDate.getTime() % 1000l);
		while (ms.length() < 3) ms = "0" + ms;
		out += "." + ms;
		return out;
	}
	/**
	 * Shifts the passed Date itself by its time-zone offset, then writes the shifted fields; this
	 * is the inverse of ParseTSUTC2Local. The caller's Date is changed.
	 */
	public static String FormatLocal2TSUTC(Date InDate)
	{
		String out, ms;
		// getTimezoneOffset() is in minutes and positive west of UTC, so adding it to the local
		// minutes yields UTC fields.
		InDate.setMinutes(InDate.getMinutes() + InDate.getTimezoneOffset());
		out = Integer.toString(1900 + InDate.getYear()) + "/" +
			(InDate.getMonth() < 9 ? "0" : "") + Integer.toString(InDate.getMonth() + 1) + "/" +
			(InDate.getDate() < 10 ? "0" : "") + Integer.toString(InDate.getDate()) + " ";
		out += (InDate.getHours() < 10 ? "0" : "") + Integer.toString(InDate.getHours()) + ":" +
			(InDate.getMinutes() < 10 ? "0" : "") + Integer.toString(InDate.getMinutes()) + ":" +
			(InDate.getSeconds() < 10 ? "0" : "") + Integer.toString(InDate.getSeconds());
		ms = Long.toString(InDate.getTime() % 1000l);
		while (ms.length() < 3) ms = "0" + ms;
		out += "." + ms;
		return out;
	}

	/**
	costruttore mediante attacco al suo intestatario
	*/
	public Cella(LBase lb, CellListener cl)
	{
		// Defaults: plain string, 50 by 16 pixels, a one-pixel 3D frame, and alignment chosen by
		// control type.
		this.lb = lb;
		this.cl = cl;
		ctrl[0] = CTRL_STRING;
		ctrlspec[0] = "";
		width[0] = 50;
		height[0] = 16;
		bord3d[0] = true;
		border[0] = 0;
		bordim[0] = 1;
		align[0] = HALIGN_CTRL;
		stripoff = null;
	}
	/**
	 * Replaces the listener; when it is null, repaints go to this component directly instead of
	 * through the listener's RepaintMe.
	 */
	public void setListener(CellListener cl)
	{
		this.cl = cl;
	}

	/**
	definizione del RIFERIMENTO al contenuto.
	@param value valore della cella
	*/
	public void setValue(String value)
	{
		// Unlike setText, this does not repaint.
		this.value = value;
	}
	public String getValue()
	{
		return value;
	}
	public void setText(String value)
	{
		this.value = value;
		repaint();
	}
	public String getText()
	{
		return value;
	}
	/**
	 * Gives the same text xypaint would show, built without font metrics so no placelist spans are
	 * recorded. For CTRL_ENUM an index out of range or not a number leaves the raw value. For
	 * CTRL_FLAG, bit i of the number selects enumstr[0][i]: value "5" with names {A,B,C} gives
	 * "A,C", and no set bit gives "". CTRL_SUBST falls back to the raw value when there is no
	 * mapping. CTRL_INT, CTRL_REAL, CTRL_IMAGE and CTRL_PROGR return the value unchanged.
	 */
	public String getReplacedText()
	{
		String t = value;
		int i;
		long s, p;
		if (ctrl[0] == CTRL_ENUM)
		{
			if (enumstr[0] == null) SetupStrings();
			i = -1;
			try { i = Integer.parseInt(t); } catch (Exception e0) { }
			// An out-of-range index keeps t as the raw value.
			if (i >= enumstr[0].length || i < 0) ;
			else t = enumstr[0][i];
		}
		else if (ctrl[0] == CTRL_FLAG)
		{
			if (enumstr[0] == null) SetupStrings();
			s = 0l; t = null;
			try { s = Long.parseLong(value); } catch (Exception e0) { }
			for (i = 0; i < enumstr[0].length; i++)
			{
				p = 1l << i;
				if ((s & p) == p)
				{
					if (t == null) t = enumstr[0][i];
					else t += FLAG_SEPARATOR + enumstr[0][i];
				}
			}
			if (t == null) t = "";
		}
		else if (ctrl[0] == CTRL_SUBST)
		{
			if (subststr[0] == null) SetupSubstStrings();
			t = (String) subststr[0].get(t);
			if (t == null) t = value;
		}
		else if (ctrl[0] == CTRL_DATE) t = getDateString(null);
		else if (ctrl[0] == CTRL_TIME) t = getTimeString(null);
		else if (ctrl[0] == CTRL_TSUTC) t = getTStampString(null);
		else if (ctrl[0] == CTRL_STRING) t = GetReformatString(value, ctrlspec[0], stripoff);
		return t;
	}

	/**
	definizione dell'ABILITAZIONE della cella
	*/
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		repaint();
	}

	/**
	la cella diventa modificabile tramite il mouse
	*/
	public void setEditable(boolean editable)
	{
		// The cell adds or removes itself as its own mouse listener, so the popup editing below
		// only receives events while editable.
		this.editable = editable;
		if (editable)
		{
			addMouseListener(this);
			addMouseMotionListener(this);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else
		{
			removeMouseListener(this);
			removeMouseMotionListener(this);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		repaint();
	}

	/**
	definizione del FONT della cella.
	@param Font font da utilizzare
	*/
	public void setFont(Font Font)
	{
		// Keeping the font in a field lets paint() apply it explicitly to the Graphics it is
		// given.
		super.setFont(Font);
		font = Font;
	}
	/**
	set type according to the column type
	*/
	public void setupCTRL(LColType type)
	{
		if (type == null) return;
		switch (type.basetype)
		{
			case 1:
			case 3: ctrl[0] = CTRL_INT; break;
			case 2:
				switch (type.spectype)
				{
					case 210:
					{
						ctrl[0] = CTRL_ENUM;
						// Enum names are joined with ';' because SetupStrings later splits
						// ctrlspec[0] on that character.
						String[] Value = (String[]) type.data;
						ctrlspec[0] = "";
						for (int i = 0; i < Value.length; i++)
						{
							ctrlspec[0] += Value[i];
							if (i < Value.length - 1) ctrlspec[0] += ';';
						}
					}
					break;
					// These patterns use the '#' field letters read by getDateString and
					// getTimeString.
					case 220: ctrl[0] = CTRL_DATE; ctrlspec[0] = "#d/#m/#Y"; break;
					case 230: ctrl[0] = CTRL_TIME; ctrlspec[0] = "#H:#m:#s.#d"; break;
					case 231: ctrl[0] = CTRL_TIME; ctrlspec[0] = "#H:#m:#s.#D"; break;
					default: ctrl[0] = CTRL_INT; break;
				}
				break;
			case 4: ctrl[0] = CTRL_REAL; break;
			default: ctrl[0] = CTRL_STRING; break;
		}
	}
	/**
	questo INHERIT provvede ad un allineamento totale dei parametri
	di <I>appariscenza</I> che determinano la stessa.
	provede ad una copia per referenza dei seguenti parametri:
	<UL>
	<LI>controllo</LI>
	<LI>colori</LI>
	<LI>bordi</LI>
	<LI>caratteri di ESCLUSIONE</LI>
	<LI>definizioni degli ENUMERATIVI</LI>
	<LI>definizioni della SUBSTITUTION</LI>
	<LI>disegno - se attivato - del SELETTORE di RIGA</LI>
	</UL>
	*/
	public void inherit(Cella ancestor)
	{
		int ii;
		ctrl = ancestor.ctrl;
		ctrlspec = ancestor.ctrlspec;
		align = ancestor.align;
		color = ancestor.color;
		selcolor = ancestor.selcolor;
		expcolor = ancestor.expcolor;
		bord3d = ancestor.bord3d;
		border = ancestor.border;
		bordim = ancestor.bordim;
		stripoff = ancestor.stripoff;
		enumstr = ancestor.enumstr;
		subststr = ancestor.subststr;
		for (ii = 0; ii < ancestor.inhsele.size(); ii++)
			inhsele.addElement(ancestor.inhsele.elementAt(ii));
	}
	/**
	provoca selezioni lampeggianti in base a count e interval
	*/
	public void Blink(int count, int interval)
	{
		if (t == null)
		{
			times = count;
			inter = interval;
			t = new Thread(this);
			t.start();
			selected = !selected;
			if (cl == null) repaint();
			else cl.RepaintMe();
		}
	}
	public void run()
	{
		// The first pass only sleeps, because Blink() already made the first flip before starting
		// the thread.
		int i, n = times << 1;
		for (i = 0; i < n; i ++)
		{
			try {
				if (i > 0)
				{
					selected = !selected;
					if (cl == null) repaint();
					else cl.RepaintMe();
				}
				Thread.sleep(inter);
			}
			catch (Exception e0) { }
		}
		// Clearing the thread reference lets a later Blink() start again.
		t = null;
	}
	/**
	paint a partire da x=0 e y=0.
	@see xypaint
	*/
	public void paint(Graphics g)
	{
		// Keeps width[0] and height[0] in step with the real size before xypaint uses them for the
		// clip and layout.
		Dimension sz = getSize();
		width[0] = sz.width;
		height[0] = sz.height;

		if (font == null) g.setFont(getFont());
		else g.setFont(font);

		xypaint(g, 0, 0);
	}
	/**
	paint a partire da x e y scelti dall'applicazione caller per esigenze interne
	@see xypaint
	*/
	public void xypaint(Graphics g, int x, int y)
	{
		xypaint(g, x, y, null, null);
	}
	public void xypaint(Graphics g, int x, int y, int col[])
	{
		xypaint(g, x, y, null, col);
	}
	public void xypaint(Graphics g, int x, int y, Color xtracol)
	{
		xypaint(g, x, y, xtracol, null);
	}
	/**
	 * The background starts from color[0]; col and then fadealt are added to its channels, and
	 * xtracol overrides both. Each resulting channel must stay within 0-255 or the Color
	 * constructor throws. An enum index out of range, or an image that is missing or cannot be
	 * loaded, makes the method return before the text, borders and disabled hatching are drawn.
	 */
	public void xypaint(Graphics g, int x, int y, Color xtracol, int col[])
	{
		// Cleared here so that getDateString and getTStampString rebuild the clickable spans from
		// this paint only.
		placelist = null;
		xvalue = value;
		boolean b1;
		g.setClip(x, y, width[0], height[0]);

		// The selected look also turns on when any shared holder in inhsele reports true.
		b1 = selected; // provvisoriamente
		for (int ii = 0; ii < inhsele.size(); ii ++)
		{ if (((boolean[]) inhsele.elementAt(ii))[0]) { b1 = true; break; } }
		Color c = color[0];
		if (col != null)
			c = new Color(c.getRed() + col[0], c.getGreen() + col[1], c.getBlue() + col[2]);
		if (fadestep != 0)
			c = new Color(c.getRed() + fadealt[0], c.getGreen() + fadealt[1], c.getBlue() + fadealt[2]);
		if (xtracol != null)
			c = xtracol;
		if (b1)
			g.setColor(selcolor == null ? c.darker() : selcolor[0].darker());
		else
			g.setColor(c);
		g.fillRect(x, y, width[0], height[0]);

		int i, ii;
		if (placeover != null)
		{
		}

		if (ctrl[0] == CTRL_IMAGE)
		{
			if (imgs == null)
			{
				SetupImages();
				if (imgs == null) return;
			}
			i = -1;
			if (enumimgs)
			{
				// With an image list, the value is the index; a bad or out-of-range index, or an
				// empty slot, draws nothing but the background.
				try { i = Integer.parseInt(xvalue); } catch (Exception e0) { }
				if (i >= imgs.length || i < 0 || imgs[i] == null) return;
			}
			else
			{
				if (imgs[0] == null)
				{
					// With no list, the image is loaded from the value on first paint and kept in
					// imgs[0]; later paints reuse it.
					imgs[0] = lb.g.LoadImage(xvalue);
					if (imgs[0] == null) return;
				}
				i = 0;
			}
			if ((align[0] & VALIGN_TOP) == VALIGN_TOP) y_offset = 0;
			else if ((align[0] & VALIGN_BOTT) == VALIGN_BOTT) y_offset = height[0] - imgs[i].getHeight(null);
			else y_offset = (height[0] - imgs[i].getHeight(null)) / 2;
			if ((align[0] & HALIGN_LEFT) == HALIGN_LEFT) x_offset = 0;
			else if ((align[0] & HALIGN_RIGHT) == HALIGN_RIGHT) x_offset = width[0] - imgs[i].getWidth(null);
			else x_offset = (width[0] - imgs[i].getWidth(null)) / 2;
			if (selected)
			{
				// Without a separate selected image, the plain image is drawn and shiftsel moves
				// it up and left by one pixel.
				if (selimgs == null || selimgs[i] == null)
				{
					if (shiftsel) { x_offset --; y_offset --; }
					if (imgs[i] != null)
						g.drawImage(imgs[i], x + x_offset, y + y_offset, null);
				}
				else g.drawImage(selimgs[i], x + x_offset, y + y_offset, null);
			}
			else g.drawImage(imgs[i], x + x_offset, y + y_offset, null);
		}
		else
		{
			// Non-image types are converted into xvalue in the same way as getReplacedText, but
			// passing the font metrics lets date and timestamp fields record clickable spans.
			FontMetrics fm = g.getFontMetrics();
			if (ctrl[0] == CTRL_ENUM)
			{
				if (enumstr[0] == null) SetupStrings();
				i = -1;
				try { i = Integer.parseInt(xvalue); } catch (Exception e0) { }
				if (i >= enumstr[0].length || i < 0) return;
				xvalue = enumstr[0][i];
			}
			else if (ctrl[0] == CTRL_FLAG)
			{
				if (enumstr[0] == null) SetupStrings();
				long s = 0l, p; String t = null;
				try { s = Long.parseLong(xvalue); } catch (Exception e0) { }
				for (i = 0; i < enumstr[0].length; i++)
				{
					p = 1l << i;
					if ((s & p) == p)
					{
						if (t == null) t = enumstr[0][i];
						else t += FLAG_SEPARATOR + enumstr[0][i];
					}
				}
				if (t == null) t = "";
				xvalue = t;
			}
			else if (ctrl[0] == CTRL_SUBST)
			{
				if (subststr[0] == null) SetupSubstStrings();
				String xv2 = (String) subststr[0].get(xvalue);
				if (xv2 != null) xvalue = xv2;
			}
			else if (ctrl[0] == CTRL_DATE)
			{
				xvalue = getDateString(fm);
			}
			else if (ctrl[0] == CTRL_TIME)
			{
				xvalue = getTimeString(fm);
			}
			else if (ctrl[0] == CTRL_TSUTC)
			{
				xvalue = getTStampString(fm);
			}
			else if (ctrl[0] == CTRL_STRING)
			{
				xvalue = GetReformatString(value, ctrlspec[0], stripoff);
			}

			i = align[0];
			// Offsets are baselines: centred text uses (height + ascent - descent) / 2, so height
			// 16, ascent 12 and descent 3 give a baseline at 12.
			if ((i & VALIGN_TOP) == VALIGN_TOP) y_offset = fm.getMaxAscent();
			else if ((i & VALIGN_BOTT) == VALIGN_BOTT) y_offset = height[0] - fm.getMaxDescent();
			else y_offset = (height[0] + fm.getMaxAscent() - fm.getMaxDescent()) >> 1;

			// allineamento orizzontale dipendente dal tipo di controllo
			if ((i & HALIGN_CTRL) == HALIGN_CTRL)
			{
				// Integers align right, other types left; CTRL_REAL keeps the HALIGN_CTRL bit for
				// decimal alignment below, and the date, time and timestamp types end up with no
				// bit set and fall to the centring branch.
				switch (ctrl[0])
				{
					case CTRL_INT: i = HALIGN_RIGHT; break;
					case CTRL_REAL: break;
					case CTRL_DATE:
					case CTRL_TIME:
					case CTRL_TSUTC: i = 0; break;
					default: i = HALIGN_LEFT; break;
				}
			}

			x_offset = 0;
			if ((i & HALIGN_LEFT) == HALIGN_LEFT) x_offset = 2;
			else if ((i & HALIGN_RIGHT) == HALIGN_RIGHT) x_offset = width[0] - fm.stringWidth(xvalue) - 4;
			else if ((i & HALIGN_CTRL) == HALIGN_CTRL)
			{
				switch (ctrl[0])
				{
					case CTRL_REAL:
						// allineamento decimale: la prima cifra di ctrlspec indica la posizione in decimi della larghezza
						ii = -1;
						if (ctrlspec[0] != null)
						{
							// A first character of '0' to '9' sets the decimal point position. An
							// empty spec throws and is caught, and a non-digit gives a negative or
							// out-of-range value, which keeps ii at -1 so the point goes to
							// mid-width. For example, width 100, spec "7" and text "12.5" put the
							// '.' at x = 70 - width("12").
							try { ii = ctrlspec[0].charAt(0) - '0'; if (ii > 10) ii = -1; } catch (Exception e0) { }
						}
						i = xvalue.indexOf('.');
						if (i < 0)
						{
							if (ii < 0) x_offset = (width[0] >> 1) - fm.stringWidth(xvalue);
							else x_offset = width[0] * ii / 10 - fm.stringWidth(xvalue);
						}
						else
						{
							if (ii < 0) x_offset = (width[0] >> 1) - fm.stringWidth(xvalue.substring(0, i));
							else x_offset = width[0] * ii / 10 - fm.stringWidth(xvalue.substring(0, i));
						}
						break;
					case CTRL_DATE:
					case CTRL_TIME:
					case CTRL_TSUTC: break;
					default: x_offset = (width[0] - fm.stringWidth(xvalue)) >> 1;
				}
			}
			else x_offset = (width[0] - fm.stringWidth(xvalue)) >> 1;

			g.setColor((color[1]));
			// Same one-pixel shift as the image case, so selected text appears pressed.
			if (selected && shiftsel) { x_offset --; y_offset --; }
			g.drawString(xvalue, x + x_offset, y + y_offset);
		}

		g.setColor(selcolor == null ? c : selcolor[0]);

		// With no border mask, bordim nested 3D rectangles are drawn, each one pixel inside the
		// last, raised when unselected and sunken when the selected look is on.
		if (border[0] == 0)
		{
			if (bord3d[0])
				for (ii = 0; ii < bordim[0]; ii++)
					g.draw3DRect(x + ii, y + ii, width[0] - (ii << 1) - 1, height[0] - (ii << 1) - 1, !b1);
		}
		else
		{
			g.setColor(color[2]);
			if ((border[0] & BORD_TOP) == BORD_TOP) g.drawLine(x, y, x + width[0] - 1, y);
			if ((border[0] & BORD_BOTT) == BORD_BOTT) g.drawLine(x, y + height[0] - 1, x + width[0] - 1, y + height[0] - 1);
			if ((border[0] & BORD_LEFT) == BORD_LEFT) g.drawLine(x, y + height[0] - 1, x, y);
			if ((border[0] & BORD_RIGHT) == BORD_RIGHT) g.drawLine(x + width[0] - 1, y + height[0] - 1, x + width[0] - 1, y);
		}

		// Vertical lines every four pixels in the background colour hatch out a disabled cell.
		if (!enabled)
		{
			g.setColor(c);
			for (ii = 1; ii < width[0]; ii += 4)
				g.drawLine(x + ii, y, x + ii, y + height[0]);
		}
	}

	/**
	setup per spec di tipo imagelist
	*/
	public void SetupImages()
	{
		if (lb == null) return;
		if (ctrlspec[0].trim().length() == 0)
		{
			enumimgs = false;
			imgs = new Image[1];
			imgs[0] = null;
		}
		else
		{
			enumimgs = true;
			StringTokenizer st = new StringTokenizer(ctrlspec[0], ";");
			int i, i2;

			imgs = new Image[st.countTokens()];
			selimgs = new Image[imgs.length];
			i = 0;
			String s, s2;
			while (st.hasMoreTokens())
			{
				s = st.nextToken().trim();
				s2 = null;
				if ((i2 = s.indexOf(':')) >= 0)
				{
					s2 = s.substring(i2 + 1).trim();
					s = s.substring(0, i2).trim();
				}
				imgs[i] = lb.g.LoadImage(s);
				if (s2 == null) selimgs[i] = null;
				else selimgs[i] = lb.g.LoadImage(s2);
				i ++;
			}
		}
	}
	/**
	setup per spec di tipo listastringhe.
	*/
	public void SetupStrings()
	{
		StringTokenizer st = new StringTokenizer(ctrlspec[0], ";");
		int i = 0;

		enumstr[0] = new String[st.countTokens()];
		while (st.hasMoreTokens())
		{
			enumstr[0][i] = st.nextToken().trim();
			i ++;
		}
	}
	/**
	setup per substitution
	*/
	public void SetupSubstStrings()
	{
		int[] ci;
		ci = new int[2];
		subststr[0] = new Hashtable();
		LT_interface ltxp = lb.g.LTparse(lb, ctrlspec[0], ci);
		if (ltxp == null)
		{
			String s1;
			int s;
			StringTokenizer st = new StringTokenizer(ctrlspec[0], ";");
			while (st.hasMoreTokens())
			{
				s1 = st.nextToken().trim();
				if ((s = s1.indexOf('=')) < 0) continue;
				subststr[0].put(s1.substring(0, s), s1.substring(s + 1));
			}
		}
		else
		{
			int ii;
			String sa, sb;
			// The Lock/UnLock pair brackets the whole row scan.
			ltxp.Lock();
			for (ii = 1; ii < ltxp.getRowCount(); ii ++)
			{
				sa = ltxp.getValueRowCol(ii, ci[0]);
				sb = ltxp.getValueRowCol(ii, ci[0] + 1);
				subststr[0].put(sa, sb);
			}
			ltxp.UnLock();
		}
	}

	/**
	se presente, formatta la data della cella in base all'eventuale pattern assegnato
	*/
	public String getDateString(FontMetrics fm)
	{
		String newval, ss, rest, head;
		int p1, y1, m1, d1;
		char c;
		boolean place;
		if (ctrlspec[0].length() > 0)
		{
			try {
				newval = ctrlspec[0];
				while ((p1 = newval.indexOf('#')) >= 0)
				{
					ss = "..";
					c = newval.charAt(p1 + 1);
					place = true;
					switch (c)
					{
						case 'd':
						case 'D':
							ss = value.substring(8, 10);
							break;
						case 'm':
							ss = value.substring(5, 7);
							break;
						case 'y':
							ss = value.substring(2, 4);
							break;
						case 'Y':
							ss = value.substring(0, 4);
							break;
						case 'M':
							try {
								m1 = Integer.parseInt(value.substring(5, 7)) - 1;
								ss = Global.abc[60 + m1];
							} catch (Exception e0) { ss = "..."; }
							break;
						case 'w':
						case 'W':
							try {
								y1 = Integer.parseInt(value.substring(0, 4)) - 1900;
								m1 = Integer.parseInt(value.substring(5, 7));
								d1 = Integer.parseInt(value.substring(8, 10));
								Date date = new Date(y1, m1 - 1, d1);
								ss = Global.abc[72 + date.getDay()];
							} catch (Exception e0) { ss = ""; }
							// Weekday names come from the date and are not recorded as clickable.
							place = false;
							break;
					}
					// Only editable cells painted with metrics record spans; the entry stores the
					// pixel width before and after the inserted text plus the letter, which
					// mouseReleased switches on.
					if (editable && place && fm != null)
					{
						// registra la posizione del campo per la modifica via popup
						if (placelist == null) placelist = new Vector();
						rest = newval.substring(p1 + 2);
						head = newval.substring(0, p1);
						int[] pli = new int[3];
						pli[0] = fm.stringWidth(head);
						head = head + ss;
						pli[1] = fm.stringWidth(head);
						newval = head + rest;
						pli[2] = c;
						placelist.addElement(pli);
					}
					else
						newval = newval.substring(0, p1) + ss + newval.substring(p1 + 2);
				}
			}
			catch (Exception e0) { return value; }
			return newval;
		}
		return value;
	}
	/**
	se presente, formatta l'ora della cella in base all'eventuale pattern assegnato
	*/
	public String getTimeString(FontMetrics fm)
	{
		String newval, ss;
		int p1;
		if (ctrlspec[0].length() > 0)
		{
			try {
				newval = ctrlspec[0];
				while ((p1 = newval.indexOf('#')) >= 0)
				{
					ss = "..";
					switch (newval.charAt(p1 + 1))
					{
						case 'H':
						case 'h':
							ss = value.substring(0, 2);
							break;
						case 'M':
						case 'm':
							ss = value.substring(3, 5);
							break;
						case 'S':
						case 's':
							ss = value.substring(6, 8);
							break;
						case 'd':
							ss = value.substring(9, 11);
							break;
						case 'D':
							ss = value.substring(9, 12);
							break;
					}
					newval = newval.substring(0, p1) + ss + newval.substring(p1 + 2);
				}
			}
			catch (Exception e0) { return value; }
			return newval;
		}
		return value;
	}
	/**
	se presente, formatta il timestamp UTC della cella in ora locale
	in base all'eventuale pattern assegnato
	*/
	public String getTStampString(FontMetrics fm)
	{
		String newval, ss, ms, rest, head;
		int p1;
		char c;
		boolean place;
		if (ctrlspec[0].length() > 0)
		{
			try {
				newval = ctrlspec[0];

				// date gestite e convertite in locale
				Date date = ParseTSUTC2Local(value);
				// Padding keeps the fraction at three digits, so 5 ms becomes "005" and '1' shows
				// "0".
				ms = Long.toString(date.getTime() % 1000l);
				while (ms.length() < 3) ms = "0" + ms;

				while ((p1 = newval.indexOf('#')) >= 0)
				{
					ss = "..";
					c = newval.charAt(p1 + 1);
					place = true;
					switch (c)
					{
						case 'd': case 'D':
							ss = Integer.toString(date.getDate());
							if (ss.length() < 2) ss = "0" + ss;
							break;
						case 'm':
							ss = Integer.toString(date.getMonth() + 1);
							if (ss.length() < 2) ss = "0" + ss;
							break;
						case 'y':
							ss = Integer.toString((date.getYear() + 1900) % 100);
							if (ss.length() < 2) ss = "0" + ss;
							break;
						case 'Y':
							ss = Integer.toString(date.getYear() + 1900);
							break;
						case 'M':
							ss = Global.abc[60 + date.getMonth()];
							break;
						case 'w': place = false; ss = Integer.toString(date.getDay()); break;
						case 'W': place = false; ss = Global.abc[72 + date.getDay()]; break;
						case 'H': ss = Integer.toString(date.getHours()); if (ss.length() < 2) ss = "0" + ss; break;
						case 'h': ss = Integer.toString(date.getHours() % 12); if (ss.length() < 2) ss = "0" + ss; break;
						case 'N': case 'n': ss = Integer.toString(date.getMinutes()); if (ss.length() < 2) ss = "0" + ss; break;
						case 'S': case 's': place = false; ss = Integer.toString(date.getSeconds()); if (ss.length() < 2) ss = "0" + ss; break;
						case '1': place = false; ss = ms.substring(0, 1); break;
						case '2': place = false; ss = ms.substring(0, 2); break;
						case '3': place = false; ss = ms; break;
						case 'A':
						case 'a': ss = date.getHours() >= 12 ? "PM" : "AM";
							break;
					}
					if (editable && place && fm != null)
					{
						// registra la posizione del campo per la modifica via popup
						if (placelist == null) placelist = new Vector();
						rest = newval.substring(p1 + 2);
						head = newval.substring(0, p1);
						int[] pli = new int[3];
						pli[0] = fm.stringWidth(head);
						head = head + ss;
						pli[1] = fm.stringWidth(head);
						newval = head + rest;
						pli[2] = c;
						placelist.addElement(pli);
					}
					else
						newval = newval.substring(0, p1) + ss + newval.substring(p1 + 2);
				}
			}
			catch (Exception e0) { return value; }
			return newval;
		}
		return value;
	}

	public void mouseClicked(MouseEvent me)
	{ }
	public void mouseEntered(MouseEvent me)
	{ }
	public void mousePressed(MouseEvent me)
	{ }
	/**
	 * Dropping the hover entry on exit makes the next paint show no hovered field.
	 */
	public void mouseExited(MouseEvent me)
	{
		if (!editable) return;
		if (placeover != null)
		{
			placeover = null;
			if (cl == null) repaint();
			else cl.RepaintMe();
		}
	}
	/**
	 * Finds the first recorded span under the pointer, measured from the text start, and opens a
	 * popup for that field's letter. Menu commands carry a "SET_xxxx:" prefix and the value
	 * actionPerformed expects. Date cells offer a placeholder item plus years within five of the
	 * current year, months and days; timestamp cells offer the last six years, months, days,
	 * minutes, AM/PM and both hour forms.
	 */
	public void mouseReleased(MouseEvent me)
	{
		if (!editable) return;
		int i, x = me.getX() - x_offset, ii;
		int pli[] = null, p[];
		if (placelist != null)
		{
			for (i = 0; i < placelist.size(); i ++)
			{
				p = (int[]) placelist.elementAt(i);
				if (x >= p[0] && x <= p[1])
				{
					pli = p;
					break;
				}
			}
		}

		switch (ctrl[0])
		{
			case CTRL_DATE:
				if (pli == null) break;

				PopupMenu pop;
				MenuItem mi;
				PopupMenu vp;
				switch ((char) pli[2])
				{
					case 'y': case 'Y':
						pop = new PopupMenu(""); ii = new Date().getYear() + 1900;
						mi = new MenuItem("....");
						mi.setActionCommand("SET_ANNO:..");
						mi.setEnabled(true);
						pop.add(mi);
						for (i = ii - 5; i <= ii + 5; i ++)
						{
							mi = new MenuItem(Integer.toString(i));
							mi.setActionCommand("SET_ANNO:" + Integer.toString(i));
							mi.setEnabled(true);
							pop.add(mi);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'm': case 'M':
						pop = new PopupMenu("");
						mi = new MenuItem("...");
						mi.setActionCommand("SET_MESE:..");
						mi.setEnabled(true);
						pop.add(mi);
						for (i = 0; i < 12; i ++)
						{
							mi = new MenuItem(Global.abc[60 + i]);
							mi.setActionCommand("SET_MESE:" + Integer.toString(i+1));
							mi.setEnabled(true);
							pop.add(mi);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'd': case 'D':
						pop = new PopupMenu("");
						mi = new MenuItem("..");
						mi.setActionCommand("SET_GIOR:..");
						mi.setEnabled(true);
						pop.add(mi);
						// Days are picked as tens then units; 00 and 32-39 are disabled, so the
						// enabled range is 01-31 for every month.
						for (int i1 = 0; i1 < 4; i1++)
						{
							vp = new PopupMenu(Integer.toString(i1) + ".");
							for (int i2 = 0; i2 < 10; i2++)
							{
								mi = new MenuItem("." + Integer.toString(i2));
								mi.setActionCommand("SET_GIOR:" + Integer.toString(i1 * 10 + i2));
								if (i1 == 0 && i2 == 0) mi.setEnabled(false);
								else if (i1 == 3 && i2 > 1) mi.setEnabled(false);
								else mi.setEnabled(true);
								vp.add(mi);
								vp.addActionListener(this);
							}
							pop.add(vp);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					default: break;
				}
				break;
			case CTRL_TSUTC:
				if (pli == null) break;

				switch ((char) pli[2])
				{
					case 'Y': case 'y':
						pop = new PopupMenu("");
						ii = new Date().getYear() + 1900;
						// Year labels follow the pattern letter, four digits for 'Y' and two for
						// 'y', while the command always carries the full year.
						for (i = ii - 5; i <= ii; i ++)
						{
							mi = new MenuItem(Integer.toString((char) pli[2] == 'Y' ? i : i % 100));
							mi.setActionCommand("SET_TSUY:" + Integer.toString(i));
							mi.setEnabled(true);
							pop.add(mi);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'M': case 'm':
						pop = new PopupMenu("");
						for (i = 0; i < 12; i ++)
						{
							mi = new MenuItem((char) pli[2] == 'M' ? Global.abc[60 + i] : Integer.toString(i + 1));
							// The month command is 0-based to match Date.setMonth in
							// actionPerformed, whereas the date cell's SET_MESE uses 1-12.
							mi.setActionCommand("SET_TSUM:" + Integer.toString(i));
							mi.setEnabled(true);
							pop.add(mi);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'D': case 'd':
						pop = new PopupMenu("");
						for (i = 0; i < 4; i ++)
						{
							vp = new PopupMenu(Integer.toString(i) + ".");
							for (ii = 0; ii < 10; ii ++)
							{
								mi = new MenuItem("." + Integer.toString(ii));
								mi.setActionCommand("SET_TSUD:" + Integer.toString(i * 10 + ii));
								if (i == 0 && ii == 0) mi.setEnabled(false);
								else if (i == 3 && ii > 1) mi.setEnabled(false);
								else mi.setEnabled(true);
								vp.add(mi);
								vp.addActionListener(this);
							}
							pop.add(vp);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'N': case 'n':
						pop = new PopupMenu("");
						for (i = 0; i < 6; i ++)
						{
							vp = new PopupMenu(Integer.toString(i) + ".");
							for (ii = 0; ii < 10; ii ++)
							{
								mi = new MenuItem("." + Integer.toString(ii));
								mi.setActionCommand("SET_TSUN:" + Integer.toString(i * 10 + ii));
								mi.setEnabled(true);
								vp.add(mi);
								vp.addActionListener(this);
							}
							pop.add(vp);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'A': case 'a':
						pop = new PopupMenu("");
						mi = new MenuItem("AM");
						mi.setActionCommand("SET_TSUA:AM");
						mi.setEnabled(true); pop.add(mi);
						mi = new MenuItem("PM");
						mi.setActionCommand("SET_TSUA:PM");
						mi.setEnabled(true); pop.add(mi);
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'h':
						pop = new PopupMenu("");
						for (i = 0; i < 12; i ++)
						{
							mi = new MenuItem(Integer.toString(i));
							mi.setActionCommand("SET_TSUh:" + i);
							mi.setEnabled(true); pop.add(mi);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
					case 'H':
						pop = new PopupMenu("");
						// Hours are chosen as tens 0-2 and units, with 24-29 disabled, giving
						// 00-23.
						for (i = 0; i < 3; i ++)
						{
							vp = new PopupMenu(Integer.toString(i) + ".");
							for (ii = 0; ii < 10; ii ++)
							{
								mi = new MenuItem("." + Integer.toString(ii));
								mi.setActionCommand("SET_TSUH:" + Integer.toString(i * 10 + ii));
								if (i == 2 && ii > 3) mi.setEnabled(false);
								else mi.setEnabled(true);
								vp.add(mi);
								vp.addActionListener(this);
							}
							pop.add(vp);
						}
						pop.addActionListener(this);
						add(pop);
						pop.show(this, me.getX(), me.getY());
						break;
				}
				break;
		}
	}
	/**
	 * Date cells edit the value text directly: "SET_GIOR:7" rebuilds it as its first 8 characters
	 * plus "07". The placeholder items, whose command text is not a number, write dots into that
	 * field instead. Each change repaints and, when a listener exists, calls RepaintMe and
	 * CellModified.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String s = ae.getActionCommand(), s1;
		int i1;
		if (s.startsWith("SET_GIOR:"))
		{
			value = value.substring(0, 8);
			try { i1 = Integer.parseInt(s.substring(9));
				if (i1 < 10) value += "0" + Integer.toString(i1);
				else value += Integer.toString(i1); }
			catch (Exception e0) { value += ".."; }
			if (cl == null) repaint();
			else {  cl.RepaintMe(); cl.CellModified(); }
			return;
		}
		if (s.startsWith("SET_MESE:"))
		{
			// Keeps the "year/" prefix and everything from position 7 on, so only the two month
			// digits change.
			s1 = value.substring(7); value = value.substring(0, 5);
			try { i1 = Integer.parseInt(s.substring(9));
				if (i1 < 10) value += "0" + Integer.toString(i1);
				else value += Integer.toString(i1); }
			catch (Exception e0) { value += ".."; }
			value += s1;
			if (cl == null) repaint();
			else {  cl.RepaintMe(); cl.CellModified(); }
			return;
		}
		if (s.startsWith("SET_ANNO:"))
		{
			try { i1 = Integer.parseInt(s.substring(9)); value = Integer.toString(i1) + value.substring(4); }
			catch (Exception e0) { value = "...." + value.substring(4); }
			if (cl == null) repaint();
			else {  cl.RepaintMe(); cl.CellModified(); }
			return;
		}
		// UTC OPERATIONS
		if (s.startsWith("SET_TSU"))
		{
			Date date = ParseTSUTC2Local(value);
			try {
				// Index 7 is the letter after "SET_TSU" and the number starts at 9, after the ':'.
				switch (s.charAt(7))
				{
					case 'y': case 'Y':
						date.setYear(Integer.parseInt(s.substring(9)) - 1900); break;
					case 'm': case 'M':
						date.setMonth(Integer.parseInt(s.substring(9))); break;
					case 'd': case 'D':
						// Date setters are lenient, so day 31 in a 30-day month rolls into the
						// next month.
						date.setDate(Integer.parseInt(s.substring(9))); break;
					case 'N': case 'n':
						date.setMinutes(Integer.parseInt(s.substring(9))); break;
					case 'H':
						date.setHours(Integer.parseInt(s.substring(9))); break;
					case 'h':
						// Keeps the current half of the day: choosing 3 while the hour is 15 sets
						// 15 again.
						if (date.getHours() < 12)
							date.setHours(Integer.parseInt(s.substring(9)));
						else
							date.setHours(Integer.parseInt(s.substring(9)) + 12);
						break;
					case 'A': case 'a':
						if (s.substring(9).equals("AM"))
							date.setHours(date.getHours() % 12);
						else
							date.setHours(date.getHours() < 12 ? date.getHours() + 12 : date.getHours());
						break;
				}
				// mantiene la stessa lunghezza (e precisione) del valore originale
				s1 = FormatLocal2TSUTC(date).substring(0, value.length());
				// The listener is told only when the text actually changed.
				if (!value.equals(s1))
				{
					value = s1;
					if (cl == null) repaint();
					else {  cl.RepaintMe(); cl.CellModified(); }
				}
			} catch (Exception e0) { }
			return;
		}
	}
	public void mouseMoved(MouseEvent me)
	{
		// Same hit test as mouseReleased; a repaint is requested only when the hovered span
		// changes, compared by reference to the placelist entry.
		if (!editable) return;
		int i, x = me.getX() - x_offset;
		int pli[] = null, p[];
		if (placelist != null)
		{
			for (i = 0; i < placelist.size(); i ++)
			{
				p = (int[]) placelist.elementAt(i);
				if (x >= p[0] && x <= p[1])
				{
					pli = p;
					break;
				}
			}
		}
		if (placeover != pli)
		{
			placeover = pli;
			if (cl == null) repaint();
			else cl.RepaintMe();
		}
	}
	public void mouseDragged(MouseEvent me)
	{
	}
}
