/*
 * Keeps a growing list of Record objects under a name and shows them as a read-only grid in which
 * row 0 and column 0 are headers, so grid row r and column c map to record r-1 and field c-1.
 * Observers are told of each append with {1, new size} and of each flush with {0, 0}. Most
 * interface methods are empty or return fixed values.
 */
package cost.lambda;

import cost.util.Record;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class DBQData extends Observable implements LT_interface

{

    public String name;
    public Vector data;
    public int fieldcnt;
    LColType fake = new LColType();

    public DBQData(String name)
    {
        this.name = name;
        fieldcnt = 1;
        data = new Vector();
    }

    public void addRecord(Record rr) throws Exception
    {
        int notice[] = new int[2];
        // The key is the name, a separator character and the record's zero-based position, read
        // before the append; the third record of a table named "q" gets "q", the separator and
        // "2".
        rr.strkey = name + "\u0016" +
                    Integer.toString(data.size());
        data.addElement(rr);
        notice[0] = 1;
        notice[1] = data.size();
        setChanged();
        notifyObservers(notice);
    }

    public void setSimul() throws Exception
    {
    }

    public void Init()
    {

    }

    public boolean ParseParam(String key, String value)
    {
        return false;
    }

    public int GetType()
    {
        return 1;
    }

    public Object[] OmegaLink(Observer o, int signal, int row, int col)
    {
        return null;
    }

    public Observable getObservable()
    {
        return this;
    }

    public LBase GetLBase()
    {
        return null;
    }

    public void Kill()
    {
    }

    public String getName()
    {
        return name;
    }

    public int getRowCount()
    {
        // One extra row for the field-name header.
        return data.size() + 1;
    }

    public int getColCount()
    {
        return fieldcnt + 1;
    }

    public String getValueRowCol(int row, int col)
    {
        if (col > 0)
        {
            if (row > 0)
            {
                return ((Record)data.elementAt(row - 1)).fieldValues[col -
                        1];
            }
            else
                return "f" + Integer.toString(col-1);
        }
        if (row > 0)
            return "" + row;
        else
            return "";
    }

    public Record getRecord(int row)
    {
        return (Record)data.elementAt(row - 1);
    }

    public void setValueRowCol(int row, int col, String value)
    {

    }

    public LColType getColType(int col)
    {
        if (col > 0)
            return fake;
        else
            return null;
    }

    public void Lock()
    {
    }

    public void UnLock()
    {
    }

    public void Flush()
    {
        data = new Vector();
        int notice[] = new int[2];
        notice[0] = 0;
        notice[1] = 0;
        setChanged();
        notifyObservers(notice);
    }

    public String getEditID()
    {
        return null;
    }

}
