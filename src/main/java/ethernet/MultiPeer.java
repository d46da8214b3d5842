/*
 * Links this process to other peers over TCP and hands their messages to registered listeners.
 * Setup binds a server port, then starts an accept thread that turns each incoming socket into a
 * Destination and a propagation thread that drains received messages to listeners; it also starts
 * multicast discovery and, by option, the clock-sync and proxy modules. Outgoing messages go
 * either straight to every destination or, with the proxy option, straight to same-host
 * destinations plus one wrapper per remote host sent to that host's leader. Destinations whose
 * send fails are removed from the shared PeersSet, and each sent message is also given to local
 * listeners on the caller's thread.
 */
package ethernet;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import ethernet.Message.MessageType;
import util.Log;
import util.Log.LogType;
import util.Net;

public class MultiPeer {

	/**
	 * Read by InitMultiPeer when it creates the modules; SENDBYPROXY is also read on every send.
	 */
	private static boolean OPTION_SYNCCLOCKS = true;
	private static boolean OPTION_SENDBYPROXY = true;

	private static String defaultAddressMulticast = "228.10.1.1";
	private static int defaultPortMulticast = 7110;
	/**
	 * Only the first port tried; setServerSocket walks upward from it when it is taken.
	 */
	private static int defaultPortServer = 5000;

	/**
	 * General listeners receive every message, whatever its type.
	 */
	private ArrayList<MultiPeerListener> generalListeners;
	/**
	 * InitMultiPeer puts an empty list under every MessageType, so get(type) in the add, remove
	 * and propagate methods always finds a list.
	 */
	private HashMap<MessageType, ArrayList<MultiPeerListener>> specificListeners;
	/**
	 * All connected peers, grouped by host IP; built only after setServerSocket so its local node
	 * carries the port actually bound.
	 */
	private PeersSet destinationsSet;
	/**
	 * May end up higher than the requested port once setServerSocket has run.
	 */
	private IPPort localServiceIPPort;
	private ServerSocket servSock;
	/**
	 * Filled by OnMessage and drained by PropagationThread; created in the constructor, not in
	 * InitMultiPeer.
	 */
	private QueueMessage receivedMessages;
	
	public IPPort getLocalIPPort() {
		return localServiceIPPort;
	}

	
	public MultiPeer(int initialPort, String ipMulticast, int portMulticast) {
		generalListeners = null;
		specificListeners = null;
		destinationsSet = null;
		localServiceIPPort = null;
		servSock = null;
		receivedMessages = new QueueMessage();

		InitMultiPeer(initialPort, ipMulticast, portMulticast);
	}

	public MultiPeer(int initialPort) {
		this(initialPort, defaultAddressMulticast, defaultPortMulticast);
	}

	public MultiPeer() {
		this(defaultPortServer, defaultAddressMulticast, defaultPortMulticast);
	}

	/**
	 * The order matters: the listener maps come first because the modules register into them, and
	 * the server socket is bound before the PeersSet because binding can change the local port. If
	 * no port can be bound, no threads or discovery start, but SyncClock and ProxyManager are
	 * still created.
	 */
	public void InitMultiPeer(int initialPort, String ipMulticast, int portMulticast) {
		
		

		generalListeners = new ArrayList<MultiPeerListener>();
		specificListeners = new HashMap<MessageType, ArrayList<MultiPeerListener>>();
		for (MessageType mType : MessageType.values()) {
			specificListeners.put(mType, new ArrayList<MultiPeerListener>());
		}

		localServiceIPPort = new IPPort(Net.getFavouriteLocalIP(), initialPort);

		// On success localServiceIPPort holds the bound port, which may differ from initialPort.
		boolean readyToAcceptConnections = setServerSocket();
		
		// instanciate local list of destinations
		destinationsSet = new PeersSet(localServiceIPPort);

		if (readyToAcceptConnections) {
			// if accepted connections allowed then init propagate and
			// serverthreads

			// propagate of messages (incoming messages are queued and
			// propagated by this thread)
			Thread propagation = new PropagationThread();
			// With the standard MAX_PRIORITY of 10 this is priority 6, below the accept thread.
			propagation.setPriority(Thread.MAX_PRIORITY - 4);
			propagation.start();

			// service connections (accepting incoming connections)
			Thread server = new ServerThread();
			server.setPriority(Thread.MAX_PRIORITY);
			server.start();

			// discovery module
			new DiscoveringService(this, new IPPort(ipMulticast, portMulticast));
		} else
			Log.logMessage(LogType.ERROR, "MultiPeer Connection server: cannot open server socket. ");

		// adding base modules listeners
		// Clock: sincronize clocks between peers
		if (OPTION_SYNCCLOCKS)
			new SyncClock(this);
		// ProxyManager: send proxy message to peers
		if (OPTION_SENDBYPROXY)
			new ProxyManager(this);

	}
	
	
	/**
	 * PeersSet takes the leader of the host with the lowest IP value and returns null when that
	 * leader is greater than the local endpoint.
	 */
	public Destination getNetworkLeader(){
		return destinationsSet.getGeneralLeader();
		
	}
	

	/**
	 * Null when the local port is lower than every connected port on this host; with local port
	 * 5000 and same-host peers on 5001 and 5002 it is null, and with local port 5003 it is the
	 * peer on 5001.
	 */
	public Destination getLocalLeader(){
		return destinationsSet.getNodeLeader(getLocalIPPort().getIpAddressAsLong());
	}
	
	public Destination getDestinationByIPPort(IPPort ipp){
		Destination retval = destinationsSet.getDestinationByIPPort(ipp);
		return retval;
	}
	

	/**
	 * Tries up to 100 consecutive ports. If 5000 is busy and 5001 is free, it binds 5001 and
	 * localServiceIPPort becomes 5001. After 100 failures it returns false, and the port left in
	 * localServiceIPPort is initialPort + 100.
	 */
	private boolean setServerSocket() {

		boolean retval = false;
		int numberOfAttemps = 0;
		while (numberOfAttemps < 100) {
			try {
				servSock = new ServerSocket(localServiceIPPort.getPort());
				retval = true;
				Log.logMessage(LogType.INFO, "MultiPeer Connection server: Connected in port: " + localServiceIPPort.getPort());
				break;
			} catch (IOException e) {
				Log.logMessage(LogType.WARNING, "MultiPeer Connection server: port not available: " + localServiceIPPort.getPort());
				localServiceIPPort = new IPPort(localServiceIPPort.getAddress(), localServiceIPPort.getPort() + 1);
				numberOfAttemps++;
			}
		}
		return retval;
	}

	/**
	 * The chosen destinations are copied into a temporary PeersSet so the same host grouping and
	 * leader choice apply to this subset alone. The returned array lists the destinations that
	 * failed, which are also removed from the main set.
	 */
	public Destination[] send(Destination[] destArray, Message m) {
		
		PeersSet auxDestSet = new PeersSet(getLocalIPPort());
		for (Destination dest : destArray)
			auxDestSet.addDestination(dest);

		// sending by proxy or directly
		Destination[] retval = null;
		if (OPTION_SENDBYPROXY)
			retval = sendByProxyPeersSet(m, auxDestSet);
		else
			retval = sendDirectPeersSet(m, auxDestSet);

		// Local listeners receive the sent message synchronously, after the network sends.
		propagateNewMessage(m);

		return retval;
	}

	/**
	 * Sends to every known destination; the list of failed destinations is discarded here.
	 */
	public void send(Message m) {
		// sending using destinations set
		if (OPTION_SENDBYPROXY)
			sendByProxyPeersSet(m, destinationsSet);
		else
			sendDirectPeersSet(m, destinationsSet);

		propagateNewMessage(m);
	}

	/**
	 * Same-host destinations get the message directly. Each remote host gets one
	 * MessageProxyWrapper sent to its leader, naming the host's other ports for that leader to
	 * forward to. With a remote host on ports 6000, 6001 and 6002, a single wrapper goes to 6000
	 * listing 6001 and 6002. Only a failed send to a leader is recorded here.
	 */
	private Destination[] sendByProxyPeersSet(Message m, PeersSet pSet) {
		ArrayList<Destination> toRemove = new ArrayList<Destination>();

		// sending to local destinations
		Destination[] toSendMessage = pSet.getLocalDestinations();
		// Null when no destination shares the local IP.
		if (toSendMessage != null)
			for (Destination dest : toSendMessage)
			{
				boolean success = dest.send(m);
				if (!success)
					toRemove.add(dest);
			}

		// sending a proxy message to the leader of each remote node
		for (long ip : pSet.getPeersSetIPs())
			if (ip != pSet.getLocalNode().getIpAddressAsLong()) {
				Destination leader = pSet.getNodeLeader(ip);
				if (leader != null) {
					MessageProxyWrapper proxyMsg = new MessageProxyWrapper(getLocalIPPort(), m, pSet.getRemoteNoLeaderDestPorts(ip));
					boolean success = leader.send(proxyMsg);
					if (!success)
						toRemove.add(leader);
				}
			}
		
		// removing unavailable destinations
		for (Destination dest : toRemove)
			removeDestination(dest);
		
		return toRemove.toArray(new Destination[] {});

	}

	/**
	 * Sends one copy to every destination of every host, with no proxy step.
	 */
	private Destination[] sendDirectPeersSet(Message m, PeersSet pSet) {
		ArrayList<Destination> toRemove = new ArrayList<Destination>();

		for (long ip : pSet.getPeersSetIPs()) {
			Destination[] destList = pSet.getIPDestinations(ip);
			if (destList != null)
				for (Destination dest : destList) {
					boolean success = dest.send(m);
					if (!success)
						toRemove.add(dest);
				}
		}

		// removing unavailable destinations
		for (Destination dest : toRemove)
			removeDestination(dest);
		
		return toRemove.toArray(new Destination[] {});
	}

	/**
	 * Only queues the message; listeners run later on PropagationThread, so the caller does not
	 * wait for listener code.
	 */
	public void OnMessage(Message m) {
		// adding message to the received messages queue
		receivedMessages.push(m);
	}

	public void addGeneralListener(MultiPeerListener obj) {
		// Locking the list keeps adds and removes from overlapping a propagation pass over it.
		synchronized (generalListeners) {
			generalListeners.add(obj);
		}
	}

	public void removeGeneralListener(MultiPeerListener obj) {
		synchronized (generalListeners) {
			generalListeners.remove(obj);
		}
	}

	public void addSpecificListener(MessageType type, MultiPeerListener obj) {
		synchronized (specificListeners) {
			specificListeners.get(type).add(obj);
		}
	}

	public void removeSpecificListener(MessageType type, MultiPeerListener obj) {
		synchronized (specificListeners) {
			specificListeners.get(type).remove(obj);
		}
	}
	
	
	public boolean isDestinationContained(IPPort ipp){
		return destinationsSet.isDestinationContained(ipp);
	}

	/**
	 * Connects out only when the target endpoint is greater than the local one; the lower peer
	 * waits for the incoming socket instead, so each pair of peers opens a single connection.
	 * Returns false when the endpoint is already known, is not greater, or the connect fails.
	 */
	public boolean addDestination(IPPort ipp) {
		boolean retval = false;
		Destination dest = null;

		// connect only if the ip (and port if not) is greater than the local
		// iport
		// so if client igp is equal server ip then accept connection avoiding
		// double connections
		boolean shouldConnect = ipp.isGreater(localServiceIPPort);

		// if is already in then return
		boolean alreadyContained = isDestinationContained(ipp);

		// create, connect, and add to the list
		if (!alreadyContained && shouldConnect) {

			// building and connecting the destination to the IP Port
			dest = new Destination(this);
			boolean connected = dest.connect(ipp);

			// if successful then adding to list
			if (connected) {
				destinationsSet.addDestination(dest);
				propagateNewConection(dest);
				retval = true;
			}
		}
		
		return retval;
	}

	/**
	 * Used for sockets accepted by ServerThread; listeners are told of the connection whenever
	 * accepted() succeeds.
	 */
	public boolean addDestination(Socket sock) {
		boolean retval = false;

		// create, connect, and add to the list
		// building and connecting the destination to the IP Port
		Destination dest = new Destination(this);
		boolean connected = dest.accepted(sock);

		// if successful then adding to list
		if (connected) {
			destinationsSet.addDestination(dest);

			propagateNewConection(dest);

			retval = true;
		}

		return retval;
	}

	public synchronized void removeDestination(Destination dest) {
		Log.logMessage(LogType.INFO, "MultiPeer: Removing destination: " + dest.getIPPort().toString());
		destinationsSet.removeDestination(dest);

	}

	/**
	 * A listener registered for several message types gets onNewConnection once per type, plus
	 * once more if it is also a general listener. A listener that throws is logged and skipped, so
	 * the remaining listeners still run.
	 */
	private void propagateNewConection(Destination dest) {
		// propagating to general listeners
		synchronized (generalListeners) {
			for (MultiPeerListener listener : generalListeners)
				try {
					listener.onNewConnection(dest);
				} catch (Exception e) {
					Log.logMessage(LogType.ERROR, "MultiPeer: Erron in listener onNewConnection callback: " + listener.getClass().getName());
				}
		}

		// propagating to specific listeners
		synchronized (specificListeners) {
			for (MessageType type : MessageType.values())
				for (MultiPeerListener listener : specificListeners.get(type))
					try {
						listener.onNewConnection(dest);
					} catch (Exception e) {
						Log.logMessage(LogType.ERROR, "MultiPeer: Erron in listener onNewConnection callback: " + listener.getClass().getName());
					}
		}

	}

	/**
	 * General listeners run first, then the listeners for this message's type; a listener in both
	 * groups gets the message twice.
	 */
	private void propagateNewMessage(Message m) {
		// propagating to general listeners
		synchronized (generalListeners) {
			for (MultiPeerListener listener : generalListeners)
				try {
					listener.onMessage(m);
				} catch (Exception e) {
					Log.logMessage(LogType.ERROR, "MultiPeer: Erron in listener OnMessage callback: " + listener.getClass().getName());
				}
		}

		// propagating to specific listeners
		synchronized (specificListeners) {
			for (MultiPeerListener listener : specificListeners.get(m.getType()))
				try {
					listener.onMessage(m);
				} catch (Exception e) {
					Log.logMessage(LogType.ERROR, "MultiPeer: Erron in listener OnMessage callback: " + listener.getClass().getName());
				}
		}

	}

	/**
	 * pull blocks until a message arrives, so the loop does not spin; the loop condition holds for
	 * as long as the thread runs.
	 */
	private class PropagationThread extends Thread {
		@Override
		public void run() {

			while (Thread.currentThread().isAlive()) {
				Message m = receivedMessages.pull();
				if (m != null)
					propagateNewMessage(m);
			}

		}

	}

	
	/**
	 * Accepts one socket at a time and sets it up on this thread before the next accept. The first
	 * IOException ends the thread for good.
	 */
	private class ServerThread extends Thread {
		@Override
		public void run() {

			while (Thread.currentThread().isAlive()) {
				try {
					Socket s = servSock.accept();
					addDestination(s);
				} catch (IOException e) {
					Log.logMessage(LogType.ERROR, "MultiPeer: Error accepting connection. Server thread exit.");
					break;
				}
			}

		}

	}
	

}
