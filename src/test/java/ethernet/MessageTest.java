/*
 * Serialises each message type with toOutputStream and parses it back with Message.fromInputStream
 * through a stream that gives at most one byte a read. It then checks the type, the source, the
 * type's own fields and that no byte was left unread. The proxy wrapper carries a topic-data
 * message inside, so nested parsing is covered too.
 */
package ethernet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import util.Bin;

// Each message type written by toOutputStream is read back whole by Message.fromInputStream, even in fragments.
public class MessageTest {

	/**
	 * Also used by DestinationsTest and SyncClockTest as the source of hand-built messages.
	 */
	static final IPPort SOURCE = IPPort.parseIPPort("127.0.0.2:60000");

	static Message roundTrip(Message m) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.toOutputStream(out);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		// one byte a read, as TCP may hand a message over in fragments
		InputStream fragments = new FilterInputStream(in) {
			public int read(byte[] b, int off, int len) throws IOException {
				// FilterInputStream's read(byte[]) calls this method, so both array reads see one
				// byte at most.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		Message retval = Message.fromInputStream(fragments);
		// available() on the underlying array stream counts the bytes the reader did not take.
		assertEquals("bytes left after " + m.getType(), 0, in.available());
		assertEquals(m.getType(), retval.getType());
		assertEquals("127.0.0.2:60000", retval.getSourceIPPort().toString());
		return retval;
	}

	@Test
	public void everyTypeIsReadBackWhole() throws IOException {
		assertEquals("line", new String(roundTrip(new MessagePlain(SOURCE, "line".getBytes())).getBufferPayload()));

		// A negative time checks that all 8 bytes come back with the sign intact.
		MessageSyncTime sync = (MessageSyncTime) roundTrip(new MessageSyncTime(SOURCE, Bin.longToQWord(-123456789012L)));
		assertEquals(-123456789012L, sync.getEnclosedTime());

		MessageTopicData data = new MessageTopicData(SOURCE, "GPS01", "$GPRMC".getBytes());
		MessageTopicData dataRead = (MessageTopicData) roundTrip(data);
		assertEquals("GPS01", dataRead.getTopicName());
		// The timestamp must survive the round trip unchanged.
		assertEquals(data.getTimeStamp(), dataRead.getTimeStamp());
		assertEquals("$GPRMC", new String(dataRead.getBufferPayload()));

		MessageTopicLinks links = (MessageTopicLinks) roundTrip(new MessageTopicLinks(SOURCE, MessageTopicLinks.CommandType.UNSUSCRIBE, new ArrayList<String>(Arrays.asList("T01", "GPS01"))));
		assertEquals(MessageTopicLinks.CommandType.UNSUSCRIBE, links.getCommand());
		assertEquals(Arrays.asList("T01", "GPS01"), links.getTopics());

		// A port above 32767 checks that ports are not read back as negative.
		MessageProxyWrapper proxy = (MessageProxyWrapper) roundTrip(new MessageProxyWrapper(SOURCE, data, new int[] { 5001, 65000 }));
		assertArrayEquals(new int[] { 5001, 65000 }, proxy.getDestPortsList());
		MessageTopicData inner = (MessageTopicData) proxy.getOriginalMessage();
		assertEquals("GPS01", inner.getTopicName());
		assertEquals("$GPRMC", new String(inner.getBufferPayload()));
	}
}
