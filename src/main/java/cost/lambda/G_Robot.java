package cost.lambda;

import java.awt.Robot;
import java.awt.event.KeyEvent;

/**
 * Fires timed actions. A slot set with SetTime runs once, within about a second after its time
 * passes, then clears. Zero disables a slot, and ids range from 0 to 9.
 */
public class G_Robot extends Robot implements Runnable {
	
	public static final int SEND_ESCAPE = 1;
	
    private long[] ts = new long[10];
    
    public G_Robot() throws Exception
    {
    	for ( int i=0; i<10; i++ ) ts[i] = 0;
        new Thread(this).start();
    }

    public void SetTime(int id, long t) {
    	ts[id] = t;
    }
    
    public void run() {
		while (true) {
			try {
		        Thread.sleep(1000);
	        	long now = System.currentTimeMillis();
		        for ( int i=0; i<10; i++ ) {
            		if ( ts[i] != 0 && ts[i]<now ) {
            			ts[i] = 0;
            			ExecNow(i);
            		}
            	}
            } catch (Exception e) { }
        }
    }
    
    public void ExecNow(int id) {
		switch ( id ) {
		case SEND_ESCAPE:
			keyPress(KeyEvent.VK_ESCAPE);
			keyRelease(KeyEvent.VK_ESCAPE);
			break;
		}
    }

}
