/*
 * A panel with a label, text field and slider per axis plus an E_AC_CubeSample preview; it keeps
 * three angles in degrees in rotXYZ and copies them into the caller's array whenever they change.
 * Sliders send incremental rotations to the preview and typed values send absolute angles. The
 * preview reports the resulting angles back through NotifyAngles, which refreshes the fields.
 */
package cost.lambda;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class E_AngleChoice extends Panel implements AdjustmentListener, ActionListener
{

 /**
  * The caller's array, written in place by SendAngles; when it is null nothing is written back.
  */
 double [] ang;
 double [] oldang = new double[3];

 /**
  * Current angles in degrees; also the lock the preview takes when reading them for trotfill.
  */
 double [] rotXYZ = new double[3];

 TextField [] value = new TextField[3];
 Label [] title = new Label[3];
 Scrollbar [] slider = new Scrollbar[3];
 E_AC_CubeSample sample = null;

 public E_AngleChoice(double [] pang)
 {
  ang = pang;
  oldang[2] = oldang[1] = oldang[0] = 0.0;


  sample = new E_AC_CubeSample(this);

  for (int i=0; i<3; i++)
  {
   title[i] = new Label("");
   add(title[i]);

   value[i] = new TextField("");
   value[i].addActionListener(this);
   add(value[i]);
   // With minimum -180, maximum 220 and visible amount 40, the slider can reach -180 to 180
   // degrees.
   slider[i] = new Scrollbar(Scrollbar.HORIZONTAL, 0, 40, -180, 220);
   slider[i].addAdjustmentListener(this);
   add(slider[i]);
}
   title[0].setText("rotX:");
   title[1].setText("rotY:");
   title[2].setText("rotZ:");

   slider[0].setBackground(Color.red);
   slider[1].setBackground(Color.green);
   slider[2].setBackground(Color.blue);

   add(sample);

  if (ang != null)
  {
   for (int i=0; i<3; i++)
   {
    value[i].setText(Double.toString(ang[i]));
    rotXYZ[i] = ang[i];
   }
   sample.trotfill=true;
   sample.repaint();
  }
}

    public void doLayout()
 {
     Dimension d = getSize();
     for (int i=0; i<3; i++)
     {
      title[i].setBounds(6,2+22*i,46,20);
      value[i].setBounds(54,2+22*i,d.width-56,20);
      slider[i].setBounds(2,68+20*i,d.width-4,18);
     }
     sample.setBounds(2,130,d.width-4,Math.max(d.height-132,20));
 }

    public void adjustmentValueChanged(AdjustmentEvent e)
 {
  Adjustable obj = e.getAdjustable();
  synchronized(sample.srot)
  {
  for (int i=0; i<3; i++)
   if (obj == slider[i])
   {
    double ah = O3_Math.toRadians(slider[i].getValue());
    if (ah != oldang[i])
    {
     // Only the change since the last value is queued, in radians; moving from 30 to 45 adds about
     // 0.26 to srot[i].
     sample.srot[i] += ah - oldang[i];
     sample.srotfill[i] = true;
     oldang[i] = ah;
    }
   }
  }
  sample.repaint();
 }


 public void actionPerformed(ActionEvent e)
 {
  Object cogg = e.getSource();
  double dum;
  for (int i=0; i<3; i++)
  {
   if (cogg == value[i])
   {
    try
    {
    String cand = value[i].getText().trim();
    // Empty text counts as 0 and out-of-range values are clamped, so 250 becomes 180; text that
    // fails to parse restores the previous angle.
    dum = cand.length()==0 ? 0.0 : Double.valueOf(cand);
    if (dum < -180) dum = -180;
    else
    if (dum > 180) dum = 180;
   }
   catch (Exception ee)
   {
   dum = rotXYZ[i];
   }
   value[i].setText(Double.toString(dum));
   synchronized(rotXYZ)
   {
    rotXYZ[i] = dum;
    sample.trotfill = true;
   }
   sample.repaint();
   SendAngles();
   break;
   }
   }
  }


 public void NotifyAngles(double[] ang)
 {
  synchronized(rotXYZ)
  {
  for (int i=0; i<3; i++) rotXYZ[i]=O3_Math.toDegrees(ang[i]);
  }
  for (int i=0; i<3; i++)
  {
   String dd = Double.toString(rotXYZ[i]);
   // Fields that already show the value are left as they are.
   if (!dd.equals(value[i].getText())) value[i].setText(dd);
  }
  SendAngles();
 }

 public void SendAngles()
 {
  if (ang!=null)
    for (int i=0; i<3; i++)
     ang[i]=rotXYZ[i];
}
}
