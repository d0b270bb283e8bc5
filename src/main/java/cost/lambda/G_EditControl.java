/*
 * Pops up a grid of value buttons for an LTextField and writes the pressed label into the field.
 * Display parses options as a comma list of values, optionally followed by ";" and a column count.
 * It expands numeric ranges and lays the buttons out row by row, showing the current value in red.
 * As in the camera editor, one instance lives in eci and a watcher thread disposes it after a 10 s
 * timeout. Pressing a button zeroes the timeout, so the window closes on the next poll.
 */
package cost.lambda;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

/** Control editor.
 */
public class G_EditControl extends Window implements Runnable, ActionListener {

        static final int BUTT_W = 70;
        static final int BUTT_H = 50;

        static G_EditControl eci = null;
        static Font font = new Font("Dialog", Font.PLAIN, 22);
        static Color bcol = new Color(192,192,192);
        static Color gcol = new Color(192,255,192);
        static Color rcol = new Color(255,192,192);
        static Color fcol = new Color(0,0,0);
        LTextField ltf = null;
        long timeout = 0;

static void Display(LTextField ltf,int x,int y,String options) throws Throwable {

        if (eci != null) Dispose();

        eci = new G_EditControl(ltf);
        eci.setLayout(null);

        // options needs at least one token or nextToken throws out of Display; a missing or
        // unparsable column count leaves 1.
        StringTokenizer st = new StringTokenizer(options,";");
        String tkn = st.nextToken();
    int cols = 1;
    if (st.hasMoreTokens()) {
        try {
            cols = Integer.parseInt(st.nextToken());
        }
        catch (Exception e) {
        }
    }
    Vector v = new Vector();
        st = new StringTokenizer(tkn,",");
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken());
        }

        // expand "a..b" ranges, zero-padded to the width of a
        for (int i=v.size()-1;i>=0;i--) {
            // Walks backwards so the elements inserted at i never shift entries still to be
            // visited.
            String pa = (String)v.elementAt(i);
            int p = pa.indexOf("..");
            if (p>0) {
                v.removeElementAt(i);
            try {
                int p1 = Integer.parseInt(pa.substring(0,p));
                int p2 = Integer.parseInt(pa.substring(p+2));
                // Inserting from p2 down to p1 at the same index leaves them ascending, e.g.
                // "08..11" becomes 08, 09, 10, 11, padded to width p, the length of the text
                // before ".."; an unparsable range is dropped with nothing inserted.
                for (int j=p2;j>=p1;j--) {
                    String pal = Integer.toString(j);
                    while (pal.length()<p) pal = "0"+pal;
                    v.insertElementAt(pal,i);
                }
            } catch (Exception e) {
            }
            }
        }

    eci.setLocation(x,y);
        eci.setFont(font);
        eci.setForeground(fcol);
        eci.setBackground(bcol);
        // The row count rounds up, so 5 values in 2 columns give a 140 x 150 px window.
        eci.setSize(cols*BUTT_W,((v.size()+(cols-1))/cols)*BUTT_H);

    int posx=0,posy=0,nowi=0;

        for (int i=0;i<v.size();i++) {
            Button button = new Button((String)v.elementAt(i));
        // Marks the button whose label equals the field's current text.
        if (ltf.text.equals(v.elementAt(i))) button.setBackground(rcol);
        else button.setBackground(gcol);
        button.setBounds(posx,posy,BUTT_W,BUTT_H);
        button.addActionListener(eci);
            eci.add(button);
        posx += BUTT_W;
        nowi++;
        // Wraps to a new row after cols buttons.
        if (nowi>=cols) {
            nowi=0;
            posx=0;
            posy += BUTT_H;
        }
        }

        eci.show();
        (new Thread(eci)).start();
}

    G_EditControl(LTextField ltf) {
        super(ltf.lw.lb.lframe);
        timeout = System.currentTimeMillis()+10000;
        this.ltf = ltf;
    }

    public void run() {
        while (eci != null) {
            try {
                Thread.sleep(100);
                if (eci.timeout < System.currentTimeMillis()) {
                    Dispose();
		    break;
		}
            }
            catch (Exception e) {
            }
        }
    }

static void Dispose() {
        try {
            synchronized (eci) {
                if (eci == null) return;
                eci.dispose();
                eci.ltf.txf.setEnabled(eci.ltf.lw.enable);
                eci = null;
            }
        } catch (Exception e) {
        }
}

public void actionPerformed(ActionEvent ae) {
        try {
            // The action command defaults to the button's label, so the chosen value is copied
            // verbatim.
            ltf.text = ae.getActionCommand();
            ltf.txf.setText(ltf.text);
        } catch (Exception e) {}
        timeout=0;
    }
}
