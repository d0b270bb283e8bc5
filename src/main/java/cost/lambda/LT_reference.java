package cost.lambda;

/***************************************************************************/
/* Just a class for referencing Tuples */
/***************************************************************************/
public class LT_reference {
	public LT_interface lti=null;
	/**
	 * Two coordinates, like the int pairs filled by LTparse.
	 */
	public int ndx[]=new int[2];
}
