/*
 * Keeps the connected endpoints that share one host IP, keyed by port, and tracks the lowest-port
 * endpoint as that host's leader. PeersSet creates one instance per IP and reads its fields
 * directly. Add and remove refuse a destination from another IP, and both recompute the leader
 * after every change.
 */
package ethernet;

import java.util.HashMap;

import util.Log;
import util.Log.LogType;

public class PeersNode {

	long IPAsLong;

	Destination nodeLeader;

	HashMap<Integer, Destination> nodeEndPoints;

	PeersNode(long ip) {

		IPAsLong = ip;
		nodeLeader = null;
		nodeEndPoints = new HashMap<Integer, Destination>();

	}

	boolean containsPort(int port) {
		return nodeEndPoints.containsKey(port);
	}



	/**
	 * A port already present keeps its existing destination, and the method returns false.
	 */
	boolean addDestination(Destination dest) {
		boolean retval = false;

		long ip = dest.getIPPort().getIpAddressAsLong();
		int port = dest.getIPPort().getPort();

		if (IPAsLong != ip) {
			Log.logMessage(LogType.ERROR, "EndPointsSet addDestination: Wrong IP. No added. ");
			return false;
		}

		if (!nodeEndPoints.containsKey(port)) {
			nodeEndPoints.put(port, dest);
			refreshLeader();
			retval = true;
		}

		return retval;
	}

	boolean removeDestination(Destination dest) {
		boolean retval = false;

		long ip = dest.getIPPort().getIpAddressAsLong();
		int port = dest.getIPPort().getPort();

		if (IPAsLong != ip) {
			Log.logMessage(LogType.ERROR, "EndPointsSet removeDestination: Wrong IP. No removed. ");
			return false;
		}

		Object removed = nodeEndPoints.remove(port);
		if (removed != null) {
			refreshLeader();
			retval = true;
		}

		return retval;
	}

	// the leader is the end point with the lowest port
	private void refreshLeader() {
		// With ports 6002, 6000 and 6001 the leader is 6000; with no endpoints the leader becomes
		// null.
		int currentPort = Integer.MAX_VALUE;
		Destination currentLeader = null;
		for (Destination dest : nodeEndPoints.values())
			if (dest.getIPPort().getPort() < currentPort) {
				currentPort = dest.getIPPort().getPort();
				currentLeader = dest;
			}
		nodeLeader = currentLeader;
	}

}
