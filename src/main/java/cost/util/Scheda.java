/*
 * User record moved over a stream field by field: five strings, then key, language and icanusephi.
 * Each reading constructor mirrors a Send overload, so changing the order on one side breaks the
 * other.
 */
package cost.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;


public class Scheda implements Serializable
{
	public static final int ENGLISH = 0;
	public static final int ITALIANO = 1;
	public static final int DEUTSCHE = 2;
	public static final int FRANCAIS = 3;
	public static final int ESPANOL = 4;

	/**
	 * Default for chngpass in the no-argument constructor.
	 */
	public static final String DONT_CHANGE = "******************";

	public String username = "", password = "", chngpass = DONT_CHANGE, nickname = "", vm_specs = "";

	public long key = 0;

	/**
	 * Defaults to 0, the value of ENGLISH.
	 */
	public int language = 0;

	public boolean icanusephi = false;

	public Scheda()
	{
		chngpass = DONT_CHANGE;
	}

	/**
	 * Reads the layout that Send(DataOutputStream) writes; a stream ending mid-record throws
	 * EOFException.
	 */
	public Scheda(DataInputStream din) throws IOException, EOFException
	{
		username = din.readUTF();
		password = din.readUTF();
		chngpass = din.readUTF();
		nickname = din.readUTF();
		vm_specs = din.readUTF();
		key = din.readLong();
		language = din.readInt();
		icanusephi = din.readBoolean();
	}

	/**
	 * Same order as the DataInputStream constructor, with strings read by readString.
	 */
	public Scheda(ChameleonInputStream din) throws IOException, EOFException
	{
		username = din.readString();
		password = din.readString();
		chngpass = din.readString();
		nickname = din.readString();
		vm_specs = din.readString();
		key = din.readLong();
		language = din.readInt();
		icanusephi = din.readBoolean();
	}

	/**
	 * Flushes after the last field, unlike the Chameleon overload, so the record is pushed to the
	 * stream at once.
	 */
	public void Send(DataOutputStream dout) throws IOException
	{
		dout.writeUTF(username);
		dout.writeUTF(password);
		dout.writeUTF(chngpass);
		dout.writeUTF(nickname);
		dout.writeUTF(vm_specs);
		dout.writeLong(key);
		dout.writeInt(language);
		dout.writeBoolean(icanusephi);
		dout.flush();
	}

	public void Send(ChameleonOutputStream dout) throws IOException
	{
		dout.writeString(username);
		dout.writeString(password);
		dout.writeString(chngpass);
		dout.writeString(nickname);
		dout.writeString(vm_specs);
		dout.writeLong(key);
		dout.writeInt(language);
		dout.writeBoolean(icanusephi);
	}

}
