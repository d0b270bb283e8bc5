// Stand-in for the Java Communications API (javax.comm), which no registry serves: names the
// serial ports jSerialComm finds, plus the tty paths (e.g. one end of a socat pty pair) listed in
// the system property javax.comm.ports (separated by the path separator) that exist.
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers()
	{
		Vector<CommPortIdentifier> ports = new Vector<>();
		for(com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ports.add(new CommPortIdentifier(p.getSystemPortPath()));
		for(String path : System.getProperty("javax.comm.ports", "").split(File.pathSeparator))
			if(!path.isEmpty() && new File(path).exists()) ports.add(new CommPortIdentifier(path));
		return ports.elements();
	}

	public String getName()
	{
		return name;
	}

	public int getPortType()
	{
		return PORT_SERIAL;
	}

	/** Opens the port, trying again until timeout ms have passed while it is busy. */
	public SerialPort open(String owner, int timeout) throws IOException, InterruptedException
	{
		com.fazecast.jSerialComm.SerialPort p = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		long end = System.currentTimeMillis() + timeout;
		while(!p.openPort())
		{
			if(System.currentTimeMillis() >= end) throw new IOException("Port " + name + " can't be opened for " + owner);
			Thread.sleep(100);
		}
		return new SerialPort(p, owner);
	}
}
