/*
 * Runs a connection test in a browser applet unless the CHI server's Ping reply lists a T_CONT
 * capability. If the capability is absent, init opens an ExecTest progress window and starts two
 * threads. The executor asks the PHI server for 100 records and sets ris only when all of them
 * arrive. The manager animates the bar for 148 steps of 200 ms, about 29.6 seconds, and then
 * reports T_CONT=OK or KO to CHI without waiting for the executor. It then sets lb.g.testatus and
 * closes the window two seconds later.
 */
package cost.lambda;

import cost.util.ChameleonInputStream;
import cost.util.ChameleonOutputStream;
import cost.util.Record;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

public class PrtTest
        extends Applet
        implements Runnable {

    /**
     * Written by the executor thread and read by the manager thread when it reports the result.
     */
    boolean ris = false;
    boolean fine = false;
    Button b = null;
    String title = null;
    String s = null;
    String testresults = null;
    String str = null;
    /**
     * init replaces these defaults with the page's host and the applet parameters.
     */
    String chi_host = "127.0.0.1";
    String phi_reference = "127.0.0.1:8080";
    ExecTest xtest = null;
    Thread timer = null;
    boolean secureserver = false;
    /**
     * Taken from the Ping reply and echoed back to AddTest.
     */
    String myaddress = null;
    int chi_port = 80;
    int ind = 0;
    Record rec;
    public LBase lb = new LBase(this);

    public void init() {
        if (Global.browser.equals("Netscape Communicator")) {
            System.out.println("Skip TEST for Communicator");
            lb.g.testatus = true;
            return;
        }
        setBackground(Color.blue);
        setForeground(Color.yellow);
        setLayout(null);

        chi_host = getDocumentBase().getHost().trim();

        title = getParameter("title");
        if (title == null) {
            title = "";
        }

        str = getParameter("chi_port");
        if (str != null) {
            // A leading S selects HTTPS, so S8443 means https on port 8443; a port that cannot be
            // parsed leaves 80.
            if (str.startsWith("S")) {
                secureserver = true;
                str = str.substring(1);
            }
            try {
                chi_port = Integer.parseInt(str);
            } catch (Exception e) {
            }
        }

        str = getParameter("phi_reference");
        if (str != null) {
            phi_reference = str.trim();
        }

        // Any Throwable here, including a missing security class, is ignored, so the request is
        // still tried.
        try {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        } catch (Throwable t) {
        }
        try {
            URL url = new URL("http" + (secureserver ? "s" : "") + "://" + chi_host + ":" + chi_port + "/CHI/Ping");
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            ChameleonInputStream cis = new ChameleonInputStream(conn.getInputStream());
            String capab;
            try {
                // The Ping reply is an integer that is skipped, then an address, then a
                // semicolon-separated capability list.
                cis.readInt();
                myaddress = cis.readString();
                capab = cis.readString();
            } finally {
                cis.close();
            }
            boolean found = false;
            for (StringTokenizer cap = new StringTokenizer(capab, ";"); cap.hasMoreTokens();) {
                String sss = cap.nextToken();
                // Only tokens containing = count, and only the name before it matters, so
                // A=1;T_CONT=KO still counts as found.
                int idx = sss.indexOf('=');
                if ((idx >= 0) && (sss.substring(0,idx).trim().equals("T_CONT"))) {
                    found = true;
                    break;
                }
            }
            if (found) {
                lb.g.testatus = true;
            } else {
                ris = false;
                xtest = new ExecTest(this, title, 340, 130, new Color(215, 215, 215));
                timer = new Thread(this, "PrtTest Manager");
                timer.start();
                xtest.t = new Thread(xtest, "PrtTest Executor");
                xtest.t.start();
            }
        } catch (Exception e) {
            // If the ping fails, no test starts and init does not set testatus.
            e.printStackTrace();
        }


    }

    public void run() {
        try {
            // This loop only paces the bar, so the result sent is whatever ris holds after the 148
            // steps.
            while (xtest.fillev < 148) {
                xtest.fillev++;
                xtest.repaint();
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        try {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        } catch (Throwable t) {
        }
        try {
            URL url = new URL("http" + (secureserver ? "s" : "") + "://" + chi_host + ":" + chi_port + "/CHI/AddTest");
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            ChameleonOutputStream cos = new ChameleonOutputStream(conn.getOutputStream());
            cos.writeString(myaddress);
            // ris is false unless the executor read all 100 records in time.
            cos.writeString("T_CONT=" + (ris ? "OK" : "KO"));
            cos.close();
            // Opening the input stream completes the HTTP exchange; the reply content is not read.
            ChameleonInputStream cis = new ChameleonInputStream(conn.getInputStream());
            cis.close();
         } catch (Exception e) {
        }
        // Set even when the report fails.
        lb.g.testatus = true;
        try {
            Thread.sleep(2000);
            xtest.setVisible(false);
            xtest.dispose();
        } catch (Exception e) {
        }
    }

    static class ExecTest
            extends Frame
            implements Runnable {

        public Thread t = null;
        public int numrec = 0;
        /**
         * Incremented by the manager thread and read by paint for the bar width.
         */
        public int fillev = 0;

        private final PrtTest
                applet;

        public ExecTest(PrtTest xapplet, String ispttl, int w, int h, Color c) {
            applet = xapplet;
            setBackground(c);
            setForeground(Color.black);
            setTitle(ispttl);
            setResizable(false);
            Dimension res = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation(res.width / 3, res.height / 3);
            setSize(w, h);
            setVisible(true);
            setFont(new Font("Times New Roman", Font.BOLD, 14));
        }

        public void run() {
            int i = 0;
            try {
                PrivilegeManager.enablePrivilege("UniversalConnect");
            } catch (Throwable t) {
            }
            try {
                URL url = new URL("http://" + applet.phi_reference + "/PHI");
                URLConnection conn = url.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                ChameleonOutputStream cos = new ChameleonOutputStream(conn.getOutputStream());
                // The request to PHI is a single integer.
                cos.writeInt(1);
                cos.close();
                ChameleonInputStream cis = new ChameleonInputStream(conn.getInputStream());
                try {
                    for (i = 0; i < 100; i++) {
                        // Each record overwrites applet.rec. An exception before the hundredth
                        // record leaves ris false, and run goes on to the end message.
                        applet.rec = new Record(cis.dis);
                    }
                    applet.ris = true;
                } finally {
                    cis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("FINE TEST");
            applet.fine = true;
        }

        public void paint(Graphics g) {
            g.drawString("Analisi della comunicazione", 20, 50);
            g.setColor(new Color(192, 192, 192));
            g.draw3DRect(20, 70, 300, 16, false);
            g.draw3DRect(21, 71, 298, 14, false);
            g.setColor(new Color(0, 0, 150));
            // Two pixels per step: at fillev 148 the bar is 296 pixels wide and fills the inner
            // frame, which spans x 21 to 319.
            g.fill3DRect(22, 72, fillev << 1, 13, false);
        }

    }

}
