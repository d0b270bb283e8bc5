package cost.util;

public class XMath
{
	/** The low 8 bits of x as a signed byte. */
	public static byte toByte(int x)
	{
		return (byte) x;
	}
}
