/*
 * Carries records over a server socket through a paired S_SOCKETreader and S_SOCKETwriter that
 * share this channel's queue and settings. SpecInit picks ASCII or binary encoding and creates
 * both halves. Reset starts each half on the proxy streams it is given, and Poll4Write drives both
 * when no threads are used.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.Record;
import cost.util.ServerChameleonInputStream;
import cost.util.ServerTriplet;

public class S_SOCKETchannel extends ICOMchannel    {

    /**
     * Selects the text encoding of Record instead of the binary data stream, for both the reader
     * and the writer.
     */
    public boolean asciimode = false;

    S_SOCKETreader   reader=null;
    S_SOCKETwriter   writer=null;


    //=== CONSTRUCTOR ================================================================================

    public S_SOCKETchannel() {
        type = InterCOM.ICOM_CHN_SOCKET;
    }



    //=== ICOMLISTENER METHODS =======================================================================

    public void SpecInit(String args ) throws InterCOMException     {

        // Only the first character is checked: "ascii" selects ASCII, "b…" selects binary, an
        // empty string keeps binary, and any other character throws.
        if ( args.length() > 0 ) {
            if ( args.charAt(0)=='a' ) asciimode = true;
            else if ( args.charAt(0)=='b' ) asciimode = false;
            else throw new InterCOMException("Bad args: "+args);
        }


        reader = new S_SOCKETreader(this);
        writer = new S_SOCKETwriter(this);

    }


    public void SpecClose() throws Throwable    {
        writer.Stop();
        reader.Stop();
    }


    public void Reset(ServerTriplet server, ServerChameleonInputStream iproxy, ChameleonOutputStream oproxy ) {
        lastrecv = System.currentTimeMillis();
        // A null proxy leaves that half untouched, so one direction can be restarted on its own.
        if ( iproxy != null ) reader.Start( server.s, iproxy);
        if ( oproxy != null ) writer.Start( server.s, oproxy);
    }



    //=== METHODS ====================================================================================

    public void Req2Die() {
        // The writer is stopped first, and then a META#STATUS CLIENT OUT record with seqno -2 is
        // queued into this channel.
        writer.Stop();

        Record rec = new Record(2);
        rec.tagName="META#STATUS";
        rec.seqno=-2;
        rec.fieldValues[0]="CLIENT";
        rec.fieldValues[1]="OUT";
        PutRecord(rec);
    }

    public void UpdateHealth() {
        // The channel counts as healthy only while both halves are connected.
        connstatus = ( reader.connected && writer.connected );
    }

    public boolean WriteReady() {
        if ( writer != null ) return writer.connected;
        return false;
    }

    public void  Poll4Write() {
        // Polled mode runs the writer first and then the reader; each returns once it has nothing
        // left to do.
        writer.run();
        reader.run();
    }

}
