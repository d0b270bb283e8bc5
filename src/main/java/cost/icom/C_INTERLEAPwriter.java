/*
 * Streams queued channel records to the server as a series of HTTP PUT requests. Each request is
 * one block: headers, a session header written by the InterCOM scheme object, an "O"
 * identification string, the records, and finally a META#ENDBLK or META#KILL record. run owns the
 * socket and the output stream. Start and Stop control run through the shared stayalive flag and
 * the thread field t, which run clears on exit. Records come from chan.GetRecord, and health
 * changes go back as META#HEALTH records through chan.PutRecord.
 */
package cost.icom;

import cost.util.ClientChameleonInputStream;
import cost.util.ClientChameleonOutputStream;
import cost.util.Record;

import java.net.Socket;
import java.net.URL;

import netscape.security.PrivilegeManager;

public class C_INTERLEAPwriter extends ICOMrun
  implements Runnable {

  C_INTERLEAPchannel chan = null;
  Socket socket = null;
  boolean stayalive = true;


  public C_INTERLEAPwriter(C_INTERLEAPchannel chan) {
    super(chan);
    this.chan = chan;
  }

  public void run() {
    Record Snd;
    ClientChameleonOutputStream c_out = null;
    long lastwrite;
    int errors = 0;
    boolean conpro = false;

    try {
      // Asks the browser security manager for connect rights; if that fails, the failure is only
      // printed and the writer still tries to connect.
      PrivilegeManager.enablePrivilege(
                                                    "UniversalConnect"
                                                 );
    }
    catch (Throwable t) {
      System.out.println(
        "NETSCAPE PRIVILEGES - ON CHECK FOR URL CONNECTIONS: "+t
      );
    }
    connected = true;
    while (stayalive) {
      lastwrite = System.currentTimeMillis();
      try {

        //
        // Wait for possible connect test
        //
        while (!chan.connecttest) {
          System.out.println("Waiting CONNECT test");
          Thread.sleep(100);
        }

        // Each request takes a fresh query number from chan.variant, e.g. wurl plus "?10", then
        // "?11", so no two requests share a URL.
        URL ourl = new URL(
                       chan.ic.wurl+"?"+ (chan.variant++)
                     );
        String sfile = ourl.getFile();

        // A socket is opened only when no stream was kept from the previous block. When
        // proxysettings has the form host:port, e.g. "proxy:8080", the socket goes to the proxy
        // and the request target becomes ic.url with its own variant number.
        if (c_out == null) {
          if (chan.ic.proxysettings==null) {
            socket = new Socket(
                         ourl.getHost(),
                         ourl.getPort()
                       );
          }
          else {
            int p = chan.ic.proxysettings.indexOf(':');
            int ll = Integer.parseInt(
                       chan.ic.proxysettings.substring(p+1)
                     );
            socket = new Socket(
                         chan.ic.proxysettings.substring(
                          0,p
                         ),
                         ll
                       );
            sfile = chan.ic.url+"?"+(chan.variant++);
          }
          c_out = new ClientChameleonOutputStream(
                    socket.getOutputStream()
                  );
          conpro = false;
        }

        //
        // If conection property set 
        //     send connect
        //
        if (chan.connectmode) {
          // CONNECT is sent only once per socket; store and setDefaultHeader then start a fresh
          // header for the PUT on the same connection.
          if (!conpro) {
            c_out.sendConnect(ourl.getHost()+
                              ':'+ourl.getPort(),
                              chan.ic.proxyaccount
                             );
            c_out.store();
            c_out.setDefaultHeader();
            new ClientChameleonInputStream(
                 socket.getInputStream()
               , true
              );
            conpro = true;
          }
          c_out.setHEntry("Connection","keep-alive");
        }
        else {
          c_out.setHEntry("Connection","close");
        }
        c_out.setHEntry("REQ","PUT "+
                   sfile+" HTTP/1.1");
        c_out.setHEntry("Pragma","no-cache");
        c_out.setHEntry("Cache-Control","no-cache");
        c_out.setHEntry("User-Agent",
                        chan.ic.useragent
                       );
        if (chan.ic.proxyaccount != null) {
          c_out.setHEntry("Proxy-Authorization",
                          "Basic "+chan.ic.proxyaccount
                         );
        }
        c_out.setHEntry("Host",
                   ourl.getHost()+":"+
                   ourl.getPort()
                  );
        // setCode comes only after the identification string, so only the records are written
        // after the crypto key is installed.
        if (chan.flag[ICOMchannel.FLAG_CRYPTO]) {
          chan.ic.csch.Send(c_out);
        }
        else {
          chan.ic.sch.Send(c_out);
        }
        c_out.writeString("O"+Integer.toString(
                          chan.cnum)
           +"|I"+chan.g_args
           +"|"+chan.g_compr
           +"|"+chan.g_flags
          );

        if (chan.flag[ICOMchannel.FLAG_CRYPTO]) {
          c_out.setCode(chan.cryptokey);
        }

        // A block ends after recinblock records, or as soon as the queue is empty once at least
        // one record was sent. If nothing was queued at all, the block ends alivedelay ms after it
        // started, so an idle channel still sends an empty block about every 10000 ms by default.
        int i = 0;
        while (stayalive) {
          if ((Snd = chan.GetRecord()) == null) {
            if (i > 0) break;
            if (System.currentTimeMillis()>
                 lastwrite+chan.alivedelay) {
              break;
            }
          }
          else {
            Snd.Send(c_out);

            lastwrite = System.currentTimeMillis();
            i++;
            if (i >= chan.recinblock) {
              break;
            }
          }
          if (errors>0) {
            Snd = new Record(4);
            Snd.tagName  = "META#HEALTH";
            Snd.seqno    = -2;
            Snd.fieldValues[0] ="1";
            Snd.fieldValues[1] = "";
            Snd.fieldValues[2] = "";
            Snd.fieldValues[3] = "";
            chan.PutRecord(Snd);
            errors = 0;
          }
          Thread.yield();
        }

        // The end record carries in_seqnok, the last in-order number received, so the other side's
        // PutRecord can trim its resend buffer. seqno -1 keeps this record out of sequencing.
        Snd = new Record(1);
        if (stayalive) {
          Snd.tagName = "META#ENDBLK";
        }
        else {
          Snd.tagName = "META#KILL";
          System.out.println(
            "++++++++++++ KILL SENT ++++++++++++"
          );
        }
        Snd.seqno = -1;
        Snd.fieldValues[0] =
          Integer.toString(chan.in_seqnok);
        Snd.Send(c_out);
        // Through a proxy without a CONNECT tunnel, the socket is closed after every block and
        // reopened on the next pass. Otherwise the stream is kept, and its header is reset for the
        // next PUT.
        if (!conpro && chan.ic.proxysettings!=null) {
          c_out.close();
          socket.close();
          c_out = null;
        }
        else {
          c_out.store();
          c_out.setDefaultHeader();
        }
        continue;

      }
      catch (Exception e) {
        e.printStackTrace();
        // Only the first failure in a row reports health 2.
        if (errors == 0) {
          Snd = new Record(4);
          Snd.tagName = "META#HEALTH";
          Snd.seqno = -2;
          Snd.fieldValues[0] = "2";
          Snd.fieldValues[1] = "";
          Snd.fieldValues[2] = "";
          Snd.fieldValues[3] = "";
          chan.PutRecord(Snd);
        }

        errors++;
        if (errors <= 0) {
          System.out.println(
            "WRITE Recovery "+errors
          );
          System.out.println("  ERROR is: "+e);
          try {
            c_out.close();
            socket.close();
          } catch(Exception ee) {}
          try {
            c_out = null;
            Thread.sleep(1000);
          } catch(Exception ee) {}
        }


        else {
          // This branch reports health 0, clears t so that Stop stops waiting, and leaves the
          // outer loop; the stream is then closed below after a one-second pause.
          t = null;
          Snd =new Record(4);
          Snd.tagName ="META#HEALTH";
          Snd.seqno = -2;
          Snd.fieldValues[0] ="0";
          Snd.fieldValues[1] ="";
          Snd.fieldValues[2] ="";
          Snd.fieldValues[3] ="";
          chan.PutRecord(Snd);
          break;
        }
        
      }
    }
    if (c_out!=null) {
      try {
        Thread.sleep(1000);
        c_out.close();
        socket.close();
      }
      catch(Exception ee) {}
    }
    t = null;
  }

  @Override
  public void Start() {
    if (t!=null) 
      try {
        Stop();
      }
      catch(Throwable tt) {}
    t = new Thread(this);
    stayalive = true;
    t.start();
    connected = true;
  }

  @Override
  public void Stop() {
    // Waits up to 100 times 100 ms, about 10 s, for run to clear t; only after that is the thread
    // forced to stop and joined.
    stayalive = false;
    int i=0;

    try {
      while (i<100 && t!=null) {
        Thread.sleep(100);
        i++;
      }
      if (t!=null) {
        try { t.stop(); }
        catch (Exception e) {}
        try {
          t.join();
        } catch (Exception e) {}
        t= null;
      }
      try {
        socket.close();
      }
      catch(Exception e) {}
    }
    catch (Exception e) {}
    connected = false;
  }
}
