/*
 * Pops up a small editor for a camera specification held in an LTextField as an ID followed by
 * $-prefixed options. Display keeps a single instance in eci, disposing any previous one first. It
 * fills the controls from ltf.text and starts a thread running run, which disposes the window once
 * timeout passes. Pressing OK rebuilds ltf.text from the controls and sets timeout to 0, so the
 * watcher closes the editor within about 100 ms. Dispose then re-enables the field according to
 * ltf.lw.enable.
 */
package cost.lambda;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Camera editor.
 */
public class G_EditCamera extends Window implements Runnable, ActionListener {

        /**
         * The only open editor, shared by Display, run and Dispose; null means none is showing.
         */
        static G_EditCamera eci = null;
        static Font font = new Font("Dialog", Font.PLAIN, 12);
        static Color bcol = new Color(192,192,192);
        static Color gcol = new Color(192,255,192);
        static Color rcol = new Color(255,192,192);
        LTextField ltf = null;
        /**
         * Absolute time in ms after which run disposes the editor; construction sets it 60 s
         * ahead.
         */
        long timeout = 0;

        TextField idcam;
        Checkbox hasauto;
        Checkbox haspres;
        TextField preset;
        Checkbox hassnap;
        TextField snapshot;

static void Display(LTextField ltf,int x,int y,String options) throws Throwable {

        if (eci != null) Dispose();

        eci = new G_EditCamera(ltf);
        eci.setLayout(null);
    eci.setLocation(x,y);
        eci.setFont(font);
        eci.setBackground(bcol);
        eci.setSize(180,240);

        Label label1 = new Label("ID telecamera:");
        label1.setBounds(6,9,80,16);
        eci.add(label1);

        eci.idcam = new TextField("");
        eci.idcam.setBounds(92,8,72,18);
        eci.add(eci.idcam);
    
        eci.hasauto = new Checkbox("Popup su allarme");
        eci.hasauto.setBounds(8,32,120,18);
        eci.add(eci.hasauto);
    
        eci.haspres = new Checkbox("Preset:");
        eci.haspres.setBounds(8,56,60,18);
        eci.add(eci.haspres);

        eci.preset = new TextField("");
        eci.preset.setBounds(72,56,40,18);
        eci.add(eci.preset);
    
        eci.hassnap = new Checkbox("Snapshot:");
        eci.hassnap.setBounds(8,80,76,18);
        eci.add(eci.hassnap);

        eci.snapshot = new TextField("");
        eci.snapshot.setBounds(88,80,40,18);
        eci.add(eci.snapshot);

        Label label2 = new Label("(sec.)");
        label2.setBounds(132,81,40,16);
        eci.add(label2);

        // Parses ltf.text, e.g. "12$AL!3$P05$SN10" gives ID "12", popup on, preset "05" and
        // snapshot "10"; preset and snapshot are the two characters after their markers, and fewer
        // than two makes substring throw out of Display.
        int p = ltf.text.indexOf('$');
        if (p>=0)
            eci.idcam.setText(ltf.text.substring(0,p));
        else
            eci.idcam.setText(ltf.text);
        if (ltf.text.indexOf("$A")>=0)
            eci.hasauto.setState(true);
        else
            eci.hasauto.setState(false);
        p = ltf.text.indexOf("$P");
        if (p>=0) {
            eci.haspres.setState(true);
            eci.preset.setText(ltf.text.substring(p+2,p+4));
        } else {
            eci.haspres.setState(false);
            eci.preset.setText("");
        }
        p = ltf.text.indexOf("$SN");
        if (p>=0) {
            eci.hassnap.setState(true);
            eci.snapshot.setText(ltf.text.substring(p+3,p+5));
        } else {
            eci.hassnap.setState(false);
            eci.snapshot.setText("");
        }

        Button button = new Button("OK");
        button.setBounds(70,200,40,30);
        button.addActionListener(eci);
        eci.add(button);
    
        eci.show();
        (new Thread(eci)).start();
}

    G_EditCamera(LTextField ltf) {
        super(ltf.lw.lb.lframe);
        timeout = System.currentTimeMillis()+60000;
        this.ltf = ltf;
    }

    public void run() {
        // Polls every 100 ms and stops once Dispose clears eci.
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
                // Restores the edit field's enabled state from its owner's flag.
                eci.ltf.txf.setEnabled(eci.ltf.lw.enable);
                eci = null;
            }
        } catch (Exception e) {
        }
}

/**
 * Cuts or left-pads with zeros to len characters, e.g. "5" becomes "05" and "123" becomes "12".
 */
private String FormatTF(TextField t,int len) {
        String s=t.getText();
        if (s.length()>len) s=s.substring(0,len);
        while (s.length()<len) s = "0"+s;
        return s;
}

public void actionPerformed(ActionEvent ae) {
        try {
            ltf.text = eci.idcam.getText();
            if (eci.hasauto.getState())
                ltf.text += "$AL!3";
            if (eci.haspres.getState())
                ltf.text += "$P"+FormatTF(eci.preset,2);
            if (eci.hassnap.getState())
                ltf.text += "$SN"+FormatTF(eci.snapshot,2);
            ltf.txf.setText(ltf.text);
        } catch (Exception e) {}
        // Zeroing the deadline makes the watcher thread dispose the editor on its next poll.
        timeout=0;
    }
}
