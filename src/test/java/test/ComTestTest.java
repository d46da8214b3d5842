/*
 * Starts the Python GPS stub, waits for its serial device to appear, runs ComTest.main on a daemon
 * thread and checks that two NMEA sentences written to the stub arrive as GPS01 payloads. Writing
 * waits for ComTest's peer to connect and then one more second, so the sentences are not sent
 * before the link exists.
 */
package test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import dcps.TopicsScope;
import ethernet.Destination;
import ethernet.Message;
import ethernet.MultiPeerListener;
import util.Await;

// The GPS serial bridge, with the stand-in GPS receiver of stubs/ on a pseudo-terminal.
public class ComTestTest {

	static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
	static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

	@Test
	public void publishesEachSentenceOnGPS01() throws IOException, InterruptedException {
		// The stub's output and errors go to the test's own, so its messages show in the test log.
		Process receiver = new ProcessBuilder("python3", "stubs/gps_receiver.py").redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream sentences = receiver.getOutputStream()) {
			Await.until("the serial port", () -> new File("/dev/tty.Rikaline-SPP").exists());
			List<String> received = new CopyOnWriteArrayList<String>();
			List<Destination> connected = new CopyOnWriteArrayList<Destination>();
			TopicsScope subscriber = new TopicsScope();
			subscriber.lookup("GPS01").addListener((t, m) -> received.add(new String(m.getBufferPayload())));
			subscriber.getMultiPeer().addGeneralListener(new MultiPeerListener() {
				public void onNewConnection(Destination dest) {
					connected.add(dest);
				}

				public void onMessage(Message m) {
				}
			});
			Thread bridge = new Thread(() -> ComTest.main(new String[0]));
			bridge.setDaemon(true);
			bridge.start();
			Await.until("ComTest's peer", () -> !connected.isEmpty());
			Await.pause(1000);

			sentences.write((RMC + "\n" + GGA + "\n").getBytes());
			sentences.flush();
			// Each sentence is expected back with CR LF at the end, though it was written with LF
			// only.
			Await.until("both sentences", () -> received.contains(RMC + "\r\n") && received.contains(GGA + "\r\n"));
		}
		receiver.waitFor();
	}
}
