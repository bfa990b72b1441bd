/*
 * Tells whether a server URL names a remote server: anything but a private IPv4 address, including
 * text that does not parse.
 */
package com.branovan.onestop.mobile;

import java.net.URI;

public final class ConnectionPolicy {
    public static boolean remoteAddress(String server) {
        try {
            return LocalServerRoute.privateAddress(new URI(server).getHost()).isEmpty();
        } catch (Exception ignored) {
            return true;
        }
    }
}
