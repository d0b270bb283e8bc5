/*
 * Plain holder pairing two integer type codes with an arbitrary data object.
 */
package cost.lambda;

public class LColType {
 public int     basetype = 0;
 public int     spectype = 0;
 public Object  data = null;
 public LColType(){
 }
}
