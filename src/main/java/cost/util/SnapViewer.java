/*
 * AWT viewer for the image files in directory arg0/arg1, ordered by modification time. main2
 * builds the window, lists the files, optionally picks a start image from the time in the third
 * argument, and shows it. The prev and next buttons move actual one step and reload. LoadActual
 * decodes BMP files with BMPDecoder and others with the AWT toolkit, and labels the buttons with
 * the times of the neighbouring images.
 */
package cost.util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.sf.image4j.codec.bmp.BMPDecoder;

public class SnapViewer extends Frame implements ActionListener
{

	/**
	 * In pixels, the toolbar height and each button's width; the window adds TOOLSIZE and the top
	 * inset to 480 so the image area keeps about 480 rows.
	 */
	public final int TOOLSIZE = 60;
	public final int BUTTSIZE = 120;

	class ToolBar extends Container
	{
		public Dimension getPreferredSize()
		{
			return new Dimension(100, TOOLSIZE);
		}
	}

	class MoveButton extends Button
	{
		public Dimension getPreferredSize()
		{
			return new Dimension(BUTTSIZE, TOOLSIZE);
		}
	}

	class SnapImage extends Component implements ImageObserver
	{
		public void paint(Graphics g)
		{
			if (im == null) return;
			Dimension d = getSize();
			// Stretches the image to the component's size, ignoring its aspect ratio.
			g.drawImage(im, 0, 0, d.width, d.height, this);
		}

		/**
		 * Returning false once all bits are in stops further callbacks after a final repaint; true
		 * keeps the updates coming while loading.
		 */
		public boolean imageUpdate(Image im, int inf, int a, int b, int c, int d)
		{
			if ((inf & ImageObserver.ALLBITS) == ImageObserver.ALLBITS)
			{
				repaint();
				return false;
			}
			return true;
		}
	}

	String camname = null;
	Container toolbar = null;
	Button next = null, prev = null;
	Label actlab = null;
	SnapImage image = null;
	Vector imagelist = null;
	Image im = null;
	/**
	 * Index in imagelist of the image on screen.
	 */
	int actual = 0;
	SimpleDateFormat timeonly = new SimpleDateFormat("HH:mm:ss");
	SimpleDateFormat datetime = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");

	public static void main(String[] arg)
	{
		SnapViewer viii = new SnapViewer();
		viii.main2(arg);
	}

	public void main2(String[] arg)
	{

		// Fewer than two arguments exit at once.
		if (arg.length < 2) System.exit(0);
		// Showing and hiding the window creates the native peer, so getInsets below returns real
		// values.
		this.setVisible(true);
		this.setVisible(false);
		this.setFont(new Font("Arial", Font.BOLD, 24));

		camname = arg[1];
		this.setTitle("SnapViewer - " + camname);
		this.setLayout(new BorderLayout());
		this.setResizable(true);
		this.setBounds(100, 100, 640, 480 + TOOLSIZE + this.getInsets().top);
		this.setBackground(Color.lightGray);

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		toolbar = new ToolBar();
		toolbar.setLayout(new BorderLayout());
		this.add(toolbar, BorderLayout.SOUTH);

		image = new SnapImage();
		this.add(image, BorderLayout.CENTER);

		next = new MoveButton();
		next.addActionListener(this);
		toolbar.add(next, BorderLayout.EAST);
		prev = new MoveButton();
		prev.addActionListener(this);
		toolbar.add(prev, BorderLayout.WEST);
		actlab = new Label("");
		actlab.setAlignment(Label.CENTER);
		toolbar.add(actlab, BorderLayout.CENTER);

		imagelist = GetImageList(arg[0], camname);

		if (arg.length > 2) CalcActual(arg[2]);

		LoadActual();

		this.setVisible(true);
		this.show();
	}

	/**
	 * Insertion sort by lastModified; a file goes after any with an equal time, so ties keep the
	 * listing order. A missing directory gives an empty list.
	 */
	private Vector GetImageList(String path, String unused)
	{
		Vector ilvec = new Vector();
		File dir = new File(path + "/" + camname);
		if (!dir.exists() || !dir.isDirectory()) return ilvec;
		File[] flist = dir.listFiles();
		for (int i = 0; i < flist.length; i++)
		{
			if (!flist[i].isFile()) continue;
			long dim = flist[i].lastModified();
			int idx = 0;
			while (idx < ilvec.size() && ((File) ilvec.elementAt(idx)).lastModified() <= dim)
				idx++;
			ilvec.insertElementAt(flist[i], idx);
		}
		return ilvec;
	}

	/**
	 * ttg is 14 digits: year, month, day, hour, minute and second at offsets 0, 4, 6, 8, 10 and
	 * 12. A short or bad string stops at that field and keeps the fields set before it.
	 */
	private void CalcActual(String ttg)
	{
		Date dte = new Date();
		try
		{
			dte.setYear(Integer.parseInt(ttg.substring(0, 4)) - 1900);
			int mon = Integer.parseInt(ttg.substring(4, 6)) - 1;
			// Day 1 first, so a current day past the new month's end does not roll the month over.
			dte.setDate(1);
			dte.setMonth(mon);
			dte.setDate(Integer.parseInt(ttg.substring(6, 8)));
			dte.setHours(0);
			dte.setMinutes(0);
			dte.setSeconds(0);
			dte.setHours(Integer.parseInt(ttg.substring(8, 10)));
			dte.setMinutes(Integer.parseInt(ttg.substring(10, 12)));
			dte.setSeconds(Integer.parseInt(ttg.substring(12, 14)));
		}
		catch (Exception e)
		{
		}
		;
		long dato = dte.getTime();
		int idx = 0;
		// Picks the first image modified after that time, or the last image when there is none.
		while (idx < imagelist.size() && ((File) imagelist.elementAt(idx)).lastModified() <= dato)
			idx++;
		if (idx < imagelist.size()) actual = idx;
		else actual = imagelist.size() - 1;
	}

	private void LoadActual()
	{

		try
		{
			File fff = (File) imagelist.elementAt(actual);
			// The suffix test is case-sensitive; toolkit images load in the background, and
			// SnapImage repaints when they are complete.
			if (fff.getAbsolutePath().endsWith(".bmp")) im = BMPDecoder.read(fff);
			else im = Toolkit.getDefaultToolkit().getImage(fff.getAbsolutePath());
			image.repaint();
			Date dte = new Date(fff.lastModified());
			actlab.setText(datetime.format(dte));

			// Each button shows its neighbour's time, or || at either end of the list.
			if (actual > 0)
			{
				fff = (File) imagelist.elementAt(actual - 1);
				dte = new Date(fff.lastModified());
				prev.setLabel(timeonly.format(dte));
			}
			else prev.setLabel("||");

			if (actual < imagelist.size() - 1)
			{
				fff = (File) imagelist.elementAt(actual + 1);
				dte = new Date(fff.lastModified());
				next.setLabel(timeonly.format(dte));
			}
			else next.setLabel("||");
		}
		catch (Exception e)
		{
			// Any failure, including an empty list, leaves no image.
			e.printStackTrace();
			im = null;
		}

	}

	public void actionPerformed(ActionEvent e)
	{
		// The bounds checks make clicks at either end do nothing.
		if (e.getSource() == prev && actual > 0)
		{
			actual--;
			LoadActual();
		}
		if (e.getSource() == next && actual < imagelist.size() - 1)
		{
			actual++;
			LoadActual();
		}
	}

	protected void processWindowEvent(WindowEvent e)
	{

		switch (e.getID())
		{
			case WindowEvent.WINDOW_CLOSING:
				{
					try
					{
						this.setVisible(false);
						this.dispose();
						break;
					}
					catch (Exception ee)
					{
					}
				}
		}
		super.processWindowEvent(e);
	}

}
