/*
 * Checks whether a configured address is usable on the LAN and whether two IPv4 addresses share a
 * subnet; every invalid input returns false rather than throwing.
 */
package com.branovan.onestop.mobile;

public final class LocalNetworkPolicy {
    public static boolean canVerifyConfiguredAddress(boolean lanNetwork, String configuredLocalAddress) {
        if (!lanNetwork || configuredLocalAddress == null || configuredLocalAddress.isEmpty()) {
            return false;
        }
        try {
            return !LocalServerRoute.privateAddress(configuredLocalAddress).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean sameNetwork(boolean lanNetwork, String deviceAddress,
            int prefixLength, String serverAddress) {
        if (!lanNetwork || prefixLength < 1 || prefixLength > 32) return false;
        try {
            // Reuse the private-address parser to validate both addresses before
            // doing the low-level subnet arithmetic.
            LocalServerRoute.privateAddress(deviceAddress);
            LocalServerRoute.privateAddress(serverAddress);
            if (deviceAddress.isEmpty() || serverAddress.isEmpty()) return false;
            String[] device = deviceAddress.split("\\.");
            String[] server = serverAddress.split("\\.");
            long deviceValue = 0;
            long serverValue = 0;
            for (int index = 0; index < 4; index++) {
                deviceValue = (deviceValue << 8) | Integer.parseInt(device[index]);
                serverValue = (serverValue << 8) | Integer.parseInt(server[index]);
            }
            // Masking with 0xffffffffL drops the bits shifted above bit 31; a prefix of 32 shifts
            // by 0 and compares the whole addresses.
            long prefixMask = (0xffffffffL << (32 - prefixLength)) & 0xffffffffL;
            return (deviceValue & prefixMask) == (serverValue & prefixMask);
        } catch (Exception ignored) {
            return false;
        }
    }
}
