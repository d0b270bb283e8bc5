package cost.icom;

import cost.util.ChameleonInputStream;
import cost.util.ChameleonOutputStream;
import cost.util.Record;

import java.net.URL;
import java.net.URLConnection;

/** 
 *   <PRE>
 *   Parent class: ICOMrun
 *   Friendly siblings: C_CHAMELEONreader
 *   Extended by: None.
 *   </PRE>
 *   <P>
 *   This class is instanciated by a C:CHAMELEONchannel in SpecInit,
 *   if the InterCOM service is requested. 
 *   <P>
 *   This class can be extended to implement other TCP versions of the 
 *   CHAMELEON protocol, for instance an SSL encrypted version.
 *   <P>
 *   This class employs the following criteria in order to determine
 *   when to shut down a session:
 *   <OL>
 *   <LI>the QUEUE running out of stuff splits a block</LI>
 *   <LI>the number of records in a block is restricted (recinblock)</LI>
 *   </OL>
 */
public class C_CHAMELEONwriter extends ICOMrun implements Runnable {
	C_CHAMELEONchannel chan=null;
	URLConnection c=null;
	boolean stayalive=true;

	public C_CHAMELEONwriter(C_CHAMELEONchannel ch) {
		super(ch);
		chan=ch;
	}
	
	/** The writer mainloop. */
	public void run() {
		int failures = 0;
		boolean failed = false;

        try {
            netscape.security.PrivilegeManager.
                enablePrivilege("UniversalConnect");
        } catch (Throwable E) {
            System.out.println("NETSCAPE PRIVILEGES - " +
                               "ON CHECK FOR URL CONNECTIONS: " + E);
        }
		
        // Marked connected before the first exchange; it turns false only when run returns.
        connected = true;
		// The loop ends once META#KILL went out: a Stop during a block's exchange gets one more pass.
		boolean kill = false;
		while (!kill) {
			long lastmsg = System.currentTimeMillis(); 
			/* marker for alivedelay */
			try {
				c = (new URL(chan.ic.wurl+"?"+chan.variant++)).
						openConnection();
				// Unlike the reader, the writer sends the configured User-Agent.
				c.setRequestProperty("User-Agent",chan.ic.useragent);
				c.setUseCaches(false);
				c.setDoOutput(true);
				c.setDoInput(true);
				c.setAllowUserInteraction(true);
				ChameleonOutputStream wrdos = new ChameleonOutputStream
						(c.getOutputStream());
                if (chan.flag[ICOMchannel.FLAG_CRYPTO])
				chan.ic.csch.Send(wrdos);
                else
                    chan.ic.sch.Send(wrdos);
                // 'O' marks the outbound direction; the rest matches the reader's request line.
                wrdos.writeString("O"+Integer.toString(chan.cnum)+"|C"+
                                  chan.g_args+"|"+chan.g_compr+"|"+
                                  chan.g_flags);
                if (chan.flag[ICOMchannel.FLAG_CRYPTO])
				wrdos.setCode(chan.cryptokey);

				int bl = 0;	
                // marker for recinblock; the last record is META#ENDBLK or META#KILL

				while (stayalive) {
					Record m = chan.GetRecord();
					if (m != null) {
						m.Send(wrdos);
						lastmsg = System.currentTimeMillis();
						if (++bl >= chan.recinblock)
							break;
					} else if (bl > 0)
						break;
					else if (System.currentTimeMillis() > 
								lastmsg + chan.alivedelay)
						break;
					Thread.yield();
				}

                /* qui scrive il Record di closure della connessione */
				Record m = new Record(1);
				// META#KILL is sent only when Stop has cleared stayalive; otherwise the block
				// closes with META#ENDBLK.
				if (stayalive)
					m.tagName = "META#ENDBLK";
				else {
					m.tagName = "META#KILL";
					kill = true;
				}
				m.seqno = -1;
				// The closing record carries the channel's in_seqnok value.
				m.fieldValues[0] = Integer.toString(chan.in_seqnok);
				m.Send(wrdos);
				wrdos.close();
				// The response is opened so the POST completes, but its body is not read.
				ChameleonInputStream rdis
						= new ChameleonInputStream(c.getInputStream());
				rdis.close();	/* lasciamo andare avanti CHAMELEON */
				failures = 0;
				
			} catch (Exception E) {
				E.printStackTrace();
				// Three failures in a row end the loop; a success in between resets the count.
				if (++failures > 2) {
					failed = true;
					break;
				}
			}
		}
		// Clearing t tells Stop's wait loop that run has finished.
		t = null;
		if (failed) {
			Record r = new Record(4);
			r.tagName = "META#HEALTH";
			r.seqno = -2;
			r.fieldValues[0] = "0";
			r.fieldValues[1] = "";
			r.fieldValues[2] = "";
			r.fieldValues[3] = "";
			chan.PutRecord(r); 
		}
		connected = false;
	}
	
	/** Avvia il thread writer. */
	public void Start() {
		if (t != null)
			try {
				Stop();
			} catch (Throwable e) {
			}
		t = new Thread(this);
		stayalive = true;
		t.start();
		connected = true;
	}

	/** Killa il thread in maniera piu' o meno drammatica */
	public void Stop() throws Throwable {
		System.out.println("+++ WRITER STOP +++");
		// Only the first call does the work. Clearing stayalive lets run finish its current block
		// and send META#KILL.
		if (stayalive) {
		stayalive = false;	
		System.out.println("WRITER: SHUT DOWN REQUEST");  
		if (c != null)
			System.out.println("Connection class: "+c.getClass().getName());
		try { // dice al thread di chiudere, e aspetta in loop
			int i = 0;
			// Waits up to 100 × 100 ms, about 10 s, before forcing the thread down.
			while (i < 100 && t != null) {
				Thread.sleep(100);
				i++;
			}  
			if (t != null) {	
				System.out.println("FORCE SHUT DOWN");  
				try {t.stop();} catch (Exception E) {}
                int done = 0;
                try { ((c.getOutputStream())).close();
                    } catch (Exception E) {}
                try { ((c.getInputStream())).close();
                    } catch (Exception E) {}
                try {   // HTTP
                    ((java.net.HttpURLConnection) c).disconnect();
                    done = 1;
                    } catch (Exception E) {}
                if (done == 0 && c != null)
                    System.out.println("Unknown connection class: "+
                                       c.getClass().getName());
				try {t.join();} catch (Exception E) {} 
				t = null;
			} else {
				System.out.println("SHUT DOWN in "+i+" steps");  
			}
		} catch (Exception e) {
		}
		}
	
		connected = false;
	}
}
