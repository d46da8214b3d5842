/*
 * Keeps, for one named topic, its local listeners and the set of remote destinations subscribed to
 * it. publish wraps a payload in a topic-data message carrying the local IPPort and this name,
 * then sends it through the scope's MultiPeer to a snapshot of the destinations. Any destination
 * the send reports as failed is dropped. The owning scope passes incoming data to callListeners.
 */
package dcps;

import ethernet.Destination;
import ethernet.Message;
import ethernet.MessageTopicData;

import java.util.ArrayList;
import java.util.HashSet;

import util.Log;

public class Topic {

	private String name = "";
	private ArrayList<TopicListener> listeners = null;
	private TopicsScope myScope = null;
	/**
	 * Holds each destination once, and add and remove report whether the set changed, which
	 * decides whether a log line is written.
	 */
	private HashSet<Destination> knownDestinations = new HashSet<Destination>();

	public String getName() {
		return name;
	}

	Topic(TopicsScope ts, String n) {
		name = n;
		myScope = ts;
		listeners = new ArrayList<TopicListener>();
	}
	
	public void addListener(TopicListener obj) {
		listeners.add(obj);
	}
	
	public void removeListener(TopicListener obj) {
		listeners.remove(obj);
	}
	
	public synchronized void addDestination(Destination obj) {
		boolean success = knownDestinations.add(obj);
		if(success)
		{
			Log.logMessage(Log.LogType.INFO,"Adding destination in topic (suscribe): " + name + " dest: " + obj.getIPPort().toString() );
		}
	}
	
	public synchronized void removeDestination(Destination obj) {
		boolean success = knownDestinations.remove(obj);
		if(success)
		{
			Log.logMessage(Log.LogType.INFO,"Removing destination in topic (unsuscribe): " + name + " dest: " + obj.getIPPort().toString() );
		}
	}
	
	/**
	 * Copies the set under the lock, so publish sends to a fixed array while other threads
	 * subscribe or unsubscribe.
	 */
	private synchronized Destination[] getDestinations() {
		return knownDestinations.toArray(new Destination[0]);
	}

	public boolean publish(byte[] payLoad) {
		
		boolean retval = true;		
		Message m = new MessageTopicData(myScope.getMultiPeer().getLocalIPPort(), name, payLoad);
		
		if(myScope!=null)
		{
			// send returns the unreachable destinations, or null; each one is removed from this
			// topic only.
			Destination []failedDest = myScope.getMultiPeer().send(getDestinations(),m);			
			if(failedDest!=null)
			{
				for(Destination dest: failedDest)
				{					
					removeDestination(dest);
				}
			}
		}

		return retval;
	}

	/**
	 * Always returns true; listeners run in the order they were added.
	 */
	public boolean callListeners(Message m) {
		
		boolean retval = true;

		for(TopicListener listener: listeners)
		{
			listener.onMessage(this, m);
		}
		
		return retval;
	}
}
