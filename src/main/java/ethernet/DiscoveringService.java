/*
 * Finds peers by multicast. It joins the group named by its IPPort and starts two threads. The
 * writer repeatedly multicasts the local IPPort text. The reader parses each incoming datagram as
 * an IPPort. An IPPort that is neither this node's own echo nor already known is added to the
 * MultiPeer as a destination; this also resets the writer's period to the minimum and wakes it.
 * Between announcements the writer waits for a period that grows by half each round, up to a cap.
 * A thread that hits more than five consecutive network errors stops the service and closes the
 * socket.
 */
package ethernet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import util.Log;

public class DiscoveringService {

	/**
	 * Announcement period bounds in milliseconds, used as the wait timeout.
	 */
	private static int periodDiffusionMIN = 100;
	private static int periodDiffusionMAX = 10000;
	/**
	 * Consecutive I/O failures tolerated per thread; the sixth in a row stops the service.
	 */
	private static int MAX_NET_TRIES = 5;
	
	private int periodDiffusion = periodDiffusionMIN;
	private IPPort muticastIPPort = null;
	private MulticastSocket socket = null;
	private InetAddress group = null;
	private MultiPeer multiPeer = null;
	/**
	 * Raised for each newly detected peer; while it is positive, the writer skips its wait and
	 * announces at once.
	 */
	private int newPeerDetectedCounter=0;
	private boolean connected = false;

	public boolean isConnected() { return connected; }

	DiscoveringService(MultiPeer mp, IPPort ipp) {

		multiPeer = mp;
		muticastIPPort = ipp;
		
		//Start service
		startDiscoveringService();
	}

	private void startDiscoveringService() {
	
		//Unknown multicast host (already logged): no discovery
		if(muticastIPPort.getAddress()==null) return;

		//Create address
		try {
			group = InetAddress.getByName(muticastIPPort.getAddress().getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}

		//Create socket
		try {
			socket = new MulticastSocket(muticastIPPort.getPort());
			socket.joinGroup(group);
			
		} catch (IOException e) {
			e.printStackTrace();
			stopDiscoveringService();
			return;
		}
		
		// Set only after the join succeeds; both threads loop only while it stays true.
		connected=true;

		Thread readTh = new DiscoverReadThread(); 
		readTh.setPriority(Thread.MAX_PRIORITY);
		readTh.start();
		
		Thread writeTh = new DiscoverWriteThread();
		writeTh.setPriority(Thread.MAX_PRIORITY);
		writeTh.start();
	}

	private void stopDiscoveringService() {
		
		connected=false;
		if(socket!=null)
			socket.close();
	}
	
	private synchronized void waitToNextLoop(){
		
		// wait releases this lock, so notifyIPPortReception can enter and wake the writer early.
		if (newPeerDetectedCounter <= 0){
			try {
				wait(this.periodDiffusion);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// After the decrement the period grows by half, capped: starting at 100 ms it runs 100,
		// 150, 225, 337, 505 and so on, until it stays at 10000.
		newPeerDetectedCounter--;
		
		//Backoff (adaptive period)
		periodDiffusion = Math.min(periodDiffusionMAX, periodDiffusion + (periodDiffusion/2));
	}
	
	/**
	 * Runs on the reader thread; since both methods lock this instance, notify wakes a writer
	 * blocked in waitToNextLoop.
	 */
	private synchronized void notifyIPPortReception(IPPort ipPort)
	{
		//Reset period when new peer detected
		periodDiffusion = periodDiffusionMIN; 
		newPeerDetectedCounter++;
		notify();
	}

	private class DiscoverReadThread extends Thread {
		
		public void run() {
			
			// Datagrams longer than 256 bytes are truncated to fit.
			byte[] buffer = new byte[256];
			DatagramPacket packet = new DatagramPacket(buffer,
					buffer.length);
			int tries = 0;
			
			while(Thread.currentThread().isAlive() && connected) {
				try {
					// Zeroed on every pass because the whole array, not just the received length,
					// is turned into a string below.
					for(int i=0;i<buffer.length;i++){
						buffer[i]=0;
					}
					// The length must be reset because receive shrinks it to the size of the
					// previous packet.
					packet.setLength(buffer.length);
					socket.receive(packet);
					tries = 0;
				} catch (IOException e1) {
					Log.logMessage(Log.LogType.WARNING,"Discovering Service: Read Thread: Network error. Retrying...");
					tries++;
					if(tries>MAX_NET_TRIES){ 
						Log.logMessage(Log.LogType.ERROR,"Discovering Service: Severe network error. Exit reading thread.");
						stopDiscoveringService();
						return;
					}
					continue;
				}
		
				// Trailing zero bytes become NUL characters, which the trim in parseIPPort strips
				// from the port text.
				String mensaje = new String(packet.getData());
				
				IPPort receivedPeerIPPort = IPPort.parseIPPort(mensaje);
				
				if(multiPeer!=null && receivedPeerIPPort!=null) {
					
					// isEqual compares GUIDs, so the echo test matches on address and port
					// together.
					boolean isMyEcho = receivedPeerIPPort.isEqual(multiPeer.getLocalIPPort());
					
					if ((!isMyEcho) && 
					    (!multiPeer.isDestinationContained(receivedPeerIPPort))){
						
						notifyIPPortReception(receivedPeerIPPort);
						multiPeer.addDestination(receivedPeerIPPort);
					}
				}

			}
			
			Log.logMessage(Log.LogType.WARNING,"Discovering Service: Exit reading thread.");
		}
		
	} //Class
	
	private class DiscoverWriteThread extends Thread {
		
		public void run() {
			
			byte[] buffer = null;
			DatagramPacket packet = null;
			int tries = 0;
			
			while(Thread.currentThread().isAlive() && connected) {				
				if(multiPeer!=null) {
					// Announces the same host:port text that the reader parses back with
					// parseIPPort.
					String mensaje = multiPeer.getLocalIPPort().toString();
					buffer = mensaje.getBytes();
					
					packet = new DatagramPacket(buffer,
							buffer.length,group,muticastIPPort.getPort());
							
					try {
						socket.send(packet);
						tries = 0;
					} catch (IOException e1) {
						Log.logMessage(Log.LogType.WARNING,"Discovering Service: Write Thread: Network error. Retrying...");
						tries++;
						if(tries>MAX_NET_TRIES){ 
							Log.logMessage(Log.LogType.ERROR,"Discovering Service: Severe network error. Exit writing thread.");
							stopDiscoveringService();
							return;
						}
					}	
				}

				waitToNextLoop();
			}
			
			Log.logMessage(Log.LogType.WARNING,"Discovering Service: Exit writing thread.");
		}
		
	} //Class
	
	private class StaticPeersThread extends Thread {
		
		public void run() {
			
			ArrayList<String> peersList = new ArrayList<String>();
			String strIP = multiPeer.getLocalIPPort().getAddress().getHostAddress();
			
			//Now hardcoded
			peersList.add(strIP+":5000");
			peersList.add(strIP+":5001");
			peersList.add(strIP+":5002");
			peersList.add(strIP+":5003");
			peersList.add(strIP+":5004");
			
			while(Thread.currentThread().isAlive() && connected) {				
				if(multiPeer!=null) {
					
					for(String peer: peersList) {
						
						IPPort staticIPPort = IPPort.parseIPPort(peer);
						boolean isMyIdentity = staticIPPort.isEqual(multiPeer.getLocalIPPort());
						if(!isMyIdentity){
							multiPeer.addDestination(staticIPPort);
						}
						
					}
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Log.logMessage(Log.LogType.WARNING,"Discovering Service: Exit static peers thread.");
		}
		
	} //Class
}
