package cost.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * The client end of a Chameleon exchange over a socket: the body is buffered, and store sends
 * the request line (header entry "REQ"), the header fields, Content-Length and the body as one
 * HTTP/1.1 request.
 */
public class ClientChameleonOutputStream extends ChameleonOutputStream
{
	public ClientChameleonOutputStream(OutputStream handle)
	{
		super(handle);
		setDefaultHeader();
	}

	public void setHEntry(String entry, String value)
	{
		if (entry.equals("REQ")) fline = value;
		else if (value == null) header.remove(entry);
		else header.put(entry, value);
	}

	/** Clears the fields and the coding for the next request. */
	public void setDefaultHeader()
	{
		fline = null;
		headSent = false;
		header.clear();
		setCode(0);
	}

	/** Prepares a proxy CONNECT to hostPort; account is the Base64 "user:password" or null. */
	public void sendConnect(String hostPort, String account)
	{
		setDefaultHeader();
		fline = "CONNECT " + hostPort + " HTTP/1.1";
		header.put("Host", hostPort);
		if (account != null) header.put("Proxy-Authorization", "Basic " + account);
	}

	public void overflow() throws IOException
	{
		if (!headSent && fline != null)
		{
			StringBuffer sb = new StringBuffer(fline + "\r\n");
			Enumeration henum = header.keys();
			while (henum.hasMoreElements())
			{
				String key = (String) henum.nextElement();
				sb.append(key + ": " + header.get(key) + "\r\n");
			}
			if (sendDim) sb.append("Content-Length: " + baos.size() + "\r\n");
			sb.append("\r\n");
			out.write(sb.toString().getBytes("ISO-8859-1"));
			headSent = true;
		}
		super.overflow();
	}

	public void flush() throws IOException
	{
		sendDim = false;
		super.flush();
	}

	/** Sends the buffered request with its length; the next one needs its header sent again. */
	public void store() throws IOException
	{
		sendDim = true;
		super.flush();
		headSent = false;
	}

	public void close() throws IOException
	{
		sendDim = true;
		super.close();
	}
}
