// Stand-in for a removed JDK-internal audio class (gone since Java 9): plays streams through
// javax.sound.sampled, one thread and one output line per started stream. Data streams start from
// their beginning; other streams are read as audio files. Failures (e.g. no sound device) are
// reported on System.err, never thrown.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer
{
	public static final AudioPlayer player = new AudioPlayer();

	private final Map<InputStream, Thread> playing = new HashMap<>();

	private AudioPlayer() {}

	public void start(InputStream in)
	{
		Thread t = new Thread(() -> play(in), "audio player");
		t.setDaemon(true);
		synchronized(in)
		{
			if(in instanceof AudioDataStream) ((AudioDataStream) in).reset();
			synchronized(playing) { playing.put(in, t); } // a thread already on this stream quits
		}
		t.start();
	}

	public void stop(InputStream in)
	{
		synchronized(playing) { playing.remove(in); }
	}

	private boolean owns(InputStream in)
	{
		synchronized(playing) { return playing.get(in) == Thread.currentThread(); }
	}

	private void play(InputStream in)
	{
		try
		{
			InputStream src = in;
			AudioFormat format;
			if(in instanceof AudioDataStream) format = ((AudioDataStream) in).data.format;
			else
			{
				AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
				format = ais.getFormat();
				src = ais;
			}
			int frame = Math.max(1, format.getFrameSize());
			byte[] buf = new byte[frame * Math.max(1, (int) format.getFrameRate() / 20)];
			try (SourceDataLine line = AudioSystem.getSourceDataLine(format))
			{
				line.open(format);
				line.start();
				while(true)
				{
					int n = 0, r;
					synchronized(in)
					{
						if(!owns(in)) { line.flush(); return; }
						while(n < buf.length && (r = src.read(buf, n, buf.length - n)) > 0) n += r;
					}
					if(n <= 0) break;
					line.write(buf, 0, n - n % frame);
				}
				line.drain();
			}
		}
		catch(Exception e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		finally
		{
			synchronized(playing) { if(playing.get(in) == Thread.currentThread()) playing.remove(in); }
		}
	}
}
