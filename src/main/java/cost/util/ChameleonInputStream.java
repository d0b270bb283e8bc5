package cost.util;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the body of a Chameleon exchange: ints and longs in network order, strings in modified
 * UTF-8 with a 16-bit length (as DataInputStream.readUTF). dis reads the same body; it stops
 * after left bytes when a length is known (left is -1 when the body runs to the end of the
 * stream). After setCode with a key other than 0, every body byte is XORed with a keystream
 * started from that key; the ChameleonOutputStream of the other end does the same.
 */
public class ChameleonInputStream extends FilterInputStream
{
	public DataInputStream dis;
	public Hashtable header = new Hashtable();
	public boolean evalall = false;
	public boolean valido = true;

	long left = -1;
	private long code = 0, state = 0;

	public ChameleonInputStream(InputStream handle)
	{
		super(handle);
		dis = new DataInputStream(new InputStream()
		{
			public int read() throws IOException
			{
				if (left == 0) return -1;
				int c = in.read();
				if (c < 0) return -1;
				if (left > 0) left--;
				return (c ^ mask()) & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				if (len == 0) return 0;
				if (left == 0) return -1;
				if (left > 0 && len > left) len = (int) left;
				int n = in.read(b, off, len);
				if (n <= 0) return -1;
				if (left > 0) left -= n;
				for (int i = off; i < off + n; i++) b[i] ^= mask();
				return n;
			}

			public int available() throws IOException
			{
				int n = in.available();
				return left >= 0 && n > left ? (int) left : n;
			}
		});
	}

	/** Next keystream byte, 0 while no code is set. */
	private int mask()
	{
		if (code == 0) return 0;
		state = nextState(state);
		return (int) (state >>> 40) & 0xFF;
	}

	static long nextState(long s)
	{
		return s * 0x5DEECE66DL + 0xBL;
	}

	/** Sets the channel key and restarts its keystream; 0 turns the coding off. */
	public void setCode(long key)
	{
		code = key;
		state = key;
	}

	public int readInt() throws IOException
	{
		return dis.readInt();
	}

	public long readLong() throws IOException
	{
		return dis.readLong();
	}

	public String readString() throws IOException
	{
		return dis.readUTF();
	}

	public boolean readBoolean() throws IOException
	{
		return dis.readBoolean();
	}

	public int read() throws IOException
	{
		return dis.read();
	}

	/** Fills the whole length, or throws EOFException. */
	public int read(byte[] b, int off, int len) throws IOException
	{
		dis.readFully(b, off, len);
		return len;
	}

	public int available() throws IOException
	{
		return dis.available();
	}
}
