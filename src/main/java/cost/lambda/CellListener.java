/*
 * Declares two no-argument callbacks, one named for repainting and one for cell modification.
 */
package cost.lambda;

public interface CellListener
{
	public void RepaintMe();
	public void CellModified();
}
