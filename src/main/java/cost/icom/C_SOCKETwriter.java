/*
 * Sends queued channel records over the socket it shares with the reader. It opens or reuses
 * chan.s, writes a POST preamble, the scheme session header and a "B" identification string, and
 * then loops, pulling records from chan.GetRecord. Any exception is printed and the whole sequence
 * starts again, reusing chan.s if it is still set.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.Record;

import java.net.Socket;

public class C_SOCKETwriter extends ICOMrun
  implements Runnable {

  ChameleonOutputStream c_out = null;
  C_SOCKETchannel chan = null;
  boolean stayalive = true;

  public C_SOCKETwriter(C_SOCKETchannel chan) {
    super(chan);
    this.chan = chan;
  }

  public void run() {
    Record Snd;
    long lastwrite;

    connected = true;
    while (stayalive) {
      lastwrite = System.currentTimeMillis();
      try {
        synchronized (chan) {
          if (chan.s == null) {
            chan.s = new Socket(
                                    chan.host,
                                 chan.port
                                );
          }
          chan.s.setTcpNoDelay(true);
          c_out = new ChameleonOutputStream(
                     chan.s.getOutputStream()
                 );
        }
        // The preamble is a request line followed by an empty line, e.g. "POST /chan TSOCK/1.0"
        // for the file "/chan".
        c_out.dos.writeBytes(
           "POST "+chan.file+" TSOCK/1.0\r\n\r\n"
        );
        c_out.flush();
        if (chan.flag[ICOMchannel.FLAG_CRYPTO]) {
          chan.ic.csch.Send(c_out);
        }
        else {
          chan.ic.sch.Send(c_out);
        }

        c_out.writeString(
          "B"+Integer.toString(
               chan.cnum)
           +"|"+'S'+chan.g_args
           +"|"+chan.g_compr
           +"|"+chan.g_flags
        );
        if (chan.flag[ICOMchannel.FLAG_CRYPTO]) {
          c_out.setCode(chan.cryptokey);
        }

        int i = 0;
        while (stayalive) {
          Snd = chan.GetRecord();
          // An empty queue is polled again after 50 ms. Each record is flushed at once, through
          // the stream in ASCII mode and through its data stream in binary mode.
          if (Snd==null) {
            Thread.sleep(50);
          }
          else {
            if (chan.asciimode) {
              Snd.Send(c_out);
            }
            else {
              Snd.Send(c_out.dos);
            }
            c_out.flush();
            lastwrite = System.currentTimeMillis();
          }
          Thread.yield();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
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
    // Same rule as the reader: up to about 10 s of waiting, then a forced stop.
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
