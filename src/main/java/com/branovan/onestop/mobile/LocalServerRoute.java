/*
 * Routes requests to the home server: over its verified LAN address while ServerDiscovery has
 * proven it on the current network, else over the origin's own address. The LAN route connects to
 * the address but keeps TLS's server name and host-name check on the origin's host, so only the
 * origin's certificate is accepted there. Static and thread-safe.
 */
package com.branovan.onestop.mobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class LocalServerRoute {
    private static final OkHttpClient client = new OkHttpClient();
    private static volatile Runnable discoveryWaiter = () -> {};
    private static volatile boolean localNetwork;
    /** Set when a request over the LAN route failed; retryLocal clears it. */
    private static volatile boolean localFailed;
    /** The verified origin and its LAN address, replaced together. */
    private static volatile String[] local = {"", ""};

    static void setDiscoveryWaiter(Runnable waiter) { discoveryWaiter = waiter; }

    static void setLocalNetwork(boolean value) { localNetwork = value; }

    static void configure(String origin, String address) { local = new String[] {origin, address}; }

    static void retryLocal() { localFailed = false; }

    /**
     * Returns "" for "", and a dotted IPv4 literal in 10/8, 172.16/12 or 192.168/16 in dotted form;
     * throws for anything else, without a DNS lookup.
     */
    static String privateAddress(String address) throws UnknownHostException {
        if (address.isEmpty()) return "";
        if (address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            String[] parts = address.split("\\.");
            byte[] bytes = new byte[4];
            int valid = 0;
            for (int index = 0; index < 4; index++) {
                int part = Integer.parseInt(parts[index]);
                bytes[index] = (byte) part;
                if (part < 256) valid++;
            }
            InetAddress parsed = InetAddress.getByAddress(bytes);
            if (valid == 4 && parsed.isSiteLocalAddress()) return parsed.getHostAddress();
        }
        throw new UnknownHostException("Not a private IPv4 address: " + address);
    }

    /** Throws unless the host at address serves a certificate that the platform trusts for origin. */
    static void verifyIdentity(String origin, String address) throws Exception {
        fetch(origin, address);
    }

    /**
     * Waits briefly for discovery, then sends the request over the LAN route when it is verified
     * for the url's origin and has not failed; a failure there marks it failed and the request goes
     * once over the origin's own address.
     */
    static String get(String url) throws IOException {
        discoveryWaiter.run();
        String[] route = local;
        HttpUrl origin = HttpUrl.parse(route[0]);
        if (localNetwork && !localFailed && origin != null
                && HttpUrl.get(url).resolve("/").equals(origin.resolve("/"))) {
            try {
                return fetch(url, route[1]);
            } catch (IOException e) {
                localFailed = true;
            }
        }
        return fetch(url, null);
    }

    /** GET url, connecting to address instead of the url's host when address is not null. */
    private static String fetch(String url, String address) throws IOException {
        OkHttpClient route = client;
        if (address != null) {
            InetAddress lan = InetAddress.getByName(privateAddress(address));
            route = client.newBuilder().dns(host -> Collections.singletonList(lan)).build();
        }
        try (Response response = route.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("The server answered HTTP " + response.code() + ".");
            }
            return response.body().string();
        }
    }
}
