/*
 * Minimal user record, username then key, read by the constructors and written by Send in that
 * order over Data or Chameleon streams.
 */
package cost.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;



public class Schedina implements Serializable
{

	public String username = "";

	public long key = 0;

	public Schedina()
	{
	}

	public Schedina(DataInputStream din) throws IOException, EOFException
	{
		username = din.readUTF();
		key = din.readLong();
	}

	public Schedina(ChameleonInputStream din) throws IOException, EOFException
	{
		username = din.readString();
		key = din.readLong();
	}

	/**
	 * Unlike Scheda.Send, neither overload flushes the stream.
	 */
	public void Send(DataOutputStream dout) throws IOException
	{
		dout.writeUTF(username);
		dout.writeLong(key);
	}

	public void Send(ChameleonOutputStream dout) throws IOException
	{
		dout.writeString(username);
		dout.writeLong(key);
	}

}
