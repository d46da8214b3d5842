/*
 * The callbacks MultiPeer fires for new connections and for messages, both sent and received.
 */
package ethernet;

public interface MultiPeerListener {

	public void onNewConnection(Destination dest);

	public void onMessage(Message m);

}
