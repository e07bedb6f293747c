package com.evretec.prank.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Whether the device has a usable network: an interface other than loopback that is up and has an
 * address.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none; that counts as offline.
            for (NetworkInterface network : networks != null ? Collections.list(networks) : Collections.<NetworkInterface>emptyList()) {
                // An interface that is up and has an address is enough. No host is contacted.
                if (network.isUp() && !network.isLoopback() && network.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed
        }
        return false;
    }

    static boolean isAvailable() {
        // Same test as isConnected.
        return isConnected();
    }
}
