package cost.util.rex;

import cost.util.Record;
import cost.util.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A connection between two RExecutor ends; Record and Template read and write on dis/dos.

 A connector is the proxy of the waiter at the other end: each RexWinterface method called on
 it is sent there, the receiving connector calls its own waiter (rwi) and sends the answer back.
 <p>
 Wire (DataOutputStream forms): the client opens with the handshake, int universe number and
 UTF name. Then each side sends frames: byte CALL, byte method, the arguments; or byte ANSWER,
 byte method, the answer. A string is a boolean (present) and its UTF; a String[] an int count
 (-1 for null) and its strings; a byte[] an int length (-1 for null) and its bytes; a Template
 goes by Template.Send/Recv, a Record by Record.Send/Record(RexConnector).
 One call is outstanding at a time on each side; calls are answered in arrival order.
 A connector with no waiter (RWI_MONODIR) answers the calls it gets as failed.
 RW_Finish closes the connection at both ends after the answer.
 *
 * @see RexServer
 * @see RexWinterface
 *
 * */
public class RexConnector implements RexWinterface, Runnable
{
 public static final RexWinterface RWI_MONODIR=null; /// one-way connector: no local waiter

 static final int CALL=1, ANSWER=2;
 static final int M_INIT=1, M_FINISH=2, M_NOTIFY=3, M_CREATETAG=4, M_SETTAGSOURCE=5,
                  M_INPUTTAG=6, M_OUTPUTTAG=7, M_PUTRECORD=8, M_QUERY=9;

 public volatile RexWinterface rwi=null; /// local waiter
 public DataInputStream dis=null;
 public DataOutputStream dos=null;
 public String remot_name=null; /// name of the other end
 public boolean debug=false;

 RexServer rs=null; /// owning server (server side)
 Socket sock=null;
 volatile boolean closed=false, finishing=false;
 Object answer=null; boolean answered=false; /// answer to the outstanding call
 final Object calllock=new Object();

 /**
  Server side: a client accepted by RexServer; GetHeader() reads its handshake.
 */
 public RexConnector(RexServer _rs,Socket s) throws IOException
   {
    rs=_rs;
    Open(s);
   }

 public RexConnector(String srv,RexWinterface _rwi,long uninumber,String name) throws IOException
   {
    this(srv,_rwi,uninumber,name,false);
   }

 /**
  Outgoing connection.
  @param srv server address, "rex://host:port" or "host:port"
  @param _rwi local waiter, RWI_MONODIR for none
  @param uninumber universe number sent in the handshake
  @param name this end's name sent in the handshake
 */
 public RexConnector(String srv,RexWinterface _rwi,long uninumber,String name,boolean _debug) throws IOException
   {
    rwi=_rwi;
    debug=_debug;
    remot_name=srv;
    String a=srv.startsWith("rex://")? srv.substring(6) : srv;
    int k=a.lastIndexOf(':');
    Socket s=new Socket(a.substring(0,k),Integer.parseInt(a.substring(k+1).trim()));
    try {
         Open(s);
         dos.writeInt((int)uninumber);
         dos.writeUTF(name);
         dos.flush();
        } catch(IOException e) { try { s.close(); } catch(IOException x) {} throw e; }
    Debug("handshake sent: "+uninumber+" "+name);
    new Thread(this,"RexConnector "+srv).start();
   }

 void Open(Socket s) throws IOException
   {
    sock=s;
    sock.setTcpNoDelay(true);
    dis=new DataInputStream(new BufferedInputStream(s.getInputStream()));
    dos=new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
   }

 /**
  Reads the client's handshake and starts serving the connection.
  @return the client's universe number, -1 when no handshake could be read
 */
 public int GetHeader()
   {
    int un;
    try { un=dis.readInt();
          remot_name=dis.readUTF(); }
    catch(Exception e) { Close(); return -1; }
    Debug("handshake read: "+un+" "+remot_name);
    new Thread(this,"RexConnector "+remot_name).start();
    return un;
   }

 void Debug(String s)
   {
    if(debug) System.out.println("RexConnector["+remot_name+"] "+s);
   }

 void Close()
   {
    synchronized(this)
      {
       closed=true;
       notifyAll();
      }
    try { sock.close(); } catch(Exception e) {}
    if(rs!=null) rs.rsd.RTremRes(this);
   }

 /**
  Serving loop: runs incoming calls on the local waiter and hands answers to the caller.
 */
 public void run()
   {
    try {
         while(true)
           {
            int kind=dis.readByte();
            int m=dis.readByte();
            if(kind==ANSWER)
              {
               Object a=ReadAnswer(m);
               synchronized(this) { answer=a; answered=true; notifyAll(); }
               continue;
              }
            Serve(m);
            if(m==M_FINISH) break;
           }
        } catch(Exception e) { Debug("closed: "+e); }
    Close();
   }

 /// Waits for the waiter the server sets after the handshake; null if finishing or none comes.
 RexWinterface Waiter() throws InterruptedException
   {
    for(int i=0;rwi==null&&rs!=null&&!finishing&&!closed&&i<1000;i++) Thread.sleep(10);
    return rwi;
   }

 /// Reads one call's arguments, runs it on the waiter and sends the answer.
 void Serve(int m) throws Exception
   {
    Debug("call "+m);
    switch(m)
      {
       case M_INIT:
         { String n=ReadString(); String[] a=ReadStrings(); boolean o=dis.readBoolean();
           RexWinterface w=Waiter();
           boolean r= w!=null && w.RW_Init(n,this,a,o);
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r); dos.flush(); }
           break; }
       case M_FINISH:
         { RexWinterface w=rwi;
           boolean r= w==null || w.RW_Finish();
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r); dos.flush(); }
           break; }
       case M_NOTIFY:
         { int p=dis.readInt();
           RexWinterface w=Waiter();
           boolean r= w!=null && w.RW_Notify(p);
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r); dos.flush(); }
           break; }
       case M_CREATETAG:
         { String n=ReadString(); Template t=Template.Recv(this); String s=ReadString();
           byte[] b=null; int bl=dis.readInt();
           if(bl>=0) { b=new byte[bl]; dis.readFully(b); }
           int blen=dis.readInt(); long flen=dis.readLong(); String q=ReadString();
           RexWinterface w=Waiter();
           boolean r= w!=null && w.CreateTAG(n,t,s,b,blen,flen,q);
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r); dos.flush(); }
           break; }
       case M_SETTAGSOURCE:
         { String n=ReadString(); String s=ReadString();
           RexWinterface w=Waiter();
           boolean r= w!=null && w.SetTAGSource(n,s);
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r); dos.flush(); }
           break; }
       case M_INPUTTAG:
         { String n=ReadString();
           RexWinterface w=Waiter();
           Template r= w==null ? null : w.InputTAG(n);
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r!=null); if(r!=null) Template.Send(r,this); dos.flush(); }
           break; }
       case M_OUTPUTTAG:
         { String n=ReadString();
           RexWinterface w=Waiter();
           boolean r= w!=null && w.OutputTAG(n);
           synchronized(dos) { Head(ANSWER,m); dos.writeBoolean(r); dos.flush(); }
           break; }
       case M_PUTRECORD:
         { int rn=dis.readInt(); int c=dis.readInt();
           Record[] d=null;
           if(c>=0) { d=new Record[c]; for(int i=0;i<c;i++) d[i]=new Record(this); }
           RexWinterface w=Waiter();
           String[] r= w==null ? null : w.PutRecord(rn,d);
           synchronized(dos) { Head(ANSWER,m); WriteStrings(r); dos.flush(); }
           break; }
       case M_QUERY:
         { String f=ReadString(); String n=ReadString(); boolean wt=dis.readBoolean();
           RexWinterface w=Waiter();
           String[] r= w==null ? null : w.Query(f,n,wt);
           synchronized(dos) { Head(ANSWER,m); WriteStrings(r); dos.flush(); }
           break; }
       default: throw new IOException("bad method "+m);
      }
   }

 Object ReadAnswer(int m) throws Exception
   {
    switch(m)
      {
       case M_INPUTTAG: return dis.readBoolean() ? Template.Recv(this) : null;
       case M_PUTRECORD: case M_QUERY: return ReadStrings();
       default: return Boolean.valueOf(dis.readBoolean());
      }
   }

 void Head(int kind,int m) throws IOException
   {
    dos.writeByte(kind);
    dos.writeByte(m);
   }

 /// Starts a call: the frame head goes out under the caller's lock on dos.
 void Begin(int m) throws IOException
   {
    if(closed) throw new IOException("connector closed");
    Debug("calling "+m);
    synchronized(this) { answered=false; answer=null; }
    Head(CALL,m);
   }

 /// Sends the call and waits for its answer; null when the connection closes first.
 Object End() throws IOException, InterruptedException
   {
    synchronized(dos) { dos.flush(); }
    synchronized(this)
      {
       while(!answered&&!closed) wait();
       return answered ? answer : null;
      }
   }

 boolean Bool(Object a)
   {
    return a!=null && ((Boolean)a).booleanValue();
   }

 String ReadString() throws IOException
   {
    return dis.readBoolean() ? dis.readUTF() : null;
   }

 void WriteString(String s) throws IOException
   {
    dos.writeBoolean(s!=null);
    if(s!=null) dos.writeUTF(s);
   }

 String[] ReadStrings() throws IOException
   {
    int n=dis.readInt();
    if(n<0) return null;
    String[] r=new String[n];
    for(int i=0;i<n;i++) r[i]=ReadString();
    return r;
   }

 void WriteStrings(String[] s) throws IOException
   {
    dos.writeInt(s==null ? -1 : s.length);
    if(s!=null) for(int i=0;i<s.length;i++) WriteString(s[i]);
   }

 // RexWinterface, marshalled to the other end

 /** Initializes the remote waiter; own is this connector there, args go as strings. */
 public boolean RW_Init(String name,RexConnector own,Object[] args,boolean outconn)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) {
              Begin(M_INIT);
              WriteString(name);
              dos.writeInt(args==null ? -1 : args.length);
              if(args!=null) for(int i=0;i<args.length;i++) WriteString(args[i]==null ? null : args[i].toString());
              dos.writeBoolean(outconn); }
             return Bool(End());
           } catch(Exception e) { Debug(e.toString()); return false; }
      }
   }

 /** Finishes the remote waiter and closes the connection. */
 public boolean RW_Finish()
   {
    finishing=true;
    synchronized(calllock)
      {
       try { synchronized(dos) { Begin(M_FINISH); }
             return Bool(End());
           } catch(Exception e) { Debug(e.toString()); return false; }
       finally { Close(); }
      }
   }

 public boolean RW_Notify(int parcel)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) { Begin(M_NOTIFY); dos.writeInt(parcel); }
             return Bool(End());
           } catch(Exception e) { Debug(e.toString()); return false; }
      }
   }

 public boolean CreateTAG(String name,Template template,String source,byte[] buffer,int blocklen,long fulllen,String qid)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) {
              Begin(M_CREATETAG);
              WriteString(name);
              Template.Send(template,this);
              WriteString(source);
              dos.writeInt(buffer==null ? -1 : buffer.length);
              if(buffer!=null) dos.write(buffer);
              dos.writeInt(blocklen);
              dos.writeLong(fulllen);
              WriteString(qid); }
             return Bool(End());
           } catch(Exception e) { Debug(e.toString()); return false; }
      }
   }

 public boolean SetTAGSource(String name,String source)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) { Begin(M_SETTAGSOURCE); WriteString(name); WriteString(source); }
             return Bool(End());
           } catch(Exception e) { Debug(e.toString()); return false; }
      }
   }

 public Template InputTAG(String name)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) { Begin(M_INPUTTAG); WriteString(name); }
             return (Template)End();
           } catch(Exception e) { Debug(e.toString()); return null; }
      }
   }

 public boolean OutputTAG(String name)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) { Begin(M_OUTPUTTAG); WriteString(name); }
             return Bool(End());
           } catch(Exception e) { Debug(e.toString()); return false; }
      }
   }

 public String[] PutRecord(int recordnum,Record[] data)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) {
              Begin(M_PUTRECORD);
              dos.writeInt(recordnum);
              dos.writeInt(data==null ? -1 : data.length);
              if(data!=null) for(int i=0;i<data.length;i++) data[i].Send(this); }
             return (String[])End();
           } catch(Exception e) { Debug(e.toString()); return null; }
      }
   }

 public String[] Query(String from,String name,boolean wait)
   {
    synchronized(calllock)
      {
       try { synchronized(dos) { Begin(M_QUERY); WriteString(from); WriteString(name); dos.writeBoolean(wait); }
             return (String[])End();
           } catch(Exception e) { Debug(e.toString()); return null; }
      }
   }
}
