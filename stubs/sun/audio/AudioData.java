// Stand-in for a removed JDK-internal audio class (gone since Java 9): decoded sound kept in memory.
package sun.audio;

import javax.sound.sampled.AudioFormat;

public class AudioData
{
	final AudioFormat format;
	final byte[] bytes;

	AudioData(AudioFormat format, byte[] bytes)
	{
		this.format = format;
		this.bytes = bytes;
	}
}
