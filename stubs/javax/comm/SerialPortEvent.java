// Stand-in for the Java Communications API (javax.comm), which no registry serves: an event of a
// SerialPort; only DATA_AVAILABLE is ever fired.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject
{
	public static final int DATA_AVAILABLE = 1;

	private final int type;

	public SerialPortEvent(SerialPort src, int type)
	{
		super(src);
		this.type = type;
	}

	public int getEventType()
	{
		return type;
	}
}
