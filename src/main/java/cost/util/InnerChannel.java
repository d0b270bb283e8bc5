/*
 * Runnable that starts its own thread as soon as it is built. Given a target string, that thread
 * tries to open a socket and sets status to ST_CONNEC on success. Given an existing socket, it
 * only stores it.
 */
package cost.util;

import java.net.Socket;

public class InnerChannel implements Runnable {

    public static int ST_UNCONN = 0;
    public static int ST_CONNEC = 1;

    Socket s = null;
    String target = null;
    long uninumber = 0;

    public String sourname = null;
    public String targname = null;

    public int status = ST_UNCONN;

    public InnerChannel(String sn, long nx, String trg) {
        sourname = sn;
        uninumber = nx;
        target = trg;
        new Thread(this).start();
    }

    public InnerChannel(String sn, long nx, Socket ss) {
        sourname = sn;
        uninumber = nx;
        s = ss;
        new Thread(this).start();
    }

    public void run() {
        String targ;
        int pos;
        // Used when the target has no ':' or its port fails to parse; "host:3000" connects to port
        // 3000.
        int port = 2011;

        // An instance built from a socket has a null target, so this block does nothing for it and
        // status stays ST_UNCONN.
        if(status == ST_UNCONN) {
            if(target != null) {
                targ = target;
                // target may be given as host:port
                pos = targ.indexOf(':');
                if(pos >= 0) {
                    try {
                        port = Integer.parseInt(targ.substring(pos + 1));
                    } catch(Exception e) { }
                    targ = targ.substring(0, pos);
                }
                try {
                    s = new Socket(targ, port);
                    status = ST_CONNEC;
                } catch(Exception e) {
                    s = null;
                    status = ST_UNCONN;
                }
            }
        }

        if(status == ST_CONNEC) {

        }

    }
}
