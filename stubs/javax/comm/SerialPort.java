// Stand-in for the Java Communications API (javax.comm), which no registry serves: an open serial
// port over jSerialComm. A reader thread fires DATA_AVAILABLE to the listener while bytes wait to
// be read, once notifyOnDataAvailable(true) is called; it ends when the port fails (e.g. the other
// end of a pty is gone). A setting the line does not keep (a pty keeps no parity) is reported on
// System.err.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort
{
	public static final int DATABITS_5 = 5, DATABITS_6 = 6, DATABITS_7 = 7, DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1, STOPBITS_2 = 2, STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0, PARITY_ODD = 1, PARITY_EVEN = 2, PARITY_MARK = 3;
	public static final int FLOWCONTROL_NONE = 0, FLOWCONTROL_RTSCTS_IN = 1, FLOWCONTROL_RTSCTS_OUT = 2,
		FLOWCONTROL_XONXOFF_IN = 4, FLOWCONTROL_XONXOFF_OUT = 8;

	private final com.fazecast.jSerialComm.SerialPort port;
	private final String owner;
	private SerialPortEventListener listener;
	private volatile boolean notify;

	SerialPort(com.fazecast.jSerialComm.SerialPort port, String owner)
	{
		this.port = port;
		this.owner = owner;
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
	}

	public InputStream getInputStream()
	{
		return port.getInputStream();
	}

	public OutputStream getOutputStream()
	{
		return port.getOutputStream();
	}

	public void setSerialPortParams(int baud, int databits, int stopbits, int parity)
	{
		int stop = stopbits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
			: stopbits == STOPBITS_1_5 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
			: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		// the parity values are the same in both APIs
		if(!port.setComPortParameters(baud, databits, stop, parity))
			System.err.println(owner + ": line parameters not kept by " + port.getSystemPortPath());
	}

	public void setFlowControlMode(int mode)
	{
		int fc = 0;
		if((mode & FLOWCONTROL_RTSCTS_IN) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if((mode & FLOWCONTROL_RTSCTS_OUT) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if((mode & FLOWCONTROL_XONXOFF_IN) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if((mode & FLOWCONTROL_XONXOFF_OUT) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if(!port.setFlowControl(fc))
			System.err.println(owner + ": flow control not kept by " + port.getSystemPortPath());
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException
	{
		if(listener != null) throw new TooManyListenersException();
		listener = l;
		Thread t = new Thread(this::read, owner + " reader");
		t.start();
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		notify = enable;
	}

	public void close()
	{
		port.closePort();
	}

	private void read()
	{
		int n;
		while((n = port.bytesAvailable()) >= 0)
		{
			if(n > 0 && notify) listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
