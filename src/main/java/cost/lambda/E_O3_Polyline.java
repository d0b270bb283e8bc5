/*
 * Panel that only prints the polyline it receives to standard output and whose layout places no
 * components.
 */
package cost.lambda;

import java.awt.Panel;

public class E_O3_Polyline extends Panel {

    public E_O3_Polyline(O3_R_polyline poly) {
        super();
        System.out.println("OK: POLY is "+poly);
    }

    public void doLayout() {
    }

}
