package standin;

import cost.util.Record;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * STAND-IN for the RCX data server, which can't be had here, as RCXChannel reads it: the opening
 * (a count of strings, each a little-endian 16-bit length and its bytes: "RCX", or "POST", "GET",
 * the postcode, "RCX") answered "OK: RCX 1.1" (1.1: files come as META#FILE when the client has
 * no HTTP host); then records both ways (Record.Send2/Recv2): META#AUTH [user, pass, "LAMBDA"]
 * answered by META#ACCEPT [clearing, user, error, "", yyyyMMddHHmmss] from a users file as the
 * gate stand-in's (clearing 0 and error 1 for a refused login; other records are dropped until a
 * login is accepted); META#SUBSCRIBE [tag] by
 * META#TABLE [tag, fields, names, types, keys, key indexes, clearing, area], the tag's rows,
 * META#ALIGN [tag] and later the tag's changes; META#GETFILE [name, "WEB"] by META#FILE [name]
 * with the bytes of that file of the folder. Records of a tag change the tag store (see TagStore)
 * and go to its subscribers; other records are printed. The gate stand-in serves the same store
 * on an RCX port when started with one (Gate's usage), so its console changes reach both.
 *
 * Usage: java standin.Rcx <port> <tag data file> <folder of its LNI and other files> <users file>
 */
public class Rcx implements Runnable
{
	TagStore store;
	List<String> users;
	File root;
	Socket s;
	DataOutputStream dos;

	public Rcx(TagStore store, List<String> users, File root)
	{
		this.store = store;
		this.users = users;
		this.root = root;
	}

	public static void main(String[] args) throws Exception
	{
		new Rcx(new TagStore(new File(args[1]), new File(args[2])), Files.readAllLines(new File(args[3]).toPath()), new File(args[2]))
				.Listen(new ServerSocket(Integer.parseInt(args[0])));
	}

	/** Serves every connection that comes to ss, each on a thread of its own. */
	public void Listen(ServerSocket ss) throws IOException
	{
		System.out.println("RCX stand-in on port " + ss.getLocalPort());
		while (true)
		{
			Rcx r = new Rcx(store, users, root);
			r.s = ss.accept();
			new Thread(r).start();
		}
	}

	public void run()
	{
		// The connection as a subscriber of the store: changes go straight to the client.
		Session ses = new Session(null, "", 0)
		{
			public void Queue(Record r)
			{
				try
				{
					Send(r);
				}
				catch (Exception e)
				{
					System.out.println("RCX: change not sent: " + e);
				}
			}
		};
		try
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			List<String> open = new ArrayList<>();
			for (int n = dis.readUnsignedByte(); n > 0; n--)
			{
				byte[] b = new byte[dis.readUnsignedByte() | dis.readUnsignedByte() << 8];
				dis.readFully(b);
				open.add(new String(b, "ISO-8859-1"));
			}
			System.out.println("RCX: opening " + open);
			byte[] ok = "OK: RCX 1.1".getBytes();
			synchronized (dos)
			{
				dos.write(new byte[] { (byte) ok.length, 0 });
				dos.write(ok);
				dos.flush();
			}
			while (true)
			{
				Record r = Record.Recv2(dis);
				if (r.tagName.equals("META#AUTH"))
				{
					String clearing = "0";
					for (String u : users)
						if (u.startsWith(r.fieldValues[0] + " " + r.fieldValues[1] + " ")) clearing = u.split(" ")[2];
					System.out.println("RCX: login of " + r.fieldValues[0] + (clearing.equals("0") ? " refused" : " accepted"));
					ses.user = clearing.equals("0") ? "" : r.fieldValues[0];
					Send("META#ACCEPT", true, List.of(clearing, r.fieldValues[0], clearing.equals("0") ? "1" : "0", "",
							new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
				}
				else if (ses.user.isEmpty()) System.out.println("RCX: not logged in, dropped " + r);
				else if (r.tagName.equals("META#SUBSCRIBE")) synchronized (store)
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
					Send("META#TABLE", t != null, v);
					if (t != null)
					{
						for (String[] row : t.rows.values())
							Send(t.name, true, List.of(row));
						if (!t.subscribers.contains(ses)) t.subscribers.add(ses);
					}
					Send("META#ALIGN", true, List.of(r.fieldValues[0]));
				}
				else if (r.tagName.equals("META#GETFILE"))
				{
					String name = r.fieldValues[0].startsWith("/") ? r.fieldValues[0].substring(1) : r.fieldValues[0];
					File f = new File(root, name);
					Record a = new Record(1, "META#FILE");
					a.fieldValues[0] = r.fieldValues[0];
					a.alive = true;
					if (!name.contains("..") && f.isFile()) a.buffer = Files.readAllBytes(f.toPath());
					else System.out.println("RCX: not found " + name);
					Send(a);
				}
				else if (r.tagName.startsWith("META#")) System.out.println("RCX: " + ses.user + " sent " + r);
				else if (!store.Change(r)) System.out.println("RCX: record for unknown tag " + r);
			}
		}
		catch (Exception e)
		{
			System.out.println("RCX: connection closed: " + e);
		}
		store.Leave(ses);
	}

	void Send(String tag, boolean alive, List<String> values) throws Exception
	{
		Record r = new Record(values.size(), tag);
		r.fieldValues = values.toArray(new String[0]);
		r.alive = alive;
		Send(r);
	}

	void Send(Record r) throws Exception
	{
		synchronized (dos)
		{
			r.Send2(dos);
			dos.flush();
		}
	}
}
