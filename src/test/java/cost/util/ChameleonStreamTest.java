package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** The Chameleon streams of both ends, as the channels and Global use them. */
class ChameleonStreamTest
{
	@Test
	void codedBodyAfterAPlainHeaderLineReadsBackOnlyWithTheSameKey() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ClientChameleonOutputStream out = new ClientChameleonOutputStream(wire);
		out.setHEntry("REQ", "POST /gate HTTP/1.1");
		out.writeString("O1|Ia|D1|00100");
		out.setCode(12345);
		out.writeInt(42);
		out.writeString("value");
		out.store();

		ServerChameleonInputStream in = new ServerChameleonInputStream(new ByteArrayInputStream(wire.toByteArray()), true);
		assertEquals("gate", in.getHEntry("OBJECT"));
		assertEquals("O1|Ia|D1|00100", in.readString());
		in.setCode(12345);
		assertEquals(42, in.readInt());
		assertEquals("value", in.readString());

		in = new ServerChameleonInputStream(new ByteArrayInputStream(wire.toByteArray()), true);
		in.readString();
		in.setCode(54321);
		assertNotEquals(42, in.readInt());
	}

	@Test
	void eachReplyBodyEndsWhereItsLengthSays() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ServerChameleonOutputStream out = new ServerChameleonOutputStream(wire);
		out.dos.writeBytes("first\nsecond\n");
		out.store();
		out.setHEntry("HTTP", "HTTP/1.1 404 Not Found");
		out.store();

		ClientChameleonInputStream in = new ClientChameleonInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(200, in.lastcode);
		assertEquals("first", in.dis.readLine());
		assertEquals("second", in.dis.readLine());
		assertNull(in.dis.readLine());
		assertEquals("404", in.recvHeader());
		assertTrue(in.valido);
		assertEquals(0, in.getChunkSize());
		in.recvHeader();
		assertFalse(in.valido);
	}
}
