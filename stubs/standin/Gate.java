package standin;

import cost.util.Record;
import cost.util.Scheda;
import cost.util.Schedina;
import cost.util.ServerChameleonOutputStream;
import cost.util.ServerTriplet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * STAND-IN for the client's servers, which can't be had here: the CHI web server and the PHI
 * gate on one port. Web part: the files of a folder (LNI screens, images, l_lang<n>.txt,
 * login.txt) and the CHI requests as Global reads their answers (Ping, ID, SU, UserList, Log,
 * AddTest; Ping names no T_CONT until an address has a test), and PrtTest's test exchange
 * (POST /PHI: 100 records back). PHI part: requests for the gate name go to the session's own
 * InterCOM server side (Collect), over a tag store loaded from a data file (see TagStore).
 * Lines typed on the console
 * change the store: "TAG v1;v2;..." sets a row, "-TAG v1;..." removes it (a name that is no tag
 * is sent as it is, e.g. rows of a DBQ), "FLUSH TAG",
 * "DISPATCH text", "PROBE", "CAMERA tag id coding type level picture" (see CameraFeed).
 *
 * Usage: java standin.Gate <web folder> <port> [<tag data file> <users file> [<RCX port>]]
 * With an RCX port, the RCX data server stand-in (Rcx) serves the same store, users and folder.
 * Users file: "user password clearing area" lines and one "SU password" line.
 */
public class Gate implements Runnable
{
	/** The release this stand-in says it is; the client accepts releases up to its own. */
	public static final int RELEASE = 60;
	public static final String GATENAME = "GATE";

	File root;
	int port;
	public TagStore store;
	List<String> users = List.of();
	Hashtable sessions = new Hashtable(), tests = new Hashtable();
	Random rnd = new Random();
	ServerTriplet stri;

	public Gate(File root, int port, File data, File users) throws IOException
	{
		this.root = root;
		this.port = port;
		if (data != null) store = new TagStore(data, root);
		if (users != null) this.users = Files.readAllLines(users.toPath());
	}

	public static void main(String[] args) throws IOException
	{
		Gate g = new Gate(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? new File(args[2]) : null,
				args.length > 3 ? new File(args[3]) : null);
		if (g.store != null) new Thread(g::Console).start();
		if (args.length > 4)
		{
			ServerSocket rs = new ServerSocket(Integer.parseInt(args[4]));
			new Thread(() -> {
				try
				{
					g.ListenRcx(rs);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}).start();
		}
		g.Listen(new ServerSocket(g.port));
	}

	/** Serves every connection that comes to ss. */
	public void Listen(ServerSocket ss) throws IOException
	{
		System.out.println("Gate stand-in on port " + ss.getLocalPort() + " serving " + root.getAbsolutePath());
		while (true)
			Start(new ServerTriplet(ss.accept()));
	}

	/** Serves RCX connections (Rcx) at ss over this gate's store, users and folder. */
	public void ListenRcx(ServerSocket ss) throws IOException
	{
		new Rcx(store, users, root).Listen(ss);
	}

	/** Serves a connection's next requests on a thread of its own. */
	void Start(ServerTriplet stri)
	{
		Gate g = new Gate(this);
		g.stri = stri;
		new Thread(g).start();
	}

	private Gate(Gate parent)
	{
		root = parent.root;
		port = parent.port;
		store = parent.store;
		users = parent.users;
		sessions = parent.sessions;
		tests = parent.tests;
	}

	public void run()
	{
		try
		{
			stri.s.setTcpNoDelay(true);
			while (stri.Init_Input(true))
			{
				String obj = stri.in.getHEntry("OBJECT");
				if (obj.indexOf('?') >= 0) obj = obj.substring(0, obj.indexOf('?'));
				if (obj.equals(GATENAME))
				{
					Schedina sch = new Schedina(stri.in);
					Session ses = (Session) sessions.get(sch.key == 0 ? sch.username : Long.toString(sch.key));
					if (ses == null) break;
					synchronized (sessions)
					{
						if (!ses.ic.Collect(stri, sch.key == 0 ? ses.key : 0)) break;
					}
					return;
				}
				stri.Init_Output();
				Answer(obj, stri.out);
				stri.out.store();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		stri.Finish();
	}

	void Answer(String obj, ServerChameleonOutputStream out) throws Exception
	{
		String from = stri.s.getInetAddress().getHostAddress();
		if (obj.equals("CHI/Ping"))
		{
			out.writeInt(RELEASE);
			out.writeString(from);
			out.writeString(tests.containsKey(from) ? (String) tests.get(from) : "");
		}
		else if (obj.equals("CHI/ID")) Login(new Scheda(stri.in), out);
		else if (obj.equals("CHI/SU")) out.writeInt(users.contains("SU " + stri.in.readString()) ? 1 : 0);
		else if (obj.equals("CHI/UserList"))
		{
			List<String> names = users.stream().filter(u -> !u.startsWith("SU ")).map(u -> u.split(" ")[0]).toList();
			out.writeInt(names.size());
			for (String n : names)
				out.writeString(n);
		}
		else if (obj.equals("CHI/Log"))
		{
			String gate = stri.in.readString();
			stri.in.readInt();
			System.out.println("Gate: log from " + gate + ": " + stri.in.readString());
		}
		else if (obj.equals("PHI"))
		{
			stri.in.readInt();
			for (int i = 0; i < 100; i++)
			{
				Record r = new Record(2, "TEST");
				r.fieldValues[0] = Integer.toString(i);
				r.fieldValues[1] = "x".repeat(100);
				r.alive = true;
				r.Send(out.dos);
			}
		}
		else if (obj.equals("CHI/AddTest"))
		{
			String address = stri.in.readString();
			tests.put(address, stri.in.readString());
			System.out.println("Gate: test of " + address + ": " + tests.get(address));
		}
		else
		{
			File f = new File(root, obj);
			if (obj.contains("..") || !f.isFile())
			{
				System.out.println("Gate: not found " + obj);
				out.setHEntry("HTTP", "HTTP/1.1 404 Not Found");
				return;
			}
			out.setHEntry("Content-type", "application/octet-stream");
			byte[] data = Files.readAllBytes(f.toPath());
			out.dos.write(data, 0, data.length);
		}
	}

	/** Answers a login with a Key in the order cost.util.Key reads it. */
	void Login(Scheda sc, ServerChameleonOutputStream out) throws IOException
	{
		int clearing = -1;
		long area = 0;
		for (String u : users)
		{
			String[] w = u.split(" ");
			if (w.length < 4 || !w[0].equals(sc.username)) continue;
			clearing = w[1].equals(sc.password) ? Integer.parseInt(w[2]) : -2;
			area = Long.parseLong(w[3]);
		}
		Session ses = new Session(this, sc.username, rnd.nextLong() & Long.MAX_VALUE);
		if (clearing >= 0)
		{
			sessions.put(ses.user, ses);
			sessions.put(Long.toString(ses.key), ses);
		}
		System.out.println("Gate: login of " + sc.username + (clearing < 0 ? " refused" : " accepted"));
		out.writeInt(clearing);
		out.writeString(GATENAME);
		out.writeString(sc.username);
		out.writeString("P:" + stri.s.getLocalAddress().getHostAddress() + ":" + port);
		out.writeLong(clearing < 0 ? 0 : ses.key);
		out.writeLong(Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		out.writeLong(area);
		out.writeLong(0);
		out.writeLong(0);
		out.writeLong(System.currentTimeMillis());
	}

	/** Changes typed on the console. */
	public void Console()
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String ln;
			while ((ln = br.readLine()) != null)
			{
				ln = ln.trim();
				int sp = ln.indexOf(' ');
				String cmd = sp < 0 ? ln : ln.substring(0, sp), arg = sp < 0 ? "" : ln.substring(sp + 1);
				if (cmd.equals("PROBE")) store.Broadcast(new Record(0, "PROBE"));
				else if (cmd.equals("CAMERA"))
				{
					String[] a = arg.split(" ");
					try
					{
						CameraFeed.Send(store, a[0], a[1], a[2], Integer.parseInt(a[3]), Integer.parseInt(a[4]), new File(a[5]));
					}
					catch (Exception e)
					{
						System.out.println("Gate: " + e);
					}
				}
				else if (cmd.equals("FLUSH") || cmd.equals("DISPATCH"))
				{
					Record r = new Record(2, "META#" + cmd);
					r.fieldValues[0] = arg;
					r.fieldValues[1] = arg;
					store.Broadcast(r);
				}
				else if (cmd.length() > 0)
				{
					Record r = new Record(0, cmd.startsWith("-") ? cmd.substring(1) : cmd);
					r.fieldValues = TagStore.Split(arg);
					r.alive = !cmd.startsWith("-");
					if (store.Change(r)) continue;
					store.Broadcast(r); // a name that is no tag, e.g. a DBQ answer, goes to every session as it is
					System.out.println("Gate: no tag " + r.tagName + ", sent as it is");
				}
			}
		}
		catch (IOException e)
		{
		}
	}
}
