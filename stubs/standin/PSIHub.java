package standin;

import cost.util.Logger;
import cost.util.ResourceTracer;
import cost.util.Template;
import cost.util.Record;
import cost.util.rex.RexConnector;
import cost.util.rex.RexServer;
import cost.util.rex.RexServerData;
import cost.util.rex.RexWinterface;

import java.util.Vector;

/**
 * STAND-IN for the PSI hub, a server that can't be had here; also the short example of the
 * project's RexServer, a library with no main. It runs RexServer (RexServerData, a Logger to the
 * console) with PSIHub.Waiter as the waiter class: each waiter keeps the TAGs it is asked to
 * create and the sources it is asked to set, in the lists shared by the hub, and prints them.
 * RexServer pings the local RA agent (127.0.0.1, its default port; standin.RAAgent) and listens
 * at the port its NAMESERV PUT answers. An optional third argument is the Logger's destination
 * list (Logger.SetDestination, e.g. "RA:lamlog;FILE:hub_$_DAY$.log"); without it, the console only.
 *
 * Usage: java standin.PSIHub <name> <uninumber> [log destinations]
 */
public class PSIHub
{
	/** Created TAGs: name, template, source, buffer (length), blocklen, fulllen, qid. */
	public static final Vector<String[]> tags = new Vector<>();
	/** Links: TAG name, source. */
	public static final Vector<String[]> links = new Vector<>();
	static String logdest = "";

	public static RexServer start(String name, long uninumber)
	{
		RexServerData rsd = new RexServerData();
		rsd.name = name;
		rsd.uninumber = uninumber;
		rsd.log = new Logger();
		rsd.log.SetDestination(logdest);
		rsd.rt = new ResourceTracer();
		rsd.tg = new ThreadGroup(name);
		return new RexServer(rsd, Waiter.class, null);
	}

	public static void main(String[] args)
	{
		if (args.length > 2) logdest = args[2];
		if (!start(args[0], Long.parseLong(args[1])).active)
			System.exit(1);
	}

	public static class Waiter implements RexWinterface
	{
		String name;
		boolean dead = false;

		public boolean RW_Init(String name, RexConnector own, Object[] args, boolean outconn)
		{
			this.name = name;
			return true;
		}

		public boolean RW_Finish()
		{
			System.out.println(name + ": finished");
			dead = true;
			return true;
		}

		public boolean RW_Notify(int parcel)
		{
			return true;
		}

		public boolean CreateTAG(String name, Template template, String source, byte[] buffer, int blocklen,
			long fulllen, String qid)
		{
			String[] t = { name, template == Template.AUTOSET ? "AUTOSET" : template.toString(), source,
				buffer == null ? "null" : buffer.length + " bytes", "" + blocklen, "" + fulllen, qid };
			tags.add(t);
			System.out.println(this.name + ": TAG " + String.join(" | ", t));
			return true;
		}

		public boolean SetTAGSource(String name, String source)
		{
			links.add(new String[] { name, source });
			System.out.println(this.name + ": LINK " + name + " <- " + source);
			return true;
		}

		public Template InputTAG(String name)
		{
			return null;
		}

		public boolean OutputTAG(String name)
		{
			return false;
		}

		public String[] PutRecord(int recordnum, Record[] data)
		{
			return null;
		}

		public String[] Query(String from, String name, boolean wait)
		{
			return new String[] { name.equals("n") ? this.name : dead ? "DEAD" : "ALIVE" };
		}
	}
}
