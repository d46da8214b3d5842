/*
 * Covers how peers are grouped by host: Destination.accepted reading a dialled handshake, PeersSet
 * choosing host and network leaders, and a MultiPeer acting as leader that unwraps a proxy
 * message. The handshake helpers open real loopback sockets, and remoteEnds keeps every socket
 * that was dialled.
 */
package ethernet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import util.Await;
import util.Bin;

// Delivery through a host's leader: host leaders, the ports a proxy wrapper lists, and ProxyManager.
public class DestinationsTest {

	static List<Socket> remoteEnds = new ArrayList<Socket>();

	// Sends a handshake as a peer does when it dials, and returns the open socket.
	static Socket dial(int port, int size, String ipport) throws IOException {
		// The handshake is a 4-byte little-endian size followed by the ip:port text; size is sent
		// as given, so a caller can announce a length the text does not have.
		Socket retval = new Socket(InetAddress.getLoopbackAddress(), port);
		remoteEnds.add(retval);
		OutputStream os = retval.getOutputStream();
		os.write(Bin.intToDWord(size));
		os.write(ipport.getBytes());
		return retval;
	}

	static boolean accept(int size, String ipport, Destination dest) throws IOException {
		// Port 0 lets the system pick a free port; the server serves one accept and is closed on
		// return, while the accepted socket goes to the Destination.
		try (ServerSocket server = new ServerSocket(0)) {
			dial(server.getLocalPort(), size, ipport);
			return dest.accepted(server.accept());
		}
	}

	static Destination destination(String ipport) throws IOException {
		Destination retval = new Destination(null);
		assertTrue(accept(ipport.length(), ipport, retval));
		return retval;
	}

	static int[] sorted(int[] ports) {
		Arrays.sort(ports);
		return ports;
	}

	@Test
	public void acceptedRefusesAHandshakeWithABadSize() throws IOException {
		// Both a negative size and a size far above the 14 characters that follow are expected to
		// be refused.
		assertFalse(accept(-1, "127.0.0.1:5001", new Destination(null)));
		assertFalse(accept(257, "127.0.0.1:5001", new Destination(null)));
	}

	@Test
	public void leadersAreTheLowestPortOfTheLowestHost() throws IOException {
		PeersSet set = new PeersSet(IPPort.parseIPPort("127.0.0.2:5001"));
		Destination local5000 = destination("127.0.0.2:5000"), local5002 = destination("127.0.0.2:5002");
		Destination remote6003 = destination("127.0.0.3:6003"), remote6001 = destination("127.0.0.3:6001"), remote6002 = destination("127.0.0.3:6002");
		for (Destination d : new Destination[] { local5002, remote6003, local5000, remote6001, remote6002 })
			set.addDestination(d);
		long localHost = set.getLocalNode().getIpAddressAsLong(), remoteHost = remote6001.getIPPort().getIpAddressAsLong();

		assertEquals(local5000, set.getNodeLeader(localHost));
		assertEquals(remote6001, set.getNodeLeader(remoteHost));
		assertEquals(local5000, set.getGeneralLeader());
		assertArrayEquals(new int[] { 6002, 6003 }, sorted(set.getRemoteNoLeaderDestPorts(remoteHost)));
		assertNull(set.getRemoteNoLeaderDestPorts(localHost));

		// Removing the leader hands the role to the next lowest port, 6002, which then drops out
		// of the list.
		set.removeDestination(remote6001);
		assertEquals(remote6002, set.getNodeLeader(remoteHost));
		assertArrayEquals(new int[] { 6003 }, set.getRemoteNoLeaderDestPorts(remoteHost));

		// a peer below the host leader leads its host; one on a lower host leads the network
		PeersSet lowerPort = new PeersSet(IPPort.parseIPPort("127.0.0.2:4000")), lowerHost = new PeersSet(IPPort.parseIPPort("127.0.0.1:9000"));
		// The same local5000 goes into both sets; only the local node differs.
		lowerPort.addDestination(local5000);
		lowerHost.addDestination(local5000);
		assertNull(lowerPort.getNodeLeader(localHost));
		assertNull(lowerHost.getGeneralLeader());
	}

	@Test
	public void proxyManagerHandsTheInnerMessageToListenersAndListedPorts() throws IOException {
		MultiPeer leader = new MultiPeer();
		// The dialled socket claims a port on the leader's own address, so it joins as a peer of
		// the leader's host.
		String hostPeer = leader.getLocalIPPort().getAddress().getHostAddress() + ":5098";
		Socket other = dial(leader.getLocalIPPort().getPort(), hostPeer.length(), hostPeer);
		Await.until("the host peer to connect", () -> leader.isDestinationContained(IPPort.parseIPPort(hostPeer)));
		PeersTest.Recorder listener = new PeersTest.Recorder();
		leader.addSpecificListener(Message.MessageType.PLAIN, listener);

		MessagePlain inner = new MessagePlain(MessageTest.SOURCE, "through the leader".getBytes());
		// The wrapper names 5098, so the leader is expected to pass the inner message down this
		// same socket as well as to its own PLAIN listener.
		new MessageProxyWrapper(MessageTest.SOURCE, inner, new int[] { 5098 }).toOutputStream(other.getOutputStream());

		// Reads straight from the socket, so this blocks until the leader forwards.
		Message forwarded = Message.fromInputStream(other.getInputStream());
		assertEquals("through the leader", new String(forwarded.getBufferPayload()));
		Await.until("the leader's listener", () -> listener.seen.contains("PLAIN:through the leader"));
	}
}
