/*
 * A blocking FIFO of messages: push appends and wakes one waiter, and pull waits until the queue
 * is non-empty, then removes the oldest message.
 */
package ethernet;

import java.util.ArrayList;

import util.Log;
import util.Log.LogType;

public class QueueMessage {
	private ArrayList<Message> queue;

	public QueueMessage() {
		queue = new ArrayList<Message>();
	}
	
	public synchronized void push(Message m) {
		queue.add(m);
		notify();
	}
	
	public synchronized int size() {
		return queue.size();
	}
	
	public synchronized Message pull() {
		Message retval = null;

		// The loop re-checks the queue after each wake-up before removing anything.
		while (queue.size() <= 0)
			try {
				// An interrupt is logged, and the wait then continues.
				wait();
			} catch (InterruptedException e) {
				Log.logMessage(LogType.ERROR, "MessageQueue: Wait interrupted.");
				e.printStackTrace();
			}
		
		retval = queue.remove(0);
		return retval;
	}

	
	
	
}
