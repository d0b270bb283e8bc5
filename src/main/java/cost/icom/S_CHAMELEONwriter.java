/*
 * Sends the channel's queued records to the client over one connection. In block mode it writes up
 * to recinblock records, ends with META#ENDBLK carrying in_seqnok and gives the connection back.
 * In continuous mode it streams records one by one, delta-coding sequenced ones against lastrec,
 * and sends META#ALIVE when idle past alivedelay. run shares the object lock with Start and either
 * loops on its own thread or, per Poll4Write call, runs until nothing is due.
 */
package cost.icom;

import cost.util.Record;
import cost.util.ServerTriplet;

public class S_CHAMELEONwriter extends ICOMrun implements Runnable {

	S_CHAMELEONchannel chan;
	ServerTriplet stri;
	Record rec;
	int reccnt = 0;
	long lastsend = 0;
	boolean flushpending = false;

	public S_CHAMELEONwriter(S_CHAMELEONchannel chan) {
		super(chan);
		this.chan = chan;
		stri = null;
		reccnt = 0;
		lastsend = 0;
		flushpending = false;
	}

	public void run() {
		synchronized (this) {
			try {
				for (;;) {
					rec = chan.GetRecord();
					boolean none = (rec == null);
					if (none) {
						// An ALIVE sent on an earlier pass is flushed on the next empty pass.
						if (flushpending) {
							flushpending = false;
							stri.out.flush();
						}
						if (chan.ic.mythread)
							Thread.sleep(100);
					}
					if (chan.blockmode) {
						if (none) {
							// nothing pending and keep-alive not yet due: keep waiting
							if ((reccnt <= 0) && (System.currentTimeMillis() <= lastsend + chan.alivedelay)) {
								if (chan.ic.mythread) {
									continue;
								} else
									return;
							}
						} else {
							if ((rec.flags & Record.FL_TRACE) == Record.FL_TRACE)
								chan.ic.user.IComLog(true, "RECORD TRACE: Server CHAMELEON writer BLOCK mode sending " + rec);
							rec.Send(stri.out);
							lastsend = System.currentTimeMillis();
							reccnt++;
							// With recinblock 100 the 100th record falls through to close the
							// block; an empty queue with records already in the block, or an
							// overdue keep-alive, also closes it, possibly with no records.
							if (reccnt < chan.recinblock)
								continue;
						}
						rec = new Record(1);
						rec.tagName = "META#ENDBLK";
						rec.seqno = -1;
						rec.fieldValues[0] = Integer.toString(chan.in_seqnok);
						if (chan.blockmode) {
							rec.Send(stri.out);
							stri.out.store();
							ServerTriplet tmp = stri;
							stri = null;
							// The triplet is handed back and this writer ends; reccnt is reset
							// only when Start gets the next connection.
							chan.ic.user.RecycleTriplet(tmp);
							break;
						} else {
							rec.Send(stri.out.dos);
							stri.Finish();
							break;
						}
					} else {
						if (none) {
							if (System.currentTimeMillis() > lastsend + chan.alivedelay) {
								rec = new Record(1);
								rec.tagName = "META#ALIVE";
								rec.seqno = -1;
								rec.fieldValues[0] = Integer.toString(chan.in_seqnok);
								rec.Send(stri.out.dos);
								flushpending = true;
							} else {
								if (chan.ic.mythread)
									continue;
								else
									return;
							}
						} else {
							if ((rec.flags & Record.FL_TRACE) == Record.FL_TRACE)
								chan.ic.user.IComLog(true, "RECORD TRACE: Server CHAMELEON writer CONT mode sending " + rec);
							// Negative seqno marks meta records, which go out whole and stay out
							// of the delta history.
							if (rec.seqno < 0) {
								rec.Send(stri.out.dos);
							} else {
								// The history grows only when the channel uses delta compression.
								if (rec.Send(stri.out.dos, lastrec))
									chan.ic.deltacnt++;
								chan.ic.normacnt++;
								if (chan.cprtype == InterCOM.ICOM_COMP_DELTA)
									rec2last(rec);
							}
							stri.out.flush();
						}
						// Also set after an ALIVE, so the next one waits another alivedelay.
						lastsend = System.currentTimeMillis();
					}
					Thread.yield();
				}
			} catch (Exception e) {
				stri.Finish();
			}
			thread = null;
			connected = false;
		}
	}

	public void Start(ServerTriplet stri) {
		synchronized (this) {
			if (connected)
				Stop();
			this.stri = stri;
			try {
				if (chan.flag[ICOMchannel.FLAG_CRYPTO])
					this.stri.out.setCode(chan.cryptokey);
				// A fresh connection restarts the keep-alive clock, the delta history and the
				// block count.
				lastsend = System.currentTimeMillis();
				lastrec = null;
				reccnt = 0;
				connected = true;
				// Without worker threads nothing runs yet; the host's Poll4Write drives run.
				if (chan.ic.mythread) {
					thread = new Thread(this);
					thread.start();
				}
			} catch (Exception e) {
				connected = false;
				e.printStackTrace();
			}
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
