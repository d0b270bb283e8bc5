package cost.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The client end of a Chameleon exchange over a kept-alive socket: recvHeader reads each HTTP
 * reply's status line and fields, and dis then ends at the end of that reply's body when the
 * reply gives its Content-Length.
 */
public class ClientChameleonInputStream extends ChameleonInputStream
{
	public int lastcode = 0;

	public ClientChameleonInputStream(InputStream handle) throws IOException
	{
		this(handle, true);
	}

	public ClientChameleonInputStream(InputStream handle, boolean readNow) throws IOException
	{
		super(handle);
		if (readNow) recvHeader();
	}

	/** Reads a header line from the raw stream, without its CR LF; null at end of stream. */
	private String rawLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			sb.append((char) c);
		if (c < 0 && sb.length() == 0) return null;
		int len = sb.length();
		if (len > 0 && sb.charAt(len - 1) == '\r') sb.setLength(len - 1);
		return sb.toString();
	}

	/**
	 * Skips what is left of the previous body, then reads the next reply header. Returns the
	 * status code as text ("" when no reply came); valido tells whether a status line was read.
	 */
	public String recvHeader()
	{
		valido = false;
		lastcode = 0;
		header.clear();
		setCode(0);
		try
		{
			while (left > 0 && dis.skip(left) > 0)
				;
			left = -1;
			String line;
			do
				line = rawLine();
			while (line != null && line.trim().length() == 0);
			if (line == null) return "";
			int sp = line.indexOf(' ');
			String code = line.substring(sp + 1).trim();
			if (code.indexOf(' ') > 0) code = code.substring(0, code.indexOf(' '));
			lastcode = Integer.parseInt(code);
			while ((line = rawLine()) != null && line.length() > 0)
			{
				int colon = line.indexOf(':');
				if (colon < 0) continue;
				String hk = line.substring(0, colon).trim(), hv = line.substring(colon + 1).trim();
				header.put(hk, hv);
				if (hk.equalsIgnoreCase("Content-Length")) left = Long.parseLong(hv);
			}
			valido = true;
		}
		catch (Exception e)
		{
		}
		return lastcode == 0 ? "" : Integer.toString(lastcode);
	}

	/** Size of the current reply body as its header gave it, or -1 when it was not given. */
	public int getChunkSize()
	{
		return (int) left;
	}
}
