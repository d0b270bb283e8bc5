/*
 * Talks to a remote server over short-lived TCP connections, one per command, using a
 * length-prefixed binary framing of string tokens. RAcommand sends the tokens and returns the
 * first string of the reply. CheckMV uses it to set mv, and the background loop in run uses it to
 * write "PE" or "--" into row 11, column 0 of g.connlti. The host and port come from the
 * constructor, where a "host:port" argument overrides the given port.
 */
package cost.lambda;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.StringTokenizer;

/** The LRAServer interface. */
public class G_LRAclient implements Runnable {

        Global g;
        int lrap;
        String peio;
        String penk;
    public int mv;
        public long mvchk = 0;
        public String rchost = "127.0.0.1";

/**
 * Reads a signed byte as 0..255, e.g. -1 becomes 255.
 */
private static int toInt(byte y) {
        int x=y;
        if (x<0) x+=256;
        return x;
}

/**
 * Keeps the low 8 bits and maps 128..255 onto -128..-1, e.g. 200 becomes -56.
 */
private static byte toByte(int y) {
        byte x;
    y &= 0xFF;
        if (y>127) x =(byte)(y-256);
        else x =(byte)y;
        return x;
}

    public G_LRAclient(Global g,String LRAc,int lrap) {
        this.g = g;
        this.mv = 0;
        this.lrap = lrap;
        this.rchost = LRAc;
        int i = this.rchost.indexOf(':');
        // "srv:2018" gives host "srv" and port 2018; if the port text does not parse, host and
        // port both stay as given.
        if (i>=0) {
            try {
                this.lrap = Integer.parseInt(this.rchost.substring(i+1));
                this.rchost = this.rchost.substring(0,i);
            } catch (Exception e) {}
        }
    // Reference strings that run matches against the server reply and the user nickname.
    byte peiob[] =
        new byte[]
            {79,75,58,32,80,79,87,69,82,69,68,73,84,32,105,115,32,79,78};
        peio = new String(peiob);
    byte penkb[] =
        new byte[]
            {80,76,65,67,69,72,79,76,68,69,82};
    penk = new String(penkb);
    // g may be null, as main passes it, so the status cell is touched only when g is present.
    if (this.g != null)
    this.g.connlti.setValueRowCol(11,0,"PE");
    }

//
//  Splits the command line on whitespace and sends the tokens
//  to the remote host; returns the first string of the reply,
//  or null on failure.
//
    public String RAcommand(String cmd) {
    String nid[];
        StringTokenizer st = new StringTokenizer (cmd);
        int nidl = st.countTokens();
        nid = new String[nidl];
        for (int i=0; i<nidl; i++) {
            nid[i] = st.nextToken();
        }
    return RAcommand(nid);
}
    /**
     * Frame layout is one byte with the token count, then for each token a two-byte little-endian
     * length and its bytes in the platform charset; "SETVIEW 0" becomes 2, 7 0 "SETVIEW", 1 0 "0",
     * 13 bytes in all.
     */
    public String RAcommand(String nid[]) {

	Socket socket = null;
	int len,inlen,outlen,nps;
	byte rbuffer[] = new byte[1024];
    String ret = null;

    try {

            try {
                // A refused connection is retried once; a second failure falls to the outer catch
                // and returns null.
                socket = new Socket(rchost, lrap);
            } catch (ConnectException e) {
                socket = new Socket(rchost, lrap);
            }
            DataInputStream inStream =
                new DataInputStream(socket.getInputStream());
            DataOutputStream outStream =
                new DataOutputStream(socket.getOutputStream());

            // Sizes the buffer for the whole request, growing it past 1024 bytes when needed.
            int need = 1;
            for (int i=0;i<nid.length;i++) {
                need += 2 + nid[i].getBytes().length;
            }
            if (need > rbuffer.length) rbuffer = new byte[need];
            // Only the low 8 bits of the token count are sent.
            rbuffer[0] = toByte(nid.length);
        nps = 1;
        for (int i=0;i<nid.length;i++) {
                byte[] nidb = nid[i].getBytes();
            len = nidb.length;
            rbuffer[nps++] = toByte(len&255);
            rbuffer[nps++] = toByte(len>>8);
            System.arraycopy(nidb,0,rbuffer,nps,len);
            nps += len;
        }
            outStream.write(rbuffer, 0, nps);
            outStream.flush();

	    // Only the first record of the reply is kept; later ones are still read so the stream is
	    // consumed up to the count or the terminator.
	    outlen = inStream.readUnsignedByte();
            // a count of 255 or more means: read until the 0xFFFF terminator
            for (int i=0;outlen>=255 || i!=outlen;i++) {
                inlen = inStream.readUnsignedByte()
                    |(inStream.readUnsignedByte()<<8);
                if (inlen==0xFFFF) break;
                if (inlen > rbuffer.length) rbuffer = new byte[inlen];
                inStream.readFully(rbuffer, 0, inlen);
                if (ret==null)
                    ret = new String(rbuffer,0,0,inlen);
            }

            outStream.close();
            inStream.close();
            socket.close();
    	return ret;
} catch (Exception e) {
    	return null;
} finally {
    if (socket != null) {
        try { socket.close(); } catch (Exception e2) {}
    }
}
}

    /**
     * Records when the check ran; a reply "OK: MV003" sets mv to 3, a reply too short or not
     * numeric after the prefix sets 1, and no reply or any other text sets 0.
     */
    public void CheckMV() {
        mvchk = System.currentTimeMillis();
        String s = RAcommand("PING");
        if (s==null || !s.startsWith("OK: MV")) {
            mv = 0;
        }
        else {
            try {
            	mv = Integer.parseInt(s.substring(6,9));
            } catch (Exception ee){
            	mv = 1;
            }
        }
    }

    public void run() {
        String nid[] = new String[1];
    long nextpoe = 0;
    nid[0] = "POWEREDIT";
    while (true) {
        try {
                // Checks once a second but contacts the server only every 30 s.
                if (nextpoe > System.currentTimeMillis()) {
                    Thread.sleep(1000);
                continue;
                }
                nextpoe = System.currentTimeMillis()+30000;
        // A nickname equal to penk shows "PE" without querying the server.
        if (g.nickname.equals(penk)) {
            g.connlti.setValueRowCol(11,0,"PE");
        }
        else {
            // A reply starting with peio shows "PE", while no reply or any other reply shows "--";
            // exceptions are swallowed so the loop keeps running.
            String s = RAcommand(nid);
            if (s==null) {
                g.connlti.setValueRowCol(11,0,"--");
        }
        else if (s.startsWith(peio))
                g.connlti.setValueRowCol(11,0,"PE");
        else
        	    g.connlti.setValueRowCol(11,0,"--");
        }
        }
        catch (Exception e) {}
    }
    }

    /**
     * Standalone loop that sends two SETVIEW commands to port 2017 on the local host without
     * pause.
     */
    public static void main(String args[]) {
    G_LRAclient lraclient = new G_LRAclient(null,"127.0.0.1",2017);
    while (true) {
          lraclient.RAcommand("SETVIEW 0");
          lraclient.RAcommand("SETVIEW 1");
    }
    }

}
