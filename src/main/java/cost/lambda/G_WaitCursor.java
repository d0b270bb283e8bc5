package cost.lambda;

import cost.util.Record;

import java.awt.Cursor;

/**
 * Shows the wait cursor for up to time ms, counting down in 100 ms steps. Answer ends the wait
 * early by zeroing cycles. For example, 1550 ms gives 15 cycles; under 100 ms gives 0, and Show
 * does nothing.
 */
public class G_WaitCursor implements Runnable
{
LWidget lwid=null;
volatile int cycles=0;


/**********************************************************
* Construttore. time e' in millisecondi */
public G_WaitCursor(LWidget lwid,long time)
{
this.lwid=lwid;
cycles=(int)(time/100);
}/***********************************************
* Costruttore. time e' in millisecondi */


/***********************
* Cambio del puntatore */
public void Show()
{
if (cycles<=0)
	return;
lwid.c.setCursor(new Cursor(Cursor.WAIT_CURSOR));
new Thread(this).start();
}/************
* Cambio del puntatore */

/*****************************************
* Recepisce la terminazione */
public synchronized void Answer(Record record)
{
System.out.println("Got answer: "+record);
cycles=0;
}


/***********************************
* Aspetta il numero di cicli stabili e poi cambia puntatore */
public void run()
{
while (cycles>0)
	{
	try {Thread.sleep(100);} catch (Exception e) {}
	synchronized (this) {cycles--;}
	}
lwid.c.setCursor(new Cursor(lwid.cursor));
}/*****************************************
* Aspetta il numero di cicli stabili e poi cambia puntatore */
}/*********************************
* G_WaitCursor */
