/*
 * Starts two MultiPeers once for the class and waits until each lists the other as a destination;
 * every test shares them. The tests check that a plain message reaches the sender's general
 * listener and the other peer's general and PLAIN listeners, that stray datagrams on the discovery
 * group do not stop a later peer being found, that an unresolvable group name still yields a peer,
 * and that a clock sync round completes.
 */
package ethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import util.Await;
import util.Clock;

// Discovery and clock sync: two peers in one JVM find each other by multicast and connect over TCP.
public class PeersTest {

	static MultiPeer a, b;

	static class Recorder implements MultiPeerListener {
		/**
		 * Written from the peers' callbacks while the test thread polls it, so a concurrent list
		 * is used.
		 */
		List<String> seen = new CopyOnWriteArrayList<String>();

		public void onNewConnection(Destination dest) {
		}

		public void onMessage(Message m) {
			seen.add(m.getType() + ":" + new String(m.getBufferPayload()));
		}
	}

	@BeforeClass
	public static void connect() {
		a = new MultiPeer();
		b = new MultiPeer();
		Await.until("the peers to connect", () -> a.isDestinationContained(b.getLocalIPPort()) && b.isDestinationContained(a.getLocalIPPort()));
	}

	@Test
	public void plainMessageReachesGeneralAndPlainListenersOfEveryPeer() {
		Recorder senderGeneral = new Recorder(), general = new Recorder(), plain = new Recorder();
		a.addGeneralListener(senderGeneral);
		b.addGeneralListener(general);
		b.addSpecificListener(Message.MessageType.PLAIN, plain);

		a.send(new MessagePlain(a.getLocalIPPort(), "typed line".getBytes()));

		Await.until("the line on b", () -> general.seen.contains("PLAIN:typed line") && plain.seen.contains("PLAIN:typed line"));
		// The sender's own general listener is expected to see the message too, checked once b has
		// it.
		assertTrue(senderGeneral.seen.contains("PLAIN:typed line"));
	}

	@Test
	public void foreignTrafficOnTheGroupLeavesDiscoveryRunning() throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			// One datagram without a colon and one with, both sent to the group and port the peers
			// listen on.
			for (String foreign : new String[] { "foreign traffic", "foreign:traffic" })
				socket.send(new DatagramPacket(foreign.getBytes(), foreign.length(), InetAddress.getByName("228.10.1.1"), 7110));
		}
		Await.pause(200);
		MultiPeer c = new MultiPeer();
		Await.until("a and b to dial a new peer", () -> a.isDestinationContained(c.getLocalIPPort()) && b.isDestinationContained(c.getLocalIPPort()));
	}

	@Test
	public void anUnknownMulticastHostLeavesAPeerWithoutDiscovery() {
		assertEquals(7000, new MultiPeer(7000, "no.such.host.invalid", 7654).getLocalIPPort().getPort());
	}

	@Test
	public void syncClockSetsClockError() {
		// Clock.getError is expected to turn positive once a sync round has completed.
		Await.until("a clock sync round", () -> Clock.getError() > 0);
	}
}
