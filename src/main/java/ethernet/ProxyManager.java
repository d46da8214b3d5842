/*
 * Unpacks proxy wrappers that reach this peer as a host leader. The inner message goes onto
 * MultiPeer's received queue, and a copy is sent to each listed port on this peer's own IP that is
 * a known destination. Unknown ports are skipped.
 */
package ethernet;

import ethernet.Message.MessageType;

public class ProxyManager implements MultiPeerListener {

	private MultiPeer netPeers=null;
	
	public ProxyManager(MultiPeer mp) {
		netPeers=mp;
		netPeers.addSpecificListener(MessageType.PROXYWRAPPER, this);
	}
	
	@Override
	public void onNewConnection(Destination dest) {
	}

	@Override
	public void onMessage(Message m) {
		
		// The cast holds because this listener is registered only for PROXYWRAPPER messages.
		MessageProxyWrapper proxyMsg=(MessageProxyWrapper) m;
		Message origMsg=proxyMsg.getOriginalMessage();
		
		// propagate original message
		netPeers.OnMessage(origMsg);
		
		// send original message to dest ports
		int[] portsList =proxyMsg.getDestPortsList();
		for(int i=0; i<portsList.length; i++){
			// The listed ports belong to the leader's own host, so they are paired with the local
			// address.
			IPPort destPort = new IPPort(netPeers.getLocalIPPort().getAddress(), portsList[i]);
			Destination dest = netPeers.getDestinationByIPPort(destPort);
			if (dest!=null)
				dest.send(origMsg);
		}
		
	}

}
