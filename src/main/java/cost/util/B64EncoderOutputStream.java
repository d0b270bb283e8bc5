package cost.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Standard Base64 with no line breaks; paditout writes the last group with its padding. */
public class B64EncoderOutputStream extends FilterOutputStream
{
	private static final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private int group = 0, count = 0;

	public B64EncoderOutputStream(OutputStream handle)
	{
		super(handle);
	}

	public void write(int b) throws IOException
	{
		group = (group << 8) | (b & 0xFF);
		if (++count == 3)
		{
			for (int shift = 18; shift >= 0; shift -= 6)
				out.write(ALPHA.charAt((group >> shift) & 0x3F));
			group = 0;
			count = 0;
		}
	}

	public void paditout() throws IOException
	{
		if (count == 0) return;
		int g = group << (8 * (3 - count));
		for (int i = 0; i < 4; i++)
			out.write(i <= count ? ALPHA.charAt((g >> (18 - 6 * i)) & 0x3F) : '=');
		group = 0;
		count = 0;
	}
}
