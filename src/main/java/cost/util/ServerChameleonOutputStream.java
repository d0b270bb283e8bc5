/*
 * Writes HTTP-style responses: body bytes collect in baos, and overflow sends the header first,
 * once per response, then the body. setHEntry edits the header: the key HTTP replaces the status
 * line and a null value removes an entry. flush sends without Content-Length, while store and
 * close send it; store then restores the default header for the next response.
 */
package cost.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

public class ServerChameleonOutputStream extends ChameleonOutputStream
{
	public ServerChameleonOutputStream(OutputStream handle)
	{
		super(handle);
		setDefaultHeader();
	}

	public void setHEntry(String entry, String value)
	{
		if (entry.equals("HTTP"))
		{
			fline = value;
		}
		else
		{
			if (value == null) header.remove(entry);
			else header.put(entry, value);
		}
	}

	private void setDefaultHeader()
	{
		Date now = new Date();
		fline = "HTTP/1.1 200 OK";
		headSent = false;
		header.clear();
		// The GMT day of week, less one, gives 0 to 6 starting from Sunday as the index into
		// HappyDays; GMT days below 10 get a leading zero.
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.setTime(now);
		header.put("Date", HappyDays[gmt.get(Calendar.DAY_OF_WEEK) - 1] + ", " + (gmt.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "") + now.toGMTString());
		header.put("Accept-Ranges", "bytes");
		header.put("Content-type", "application/x-www-form-urlencoded");
		header.put("Connection", "Keep-Alive");
	}

	/**
	 * The status line, each entry as Name: value, an optional Content-Length and a blank line are
	 * built in memory and written with one call.
	 */
	private void sendHeader(int dimension) throws IOException
	{
		ByteArrayOutputStream hbs = new ByteArrayOutputStream();
		DataOutputStream hdos = new DataOutputStream(hbs);

		hdos.writeBytes(fline + "\r\n");
		Enumeration henum = header.keys();
		while (henum.hasMoreElements())
		{
			String key = (String) henum.nextElement();
			String value = (String) header.get(key);
			hdos.writeBytes(key + ": " + value + "\r\n");
		}
		// Omitted when overflow passes -1, which it does while sendDim is false.
		if (dimension >= 0) hdos.writeBytes("Content-Length: " + dimension + "\r\n");
		hdos.writeBytes("\r\n");
		headSent = true;
		byte[] hbuf = hbs.toByteArray();
		out.write(hbuf, 0, hbuf.length);

		hbs.reset();
	}

	public void overflow() throws IOException
	{
		byte[] body = baos.toByteArray();

		// headSent stays true after the first call, so later overflows of the same response write
		// only body bytes.
		if (!headSent) sendHeader(sendDim ? body.length : -1);

		out.write(body, 0, body.length);

		baos.reset();
	}

	public void flush() throws IOException
	{
		sendDim = false;
		super.flush();
	}

	public void store() throws IOException
	{
		sendDim = true;
		super.flush();
		setDefaultHeader();
	}

	public void close() throws IOException
	{
		sendDim = true;
		super.close();
	}
}
