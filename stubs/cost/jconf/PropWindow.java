package cost.jconf;

import java.awt.Frame;

/**
 * STAND-IN for the property window of the configurator cost.jconf, a host program that can't be
 * had here: the frame that holds a module's panel (cost.util.PSIfeedconf uses only the type).
 */
public class PropWindow extends Frame {

    public PropWindow(String title) {
        super(title);
    }
}
