package cost.util;

import java.io.IOException;

/**
 * The session key a login answers with. Wire order: clearing, gateName, userName, address, key,
 * showTime (yyyyMMddHHmmss), area, duration, endTime, nowTime.
 */
public class Key
{
	public int clearing = 0;
	public String gateName = "", userName = "", address = "";
	public long key = 0, showTime = 0, area = 0, duration = 0, endTime = 0, nowTime = 0;

	public Key()
	{
	}

	public Key(ChameleonInputStream cis) throws IOException
	{
		clearing = cis.readInt();
		gateName = cis.readString();
		userName = cis.readString();
		address = cis.readString();
		key = cis.readLong();
		showTime = cis.readLong();
		area = cis.readLong();
		duration = cis.readLong();
		endTime = cis.readLong();
		nowTime = cis.readLong();
	}
}
