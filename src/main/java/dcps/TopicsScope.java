/*
 * Maps topic names to Topic objects and runs a subscription exchange over a MultiPeer. An
 * ASKTOPICS request is broadcast when the scope is created, on each new connection and for each
 * new local topic. A peer answers with a SUSCRIBE listing all its topic names, and the receiver
 * adds that sender's destination to each matching local topic. unSuscribe drops a topic and
 * broadcasts UNSUSCRIBE so peers stop sending it here. Topic-data messages reach the listeners of
 * the local topic with that name; unknown names are ignored.
 */
package dcps;

import ethernet.Destination;
import ethernet.IPPort;
import ethernet.Message;
import ethernet.MessageTopicData;
import ethernet.MessageTopicLinks;
import ethernet.MultiPeer;
import ethernet.MultiPeerListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TopicsScope implements MultiPeerListener {

	private ConcurrentHashMap<String,Topic> topics = null;
	private MultiPeer netPeers = null;

	public TopicsScope(MultiPeer mp) {
		topics = new ConcurrentHashMap<String,Topic>();
		// A null argument makes the scope create its own MultiPeer.
		netPeers = (mp==null)?new MultiPeer():mp;
		
		// Both listeners are registered before the first ASKTOPICS goes out, so the SUSCRIBE
		// replies are handled here.
		netPeers.addSpecificListener(Message.MessageType.TOPICDATA, this);
		netPeers.addSpecificListener(Message.MessageType.TOPICLINKS, this);
		
		askForSuscription();
	}

	public TopicsScope() {
		this(null);
	}

	public MultiPeer getMultiPeer() {
		return netPeers;
	}
	
	public Topic lookup(String topicName) {

		Topic topic = null;

		if(!topics.containsKey(topicName)) {
			// A new name triggers ASKTOPICS, so peers re-announce their topics and the new topic
			// learns which of them share it.
			topic = new Topic(this,topicName);
			topics.put(topicName, topic);
			
			askForSuscription();
		} else {
			topic = topics.get(topicName);
		}

		return topic;
	}
	

	public boolean unSuscribe(String topicName) {
		
		// The UNSUSCRIBE broadcast is sent even when the name was unknown; the return value only
		// tells whether it existed.
		Topic topic = topics.remove(topicName);
		
		//Remove from every other node following our topic
		notifyUnSuscription(topicName);
		
		if(topic!=null){
			
			return true;
		}else{
			
			return false;
		}
	}
	
	private void notifyUnSuscription(String name) {
		
		ArrayList<String> tlist = new ArrayList<String>();
		tlist.add(name);

		MessageTopicLinks msg = new MessageTopicLinks(netPeers.getLocalIPPort(),MessageTopicLinks.CommandType.UNSUSCRIBE,tlist);
		netPeers.send(msg);

	}
	
	private void askForSuscription() {
		MessageTopicLinks msgTL = new MessageTopicLinks(netPeers.getLocalIPPort(), MessageTopicLinks.CommandType.ASKTOPICS, null);
		netPeers.send(msgTL);
	}
	
	//MultiPeerListener
	public void onNewConnection(Destination dest) {
		askForSuscription();
	}
	
	public void onMessage(Message m) {

		if(m.getType()==Message.MessageType.TOPICDATA) {

			String name = ((MessageTopicData)m).getTopicName();
			Topic topic = topics.get(name);
			if(topic!=null) {
				topic.callListeners(m);
			}
		}
		
		if(m.getType()==Message.MessageType.TOPICLINKS) {
			MessageTopicLinks msgTL = (MessageTopicLinks)m; 
			ArrayList<String> tlist = null;
			
			switch(msgTL.getCommand()){
			case ASKTOPICS:
				tlist = new ArrayList<String>();
				// The reply lists every local topic, not just requested ones, and is sent through
				// MultiPeer.send(msg) like the other broadcasts.
				for(Topic topic : topics.values()) {
					tlist.add(topic.getName());
				}
				MessageTopicLinks msgToSend = new MessageTopicLinks(netPeers.getLocalIPPort(),MessageTopicLinks.CommandType.SUSCRIBE,tlist);
				this.getMultiPeer().send(msgToSend);
				
				break;
			case SUSCRIBE:
				tlist = msgTL.getTopics();
				IPPort srcIPP = msgTL.getSourceIPPort();
				// The sender is identified by the source IPPort in the message and must map to a
				// destination the MultiPeer already holds.
				Destination srcDest = this.getMultiPeer().getDestinationByIPPort(srcIPP);
				
				if(srcDest == null) //Unknown sender: nothing to do
					{break;}
				for(int i=0;i<tlist.size();i++){
					
					// Names with no local topic are skipped, so this node tracks peers only for
					// topics it has.
					Topic topic = topics.get(tlist.get(i));
					
					if(topic!=null){
						topic.addDestination(srcDest);
					}
				}
				
				break;
			case UNSUSCRIBE:
				tlist = msgTL.getTopics();
				srcIPP = msgTL.getSourceIPPort();
				srcDest = this.getMultiPeer().getDestinationByIPPort(srcIPP);
				
				if(srcDest == null) //Unknown sender: nothing to do
					{break;}
				
				for(int i=0;i<tlist.size();i++){
					
					Topic topic = topics.get(tlist.get(i));
					
					if(topic!=null){
						topic.removeDestination(srcDest);
					}
				}
				
				break;
			default:
				break;
			}
		}
	}

}
