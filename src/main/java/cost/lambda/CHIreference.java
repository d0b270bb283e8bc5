/*
 * Holds a host, a port and a secure flag, and parses them from text of the form host:port, where
 * an S before the port marks a secure server.
 */
package cost.lambda;

public class CHIreference
{
	public String chi_host = null;
	public int chi_port = 80;
	public boolean secureserver = false;
	
	public CHIreference(String server)
	{
		chi_host = server;
	}

	public void Parse(String server)
	{
		// Text without ':' replaces only the host. With ':S443', the host is kept, secure is set
		// and the port becomes 443. A port that does not parse keeps the current port, and
		// secureserver is never reset to false.
		int sep = server.indexOf(':');
		if(sep < 0) chi_host = server;
		else
		{
			String x1 = server.substring(sep + 1);
			if(sep > 0) chi_host = server.substring(0, sep);
			if(x1.startsWith("S"))
			{
				secureserver = true;
				x1 = x1.substring(1);
			}
			try { chi_port = Integer.parseInt(x1); } catch(Exception e) {}
		}
	}
	
	public String toString()
	{
		// Produces the form that Parse accepts, for example h:S443.
		return chi_host + (secureserver ? ":S" : ":") + chi_port;
	}
}
