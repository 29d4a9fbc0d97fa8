/*
 * Reports whether any network interface is up and not loopback. A SocketException or a null
 * enumeration counts as no network, so callers only get a boolean.
 */
package com.garvaro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when some network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while ( interfaces != null && interfaces.hasMoreElements() ) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if ( networkInterface.isUp() && !networkInterface.isLoopback() ) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
