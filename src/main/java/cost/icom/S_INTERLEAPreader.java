/*
 * Pulls records from one incoming connection into the channel's queue until an end marker, a kill
 * request or a read error, then returns the connection to the host. Unlike the Chameleon reader it
 * writes no reply on META#ENDBLK or META#KILL, and it prints read errors rather than dropping
 * them.
 */
package cost.icom;

import cost.util.Record;
import cost.util.ServerTriplet;

public class S_INTERLEAPreader extends ICOMrun implements Runnable {

	S_INTERLEAPchannel chan;
	ServerTriplet stri;
	Record rec;

	public S_INTERLEAPreader(S_INTERLEAPchannel chan) {
		super(chan);
		this.chan = chan;
		stri = null;
	}

	public void run() {
		try {
			for (;;) {
				rec = new Record(stri.in);
				chan.PutRecord(rec);
				if (rec.tagName.startsWith("META#")) {
					if (rec.tagName.equals("META#ENDBLK")) {
						break;
					} else if (rec.tagName.equals("META#KILL")) {
						chan.Req2Die();
						break;
					}
				}
				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ServerTriplet tmp = stri;
		stri = null;
		// A failing RecycleTriplet is reported and ignored, so the reader still marks itself
		// stopped.
		try {
			chan.ic.user.RecycleTriplet(tmp);
		} catch (Exception e) {
			System.out.println("Anomalia S_INTERLEAPreader #001");
		}
		thread = null;
		connected = false;
	}

	public void Start(ServerTriplet stri) {
		if (connected)
			Stop();
		this.stri = stri;
		try {
			if (chan.flag[ICOMchannel.FLAG_CRYPTO])
				this.stri.in.setCode(chan.cryptokey);
			connected = true;
			if (chan.ic.mythread) {
				thread = new Thread(this);
				thread.start();
			} else {
				// Without worker threads the caller blocks here until the loop ends.
				run();
			}
		} catch (Exception e) {
			connected = false;
			e.printStackTrace();
		}
	}

	public void Stop() {
		if (!connected)
			return;
		if (chan.ic.mythread) {
			try {
				thread.stop();
			} catch (Exception e) {};
		}
		thread = null;
		try {
			stri.Finish();
		} catch (Exception e) {};
		connected = false;
	}

}
