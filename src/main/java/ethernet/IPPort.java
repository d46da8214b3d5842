/*
 * Holds a peer's resolved address and port plus two derived keys: the address as a long, and a
 * GUID packing the address bytes and the port into one long. Equality and ordering between IPPorts
 * go only by GUID. parseIPPort turns host:port text, as used in discovery datagrams and connection
 * preambles, into an IPPort. It logs and returns null on a bad format or an unknown host.
 */
package ethernet;

import java.net.InetAddress;
import java.net.UnknownHostException;

import util.Bin;
import util.Log;
import util.Net;

public class IPPort {

	private String host = "";
	private int port = 0;
	private InetAddress address = null;
	private long GUID = 0;
	private long ipAddressAsLong = 0;

	public int getPort() {
		return port;
	}

	public InetAddress getAddress() {
		return address;
	}
	
	public long getGUID(){
		return this.GUID;
	}
	
	public long getIpAddressAsLong() {
		return this.ipAddressAsLong;
	}

	IPPort(String ip, int p) {
		host = ip;
		port = p;
		
		try {
			// On an unknown host the constructor returns early, leaving address null and both
			// derived keys at their initial values.
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			Log.logMessage(Log.LogType.ERROR,"IPPort: Unknown host: " + host);
			return;
		}

		ipAddressAsLong = Net.ipAddrAsLong(address);
		GUID = computeGUID(this);
	}
	
	IPPort(InetAddress ip, int p) {
		host = ip.toString();
		port = p;
		address = ip;
		
		ipAddressAsLong = Net.ipAddrAsLong(address);
		GUID = computeGUID(this);
	}
	
	IPPort(byte[] ip, int p) {
		try {
			address = InetAddress.getByAddress(ip);
		} catch (UnknownHostException e) {
			Log.logMessage(Log.LogType.ERROR,"IPPort: Unknown host: " + ip.toString());
			e.printStackTrace();
		}
		host = address.getHostAddress();
		port = p;
		
		ipAddressAsLong = Net.ipAddrAsLong(address);
		GUID = computeGUID(this);
	}
	
	/**
	 * Copies all fields, including the GUID, without resolving or recomputing anything.
	 */
	IPPort(IPPort ipp){
		host = ipp.host;
		port = ipp.port;
		address = ipp.address;
		ipAddressAsLong = ipp.ipAddressAsLong;
		GUID = ipp.GUID;
	}
	
	public String toString() {
		return (address.getHostAddress() + ":" + port);
	}
	
	public boolean isEqual(IPPort p){
		if(this.GUID == p.getGUID()){			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * isGreater and isLower recompute the other side's GUID from its address and port rather than
	 * reading its field.
	 */
	public boolean isGreater(IPPort p){
		if(this.GUID > computeGUID(p)){
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isLower(IPPort p){
		if(this.GUID < computeGUID(p)){
			return true;
		}
		else
		{
			return false;
		}
	}

	public static IPPort parseIPPort(String s) {
		// Splits at the first colon and trims both sides; for example, "localhost : 5000" gives
		// host "localhost" and port 5000.
		if(s.indexOf(":") < 0) {
			Log.logMessage(Log.LogType.ERROR,"ParseIPPort: Format error: " + s);
			return null;
		}
		String ip = s.substring(0, s.indexOf(":")).trim();
		String port = s.substring(s.indexOf(":") + 1).trim();
		
		InetAddress addr = null;
		
		int portInt=0;
		
		try {
			portInt = Integer.parseInt(port, 10);
		} catch (NumberFormatException e) {
			Log.logMessage(Log.LogType.ERROR,"ParseIPPort: Format error: " + s);
			return null;
		}
		
		try {
			addr = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			Log.logMessage(Log.LogType.ERROR,"ParseIPPort: Unknown Host: " + s);
			return null;
		}
		
		return new IPPort(addr,portInt);
	}
	
	private static long computeGUID(IPPort p){
		byte[] addrBuff = p.getAddress().getAddress();
		byte[] guidBuff = new byte[8];
		
		// The four address bytes go into the first four slots in reverse order, and the upper four
		// slots are zeroed before qWordToLong.
		guidBuff[0] = addrBuff[3];
		guidBuff[1] = addrBuff[2];
		guidBuff[2] = addrBuff[1];
		guidBuff[3] = addrBuff[0];
		guidBuff[4] = guidBuff[5] = guidBuff[6] = guidBuff[7] = 0;
		
		long v1 = Bin.qWordToLong(guidBuff);
		
		// The 16-bit shift leaves the low bits free for the port, so IPPorts that differ only in
		// port get different GUIDs; ports 5000 and 5001 on one address give GUIDs that differ by
		// exactly 1.
		long retval = (v1<<16) + p.getPort();
		
		return retval;
	}
}
