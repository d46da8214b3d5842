/*
 * Console chat over a MultiPeer: each line typed on standard input is sent as a plain message
 * stamped with the local address. Two listeners print what arrives, one registered for every
 * message and one only for PLAIN messages. Input stops at end of stream or on a read error.
 */
package test;

import ethernet.Destination;
import ethernet.Message;
import ethernet.MessagePlain;
import ethernet.MultiPeer;
import ethernet.MultiPeerListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MultiPeerTest implements MultiPeerListener {

	private String name = "";
	
	MultiPeerTest(String n){name = n;}
	
	public void onMessage(Message m) {
		System.out.println("Sensor "+ name +": MsgType:" + m.getType().toString() + " : Received message: " + new String(m.getBufferPayload()));
	}

	public void onNewConnection(Destination dest) {		
	}

	public static void main(String[] args)
	{
		MultiPeer mp = new MultiPeer();
		MultiPeerTest sensor1 = new MultiPeerTest("S001");
		mp.addGeneralListener(sensor1); // gets all messages received
		MultiPeerTest sensor2 = new MultiPeerTest("S002");
		mp.addSpecificListener(Message.MessageType.PLAIN, sensor2); // gets only PLAIN messages
		
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String s = "";
		while(s != null)
		{
			System.out.print(">");
			try {s = stdin.readLine();} catch (IOException e) {break;}
			if (s == null) break;
			// getBytes uses the platform default charset, which is the same default onMessage uses
			// to decode the payload.
			mp.send(new MessagePlain(mp.getLocalIPPort(), s.getBytes()));
		}
		
	}
}
