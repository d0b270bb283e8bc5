/*
 * Prints a component or an image on its own thread: each constructor stores its target and starts
 * run(), which uses the given frame or one from LBase, opens a print job, draws onto its page and
 * ends it, then calls DisposeFakeFrame in every case.
 */
package cost.lambda;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;

public class K_OffPrinter implements Runnable
{
  Component cp=null;
  Image im=null;
  Frame fr=null;
  LBase lb=null;

  public K_OffPrinter(Component cc,Frame ff,LBase ll)
  {
    cp=cc;
    fr=ff;
    lb=ll;
    new Thread(this).start();
  }

  public K_OffPrinter(Image ii,Frame ff,LBase ll)
  {
    im=ii;
    fr=ff;
    lb=ll;
    new Thread(this).start();
  }

  public void run()
  {
    PrintJob jj;
    Graphics gg;

    try
    {
      Frame ll;

      Thread.sleep(100);
      if(fr==null) ll=lb.CreateFakeFrame();
      else    ll=fr;
      // A null job means the print dialog was cancelled, so nothing is drawn.
      jj=ll.getToolkit().getPrintJob(ll,"Print Lambda Frame",null);
      if(jj!=null)
      {
        gg=jj.getGraphics();
        if(gg!=null)
        {
          // A non-null image takes precedence over the component.
          if(im==null)  cp.printAll(gg);
          else           gg.drawImage(im,0,0,null);
          gg.dispose();
        }
        jj.end();
      }
    } catch(Exception e) {e.printStackTrace();}
    finally {lb.DisposeFakeFrame();}
  }
}
