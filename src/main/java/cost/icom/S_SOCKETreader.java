package cost.icom;

import cost.util.ChameleonInputStream;
import cost.util.Record;

import java.net.Socket;

/**
 * Server socket reader. It turns incoming bytes into records and queues them on the channel.
 */
public class S_SOCKETreader extends ICOMrun implements Runnable  {

    S_SOCKETchannel chan=null;
    Socket s;
    ChameleonInputStream c_in;

    Record rec;


    //=== CONSTRUCTOR ================================================================================

    public S_SOCKETreader( S_SOCKETchannel in_chan ) {
        super(in_chan);
        chan=in_chan;
    }



    //=== THREAD =====================================================================================

      public void run() {
        try {
            while ( true ) {

                // In threaded mode the read blocks, so end of stream ends the loop. In polled mode
                // records are read only while bytes are available, and an empty stream returns at once.
                if ( chan.ic.mythread || c_in.available() > 0 ) {

                    if ( chan.asciimode ) {
                        // ASCII mode parses from the stream itself, and binary mode from its data
                        // stream.
                        rec = new Record(c_in);
                    }
                    else {
                        rec = new Record(c_in.dis);
                    }
System.out.println("SEQ:"+rec.seqno+" -> "+rec);
                    // Every record, META#KILL included, is queued before its tag is checked.
                    chan.PutRecord(rec);

                    if ( rec.tagName.startsWith("META#") ) {
                        if ( rec.tagName.equals("META#KILL") ) {
                        	// KILL stops the writer, queues a CLIENT OUT status and ends reading.
                        	chan.Req2Die();
                            break;
                        }
                    }

                }
                else return;

                Thread.yield();
            } // while
        }
        catch( Exception err ) {
            err.printStackTrace();
            try { s.close(); } catch (Exception e ) {}
        }

        // Reached on KILL or on any read error, which is printed and closes the socket.
        t = null;
        connected = false;
    }


    //=== METHODS ====================================================================================

    public void Start( Socket in_s, ChameleonInputStream in_c_in ) {
        if ( connected ) Stop();

        s = in_s;
        c_in = in_c_in;
        try{
            // The key is set before connected is raised, so a failure leaves the reader
            // disconnected.
            if ( chan.flag[ICOMchannel.FLAG_CRYPTO] ) c_in.setCode( chan.cryptokey );

            connected=true;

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


    public void Stop(  ) {
        if ( ! connected ) return;

        if ( chan.ic.mythread ) {
            try {  t.stop(); } catch (Exception e ) {}
        }
        t=null;

        // S_SOCKETchannel.Reset passes this same socket to the writer, so closing it ends both
        // directions.
        try { s.close(); } catch (Exception e ) {}
        connected=false;
    }


}
