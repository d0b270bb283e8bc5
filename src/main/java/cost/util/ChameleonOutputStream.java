package cost.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes the body of a Chameleon exchange in the form ChameleonInputStream reads. Everything
 * written, through the write methods or dos, is kept in baos (coded when setCode set a key) until
 * flush or close hands it to the underlying stream. Subclasses put their HTTP header before it in
 * overflow.
 */
public class ChameleonOutputStream extends FilterOutputStream
{
	/** Day names for an RFC 1123 date, indexed by Date.getDay(). */
	public static String[] HappyDays = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	public ByteArrayOutputStream baos = new ByteArrayOutputStream();
	public DataOutputStream dos;
	public Hashtable header = new Hashtable();
	public String fline = null;
	public boolean headSent = false, sendDim = false;

	private long code = 0, state = 0;

	public ChameleonOutputStream(OutputStream handle)
	{
		super(handle);
		dos = new DataOutputStream(new OutputStream()
		{
			public void write(int b)
			{
				if (code != 0)
				{
					state = ChameleonInputStream.nextState(state);
					b ^= (int) (state >>> 40);
				}
				baos.write(b);
			}
		});
	}

	/** Sets the channel key and restarts its keystream; 0 turns the coding off. */
	public void setCode(long key)
	{
		code = key;
		state = key;
	}

	public void writeInt(int v) throws IOException
	{
		dos.writeInt(v);
	}

	public void writeLong(long v) throws IOException
	{
		dos.writeLong(v);
	}

	public void writeString(String s) throws IOException
	{
		dos.writeUTF(s);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		dos.writeBoolean(v);
	}

	public void write(int b) throws IOException
	{
		dos.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		dos.write(b, off, len);
	}

	/** Hands the buffered body to the underlying stream. */
	public void overflow() throws IOException
	{
		baos.writeTo(out);
		baos.reset();
	}

	public void flush() throws IOException
	{
		overflow();
		out.flush();
	}

	public void close() throws IOException
	{
		overflow();
		out.close();
	}
}
