/*
 * Empty panel whose layout places no components.
 */
package cost.lambda;

import java.awt.Panel;

public class E_O3_Unknown extends Panel {

    public E_O3_Unknown() {
        super();
    }

    public void doLayout() {
    }

}
