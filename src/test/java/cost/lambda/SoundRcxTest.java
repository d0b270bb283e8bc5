package cost.lambda;

import static cost.lambda.LiveScreenTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import cost.util.Record;

/**
 * SOUND over RCX with no HTTP host (rcx-lni.par, screen sound.lni from tag LNIS): the sound comes
 * as META#FILE into an AudioClipWrapper, and tag ALARM's LOOP, STOP and PLAY drive it.
 */
class SoundRcxTest
{
	@Test
	void loopsStopsAndPlaysTheClipAsTheTagSays() throws Exception
	{
		Lambda l = RcxStartTest.start("examples/rcx-lni.par", "live.lni", "sound.lni");
		assertEquals("Lambda - Sound", l.lf.getTitle());
		AudioClipWrapper clip = (AudioClipWrapper) ((SoundPOD) l.lb.repo.get("SIREN")).snd;
		alarm("LOOP");
		waitFor(() -> clip.looping && playing());
		alarm("STOP");
		waitFor(() -> !clip.looping && !playing());
		int all = clip.ads.available();
		alarm("PLAY");
		waitFor(() -> clip.ads.available() == 0 && !playing());
		assertTrue(all > 0);
	}

	static void alarm(String cmd)
	{
		Record change = new Record(3, "ALARM");
		change.fieldValues = new String[] { "a1", "80", cmd };
		LambdaStartTest.gate.store.Change(change);
	}

	static boolean playing()
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("audio player") && t.isAlive());
	}
}
