/*
 * Reads records from one incoming connection into the channel's queue until a META#ENDBLK or
 * META#KILL arrives or the stream fails, then gives the connection back to the host. Start runs
 * the loop on a new thread or, without worker threads, blocks the caller until it ends.
 */
package cost.icom;

import cost.util.Record;
import cost.util.ServerTriplet;

public class S_CHAMELEONreader extends ICOMrun implements Runnable {

	S_CHAMELEONchannel chan;
	ServerTriplet stri;
	Record rec;

	public S_CHAMELEONreader(S_CHAMELEONchannel chan) {
		super(chan);
		this.chan = chan;
		stri = null;
	}

	public void run() {
		InterCOMinterface user = chan.ic.user;
		try {
			for (;;) {
				rec = new Record(stri.in);
				chan.PutRecord(rec);
				if (rec.tagName.startsWith("META#")) {
					// Both end markers are answered with an empty response carrying only the
					// Server header, completing the client's request.
					if (rec.tagName.equals("META#ENDBLK")) {
						stri.Init_Output();
						stri.out.setHEntry("Server", chan.ic.useragent);
						stri.out.store();
						break;
					} else if (rec.tagName.equals("META#KILL")) {
						chan.Req2Die();
						stri.Init_Output();
						stri.out.setHEntry("Server", chan.ic.useragent);
						stri.out.store();
						break;
					}
				}
				Thread.yield();
			}
		} catch (Exception e) {
		}
		// Reached after an end marker or any read error alike; errors are swallowed without a
		// trace.
		ServerTriplet tmp = stri;
		stri = null;
		user.RecycleTriplet(tmp);
		thread = null;
		connected = false;
	}

	public void Start(ServerTriplet stri) {
		if (connected)
			Stop();
		this.stri = stri;
		try {
			// Decoding must be set before the first read.
			if (chan.flag[ICOMchannel.FLAG_CRYPTO])
				this.stri.in.setCode(chan.cryptokey);
			connected = true;
			if (chan.ic.mythread) {
				thread = new Thread(this);
				thread.start();
			} else {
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
