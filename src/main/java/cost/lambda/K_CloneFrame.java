package cost.lambda;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Frame listed in the shared vector cfc; closing removes it from there and disposes it.
 */
public class K_CloneFrame extends Frame
{
Vector cfc = null;
public Image img=null;

/***************************************************************************
* Costruttore */
public K_CloneFrame(Vector cfc, String title, Image icon)
{
this.cfc = cfc;
enableEvents(AWTEvent.WINDOW_EVENT_MASK);
setTitle(title);
try
	{
	setIconImage(icon);
	}
catch (Exception e) {}
show();
}/*************************************************************************
* Costruttore */


/**************************************************
* Ritorna le dimensioni preferite */
public Dimension getPreferredSize()
{
// Preferred size equals the current size, so pack() leaves the frame as it is.
return getSize();
}/*************************************************
* Ritorna le dimensioni preferite */


/********************************************************************
* Intercetta gli eventi della finestra */
protected void processWindowEvent(WindowEvent e)
{
switch (e.getID())
	{
	case WindowEvent.WINDOW_CLOSING:
		if (cfc!=null)
			synchronized(cfc)
				{
				// Scans backwards under cfc's lock so removeElementAt never shifts entries not yet
				// visited; every occurrence is removed.
				for (int ind=cfc.size()-1;ind>=0;ind--)
					if (this==cfc.elementAt(ind))
						cfc.removeElementAt(ind);
				}
		dispose();
		break;
	}
super.processWindowEvent(e);
}/***************************************************
* Intercetta gli eventi della finestra */


/********************************************************************
* Dipingo l'immagine che riproduce il layout della scermata. */
public void paint(Graphics g)
{
if (img!=null)
	{
	Dimension d=getSize();
	// img is stretched to fill the area inside the insets.
	g.drawImage(img,getInsets().left,getInsets().top,d.width-(getInsets().left+getInsets().right),d.height-(getInsets().top+getInsets().bottom),null);
	}
super.paint(g);
}/**************************************************
* Dipingo l'immagine che riproduce il layout della scermata. */

} // K_CloneFrame
