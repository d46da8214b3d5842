/*
 * Publishes numbered messages on topic "T01" forever, restarting a Chronometer after each send and
 * busy-waiting until at least 100 microseconds have passed.
 */
package test;

import dcps.Topic;
import dcps.TopicsScope;

import util.Clock;

public class TopicStresser{
	
	public static void main(String[] args)
	{
		TopicsScope ts = new TopicsScope();
		Topic t1 = ts.lookup("T01");
		Clock.Chronometer crono = new Clock.Chronometer();
		String s = "MESSAGE LIGHT LOAD ";
		int i = 0;
		while(true)
		{
			String s1 = s + i;
			t1.publish(s1.getBytes());
			i++;
			crono.start();
			// busy-wait 100 microseconds between messages
			while(crono.diffNow()<100);
		}
		
	}
}
