package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** K_JPEGdecode reads back the tiles the stand-in's coder makes, in the pixel words LStreamImage draws. */
class StreamImageTileTest
{
	@Test
	void tilesComeBackInLuminanceAndChroma()
	{
		int w = 32, h = 32;
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				rgb[y * w + x] = (x < 16 ? 0xd02020 : 0x2020d0) + y * 0x000300;
		for (int mode : new int[] { 3, 1 })
		{
			byte[] tile = new standin.JpegTiles(mode, 90).Tile(rgb, w, 0, 0, w, h);
			K_JPEGdecode d = new K_JPEGdecode(mode, w, h, 90);
			d.image_buffer = new int[1000];
			int[] px = d.Decode(tile, 0);
			for (int i = 0; i < w * h; i += 7)
			{
				int p = rgb[i], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
				double yy = 0.299 * r + 0.587 * g + 0.114 * b;
				double c = (i % 2 == 0) ? 128 - 0.168736 * r - 0.331264 * g + 0.5 * b : 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
				if (i % w == 15 || i % w == 16 || i % w == 14 || i % w == 17) continue; // the colour edge
				assertEquals(yy, px[i] >> 8, 8, "Y of pixel " + i + " in mode " + mode);
				if (i % 2 == 0) assertEquals(c, px[i] & 255, 10, "Cb of pixel " + i + " in mode " + mode);
			}
		}
	}
}
