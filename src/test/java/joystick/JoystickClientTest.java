/*
 * Drives JoyPanel without a window: it publishes on T01 until the panel's joyData matches, then
 * checks that Stop enables Start and the topic field and freezes the shown state, and that Start
 * makes the panel follow T01 again.
 */
package joystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dcps.Topic;
import dcps.TopicsScope;
import util.Await;

// The client window, with its Stop and Start buttons, on a headless JoyPanel.
public class JoystickClientTest {

	static final String PRESSED = "true:false:false:true:0.25:1000:500", MOVED = "false:true:false:false:0.75:0:1000";

	@Test
	public void panelShowsPublishedStateAndStopStartFollowTheSubscription() {
		JoystickClient.JoyPanel panel = new JoystickClient.JoyPanel(null);
		Topic t01 = new TopicsScope().lookup("T01");

		Await.until("the panel to show the state", () -> t01.publish(PRESSED.getBytes()) && panel.joyData.toString().equals(PRESSED));

		panel.stopButton.doClick();
		assertTrue(panel.startButton.isEnabled() && panel.topicName.isEnabled());
		// The pause lets the unsubscribe take effect before MOVED is sent.
		Await.pause(1000);
		t01.publish(MOVED.getBytes());
		Await.pause(500);
		assertEquals(PRESSED, panel.joyData.toString());

		panel.startButton.doClick();
		Await.until("the panel to follow again", () -> t01.publish(MOVED.getBytes()) && panel.joyData.toString().equals(MOVED));
	}
}
