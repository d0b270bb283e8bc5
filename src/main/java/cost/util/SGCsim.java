/*
 * Serial-port responder that sends fixed replies to records ending in a carriage return. main2
 * takes the port name from the first argument and opens it at 9600 baud, 8E1, with no flow
 * control. Open waits for the port, configures it and registers this object as listener.
 * serialEvent appends incoming bytes to buffer and calls Execute after each chunk; Execute replies
 * only once the record ends with a CR, and then resets fill.
 */
package cost.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class SGCsim implements SerialPortEventListener
{

	String portName;
	InputStream in = null;
	public OutputStream out = null;
	byte[] buff = new byte[256];
	/**
	 * buff receives one read; buffer accumulates a record of up to 1024 bytes.
	 */
	byte[] buffer = new byte[1024];
	int fill = 0;
	int speed = 0;
	/**
	 * mode holds data bits, parity and stop bits as three characters, such as 8E1; fc_in and
	 * fc_out are NONE, XONXOFF or RTSCTS.
	 */
	String mode = "", fc_in = "", fc_out = "";

	public static void main(String[] args)
	{
		SGCsim s = new SGCsim();
		s.main2(args);
	}

	public void main2(String[] args)
	{

		portName = args[0];
		speed = 9600;
		mode = "8E1";
		fc_in = "NONE";
		fc_out = "NONE";

		try
		{
			Open();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Each overload sets only the values it is given, so the others keep their earlier settings.
	 */
	public void Open(int myspeed, String mymode, String myfc_in, String myfc_out) throws Exception
	{
		speed = myspeed;
		mode = mymode;
		fc_in = myfc_in;
		fc_out = myfc_out;
		Open();
	}

	public void Open(int myspeed, String mymode) throws Exception
	{
		speed = myspeed;
		mode = mymode;
		Open();
	}

	public void Open(int myspeed) throws Exception
	{
		speed = myspeed;
		Open();
	}

	public void Open() throws Exception
	{

		CommPortIdentifier portId = null;
		// Polls every 3 seconds until a serial port named exactly portName exists, and never gives
		// up.
		do
		{
			@SuppressWarnings("rawtypes")
			Enumeration portList = CommPortIdentifier.getPortIdentifiers();
			while (portList.hasMoreElements())
			{
				CommPortIdentifier p = (CommPortIdentifier) portList.nextElement();
				if (p.getPortType() == CommPortIdentifier.PORT_SERIAL && p.getName().equals(portName))
				{
					portId = p;
					break;
				}
			}
			if (portId != null) break;
			System.out.println("Unable to find serial port " + portName);
			Thread.sleep(3000);
		}
		while (true);

		SerialPort sp = (SerialPort) portId.open("TAU_" + portName, 2000);
		try
		{
		in = sp.getInputStream();
		out = sp.getOutputStream();
		int databits;
		// Unknown characters fall back to 8 data bits, no parity and 1 stop bit; a mode shorter
		// than three characters throws here, which closes the port below.
		switch (mode.charAt(0))
		{
			case '5':
				databits = SerialPort.DATABITS_5;
				break;
			case '6':
				databits = SerialPort.DATABITS_6;
				break;
			case '7':
				databits = SerialPort.DATABITS_7;
				break;
			case '8':
				databits = SerialPort.DATABITS_8;
				break;
			default:
				databits = SerialPort.DATABITS_8;
		}
		int parity;
		switch (mode.charAt(1))
		{
			case 'E':
				parity = SerialPort.PARITY_EVEN;
				break;
			case 'M':
				parity = SerialPort.PARITY_MARK;
				break;
			case 'N':
				parity = SerialPort.PARITY_NONE;
				break;
			case 'O':
				parity = SerialPort.PARITY_ODD;
				break;
			default:
				parity = SerialPort.PARITY_NONE;
		}
		int stopbits;
		switch (mode.charAt(2))
		{
			case '1':
				stopbits = SerialPort.STOPBITS_1;
				break;
			case '2':
				stopbits = SerialPort.STOPBITS_2;
				break;
			case '5':
				stopbits = SerialPort.STOPBITS_1_5;
				break;
			default:
				stopbits = SerialPort.STOPBITS_1;
		}
		sp.setSerialPortParams(speed, databits, stopbits, parity);
		int fc_val = 0;
		// The in and out flags are summed, so RTSCTS in and XONXOFF out give RTSCTS_IN plus
		// XONXOFF_OUT; any other string adds nothing.
		if (fc_in.equals("XONXOFF")) fc_val = SerialPort.FLOWCONTROL_XONXOFF_IN;
		else if (fc_in.equals("RTSCTS")) fc_val = SerialPort.FLOWCONTROL_RTSCTS_IN;
		if (fc_out.equals("XONXOFF")) fc_val += SerialPort.FLOWCONTROL_XONXOFF_OUT;
		else if (fc_out.equals("RTSCTS")) fc_val += SerialPort.FLOWCONTROL_RTSCTS_OUT;
		sp.setFlowControlMode(fc_val);

		sp.addEventListener(this);
		sp.notifyOnDataAvailable(true);
		}
		catch (Exception e)
		{
			// Closing before rethrowing releases the port so a later Open can claim it.
			sp.close();
			throw e;
		}
	}

	public void serialEvent(SerialPortEvent event)
	{
		switch (event.getEventType())
		{
			case SerialPortEvent.DATA_AVAILABLE:
				try
				{
					while (in.available() > 0)
					{
						int len = in.read(buff);
						if (len <= 0) break;
						// A chunk that would pass 1024 bytes discards the partial record: with
						// fill 1000 and len 30, the chunk is stored from slot 0.
						if (fill + len > buffer.length) fill = 0;
						System.arraycopy(buff, 0, buffer, fill, len);
						fill = fill + len;
						Execute();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	public boolean SendData(String d_out)
	{
		final byte[] b_out = d_out.getBytes();
		return SendData(b_out, b_out.length);
	}

	public boolean SendData(byte[] b_out, int lenout)
	{
		try
		{
			out.write(b_out, 0, lenout);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// Returns false when the write fails.
		return true;
	}

	public void Execute()
	{
		// fill is at least 1 here, since serialEvent only calls this after adding bytes.
		if (buffer[fill - 1] != 0x0D) return;
		// Drops the final two bytes, the CR and the one before it; a one-byte record gives an
		// empty string.
		String rec = new String(buffer, 0, Math.max(fill - 2, 0));
		fill = 0;
		System.out.println("<-" + rec);
		try
		{
			// Characters 4 to 6 are echoed back as the id; a shorter record throws and is only
			// printed.
			String myid = rec.substring(4, 7), myreply = null;
			// The reply is picked by the first two characters; unmatched prefixes get no answer.
			if (rec.startsWith("AH"))
				myreply = "RHRH" + myid + "/";
			else if (rec.startsWith("CB"))
				myreply = "CBCB" + myid + "/";
			else if (rec.startsWith("PA"))
				myreply = "PAPA" + myid + "00100100100100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000031/";
			else if (rec.startsWith("PB"))
				myreply = "PBPB" + myid + "00200000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000033/";
			else if (rec.startsWith("PC"))
				myreply = "PCPC" + myid + "00200000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000033/";
			else if (rec.startsWith("PD"))
				myreply = "PDPD" + myid + "00300000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000032/";
			else if (rec.startsWith("PE"))
				myreply = "PEPE" + myid + "00400000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000035/";
			else if (rec.startsWith("PF")) myreply = "NENE" + myid + "/";
			if (myreply != null)
			{
				System.out.println("->" + myreply);
				SendData(myreply+'\r');
			}
		}
		catch (Exception ev)
		{
			ev.printStackTrace();
		}
	}

}
