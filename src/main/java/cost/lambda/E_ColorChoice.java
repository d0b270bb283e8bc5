/*
 * Edits an RGB color with three labelled rows, each a text field above a horizontal scrollbar,
 * plus a disabled field whose background shows the result. Moving a slider copies its value into
 * the matching text field. Editing a text field clamps the value and pushes it back into the
 * matching slider. Either path ends in GetColor, which rebuilds the color from the three slider
 * values. When a color array is passed in, its first element seeds the controls and is overwritten
 * with every new color, so the caller reads the choice from that array.
 */
package cost.lambda;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class E_ColorChoice extends Panel
        implements AdjustmentListener, TextListener {

    /**
     * Caller-owned array of which only element 0 is read and written; null turns off both the
     * seeding and the write-back.
     */
    Color clr[] = null;
    TextField value[] = new TextField[3];
    Label title[] = new Label[3];
    Scrollbar slider[] = new Scrollbar[3];
    TextField sample = new TextField("");

    public E_ColorChoice(String ti1, String ti2, String ti3, Color clr[]) {
        super();
        this.clr = clr;
        for (int i = 0; i < 3; i++) {
            title[i] = new Label("");
            add(title[i]);
            value[i] = new TextField("");
            value[i].addTextListener(this);
            add(value[i]);
            // A maximum of 300 with a visible amount of 45 lets the value reach at most 300 - 45 =
            // 255, which matches the 0..255 range the Color constructor accepts.
            slider[i] = new Scrollbar(Scrollbar.HORIZONTAL, 0, 45, 0, 300);
            slider[i].addAdjustmentListener(this);
            add(slider[i]);
        }
        title[0].setText(ti1);
        title[1].setText(ti2);
        title[2].setText(ti3);
        slider[0].setBackground(Color.red);
        slider[1].setBackground(Color.green);
        slider[2].setBackground(Color.blue);
        sample.setEnabled(false);
        add(sample);
        // Seeding needs clr[0] to be non-null; slider and text are both set so the two views agree
        // before GetColor runs.
        if (this.clr != null) {
            slider[0].setValue(this.clr[0].getRed());
 	     	slider[1].setValue(this.clr[0].getGreen());
 	     	slider[2].setValue(this.clr[0].getBlue());
            value[0].setText(Integer.toString(this.clr[0].getRed()));
            value[1].setText(Integer.toString(this.clr[0].getGreen()));
            value[2].setText(Integer.toString(this.clr[0].getBlue()));
        }
        GetColor();
    }

    public void doLayout() {
        Dimension d = getSize();
        for (int i = 0; i < 3; i++) {
            // Rows are 42 px apart, with title and text sharing the top 20 px and the slider
            // sitting 20 px lower, so the third slider ends at y = 22 + 84 + 18 = 124.
            title[i].setBounds(6, 2 + 42 * i, 46, 20);
            value[i].setBounds(54, 2 + 42 * i, d.width - 56, 20);
            slider[i].setBounds(2, 22 + 42 * i, d.width - 4, 18);
        }
        // The sample fills the space below y = 130 but never shrinks under 20 px.
        sample.setBounds(2, 130, d.width - 4, Math.max(d.height - 132, 20));
    }

    public void adjustmentValueChanged(AdjustmentEvent ae) {
        Adjustable src = ae.getAdjustable();
        if (src == slider[0]) {
             	  value[0].setText(Integer.toString(ae.getValue()));
        } else if (src == slider[1]) {
             	  value[1].setText(Integer.toString(ae.getValue()));
        } else if (src == slider[2]) {
             	  value[2].setText(Integer.toString(ae.getValue()));
        } else {
            // Events from any other adjustable leave the color untouched.
            return;
        }
        GetColor();
    }

    public void textValueChanged(TextEvent te) {
        Object src = te.getSource();
        for (int i = 0; i < 3; i++) {
            if (src == value[i]) {
                try {
                    String s = value[i].getText().trim();
                    int v;
                    // An empty field counts as 0, and out-of-range numbers are clamped and written
                    // back, e.g. 300 becomes 255 and -4 becomes 0.
                    if (s.length() == 0) {
                        v = 0;
                    } else {
                        v = Integer.parseInt(s);
                    }
                    if (v < 0) {
                        v = 0;
                        value[i].setText(Integer.toString(v));
                    } else if (v > 255) {
                        v = 255;
                        value[i].setText(Integer.toString(v));
                    }
                    slider[i].setValue(v);
                } catch (Exception e) {
                    // Unparsable text is replaced by the slider's current value, so the slider
                    // stays the authority.
                    value[i].setText(Integer.toString(slider[i].getValue()));
                }
                break;
            }
        }
        GetColor();
    }

    private void GetColor() {
        // Reads the sliders rather than the text, so every component lies within 0..255.
        Color ck = new Color(slider[0].getValue(),
                slider[1].getValue(), slider[2].getValue());
        sample.setBackground(ck);
        if (clr != null) {
            clr[0] = ck;
        }
        repaint();
    }

}
