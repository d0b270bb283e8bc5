package standin;

import cost.util.Record;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * STAND-IN part of the gate stand-in: a camera that sends a picture to an LStreamImage as rows of
 * a tag (fields id, kind, data, type, level; keys id and kind): an INFO row (coding, e.g.
 * "JPG420:80", resolution type and level), one row per tile ("col,row", the tile bytes as the
 * record buffer) and a TIME row ("I:" and the UTC time), which repaints. Codings: Y544HK (coded
 * here) and JPG444/JPG420 (standin.JpegTiles). Gate console: "CAMERA tag id coding type level file".
 */
public class CameraFeed
{
	static final int[][] SIZES = { { 160, 120, 192, 144 }, { 320, 240, 384, 288 }, { 640, 480, 768, 576 } };

	public static void Send(TagStore store, String tag, String id, String coding, int type, int level, File pic) throws Exception
	{
		int w = SIZES[level][2 * type], h = SIZES[level][2 * type + 1], t = 8 << level;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(ImageIO.read(pic), 0, 0, w, h, null);
		g.dispose();
		int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
		// the client's colour tables take video levels (16..235)
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = Video(rgb[i] >> 16 & 255) << 16 | Video(rgb[i] >> 8 & 255) << 8 | Video(rgb[i] & 255);
		String cod = coding.split(":")[0];
		int factor = coding.indexOf(':') < 0 ? 0 : Integer.parseInt(coding.substring(coding.indexOf(':') + 1));
		JpegTiles jt = new JpegTiles(cod.equals("JPG420") ? 1 : 3, factor);
		store.Change(Row(tag, null, id, "INFO", coding, "" + type, "" + level));
		for (int r = 0; r < h / t; r++)
			for (int c = 0; c < w / t; c++)
				store.Change(Row(tag, cod.equals("Y544HK") ? Y544HK(rgb, w, c * t, r * t, t) : jt.Tile(rgb, w, c * t, r * t, t, t),
						id, c + "," + r, "", "", ""));
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		store.Change(Row(tag, null, id, "TIME", "I:" + f.format(new Date()), "", ""));
	}

	static int Video(int c)
	{
		return 16 + c * 219 / 255;
	}

	static Record Row(String tag, byte[] buffer, String... values)
	{
		Record r = new Record(values.length, tag);
		r.fieldValues = values;
		r.alive = true;
		r.buffer = buffer;
		return r;
	}

	static ByteArrayOutputStream out;
	static int acc, nbits;

	static void Put(int v, int n)
	{
		for (int i = n - 1; i >= 0; i--)
		{
			acc = (acc << 1) | ((v >> i) & 1);
			if (++nbits == 8)
			{
				out.write(acc);
				acc = nbits = 0;
			}
		}
	}

	/**
	 * Codes a t x t tile in Y544HK: per pixel a 5-bit luminance level as a prefix code (0 same level,
	 * 10s one step, 110s two steps, s=1 up, 111 and 5 bits any level), then per 2x2 block the 4-bit
	 * Cr and Cb, all in one bit stream.
	 */
	static synchronized byte[] Y544HK(int[] rgb, int pw, int x0, int y0, int t)
	{
		out = new ByteArrayOutputStream();
		acc = nbits = 0;
		int last = 0;
		for (int y = 0; y < t; y++)
			for (int x = 0; x < t; x++)
			{
				int p = rgb[(y0 + y) * pw + x0 + x], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
				int st = Math.min(31, (int) Math.round((0.299 * r + 0.587 * g + 0.114 * b) / 8));
				int d = st - last;
				if (d == 0) Put(0, 1);
				else if (Math.abs(d) == 1) Put(d > 0 ? 5 : 4, 3);
				else if (Math.abs(d) == 2) Put(d > 0 ? 13 : 12, 4);
				else Put(0xe0 | st, 8);
				last = st;
			}
		for (int y = 0; y < t; y += 2)
			for (int x = 0; x < t; x += 2)
			{
				double cr = 0, cb = 0;
				for (int k = 0; k < 4; k++)
				{
					int p = rgb[(y0 + y + k / 2) * pw + x0 + x + k % 2], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
					cr += (128 + 0.5 * r - 0.418688 * g - 0.081312 * b) / 4;
					cb += (128 - 0.168736 * r - 0.331264 * g + 0.5 * b) / 4;
				}
				Put(Math.min(15, (int) Math.round(cr / 16)), 4);
				Put(Math.min(15, (int) Math.round(cb / 16)), 4);
			}
		Put(0, 16 - nbits); // the client reads a byte ahead
		return out.toByteArray();
	}
}
