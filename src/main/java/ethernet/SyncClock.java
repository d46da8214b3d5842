package ethernet;

import ethernet.Message.MessageType;
import util.Bin;
import util.Clock;

/**
 * Estimates the offset to a leader clock from round trips and adjusts Clock, polling more often
 * after a new connection or a large offset.
 */
public class SyncClock implements MultiPeerListener {

	private static int messagePeriodMAX = 10000;
	private static int messagePeriodMIN = 100;
	private static int maxAllowedOffset = 100;
	private int messagePeriod = messagePeriodMIN;

	private MultiPeer netPeers = null;
	private long tSend = 0;
	private long tRecv = 0;
	private long tServer = 0;
	private boolean messageReady = false;
	private int lateReplies = 0;					// replies still owed to requests that timed out
	private Destination lateRepliesDest = null;		// the leader that owes them


	public SyncClock(MultiPeer mp) {
		netPeers = mp;
		netPeers.addSpecificListener(MessageType.SYNCTIME, this);

		SynchronizationThread st = new SynchronizationThread();
		st.start();
	}

	@Override
	public void onNewConnection(Destination dest) {
		messagePeriod = messagePeriodMIN;
	}

	@Override
	public synchronized void onMessage(Message m) {
		// A zero payload is a request for a timestamp; any other value is the leader's reply.
		long receivedtServer = Bin.qWordToLong(m.getBufferPayload());

		// neceito que alguien me pida el estampillado del tiempo
		if (receivedtServer == 0) {
			// creo el mensaje con el estampillado y se lo envio
			Destination ckDest = netPeers.getDestinationByIPPort(m.getSourceIPPort());
			MessageSyncTime ansMsg = new MessageSyncTime(netPeers.getLocalIPPort(), Bin.longToQWord(Clock.currentMicros()));
			ckDest.send(ansMsg);
		} else {
			// cuando me resive el mensaje estampillado por el "server" ya es
			// hora de sincronizar los relojes
			// a late reply answers an earlier request, not the one now waiting
			if (lateReplies > 0) {
				lateReplies--;
				return;
			}
			tRecv = Clock.currentMicros();
			tServer = receivedtServer;

			messageReady = true;
			notify();
		}

	}
	
	private class SynchronizationThread extends Thread {

		@Override
		public void run() {
			
			// get nSamples
			int nSamples = 10;
			
			// create sample array
			SyncSample[] samples = new SyncSample[nSamples];

			// Period starts at 100 ms, grows by half each good round (100, 150, 225...) and is
			// capped at 10000.
			messagePeriod = messagePeriodMIN;
			

			while (Thread.currentThread().isAlive()) {

				// The host leader is preferred; the network leader is used only when this peer
				// leads its own host.
				Destination timeServerDest = netPeers.getLocalLeader();
				if (timeServerDest == null)
					timeServerDest = netPeers.getNetworkLeader();

				if (timeServerDest != null) {

					synchronized (SyncClock.this) {
						// another leader owes no replies
						if (timeServerDest != lateRepliesDest)
							lateReplies = 0;
						lateRepliesDest = timeServerDest;
						// stamp nSamples times
						for (int i = 0; i < nSamples; i++) {
							// get send time
							tSend = Clock.currentMicros();
							// send message to leader with empty payload
							timeServerDest.send(new MessageSyncTime(netPeers.getLocalIPPort(), Bin.longToQWord(0)));
							// wait for response and stamps
							waitForServerResponse();

							// calculate time values
							long roundTrip = tRecv - tSend;
							// Example: send at 1000, receive at 1200, server stamp 5100 gives
							// round trip 200 and offset 5100-1200+100 = 4000.
							long offset = (tServer - tRecv) + (roundTrip / 2);

							// add offset to samples vector
							samples[i] = new SyncSample(offset, roundTrip);
						}

					}

					
					// get the sample with minimum round trip
					long minRT = Long.MAX_VALUE;
					// If no sample has a positive round trip, sample 0 is used as is.
					int minRTIndx = 0;
					for (int i = 0; i < nSamples; i++)
						if (samples[i].roundTrip > 0 && samples[i].roundTrip < minRT) {
							minRT = samples[i].roundTrip;
							minRTIndx = i;
						}

					// adjust clock
					if (samples[minRTIndx].roundTrip >= 0)
						Clock.setOffset(samples[minRTIndx].offset, samples[minRTIndx].roundTrip / 2);

					// adjusting message period
					if (Math.abs(samples[minRTIndx].offset) > maxAllowedOffset)
						messagePeriod = messagePeriodMIN;
					else
						messagePeriod = Math.min(messagePeriodMAX, messagePeriod + (messagePeriod / 2));

				} else
					messagePeriod = 500;

				try {
					sleep(messagePeriod);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

		}

	}



	/**
	 * Waits in 100 ms slices and gives up after one full slice without a reply, leaving the stale
	 * tRecv and tServer for that sample and counting the reply still owed.
	 */
	private synchronized void waitForServerResponse() {
		
		while (!messageReady)
			try {
				Clock.Chronometer chrono=new Clock.Chronometer();
				wait(100);
				if(chrono.diffNow()>=100)
					break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		if (!messageReady)
			lateReplies++;
		messageReady = false;
	}

	public static class SyncSample {
		public long offset = 0;
		public long roundTrip = 0;

		SyncSample(long o, long r) {
			offset = o;
			roundTrip = r;
		}

	}
}
