/*
 * Loads a plot file, turns HPGL pen commands into a plain "command,x,y" text form, and packs each
 * parsed command into a 64-bit word that Spec2DPaint replays on a Graphics. SpecParam("FILE")
 * triggers loading and Convert. Convert fills plt and the bounds and scale fields that painting
 * later reads, then drops tmpplt. Coordinates are normalised so each axis spans 0..TOP30BIT, and
 * painting scales them back to the object's size, with one shared scale when ASPECT is KEEP.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

//[ ****************************************************************************
//[
//[ MODULE O_Plot
//[
//[ ****************************************************************************

public class O_Plot extends O_Object
{
	/**
	 * Command codes occupy bits 60-63 of a plt word; Convert maps text command 3 to CMD_MOVE, 4 to
	 * CMD_DRAW, 5 to CMD_COLR and anything else to CMD_NOOP.
	 */
	public static final int	CMD_NOOP = 0x00;
	public static final int	CMD_MOVE = 0x01;
	public static final int	CMD_DRAW = 0x02;
	public static final int	CMD_COLR = 0x0A;
	public static final int	CMD_THCK = 0x0B;
	/**
	 * Mask for a 30-bit field: x sits in bits 30-59 and y in bits 0-29 of a packed word, and
	 * normalised coordinates span 0..TOP30BIT.
	 */
	public static final int	TOP30BIT = 0x3FFFFFFF;

	/**
	 * Sixteen-entry RGB table, indexed by pen number modulo 16 when Convert packs a colour
	 * command.
	 */
	public static final int	acadpal[][] = {
	// colorIndex	RED		GREEN	BLUE		
	{				0xff,	0xff,	0xff	}, //0		White
	{				0xff,	0,		0		}, //1		Red
	{				0xff,	0xff,	0		}, //2		Yellow
	{				0,		0xff,	0		}, //3		Green
	{				0,		0xff,	0xff	}, //4		Cyan
	{				0,		0,		0xff	}, //5		Blue
	{				0xff,	0,		0xff	}, //6		Magenta
	{				0,		0,		0		}, //7		Black
	{				0x80,	0x80,	0x80	}, //8		Grey
	{				0x80,	0,		0		}, //9		Dark Red
	{				0x80,	0x80,	0		}, //10		Dark Yellow
	{				0,		0x80,	0		}, //11		Dark Green
	{				0,		0x80,	0x80	}, //12		Dark Cyan
	{				0,		0,		0x80	}, //13		Dark Blue
	{				0x80,	0,		0x80	}, //14		Dark Magenta
	{				0xC0,	0xC0,	0xC0	}, //15		Light Grey
	};

	public String		pltname;
	public Vector		tmpplt;
	/**
	 * Packed command words built by Convert; an all-zero word decodes as CMD_NOOP.
	 */
	public long			plt[];
	/**
	 * Scale from source units to the 30-bit range per axis; Spec2DPaint reuses them to keep the
	 * aspect ratio.
	 */
	double		mlt_x, mlt_y;
	int			min_x, min_y;
	int			max_x, max_y;
	private boolean keepratio;

	public O_Plot()
	{
		mlt_x = mlt_y = 1;
		keepratio = false;

		pltname = null;
		tmpplt = null;
		plt = null;
	}

    public	boolean SpecParam( String name, String value )
    {
		// A failed load leaves an empty array, so painting draws nothing.
		if ( name.equals("FILE") )
		{
			pltname = value;
			try { tmpplt = os.lb.LoadPLOT( pltname ); }
			catch ( Exception e ) { e.printStackTrace(); }
			if ( tmpplt == null )
			{
				plt = new long[ 0 ];
			}
			else Convert();
			return true;
		}
		if ( name.equals("ASPECT") )
		{
			if ( value.equals("KEEP") ) keepratio = true;
			return true;
		}
		// false tells the caller the parameter is not handled here.
		return false;
    }
	private void Convert()
	{
		int		i, c, command, isHPGL, penUp;
		int		count = 0;
		String	cmdline, par1, par2, par3, tmpval;
		
		// Sentinels so the first move or draw sets the bounds; if none occur, max stays below min
		// and both scales fall back to 1.
		min_x = min_y = 2000000000;
		max_x = max_y = -2000000000;
		
		cmdline = (String)tmpplt.firstElement();
		isHPGL = 0;
		// An escape-sequence or IN first line marks HPGL text; otherwise lines are taken to be in
		// "command,x,y" form already.
		if ( cmdline.equals("\033.(") ) isHPGL = 1;
		else if ( cmdline.equals("IN") ) isHPGL = 1;
		if ( isHPGL != 0 )
		{
			// This was an HPGL file - Convert!
			penUp = 1;
			Vector tmp = tmpplt;
			tmpplt = new Vector();
			// Current pen position, shared by absolute and relative moves
			int curX = 0, curY = 0;
			for ( i=0; i<tmp.size(); i++ )
			{
				cmdline = ((String)tmp.elementAt( i )).trim();
				while ( cmdline.length() > 0 )
				{
					// PU or PD followed directly by digits carries coordinates, so "PA" is
					// prefixed and the next pass of the loop parses them as absolute points with
					// the new pen state.
					if ( cmdline.startsWith("PU") )
					{
						penUp = 1;
						cmdline = cmdline.substring(2);
						if ( cmdline.length() > 0 && Character.isDigit(cmdline.charAt(0)))
							cmdline = "PA"+cmdline;
						cmdline = cmdline.trim();
					}
					else if ( cmdline.startsWith("PD") )
					{
						penUp = 0;
						cmdline = cmdline.substring(2);
						if ( cmdline.length() > 0 && Character.isDigit(cmdline.charAt(0)))
							cmdline = "PA"+cmdline;
						cmdline = cmdline.trim();
					}
					else if ( cmdline.startsWith("SP") )
					{
						// SP with a pen number becomes "5,n"; SP with no digits emits nothing.
						command = 5;
						for ( c = 2; cmdline.length() > c; c++ )
							if ( !Character.isDigit( cmdline.charAt(c) ) ) break;
						if ( c > 2 )
							tmpplt.addElement( command+","+cmdline.substring(2,c) );
						cmdline = cmdline.substring(c).trim();
					}
					else if ( cmdline.startsWith("PA") )
					{
						//Todo EncodedPolyLines
						command = 3;
						// A leading comma makes every pair, the first included, start with ','.
						// Trace "PA10,20,30,40;": ",10,20,30,40;" yields "10,20" with rest
						// ",30,40;", then "30,40" with rest ";", which ends the loop and the line
						// since ';' matches no command.
						tmpval = ","+cmdline.substring(2);
						while ( tmpval.startsWith(",") )
						{
							c = LookAhead2Ints( tmpval, 1 );
							if ( c < 0 )
							{
								tmpval = "";
								continue;
							}
							String pair = tmpval.substring(1,c);
							int sep = pair.indexOf(',');
							par2 = pair.substring(sep+1);
							par1 = pair.substring(0,sep);
							// Decimals are truncated by cutting at the point, so "12.7" becomes
							// 12.
							sep = par1.indexOf('.');
							if ( sep >= 0 )
								par1 = par1.substring(0,sep);
							sep = par2.indexOf('.');
							if ( sep >= 0 )
								par2 = par2.substring(0,sep);
							try
							{
								curX = Integer.parseInt( par1 );
								curY = Integer.parseInt( par2 );
								par1 = Integer.toString(curX);
								par2 = Integer.toString(curY);
								// Pen up emits a move (3), pen down a draw (4).
								if ( penUp != 0 )
								{
									tmpplt.addElement( Integer.toString(command)+','+par1+','+par2 );
								}
								else
								{
									tmpplt.addElement( Integer.toString(command+1)+','+par1+','+par2 );
								}
							} catch ( Exception e ) {}
							tmpval = tmpval.substring(c);
						}
						cmdline = tmpval.trim();
					}
					else if ( cmdline.startsWith("PR") )
					{
						//Todo EncodedPolyLines
						command = 3;
						tmpval = ","+cmdline.substring(2);
						while ( tmpval.startsWith(",") )
						{
							c = LookAhead2Ints( tmpval, 1 );
							if ( c < 0 )
							{
								tmpval = "";
								continue;
							}
							String pair = tmpval.substring(1,c);
							int sep = pair.indexOf(',');
							par2 = pair.substring(sep+1);
							par1 = pair.substring(0,sep);
							sep = par1.indexOf('.');
							if ( sep >= 0 )
								par1 = par1.substring(0,sep);
							sep = par2.indexOf('.');
							if ( sep >= 0 )
								par2 = par2.substring(0,sep);
							try
							{
								// PR offsets are added to the position shared with PA, so "PR5,-5"
								// after "PA10,20" yields the point 15,15.
								curX += Integer.parseInt( par1 );
								curY += Integer.parseInt( par2 );
								par1 = Integer.toString(curX);
								par2 = Integer.toString(curY);
								if ( penUp != 0 )
								{
									tmpplt.addElement( Integer.toString(command)+','+par1+','+par2 );
								}
								else
								{
									tmpplt.addElement( Integer.toString(command+1)+','+par1+','+par2 );
								}
							} catch ( Exception e ) {}
							tmpval = tmpval.substring(c);
						}
						cmdline = tmpval.trim();
					}
					else
						break;
				}
			}
		}
		// First pass: count lines whose command and two numbers parse (missing numbers read as 0),
		// and take bounds from moves and draws only.
		for ( i=0; i<tmpplt.size(); i++ )
		{
			cmdline = (String)tmpplt.elementAt( i );
			c = cmdline.indexOf(',');
			if ( c >= 0 )
			{
				par2 = cmdline.substring(c+1).trim();
				cmdline = cmdline.substring(0, c).trim();
				c = par2.indexOf(',');
				if ( c >= 0 )
				{
					par3 = par2.substring(c+1).trim();
					par2 = par2.substring(0, c).trim();
				}
				else
				{
					par3 = "0";
				}
			}
			else
			{
				par2 = "0";
				par3 = "0";
			}
			try
			{
				command = Integer.parseInt( cmdline );
				int x = Integer.parseInt( par2 );
				int y = Integer.parseInt( par3 );
				if ( command >= 3 && command <= 4 )
				{
					if ( min_x > x ) min_x = x;
					if ( max_x < x ) max_x = x;
					if ( min_y > y ) min_y = y;
					if ( max_y < y ) max_y = y;
				}
				count++;
			} catch ( Exception e ) {}
		}
		// Example: x from 0 to 1000 gives mlt_x = 1073741823/1000, about 1073741.8.
		if ( (max_x-min_x) > 0 )
			mlt_x = (double)TOP30BIT / (double)(max_x-min_x);
		else mlt_x = 1;
		if ( (max_y-min_y) > 0 )
			mlt_y = (double)TOP30BIT / (double)(max_y-min_y);
		else mlt_y = 1;

		// The second pass repeats the same parsing, so the same lines succeed and count fits the
		// array.
		plt = new long[count];
		count = 0;
		for ( i=0; i<tmpplt.size(); i++ )
		{
			cmdline = (String)tmpplt.elementAt( i );
			int x;
			int y;
			c = cmdline.indexOf(',');
			if ( c >= 0 )
			{
				par2 = cmdline.substring(c+1).trim();
				cmdline = cmdline.substring(0, c).trim();
				c = par2.indexOf(',');
				if ( c >= 0 )
				{
					par3 = par2.substring(c+1).trim();
					par2 = par2.substring(0, c).trim();
				}
				else
				{
					par3 = "0";
				}
			}
			else
			{
				par2 = "0";
				par3 = "0";
			}
			try
			{
				command = Integer.parseInt( cmdline );
				x = Integer.parseInt( par2 );
				y = Integer.parseInt( par3 );
				if ( command == 3 || command == 4 )
				{
					x -= min_x;
					y -= min_y;
					// Shifting by the minimum and scaling puts each coordinate in 0..TOP30BIT;
					// x=500 in a 0..1000 range rounds to 536870912. The mask keeps the value
					// within its 30-bit field.
					x = ((int)Math.round(x*mlt_x)) & TOP30BIT;
					y = ((int)Math.round(y*mlt_y)) & TOP30BIT;
				}
				if ( count < plt.length )
				{
					// Command in the top 4 bits, coordinates or RGB in the lower bits
					switch ( command )
					{
					case 3:
						plt[count] = ((long)CMD_MOVE<<60)|((long)x<<30)|((long)y<<0);
						break;
					case 4:
						plt[count] = ((long)CMD_DRAW<<60)|((long)x<<30)|((long)y<<0);
						break;
					case 5:
						// For a colour command x holds the pen number, and its palette RGB fills
						// the low 24 bits.
						plt[count] = ((long)CMD_COLR<<60)|
								(((long)acadpal[x%16][0])<<16)|
								(((long)acadpal[x%16][1])<< 8)|
								(((long)acadpal[x%16][2])<< 0);
						break;
					default:
						plt[count] = ((long)CMD_NOOP<<60);
						break;
					}
				}
				count++;
			} catch ( Exception e ) {}
		}
		// The text form is no longer needed once plt is built.
		tmpplt = null;
	}
	/**
	 * Returns the index just past the number that follows the first comma at or after pos,
	 * scanning sign, point and digit characters, or -1 when no comma follows; for ",10,20;" and
	 * pos 1 it returns 6.
	 */
	private int LookAhead2Ints( String p, int pos )
	{
		pos = p.indexOf(',',pos);
		if ( pos < 0 ) return -1;
		for ( pos++ ; pos < p.length(); pos++ )
		{
			char c = p.charAt(pos);
			if ( c != '+' && c != '-' && c != '.' && !Character.isDigit(c) ) break;
		}
		return pos;
	}
//[
//[ DYNAMIC METHODS
//[

    public	void	Spec2DPaint( Graphics g )
    {
    	int		i, x = 0, y = 0, command;
		int		bx, by, ax, ay, oldx = 0, oldy = 0;
		double	mb_x, mb_y;

		if ( visible )
		{
			g.setColor(color[2]);
			// Pixels per 30-bit unit, so a full-range coordinate lands at the far edge of dim.
			mb_x = ((double)dim[0])/((double)TOP30BIT);
			mb_y = ((double)dim[1])/((double)TOP30BIT);
			bx = pos[0];
			by = pos[1];
			// With the ratio kept, both axes use the smaller pixels-per-source-unit scale, and the
			// unused space is split evenly to centre the plot. Example: a 100 by 50 source in a
			// 200 by 200 box gives min(2,4)=2, a 200 by 100 drawing, and by moves up by 50.
			if ( keepratio )
			{
				mb_x = mb_y = Math.min(mlt_x*mb_x,mlt_y*mb_y);
				mb_x /= mlt_x;
				mb_y /= mlt_y;

				bx += (dim[0]-(int)Math.round(mb_x*TOP30BIT))>>1;
				by -= (dim[1]-(int)Math.round(mb_y*TOP30BIT))>>1;
			}
			for ( i=0; i < plt.length; i++ )
			{
				// y is subtracted from by below because pos[1] acts as the bottom edge while
				// source y grows upward.
				command = (int)(plt[i]>>60)&0xF;
				switch ( command )
				{
				case CMD_MOVE:
					oldx = (int)(plt[i]>>30)&TOP30BIT;
					oldy = (int)plt[i]&TOP30BIT;
					x = bx+(int)(oldx*mb_x);
					y = by-(int)(oldy*mb_y);
					break;
				case CMD_DRAW:
					oldx = (int)(plt[i]>>30)&TOP30BIT;
					oldy = (int)plt[i]&TOP30BIT;
					ax = bx+(int)(oldx*mb_x);
					ay = by-(int)(oldy*mb_y);
					// A draw runs from the end of the last move or draw, then becomes the new
					// start.
					g.drawLine(x,y,ax,ay);
					x = ax;
					y = ay;
					break;
				case CMD_COLR:
					// Unpacks the 8-bit red, green and blue fields stored by Convert.
					g.setColor(new Color(
						(int)(plt[i]>>16)&0xFF,
						(int)(plt[i]>>8)&0xFF,
						(int)(plt[i])&0xFF));
					break;
				case CMD_THCK:
					break;
				default:
					break;
				}
			}
		}
    }
    public	void	SpecDescription( Graphics g, int x, int y, int w, int h )
    {
    }
}
