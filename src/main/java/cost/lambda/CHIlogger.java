/*
 * Stores the given Global and starts a thread whose run method does nothing; the int argument is
 * not kept.
 */
package cost.lambda;

public class CHIlogger implements Runnable
{
	static Object synch = new Object();
	Global g;
	
	public CHIlogger(Global g, int unused)
	{
		this.g = g;
		new Thread(this).start();
	}
	
	public void run()
	{
	}
}
