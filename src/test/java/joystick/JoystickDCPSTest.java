package joystick;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import dcps.Topic;
import dcps.TopicsScope;
import ethernet.MultiPeer;
import util.Await;

public class JoystickDCPSTest {

	// The joystick publisher, with the stand-in stick of stubs/ fed on standard input.
	@Test
	public void publishesEachMoveOfTheStickOnT01() throws IOException {
		// Both properties and setIn come before JoystickDCPS is created, so JInput loads
		// StickEnvironment, whose reader thread then reads the pipe.
		System.setProperty("jinput.plugins", "standin.StickEnvironment");
		System.setProperty("jinput.useDefaultPlugin", "false");
		PipedOutputStream keyboard = new PipedOutputStream();
		System.setIn(new PipedInputStream(keyboard));
		List<String> received = new CopyOnWriteArrayList<String>();
		TopicsScope subscriber = new TopicsScope();
		subscriber.lookup("T01").addListener((t, m) -> received.add(new String(m.getBufferPayload())));
		TopicsScope publisher = new TopicsScope(new MultiPeer());
		Topic t01 = publisher.lookup("T01");
		Await.until("the peers to connect", () -> publisher.getMultiPeer().isDestinationContained(subscriber.getMultiPeer().getLocalIPPort()));
		Await.pause(1000);

		new JoystickDCPS(t01);
		keyboard.write("1 0 0 1 0.25 1 0\n".getBytes());
		keyboard.flush();
		// Axes from -1 to 1 scale to 0 to 1000, as the last test shows: X 1 gives 1000, Y 0 gives
		// 500, and the hat 0.25 prints with two decimals.
		Await.until("the first move", () -> received.contains("true:false:false:true:0.25:1000:500"));
		keyboard.write("0 1 1 0 0.875 -1 0.5\n".getBytes());
		keyboard.flush();
		// 0.875 prints as 0.88, and Y 0.5 gives 750, half way between 500 and 1000.
		Await.until("the second move", () -> received.contains("false:true:true:false:0.88:0:750"));
	}

	@Test
	public void textFormAndAxisScale() {
		JoystickData data = new JoystickData();
		data.fromString("true:false:true:false:0.5:1000:0");
		assertEquals("true:false:true:false:0.50:1000:0", data.toString());
		data.fromString("false:false:0.5:0:0");
		assertEquals("a short text keeps the state", "true:false:true:false:0.50:1000:0", data.toString());

		assertEquals(0, JoystickDCPS.getAxisValue(-1f));
		assertEquals(500, JoystickDCPS.getAxisValue(0f));
		assertEquals(1000, JoystickDCPS.getAxisValue(1f));
	}
}
