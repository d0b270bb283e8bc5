package cost.util.rex;

import cost.util.Logger;
import cost.util.ResourceTracer;

/** Shared data and resourses for RExecutor server.
 *
 * @see Logger
 * @see ResourceTracer
 *
 * */
public class RexServerData
{
  public String name=null; /// server name
  /**
   * Serves both as the local RA client id and as the handshake every incoming client must send.
   */
  public long uninumber=0; /// universe number
  public Logger log=null; /// logger
  public ResourceTracer rt=null; /// resource tracer
  public ThreadGroup tg=null; /// server thread group

  /**
   @see Logger#Store(boolean,String,String,int,String)
  */
  public boolean LogStore(boolean locked,String source,String kind,int pri, String mess)
   {
    // Without a logger, logging does nothing and reports false.
    if(log==null) return false;
    return log.Store(locked,source,kind,pri,mess);
   }

   /**
    @see ResourceTracer#addRes(Object)
   */
  public void RTaddRes(Object rs)
   {
    if(rt!=null) rt.addRes(rs);
   }

   /**
    @see ResourceTracer#remRes(Object)
   */
  public void RTremRes(Object rs)
   {
    if(rt!=null) rt.remRes(rs);
   }
}
