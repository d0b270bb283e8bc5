/*
 * Plain holder of one data reference's settings as public fields; TAGData reads nameOfData,
 * tagName and where, and a where of null switches its row filter off.
 */
package cost.lambda;

//===========================================================================
public class TAGreference {
//===========================================================================

    public String nameOfData = "";
    public String tagName    = "";
    public String filter     = "";
    public String mode       = "";
    public String where      = null;
    public String wait       = null;
    public String editid     = null;
    
    public TAGData linked    = null;
    
    //------------------------------------------------
    public TAGreference(String name) {
    //------------------------------------------------
	nameOfData = name;
    }
}
