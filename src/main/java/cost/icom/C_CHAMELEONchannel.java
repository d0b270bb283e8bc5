/*
 * Client side of a CHAMELEON channel. SpecInit parses the mode argument, then builds and starts a
 * reader thread and a writer thread that carry the traffic over repeated URL connections.
 * SpecClose stops the reader first, then the writer, and UpdateHealth reports connected only while
 * both threads are.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.ServerChameleonInputStream;
import cost.util.ServerTriplet;

/**
 *  Del traffico bidirezionale vero e richiesto dopo la stipulazione
 *  dei flags di INTERCOM.
 */
public class C_CHAMELEONchannel extends ICOMchannel {
    public boolean blockmode = false;
    public int recinblock = 100;
    C_CHAMELEONreader reader = null;
    C_CHAMELEONwriter writer = null;

    public C_CHAMELEONchannel() {
        type = InterCOM.ICOM_CHN_CHAMELEON;
    }
	
    /** Accetta come arg:
        <BR><OL>
        <LI>(b|c)[recinblock]</LI>
        </OL>
    */
    public void SpecInit(String arg) throws InterCOMException {
        // Checked before the argument is parsed, so without InterCOM's own threads nothing is
        // started.
        if (!ic.mythread)
            throw new InterCOMException("Clientside user threads not " +
                                        "supported yet");

        // Argument examples: "b50" gives block mode with 50 records per block, "bx" or plain "b"
        // keeps 100, and "c" gives continuous mode; an empty or null argument, or any other first
        // letter, ends in InterCOMException.
        try {
            if (arg.charAt(0) == 'b') {
                blockmode = true; //  cio' che viene aggregato un blocco
                //  magari non e' puntuale
                if (arg.length() > 1) {
                    try {
                        recinblock = Integer.parseInt(arg.substring(1));
                    } catch (Exception E) {
                        recinblock = 100;
                    }
                }
            } else if (arg.charAt(0) == 'c') {
                blockmode = false;
            } else
                throw new InterCOMException("Bad args: " + arg);
        } catch (Exception E) {
            throw new InterCOMException("Bad args: " + arg);
        }

        reader = new C_CHAMELEONreader(this);
        writer = new C_CHAMELEONwriter(this);
        reader.Start();
        writer.Start();
    }

    public void SpecClose() throws Throwable {
        // The writer's Stop waits up to ten seconds (100 sleeps of 100 ms) for its loop to send
        // META#KILL before forcing its thread down.
        reader.Stop();
        writer.Stop();
    }

    public void UpdateHealth() {
        // The reader clears its flag when it gives up after repeated failures, and the writer
        // clears its flag when its loop ends.
        connstatus = reader.connected && writer.connected;
    }

    public boolean WriteReady() {
        return false;
    }

    public void Poll4Write() {
    }

    public void Reset(ServerTriplet st, ServerChameleonInputStream rdis,
                      ChameleonOutputStream wrdos) {
    }
}
