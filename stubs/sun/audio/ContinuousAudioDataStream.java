// Stand-in for a removed JDK-internal audio class (gone since Java 9): a stream over the bytes of
// an AudioData that starts again from the beginning when it reaches the end, so it never ends.
package sun.audio;

public class ContinuousAudioDataStream extends AudioDataStream
{
	public ContinuousAudioDataStream(AudioData data)
	{
		super(data);
	}

	@Override
	public synchronized int read()
	{
		if(count > 0 && pos >= count) pos = 0;
		return super.read();
	}

	@Override
	public synchronized int read(byte[] b, int off, int len)
	{
		if(count > 0 && pos >= count) pos = 0;
		return super.read(b, off, len);
	}
}
