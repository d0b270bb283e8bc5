/*
 * Runs a listener thread that asks the local RA client for a port under the server name, binds
 * that port and accepts connections. Each accepted client whose handshake header equals the
 * universe number gets a waiter instance of the configured class, under a free name, stored in
 * wlist. ClientConnection builds the same kind of waiter for an outgoing connection. GraveDigger
 * and FindPeerName walk wlist and query each waiter's "s" and "n" service fields. The listener
 * thread starts only if the constructor's ping check passes.
 */
package cost.util.rex;

import cost.util.RAclient;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** RExecutor server. A waiter among RExecutor's
 *
 * @see RexServerData
 * @see RexWinterface
 * @see RexConnector
 *
 *
 * */
public class RexServer implements Runnable
{
 Class initclass=null; /// waiter class
 Object[] initargs=null; /// waiter initialization args

 public RexServerData rsd=null; /// Server Data
 public Hashtable wlist=new Hashtable(); /// waiter list
 public Vector clientlist=new Vector(); /// rendezvous client list
 public boolean active=false; /// server activity

 RAclient lra=null; /// RA client
 Thread sst=null; /// server thread


 /**
  Constructor.
  @param _rsd Server Data
  @param _initclass Waiter class
  @param _initargs Waiter initialization args
  */
 public RexServer(RexServerData _rsd,Class _initclass,Object[] _initargs)
   {
    rsd=_rsd;
    initclass=_initclass;
    initargs=_initargs;

    // The RA client is addressed at loopback and given the universe number in hexadecimal, so 255
    // becomes "ff".
    lra=new RAclient("127.0.0.1",Long.toString(rsd.uninumber,16));
    
    int pr=lra.Ping();
    // A ping result below 33 ends the constructor early, so no thread starts and active stays
    // false.
    if(pr<33)
      { rsd.LogStore(true,rsd.name+"->RexServer()","ERROR",3,
                    "Invalid local RA: ping return: "+pr);
        return; }

    sst=new Thread(rsd.tg,this,"RexServer Runner");
    sst.start();
    active=true;
   }

 /**
  Main server loop
 */
 public void run()
   {
    // The loop never exits by itself; a failed port request, a failed bind or a closed server
    // socket leads to the 10-second pause and a fresh NAMESERV request.
    while(true)
     {
      try {


	   // Obtaining server socket
	   Vector rv=lra.RAcommand(new String[]{"NAMESERV","PUT",rsd.name});
	   String pa=(String)rv.firstElement(); /// waiting port
	   // A reply of "OK: 5000" yields "5000"; any other reply sets pa to null.
	   if(pa.startsWith("OK:")) pa=pa.substring(3).trim(); else
	     {
	      rsd.LogStore(true,"RexServer.run()","ERROR",2,
	                    "Unable to obtain server socket: RA returns "+pa);
              pa=null;
	     }

	   // Binding server socket
           int port=0; /// int waiting port
	   ServerSocket ss=null; /// server socket
           // With pa null, parseInt throws and the catch below skips its log, because the error
           // was already logged above.
           try { port=Integer.parseInt(pa);
	         ss=new ServerSocket(port,16);
                 rsd.RTaddRes(ss);
                 rsd.LogStore(true,rsd.name+"->RexServer.run()","EVENT",0,
                              "Listening at rex://0.0.0.0:"+port+" as "+rsd.name);
                 } catch(Exception ex) { if(pa!=null) rsd.LogStore(true,"RexServer.run()","ERROR",2,
                                                      "Unable to bind server socket: "+ex.toString());
                                         // A null ss skips the accept loop, so control falls
                                         // through to the pause and retry.
                                         pa=null; port=0; ss=null; }



	   /// server connection and waiter loop
	   while(ss!=null)
             {
              try {
                   /// connecting client
                   Socket cl1=null;
		   // A failed accept breaks to the outer retry only when the socket is closed; otherwise
		   // accepting continues.
		   try { cl1=ss.accept(); } catch(Exception e)
                        { rsd.LogStore(true,"accept@RexServer.run()","EXCEPTION",2,e.toString()); if(ss.isClosed()) break; continue; }
                   // obtaining client handshake
                   RexConnector crc1=new RexConnector(this,cl1);
                   rsd.RTaddRes(crc1);
                   // The header must equal uninumber; a mismatching client is untracked and
                   // finished without creating a waiter.
                   int ch=crc1.GetHeader();
                   // dropping invalid clients
                   if(ch!=rsd.uninumber)
                     {
                      rsd.RTremRes(crc1);
                      crc1.RW_Finish();
                      continue;
                     }
                   // creating waiter
                   RexWinterface rwi=(RexWinterface) initclass.newInstance();
                   String qn=null;
                   // Takes the first free suffix: with name_X1 and name_X2 present the new waiter
                   // becomes name_X3. The name is only stored after a successful RW_Init.
                   for(int i=1;;i++)
                     {
                      qn=rsd.name+"_X"+i;
                      if(wlist.get(qn)==null) break;
                     }

                   rsd.LogStore(true,"RexServer.run()","EVENT",0,
                               "Waiter '"+qn+"' ready for service ["+crc1.remot_name+']');

                   // false marks an incoming connection. A waiter is linked and listed only on
                   // success; otherwise its connector is untracked and finished.
                   if(rwi.RW_Init(qn,crc1,initargs,false))
                    {
                     crc1.rwi=rwi;
                     wlist.put(qn,rwi);
		    }
                   else
                    {
                     rsd.RTremRes(crc1);
                     crc1.RW_Finish();
                    }

                  } catch(Exception ex) { rsd.LogStore(true,"1@RexServer.run()","EXCEPTION",2,ex.toString()); }
             }
          } catch(Exception r) { rsd.LogStore(true,"2@RexServer.run()","EXCEPTION",2,r.toString()); }
       // pausing before retrying
       try { Thread.sleep(10000); } catch(Exception e) {}
      }
   }


 /**
  Connects as client to another RExecutor server
  @param srv Server address
  @return Success
 */
 public boolean ClientConnection(String srv)
   {
    try { 
          RexWinterface rwi=(RexWinterface) initclass.newInstance();

                   String qn=null;
                   for(int i=1;;i++)
                     {
                      qn=rsd.name+"_X"+i;
                      if(wlist.get(qn)==null) break;
                     }

 		  // Unlike the accept path, this connector is handed to the resource tracer only after
 		  // RW_Init succeeds.
 		  RexConnector crc1=new RexConnector(srv,rwi,rsd.uninumber,rsd.name);

                   rsd.LogStore(true,"RexServer.ClientConnection()","EVENT",0,
                               "Waiter '"+qn+"' ready for service ["+crc1.remot_name+']');

                   // true marks the waiter as starting an outgoing connection.
                   if(rwi.RW_Init(qn,crc1,initargs,true))
                    {
                     rsd.RTaddRes(crc1);
                     crc1.rwi=rwi;
                     wlist.put(qn,rwi);
		    }
                   else { crc1.RW_Finish(); return false; }
	 }
     catch(Exception ex) {
	rsd.LogStore(true,"RexServer.ClientConnection()","EXCEPTION",2,ex.toString());
	return false;
     }
     return true;
 }

 /**
  Buries a convinced lost waiter
 */
 public void GraveDigger()
   {
    Enumeration en=wlist.keys();
    while(en.hasMoreElements())
    {
     String wn=(String)en.nextElement();
     RexWinterface rwi=(RexWinterface)wlist.get(wn);
     /// if waiter is declared DEAD...
     String[] qs=rwi.Query(null,"s",true);
     if((qs!=null)&&(qs[0]!=null)&&(qs[0].equals("DEAD")))
      {
       wlist.remove(wn);
       rsd.LogStore(true,"RexServer.GraveDigger()","EVENT",0,
                              "Waiter '"+wn+"' lost and buried");
      }
    }
   }

 /**
  Finds waiter by name.
  @param name waiter name
 */
 public RexWinterface FindPeerName(String name)
  {
   Enumeration en=wlist.keys();
   while(en.hasMoreElements()) 
     {
      String wn=(String)en.nextElement();
      RexWinterface rwi=(RexWinterface)wlist.get(wn);
      // Returns the first waiter whose "n" field equals name, in Hashtable enumeration order; null
      // when none matches.
      String[] qrt=rwi.Query(null,"n",true);
      if((qrt!=null)&&(qrt[0]!=null)&&(qrt[0].equals(name))) return rwi;
     }

   return null;
  }
}
