package standin;

import cost.util.Record;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * STAND-IN for the RCX data server, which can't be had here; only what Lambda.main3 needs, as
 * RCXChannel reads it: the opening (a count of strings, each a little-endian 16-bit length and
 * its bytes) answered "OK: RCX 1.0"; then records (Record.Send2/Recv2): META#AUTH answered by
 * META#ACCEPT (a users file as the gate stand-in's), META#SUBSCRIBE by META#TABLE, the tag's rows
 * and META#ALIGN, from a tag store (see TagStore). Other records are printed.
 *
 * Usage: java standin.Rcx <port> <tag data file> <folder of its LNI files> <users file>
 */
public class Rcx implements Runnable
{
	TagStore store;
	List<String> users;
	Socket s;

	public static void main(String[] args) throws Exception
	{
		TagStore store = new TagStore(new File(args[1]), new File(args[2]));
		List<String> users = Files.readAllLines(new File(args[3]).toPath());
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("RCX stand-in on port " + ss.getLocalPort());
		while (true)
		{
			Rcx r = new Rcx();
			r.store = store;
			r.users = users;
			r.s = ss.accept();
			new Thread(r).start();
		}
	}

	public void run()
	{
		try
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			for (int n = dis.readUnsignedByte(); n > 0; n--)
				dis.skipBytes(dis.readUnsignedByte() | dis.readUnsignedByte() << 8);
			byte[] ok = "OK: RCX 1.0".getBytes();
			dos.write(new byte[] { (byte) ok.length, 0 });
			dos.write(ok);
			dos.flush();
			while (true)
			{
				Record r = Record.Recv2(dis);
				if (r.tagName.equals("META#AUTH"))
				{
					String clearing = "0";
					for (String u : users)
						if (u.startsWith(r.fieldValues[0] + " " + r.fieldValues[1] + " ")) clearing = u.split(" ")[2];
					System.out.println("RCX: login of " + r.fieldValues[0] + (clearing.equals("0") ? " refused" : " accepted"));
					Send(dos, "META#ACCEPT", true, List.of(clearing, r.fieldValues[0], clearing.equals("0") ? "1" : "0", "",
							new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
				}
				else if (r.tagName.equals("META#SUBSCRIBE"))
				{
					TagStore.Tag t = store.Get(r.fieldValues[0]);
					List<String> v = new ArrayList<>(List.of(r.fieldValues[0]));
					if (t != null)
					{
						v.add(Integer.toString(t.names.size()));
						v.addAll(t.names);
						t.types.forEach(x -> v.add(x.toString()));
						v.add(Integer.toString(t.keys.size()));
						t.keys.forEach(x -> v.add(x.toString()));
						v.addAll(List.of("1", "0"));
					}
					Send(dos, "META#TABLE", t != null, v);
					if (t != null) for (String[] row : t.rows.values())
						Send(dos, t.name, true, List.of(row));
					Send(dos, "META#ALIGN", true, List.of(r.fieldValues[0]));
				}
				else System.out.println("RCX: " + r);
				dos.flush();
			}
		}
		catch (Exception e)
		{
			System.out.println("RCX: connection closed: " + e);
		}
	}

	static void Send(DataOutputStream dos, String tag, boolean alive, List<String> values) throws Exception
	{
		Record r = new Record(values.size(), tag);
		r.fieldValues = values.toArray(new String[0]);
		r.alive = alive;
		r.Send2(dos);
	}
}
