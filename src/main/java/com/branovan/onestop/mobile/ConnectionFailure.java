/*
 * Turns a failure into a user-facing message by walking the exception's cause chain twice: first
 * for TLS or certificate errors, then for name-lookup and socket errors, and finally falling back
 * to the error's own message or a generic one. Example: an IOException caused by a
 * ConnectException yields the "Could not reach your server" text.
 */
package com.branovan.onestop.mobile;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public final class ConnectionFailure {
    public static String message(Throwable error) {
        // Certificate/TLS problems also surface as IOExceptions on Android.
        // Check them first so a secure-connection failure is not mislabelled as
        // an address problem.
        for (Throwable current = error;
                current != null;
                current = current.getCause()) {
            if (current instanceof SSLException || current instanceof CertificateException) {
                return "The server's secure connection could not be verified. "
                        + "Check its HTTPS address and certificate, then try again.";
            }
            // Stops on a cause that refers back to itself, so the walk ends.
            if (current.getCause() == current) break;
        }
        for (Throwable current = error;
                current != null;
                current = current.getCause()) {
            if (current instanceof UnknownHostException) {
                return "The server address could not be found. Check the address and "
                        + "your Internet connection, then try again.";
            }
            // SocketException is the parent of ConnectException and NoRouteToHostException, so the
            // last test also matches any other socket-level error.
            if (current instanceof SocketTimeoutException
                    || current instanceof ConnectException
                    || current instanceof NoRouteToHostException
                    || current instanceof SocketException) {
                return "Could not reach your server. Check the server address or open "
                        + "Connection & mobile data to try another connection. Your saved "
                        + "settings are kept.";
            }
            if (current.getCause() == current) break;
        }
        // A null error, or one without a message, gets the generic text.
        String message = error == null ? null : error.getMessage();
        return message == null
                ? "Device operation failed. Please try again." : message;
    }
}
