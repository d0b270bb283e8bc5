package cost.icom;

import cost.util.ChameleonInputStream;
import cost.util.ChameleonOutputStream;
import cost.util.Record;

import java.net.URL;
import java.net.URLConnection;

/** 
 *   <PRE>
 *   Parent class: ICOMrun
 *   Friendly siblings: C_CHAMELEONwriter
 *   Extended by: None.
 *   </PRE>
 *   <P>
 *   This class is instanciated by a C:CHAMELEONchannel in SpecInit,
 *   if the InterCOM service is requested. 
 *   <P>
 *   This class can be extended to implement other TCP versions of the 
 *   CHAMELEON protocol, for instance an SSL encrypted version.
 */
public class C_CHAMELEONreader extends ICOMrun implements Runnable {
	C_CHAMELEONchannel chan=null;
	URLConnection s;
	boolean continua;

	public C_CHAMELEONreader(C_CHAMELEONchannel ch) {
		super(ch);
		chan=ch;
	}
	
	/** The reader mainloop. */
	public void run() {
		int failures = 0;

		lastrec = null;
        try {
            // Asks the privilege manager for connect rights. Any failure, including the class
            // being absent, is only logged so the loop still runs.
            netscape.security.PrivilegeManager.
                enablePrivilege("UniversalConnect");
        } catch (Throwable E) {
            System.out.println("NETSCAPE PRIVILEGES - " +
                               "ON CHECK FOR URL CONNECTIONS: " + E);
        }
		continua=true;
		while (continua) {
			long lastmsg = System.currentTimeMillis();
			java.io.InputStream in = null;
			try {
				// The counter appended to the URL keeps every request distinct. variant is shared
				// with the writer, so both threads advance the same counter.
				s = (new URL(chan.ic.url+"?"+chan.variant++)).
                        openConnection();
				s.setUseCaches(false);
				s.setDoOutput(true);
				s.setDoInput(true);
				s.setAllowUserInteraction(true);
				ChameleonOutputStream wrdos = 
					new ChameleonOutputStream(s.getOutputStream());
                // flag[2] selects the crypto session header here and the stream key below.
                if (chan.flag[ICOMchannel.FLAG_CRYPTO])
				chan.ic.csch.Send(wrdos);
                else
                    chan.ic.sch.Send(wrdos);
                // 'I' marks the inbound direction, followed by the channel number, 'C' for this
                // channel type, args, compression and flags, all separated by '|'.
                wrdos.writeString("I"+Integer.toString(chan.cnum)+"|C"+
                                  chan.g_args+"|"+chan.g_compr+"|"+
                                  chan.g_flags);
				// Closing the output completes the request; the response is read only after that.
				wrdos.close();
				ChameleonInputStream rdis = 
					new ChameleonInputStream(in = s.getInputStream());
                if (chan.flag[ICOMchannel.FLAG_CRYPTO])
				rdis.setCode(chan.cryptokey);

				// The first success after a run of failures sets health back to 1.
				if (failures > 0) {
					Record r = new Record(4);
					r.tagName = "META#HEALTH";
					r.seqno = -2;
					r.fieldValues[0] = "1"; // cool ... 
					r.fieldValues[1] = "";
					r.fieldValues[2] = "";
					r.fieldValues[3] = "";
					chan.PutRecord(r);
					failures = 0;
				}

				while (true) {
                    Record r;
                    // Block mode reads self-contained records. Continuous mode decodes each record
                    // against lastrec.
                    if (chan.blockmode)
                        r = new Record(rdis);
                    else
                        r = new Record(rdis.dis,lastrec);
                    // With compression type 'D', records with a non-negative seqno become the
                    // reference for the next decode; meta records with negative seqno do not.
                    if (chan.cprtype == InterCOM.ICOM_COMP_DELTA && r.seqno >= 0)
                        rec2last(r.Copy());
                    if ((r.flags & Record.FL_TRACE) == Record.FL_TRACE) {
                        System.out.println("RECORD TRACE: Client " +
                        "CHAMELEON reader "+(chan.blockmode?"BLOCK":"CONT")+
                        " mode receiving "+r);
                    }
					chan.PutRecord(r);
					// META#ENDBLK ends this exchange, and the outer loop opens the next one.
					if (r.tagName.equals("META#ENDBLK")) {
						/* qui termina la connessione */
						break;
					}
					Thread.yield();
				}
			} catch (Exception E) {
				// Only the first failure in a row posts the grey health record.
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

				// The 17th consecutive failure posts black health and ends the thread;
				// connected=false lets UpdateHealth report the channel down.
				if (++failures > 16) {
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
					System.out.println("READ Recovery "+failures+"\n     ");
					E.printStackTrace();
				}
			} finally {
				if (in != null)
					try {in.close();} catch (Exception E) {}
			}
		}
	}

    /** Starts the reader thread, stopping a running one first. */
	public void Start() {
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
	public void Stop() throws Throwable {
		System.out.println("+++ READER STOP +++");
		if (t == null) return;

		try {t.stop();} catch (Exception E) {}
		// continua is cleared after the forced stop, so a restarted loop cannot see a stale true.
		continua=false;

        int done = 0;
        // Only HTTP connections can be disconnected. For any other class the cast throws and the
        // class name is logged instead.
        try {   // HTTP
            ((java.net.HttpURLConnection) s).disconnect();
            done = 1;
        } catch (Exception E) {
        }
        if (done == 0 && s != null)
            System.out.println("Connection class: "+s.getClass().getName());
		try {t.join();} catch (Exception E) {}
		t=null;
		
		connected = false;
	}
}
