/*
 * Shows a live picture built from tiles that arrive as records of a source table. Init replays the
 * table's existing rows and then links to it, so that OnUpdate passes each new or changed row to
 * IncomingRecord. An INFO record sets the picture size, the tile size and the encoding. It also
 * recreates the offscreen image img with its Graphics gr and builds the colour palette. Later tile
 * records are decoded into gr at their column and row, and paint scales img onto the canvas.
 * Optional table cells receive the widget id, the latest timestamp, and the start and end commands
 * that Init and Kill write.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.StringTokenizer;

public class LStreamImage extends Canvas implements LWidgetinterface, MouseListener {
	public LWidget lw=new LWidget(this);
	
	LT_interface sourcelti=null;
	String sourcenam=null;
	/**
	 * When set, only records whose field filtfield equals this widget's unique id are shown; it
	 * stays null unless FILTER has the form ID:n.
	 */
	String filter=null;
	int filtfield=0;
	Image img=null;
	Graphics gr=null;
	
	public int res_type,res_level,w,h;
	// image size per [res_level][res_type], packed as width<<16|height
	static int ResTable[][] =
		{{160<<16|120,192<<16|144},{320<<16|240,384<<16|288},{640<<16|480,768<<16|576}};
	int encoding=0;
	int factor=0;
	/**
	 * Tile width and height in pixels (8<<res_level), their log2 shifts that turn a tile column
	 * and row into pixel offsets, and the pixel count of one tile.
	 */
	int stpw, stph, sh_stpw, sh_stph, st_size;
	/**
	 * Maps a packed YUV index to a Color and is rebuilt by every INFO record: 8192 entries (5+4+4
	 * bits) for encoding 1, 262144 entries (6+6+6 bits) for encodings 2 and 3.
	 */
	Color yuvpal[]=null;
	/**
	 * For encoding 1 it holds the luma of each tile pixel, pre-shifted by 8 so the chroma bits can
	 * be ORed in; for encodings 2 and 3 it is the work area given to the JPEG decoder.
	 */
	int buffer[]=null;
	short g_buffer[]=null;
	K_JPEGdecode jdec=null;
	Date times=null;
	String putid=null,storetime=null;
	LT_interface timelti=null;
	int timendx[]=null;
	String storecmd=null,cmdon_start=null,cmdon_end=null;
	LT_interface cmdlti=null;
	int cmdndx[]=null;
	
//*****************************************************************
//****                      Init  Graph
//*****************************************************************
public void SetBase(LBase b) { lw.InitFromBase(b); }

/**
 * The id cell is written before the source is read. The existing rows are replayed and the
 * observer link is made under the same source lock.
 */
public void Init() {
	int ndx[]=new int [2];

	if (putid!=null) {
		LT_interface lti=lw.g.LTparse(lw.lb,putid,ndx);
		if (lti!=null)
			lti.setValueRowCol(ndx[0],ndx[1],lw.uniqueid);
	}
	if (storetime!=null) {
		timendx=new int[2];
		timelti=lw.g.LTparse(lw.lb,storetime,timendx);
	}
	if (storecmd!=null) {
		cmdndx=new int[2];
		cmdlti=lw.g.LTparse(lw.lb,storecmd,cmdndx);
	}
	if (sourcenam!=null) {
		sourcelti=lw.g.LTparse(lw.lb,sourcenam,ndx);
		if (sourcelti!=null) {
			sourcelti.Lock();
			try {
			// Row 0 is skipped and the rows from 1 on are replayed in order, so an INFO row has to
			// precede the tile rows it describes for them to be drawn.
			for(int i=1;i<sourcelti.getRowCount();i++)
				IncomingRecord(sourcelti.getRecord(i));
			lw.ObsLinkTo(sourcelti.getObservable());
			} finally {
				sourcelti.UnLock();
			}
		}
	}
	setEnabled(lw.enable);
	addMouseListener(this);
	// The STARTCMD text, with its names resolved, goes into the CMDTO cell; Kill later writes
	// ENDCMD to the same cell.
	if (cmdon_start!=null && cmdlti!=null)	
		cmdlti.setValueRowCol(cmdndx[0],cmdndx[1],lw.g.ResolvePlusNames(lw.lb,cmdon_start));
}

//*****************************************************************
//****                       Parse Parameters
//*****************************************************************
public boolean ParseParam(String par , String val, int i, int j) {
	if (par.equals("SOURCE")) {
		sourcenam=val;
		return true;
	}
	// FILTER=ID:3 lets through only records whose field 3 holds this widget's unique id; any other
	// value, or a number that fails to parse, leaves filtering off but is still accepted.
	if (par.equals("FILTER")) {
		if (val.startsWith("ID:")) {
			try {
				filtfield=Integer.parseInt(val.substring(3));
				filter=lw.uniqueid;
				return true;
			} catch (Exception e) {}
		}
		return true;
	}
	if (par.equals("PUTID")) {
		putid=val;
		return true;
	}
	if (par.equals("TIMETO")) {
		storetime=val;
		return true;
	}
	if (par.equals("CMDTO")) {
		storecmd=val;
		return true;
	}
	if (par.equals("STARTCMD")) {
		cmdon_start=val;
		return true;
	}
	if (par.equals("ENDCMD")) {
		cmdon_end=val;
		return true;
	}

	return lw.ParseParam(par,val,i,j);

}

//*****************************************************************
//****                      Graph Utilty
//*****************************************************************

public Dimension getPreferredSize() { return new Dimension(w,h); }

public void paint(Graphics g) {
	if (img==null) return;
	
	// The image keeps its decoded size and is scaled to the widget's current width and height.
	g.drawImage(img,0,0,lw.width,lw.height,null);
	if (times!=null) {
		g.setColor(Color.white);
		g.drawString(times.toLocaleString(),6,16);
		g.setColor(Color.black);
	}
}

/**
 * Skips the default background clear, because paint covers the area with the image.
 */
public void update(Graphics g) {
	paint(g);
}

//*****************************************************************
//****                     Notifications
//*****************************************************************

public void OnUpdate(LT_interface lti,int col,int row) {
	// col is the table's notification code: only an added (1) or changed (3) row brings a record
	if (col==1 || col==3) IncomingRecord(sourcelti.getRecord(row));
}

/**
 * Only command 2, which opens the frame named by val, and command 7, which starts a login, do
 * anything; 0 and other codes have no effect.
 */
public void OnAction(int cmd, String val, int i, int j) {
	if (cmd==0) return;
	int k=0;
	
	if (val==null) val="";
	StringTokenizer toke = new StringTokenizer(val,";");
	String vals[] = new String[k=toke.countTokens()];
	for(int m=0;m<k;m++)
		vals[m]=toke.nextToken().trim();
	
	switch (cmd) {
	case 2:
		lw.g.CallFrame(lw.lb,val);
		break;
	case 7:
		lw.g.CallLogin(0);
		break;		
	}
}

//*****************************************************************
//****                   Other Graph interfaces
//*****************************************************************
public LWidget GetLWidget() { return lw; }

/**
 * The end command is written before unlinking, then gr and img are released, so paint draws
 * nothing until a new INFO record builds another image.
 */
public void Kill() {
	if (cmdon_end!=null && cmdlti!=null)	
		cmdlti.setValueRowCol(cmdndx[0],cmdndx[1],lw.g.ResolvePlusNames(lw.lb,cmdon_end));

	lw.ObsUnlinkAll();
	if (gr!=null)
		gr.dispose();
	gr=null;
	if (img!=null)
		img.flush();
	img=null;
}

public void SetGhost(boolean ghost) {
	System.out.println("MISSING METHOD");
}

public void SetEditMode(boolean editmode) {
	System.out.println("MISSING METHOD");
}

public void ChangeProperty(int diff) {
	switch (diff) {
	}
}

public void Refresh() { repaint(); }

//*****************************************************************
//****                  Incoming Data Record
//*****************************************************************
private void IncomingRecord(Record rec) {

	if (filter!=null) {
		if (!filter.equals(rec.fieldValues[filtfield])) return; 
	}

	// INFO layout: field 2 is the encoding code with an optional ":factor", field 3 is res_type (0
	// or 1) and field 4 is res_level (0 to 2).
	if (rec.fieldValues[1].equals("INFO")) {
		try {
			System.out.println(""+rec);
			res_type=Integer.parseInt(rec.fieldValues[3]);
			res_level=Integer.parseInt(rec.fieldValues[4]);
			
			// Example: res_level 1 with res_type 0 gives 320x240, 16x16 tiles, both shifts equal
			// to 4 and st_size 256.
			w=ResTable[res_level][res_type]>>16;
			h=ResTable[res_level][res_type]&0xffff;
			stpw=8<<res_level;
			for(sh_stpw=0;(1<<sh_stpw)<stpw;sh_stpw++);
			stph=8<<res_level;
			for(sh_stph=0;(1<<sh_stph)<stph;sh_stph++);
			st_size=stpw*stph;
			if (gr!=null)
				gr.dispose();
			gr=null;
			if (img!=null)
				img.flush();
			img=null;
			// Retries every 100 ms until an image is obtained and blocks this thread meanwhile; an
			// interrupt lands in the catch below.
			while (true) {
				img=lw.g.CreateImage(w,h);
				if (img!=null) break;
				System.out.println("Cannot Create Image");
				Thread.sleep(100);
			}
			gr=img.getGraphics();
			gr.setColor(Color.black);
			gr.fillRect(0,0,w,h);
			setSize(w,h);
			
			int plus=0;
			String cod;
			// JPG420:50 yields the code JPG420 and factor 50; with no colon, or with an unparsable
			// number, factor keeps its earlier value.
			if ((plus=rec.fieldValues[2].indexOf(':')) >=0) {
				cod=rec.fieldValues[2].substring(0,plus).trim();
				try {
					factor=Integer.parseInt(rec.fieldValues[2].substring(plus+1));
					
				} catch (Exception e) {}
			}
			else
				cod=rec.fieldValues[2].trim();
		
		// Unknown codes give encoding 0, for which tile records are parsed for position and then
		// ignored.
		if (cod.equals("Y544HK")) encoding=1;
		else if (cod.equals("JPG444")) encoding=2;
		else if (cod.equals("JPG420")) encoding=3;
		else encoding=0;
		
		switch (encoding) {
		case 1 :
			yuvpal=new Color [8192];
			for(int i=0;i<8192;i++) {
				// Bits 8-12 of the index hold a 5-bit Y, and bits 4-7 and 0-3 hold two 4-bit
				// chroma values; each is scaled back to 0..255 before conversion and clamping.
				int y=((i>>8)&0x1f)<<3, u=((i>>4)&0xf)<<4, v=((i)&0xf)<<4;
				int r = (int) Math.rint(1.164 * (y - 16) + 1.596 * (u - 128));
				int g = (int) Math.rint(1.164 * (y - 16) - 0.813 * (u - 128) - 0.391 * (v - 128));
				int b = (int) Math.rint(1.164 * (y - 16)  + 2.018 * (v - 128));
				if (r < 0) r = 0;	if (r > 255) r = 255;
				if (g < 0) g = 0;	if (g > 255) g = 255;
				if (b < 0) b = 0;	if (b > 255) b = 255;
				yuvpal[i]=new Color(r,g,b);
			}
			buffer=new int[st_size];
			break;
		case 2 :
		case 3 :
			yuvpal=new Color [262144];
			for(int i=0;i<262144;i++) {
				// The same conversion in integer fixed point: coefficients are the float ones
				// times 1024, negatives are clamped before the shift by 10, and values over 255
				// are clamped after it.
				int y=((i>>12)&0x3f)<<2, u=((i>>6)&0x3f)<<2, v=((i)&0x3f)<<2;
				int r = (1192 * (y - 16) + 1634 * (u - 128));
				int g = (1192 * (y - 16) -  833 * (u - 128) - 400 * (v - 128));
				int b = (1192 * (y - 16) + 2066 * (v - 128));
				if (r < 0) r = 0; if (g < 0) g = 0; if (b < 0) b = 0;
				r>>=10; g>>=10; b>>=10;
				if (r > 255) r = 255; if (g > 255) g = 255; if (b > 255) b = 255;
				yuvpal[i]=new Color(r,g,b);
			}
			g_buffer=new short[450];
			buffer=new int[1000];
			// JPG444 builds the decoder with 3 as its first argument and JPG420 with 1, both sized
			// for one stpw by stph tile.
			if (encoding==2)
				jdec=new K_JPEGdecode(3, stpw, stph, factor);
			else
				jdec=new K_JPEGdecode(1, stpw, stph, factor);
			break;
		default:
			break;
		}
		
		} catch (Exception e) { e.printStackTrace(); }
		return;
	}
	
	if (rec.fieldValues[1].equals("REFRESH")) {
		repaint();
		return;
	}
	if (rec.fieldValues[1].equals("TIME")) {
		// The first two characters are a prefix. Only I: is parsed into the overlay time, but the
		// remaining text is written to the TIMETO cell whatever the prefix.
		String tim=rec.fieldValues[2].substring(2);
		if (rec.fieldValues[2].startsWith("I:"))
			times=Cella.ParseTSUTC2Local(tim);
		if (timelti!=null)
			timelti.setValueRowCol(timendx[0],timendx[1],tim);
		repaint();
		return;
	}

	// The tile position is field 1, given as row or col,row; for example 3,2 with 16-pixel tiles
	// lands at x 48, y 32. Any parse or decode exception drops the record without a message.
	int col=0,row=0,k=0;
	try {
		if ((k=rec.fieldValues[1].indexOf(','))<0)
			row=Integer.parseInt(rec.fieldValues[1]);
		else {
			row=Integer.parseInt(rec.fieldValues[1].substring(k+1));
			col=Integer.parseInt(rec.fieldValues[1].substring(0,k));
		}

		int cl=0, st=0, k0=0,lastcol=-1;
		cl=0xff000000;
		switch (encoding) {
		case 1:
			int x=col<<sh_stpw;
			int y=row<<sh_stph;
			int acc=0, pos=0;
			/* luminance: variable-length coded deltas, one per pixel of the tile */
			for (int i = 0; i < st_size; )
			{
				acc = (acc << 8) | Global.toInt(rec.buffer[pos++]); 
				k0 += 8;
				while ( k0 > 0) {
					int bit = (acc >> (k0 - 1)) & 0x01;
					
					if (bit != 0) {
						// When fewer bits are buffered than the code needs, the loop breaks out,
						// the next byte is appended below the current bits, and decoding resumes
						// at the same position.
						if (k0 <3) break;
						bit = (acc >> (k0 - 2)) & 0x01;
						if (bit == 0) {
							bit = (acc >> (k0 - 3)) & 0x01;
							if (bit != 0) st += 1; else st -= 1;
							k0 -=3;
						} else {
							bit = (acc >> (k0 - 3)) & 0x01;
							if (bit == 0) {
								if (k0 <4) break;
								bit = (acc >> (k0 - 4)) & 0x01;
								if (bit != 0) st += 2; else st -= 2;
								k0 -=4;
							} else {
								if (k0 <8) break;
								st = (acc >> (k0 - 8)) & 0x1f;
								k0 -=8;
							}
						}
					}
					else k0--;	
					buffer[i++]=st<<8;
					if (i>=st_size) break;
				}
			}
			/* chrominance: one pair of 4-bit values per 2x2 pixel block */
			int hi=0,lo=0;
			boolean first=true;
			for (int i = 0, j = 0; i < stph; ) {
				acc = (acc << 8) | Global.toInt(rec.buffer[pos++]);
				k0 += 8;
				while (k0 >= 4) {
					if (first)
						hi= (acc >> (k0 - 4)) & 0x0f;
				    else
						lo= (acc >> (k0 - 4)) & 0x0f;

				    k0 -= 4;
				    first=!first;

				    if (first)
				    {
				    	int base=i*stpw;
				    	// The palette index is luma<<8 | hi<<4 | lo, which matches the 13-bit
				    	// layout built for encoding 1; setColor is called only when the colour
				    	// changes.
				    	cl=buffer[base+j] | hi<<4 | lo;
				    	if (cl!=lastcol) {gr.setColor(yuvpal[cl]);lastcol=cl;}
						gr.fillRect(x+j,y+i,1,1);
						
						cl=buffer[base+stpw+j] | hi<<4 | lo;
				    	if (cl!=lastcol) {gr.setColor(yuvpal[cl]);lastcol=cl;}
						gr.fillRect(x+j,y+i+1,1,1);
						j++;
				    	
				    	cl=buffer[base+j] | hi<<4 | lo;
				    	if (cl!=lastcol) {gr.setColor(yuvpal[cl]);lastcol=cl;}
						gr.fillRect(x+j,y+i,1,1);
						
						cl=buffer[base+stpw+j] | hi<<4 | lo;
				    	if (cl!=lastcol) {gr.setColor(yuvpal[cl]);lastcol=cl;}
						gr.fillRect(x+j,y+i+1,1,1);
						j++;
						
						if (j>=stpw) {
							j=0;
							i+=2;
							if (i>=stph) break;
						}
					}
				}
			}
			break;

		case 2:
		case 3:
			x=col<<sh_stpw;
			y=row<<sh_stph;
			jdec.mcu_buffer=g_buffer;
			jdec.image_buffer=buffer;
			int jb[]=jdec.Decode(rec.buffer,0);
			int kk=0,u=0,v=0,r=0,b=0;
			// Each pair of decoded ints covers two horizontal pixels. Their high bytes give each
			// pixel's top 6 index bits, while the second low byte and the first low byte supply
			// the shared middle and low 6 bits, all cut from 8 bits to 6.
			for(int i=0;i<stph;i++) {
				for(int j=0;j<stpw;j+=2) {
					u=jb[kk]>>8; v=jb[kk++]&0xff;
					r=jb[kk]>>8; b=jb[kk++]&0xff;
					cl=u>>2<<12 | b>>2<<6 | v>>2;
					if (cl!=lastcol) {gr.setColor(yuvpal[cl]);lastcol=cl;}
					r=r>>2<<12 | b>>2<<6 | v>>2;
					// Two differing pixels are drawn one at a time, and equal ones as a single
					// 2-pixel rectangle.
					if (r!=cl) {
						gr.fillRect(x+j,y+i,1,1);
						gr.setColor(yuvpal[r]);lastcol=r;
						gr.fillRect(x+j+1,y+i,1,1);
					} else {
						gr.fillRect(x+j,y+i,2,1);
					}
				}
			}
			break;
		}

	} catch (Exception e) {}
}

public void mouseClicked(MouseEvent e) {
}

public void mousePressed(MouseEvent e) {
}

public void mouseReleased(MouseEvent e) {
	// AWT sets the meta flag for the right mouse button, so this runs the configured right-click
	// action with the click position.
	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK)
		lw.StdAction(lw.actonrgtclick,lw.argonrgtclick,e.getX(),e.getY());
}

public void mouseEntered(MouseEvent e) {
}

public void mouseExited(MouseEvent e) {
}


}
