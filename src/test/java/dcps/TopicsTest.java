/*
 * Runs three scopes: a publisher, a subscriber on its own no-argument MultiPeer, and one on a
 * MultiPeer with local port 7000 and group 225.10.9.8. The test expects GPS01 to reach the
 * subscriber's topic listener and never the other group, and it expects GPS01 no longer to reach
 * the subscriber's peer after unSuscribe.
 */
package dcps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import ethernet.Destination;
import ethernet.Message;
import ethernet.MessageTopicData;
import ethernet.MultiPeer;
import ethernet.MultiPeerListener;
import util.Await;

// Topic publish, unsubscribe and resubscribe, through TopicsScope as TopicTest joins it.
public class TopicsTest {

	// every GPS01 payload that reaches a peer, whether a topic listens or not
	static List<String> arrivals(MultiPeer mp) {
		List<String> retval = new CopyOnWriteArrayList<String>();
		// Hooking the peer rather than the topic records what still arrives after unSuscribe;
		// payloads whose source is the peer itself are left out.
		mp.addSpecificListener(Message.MessageType.TOPICDATA, new MultiPeerListener() {
			public void onNewConnection(Destination dest) {
			}

			public void onMessage(Message m) {
				if (((MessageTopicData) m).getTopicName().equals("GPS01") && !m.getSourceIPPort().isEqual(mp.getLocalIPPort()))
					retval.add(new String(m.getBufferPayload()));
			}
		});
		return retval;
	}

	@Test
	public void publishReachesSubscribersOfTheSameGroupUntilUnsubscribed() {
		TopicsScope publisher = new TopicsScope();
		TopicsScope subscriber = new TopicsScope(new MultiPeer());
		TopicsScope otherGroup = new TopicsScope(new MultiPeer(7000, "225.10.9.8", 7654));
		List<String> heard = new CopyOnWriteArrayList<String>();
		subscriber.lookup("GPS01").addListener((t, m) -> heard.add(t.getName() + ":" + new String(m.getBufferPayload())));
		otherGroup.lookup("GPS01");
		List<String> arrived = arrivals(subscriber.getMultiPeer()), arrivedOther = arrivals(otherGroup.getMultiPeer());
		Topic topic = publisher.lookup("GPS01");

		// publish is called on every poll, since the first ones may go out before the peers have
		// connected.
		Await.until("the subscriber to hear the topic", () -> topic.publish("fix 1".getBytes()) && heard.contains("GPS01:fix 1"));
		assertTrue(arrivedOther.isEmpty());

		subscriber.unSuscribe("GPS01");
		// The pause gives the unsubscribe time to take effect before fix 2 goes out.
		Await.pause(1000);
		topic.publish("fix 2".getBytes());
		Await.pause(500);
		assertFalse(arrived.contains("fix 2"));
	}
}
