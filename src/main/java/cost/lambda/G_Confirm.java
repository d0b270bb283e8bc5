/*
 * Yes/no box. ask builds an OK and a Cancel button under a label, shows the dialog and blocks on
 * its monitor until actionPerformed or a window-closing event calls notify. The button handler
 * stores the answer in result before waking ask, which then hides and disposes the dialog and
 * returns that answer. Closing the window wakes ask without touching result, so the answer is
 * false unless OK was pressed.
 */
package cost.lambda;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 *
 * Generic confirmation box
 *
 */
public class G_Confirm extends Dialog implements ActionListener {

    Global g;
    Label label;
    Button OKbutton, CANCbutton;
    boolean result = false;

    public G_Confirm(Global g, String s) {
        // The owner frame comes from the starter's base, and Global.abc[16] serves as both the
        // title and the OK label.
        super(g.lstarter.GetLBase().GetSafeFrame(), Global.abc[16]);
        	this.g = g;
        	label = new Label(s);
    }

    public boolean ask() {
        setLayout(null);
        setFont(new Font("TimesRoman", 1, 13));
    	setBackground(SystemColor.control);
        setResizable(false);
        // Showing and hiding once creates the native peer, so getInsets reports the border sizes
        // used in the bounds below.
        setVisible(true);
        setVisible(false);
        setBounds(160, 200, 330, getInsets().top + 90);

        label.setBackground(SystemColor.control);
        label.setBounds(getInsets().left + 6, getInsets().top + 10, 320, 20);
        add(label);

        OKbutton = new Button(Global.abc[16]);
        add(OKbutton);
        OKbutton.setBounds(getInsets().left + 28, getInsets().top + 48, 80, 28);
        OKbutton.setEnabled(true);
        OKbutton.addActionListener(this);

        CANCbutton = new Button(Global.abc[17]);
        add(CANCbutton);
        CANCbutton.setBounds(getInsets().left + 220, getInsets().top + 48, 80, 28);
        CANCbutton.setEnabled(true);
        CANCbutton.addActionListener(this);

        // Lets processWindowEvent receive window events without a registered listener.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        setVisible(true);
        show();
    
        // Blocks the caller; ask must not run on the AWT event thread, because that thread
        // delivers the button and window events that call notify.
        try {
            synchronized (this) {
                wait();
            }
        } catch (Exception e) {
        }

        setVisible(false);
        dispose();

        return result;
    }

    public void actionPerformed(ActionEvent ae) {
        try {
            if (ae.getSource() == OKbutton) {
        		result = true;
                synchronized (this) {
                    notify();
                }
            } else  if (ae.getSource() == CANCbutton) {
        		result = false;
                synchronized (this) {
                    notify();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }


    /**
     * Handles the close box by disposing the dialog and waking ask, and still passes the event on
     * to the superclass.
     */
    protected void processWindowEvent(WindowEvent e) {
        switch (e.getID()) {
            case WindowEvent.WINDOW_CLOSING:
                try {
                    setVisible(false);
                    dispose();
                } catch (Exception ee) {
                	ee.printStackTrace();
                }
                synchronized (this) {
                    notify();
                }
                break;
	default:
		break;
	}
        super.processWindowEvent(e);
    }

}
