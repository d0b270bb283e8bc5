/*
 * Shows a vertical list of buttons in a frame and blocks the calling thread until one is pressed.
 * Choices are added with addChoice before calling getChoice. getChoice sizes the frame from the
 * accumulated height, shows it and waits on the frame's monitor. It then returns the 0-based index
 * that actionPerformed hands over through selezione and notify.
 */
package cost.lambda;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *
 * Generic selection box
 *
 */
public class GSelectorFrame extends Frame implements ActionListener {

    private int count = 0;
    /**
     * Y position of the next button: it starts at 25 and grows by 21 per choice, so three choices
     * give 88 and a 90 px tall frame.
     */
    private int totlen = 25;
    private String selezione = null;

    public GSelectorFrame(String nm) {
        super(nm);
    }

    public void addChoice(String choice) {
        count++;
        Button p = new Button(choice);
        p.setBounds(2, totlen, 160, 20);
        // Action commands are 1-based counts, which getChoice turns back into 0-based indices.
        p.setActionCommand(Integer.toString(count));
        add(p);
        p.addActionListener(this);
        totlen += 21;
    }

    /**
     * Must not run on the AWT event thread, since the notify comes from actionPerformed on that
     * thread; returns -1 if the wait is interrupted or the selection does not parse.
     */
    public int getChoice() {
        int ret = -1;
        setResizable(false);
        setLayout(null);
        setBounds(400, 200, 164, totlen + 2);
        setBackground(Color.lightGray);
        show();
        synchronized (this) {
        try {
                    wait();
                    ret = Integer.parseInt(selezione) - 1;
                } catch (Exception e) {
                }
        }
    dispose();
    return ret;
    }

    public void actionPerformed(ActionEvent ae) {
        synchronized (this) {
                selezione = ae.getActionCommand();
                notify();
        }
    }

}
