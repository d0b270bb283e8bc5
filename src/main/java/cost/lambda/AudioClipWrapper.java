/*
 * Adapts a sun.audio AudioStream to AudioClip by keeping a one-shot stream and a continuous stream
 * over the same audio data. play starts the one-shot stream, loop starts the continuous stream at
 * most once until stop, and stop halts both and clears the looping flag.
 */
package cost.lambda;

import java.applet.AudioClip;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;
import sun.audio.ContinuousAudioDataStream;

class AudioClipWrapper implements AudioClip
{
	AudioDataStream ads;
	ContinuousAudioDataStream cads;
	boolean looping = false;
	
	public AudioClipWrapper(AudioStream as) throws Exception
	{
		AudioData ad = as.getData();
		ads = new AudioDataStream(ad);
		cads = new ContinuousAudioDataStream(ad);
	}
	
	public void loop()
	{
		synchronized(cads)
		{
			if(!looping)
			{
				AudioPlayer.player.start(cads);
				looping = true;
			}
		}
	}

	public void play()
	{
		AudioPlayer.player.start(ads);
	}

	public void stop()
	{
		AudioPlayer.player.stop(ads);
		AudioPlayer.player.stop(cads);
		looping = false;
	}
}
