/*
 * Subscribes to topic "GPS01" and publishes each line typed on standard input to it, printing
 * every received message with its topic, source and delay.
 */
package test;

import dcps.Topic;
import dcps.TopicListener;
import dcps.TopicsScope;

import ethernet.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import util.Clock;

public class TopicTest implements TopicListener {
	
	public void onMessage(Topic t, Message m) {
		byte[] buf = m.getBufferPayload();
		String s = new String(buf);
		String source = m.getSourceIPPort().toString();
		// The delay is local Clock.currentMicros minus the message timestamp, so it includes any
		// offset applied to Clock in this process.
		long diff = Clock.currentMicros() - m.getTimeStamp();
		System.out.println("TopicTest onMessage: -- Topic:"+t.getName()+" from:"+source+"  delay:"+diff+" -- Message: " + s);

	}
	
	public static void main(String[] args)
	{
		TopicTest sensor = new TopicTest();
		TopicsScope ts = new TopicsScope();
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
