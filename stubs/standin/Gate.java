package standin;

import cost.util.ServerChameleonInputStream;
import cost.util.ServerChameleonOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * STAND-IN for the client's servers, which can't be had here. Its web part: a small HTTP/1.1
 * server on the project's own server-side Chameleon streams, serving the files of one folder
 * (LNI screens, images, l_lang<n>.txt, login.txt) and answering GET /CHI/Ping as
 * Global.Check4CHI reads it.
 *
 * Usage: java standin.Gate <folder> <port>
 */
public class Gate implements Runnable
{
	/** The release this stand-in says it is; the client accepts releases up to its own. */
	public static final int RELEASE = 60;

	File root;
	Socket s;

	Gate(File root, Socket s)
	{
		this.root = root;
		this.s = s;
	}

	public static void main(String[] args) throws IOException
	{
		File root = new File(args[0]);
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]));
		System.out.println("Gate stand-in on port " + ss.getLocalPort() + " serving " + root.getAbsolutePath());
		while (true)
			new Thread(new Gate(root, ss.accept())).start();
	}

	/** Serves the requests of one kept-alive connection. */
	public void run()
	{
		try
		{
			s.setTcpNoDelay(true);
			ServerChameleonInputStream in = new ServerChameleonInputStream(s.getInputStream(), true);
			ServerChameleonOutputStream out = new ServerChameleonOutputStream(s.getOutputStream());
			while (in.valido)
			{
				String obj = in.getHEntry("OBJECT");
				String len = in.getHEntry("Content-Length");
				byte[] body = new byte[len == null ? 0 : Integer.parseInt(len)];
				in.read(body, 0, body.length);
				Answer(obj.indexOf('?') < 0 ? obj : obj.substring(0, obj.indexOf('?')), out);
				out.store();
				in.recvHeader();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	void Answer(String obj, ServerChameleonOutputStream out) throws IOException
	{
		if (obj.equals("CHI/Ping"))
		{
			out.writeInt(RELEASE);
			out.writeString(s.getInetAddress().getHostAddress());
			out.writeString("T_CONT=OK");
			return;
		}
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
