/*
 * Checked exception that may carry a message.
 */
package cost.util;

public class FormulaException extends Exception {

    public FormulaException() {
        super();
    }

    public FormulaException(String message) {
        super(message);
    }

}
