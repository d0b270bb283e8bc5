/*
 * Contract for components driven by an LWidget, which casts its component to this type to report
 * property changes and linked-value updates.
 */
package cost.lambda;

public interface LWidgetinterface {
   public LWidget GetLWidget();
   public void SetBase(LBase lb);
   public void Init();
   public boolean ParseParam(String cmd, String param, int xdisp, int ydisp);
   /**
    * kind is the first element of the update argument; data is the second element, or zero when
    * kind is zero.
    */
   public void OnUpdate(LT_interface inter, int kind, int data);
   public void OnAction(int action, String arg, int x, int y);
   public void Refresh();
   public void Kill();
   /**
    * prop is LWPROP_ENABLED or LWPROP_VISIBLE, sent only when the re-evaluated flag actually
    * changes.
    */
   public void ChangeProperty(int prop);  // chiamato ove i valori ENABLETED oppure VISIBLE abbiano subito una variazione...
   public void SetEditMode(boolean editstate);
   public void SetGhost(boolean ghoststate);
}
