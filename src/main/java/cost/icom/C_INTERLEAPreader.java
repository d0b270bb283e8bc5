/*
 * Receiving thread of a client INTERLEAP channel, which speaks HTTP by hand over a raw socket,
 * either directly or through a proxy. run first repeats PerformConnectTest until the proxy stops
 * asking for credentials. It then loops: open a socket, optionally tunnel with CONNECT, post the
 * session header with an "I" request string, and hand records to the channel until META#ENDBLK
 * closes that connection. Health changes reach the channel as META#HEALTH records with seqno -2.
 * Stop clears continua and closes the socket, so the blocked read fails and the loop exits.
 */
package cost.icom;

import cost.util.B64EncoderOutputStream;
import cost.util.ClientChameleonInputStream;
import cost.util.ClientChameleonOutputStream;
import cost.util.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

/** 
 *   <PRE>
 *   Parent class: ICOMrun
 *   Friendly siblings: C_INTERLEAPwriter
 *   Extended by: None.
 *   </PRE>
 *   <P>
 *   This class is instanciated by a C:INTERLEAPchannel in SpecInit,
 *   if the InterCOM service is requested. 
 *   <P>
 *   This class can be extended to implement other TCP versions of the 
 *   INTERLEAP protocol, for instance an SSL encrypted version.
 */
public class C_INTERLEAPreader extends ICOMrun implements Runnable {
	C_INTERLEAPchannel chan=null;
	/**
	 * Socket of the current request, shared with Stop and PerformConnectTest, either of which may
	 * close it.
	 */
	Socket c;
	/**
	 * Cleared by Stop; the catch in run checks it so that a close from Stop ends the loop quietly
	 * instead of being reported as a failure.
	 */
	boolean continua;

	public C_INTERLEAPreader(C_INTERLEAPchannel ch) {
		super(ch);
		chan=ch;
	}
	
	/** The reader mainloop. */
	public void run() {
		int failures = 0;
        // Browser privilege request; any Throwable, including the class being absent, is only
        // logged.
        try {
            netscape.security.PrivilegeManager.
                enablePrivilege("UniversalConnect");
        } catch (Throwable E) {
            System.out.println("NETSCAPE PRIVILEGES - " +
                               "ON CHECK FOR URL CONNECTIONS: " + E);
        }
        // A true result means the user was just asked for proxy credentials, so the test runs
        // again with the new account until the proxy stops answering 407.
        while (PerformConnectTest())
        {
        }

		continua=true;
		recover: while (continua) { 
			// Delta decoding starts fresh on each connection because the previous record is
			// forgotten here.
			lastrec = null;
			long lastmsg = System.currentTimeMillis();
			try {
				// The variant counter makes consecutive requests use different URLs, e.g. url?7
				// then url?8.
				URL u = new URL(chan.ic.url+"?"+chan.variant++);
				String wu = u.getFile();
                if (chan.ic.proxysettings == null) {
                    c = new Socket(u.getHost(),u.getPort());
                } else {
                    // proxysettings is host and port joined by a colon; "proxy:8080" splits into
                    // host "proxy" and port 8080.
                    int i = chan.ic.proxysettings.indexOf(':');
                    c = new
                        Socket(chan.ic.proxysettings.substring(0,i),
                               Integer.parseInt
                                 (chan.ic.proxysettings.substring(i+1)));
	            // Through a proxy the request line carries the full URL instead of just the path,
	            // so wu is rebuilt, which uses up a second variant number.
	            wu = chan.ic.url+"?"+chan.variant++;
                }
                ClientChameleonOutputStream wrdos = new
                    ClientChameleonOutputStream(c.getOutputStream());
                ClientChameleonInputStream rdis = new
                    ClientChameleonInputStream(c.getInputStream(),false);
                // In CONNECT mode the proxy is first asked for a tunnel to the server, and interim
                // 100 replies are skipped before the real request goes out.
                if (chan.connectmode) {
                    wrdos.sendConnect(u.getHost()+':'+u.getPort(),
                                      chan.ic.proxyaccount);
	        wrdos.store();
                while (rdis.recvHeader().equals("100"))
		    ;
                }

		wrdos.setDefaultHeader();
		// Hand-built HTTP/1.1 POST with caching disabled; the proxy account, already Base64
		// encoded by PerformConnectTest, goes into Proxy-Authorization.
		wrdos.setHEntry("REQ", "POST "+wu+" HTTP/1.1");
		wrdos.setHEntry("Connection", "keep-alive");
                wrdos.setHEntry("Pragma", "no-cache");
                wrdos.setHEntry("Cache-Control", "no-cache");
		wrdos.setHEntry("User-Agent", chan.ic.useragent);
                if (chan.ic.proxyaccount != null)
                    wrdos.setHEntry("Proxy-Authorization",
                                    "Basic "+chan.ic.proxyaccount);
		wrdos.setHEntry("Host", u.getHost()+":"+u.getPort());
                // The session triplet comes before the request string; csch is used when the
                // channel has FLAG_CRYPTO, otherwise sch.
                if (chan.flag[ICOMchannel.FLAG_CRYPTO])
                    chan.ic.csch.Send(wrdos);
                else
                    chan.ic.sch.Send(wrdos);
                // Request string: "I", the channel number, "|I" plus the args, then compression
                // and flags separated by "|"; channel 3 starts "I3|I".
                wrdos.writeString("I"+Integer.toString(chan.cnum)+"|I"+
                                  chan.g_args+"|"+chan.g_compr+"|"+
                                  chan.g_flags);
                wrdos.store();
                while (rdis.recvHeader().equals("100"));
                // A 404 is final: the reader reports black health, marks itself disconnected and
                // ends without retrying.
                if (rdis.lastcode == 404) {
                    t=null;
                    Record r = new Record(4);
                    r.tagName="META#HEALTH";
                    r.seqno=-2;
                    r.fieldValues[0]="0"; // utter black
                    r.fieldValues[1]="";
                    r.fieldValues[2]="";
                    r.fieldValues[3]="";
                    chan.PutRecord(r);
                    connected = false;
                    return;
                }
                // The key is set only after the reply header is read, so only the record stream is
                // decoded with it.
                if (chan.flag[ICOMchannel.FLAG_CRYPTO])
                    rdis.setCode(chan.cryptokey);

				// After an earlier failure, a successful connection reports health "1" and resets
				// the count.
				if (failures > 0) {
					Record r = new Record(4);
					r.tagName="META#HEALTH";
					r.seqno=-2;
					r.fieldValues[0]="1"; // cool ... 
					r.fieldValues[1]="";
					r.fieldValues[2]="";
					r.fieldValues[3]="";
					chan.PutRecord(r);
					failures = 0;
				}

                // Block mode reads whole records; continuous mode decodes from the raw stream
                // against lastrec, which only delta-compressed records with seqno of zero or more
                // update.
                while (true) {
	    		    Record r;
                    if (chan.blockmode)
	  			        r = new Record(rdis);
                    else
                        r = new Record(rdis.dis,lastrec);
                    if (chan.cprtype == InterCOM.ICOM_COMP_DELTA && r.seqno >= 0)
	        			rec2last(r.Copy());
                    if ((r.flags & Record.FL_TRACE) == Record.FL_TRACE) {
                        System.out.println("RECORD TRACE: Client " +
                            "INTERLEAP reader "+(chan.blockmode?"BLOCK":"CONT")+
                            " mode receiving "+r);
                    }
                    chan.PutRecord(r);
                    // The end-of-block record has already been handed to the channel; closing the
                    // socket makes the outer loop open the next connection.
                    if (r.tagName.equals("META#ENDBLK")) {
                        /* qui termina la connessione apparente */
                        try { c.close(); } catch (Exception X) {}
                        break;
                    }
                    Thread.yield();
                }
			} catch (Exception E) {
                // An exception caused by Stop closing the socket ends the loop without any health
                // record.
                if (!continua)
                    break recover;
				// A failure while running reports grey ("2") when no failure came before, then
				// black ("0"), clears t and connected, and ends the thread.
				if (failures == 0) {
					Record r = new Record(4);
					r.tagName="META#HEALTH";
					r.seqno=-2;
					r.fieldValues[0]="2"; // grey alert
					r.fieldValues[1]="";
					r.fieldValues[2]="";
					r.fieldValues[3]="";
					chan.PutRecord(r);
				}

				if (++failures > 0) {
					t=null;
					Record r = new Record(4);
					r.tagName="META#HEALTH";
					r.seqno=-2;
					r.fieldValues[0]="0"; // utter black
					r.fieldValues[1]="";
					r.fieldValues[2]="";
					r.fieldValues[3]="";
					chan.PutRecord(r);
					connected = false;
					return;
				} else {
					System.out.println("READ Recovery "+failures);
					E.printStackTrace();
				}
    				try {
				    Thread.sleep(1000);
				    c.close();
				} catch (Exception X) {
				}
			}
		}
	}

    /** Starts the reader thread, stopping a running one first. */
	public void Start() {
		// The previous thread is stopped before a new one replaces it in t.
		if (t != null)
			try {
				Stop();
			} catch (Throwable e) {
			}
		t=new Thread(this);
		t.start();
		connected = true;
	}

	/** Stops the execution of the reader thread for good. 
     *  The thread can be latterly restarted by a Start() call. */
	public void Stop() {
		// continua is cleared before the socket is closed, so the read failure that follows is
		// treated as a stop rather than an error.
		continua=false;
		try {c.close();} catch (Exception E) {} 
		try {t.stop();} catch (Exception E) {}
		try {t.join();} catch (Exception E) {}
		t=null;
		connected = false;
	}

    /** This method returns 'true' if it is necessary to re-contact the web   
     * server to acquire a new Proxy Authentication information.               */
    public boolean PerformConnectTest() {
        // Returns true only after a 407 reply, once new credentials are stored; any other outcome,
        // including an exception, returns false with connectmode left false.
        boolean ret = false;
        chan.connectmode = false; /* this to prevent troubles if we
                                     catch a failure */
        if (chan.ic.proxysettings != null) {
            try {
				URL u = new URL(chan.ic.url+"?"+chan.variant++);
                int i = chan.ic.proxysettings.indexOf(':');
                c = new
                    Socket(chan.ic.proxysettings.substring(0,i),
                           Integer.parseInt
                             (chan.ic.proxysettings.substring(i+1)));
                c.setSoLinger(true,100); /* should close socket in 
                                            100 seconds */
                ClientChameleonOutputStream wrdos = new
                    ClientChameleonOutputStream(c.getOutputStream());
                // Asks the proxy for a CONNECT tunnel to the target host and port, sending the
                // current proxy account, if there is one.
                wrdos.sendConnect(u.getHost()+':'+u.getPort(),
                                  chan.ic.proxyaccount);

	            wrdos.store();
                ClientChameleonInputStream rdis = new
                    ClientChameleonInputStream(c.getInputStream(),true);
                // 200 means the tunnel works and 407 means the proxy wants credentials; any other
                // code is recorded as a finished test that failed.
                if (rdis.lastcode == 200) {
                    chan.connecttest = true;
                    chan.connectmode = false;
                    System.out.println("*********** CONNECT WORKING ***********");
                } else if (rdis.lastcode == 407) {
                    System.out.println("*********** PROXY AUTH REQUIRED ************");
                    String sa[] = new String[2];
                    // The dialog runs on its own while this thread checks done every 50 ms,
                    // blocking until OK is pressed.
                    AskAccount askwin = new AskAccount("Proxy Auth",sa);
                    while (!askwin.done)
                        Thread.sleep(50);
                    // Credentials become "user:password", Base64 encoded byte by byte, and
                    // paditout adds the final padding; user "a" and password "b" give "a:b",
                    // stored as "YTpi".
                    String svuota = sa[0]+":"+sa[1];
		    InputStream in = new
                        ByteArrayInputStream(svuota.getBytes());
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    B64EncoderOutputStream b64 = new B64EncoderOutputStream(buf);
                    int ch;
                    while ((ch=in.read()) >= 0)
                        b64.write(ch);
                    b64.paditout();
                    // Kept on the InterCOM object, so the next connect test and every later
                    // request in run send it.
                    chan.ic.proxyaccount = new String(buf.toByteArray());
                    ret = true;
                } else {
                    chan.connecttest = true;
                    System.out.println("*********** CONNECT FAILED ************");
                }
                // The test connection is always closed here; run opens its own connections
                // afterwards.
                rdis.close();
                c.close();
            } catch (Exception E) {
                E.printStackTrace();
                try { c.close(); } catch (Exception X) {}
            }
        } else {
            // Without a proxy there is nothing to test, so the test counts as done.
            chan.connecttest = true;
        }
        return ret;
    }
}
