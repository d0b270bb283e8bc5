/*
 * Shows a small wait window and blocks the constructing thread until the wait ends. Either a fixed
 * number of one-second steps turns a row of boxes blue, or a single blue box cycles until another
 * thread sets stop[0] to true. The window then disposes of itself on a new thread.
 */
package cost.lambda;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;

public class DelayFrame extends Frame implements Runnable
{
    public DelayFrame(String scr,int time)
    {
        ShowWait(scr,time,null);
    }

    public DelayFrame(String scr,boolean []stop)
    {
        ShowWait(scr,8,stop);
    }

    private void ShowWait(String scr,int step,boolean []stop)
    {
        TextField icona[] = new TextField[step];

     setTitle("Lambda");
     setResizable(false);
      try
      {
       setIconImage(Global.icona);
      } catch    (Exception exc)
      {}
     setLayout(null);
     setBounds(400, 200, 300, 100);
     setBackground(Color.lightGray);
     // The boxes share 280 px, so with 8 steps each is 35 px wide.
     int gap = 280/step;

     for (int i=0; i < step; i++)
     {
     icona[i] = new TextField();
     icona[i].setBounds(10+i*gap, 62, gap, 30);
     icona[i].setBackground(Color.lightGray);
     icona[i].setEditable(false);
     add(icona[i]);
     }
     show();

     Label desclab = new Label(scr);
     desclab.setFont(new Font("Dialog", Font.BOLD, 16));
     desclab.setBounds(10, 32, 280, 20);
     add(desclab);


try
{
 if (stop == null)
 for (int i=0; i < step; i++)
 {icona[i].setBackground(Color.blue);
 Thread.sleep(1000);
 }
 else
 {
  int oldcol=0,col=0;
  while (!stop[0])
  {
   icona[oldcol].setBackground(Color.lightGray);
   icona[col].setBackground(Color.blue);
   // oldcol remembers the lit box so the next pass greys it before lighting the next; col wraps to
   // 0 after the last box.
   oldcol=col++;
   if (col >= step) col=0;
   Thread.sleep(200);
  }
 }
} catch (Exception exc)
{ exc.printStackTrace();}

            (new Thread(this)).start();
    }

    public void run()
    {

     dispose();
}

}
