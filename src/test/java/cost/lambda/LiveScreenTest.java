package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import cost.util.Record;

/**
 * Lambda logged in by itself against the gate stand-in, on one InterCOM channel type per
 * subclass (each its own JVM): a label follows a tag value that changes at the gate, and a value
 * typed in a field goes back to the gate's store with a SENDREC button.
 */
abstract class LiveScreenTest
{
	/** The con_type line's value, and any further parameter lines. */
	abstract String channel();

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@Test
	void followsAndSendsALiveValue() throws Exception
	{
		followsAndSends(LambdaStartTest.start("con_mode=F\nusername=guest\npassword=guest\nini_file=live.lni\ncon_type=" + channel() + "\n"));
	}

	/**
	 * On live.lni: the label shows DEMO's value and follows a change at the gate; a value typed
	 * in the field reaches the gate's store with the SENDREC button and comes back.
	 */
	static void followsAndSends(Lambda l) throws Exception
	{
		LLabel value = (LLabel) l.lf.getComponent(0);
		waitFor(() -> value.text.equals("12.5"));

		Record change = new Record(2, "DEMO");
		change.fieldValues = new String[] { "pump1", "99.5" };
		LambdaStartTest.gate.store.Change(change);
		waitFor(() -> value.text.equals("99.5"));

		LTextField field = (LTextField) l.lf.getComponent(1);
		field.txf.setText("42");
		field.actionPerformed(null);
		LButton send = (LButton) l.lf.getComponent(2);
		send.DoAction(send.lw.actonclick, send.lw.argonclick);
		waitFor(() -> "42".equals(LambdaStartTest.gate.store.Get("DEMO").Row("pump1\u0016")[1]));
		waitFor(() -> value.text.equals("42"));
	}
}

class LiveSocketTest extends LiveScreenTest
{
	String channel()
	{
		return "s";
	}
}

class LiveSocketCryptoTest extends LiveScreenTest
{
	String channel()
	{
		return "s\nsecurity=CRYPTO";
	}
}

class LiveChameleonCryptoTest extends LiveScreenTest
{
	String channel()
	{
		return "c\nsecurity=CRYPTO";
	}
}

class LiveInterleapCryptoTest extends LiveScreenTest
{
	String channel()
	{
		return "i\nsecurity=CRYPTO";
	}
}

/** A record ahead of the expected number on a live screen, in a JVM of its own. */
class LiveEarlyRecordTest
{
	/** It asks for a resend (NAK) at once, without holding the channel for the writer and senders. */
	@Test
	void anEarlyRecordBlocksNothing() throws Exception
	{
		Lambda l = LambdaStartTest.start("con_mode=F\nusername=guest\npassword=guest\nini_file=live.lni\ncon_type=s\n");
		LLabel value = (LLabel) l.lf.getComponent(0);
		LiveScreenTest.waitFor(() -> value.text.equals("12.5"));
		java.lang.reflect.Field ic = Global.class.getDeclaredField("ic"), channel = cost.icom.InterCOM.class.getDeclaredField("channel");
		ic.setAccessible(true);
		channel.setAccessible(true);
		cost.icom.ICOMchannel chan = ((cost.icom.ICOMchannel[]) channel.get(ic.get(LBase.g)))[0];
		Record early = new Record(2, "DEMO");
		early.fieldValues = new String[] { "pump1", "12.5" };
		early.seqno = chan.in_seqnok + 5;
		long t0 = System.currentTimeMillis();
		chan.PutRecord(early);
		assertTrue(System.currentTimeMillis() - t0 < 2000);
	}
}
