/*
 * Declares what every linked structure offers: parameter parsing followed by Init, cell reads and
 * writes by row and column, an Observable for change notices, OmegaLink for links to single
 * values, a name, type and edit id, Lock and UnLock, and Kill to detach.
 */
package cost.lambda;

import cost.util.Record;

import java.util.Observable;
import java.util.Observer;

/***************************************************************************/
/* Every LTstruct has to implement this interface to be the origin of a */
/* self propagating change. */
/***************************************************************************/

public interface LT_interface {
	public void Init();
	public boolean ParseParam(String param, String value);
	public Object[] OmegaLink(java.util.Observer o, int how,int which,int which2); 
	public Observable getObservable();
	public int GetType();
	public String getName();
	public Record getRecord(int nchngeversion);
	public String getEditID();
	public String getValueRowCol(int row, int col);
	public void setValueRowCol(int row, int col, String value);
	public int getColCount();
	public int getRowCount();
	public LColType getColType(int col);
	public LBase GetLBase();
	public void Kill();
	public void Lock();
	public void UnLock();
	public void Flush();
}
