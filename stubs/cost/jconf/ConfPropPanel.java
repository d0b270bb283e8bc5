package cost.jconf;

import java.awt.Choice;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * STAND-IN for the module panel base of the configurator cost.jconf, a host program that can't be
 * had here: only the members cost.util.PSIfeedconf uses. The general page shows each entry of the
 * module not kept in altri as a label and a text field; the page switch is a Choice of the host
 * whose item events call Populate with the chosen page.
 */
public abstract class ConfPropPanel extends Panel implements ItemListener {

    public ConfModule cm = null;
    /** Entries the panel keeps apart from the general page, re-added by its RebuildSection. */
    public Vector altri = new Vector();
    Vector fields = new Vector();

    public void Init(PropWindow pw, ConfModule cm) {
        this.cm = cm;
    }

    /** Fills the panel with page g. */
    public abstract void Populate(int g);

    /** The page switch. */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() instanceof Choice) {
            Populate(((Choice) e.getSource()).getSelectedIndex());
            validate();
        }
    }

    public void PopulateGeneral() {
        fields.removeAllElements();
        for (int i = 0; i < cm.entr.size(); i++) {
            String[] en = (String[]) cm.entr.elementAt(i);
            if (altri.contains(en))
                continue;
            int y = 10 + 28 * fields.size();
            Label l = new Label(en[0]);
            l.setBounds(10, y, 90, 22);
            TextField tf = new TextField(en[1]);
            tf.setBounds(100, y, 290, 22);
            add(l);
            add(tf);
            fields.addElement(new Object[] { en[0], tf });
        }
    }

    /** Replaces the module's entries with the general page's keys and values. */
    public void RebuildSectionGeneral() {
        cm.entr.removeAllElements();
        for (int i = 0; i < fields.size(); i++) {
            Object[] f = (Object[]) fields.elementAt(i);
            cm.entr.addElement(new String[] { (String) f[0], ((TextField) f[1]).getText() });
        }
    }
}
