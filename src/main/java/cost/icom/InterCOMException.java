/*
 * Checked error type for bad channel numbers, modes, types and keys.
 */
package cost.icom;

import java.io.IOException;

public class InterCOMException extends IOException {

	public InterCOMException() { super(); }
	public InterCOMException(String error) { super(error); }

}
