/*
 * Turns the server address the user typed into an HTTPS URL, or refuses it with a message a user
 * can read. Example: " example.com/ " becomes "https://example.com".
 */
package com.branovan.onestop.mobile;

import java.net.URI;

public final class ServerPolicy {
    public static String normalize(String url) throws Exception {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Enter your server's HTTPS address.");
        if (!value.contains("://")) value = "https://" + value;
        if (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        URI uri = new URI(value);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("The server address must start with https://.");
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("The server address has no host name.");
        }
        return value;
    }
}
