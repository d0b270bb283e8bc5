package cost.lambda;

/**
 * Decoder of the JPEG camera tiles of LStreamImage. A tile is one baseline JPEG scan without
 * markers: the MCUs of the tile row by row, each MCU the blocks of Y, Cb and Cr interleaved, coded
 * with the Huffman tables of the JPEG standard (Annex K) and the standard quantisation tables
 * scaled by factor as a quality from 1 to 100 (0 means 50), DC predictions starting from 0 at the
 * tile, 0xFF data bytes followed by a stuffed 0x00. Mode 3 is 4:4:4 (an 8x8 MCU: Y, Cb, Cr), mode
 * 1 is 4:2:0 (a 16x16 MCU: four Y blocks, Cb, Cr). Decode gives a word per pixel, row by row:
 * pixel 2n of a row is Y&lt;&lt;8|Cb and pixel 2n+1 is Y&lt;&lt;8|Cr, with the chroma of pixel 2n.
 */
public class K_JPEGdecode
{
	public static final int[] ZIGZAG = {
		0,1,8,16,9,2,3,10,17,24,32,25,18,11,4,5,12,19,26,33,40,48,41,34,27,20,13,6,7,14,21,28,
		35,42,49,56,57,50,43,36,29,22,15,23,30,37,44,51,58,59,52,45,38,31,39,46,53,60,61,54,47,55,62,63 };
	public static final int[][] QBASE = { {
		16,11,10,16,24,40,51,61, 12,12,14,19,26,58,60,55, 14,13,16,24,40,57,69,56, 14,17,22,29,51,87,80,62,
		18,22,37,56,68,109,103,77, 24,35,55,64,81,104,113,92, 49,64,78,87,103,121,120,101, 72,92,95,98,112,100,103,99 }, {
		17,18,24,47,99,99,99,99, 18,21,26,66,99,99,99,99, 24,26,56,99,99,99,99,99, 47,66,99,99,99,99,99,99,
		99,99,99,99,99,99,99,99, 99,99,99,99,99,99,99,99, 99,99,99,99,99,99,99,99, 99,99,99,99,99,99,99,99 } };
	/** Code counts per length 1..16 and symbols: DC luminance, DC chrominance, AC luminance, AC chrominance. */
	public static final int[][] BITS = {
		{0,1,5,1,1,1,1,1,1,0,0,0,0,0,0,0}, {0,3,1,1,1,1,1,1,1,1,1,0,0,0,0,0},
		{0,2,1,3,3,2,4,3,5,5,4,4,0,0,1,0x7d}, {0,2,1,2,4,4,3,4,7,5,4,4,0,1,2,0x77} };
	public static final int[][] VALS = {
		{0,1,2,3,4,5,6,7,8,9,10,11}, {0,1,2,3,4,5,6,7,8,9,10,11}, {
		0x01,0x02,0x03,0x00,0x04,0x11,0x05,0x12,0x21,0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,
		0x14,0x32,0x81,0x91,0xa1,0x08,0x23,0x42,0xb1,0xc1,0x15,0x52,0xd1,0xf0,0x24,0x33,0x62,0x72,
		0x82,0x09,0x0a,0x16,0x17,0x18,0x19,0x1a,0x25,0x26,0x27,0x28,0x29,0x2a,0x34,0x35,0x36,0x37,
		0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,0x56,0x57,0x58,0x59,
		0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,0x83,
		0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,0x95,0x96,0x97,0x98,0x99,0x9a,0xa2,0xa3,
		0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xc2,0xc3,
		0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,0xe1,0xe2,
		0xe3,0xe4,0xe5,0xe6,0xe7,0xe8,0xe9,0xea,0xf1,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa }, {
		0x00,0x01,0x02,0x03,0x11,0x04,0x05,0x21,0x31,0x06,0x12,0x41,0x51,0x07,0x61,0x71,0x13,0x22,
		0x32,0x81,0x08,0x14,0x42,0x91,0xa1,0xb1,0xc1,0x09,0x23,0x33,0x52,0xf0,0x15,0x62,0x72,0xd1,
		0x0a,0x16,0x24,0x34,0xe1,0x25,0xf1,0x17,0x18,0x19,0x1a,0x26,0x27,0x28,0x29,0x2a,0x35,0x36,
		0x37,0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,0x56,0x57,0x58,
		0x59,0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,
		0x82,0x83,0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,0x95,0x96,0x97,0x98,0x99,0x9a,
		0xa2,0xa3,0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,
		0xc2,0xc3,0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,
		0xe2,0xe3,0xe4,0xe5,0xe6,0xe7,0xe8,0xe9,0xea,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa } };

	public short[] mcu_buffer;
	public int[] image_buffer;
	int mode, tileW, tileH, mcuW, mcuH;
	int[][] qt = new int[2][64];
	/** Per table: the first code, the first symbol index and the last code of each length. */
	int[][] mincode = new int[4][17], valptr = new int[4][17], maxcode = new int[4][18];
	static final double[][] COS = new double[8][8];
	static {
		for (int x = 0; x < 8; x++)
			for (int u = 0; u < 8; u++)
				COS[x][u] = (u == 0 ? Math.sqrt(0.5) : 1) * Math.cos((2 * x + 1) * u * Math.PI / 16) / 2;
	}
	byte[] src;
	int pos, acc, nbits;

	public K_JPEGdecode(int mode, int tileW, int tileH, int factor)
	{
		this.mode = mode;
		this.tileW = tileW;
		this.tileH = tileH;
		mcuW = mcuH = (mode == 1) ? 16 : 8;
		qt = Quant(factor);
		for (int t = 0; t < 4; t++)
		{
			int code = 0, k = 0;
			for (int l = 1; l <= 16; l++)
			{
				valptr[t][l] = k;
				mincode[t][l] = code;
				code += BITS[t][l - 1];
				k += BITS[t][l - 1];
				maxcode[t][l] = BITS[t][l - 1] > 0 ? code - 1 : -1;
				code <<= 1;
			}
		}
		mcu_buffer = new short[64 * 6];
	}

	/** The two quantisation tables (natural order) for a quality factor, scaled as the IJG coder does. */
	public static int[][] Quant(int factor)
	{
		int q = (factor <= 0) ? 50 : Math.min(factor, 100);
		int scale = (q < 50) ? 5000 / q : 200 - 2 * q;
		int[][] t = new int[2][64];
		for (int c = 0; c < 2; c++)
			for (int i = 0; i < 64; i++)
				t[c][i] = Math.max(1, Math.min(255, (QBASE[c][i] * scale + 50) / 100));
		return t;
	}

	int Bit()
	{
		if (nbits == 0)
		{
			int b = (pos < src.length) ? src[pos++] & 0xff : 0xff;
			// a 0xFF data byte is followed by a stuffed 0x00
			if (b == 0xff && pos < src.length && src[pos] == 0) pos++;
			acc = b;
			nbits = 8;
		}
		return (acc >> --nbits) & 1;
	}

	int Receive(int s)
	{
		int v = 0;
		for (int i = 0; i < s; i++)
			v = (v << 1) | Bit();
		// a value whose top bit is 0 stands for a negative one
		return (s > 0 && v < (1 << (s - 1))) ? v - (1 << s) + 1 : v;
	}

	int Huff(int t)
	{
		int code = Bit(), l = 1;
		while (l < 16 && code > maxcode[t][l])
		{
			code = (code << 1) | Bit();
			l++;
		}
		return VALS[t][valptr[t][l] + code - mincode[t][l]];
	}

	/** Reads one block's coefficients (DC predicted per component) into mcu_buffer at off, dequantised, in natural order. */
	void Block(int off, int c, int[] pred, int comp)
	{
		for (int i = 0; i < 64; i++)
			mcu_buffer[off + i] = 0;
		int s = Huff(c);
		pred[comp] += Receive(s);
		mcu_buffer[off] = (short) (pred[comp] * qt[c][0]);
		for (int k = 1; k < 64; k++)
		{
			int rs = Huff(2 + c), r = rs >> 4;
			s = rs & 15;
			if (s == 0)
			{
				if (r != 15) break;
				k += 15;
				continue;
			}
			k += r;
			mcu_buffer[off + ZIGZAG[k]] = (short) (Receive(s) * qt[c][ZIGZAG[k]]);
		}
	}

	/** The sample at x,y (0..7) of the block at off, after the inverse DCT and the level shift. */
	int Sample(int off, int x, int y)
	{
		double s = 0;
		for (int v = 0; v < 8; v++)
			for (int u = 0; u < 8; u++)
			{
				short f = mcu_buffer[off + v * 8 + u];
				if (f != 0) s += COS[x][u] * COS[y][v] * f;
			}
		return Math.max(0, Math.min(255, (int) Math.round(s) + 128));
	}

	public int[] Decode(byte[] src, int offset)
	{
		this.src = src;
		pos = offset;
		nbits = 0;
		int[] pred = new int[3];
		int ny = (mode == 1) ? 4 : 1;
		if (image_buffer == null || image_buffer.length < tileW * tileH) image_buffer = new int[tileW * tileH];
		for (int my = 0; my < tileH; my += mcuH)
			for (int mx = 0; mx < tileW; mx += mcuW)
			{
				for (int b = 0; b < ny + 2; b++)
					Block(b * 64, b < ny ? 0 : 1, pred, b < ny ? 0 : b - ny + 1);
				for (int y = 0; y < mcuH && my + y < tileH; y++)
					for (int x = 0; x < mcuW && mx + x < tileW; x++)
					{
						int yb = (mode == 1) ? ((y >> 3) * 2 + (x >> 3)) * 64 : 0;
						int lum = Sample(yb, x & 7, y & 7);
						int cx = (x & ~1) >> (mode == 1 ? 1 : 0), cy = y >> (mode == 1 ? 1 : 0);
						int chroma = Sample((ny + (x & 1)) * 64, cx, cy);
						image_buffer[(my + y) * tileW + mx + x] = lum << 8 | chroma;
					}
			}
		return image_buffer;
	}
}
