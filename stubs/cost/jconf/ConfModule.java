package cost.jconf;

import java.util.Vector;

/**
 * STAND-IN for a module of the configurator cost.jconf, a host program that can't be had here:
 * only the member its panels (cost.util.PSIfeedconf) use.
 */
public class ConfModule {

    /** The module's INI entries, each a String[] {key, value}, in section order. */
    public Vector entr = new Vector();
}
