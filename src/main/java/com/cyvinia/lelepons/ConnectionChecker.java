package com.cyvinia.lelepons;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: a network interface other than loopback is
 * up.
 */
public final class ConnectionChecker {

    public static boolean isNetworkConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The enumeration can be null when the device has no interfaces at all, and that
            // counts as no connection.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no interface is up, or after a SocketException, and both mean not
        // connected.
        return false;
    }
}
