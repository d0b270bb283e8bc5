/*
 * Multiplexes up to 256 numbered channels over pluggable transports, acting as either client or
 * server. A client calls Start, then Channel for each slot, where the mode's first letter picks a
 * C_ class by reflection. A server leaves isclient false and calls Collect for each incoming
 * connection, which reads a header, creates or reuses the S_ class for that slot, and hands the
 * connection to its reader, writer or both. Send, SendMeta, Transaction and HowAreYou forward to
 * the slot's channel; when mythread is false the host drives writing through WriteReady and
 * RunExt.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.Record;
import cost.util.RunnableExt;
import cost.util.Schedina;
import cost.util.ServerTriplet;

import java.util.StringTokenizer;

public class InterCOM implements RunnableExt {

	/////////////////////////////////////////////////////////////////////////

	public InterCOMinterface user;

	private boolean isclient;

	public boolean mythread;

	ICOMchannel[] channel;

	public String url, wurl;

	public Schedina sch, csch;

	public String useragent, proxysettings, proxyaccount;

	/**
	 * Counters bumped by channel writers: normacnt for every sequenced record sent, deltacnt for
	 * those the history-based Send reports true for.
	 */
	public int deltacnt, normacnt;

	public long lastrunon;

	/////////////////////////////////////////////////////////////////////////

	boolean served;

	public boolean GetServed() {
		return served;
	}

	public void SetServed(boolean ok) {
		served = ok;
	}

	/////////////////////////////////////////////////////////////////////////

	public static final int MAXCHANS = 256;
	public static final char ICOM_CHN_UNDEF = '?';
	public static final char ICOM_CHN_SOCKET = 'S';
	public static final char ICOM_CHN_CHAMELEON = 'C';
	public static final char ICOM_CHN_INTERLEAP = 'I';
	public static final char ICOM_CHN_DELTACALL = 'D';
	public static final char ICOM_DIR_BOTH = 'B';
	public static final char ICOM_DIR_INPUT = 'I';
	public static final char ICOM_DIR_OUTPUT = 'O';
	public static final boolean ICOM_THREAD_ON = true;
	public static final boolean ICOM_THREAD_OFF = false;
	public static final char ICOM_COMP_NULL = 'N';
	public static final char ICOM_COMP_DELTA = 'D';
	public static final char ICOM_COMP_ZIP = 'Z';
	public static final int ICOM_RECRETRY = 0;

	/**
	 * Maps a type letter to a class-name suffix; Channel prefixes it with cost.icom.C_ and Collect
	 * with cost.icom.S_. Letter D has no entry, so it is rejected as an unknown channel.
	 */
	static String refchannels[][] = {
		{"C", "CHAMELEONchannel"}
		,
		{"S", "SOCKETchannel"}
		,
		{"I", "INTERLEAPchannel"}
	};

	/////////////////////////////////////////////////////////////////////////

	public InterCOM(InterCOMinterface user) {
		// Starts in server mode with worker threads on; every slot begins empty, and the agent and
		// proxy descriptions are read once from user.
		isclient = false;
		normacnt = deltacnt = 0;
		this.user = user;
		mythread = ICOM_THREAD_ON;
		useragent = this.user.AgentDesc();
		proxysettings = this.user.ProxyDesc();
		channel = new ICOMchannel[MAXCHANS];
		for (int i = 0; i < MAXCHANS; i++)
			channel[i] = null;
	}

	/////////////////////////////////////////////////////////////////////////

	public InterCOM(InterCOMinterface user, boolean mythread) {
		// As the one-argument form, but mythread false makes readers run in the caller's thread
		// and leaves writing to RunExt.
		isclient = false;
		normacnt = deltacnt = 0;
		this.user = user;
		this.mythread = mythread;
		useragent = this.user.AgentDesc();
		proxysettings = this.user.ProxyDesc();
		channel = new ICOMchannel[MAXCHANS];
		for (int i = 0; i < MAXCHANS; i++)
			channel[i] = null;
	}

	/////////////////////////////////////////////////////////////////////////

	public void Start(String url, String wurl, Schedina sch) {
		// Switches to client mode, which Channel requires and Collect refuses; wurl falls back to
		// url when null, and open channels are closed so every slot starts empty.
		isclient = true;
		this.url = url;
		if (wurl == null)
			this.wurl = url;
		else
			this.wurl = wurl;
		this.sch = sch;
		csch = new Schedina();
		csch.username = this.sch.username;
		for (int i = 0; i < MAXCHANS; i++) {
			if (channel[i] != null)
				channel[i].Close();
			channel[i] = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public void Stop() {
		for (int i = 0; i < MAXCHANS; i++) {
			if (channel[i] != null)
				channel[i].Close();
			channel[i] = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public boolean Channel(int chan, String mode, long cryptokey) throws InterCOMException {
		boolean res = true;
		if (!isclient)
			throw new InterCOMException("Client side method only");
		int i;
		String comp = "D1";
		if ((chan < 0) || (chan >= MAXCHANS)) {
			throw new InterCOMException("Illegal channel number");
		} else {
			// The old channel in the slot is closed before the mode is even checked.
			if (channel[chan] != null)
				channel[chan].Close();
			if (mode.length() < 2)
				throw new InterCOMException("Bad mode parameter");
			String args = mode.substring(1);
			int pp = args.indexOf('|');
			if (pp < 0)
				throw new InterCOMException("Missing separator in mode parameter");
			String url = args.substring(0, pp);
			args = args.substring(pp + 1);
			pp = args.indexOf('|');
			if (pp >= 0) {
				comp = args.substring(0, pp);
				args = args.substring(pp + 1);
			}
			boolean found = false;
			// Reflection failures are only printed; found stays false and the method throws
			// Unknown channel.
			for (i = 0; i < refchannels.length; i++) {
				if (mode.charAt(0) == refchannels[i][0].charAt(0)) {
					try {
						Class klass = Class.forName("cost.icom.C_" + refchannels[i][1]);
						channel[chan] = (ICOMchannel)klass.newInstance();
						found = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			if (!found)
				throw new InterCOMException("Unknown channel");
			channel[chan].SetInterCOM(this);
			// The key goes in before Init, whose SpecInit starts the threads that code with it.
			channel[chan].cryptokey = cryptokey;
			channel[chan].Init(chan, url, comp, args);
			// A nonzero key that the channel refuses empties the slot and throws, so a key is
			// never silently unused.
			if (cryptokey != 0) {
				if (!channel[chan].SetCryptoKey(cryptokey)) {
					channel[chan].Close();
					channel[chan] = null;
					throw new InterCOMException("Crypto Key used on a clear channel");
				}
			}
		}
		return res;
	}

	/////////////////////////////////////////////////////////////////////////

	public boolean Collect(ServerTriplet stri, long cryptokey) throws InterCOMException {
		boolean res = true;
		if (isclient)
			throw new InterCOMException("Server side method only");
		// Every failure inside, including the InterCOMExceptions thrown here, is caught, printed
		// and turned into a false return with the socket closed, so callers never see those
		// exceptions.
		try {
			int i;
			String buf;
			buf = stri.in.readString();
			StringTokenizer st = new StringTokenizer(buf, "|");
			String buf2;
			buf2 = st.nextToken();
			char dir = buf2.charAt(0);
			int chan = Integer.parseInt(buf2.substring(1));
			if ((chan < 0) || (chan >= MAXCHANS))
				throw new InterCOMException("Illegal channel number");
			buf2 = st.nextToken();
			char type = buf2.charAt(0);
			String url = buf2.substring(1);
			String comp = st.nextToken();
			String args = st.nextToken();
			// The first connection for a slot builds and initializes the channel; later ones reuse
			// it and must name the same type.
			if (channel[chan] == null) {
				boolean found = false;
				for (i = 0; i < refchannels.length; i++) {
					if (type == refchannels[i][0].charAt(0)) {
						try {
							Class klass = Class.forName("cost.icom.S_" + refchannels[i][1]);
							channel[chan] = (ICOMchannel)klass.newInstance();
							found = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
				if (!found)
					throw new InterCOMException("Unknown channel");
				channel[chan].SetInterCOM(this);
				channel[chan].Init(chan, url, comp, args);
				if (cryptokey != 0) {
					if (!channel[chan].SetCryptoKey(cryptokey)) {
						channel[chan].Close();
						channel[chan] = null;
						throw new InterCOMException("Crypto Key used on a clear channel");
					}
				}
			} else {
				if (channel[chan].type != type)
					throw new InterCOMException("Channel type mismatch in incoming connection");
			}
			switch (type) {
				case ICOM_CHN_SOCKET:
					if (dir == ICOM_DIR_INPUT) {
						ChameleonOutputStream out = new ChameleonOutputStream(stri.s.getOutputStream());
						channel[chan].Reset(stri, null, out);
					} else if (dir == ICOM_DIR_OUTPUT)
						channel[chan].Reset(stri, stri.in, null);
					else {
						ChameleonOutputStream out = new ChameleonOutputStream(stri.s.getOutputStream());
						channel[chan].Reset(stri, stri.in, out);
					}
					break;
				case ICOM_CHN_CHAMELEON:
					if (dir == ICOM_DIR_INPUT) {
						stri.Init_Output();
						// Response headers are set on the fresh output before the writer takes it;
						// the interleap case also turns caching off.
						stri.out.setHEntry("Server", useragent);
						channel[chan].Reset(stri, null, stri.out);
					} else if (dir == ICOM_DIR_OUTPUT)
						channel[chan].Reset(stri, stri.in, null);
					else
						throw new InterCOMException("Invalid direction for specified channel type");
					break;
				case ICOM_CHN_INTERLEAP:
					if (dir == ICOM_DIR_INPUT) {
						stri.Init_Output();
						stri.out.setHEntry("Server", useragent);
						stri.out.setHEntry("Pragma", "no-cache");
						stri.out.setHEntry("Cache-Control", "no-cache");
						channel[chan].Reset(stri, null, stri.out);
					} else if (dir == ICOM_DIR_OUTPUT)
						channel[chan].Reset(stri, stri.in, null);
					else
						throw new InterCOMException("Invalid direction for specified channel type");
					break;
				default:
					throw new InterCOMException("Unknown channel");
			}

		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		}
		if (!res) {
			try {
				stri.s.close();
			} catch (Exception e) {};
		}
		return res;
	}

	/////////////////////////////////////////////////////////////////////////

	public void SendMeta(int chan, Record rec) throws InterCOMException {
		// The slot must hold an open channel; an empty slot or a number outside 0 to 255 throws an
		// unchecked exception here, as in Send, Transaction and HowAreYou.
		channel[chan].SendMeta(rec);
	}

	/////////////////////////////////////////////////////////////////////////

	public int Send(int chan, Record rec) throws InterCOMException {
		return channel[chan].Send(rec);
	}

	/////////////////////////////////////////////////////////////////////////

	public Record Transaction(int chan, Record rec) throws InterCOMException {
		return channel[chan].Transaction(rec);
	}

	/////////////////////////////////////////////////////////////////////////

	public Record HowAreYou(int chan) {
		return channel[chan].HowAreYou();
	}

	/////////////////////////////////////////////////////////////////////////

	public boolean WriteReady(int chan) {
		// Only meaningful when the host drives writing; with worker threads it always reports
		// false.
		if (!mythread && (channel[chan] != null))
			return channel[chan].WriteReady();
		else
			return false;
	}

	/////////////////////////////////////////////////////////////////////////

	public void RunExt(int chan) {
		// Records when the host last polled, then lets the channel's writer do one pass in this
		// thread.
		lastrunon = System.currentTimeMillis();
		channel[chan].Poll4Write();
	}

	/////////////////////////////////////////////////////////////////////////

}
