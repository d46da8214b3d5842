/*
 * Callback a Topic invokes for each received data message.
 */
package dcps;

import ethernet.Message;

public interface TopicListener {

	public void onMessage(Topic topic, Message msg);
}
