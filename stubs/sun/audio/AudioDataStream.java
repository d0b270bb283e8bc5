// Stand-in for a removed JDK-internal audio class (gone since Java 9): a stream over the bytes of
// an AudioData, played once.
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream
{
	final AudioData data;

	public AudioDataStream(AudioData data)
	{
		super(data.bytes);
		this.data = data;
	}
}
