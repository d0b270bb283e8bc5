package cost.util;

public interface VarSolver {
   public String getValue(String varname);
}
