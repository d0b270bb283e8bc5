/*
 * Keeps Records under absolute numbers: base is the number of the first kept element and until
 * counts inserts.
 */
package cost.util;

import java.util.Vector;

public class RedoVector extends Vector {
	public int base = 0, until = 0;

	public void Insert(Record r) {
		try {
			addElement(r);
			until++;
		} catch (Exception e) {}
	}

	public Record Retrieve(int base_rec) {
		try {
			// With base 5, record 7 is slot 2; an out-of-range number gives null.
			return (Record) elementAt(base_rec - base);
		} catch (Exception e) {
			return null;
		}
	}

	public void Clear(int base_rec_from) {
		try {
			while (base_rec_from >= base && base <= until) {
				removeElementAt(0);
				base++;
			}
		} catch (Exception e) {}
	}

}
