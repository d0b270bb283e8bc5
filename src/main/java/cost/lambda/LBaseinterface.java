package cost.lambda;

/**
 * Functions needed to provide a LBase object
*/
public interface LBaseinterface
{
  /**
   * Accessor method
   *
   * @return The central core
  */
  public LBase GetLBase();

  /**
   * A sort of autonomous 'topic' called right after the "Parse"
  */
  public void Setup();

  /**
   * Asynchronous event handler
   * @param mgr the manager object
   * @param type the type
   * @param p1 the row of the command
  */
  public void OnManager(LT_interface mgr,int type,int p1);

  /**
   * Command executed on an object in "EDIT" mode
   * @param obj the current object
   * @param type the type
   * @param info an additional 'integer'
  */
  public void OnEditObject(LWidgetinterface obj,int type,int info);
}
