/*
 * Registers objects for later release; disposeAll closes each ServerSocket, stops each InterCOM,
 * then empties the list, leaving other objects untouched.
 */
package cost.util;

import cost.icom.InterCOM;

import java.net.ServerSocket;
import java.util.Vector;

public class ResourceTracer {
	Vector rlist = new Vector();

	public void addRes(Object r) {
		rlist.addElement(r);
	}

	public void remRes(Object r) {
		rlist.removeElement(r);
	}

	public void disRes(Object r) {
		try {
			// Matches exact class names, so subclasses are not released; any failure is ignored.
			String classname = r.getClass().getName();
			if (classname.equals("java.net.ServerSocket")) ((ServerSocket) r).close();
			else if (classname.equals("cost.icom.InterCOM")) ((InterCOM) r).Stop();
		} catch (Exception e) {}
	}

	public void disposeAll() {
		for (int i = 0; i < rlist.size(); i++)
			disRes(rlist.elementAt(i));
		rlist.removeAllElements();
	}
}
