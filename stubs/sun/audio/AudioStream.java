// Stand-in for a removed JDK-internal audio class (gone since Java 9): reads an audio file
// (.au, .wav, ...) from a stream and decodes it to PCM.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioStream
{
	private final AudioData data;

	public AudioStream(InputStream in) throws IOException
	{
		try (AudioInputStream file = AudioSystem.getAudioInputStream(new BufferedInputStream(in)))
		{
			AudioInputStream pcm = file;
			AudioFormat.Encoding enc = file.getFormat().getEncoding();
			if(!enc.equals(AudioFormat.Encoding.PCM_SIGNED) && !enc.equals(AudioFormat.Encoding.PCM_UNSIGNED))
				pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, file);
			data = new AudioData(pcm.getFormat(), pcm.readAllBytes());
		}
		catch(IOException e) { throw e; }
		catch(Exception e) { throw new IOException("unreadable audio: " + e, e); }
	}

	public AudioData getData()
	{
		return data;
	}
}
