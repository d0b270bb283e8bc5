package cost.util.rex;

import cost.util.Record;
import cost.util.Template;

/** An interface class for an RExecutor waiter.

A waiter is an application, working inside RExecutor environment,
and providing interactive acess for clients through server sides.
 *
 * @see RexConnector
 *
 * */
public interface RexWinterface
{
 /**
  Initialization (upon creation)
  @param name waiter name
  @param own parent connector object 
  @param args waiter initialization arguments
  @param outconn Is this waiter initiating an outgoing connection
  @return Success
 */
 public boolean RW_Init(String name,RexConnector own,Object[] args,boolean outconn);

 /**
  Finalization (upon shutdown)
  @return Success  
 */
 public boolean RW_Finish();

 /**
  Method called when one of serviced RX-streams receives transmission.
  @param parcel recieved parcel
  @return Success
 */
 public boolean RW_Notify(int parcel);

  /**
   Transfers data from grid level to the application
   @param name transfered volume name
   @param template volume Template (first record of the volume)
   @param source volume source
   @param buffer block (leading data for data with initial attachment)
   @param blocklen block length
   @param fulllen fulllength of the volume
   @param qid message ID (decimal string of message index)
   @return Success

  */
 public boolean CreateTAG(String name,Template template, String source,byte[] buffer,int blocklen,long fulllen,String qid);

 /**
  Set a waiting output TAG to be receive from a specified source
  @param name output TAG name
  @param source communication partner name
  @return Success
 */
 public boolean SetTAGSource(String name,String source);


 /**
  Informs the specified input TAG was inputted and ready for use. Returns its Template
  @param name TAG name
  @return TAG template
 */
 public Template InputTAG(String name);

 /**
  Informs that the specified output TAG no longer need to be outputted.
  @param name TAG name
 */
 public boolean OutputTAG(String name);

  /**
   Transfers data from grid level to the application
   @param recordnum records number
   @param data records content
   @return Success

  */
 public String[] PutRecord(int recordnum,Record[] data);

 /**
  Returns requested service field
  @param from which peer (null for local hub)
  @param name service field name
  @param wait wait for the answer
  @return corresponding service field value
 */
 public String[] Query(String from,String name,boolean wait);
}
