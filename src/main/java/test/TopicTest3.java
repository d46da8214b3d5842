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

public class TopicTest3 implements TopicListener {
	
	public void onMessage(Topic t, Message m) {
		byte[] buf = m.getBufferPayload();
		String s = new String(buf);
		String source = m.getSourceIPPort().toString();
		long diff = Clock.currentMicros() - m.getTimeStamp();
		System.out.println("TopicTest onMessage: -- Topic:"+t.getName()+" from:"+source+"  delay:"+diff+" -- Message: " + s);

	}
	
	public static void main(String[] args)
	{
		TopicTest sensor = new TopicTest();
		TopicsScope ts = new TopicsScope(new MultiPeer(7000,"225.10.9.8",7654));
		Topic t1 = ts.lookup("T01");
		t1.addListener(sensor);
		
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String s = "";
		while(s != null)
		{
			System.out.print(">");
			try {s = stdin.readLine();} catch (IOException e) {break;}
			if (s == null) break;
			// Each line, without its trailing newline, is published as default-charset bytes, and
			// an empty line publishes an empty payload.
			t1.publish(s.getBytes());
		}
		
	}
}
