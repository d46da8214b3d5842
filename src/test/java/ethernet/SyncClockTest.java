package ethernet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

import util.Await;
import util.Bin;
import util.Clock;

// Clock sync against a slow host leader: a reply that comes after its request timed out is not the answer to the next.
public class SyncClockTest {

	static final long LEADER_AHEAD = 10000000;	// the leader's clock, 10 s ahead of this one

	@Test
	public void aLateReplyIsNotTakenForTheNextRequest() throws IOException {
		MultiPeer mp = new MultiPeer();
		String leader = mp.getLocalIPPort().getAddress().getHostAddress() + ":4000";
		// Port 4000 is below the peer's own port, so this dialled end leads the host and receives
		// the sync requests.
		Socket socket = DestinationsTest.dial(mp.getLocalIPPort().getPort(), leader.length(), leader);
		// Nagle's algorithm is turned off so that replies leave at once and keep to the planned
		// delays.
		socket.setTcpNoDelay(true);
		Thread answers = new Thread(() -> {
			try {
				// the first reply comes 130 ms after its request, past the 100 ms wait, the others 60 ms after; each is stamped half way
				for (int delay = 130;; delay = 60) {
					Message.fromInputStream(socket.getInputStream());
					Await.pause(delay / 2);
					long stamp = System.nanoTime() / 1000 + LEADER_AHEAD;
					Await.pause(delay / 2);
					new MessageSyncTime(MessageTest.SOURCE, Bin.longToQWord(stamp)).toOutputStream(socket.getOutputStream());
				}
			} catch (IOException e) {
			}
		});
		answers.setDaemon(true);
		answers.start();

		Await.until("a clock sync round", () -> Clock.getError() > 0);
		// Values are in microseconds: 10000000 is 10 s, and the tolerance is 20 ms.
		assertEquals(LEADER_AHEAD, Clock.getOffset(), 20000);
	}
}
