/*
 * Server end of a Chameleon channel: InterCOM.Collect creates it for a slot, SpecInit parses the
 * mode and builds one reader and one writer, and each incoming connection goes to Reset, which
 * starts whichever worker its direction needs. The writer sends queued records in bounded blocks
 * or continuously, and a client kill request stops the writer and queues a status record for the
 * host.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.Record;
import cost.util.ServerChameleonInputStream;
import cost.util.ServerTriplet;

public class S_CHAMELEONchannel extends ICOMchannel {

	/////////////////////////////////////////////////////////////////////////

	public boolean blockmode;

	/**
	 * Records per block in block mode; 100 unless the args give a number.
	 */
	public int recinblock;

	/////////////////////////////////////////////////////////////////////////

	S_CHAMELEONreader reader;
	S_CHAMELEONwriter writer;

	/////////////////////////////////////////////////////////////////////////

	public S_CHAMELEONchannel() {
		type = InterCOM.ICOM_CHN_CHAMELEON;
		blockmode = false;
		recinblock = 100;
		reader = null;
		writer = null;
	}

	/////////////////////////////////////////////////////////////////////////

	public void SpecInit(String args) throws InterCOMException {
		try {
			// Args b or bN select block mode, c continuous: b50 gives 50 per block, b and bx keep
			// 100; empty args or another letter throw Bad args.
			if (args.charAt(0) == 'b') {
				blockmode = true;
				if (args.length() > 1) {
					try {
						recinblock = Integer.parseInt(args.substring(1));
					} catch (Exception e) {
						recinblock = 100;
					}
				}
			} else if (args.charAt(0) == 'c') {
				blockmode = false;
			} else {
				throw new InterCOMException("Bad args: " + args);
			}
		} catch (Exception e) {
			throw new InterCOMException("Bad args: " + args);
		}
		reader = new S_CHAMELEONreader(this);
		writer = new S_CHAMELEONwriter(this);
	}

	/////////////////////////////////////////////////////////////////////////

	public void SpecClose() throws Throwable {
		writer.Stop();
		reader.Stop();
	}

	/////////////////////////////////////////////////////////////////////////

	public void Reset(ServerTriplet stri, ServerChameleonInputStream in, ChameleonOutputStream out) {
		lastrecv = System.currentTimeMillis();
		if (in != null)
			reader.Start(stri);
		if (out != null)
			writer.Start(stri);
	}

	/////////////////////////////////////////////////////////////////////////

	public void Req2Die() {
		// Stops outbound traffic and queues a META#STATUS CLIENT OUT record with seqno -2, read by
		// the host like an incoming record.
		writer.Stop();
		Record tmp = new Record(2);
		tmp.tagName = "META#STATUS";
		tmp.seqno = -2;
		tmp.fieldValues[0] = new String("CLIENT");
		tmp.fieldValues[1] = new String("OUT");
		PutRecord(tmp);
	}

	/////////////////////////////////////////////////////////////////////////

	public void UpdateHealth() {
		connstatus = reader.connected && writer.connected;
	}

	/////////////////////////////////////////////////////////////////////////

	public boolean WriteReady() {
		if (writer != null)
			return writer.connected;
		else
			return false;
	}

	/////////////////////////////////////////////////////////////////////////

	public void Poll4Write() {
		// Runs the writer in the caller's thread; without worker threads run returns as soon as
		// nothing is due.
		writer.run();
	}

	/////////////////////////////////////////////////////////////////////////

}
