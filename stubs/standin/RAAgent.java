package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the remote-access agent (RA agent) and the local video (MV) agent, daemons that
 * can't be had here. It answers the framing of cost.util.RAclient (see its class comment: count
 * byte, little-endian u16 strings, open lists ended by 0xFFFF, optional "@id", SetCrypto keystream,
 * SetPost HTTP wrapping) and of cost.lambda.G_LRAclient (the same frame, plain), one request per
 * connection, over a folder of its own:
 * PING, FILELIST, GETFILE, PUTFILE/PUTFILEX, PUTREPO/REPOPUT/REPOREADERS/REPOCLOSE (records are
 * appended as tab-separated lines to folder/[root/]repo.log), NAMESERV PUT, GISMAP (a blank PNG
 * of the asked R:WxH size; no map renderer), and the MV commands SETVIEW, POPUP..., POWEREDIT
 * (not granted), which are only logged. Every request is printed on stdout.
 *
 * Usage: java standin.RAAgent <folder> <port> [key-hex]
 * With key-hex, frames are coded as RAclient.SetCrypto codes them. A request that starts with
 * "POST " is taken as RAclient.SetPost's HTTP form and answered in the same form.
 */
public class RAAgent implements Runnable
{
	public static final int RELEASE = 46;
	static final String CSET = "ISO-8859-1";

	static final Map<String, File> repos = new HashMap<>();
	static final Map<String, Integer> readers = new HashMap<>();
	static final Map<String, Integer> names = new HashMap<>();
	static int nhandle = 0;
	public static String view = "0";

	final File root;
	final Socket s;
	final Long key;
	InputStream in;
	long inState;

	RAAgent(File root, Socket s, Long key)
	{
		this.root = root;
		this.s = s;
		this.key = key;
	}

	public static void main(String[] args) throws IOException
	{
		File root = new File(args[0]);
		Long key = args.length > 2 ? Long.parseUnsignedLong(args[2], 16) : null;
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]));
		System.out.println("RA agent stand-in on port " + ss.getLocalPort() + " over " + root.getAbsolutePath()
			+ (key != null ? " (coded)" : ""));
		while (true)
			new Thread(new RAAgent(root, ss.accept(), key)).start();
	}

	static long step(long st)
	{
		return st * 0x5DEECE66DL + 0xBL;
	}

	int readByte() throws IOException
	{
		int x = in.read();
		if (x < 0) throw new EOFException();
		if (key == null) return x;
		inState = step(inState);
		return x ^ (int) (inState >>> 40) & 0xFF;
	}

	/** Reads one string, null at the 0xFFFF end mark. */
	byte[] readString() throws IOException
	{
		int len = readByte() | readByte() << 8;
		if (len == 0xFFFF) return null;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte) readByte();
		return b;
	}

	public void run()
	{
		try (Socket sock = s)
		{
			in = new BufferedInputStream(s.getInputStream());
			inState = key == null ? 0 : key;
			boolean post = false;
			in.mark(5);
			byte[] head = in.readNBytes(5);
			in.reset();
			if (new String(head, CSET).equals("POST "))
			{
				post = true;
				while (readLine().length() > 0)
					;
			}
			int n = readByte();
			List<String> cmd = new ArrayList<>();
			byte[] b;
			// an upload's open list goes on with data chunks after its command strings
			while ((n == 255 || cmd.size() < n) && !(n == 255 && putHead(cmd)) && (b = readString()) != null)
				cmd.add(new String(b, CSET));
			if (!cmd.isEmpty() && cmd.get(0).startsWith("@")) cmd.remove(0);
			System.out.println("RA agent: " + String.join(" ", cmd).replace('\t', ' '));
			List<byte[]> reply = Serve(cmd);
			// 255 strings or more go as an open list
			if (reply.size() >= 255 && reply.get(reply.size() - 1) != null) reply.add(null);
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			boolean open = reply.get(reply.size() - 1) == null;
			f.write(open ? 255 : reply.size());
			for (byte[] r : reply)
			{
				int len = r == null ? 0xFFFF : r.length;
				f.write(len);
				f.write(len >> 8);
				if (r != null) f.write(r);
			}
			byte[] out = f.toByteArray();
			if (key != null)
			{
				long st = key;
				for (int i = 0; i < out.length; i++)
				{
					st = step(st);
					out[i] ^= (byte) (st >>> 40);
				}
			}
			OutputStream os = new BufferedOutputStream(s.getOutputStream());
			if (post)
				os.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
					+ out.length + "\r\n\r\n").getBytes(CSET));
			os.write(out);
			os.flush();
		}
		catch (EOFException e)
		{
			System.out.println("RA agent: connection closed early");
		}
		catch (IOException e)
		{
			System.out.println("RA agent: " + e);
		}
	}

	/** True once cmd holds a whole PUTFILE/PUTFILEX head (after an "@id"). */
	static boolean putHead(List<String> cmd)
	{
		int o = !cmd.isEmpty() && cmd.get(0).startsWith("@") ? 1 : 0;
		return cmd.size() - o >= 3 && cmd.get(o).equals("PUTFILE") || cmd.size() - o >= 4 && cmd.get(o).equals("PUTFILEX");
	}

	String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0) throw new EOFException();
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	static List<byte[]> one(String s) throws IOException
	{
		List<byte[]> r = new ArrayList<>();
		r.add(s.getBytes(CSET));
		return r;
	}

	/** A path of the agent's folder; null when it leaves the folder. */
	File local(String path) throws IOException
	{
		File f = new File(root, path);
		String base = root.getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(base) || p.startsWith(base + File.separator) ? f : null;
	}

	/** The reply strings; a null last element ends an open list. */
	List<byte[]> Serve(List<String> cmd) throws IOException
	{
		String c = cmd.isEmpty() ? "" : cmd.get(0);
		String a1 = cmd.size() > 1 ? cmd.get(1) : "";
		switch (c)
		{
			case "PING":
				return one("OK: MV0" + RELEASE + " RA " + RELEASE);
			case "FILELIST":
			{
				File d = local(a1);
				File[] l = d == null ? null : d.listFiles();
				if (l == null) return one("ERR: no folder " + a1);
				Arrays.sort(l);
				List<byte[]> r = one("OK:");
				for (File e : l)
					r.add((e.getName() + "\t" + (e.isDirectory() ? "[DIR]" : Long.toString(e.length()))).getBytes(CSET));
				return r;
			}
			case "GETFILE":
			{
				File f = local(a1);
				if (f == null || !f.isFile()) return one("ERR: no file " + a1);
				return data(Files(f));
			}
			case "GISMAP":
			{
				int w = 256, h = 256;
				for (String p : cmd)
					if (p.startsWith("R:") && p.indexOf('x') > 0)
					{
						w = Integer.parseInt(p.substring(2, p.indexOf('x')));
						h = Integer.parseInt(p.substring(p.indexOf('x') + 1));
					}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				img.getGraphics().fillRect(0, 0, w, h);
				ImageIO.write(img, "png", png);
				return data(png.toByteArray());
			}
			case "PUTFILE":
			case "PUTFILEX":
				return put(cmd);
			case "PUTREPO":
			{
				File d = cmd.size() > 2 ? local(cmd.get(2)) : root;
				if (d == null || a1.isEmpty()) return one("ERR: bad repository");
				d.mkdirs();
				synchronized (repos)
				{
					String h = a1 + "." + ++nhandle;
					repos.put(h, new File(d, a1 + ".log"));
					return one("OK: " + h);
				}
			}
			case "REPOPUT":
			{
				File f;
				synchronized (repos)
				{
					f = repos.get(a1);
				}
				if (f == null) return one("ERR: repository not open");
				try (FileWriter w = new FileWriter(f, true))
				{
					w.write(String.join("\t", cmd.subList(2, cmd.size())) + "\n");
				}
				return one("OK:");
			}
			case "REPOREADERS":
				synchronized (repos)
				{
					File f = repos.get(a1);
					if (f == null) return one("ERR: repository not open");
					return one("OK: " + readers.getOrDefault(f.getCanonicalPath(), 0));
				}
			case "REPOCLOSE":
				synchronized (repos)
				{
					return one(repos.remove(a1) != null ? "OK:" : "ERR: repository not open");
				}
			case "NAMESERV":
				if (!a1.equals("PUT") || cmd.size() < 3) return one("ERR: NAMESERV PUT name");
				synchronized (names)
				{
					Integer port = names.get(cmd.get(2));
					if (port == null) try (ServerSocket free = new ServerSocket(0))
					{
						port = free.getLocalPort();
					}
					names.put(cmd.get(2), port);
					return one("OK: " + port);
				}
			case "SETVIEW":
				view = a1;
				return one("OK: view " + view);
			case "POPUP":
				return one("OK: popup " + String.join(" ", cmd.subList(1, cmd.size())));
			case "POWEREDIT":
				return one("NO: power edit not granted by the stand-in");
			default:
				return one("ERR: unknown command " + c);
		}
	}

	/** Reads a file, counted as a reader of it meanwhile (REPOREADERS). */
	static byte[] Files(File f) throws IOException
	{
		String k = f.getCanonicalPath();
		synchronized (repos)
		{
			readers.merge(k, 1, Integer::sum);
		}
		try (FileInputStream fi = new FileInputStream(f))
		{
			return fi.readAllBytes();
		}
		finally
		{
			synchronized (repos)
			{
				readers.merge(k, -1, Integer::sum);
			}
		}
	}

	/** A data reply: "OK: size", chunks, end mark. */
	static List<byte[]> data(byte[] b) throws IOException
	{
		List<byte[]> r = one("OK: " + b.length);
		for (int p = 0; p < b.length; p += 32768)
			r.add(Arrays.copyOfRange(b, p, Math.min(b.length, p + 32768)));
		r.add(null);
		return r;
	}

	/** Takes an upload's chunks into a new file that replaces the old one only once complete. */
	List<byte[]> put(List<String> cmd) throws IOException
	{
		File f = cmd.size() > 2 ? local(cmd.get(1)) : null;
		File tmp = f == null ? null : new File(f.getParentFile(), "." + f.getName() + ".part");
		if (tmp != null) f.getParentFile().mkdirs();
		long got = 0;
		try (OutputStream o = tmp == null ? OutputStream.nullOutputStream() : new FileOutputStream(tmp))
		{
			byte[] b;
			while ((b = readString()) != null)
			{
				o.write(b);
				got += b.length;
			}
		}
		catch (EOFException e)
		{
			if (tmp != null) tmp.delete();
			System.out.println("RA agent: upload of " + cmd.get(1) + " aborted after " + got + " bytes, dropped");
			throw e;
		}
		if (f == null) return one("ERR: bad path");
		if (got != Long.parseLong(cmd.get(2)))
		{
			tmp.delete();
			return one("ERR: got " + got + " bytes of " + cmd.get(2));
		}
		if (f.isDirectory() || !tmp.renameTo(f) && !(f.delete() && tmp.renameTo(f)))
		{
			tmp.delete();
			return one("ERR: cannot write " + cmd.get(1));
		}
		if (cmd.get(0).equals("PUTFILEX")) f.setLastModified(Long.parseLong(cmd.get(3)));
		return one("OK: " + got);
	}
}
