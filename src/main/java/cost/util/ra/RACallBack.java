package cost.util.ra;

/** Callback interface per transfer, specie down RAclient.
**/
public interface RACallBack
{
	/**
	 * Called during a transfer; FTRAToLocalDialog returns false after Abort.
	 */
	public boolean NotifyProgress(int percent,long totdown);
}
