package ethernet;

import java.util.HashMap;

/**
 * Destinations grouped by host IP; localNode is used only for leader comparisons and excluding the
 * local host.
 */
public class PeersSet {

	private IPPort localNode;
	private HashMap<Long, PeersNode> nodes;

	public IPPort getLocalNode() {
		return localNode;
	}

	PeersSet(IPPort ipp) {
		localNode = ipp;
		nodes = new HashMap<Long, PeersNode>();
	}

	public synchronized boolean addDestination(Destination dest) {
		boolean retval = false;

		long lip = dest.getIPPort().getIpAddressAsLong();
		PeersNode currentNode = null;

		// el nodo no esta en la lista de nodos
		if (!nodes.containsKey(lip)) {
			// creo el nodo
			currentNode = new PeersNode(lip);
			// agrego el nodo a la lista general
			nodes.put(lip, currentNode);
		} else
			currentNode = nodes.get(lip);

		// agrego el destination al nodo
		retval = currentNode.addDestination(dest);

		return retval;
	}

	public synchronized boolean removeDestination(Destination dest) {
		boolean retval = false;

		long lip = dest.getIPPort().getIpAddressAsLong();
		// get node
		PeersNode currentNode = nodes.get(lip);

		if (currentNode != null) {

			// remove destination from node
			retval = currentNode.removeDestination(dest);

			// if node has no more destinations then delete the node
			if (currentNode.nodeEndPoints != null && currentNode.nodeEndPoints.size() == 0)
				nodes.remove(lip);
		}

		return retval;
	}

	public synchronized Destination getNodeLeader(long nodeIP) {
		Destination retval = null;
		PeersNode currentNode = nodes.get(nodeIP);

		// check if node exists
		if (currentNode != null)
			retval = currentNode.nodeLeader;

		// if the local iport has a lower port than the leader then return null
		if (retval != null && nodeIP == localNode.getIpAddressAsLong() && localNode.getPort() < retval.getIPPort().getPort())
			retval = null;

		return retval;
	}

	/**
	 * The network leader is the leader of the lowest-IP node; null if this peer's own IPPort ranks
	 * below it.
	 */
	public synchronized Destination getGeneralLeader() {
		Destination retval = null;
		long currentLip = Long.MAX_VALUE;
		// check for leader with min local ip
		for (PeersNode node : nodes.values())
			if (node.IPAsLong < currentLip) {
				currentLip = node.IPAsLong;
				retval = node.nodeLeader;
			}

		// if the leader is greater than the local iport then return null
		if (retval != null && retval.getIPPort().isGreater(localNode))
			retval = null;

		return retval;
	}

	/**
	 * Not synchronized itself, but the lookup it calls is.
	 */
	public boolean isDestinationContained(IPPort ipp) {
		boolean retval = false;
		Destination d = getDestinationByIPPort(ipp);
		if (d!=null)
			retval = true;
		return retval;
	}
	
	public synchronized Destination getDestinationByIPPort(IPPort ipp) {
		Destination retval = null;
		// get node
		PeersNode currentNode = nodes.get(ipp.getIpAddressAsLong());
		if (currentNode != null) {
			// get destination of the end point
			retval = currentNode.nodeEndPoints.get(ipp.getPort());
		}
		
		return retval;
	}
	
	
	/**
	 * Returns null, not an empty array, when no destination shares the local IP.
	 */
	public synchronized Destination[] getLocalDestinations() {
		return getIPDestinations(localNode.getIpAddressAsLong());
	}

	public synchronized Destination[] getIPDestinations(long ip) {

		Destination[] retval = null;

		// get node
		PeersNode currentNode = nodes.get(ip);
		if (currentNode != null) {

			// create destinations vector
			int dim = currentNode.nodeEndPoints.size();
			retval = new Destination[dim];

			// fill vector with destinations
			int i = 0;
			for (Destination dest : currentNode.nodeEndPoints.values()) {
				retval[i] = dest;
				i++;
			}

			return retval;
		}

		return retval;
	}

	public synchronized long[] getPeersSetIPs() {
		long[] retval = null;

		// create ips vector
		retval = new long[nodes.keySet().size()];

		// fill vector with ips
		int i = 0;
		for (long ip : nodes.keySet()) {
			retval[i] = ip;
			i++;
		}

		return retval;
	}

	/**
	 * Returns null for the local IP or an unknown host; otherwise the ports of every endpoint
	 * except the leader, one fewer than the node size.
	 */
	public synchronized int[] getRemoteNoLeaderDestPorts(long ipAsLong) {
		int[] retval = null;

		if (ipAsLong == localNode.getIpAddressAsLong())
			return retval;

		// get node
		PeersNode remotePeers = nodes.get(ipAsLong);
		if (remotePeers != null) {

			// create ports vector
			int dim = remotePeers.nodeEndPoints.size();
			retval = new int[dim - 1];

			// fill vector with the ports of all destinations but the leader
			int i = 0;
			for (Destination dest : remotePeers.nodeEndPoints.values()) {

				if (!dest.getIPPort().isEqual(remotePeers.nodeLeader.getIPPort())) {
					retval[i] = dest.getIPPort().getPort();
					i++;
				}
			}

			return retval;
		}

		return retval;
	}

}
