package standin;

import cost.icom.InterCOM;
import cost.icom.InterCOMinterface;
import cost.util.Record;
import cost.util.ServerTriplet;

import java.util.Vector;

/**
 * STAND-IN part of the gate stand-in: one logged-in client at the PHI gate. Its channels are
 * this project's own InterCOM server side; the records they bring in are answered here.
 */
public class Session implements InterCOMinterface
{
	Gate gate;
	public String user;
	public long key;
	public InterCOM ic = new InterCOM(this);
	Vector out = new Vector();

	Session(Gate gate, String user, long key)
	{
		this.gate = gate;
		this.user = user;
		this.key = key;
	}

	/** Queues a record for the client on channel 0. */
	public void Queue(Record r)
	{
		synchronized (out)
		{
			out.addElement(r);
		}
	}

	public void Notify(int chan, int evt, Record rec)
	{
		String t = rec.tagName;
		if (rec.buffer != null) System.out.println("Gate: " + t + " brings a buffer of " + rec.buffer.length + " bytes");
		if (t.equals("META#REQTAG"))
			gate.store.Subscribe(this, rec.fieldValues[0], "META#ANSWER#" + rec.seqno);
		else if (t.equals("META#REQPAD"))
		{
			Record a = new Record(2, "META#ANSWER#" + rec.seqno);
			a.fieldValues[0] = rec.fieldValues[0];
			a.fieldValues[1] = "NOTUSED";
			Queue(a);
		}
		else if (t.equals("PROBE")) System.out.println("Gate: PROBE came back from " + user);
		else if (t.equals("META#STATUS") && String.join(";", rec.fieldValues).equals("CLIENT;OUT"))
		{
			// the server side tells a client's META#KILL this way (Req2Die)
			System.out.println("Gate: " + user + " logged out");
			gate.store.Leave(this);
		}
		else if (t.startsWith("META#")) System.out.println("Gate: " + user + " sent " + rec);
		else if (rec.fieldValues.length > 1 && rec.fieldValues[0].startsWith("MOD"))
			System.out.println("Gate: layout edit from " + user + ": " + String.join(";", rec.fieldValues));
		else if (!gate.store.Change(rec)) System.out.println("Gate: record for unknown tag " + t);
		if ((rec.flags & Record.FL_REQAN) != 0 && !t.startsWith("META#"))
		{
			// a record sent with an answer request (a widget's WAITCURSOR) is answered once taken
			Record a = new Record(1, "META#ANSWER#" + rec.seqno);
			a.fieldValues[0] = t;
			Queue(a);
		}
	}

	public Record Accept(int chan)
	{
		synchronized (out)
		{
			if (chan != 0 || out.isEmpty()) return null;
			Record r = (Record) out.firstElement();
			out.removeElementAt(0);
			return r;
		}
	}

	public boolean CanAccept(int chan)
	{
		return chan == 0 && !out.isEmpty();
	}

	public String AgentDesc()
	{
		return "Gate stand-in";
	}

	public String ProxyDesc()
	{
		return null;
	}

	/** A channel hands its connection back: its next request is served like a new one. */
	public void RecycleTriplet(Object triplet)
	{
		ServerTriplet stri = (ServerTriplet) triplet;
		if (stri == null) return;
		if (stri.in != null) stri.in.setCode(0);
		if (stri.out != null) stri.out.setCode(0);
		gate.Start(stri);
	}

	public void IComLog(boolean b, String s)
	{
		if (b) System.out.println(s);
	}
}
