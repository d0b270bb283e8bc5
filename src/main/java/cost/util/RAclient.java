package cost.util;

import cost.util.ra.RACallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/** Client of the remote-access agent (RA agent).
 *
 * <p>Every call opens one TCP connection, sends one request, reads one reply and closes.
 * The agent is "host" or "host:port", port 2017 when not given.
 *
 * <p><b>Frame</b> (requests and replies alike): one count byte N, then N strings, each a
 * 16-bit little-endian length followed by that many bytes (ISO-8859-1 for text, raw for file
 * data). N=255 means "open list": strings follow until a length of 0xFFFF, which ends the frame
 * (so a string in an open list is at most 65534 bytes). A request with 255 strings or more is
 * sent as an open list.
 *
 * <p><b>Address</b>: a client made with an id (RAclient(host,id)) sends "@"+id as the first
 * string of every request, before the command word; the agent takes it off and serves the
 * request as the instance of that id. Without an id no such string is sent.
 *
 * <p><b>Commands</b> (request strings; first reply string "OK:..." on success, any other text is
 * an error):
 * <ul>
 * <li>PING: reply "OK: ... R", R the agent release, a decimal number as the last word (e.g.
 *   "OK: RA 46"); see Ping.
 * <li>FILELIST path: path ends with '/'. Reply "OK:" then one string per entry,
 *   "name\ttype", type "[DIR]" for a folder, otherwise e.g. the size.
 * <li>GETFILE path, and GISMAP with its "X:value" arguments: reply is an open list, first
 *   "OK: size" (size in bytes, may be missing), then the data in chunks, then 0xFFFF. A fixed
 *   count N is accepted too (N-1 chunks). An error is a one-string reply. A caller that
 *   aborts closes the connection before the end.
 * <li>PUTFILE path size, or PUTFILEX path size mtime (when filex is set; mtime in ms since
 *   1970): sent as an open list, after these strings come the data chunks (at most 32768 bytes
 *   each, size bytes in all), then 0xFFFF. The agent creates or overwrites the file and replies
 *   "OK:..." (a one-string frame). A connection that closes before the 0xFFFF was aborted: the
 *   agent must drop what it got.
 * <li>PUTREPO repo [root]: opens a repository for putting; reply "OK: handle" (no handle: the
 *   repo name is used). REPOPUT handle field...: stores one record. REPOREADERS handle: reply
 *   "OK: n", n readers. REPOCLOSE handle.
 * <li>NAMESERV PUT name: reply "OK: port", the port the named service is to listen at.
 * </ul>
 *
 * <p><b>SetCrypto</b>: the 8 key bytes, k[0] highest, make a 64-bit number K (the hex string
 * given to CryptoSupport.MakeCryptoKey). Each direction of each connection starts a state S=K;
 * for every byte of the frame, S=S*0x5DEECE66D+0xB (mod 2^64) and the byte is XORed with bits
 * 40..47 of S (the keystream of ChameleonInputStream). Everything of the frame is coded, the
 * count byte included; the POST header below is not.
 *
 * <p><b>SetPost(true)</b>: each request goes as an HTTP POST, so it can pass where only web
 * traffic does: "POST /RA HTTP/1.0", "Host: host:port", "Content-Type:
 * application/octet-stream", "Content-Length: n", each ended by CRLF, an empty line, then the
 * frame as body. The reply is a status line, which must carry code 200, header lines up to an
 * empty line, then the reply frame.
 */
public class RAclient {

	public static final int RAPORT=2017;
	static final int CHUNK=32768;
	static final int OPENLIST=255;
	static final int ENDMARK=0xFFFF;
	static final int CONNTIMEOUT=10000;
	static final int READTIMEOUT=60000;
	static final String CSET="ISO-8859-1";

	/** Set when the agent takes PUTFILEX (callers set it after Ping()>=46). */
	public boolean filex=false;

	String[] hosts;
	int[] ports;
	int actual=0;
	String id=null;
	boolean crypto=false;
	long ckey=0;
	boolean post=false;
	String repohandle=null;

	/** Keystream of one direction of one connection. */
	static class Coder {
		long state;
		Coder(long key) {
			state=key;
		}
		int Mask() {
			state=state*0x5DEECE66DL+0xBL;
			return (int)(state>>>40)&0xFF;
		}
		void Code(byte[] b,int off,int len) {
			for(int i=off;i<off+len;i++)
				b[i]^=(byte)Mask();
		}
	}

	/** Reply stream, decoded when a Coder is given. */
	static class CodedInput extends FilterInputStream {
		Coder c;
		CodedInput(InputStream in,Coder c) {
			super(in);
			this.c=c;
		}
		public int read() throws IOException {
			int x=in.read();
			if(x<0||c==null) return x;
			return x^c.Mask();
		}
		public int read(byte[] b,int off,int len) throws IOException {
			int n=in.read(b,off,len);
			if(n>0&&c!=null) c.Code(b,off,n);
			return n;
		}
	}

	/** @param host "host" or "host:port". */
	public RAclient(String host) {
		this(host,(String[])null);
	}

	/** The agents of queue are tried in order after host when a connection fails; the one
	 * that answered is tried first the next time. */
	public RAclient(String host,String[] queue) {
		int n=1;
		if(queue!=null) {
			for(int i=0;i<queue.length;i++)
				if(queue[i]!=null&&queue[i].length()>0) n++;
		}
		hosts=new String[n];
		ports=new int[n];
		SetHost(0,host);
		n=1;
		if(queue!=null) {
			for(int i=0;i<queue.length;i++)
				if(queue[i]!=null&&queue[i].length()>0) SetHost(n++,queue[i]);
		}
	}

	/** @param id the agent instance addressed, sent as "@"+id in every request. */
	public RAclient(String host,String id) {
		this(host,(String[])null);
		this.id=id;
	}

	private void SetHost(int i,String host) {
		int port=RAPORT;
		int k=host.indexOf(':');
		if(k>=0) {
			try {
				port=Integer.parseInt(host.substring(k+1).trim());
			} catch(Exception e) { }
			host=host.substring(0,k);
		}
		host=host.trim();
		hosts[i]=host.length()>0?host:"127.0.0.1";
		ports[i]=port;
	}

	/** @param key 8 key bytes as made by CryptoSupport.MakeCryptoKey; null: no coding. */
	public void SetCrypto(int[] key) {
		if(key==null) {
			crypto=false;
			return;
		}
		ckey=0;
		for(int i=0;i<8;i++)
			ckey=(ckey<<8)|(i<key.length?key[i]&0xFF:0);
		crypto=true;
	}

	/** @param post true: requests go as HTTP POST (see the class comment). */
	public void SetPost(boolean post) {
		this.post=post;
	}

	/** @return the agent release, 0 if the reply has none, -1 if there is no valid reply. */
	public int Ping() {
		Vector v=RAcommand(new String[] { "PING" });
		if(!IsOK(v)) return -1;
		StringTokenizer st=new StringTokenizer(((String)v.firstElement()).substring(3));
		String last=null;
		while(st.hasMoreTokens())
			last=st.nextToken();
		try {
			return Integer.parseInt(last);
		} catch(Exception e) {
			return 0;
		}
	}

	/** Sends a command.
	 * @return the reply strings, null when the agent cannot be reached or the reply is broken. */
	public Vector RAcommand(String[] cmd) {
		Socket s=Request(cmd,crypto?new Coder(ckey):null,0);
		if(s==null) return null;
		try {
			DataInputStream in=Reply(s);
			Vector v=new Vector();
			int n=in.readUnsignedByte();
			for(int i=0;n>=OPENLIST||i<n;i++) {
				int len=in.readUnsignedByte()|(in.readUnsignedByte()<<8);
				if(len==ENDMARK) break;
				byte[] b=new byte[len];
				in.readFully(b);
				v.addElement(new String(b,CSET));
			}
			return v;
		} catch(Exception e) {
			return null;
		} finally {
			Close(s);
		}
	}

	/** @return the chunks (byte[]) of the remote file, null on failure. */
	public Vector RAgetfile(String name) {
		return RAgetfile(new String[] { "GETFILE",name },null,null);
	}

	/** @param dest local file the content is appended to (made if missing).
	 * @param cb told of progress, may abort; may be null. */
	public Vector RAgetfile(String name,File dest,RACallBack cb) {
		return RAgetfile(new String[] { "GETFILE",name },dest,cb);
	}

	/** Sends a command whose reply is data (GETFILE, GISMAP).
	 * @param dest null: chunks are returned; otherwise they are appended to it and the
	 * Vector comes back empty.
	 * @return null on error or abort (what was appended to dest stays). */
	public Vector RAgetfile(String[] cmd,File dest,RACallBack cb) {
		Socket s=Request(cmd,crypto?new Coder(ckey):null,0);
		if(s==null) return null;
		OutputStream fout=null;
		try {
			DataInputStream in=Reply(s);
			int n=in.readUnsignedByte();
			if(n==0) return null;
			int len=in.readUnsignedByte()|(in.readUnsignedByte()<<8);
			if(len==ENDMARK) return null;
			byte[] b=new byte[len];
			in.readFully(b);
			String st=new String(b,CSET);
			if(!st.startsWith("OK:")) return null;
			long size=-1;
			try {
				size=Long.parseLong(st.substring(3).trim());
			} catch(Exception e) { }
			Vector v=new Vector();
			if(dest!=null) fout=new FileOutputStream(dest,true);
			long got=0;
			for(int i=1;n>=OPENLIST||i<n;i++) {
				len=in.readUnsignedByte()|(in.readUnsignedByte()<<8);
				if(len==ENDMARK) break;
				b=new byte[len];
				in.readFully(b);
				if(fout!=null) fout.write(b);
				else v.addElement(b);
				got+=len;
				if(cb!=null&&!cb.NotifyProgress(size>0?(int)(got*100/size):0,got)) return null;
			}
			return v;
		} catch(Exception e) {
			return null;
		} finally {
			Close(fout);
			Close(s);
		}
	}

	/** Uploads to the remote file name, made or overwritten.
	 * @param data content to send; null: the content of src.
	 * @param cb told of progress, may abort; may be null.
	 * @return true when the agent answers "OK:". */
	public boolean RAputfile(String name,byte[] data,File src,RACallBack cb) {
		long size;
		if(data!=null) size=data.length;
		else if(src!=null&&src.isFile()) size=src.length();
		else return false;
		String[] cmd;
		if(filex&&data==null)
			cmd=new String[] { "PUTFILEX",name,Long.toString(size),Long.toString(src.lastModified()) };
		else cmd=new String[] { "PUTFILE",name,Long.toString(size) };
		Coder c=crypto?new Coder(ckey):null;
		// size bytes with 2 length bytes per chunk, 0xFFFF
		Socket s=Request(cmd,c,size+2*((size+CHUNK-1)/CHUNK)+2);
		if(s==null) return false;
		InputStream fin=null;
		try {
			OutputStream out=new BufferedOutputStream(s.getOutputStream());
			fin=data!=null?new ByteArrayInputStream(data):new FileInputStream(src);
			DataInputStream din=new DataInputStream(fin);
			byte[] b=new byte[CHUNK+2];
			long sent=0;
			while(sent<size) {
				int len=(int)Math.min(CHUNK,size-sent);
				b[0]=(byte)len;
				b[1]=(byte)(len>>8);
				din.readFully(b,2,len);
				Send(out,c,b,len+2);
				sent+=len;
				if(cb!=null&&!cb.NotifyProgress((int)(sent*100/size),sent)) return false;
			}
			b[0]=b[1]=(byte)0xFF;
			Send(out,c,b,2);
			out.flush();
			DataInputStream in=Reply(s);
			if(in.readUnsignedByte()==0) return false;
			int len=in.readUnsignedByte()|(in.readUnsignedByte()<<8);
			if(len==ENDMARK) return false;
			b=new byte[len];
			in.readFully(b);
			return new String(b,CSET).startsWith("OK:");
		} catch(Exception e) {
			return false;
		} finally {
			Close(fin);
			Close(s);
		}
	}

	/** Opens a repository for RepoPut.
	 * @param root repository root, null for the agent's own.
	 * @param repo repository name, also taken as "PUTREPO name". */
	public synchronized boolean RepoOpen(String root,String repo) {
		if(repo.startsWith("PUTREPO ")) repo=repo.substring(8).trim();
		Vector v=RAcommand(root==null?new String[] { "PUTREPO",repo }:new String[] { "PUTREPO",repo,root });
		if(!IsOK(v)) return false;
		String h=((String)v.firstElement()).substring(3).trim();
		repohandle=h.length()>0?h:repo;
		return true;
	}

	/** Stores one record (its fields) in the open repository. */
	public synchronized boolean RepoPut(String[] fields) {
		if(repohandle==null) return false;
		String[] cmd=new String[fields.length+2];
		cmd[0]="REPOPUT";
		cmd[1]=repohandle;
		for(int i=0;i<fields.length;i++)
			cmd[i+2]=fields[i]==null?"":fields[i];
		return IsOK(RAcommand(cmd));
	}

	/** @return the readers of the open repository, -1 if not open or on error. */
	public synchronized int RepoCheckReaders() {
		if(repohandle==null) return -1;
		Vector v=RAcommand(new String[] { "REPOREADERS",repohandle });
		if(!IsOK(v)) return -1;
		try {
			return Integer.parseInt(((String)v.firstElement()).substring(3).trim());
		} catch(Exception e) {
			return 0;
		}
	}

	public synchronized void RepoClose() {
		if(repohandle!=null) RAcommand(new String[] { "REPOCLOSE",repohandle });
		repohandle=null;
	}

	private static boolean IsOK(Vector v) {
		return v!=null&&v.size()>0&&((String)v.firstElement()).startsWith("OK:");
	}

	/** Connects to the first agent that answers, starting from the last good one. */
	private Socket Open() {
		for(int k=0;k<hosts.length;k++) {
			int j=(actual+k)%hosts.length;
			Socket s=new Socket();
			try {
				s.connect(new InetSocketAddress(hosts[j],ports[j]),CONNTIMEOUT);
				s.setSoTimeout(READTIMEOUT);
				actual=j;
				return s;
			} catch(Exception e) {
				Close(s);
			}
		}
		return null;
	}

	/** Connects (see Open) and sends the frame of cmd coded by c (or null), open when the caller
	 * sends more bytes after it. @return the socket, null when no agent answers or on error. */
	private Socket Request(String[] cmd,Coder c,long more) {
		Socket s=Open();
		if(s==null) return null;
		try {
			byte[] f=Frame(cmd,more>0);
			OutputStream out=new BufferedOutputStream(s.getOutputStream());
			SendHead(out,f.length+more);
			Send(out,c,f,f.length);
			out.flush();
			return s;
		} catch(Exception e) {
			Close(s);
			return null;
		}
	}

	/** Builds the request frame, "@"+id first when set; 255 strings or more make a
	 * terminated open list.
	 * @param open true: open list left unterminated, the caller goes on with chunks. */
	private byte[] Frame(String[] cmd,boolean open) throws IOException {
		String[] all=cmd;
		if(id!=null) {
			all=new String[cmd.length+1];
			all[0]="@"+id;
			System.arraycopy(cmd,0,all,1,cmd.length);
		}
		boolean term=!open&&all.length>=OPENLIST;
		byte[][] sb=new byte[all.length][];
		int need=1;
		for(int i=0;i<all.length;i++) {
			sb[i]=all[i].getBytes(CSET);
			if(sb[i].length>=ENDMARK) throw new IOException("string too long");
			need+=2+sb[i].length;
		}
		byte[] f=new byte[need+(term?2:0)];
		f[0]=(byte)(open||term?OPENLIST:all.length);
		int p=1;
		for(int i=0;i<all.length;i++) {
			int len=sb[i].length;
			f[p++]=(byte)len;
			f[p++]=(byte)(len>>8);
			System.arraycopy(sb[i],0,f,p,len);
			p+=len;
		}
		if(term) {
			f[p++]=(byte)0xFF;
			f[p++]=(byte)0xFF;
		}
		return f;
	}

	/** Writes the POST header when SetPost asked for it. */
	private void SendHead(OutputStream out,long len) throws IOException {
		if(!post) return;
		String h="POST /RA HTTP/1.0\r\n"
			+"Host: "+hosts[actual]+':'+ports[actual]+"\r\n"
			+"Content-Type: application/octet-stream\r\n"
			+"Content-Length: "+len+"\r\n\r\n";
		out.write(h.getBytes(CSET));
	}

	/** Writes len bytes of b, coded in place when c is given. */
	private static void Send(OutputStream out,Coder c,byte[] b,int len) throws IOException {
		if(c!=null) c.Code(b,0,len);
		out.write(b,0,len);
	}

	/** Opens the reply: skips the POST reply header, decodes when SetCrypto is set. */
	private DataInputStream Reply(Socket s) throws IOException {
		InputStream in=new BufferedInputStream(s.getInputStream());
		if(post) {
			String l=ReadLine(in);
			StringTokenizer st=new StringTokenizer(l);
			if(st.countTokens()<2||!st.nextToken().startsWith("HTTP/")||!st.nextToken().equals("200"))
				throw new IOException("agent reply: "+l);
			while(ReadLine(in).length()>0)
				;
		}
		return new DataInputStream(new CodedInput(in,crypto?new Coder(ckey):null));
	}

	/** Reads a header line up to LF, without the CR. */
	private static String ReadLine(InputStream in) throws IOException {
		StringBuffer sb=new StringBuffer();
		int c;
		while((c=in.read())!='\n') {
			if(c<0||sb.length()>4096) throw new IOException("bad reply header");
			if(c!='\r') sb.append((char)c);
		}
		return sb.toString();
	}

	private static void Close(Closeable c) {
		try {
			if(c!=null) c.close();
		} catch(Exception e) { }
	}
}
