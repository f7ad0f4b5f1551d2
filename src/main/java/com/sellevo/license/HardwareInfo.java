package com.sellevo.license;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Reads the hardware of this machine that a license is bound to.
 */
public class HardwareInfo {
	/**
	 * The MAC address of each network interface that has one; an interface without one, such as
	 * loopback, is left out. On a SocketException it gives what was found until then.
	 */
	public static List<byte[]> getAllMACAddresses() {
		List<byte[]> addresses = new ArrayList<byte[]>();
		try {
			// Addresses keep the order the platform reports them in. The tests take the first one
			// as this machine's.
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = ni.getHardwareAddress();
				if(address != null) {
					addresses.add(address);
				}
			}
		} catch (SocketException e) {}

		// This may be empty when no interface has an address or the first read fails.
		return addresses;
	}
}
