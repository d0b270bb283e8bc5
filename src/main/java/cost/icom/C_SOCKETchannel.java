/*
 * Client channel over one TCP socket that is shared by a reader thread and a writer thread.
 * SpecInit starts both threads after splitting the channel URL into host, port and file. The
 * socket s is created lazily by whichever thread first locks the channel. Health is true only when
 * both threads report connected.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.ServerChameleonInputStream;
import cost.util.ServerTriplet;

import java.net.Socket;

public class C_SOCKETchannel extends ICOMchannel  {

  public boolean asciimode = false;

  public Socket s = null;
  public String file = null;
  public String host = null;
  public int    port;
  
  C_SOCKETreader reader = null;
  C_SOCKETwriter writer = null;

  public C_SOCKETchannel() {
    type = InterCOM.ICOM_CHN_SOCKET;
  }

  public void SpecInit(String args) throws InterCOMException {

    if (!ic.mythread) {
      throw new InterCOMException(
        "Clientside user threads not supported yet");
    }

    // The first letter of args picks ASCII ('a') or binary ('b') records; empty args keep binary,
    // and any other letter is rejected.
    if (args.length()>0) {
      if (args.charAt(0)=='a') asciimode = true;
      else
      if (args.charAt(0)=='b') asciimode = false;
      else
      throw new InterCOMException("Bad args: "+
        args);
    }
    //
    // URL = [//machine]:port/file
    //
    host = ic.url;
    // Example: "//srv:4711/chan" yields file "/chan" (with the slash kept), host "srv" and port
    // 4711. Without a '/', file stays null.
    int p = host.indexOf("//");
    if (p>=0) host = host.substring(p+2);

    if (host.lastIndexOf('/')>=0) {
      file = host.substring(host.lastIndexOf('/'));
      host = host.substring(0,host.lastIndexOf('/'));
    }
    
    if (host.lastIndexOf(':')<0) 
      throw new InterCOMException("Bad URL: "+
                                  ic.url);
    try {
      port = Integer.parseInt(
               host.substring(
                 host.lastIndexOf(':')+1
               )
             );
      host = host.substring(0,
                host.lastIndexOf(':'));
    }
    catch(Exception e) {
      throw new InterCOMException("Bad URL: "+
                                  ic.url);
    }

    reader = new C_SOCKETreader(this);
    writer = new C_SOCKETwriter(this);

    reader.Start();
    writer.Start();
  }

  public void SpecClose() throws Throwable {

    reader.Stop();
    writer.Stop();
    try {
      s.close();
    }
    catch(Exception e) {}
  }

  public void UpdateHealth() {
    connstatus = reader.connected &&
               writer.connected;
  }

  /**
   * The writer thread pulls records itself, so these polling hooks do nothing.
   */
  @Override
  public boolean WriteReady() {
    return false;
  }

  @Override
  public void Poll4Write() {}
  
  @Override
  public void Reset(ServerTriplet t, ServerChameleonInputStream c,
                    ChameleonOutputStream o) {}

}
