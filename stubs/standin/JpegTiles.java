package standin;

import cost.lambda.K_JPEGdecode;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN part of the gate stand-in: the camera's tile coder, the forward half of
 * cost.lambda.K_JPEGdecode (same scan layout, tables and quality factor), so that the stand-in can
 * send JPEG tiles of a picture to an LStreamImage.
 */
public class JpegTiles
{
	final int mode, factor;
	final int[][] qt;
	final int[][] code = new int[4][256], size = new int[4][256];
	ByteArrayOutputStream out;
	int acc, nbits;
	/** The DCT basis at [x * 8 + u]: C(u)/2 cos((2x+1)u pi/16). */
	static final double[] COS = new double[64];
	static {
		for (int i = 0; i < 64; i++)
			COS[i] = (i % 8 == 0 ? Math.sqrt(0.5) : 1) * Math.cos((2 * (i / 8) + 1) * (i % 8) * Math.PI / 16) / 2;
	}

	public JpegTiles(int mode, int factor)
	{
		this.mode = mode;
		this.factor = factor;
		qt = K_JPEGdecode.Quant(factor);
		for (int t = 0; t < 4; t++)
		{
			int c = 0, k = 0;
			for (int l = 1; l <= 16; l++, c <<= 1)
				for (int n = 0; n < K_JPEGdecode.BITS[t][l - 1]; n++, c++, k++)
				{
					code[t][K_JPEGdecode.VALS[t][k]] = c;
					size[t][K_JPEGdecode.VALS[t][k]] = l;
				}
		}
	}

	void Put(int v, int n)
	{
		for (int i = n - 1; i >= 0; i--)
		{
			acc = (acc << 1) | ((v >> i) & 1);
			if (++nbits == 8)
			{
				out.write(acc);
				if (acc == 0xff) out.write(0);
				acc = nbits = 0;
			}
		}
	}

	void Value(int t, int rs, int v)
	{
		Put(code[t][rs], size[t][rs]);
		int s = rs & 15;
		if (s > 0) Put(v < 0 ? v + (1 << s) - 1 : v, s);
	}

	static int Size(int v)
	{
		int s = 0;
		for (v = Math.abs(v); v > 0; v >>= 1) s++;
		return s;
	}

	/** Codes one 8x8 block of samples (0..255) with table c, the DC predicted from pred[comp]. */
	void Block(double[] px, int c, int[] pred, int comp)
	{
		int[] q = new int[64];
		for (int v = 0; v < 8; v++)
			for (int u = 0; u < 8; u++)
			{
				double s = 0;
				for (int y = 0; y < 8; y++)
					for (int x = 0; x < 8; x++)
						s += COS[x * 8 + u] * COS[y * 8 + v] * (px[y * 8 + x] - 128);
				q[v * 8 + u] = (int) Math.round(s / qt[c][v * 8 + u]);
			}
		int d = q[0] - pred[comp];
		pred[comp] = q[0];
		Value(c, Size(d), d);
		int run = 0;
		for (int k = 1; k < 64; k++)
		{
			int a = q[K_JPEGdecode.ZIGZAG[k]];
			if (a == 0) { run++; continue; }
			for (; run > 15; run -= 16) Value(2 + c, 0xf0, 0);
			Value(2 + c, run << 4 | Size(a), a);
			run = 0;
		}
		if (run > 0) Value(2 + c, 0, 0);
	}

	/** Codes the w x h tile at x0,y0 of a picture of rgb pixels (width pw) into one scan. */
	public byte[] Tile(int[] rgb, int pw, int x0, int y0, int w, int h)
	{
		out = new ByteArrayOutputStream();
		acc = nbits = 0;
		int m = (mode == 1) ? 16 : 8, sub = (mode == 1) ? 2 : 1;
		int[] pred = new int[3];
		for (int my = 0; my < h; my += m)
			for (int mx = 0; mx < w; mx += m)
			{
				double[][] b = new double[6][64];
				int ny = sub * sub;
				for (int y = 0; y < m; y++)
					for (int x = 0; x < m; x++)
					{
						int p = rgb[(y0 + Math.min(my + y, h - 1)) * pw + x0 + Math.min(mx + x, w - 1)];
						int r = p >> 16 & 255, g = p >> 8 & 255, bl = p & 255;
						b[(y >> 3) * sub + (x >> 3)][(y & 7) * 8 + (x & 7)] = 0.299 * r + 0.587 * g + 0.114 * bl;
						int ci = (y / sub) * 8 + x / sub;
						b[ny][ci] += (128 - 0.168736 * r - 0.331264 * g + 0.5 * bl) / (sub * sub);
						b[ny + 1][ci] += (128 + 0.5 * r - 0.418688 * g - 0.081312 * bl) / (sub * sub);
					}
				for (int k = 0; k < ny + 2; k++)
					Block(b[k], k < ny ? 0 : 1, pred, k < ny ? 0 : k - ny + 1);
			}
		if (nbits > 0) Put(0x7f, 8 - nbits);
		return out.toByteArray();
	}
}
