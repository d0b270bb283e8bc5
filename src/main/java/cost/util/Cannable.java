package cost.util;

/** A tool that runs standalone (main) or canned inside a host program, on a thread of its own. */
public interface Cannable extends Runnable {

	/** Starts the tool with its command-line arguments; returns the thread running it. */
	public Thread run(String[] argv);

	public void stop();

	/** True while the tool started by run(String[]) is running. */
	public boolean RURunning();

}
