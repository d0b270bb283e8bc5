/*
 * Holds one segment of a glyph outline: a segment kind and its coordinate values, parsed from a
 * one-line text command.
 */
package cost.lambda;

import java.util.StringTokenizer;

public class K_O3Fge
{
public final static int SEG_CLOSE=0;	/** pnt=NULL */
public final static int SEG_MOVETO=1;	/** pnt[2] x,y */
public final static int SEG_LINETO=2;	/** pnt[2] x,y */
public final static int SEG_QUADTO=3;	/** pnt[4] x1,y1,x2,y2 */
public final static int SEG_CUBETO=4;	/** pnt[6] x1,y1,x2,y2,x3,y3 */

int method;
float pnt[]; // Il vettore di punti necessari


/***************************************************************************
* Costruttore */
public K_O3Fge()
{
method=SEG_CLOSE;
pnt=null;
}/**********************************************************************
* Costruttore */


/***********************************************************
* Costruttore */
public K_O3Fge(String cmd)
{
// The first character picks the kind: c cubic, l line, m move, q quadratic. Any other character
// gives a close segment with no points.
switch (cmd.charAt(0))
	{
	case 'c': method=SEG_CUBETO; break;
	case 'l': method=SEG_LINETO; break;
	case 'm': method=SEG_MOVETO; break;
	case 'q': method=SEG_QUADTO; break;
	default:  method=SEG_CLOSE; pnt=null; return;
	}
if (method==SEG_CLOSE)
	return;

// The coordinates begin at index 2, after the letter and one separator, and are split at commas.
// For example "l 3,4" gives pnt {3.0, 4.0}. A value that is not a number makes the constructor
// throw.
StringTokenizer ptok=new StringTokenizer(cmd.substring(2),",");
pnt=new float[ptok.countTokens()];
int ind=0;
while (ptok.hasMoreTokens())
	pnt[ind++]=Float.valueOf(ptok.nextToken()).floatValue();
}/**********************************************************
* Costruttore */

}/**************
* K_O3Fge */
