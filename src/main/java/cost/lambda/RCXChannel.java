/*
 * Keeps a socket link to an RCX server on behalf of the shared Global state g. Start takes host,
 * port and credentials from the reference, launches the reader thread and waits for login. The
 * reader connects, sends a handshake, reads the server's version reply and logs in. It then
 * dispatches incoming records: accept replies, tables and file replies are handled here, and other
 * records go to g.Notify. Other threads write through Send, SendAuth and GetFile; any failed read
 * or write closes the socket, and the reader then reconnects.
 */
package cost.lambda;

import cost.util.Key;
import cost.util.Record;
import cost.util.XMath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RCXChannel implements Runnable {

    Global g = null;
    Thread reader = null;
    String refurl = null;
    URL url = null;
    Socket sock = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    byte[] minibuff = new byte[64];
    int clearing;
	/**
	 * 0 while connecting or logging in, 1 once the server has accepted the login; Start and
	 * GetFile test it.
	 */
	int fase;
    /**
     * Every distinct subscription ever sent; each accept replays them all, so a reconnect restores
     * them.
     */
    Vector sessubs = new Vector();
    /**
     * Passed to g.Notify with 1 after an accept and 2 after a read failure.
     */
    Record health = new Record(1,"META#HEALTH");
    int useraccept = 0;
    String origuser = "";
    String origpass = "";
	String lastuser = "";
	String lastpass = "";
    /**
     * Pending file requests keyed by file id; the reader fills in and removes an entry when its
     * reply arrives.
     */
    Hashtable fileh = new Hashtable();
    public int rcxmajor = 1;
    public int rcxminor = 0;
    public boolean rcxmetafile = false;

    boolean still;

    public RCXChannel(Global g) {
        this.g = g;
    }

    public void Start(String refurl) {
		fase = 0;
        this.refurl = refurl;

        try {
            // Only the URL's host, port and user info are used.
            url = new URL("ftp:" + this.refurl);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        still = true;

		String userinfo = url.getUserInfo();
		if (userinfo == null) {
			userinfo = "";
		}
		// Splits at the first colon, so u:a:b gives user u and password a:b; without a colon the
		// password is empty.
		int xp = userinfo.indexOf(':');
		if (xp >= 0) {
			origuser = lastuser = userinfo.substring(0,xp);
			origpass = lastpass = userinfo.substring(xp+1);
		} else {
			origuser = lastuser = userinfo;
			origpass = lastpass = "";
		}

        reader = new Thread(this);
        reader.start();
    	// Returns as soon as the login is accepted, or after ten seconds of 100 ms polls; both
    	// cases end the same way.
    	try {
    	long xtime = System.currentTimeMillis();
    	while (System.currentTimeMillis() - xtime < 10000L) {
    		if (fase >= 1) {
    			return;
    		}
    		Thread.sleep(100);
    	}
    	} catch (Exception e) {
    	}
    }

    public void Stop() {
        // Closing the socket makes a blocked read fail, and the reader loop then sees still as
        // false and ends.
        still = false;
        cleansock();
    }


    public synchronized void Send(Record row) {
        // Subscriptions are recorded even when no socket is open, so they go out after the next
        // accept.
        if (row.tagName.equals("META#SUBSCRIBE") && !sessubs.contains(row.fieldValues[0])) {
            sessubs.addElement(row.fieldValues[0]);
        }
        try {
            // With no socket the record is dropped; a write failure closes the socket so the
            // reader reconnects.
            if (sock != null) {
                row.Send2(dos);
                dos.flush();
            }
        } catch (Exception e) {
            cleansock();
        }
    }

	public void SendAuth(String xui, String xpass) {
		lastuser = xui;
		lastpass = xpass;
		SendAuth();
	}

	public void SendAuth() {
        useraccept = 0;
        Record au = new Record(3, "META#AUTH");
        au.fieldValues[0] = lastuser;
        au.fieldValues[1] = lastpass;
        au.fieldValues[2] = "LAMBDA";
        Send(au);
	}

	byte[] GetFile(String idfile) {
		try {
			Record xfile = new Record(2, "META#GETFILE");
			xfile.fieldValues[0] = idfile;
			xfile.fieldValues[1] = "WEB";
			xfile.buffer = null;
			// Registered before sending so the reader can find the request even if the reply comes
			// back at once.
			fileh.put(idfile, xfile);
			Send(xfile);
            synchronized (xfile) {
				// The reader takes the request out of fileh when its reply comes, even one with no
				// buffer, so a reply that came before this point is not waited for.
				if (fileh.get(idfile) == xfile && sock != null && fase == 1) {
					xfile.wait();
				}
            }
			// When cleansock wakes this thread after a dropped connection, the buffer is still
			// null and null is returned.
			fileh.remove(idfile);
			return xfile.buffer;
		} catch (Exception e) {
			return null;
		}
	}

	public void run() {
		int i;
        int errnum = 0;
        while (still) {
            if (sock == null) {
                try {
                    fase = 0;
                    sock = new Socket(url.getHost(), url.getPort());
                    dis = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                    dos = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                    i = 0;
					if (g.postcode == null) {
						minibuff[i++] = XMath.toByte(1);
						minibuff[i++] = XMath.toByte(3);
						minibuff[i++] = XMath.toByte(0);
						minibuff[i++] = XMath.toByte(82); // R
						minibuff[i++] = XMath.toByte(67); // C
						minibuff[i++] = XMath.toByte(88); // X
					} else {
						// The posting form has 19 fixed bytes around the post code, so a
						// 10-character code needs 29 bytes; the 64-byte buffer is replaced only
						// for codes longer than 45 characters.
						if (g.postcode.length() + 19 > minibuff.length) {
							minibuff = new byte[g.postcode.length() + 19];
						}
						minibuff[i++] = XMath.toByte(4);
						minibuff[i++] = XMath.toByte(4);
						minibuff[i++] = XMath.toByte(0);
						minibuff[i++] = XMath.toByte(80);
						minibuff[i++] = XMath.toByte(79);
						minibuff[i++] = XMath.toByte(83);
						minibuff[i++] = XMath.toByte(84);
						minibuff[i++] = XMath.toByte(3);
						minibuff[i++] = XMath.toByte(0);
						minibuff[i++] = XMath.toByte(71);
						minibuff[i++] = XMath.toByte(69);
						minibuff[i++] = XMath.toByte(84);
						minibuff[i++] = XMath.toByte(g.postcode.length());
						minibuff[i++] = XMath.toByte(0);
						for (int k=0;k<g.postcode.length();k++) {
							minibuff[i++] = XMath.toByte(g.postcode.charAt(k));
						}
						minibuff[i++] = XMath.toByte(3);
						minibuff[i++] = XMath.toByte(0);
						minibuff[i++] = XMath.toByte(82); // R
						minibuff[i++] = XMath.toByte(67); // C
						minibuff[i++] = XMath.toByte(88); // X
					}
                    dos.write(minibuff, 0, i);
                    dos.flush();
					// The reply length is two bytes, low byte first: lo 10 and hi 1 give 266
					// bytes, which needs a new buffer.
					int lo = dis.readUnsignedByte();
					int hi = dis.readUnsignedByte();
					i = lo | (hi << 8);
					byte[] rcxbuff = (i <= minibuff.length) ? minibuff : new byte[i];
					dis.readFully(rcxbuff,0,i);
					String rcxconn = new String(rcxbuff,0,i);
					if (rcxconn.startsWith("OK: RCX ")) {
						String rcxver = rcxconn.substring(8);
						int dpos = rcxver.indexOf('.');
						// The version needs a digit before the dot; numbers that cannot be parsed
						// fall back to 1.0.
						if (dpos > 0) {
							try {
								rcxmajor = Integer.parseInt(rcxver.substring(0,dpos));
								rcxminor = Integer.parseInt(rcxver.substring(dpos+1));
							} catch (Exception e) {
								rcxmajor = 1;
								rcxminor = 0;
							}
							// Major and minor are packed into one number and compared with 1.1:
							// 1.1 gives 257 and passes, while 1.0 gives 256 and fails. Either
							// branch acts only when chi_host is blank.
							if (((rcxmajor << 8) | rcxminor) >= (1 << 8) + 1) { // se metafile
								if (g.chi_host.trim().length() == 0) {
									rcxmetafile = true;
								}
							} else {
								if (g.chi_host.trim().length() == 0) {
									g.chi_host = g.rcx_host;
								}
							}
						}
					}
					// Login follows every connect, using the last credentials set by SendAuth.
					SendAuth();
                    errnum = 0;
                } catch (Exception e) {
					e.printStackTrace();
                    cleansock();
                    errnum++;
                    // Four failed connects in a row end the program; a successful connect resets
                    // the count.
                    if (errnum > 3) {
                        System.exit(0);
                    }
                }
            }
            try {
                if (sock == null) {
                    Thread.sleep(3000);
                    continue;
                }
                Record row = Record.Recv2(dis);
                if (row.tagName.equals("META#ACCEPT")) {
                    clearing = Integer.parseInt(row.fieldValues[0]);
                    // A positive clearing means the login was accepted. The session key is built
                    // from the reply's fields, and a fifth field that cannot be parsed gives
                    // showTime 0.
                    if (clearing > 0) {
						g.key = new Key();
						g.key.userName = row.fieldValues[1];
						g.key.gateName = "RCX";
						g.key.address = sock.getInetAddress().getHostAddress();
						g.key.duration = 0;
						g.key.endTime = 0;
						g.key.nowTime = 0;
						try {
							g.key.showTime = Long.parseLong(row.fieldValues[4]);
						} catch (Exception e) {
							g.key.showTime = 0;
						}
						g.key.key = 0;
						g.key.clearing = clearing;
						g.key.area = 0xffff;
                        g.connlti.setValueRowCol(1, 0, (g.abc == null) ? "connected" : g.abc[3]);
						g.connlti.setValueRowCol(2, 0, lastuser);
						g.connlti.setValueRowCol(3, 0, lastpass);
						g.connlti.setValueRowCol(5, 0, g.key.gateName);
						g.connlti.setValueRowCol(6, 0, Integer.toString(g.key.clearing));
						g.connlti.setValueRowCol(7, 0, Long.toString(g.key.area));
						useraccept = 1;
						fase = 1;
						health.fieldValues[0] = "1";
						g.Notify(0, 0, health);
						Record subs = new Record(1, "META#SUBSCRIBE");
						for (i = 0; i < sessubs.size(); i++) {
							subs.fieldValues[0] = (String) sessubs.elementAt(i);
							Send(subs);
						}
                    } else {
                        useraccept = Integer.parseInt(row.fieldValues[2]) + 1;
                    }
                } else {
					// Tables and file replies are taken here only after an accept; before it they
					// go to g.Notify like any other record. A later table replaces an earlier one
					// with the same name.
					if (fase == 1 && row.tagName.equals("META#TABLE")) {
						g.rcxtables.put(row.fieldValues[0], row);
					} else {
						if (fase == 1 && row.tagName.equals("META#FILE")) {
							Record xf = (Record) fileh.get(row.fieldValues[0]);
							// A reply with no pending request is dropped.
							if (xf != null) {
								synchronized (xf) {
									xf.buffer = row.buffer;
									fileh.remove(row.fieldValues[0]);
									xf.notify();
								}
							}
						} else {
							g.Notify(0, 0, row);
						}
					}
                }
            } catch (Exception e) {
				e.printStackTrace();
                // A read failure reports health 2 and closes the socket, so the loop reconnects.
                health.fieldValues[0] = "2";
                g.Notify(0, 0, health);
                cleansock();
            }
        }
	}

    private void cleansock() {
        try {
            // Each close is tried on its own, and failures are ignored, including null streams
            // before the first connect.
            dis.close();
        } catch (Exception ex) {
        }
        try {
            dos.close();
        } catch (Exception ex) {
        }
        try {
            sock.close();
        } catch (Exception ex) {
        }
        // A null sock makes run reconnect and makes Send drop records.
        sock = null;
        // Wakes every waiting GetFile so it returns instead of waiting for a reply that will not
        // come.
        for (Enumeration en = fileh.elements(); en.hasMoreElements();) {
            Object xf = en.nextElement();
            synchronized (xf) {
                xf.notify();
            }
        }
    }

}
