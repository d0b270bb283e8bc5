/*
 * Runs a login reset in the background once an optional thread has finished, allowing one such
 * task at a time per Global through its uniqueba flag.
 */
package cost.lambda;

public class BackActor implements Runnable
{
	public static final int ACT_RELOGIN = 0;
	public static final int ACT_RESETLIN = 1;
	
	Global g;
	int act;
	Thread jt = null;
	private static final Object uniqueLock = new Object();
	
	public BackActor(Global g, int act, Thread jt)
	{
		this.g = g;
		this.act = act;
		this.jt = jt;
		// The flag is tested and set under a lock shared by all instances; while it is set, the
		// constructor returns without starting a thread.
		synchronized(uniqueLock)
		{
			if(this.g.uniqueba) return;
			this.g.uniqueba = true;
		}
		new Thread(this).start();
	}
	
	public void run()
	{
		if(jt != null)
		{
			try
			{
				jt.join();
			}
			catch(Exception e)
			{
			}
		}
		try
		{
			// Each case calls ResetLogin every second until it returns true.
			switch(act)
			{
				case ACT_RELOGIN:
					while(true)
					{
						if(g.ResetLogin(true, true)) break;
						Thread.sleep(1000);
					}
					break;
				case ACT_RESETLIN:
					while(true)
					{
						if(g.ResetLogin(true, false)) break;
						Thread.sleep(1000);
					}
					break;
			}
			// The flag stays set for three more seconds, so requests made during that pause are
			// dropped.
			Thread.sleep(3000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		synchronized(uniqueLock)
		{
			g.uniqueba = false;
		}
	}
}
