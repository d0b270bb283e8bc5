/*
 * Reads an HTTP-style request header from the stream as soon as it is built. recvHeader pulls
 * lines through DISreadLine: the first non-blank line gives METHOD, OBJECT and PROTOCOL. Later
 * Name: value lines are stored only when evalall is set, and a blank line after the first line
 * ends the header. valido ends true only if a first line was read, and headread counts the header
 * characters consumed.
 */
package cost.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServerChameleonInputStream extends ChameleonInputStream
{
	public static final int MAXHEADLINESIZE = 2048;
	private char[] lineBuffer = null;
	public int headread = 0;

	public ServerChameleonInputStream(InputStream handle) throws IOException
	{
		super(handle);
		recvHeader();
	}

	public ServerChameleonInputStream(InputStream handle, boolean evalall) throws IOException
	{
		super(handle);
		this.evalall = evalall;
		recvHeader();
	}

	public String getHEntry(String entry)
	{
		return (String) header.get(entry);
	}

	/**
	 * Reads bytes up to a newline or the end of the stream and strips one trailing CR; it returns
	 * null only when the stream ends before any byte, and a line past 2048 characters throws.
	 */
	private String DISreadLine(DataInputStream din) throws Exception
	{
		if (lineBuffer == null) lineBuffer = new char[MAXHEADLINESIZE];
		int len = 0, c = 0;
		while (true)
		{
			c = din.read();
			if (c == -1 || c == '\n') break;
			if (len >= lineBuffer.length) throw new IOException("Header line exceeds " + MAXHEADLINESIZE + " characters");
			lineBuffer[len++] = (char) c;
			headread++;
		}
		if (len == 0)
		{
			if (c == -1) return null;
		}
		else if (lineBuffer[len - 1] == '\r') len--;

		return String.copyValueOf(lineBuffer, 0, len);
	}

	public void recvHeader()
	{
		boolean glocked = false;
		headread = 0;
		header.clear();
		try
		{
			String line;
			while ((line = DISreadLine(dis)) != null)
			{
				if (line.trim().length() < 1)
				{
					if (!glocked) continue;
					else break;
				}
				if (line.length() > MAXHEADLINESIZE)
				{
					valido = false;
					break;
				}
				if (!glocked)
				{
					// For GET /obj HTTP/1.1 the slash gives METHOD GET, and the first space of obj
					// HTTP/1.1 splits OBJECT obj from PROTOCOL HTTP/1.1; without a space, OBJECT
					// is empty.
					int slash = line.indexOf('/');
					if (slash > 0)
					{
						String method = line.substring(0, slash);
						header.put("METHOD", method.trim());
						line = line.substring(slash + 1);
					}
					slash = line.indexOf(' ');

					String objname = "";
					if (slash > 0)
					{
						objname = line.substring(slash + 1);
						header.put("PROTOCOL", objname.trim());
						objname = line.substring(0, slash);
					}
					header.put("OBJECT", objname);
					glocked = true;
					continue;
				}
				if (evalall)
				{
					int colon = line.indexOf(':');
					if (colon < 0) continue;
					header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			valido = glocked;
		}
		catch (Exception e)
		{
			valido = false;
		}
	}
}
