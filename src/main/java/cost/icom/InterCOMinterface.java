/*
 * Host callbacks: InterCOM reads agent and proxy descriptions from it; channel workers hand back
 * finished triplets and log traced records.
 */
package cost.icom;

import cost.util.Record;

public interface InterCOMinterface {

	public void Notify(int chan, int evt, Record rec);
	public Record Accept(int chan);
	public boolean CanAccept(int chan);
	public String AgentDesc();
	public String ProxyDesc();
	public void RecycleTriplet(Object triplet);
	public void IComLog(boolean b, String s);

}
