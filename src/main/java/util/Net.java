package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Net {

	/**
	 * The address this peer announces: the IPv4 address of the first interface that is up and not
	 * loopback, else 127.0.0.1. The wire format carries 4 address bytes, so IPv6 is never chosen.
	 */
	public static InetAddress getFavouriteLocalIP() {
		try {
			// Interfaces and addresses come in the platform's order, and that order decides the
			// pick when several qualify.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback())
					for (InetAddress addr : Collections.list(ni.getInetAddresses()))
						if (addr instanceof Inet4Address)
							return addr;
		} catch (SocketException e) {
			Log.logMessage(Log.LogType.ERROR, "Net: cannot list network interfaces: " + e.getMessage());
		}
		// This is also reached when the listing fails, and loopback is then the announced address.
		return InetAddress.getLoopbackAddress();
	}

	// The IPv4 address as an unsigned number, first octet most significant.
	public static long ipAddrAsLong(InetAddress addr) {
		long retval = 0;
		for (byte b : addr.getAddress())
			retval = (retval << 8) | (b & 0xFF);
		return retval;
	}
}
