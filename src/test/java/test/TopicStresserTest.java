/*
 * Runs TopicStresser.main on a daemon thread and checks that the first 2000 T01 payloads carry
 * strictly rising numbers after the prefix.
 */
package test;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import dcps.TopicsScope;
import util.Await;

// TopicStresser floods T01 with numbered messages
public class TopicStresserTest {

	@Test
	public void stresserDeliversRisingCountersOnT01() {
		List<Integer> counters = new CopyOnWriteArrayList<Integer>();
		TopicsScope subscriber = new TopicsScope();
		subscriber.lookup("T01").addListener((t, m) -> counters.add(Integer.parseInt(new String(m.getBufferPayload()).substring("MESSAGE LIGHT LOAD ".length()))));
		Thread stresser = new Thread(() -> TopicStresser.main(new String[0]));
		stresser.setDaemon(true);
		stresser.start();

		Await.until("2000 messages", () -> counters.size() >= 2000);
		// The check is strict, so any duplicate or reordered delivery among the first 2000 fails.
		for (int i = 1; i < 2000; i++)
			assertTrue("counter " + counters.get(i) + " after " + counters.get(i - 1), counters.get(i) > counters.get(i - 1));
	}
}
