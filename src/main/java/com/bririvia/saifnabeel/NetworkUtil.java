/*
 * Reports whether any non-loopback network interface is up by walking the interfaces the JVM
 * lists, returning at the first match.
 */
package com.bririvia.saifnabeel;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /** True when a network interface other than loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as no interfaces, giving false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // A SocketException thrown by the listing or by isUp ends the walk with false
                // rather than propagating.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
