/*
 * Bundles a socket with its server streams, built on demand, and an opaque statinfo object. Finish
 * closes output, input and socket, ignores the failure of each step, and drops statinfo.
 */
package cost.util;

import java.net.Socket;

public class ServerTriplet
{
	public Socket s = null;
	public ServerChameleonInputStream in = null;
	public ServerChameleonOutputStream out = null;
	public Object statinfo = null;

	public ServerTriplet(Socket s)
	{
		this.s = s;
	}

	public ServerTriplet(Socket s, Object stat)
	{
		this.s = s;
		statinfo = stat;
	}

	public boolean Init_Input(boolean evalall) throws Exception
	{
		// Up to 600 tries 100 ms apart, about a minute, until some header bytes arrive; the first
		// try builds the stream, and later tries re-read the header.
		for (int i = 600; i > 0; i--)
		{
			if (in == null) in = new ServerChameleonInputStream(s.getInputStream(), evalall);
			else in.recvHeader();
			if (in.headread > 0) break;
			Thread.sleep(100);
		}
		return in.valido;
	}

	public void Init_Output() throws Exception
	{
		if (out == null) out = new ServerChameleonOutputStream(s.getOutputStream());
	}

	public void Finish()
	{
		try
		{
			if (out != null) out.close();
		}
		catch (Exception e)
		{
		}
		;
		try
		{
			if (in != null) in.close();
		}
		catch (Exception e)
		{
		}
		;
		try
		{
			s.shutdownOutput();
			s.shutdownInput();
			s.close();
		}
		catch (Exception e)
		{
		}
		;
		statinfo = null;
	}
}
