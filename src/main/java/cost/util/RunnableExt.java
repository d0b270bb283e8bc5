/*
 * Contract for a task run by an int selector that also keeps a served flag.
 */
package cost.util;

public interface RunnableExt {

	public void RunExt(int scelta);

	public void SetServed(boolean served);

	public boolean GetServed();

}
