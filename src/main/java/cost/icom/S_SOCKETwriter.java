/*
 * Drains the channel's queued records onto a socket's ChameleonOutputStream, using the stream
 * itself in ASCII mode and its dos data stream in binary mode, and flushing after every record.
 * When the queue stays empty past alivedelay, a META#ALIVE record carrying chan.in_seqnok keeps
 * the link open. Start binds the socket and stream, applies the cipher key, resets the delta
 * reference, and starts a thread in threaded mode. In polled mode the caller invokes run, which
 * stops as soon as it is idle before an alive is due.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.Record;

import java.net.Socket;

public class S_SOCKETwriter extends ICOMrun implements Runnable  {

    S_SOCKETchannel chan=null;
    Socket s;

    ChameleonOutputStream c_out;

    Record     rec;
    /**
     * Milliseconds of the last write, used with chan.alivedelay to time keepalives.
     */
    long       lastsend;


    //=== CONSTRUCTOR ================================================================================

    public S_SOCKETwriter( S_SOCKETchannel in_chan ) {
        super(in_chan);
        chan=in_chan;
        lastsend=0;
    }


    //=== THREAD =====================================================================================

    public void run() {
        try {
            while ( true ) {

                rec = chan.GetRecord();

                boolean isEmpty =  ( rec == null );

                if ( isEmpty ) {
                    // If there is no record and multithreaded ...
                    if ( chan.ic.mythread ) {
                        // A dedicated thread waits 50 ms on an empty queue so that it does not
                        // spin; polled mode does not wait.
                        Thread.sleep(50);
                    }

                    // With alivedelay at 3000 and lastsend at 20000, an alive is sent once the
                    // clock passes 23000, and the timer restarts; before that, polled mode leaves
                    // the loop.
                    if ( System.currentTimeMillis() > lastsend+chan.alivedelay ) {
                        rec=new Record(1);
                        rec.tagName="META#ALIVE"; rec.seqno=-1;
                        rec.fieldValues[0]=Integer.toString(chan.in_seqnok);
                        if ( chan.asciimode ) {
                            rec.Send(c_out);
                        }
                        else {
                            rec.Send(c_out.dos);
                        }
                        c_out.flush();

                        lastsend = System.currentTimeMillis();
                    }
                    else if ( ! chan.ic.mythread )
                        break;
                }
                else {

                    // Meta records with a negative seqno are written whole, without trace logging,
                    // delta encoding or counting.
                    if ( rec.seqno < 0 ) {
                        if ( chan.asciimode ) {
                            rec.Send(c_out);
                        }
                        else {
                            rec.Send(c_out.dos);
                        }
                    }
                    else {
                        if ( (rec.flags & Record.FL_TRACE) == Record.FL_TRACE )
                            chan.ic.user.IComLog(true,"RECORD TRACE: Server SOCKET writer "+
                                (chan.asciimode?"ASCII":"BINARY")+" mode sending "+rec);

                        // Send with lastrec returns true when it wrote a delta, which is tallied
                        // in deltacnt.
                        if ( chan.asciimode ) {
                            if ( rec.Send(c_out,lastrec))
                                chan.ic.deltacnt++;
                        }
                        else {
                            if ( rec.Send(c_out.dos, lastrec) )
                                chan.ic.deltacnt++;
                        }

                        chan.ic.normacnt++;
                        // Only under delta compression is the record kept as the base for the next
                        // delta.
                        if ( chan.cprtype ==  InterCOM.ICOM_COMP_DELTA ) rec2last(rec);
                    }

                    // Every record is flushed at once, whether it is data or meta.
                    c_out.flush();
                    lastsend = System.currentTimeMillis();
                }

                Thread.yield();

            }
        }
        catch( Exception se ) {
            // If we are here, it means that we are NOT connected
            se.printStackTrace();
            // Only this error path clears the thread and the connected flag; the polled break
            // leaves connected true.
            t = null;
            connected = false;
        }

    }


    //=== METHODS ====================================================================================

    public void Start( Socket in_s, ChameleonOutputStream in_c_out) {
        if ( connected ) Stop();

        s = in_s;
        c_out = in_c_out;
        try{
            // The cipher key is set before the first write.
            if ( chan.flag[ICOMchannel.FLAG_CRYPTO] ) c_out.setCode( chan.cryptokey );

            lastsend = System.currentTimeMillis();
            // Clearing the delta base keeps the first record on a new socket from being encoded
            // against an earlier connection.
            lastrec = null;
            connected = true;

            if ( chan.ic.mythread ) {
                t = new Thread(this);
                t.start();
            }
        }
        catch(Exception e) {
            connected=false;
            e.printStackTrace();
        }
    }


    /**
     * Kills the thread in threaded mode, closes the socket and ignores any errors; it does nothing
     * if the writer is not connected.
     */
    public void Stop() {
        if ( ! connected ) return;

        if ( chan.ic.mythread ) {
            try {  t.stop(); } catch (Exception e ) {}
        }
        t=null;

        try { s.close(); } catch (Exception e ) {}
        connected=false;
    }



}
