/*
 * Shows a yellow, non-resizable window with the message split at newlines, one bold label per line
 * in a single-column grid. Closing the window disposes it. doLayout then sizes the frame to its
 * preferred height and a width of at least 256.
 */
package cost.lambda;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

public class K_MessageFrame extends Frame
{

/***************************************************************************
* Costruttore */
public K_MessageFrame(String title, Image icon, String message)
{
Vector lines=new Vector();
enableEvents(AWTEvent.WINDOW_EVENT_MASK);
setTitle(title);
try
	{
	setIconImage(icon);
	}
catch (Exception e) {}
setResizable(false);
Font OF=new Font("Dialog",Font.BOLD,12);
this.setBackground(Color.yellow);
// StringTokenizer drops empty tokens, so blank lines vanish. For example "a\n\nb" gives two
// labels, not three.
StringTokenizer mtok=new StringTokenizer(message,"\n");
while (mtok.hasMoreTokens())
	lines.addElement(mtok.nextToken());
setLayout(new GridLayout(lines.size(),1));
setLocation(100,100);
int maxw=0;
for (int ind=0;ind<lines.size();ind++)
	{
	String str=(String)lines.elementAt(ind);
	if (maxw<str.length())
		maxw=str.length();
	Label lbl=new Label("   "+str);
	lbl.setFont(OF);
	add(lbl);
	}
// This is only a starting size. Each layout pass in doLayout resizes the frame.
setSize(300,180);

show();
}/*************************************************************************
* Costruttore */


/********************************************************************
* Intercetta gli eventi della finestra */
protected void processWindowEvent(WindowEvent e)
{
switch (e.getID())
	{
	case WindowEvent.WINDOW_CLOSING:
		dispose();
		break;
	}
super.processWindowEvent(e);
}/***************************************************
* Intercetta gli eventi della finestra */


/********************************************************************
* Adatta la finestra alla dimensione preferita, larga almeno 256 */
public void doLayout()
{
// Lays out once so the preferred size is known, then sizes to it with the width raised to at least
// 256, then lays out again at the new size. For example, a preferred width of 180 becomes 256.
super.doLayout();
Dimension pref=getPreferredSize();
setSize(Math.max(pref.width,256),pref.height);
super.doLayout();
}/********
* Adatta la finestra alla dimensione preferita */
} // K_MessageFrame
