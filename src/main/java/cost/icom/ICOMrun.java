/*
 * Shared base for the channel reader and writer workers: it keeps the owning channel, the worker
 * thread in thread, a connected flag, and a short history of sent records that delta compression
 * compares against. Start and Stop are empty here; subclasses add their own overloads.
 */
package cost.icom;

import cost.util.Record;

public class ICOMrun {

	/////////////////////////////////////////////////////////////////////////

	Thread thread;

	/** The worker thread of the readers and writers that Start and Stop drive. */
	Thread t;

	/////////////////////////////////////////////////////////////////////////

	ICOMchannel chan;

	/////////////////////////////////////////////////////////////////////////

	public boolean connected = false;

	/////////////////////////////////////////////////////////////////////////

	public ICOMrun(ICOMchannel chan) {
		this.chan = chan;
		thread = null;
	}

	/////////////////////////////////////////////////////////////////////////

	Record[] lastrec = null;

	/**
	 * Pushes rec onto the history with the newest at index 0; with cprlevel 3 and history [a, b,
	 * c], the result is [rec, a, b] and c drops off.
	 */
	void rec2last(Record rec) {
		if (lastrec == null) {
			lastrec = new Record[chan.cprlevel];
			for (int i = 1; i < chan.cprlevel; i++)
				lastrec[i] = null;
		} else {
			for (int i = chan.cprlevel - 1; i > 0; i--)
				lastrec[i] = lastrec[i - 1];
		}
		lastrec[0] = rec;
	}

	/////////////////////////////////////////////////////////////////////////

	long tmpdelay;

	/////////////////////////////////////////////////////////////////////////

	public void Start() {
	}

	public void Stop() throws Throwable {
	}

	/////////////////////////////////////////////////////////////////////////

}
