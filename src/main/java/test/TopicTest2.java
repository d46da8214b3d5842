/*
 * Same console publisher and subscriber on topic "GPS01", but the TopicsScope is built on a
 * MultiPeer created with 7000. The listener that main registers is a TopicTest, so received
 * messages print through TopicTest.onMessage rather than through this class.
 */
package test;

import dcps.Topic;
import dcps.TopicListener;
import dcps.TopicsScope;

import ethernet.Message;
import ethernet.MultiPeer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import util.Clock;

public class TopicTest2 implements TopicListener {
	
	public void onMessage(Topic t, Message m) {
		byte[] buf = m.getBufferPayload();
		String s = new String(buf);
		String source = m.getSourceIPPort().toString();
		// A negative value here means the sender's timestamp is ahead of the local Clock reading.
		long diff = Clock.currentMicros() - m.getTimeStamp();
		System.out.println("TopicTest onMessage: -- Topic:"+t.getName()+" from:"+source+"  delay:"+diff+" -- Message: " + s);

	}
	
	public static void main(String[] args)
	{
		TopicTest sensor = new TopicTest();
		TopicsScope ts = new TopicsScope(new MultiPeer(7000));
		Topic t1 = ts.lookup("GPS01");
		t1.addListener(sensor);
		
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String s = "";
		while(s != null)
		{
			System.out.print(">");
			try {s = stdin.readLine();} catch (IOException e) {break;}
			if (s == null) break;
			t1.publish(s.getBytes());
		}
		
	}
}
