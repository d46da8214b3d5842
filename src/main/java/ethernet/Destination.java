/*
 * Wraps one TCP connection to a peer. connect opens it outbound and sends the local IPPort as a
 * 4-byte length followed by its text. accepted takes an inbound socket and reads that same
 * preamble to learn the peer's IPPort. Once connected, a reader thread blocks on
 * Message.fromInputStream and passes each message to the parent MultiPeer. A read or write error
 * closes the socket and removes this destination from the MultiPeer. connect, accepted and send
 * are synchronized on the instance.
 */
package ethernet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import util.Bin;
import util.Log;

public class Destination {
	
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	private static int TIMEOUT_CONNECTION = 300;
	/**
	 * Upper bound on the announced IPPort length, so a bad size field cannot force a large
	 * allocation.
	 */
	private static final int MAX_IPPORT_SIZE = 256;

	private IPPort ipport = null;
	private Socket socket = null;
	private OutputStream os = null;
	private InputStream is = null;
	private boolean connected = false;
	private MultiPeer multiPeerParent = null;
	
	public IPPort getIPPort()
	{
		return ipport;
	}

	Destination(MultiPeer multipeer) {

		multiPeerParent = multipeer;
	}

	public synchronized boolean connect(IPPort ipp){
	
		boolean retval = true;

		// An already connected destination returns true and keeps its existing socket and target.
		if(connected) {return retval;}

		//Save host data
		ipport = ipp;

		try {

			//Create socket
			SocketAddress sockAddr = new InetSocketAddress(ipport.getAddress(),ipport.getPort());
			socket = new Socket();
			socket.connect(sockAddr, TIMEOUT_CONNECTION);
			// Nagle is disabled so small messages are written out without batching delay.
			socket.setTcpNoDelay(true);
			
			//Get output / input streams
			os = socket.getOutputStream();
			is = socket.getInputStream();

			// Send local IPPort
			String m = multiPeerParent.getLocalIPPort().toString();

			byte []buf = m.getBytes();
			// The 4-byte prefix made here is read back by accepted with Bin.dWordToInt.
			byte []sizeBuff = Bin.intToDWord(buf.length);
			
			os.write(sizeBuff,0,sizeBuff.length); //Size	
			os.write(buf,0,buf.length); //The actual data

			//We're connected
			connected = true;
			
			//Start reading thread (blocks when messages are not available)
			new DestinationReadThread().start();
			Log.logMessage(Log.LogType.INFO,"Destination: Connected (connect) to: " + ipport.toString());

		}
		catch (SocketTimeoutException ste){
			close();
			retval = false;
			Log.logMessage(Log.LogType.ERROR,"Destination: Connect: Unreachable endpoint. Timeout : " + ipport.toString());
		}
		catch (UnknownHostException e) {
			close();
			retval = false;
			Log.logMessage(Log.LogType.ERROR,"Destination: Connect: Unknown host: " + ipport.toString());
		} 
		catch (IOException e) {

			Log.logMessage(Log.LogType.ERROR,"Destination: Connect: Connection error: " + ipport.toString());
			retval = false;
			close();
		}

		return retval;
	}	

	public synchronized boolean accepted(Socket sock) {
		
		boolean retval = true;
		
		if(connected) {return retval;}

		// Save socket
		socket = sock;

		try {

			// Get input, output streams
			socket.setTcpNoDelay(true);
			os = socket.getOutputStream();
			is = socket.getInputStream();
			
			byte []sizeBuf = new byte[4];
			
			// Read remote IPPort
			if(is.readNBytes(sizeBuf,0,sizeBuf.length) < sizeBuf.length) throw new IOException("IPPort size cut short");
			int size = Bin.dWordToInt(sizeBuf);
			// For example, a size of 300 is above 256 and is rejected before any buffer is
			// allocated.
			if(size < 0 || size > MAX_IPPORT_SIZE) {
				throw new IOException("Invalid IPPort size: " + size);
			}
			byte[] data = new byte [size];
			if(is.readNBytes(data,0,size) < size) throw new IOException("IPPort cut short");

			// Recover remote ipport
			String m = new String(data);
			IPPort ippReceived = IPPort.parseIPPort(m);

			// parseIPPort gives null for malformed or unresolvable text; the socket is then closed
			// and false returned.
			if(ippReceived!=null) {
				// Save host data
				ipport = ippReceived;
				
				//We're connected
				connected = true;
				new DestinationReadThread().start();
				Log.logMessage(Log.LogType.INFO,"Destination: Connected (accepted) from: " + ipport.toString());
			} else {
				retval = false;
				close();
			}
		} catch (IOException e) {

			Log.logMessage(Log.LogType.ERROR,"Destination: Accepted: Connection error: " + sock.getRemoteSocketAddress());
			retval = false;
			close();
		}

		return retval;
	}

	public synchronized boolean send(Message m) {
		if(!connected) {return false;}
		if(m==null) {return false;}

		try {
			m.toOutputStream(os);
			os.flush();
		}catch (IOException e) {
			Log.logMessage(Log.LogType.ERROR,"Destination: Write error: " + ipport.toString());
			// The destination is removed from the parent before close, so a failed write also
			// drops it from the MultiPeer's set.
			if (multiPeerParent!=null)
				multiPeerParent.removeDestination(this);
			close();
			return false;
		}

		return true;
	}
	
	private Message receive() {

		if(!connected) {return null;}

		Message m = null;

		try {
			// Blocks until a whole message arrives; on IOException the connection is closed and
			// null returned, which ends the reader loop.
			m = Message.fromInputStream(is);
		} 
		catch (IOException e) {

			Log.logMessage(Log.LogType.ERROR,"Destination: Read error: " + ipport.toString());
			close();
		}

		return m;
	}

	private void close() {

		try {
			// Each resource is null-checked because close also runs after a connect or accept that
			// failed partway.
			if(socket!=null){
				socket.close();
			}
			
			if(os!=null) {
				os.close();
			}
			if(is!=null){
				is.close();
			}

			socket = null;
			os = null;
			is = null;
			connected = false;
		} catch (IOException e) {
			Log.logMessage(Log.LogType.ERROR,"Destination: Closing error: " + ipport.getAddress());
			e.printStackTrace();
		}
	}
	
	
	private class DestinationReadThread extends Thread {
		
		public void run() {
			
			// The loop also ends once close has cleared connected.
			while ( Thread.currentThread().isAlive() && connected ) {
				
				//Blocks here!
				Message m = receive();

				if(m!=null) {
					if (multiPeerParent!=null)
					multiPeerParent.OnMessage(m);
				} else {
					// A null message means the read failed; the destination unregisters itself
					// from the MultiPeer and the thread exits.
					if (multiPeerParent!=null)
					multiPeerParent.removeDestination(Destination.this);
					break;
				}
			}
		}
	} //DestinationReadThread
}
