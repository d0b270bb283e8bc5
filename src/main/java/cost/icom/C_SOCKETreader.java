/*
 * Reads records from the channel socket in a loop and hands each one to chan.PutRecord, which
 * sequences it and passes it to the user. The socket is opened under the channel lock, so the
 * writer thread reuses the same connection. A read failure ends the thread after META#HEALTH
 * records report it.
 */
package cost.icom;

import cost.util.ChameleonInputStream;
import cost.util.Record;

import java.net.Socket;

public class C_SOCKETreader extends ICOMrun
  implements Runnable {

  ChameleonInputStream c_in = null;
  C_SOCKETchannel chan = null;
  boolean stayalive = true;

  public C_SOCKETreader(C_SOCKETchannel chan) {
    super(chan);
    this.chan = chan;
  }
  
  public void run() {

    Record Rcv;
    long lastread;
    int errors = 0;

    lastrec = null;
    while (stayalive) {
      lastread = System.currentTimeMillis();
      try {
        // Locking the channel makes the null check and the creation one step, so the reader and
        // the writer share a single socket.
        synchronized(chan) {
          if (chan.s == null) {
            chan.s = new Socket(
                        chan.host,
                        chan.port
                       );
          }
          chan.s.setTcpNoDelay(true);
          c_in = new ChameleonInputStream(
                   chan.s.getInputStream()
                 );
        }
        if (chan.flag[ICOMchannel.FLAG_CRYPTO]) {
          c_in.setCode(chan.cryptokey);
        }

        int i = 0;
        while (stayalive) {
          // ASCII mode parses from the stream itself and binary mode from its data stream; in both
          // cases lastrec is passed in as the previous record.
          if (chan.asciimode) {
            Rcv = new Record(c_in,lastrec);
          }
          else {
            Rcv = new Record(c_in.dis,lastrec);
          }
          // With delta compression, a copy of each numbered record goes to rec2last; meta records
          // with a negative seqno are left out.
          if (chan.cprtype==InterCOM.ICOM_COMP_DELTA) {
            if (Rcv.seqno>=0)
             rec2last(Rcv.Copy());
          }
          if ((Rcv.flags&Record.FL_TRACE)==Record.FL_TRACE) {
            System.out.println("RECORD TRACE: Client SOCKET reader "+(chan.asciimode?"ASCII":"BINARY")+" mode receiving "+Rcv);
          }
          chan.PutRecord(Rcv);
          if (errors>0) {
            Rcv = new Record(4);
            Rcv.tagName = "META#HEALTH";
            Rcv.seqno = -2;
            Rcv.fieldValues[0] ="1";
            Rcv.fieldValues[1] = "";
            Rcv.fieldValues[2] = "";
            Rcv.fieldValues[3] = "";
            chan.PutRecord(Rcv);
            errors = 0;
          }
          Thread.yield();
        }

      }
      catch (Exception e) {
        // The first failure reports health 2. The thread then reports health 0, marks itself
        // disconnected and returns.
        if (errors==0) {
          Rcv = new Record(4);
          Rcv.tagName = "META#HEALTH";
          Rcv.seqno = -2;
          Rcv.fieldValues[0] = "2";
          Rcv.fieldValues[1] = "";
          Rcv.fieldValues[2] = "";
          Rcv.fieldValues[3] = "";
          chan.PutRecord(Rcv);
        }
        errors++;
        if (errors <= 0) {
          System.out.println(
            "READ Recovery "+errors+"\n     "+e
          );
        }
        else {
          t = null;
          Rcv = new Record(4);
          Rcv.tagName = "META#HEALTH";
          Rcv.seqno = -2;
          Rcv.fieldValues[0] ="0";
          Rcv.fieldValues[1] ="";
          Rcv.fieldValues[2] ="";
          Rcv.fieldValues[3] ="";
          chan.PutRecord(Rcv);
          connected = false;
          return;
        }
      }
    }
    t = null;
    connected = false;
  }

  @Override
  public void Start() {
    if (t!=null)
      Stop();
    t = new Thread(this);
    stayalive = true;
    t.start();
    connected = true;
  }

  @Override
  public void Stop() {
    // Only the first call does the shutdown. It waits up to about 10 s, in 100 ms steps, for run
    // to clear t, and only then forces the thread to stop.
    if (stayalive) {
      stayalive = false;
      int i=0;
      try {
        while (i<100 && t!=null) {
          Thread.sleep(100);
          i++;
        }
        if (t!=null) {
          System.out.println("FORCE SHUT DOWN");
          t.stop();
          t = null;
        }
      }
      catch (Exception e) {}
    }
    connected = false;
  }
}
