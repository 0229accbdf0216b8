/*
 * Scans the device's network interfaces on each call and stops at the first one that qualifies.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network; it contacts no host.
 */
public class ConnectivityChecker {
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isOnline() {
		try {
			// Collections.list copies the enumeration. An interface counts as soon as it is up and
			// not loopback, whether or not it has a route.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface can be read: offline
		}
		return false;
	}
}
