/*
 * Sends records taken from an INTERLEAP channel out through a server triplet, in either block mode
 * or continuous mode. Start binds a triplet, resets the counters and the inherited delta
 * reference, and in threaded mode starts a thread on run. Without a thread, the caller invokes
 * run, which returns once the queue is idle. In block mode, records go to stri.out, and the block
 * is closed by a META#ENDBLK record carrying chan.in_seqnok, after which the triplet is stored and
 * recycled and the loop ends. In continuous mode, records go to stri.out.dos with optional delta
 * encoding, and META#ALIVE keeps an idle link open.
 */
package cost.icom;

import cost.util.Record;
import cost.util.ServerTriplet;

public class S_INTERLEAPwriter extends ICOMrun implements Runnable  {

    /**
     * Supplies the queued records through GetRecord and the settings blockmode, alivedelay,
     * recinblock and cprtype.
     */
    S_INTERLEAPchannel chan=null;
    /**
     * Set by Start and required by run; block mode sets it to null once the triplet has been
     * handed back for recycling.
     */
    ServerTriplet stri;

    Record rec;
    /**
     * Counts the records written into the current block; Start resets it, and it is compared with
     * chan.recinblock.
     */
    int    reccnt=0;
    /**
     * Time of the last send in milliseconds; idle actions fire once the clock passes
     * lastsend+alivedelay, for example after 15000 when lastsend is 10000 and alivedelay is 5000.
     */
    long   lastsend=0;



    //=== CONSTRUCTOR ================================================================================

    public S_INTERLEAPwriter( S_INTERLEAPchannel in_chan ) {
        super(in_chan);
        chan=in_chan;
    }



    //=== THREAD =====================================================================================

    public void run() {
        // The monitor is held for the whole loop, so a Start from another thread waits until this
        // run ends.
        synchronized ( this ) {
            try {
                while ( true ) {

                    rec = chan.GetRecord();

                    boolean isEmpty = (rec==null);
                    // If there is no record and multithreaded ...
                    if ( isEmpty && chan.ic.mythread ) {
                        // Only a dedicated thread pauses for 50 ms, so that an empty queue does
                        // not spin; a polled call goes on at once.
                        Thread.sleep(50);
                    }

                    if ( chan.blockmode ) {
                        // BLOCK MODE

                        if ( isEmpty )  {
                            // An idle queue closes the block if it holds at least one record, or,
                            // even when the block is empty, once alivedelay has passed since the
                            // last send.
                            if ( reccnt > 0 ||  System.currentTimeMillis() > lastsend+chan.alivedelay ) {
                                rec=new Record(1);
                                // A seqno of -1 marks a meta record, and its one field is
                                // in_seqnok as a decimal string.
                                rec.tagName="META#ENDBLK"; rec.seqno=-1;
                                rec.fieldValues[0]=Integer.toString(chan.in_seqnok);
                                if ( chan.blockmode ) {
                                    rec.Send(stri.out);
                                    stri.out.store();
                                    // The field is cleared before recycling, so this writer keeps
                                    // no reference to a triplet that the user may reuse.
                                    ServerTriplet tmp = stri;
                                    stri=null;
                                    chan.ic.user.RecycleTriplet(tmp);
                                }
                                else {
                                    rec.Send(stri.out.dos);
                                    stri.Finish();
                                }
                                // The block is closed, the writer ends
                                break;
                            }
                            else if ( ! chan.ic.mythread )
                                return;
                        }
                        else {
                            if ( (rec.flags & Record.FL_TRACE) == Record.FL_TRACE )
                                chan.ic.user.IComLog(true,"RECORD TRACE: Server INTERLEAP writer BLOCK mode sending "+rec);

                            // Each data record goes to the block stream, not the raw data stream,
                            // and it counts toward recinblock.
                            rec.Send(stri.out);
                            lastsend = System.currentTimeMillis();
                            reccnt++;
                            // With recinblock at 100, the 100th record is followed at once by
                            // META#ENDBLK, and the writer stops.
                            if ( reccnt >= chan.recinblock ) {
                                rec=new Record(1);
                                rec.tagName="META#ENDBLK"; rec.seqno=-1;
                                rec.fieldValues[0]=Integer.toString(chan.in_seqnok);
                                if ( chan.blockmode ) {
                                    rec.Send(stri.out);
                                    stri.out.store();
                                    ServerTriplet tmp = stri;
                                    stri=null;
                                    chan.ic.user.RecycleTriplet(tmp);
                                }
                                else {
                                    rec.Send(stri.out.dos);
                                    stri.Finish();
                                }
                                // The block is full, the writer ends
                                break;
                            }
                        }
                    }
                    else {
                        //CONT MODE
                        if ( isEmpty ) {
                            // In continuous mode an idle link gets a META#ALIVE record that is
                            // flushed immediately, and lastsend is reset so the next one follows a
                            // full alivedelay later.
                            if ( System.currentTimeMillis() > lastsend+chan.alivedelay ) {
                                rec=new Record(1);
                                rec.tagName="META#ALIVE"; rec.seqno=-1;
                                rec.fieldValues[0]=Integer.toString(chan.in_seqnok);
                                rec.Send(stri.out.dos);
                                stri.out.flush();
                                lastsend = System.currentTimeMillis();
                            }
                            else if ( ! chan.ic.mythread )
                                return;
                        }
                        else  {
                            if ( (rec.flags & Record.FL_TRACE) == Record.FL_TRACE )
                                chan.ic.user.IComLog(true,"RECORD TRACE: Server INTERLEAP writer CONT mode sending "+rec);

                            // Records with a negative seqno are meta records; they are written
                            // whole, never delta encoded and not counted.
                            if ( rec.seqno < 0 ) {
                                rec.Send(stri.out.dos);
                            }
                            else {
                                // Send against lastrec returns true when it wrote a delta;
                                // deltacnt counts those, and normacnt counts every data record.
                                if ( rec.Send(stri.out.dos, lastrec )) // IF DELTA SENT
                                    chan.ic.deltacnt++;
                                chan.ic.normacnt++;
                                // Only under delta compression does this record become the
                                // reference for encoding the next one.
                                if ( chan.cprtype ==  InterCOM.ICOM_COMP_DELTA )
                                    rec2last(rec);
                            }

                            // The stream is flushed only when the queue has drained, so a burst of
                            // records shares one buffer flush.
                            if ( ! chan.IsThereRec() )
                                // There is no more data, we are afraid that some packet would be
                                // delayed, so we flush the buffer
                                stri.out.flush();

                            lastsend = System.currentTimeMillis();
                        }
                    }

                    Thread.yield();

                } // while

            }
            catch(Exception e) {
                // If we are here, it means that we are NOT connected
                stri.Finish();
            }

            // Reached after a break or an exception; the early returns of polled mode skip this
            // and leave connected set.
            t = null;
            connected = false;
        }
    }


    //=== METHODS ====================================================================================

    public void Start( ServerTriplet tri ) {
        synchronized ( this ) {
            // A writer that is already running is stopped before the new triplet is bound.
            if ( connected ) Stop();

            stri = tri;

            try{
                // The cipher key is set on the output before anything is written.
                if ( chan.flag[ICOMchannel.FLAG_CRYPTO] )  stri.out.setCode( chan.cryptokey );

                lastsend =  System.currentTimeMillis();
                // The delta reference is cleared so that the first record on a new triplet is not
                // encoded against one from an earlier link.
                lastrec = null;

                reccnt = 0;
                connected=true;


                // Without a dedicated thread, no thread is created, and the channel has to call
                // run itself.
                if ( chan.ic.mythread ) {
                    t = new Thread(this);
                    t.start();
                }

            }
            catch(Exception e) {
                // Any failure during setup, such as in setCode, leaves the writer marked as not
                // connected.
                connected=false;
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike Start, Stop does not synchronize; it kills the thread in threaded mode, finishes the
     * triplet, and ignores any exception from either step.
     */
    public void Stop(  ) {
        if ( ! connected ) return;

        if ( chan.ic.mythread ) {
            try {  t.stop(); } catch (Exception e ) {}
        }
        t=null;

        try { stri.Finish(); } catch (Exception e ) {}
        connected=false;
    }



}
