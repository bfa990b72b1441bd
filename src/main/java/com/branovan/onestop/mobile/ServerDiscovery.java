/*
 * Keeps a process-wide view of whether the configured HTTPS server can be reached at a verified
 * LAN address. configure sets the origin and the stored local address. refresh, posted to the main
 * looper by configure and by default-network callbacks, republishes the verified state to
 * LocalServerRoute and NetworkConnection. It then either checks the stored address directly or
 * browses mDNS for a service named after a hash of the origin. verifyCandidate checks candidates
 * on a single-thread executor, then persists the address and notifies listeners. awaitInitial lets
 * background callers briefly wait for that result.
 */
package com.branovan.onestop.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ServerDiscovery {
    private static ServerDiscovery shared;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NsdManager nsd;
    private final ConnectivityManager connectivity;
    private final NetworkConnection connection;
    private final SecureStore secure;
    private final ExecutorService checks = Executors.newSingleThreadExecutor();
    /**
     * Starts at zero, so awaitInitial returns at once until configure or a network change arms a
     * new latch; countDown releases the waiting callers.
     */
    private volatile CountDownLatch initial = new CountDownLatch(0);
    private volatile String origin = "";
    private volatile String address = "";
    private final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Set while one identity check runs; candidates that arrive meanwhile are dropped, not queued.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * verifiedAddress and verifiedNetwork together record which address was proven on which
     * network. A route counts as verified only while both still equal the current address and the
     * active network.
     */
    private volatile String verifiedAddress = "";
    /**
     * Lets only the first background caller per latch wait; later callers return at once.
     */
    private final AtomicBoolean waited = new AtomicBoolean();
    private volatile Network verifiedNetwork;
    private Network lastNetwork;
    /**
     * Non-null while an mDNS browse is running; refresh starts a new browse only when this is
     * null.
     */
    private NsdManager.DiscoveryListener listener;
    /**
     * Bumped when a browse starts or stops; callbacks and timeouts that carry an older value do
     * nothing.
     */
    private int generation;
    /**
     * Allows one resolve at a time; services found meanwhile are skipped.
     */
    private volatile boolean resolving;
    private volatile boolean stopped;

    static synchronized ServerDiscovery shared(Context context) throws Exception {
        if (shared == null) shared = new ServerDiscovery(context);
        return shared;
    }

    private ServerDiscovery(Context context) throws Exception {
        this.context = context.getApplicationContext();
        secure = new SecureStore(this.context);
        connection = NetworkConnection.shared(this.context);
        nsd = (NsdManager) this.context.getSystemService(
                Context.NSD_SERVICE);
        connectivity = (ConnectivityManager)
                this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocalServerRoute.setDiscoveryWaiter(this::awaitInitial);
        try {
            connectivity.registerDefaultNetworkCallback(networks);
        } catch (Exception ignored) {
            // Without the callback, discovery still refreshes when configured.
        }
    }

    void addListener(Runnable listener) { listeners.add(listener); }
    void removeListener(Runnable listener) {
        if (listener != null) listeners.remove(listener);
    }

    private static String canonical(String url) throws Exception {
        URI uri = new URI(ServerPolicy.normalize(url));
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() >= 0 && uri.getPort() != 443 ? ":" + uri.getPort()
                : "");
    }

    /**
     * LAN means NetworkConnection allows local routing and the active network is Wi-Fi or Ethernet
     * without a VPN; any error means not LAN.
     */
    private boolean lan() {
        try {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(
                    connectivity.getActiveNetwork());
            return connection.localAllowed()
                    && capabilities != null
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True when any IPv4 address on the active link shares a subnet with the server address, using
     * that link's own prefix length.
     */
    private boolean matches(String serverAddress) {
        try {
            if (!lan()) return false;
            LinkProperties properties =
                    connectivity.getLinkProperties(connectivity.getActiveNetwork());
            if (properties == null) return false;
            for (LinkAddress link : properties.getLinkAddresses()) {
                if (link.getAddress() instanceof Inet4Address
                        && LocalNetworkPolicy.sameNetwork(true,
                        link.getAddress().getHostAddress(), link.getPrefixLength(),
                        serverAddress)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Reassociate discovery with the configured server immediately. */
    synchronized void configure(String url, String localAddress) {
        Runnable task;
        // With the same server and address, this only refreshes and keeps any verification already
        // made.
        if (origin.equals(url) && address.equals(localAddress)) {
            task = this::refresh;
        } else {
            origin = url;
            address = localAddress;
            verifiedNetwork = null;
            verifiedAddress = "";
            // A network/binding from the previous server is not evidence for
            // this one. Keep the invariant truthful immediately, even if the
            // asynchronous verification below fails.
            LocalServerRoute.setLocalNetwork(false);
            connection.home(false);
            initial = new CountDownLatch(1);
            waited.set(false);
            // The running browse looks for a name derived from the old origin, so it is stopped
            // before refresh starts a new one.
            task = () -> { stopDiscovery(); refresh(); };
        }
        main.post(task);
    }

    /**
     * Blocks a caller that is not on the main thread for up to 1200 ms, waiting for the first
     * verification or discovery outcome on the current latch. The main thread never waits, because
     * refresh, which usually releases the latch, is posted to it.
     */
    void awaitInitial() {
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        if (waited.compareAndSet(false, true)) {
            try { initial.await(1200, TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * Also requires lan() at this moment, so a verified route lapses when the device leaves Wi-Fi
     * or Ethernet or when local use is disallowed.
     */
    boolean hasVerifiedRoute() {
        Network active = connectivity.getActiveNetwork();
        return active != null && active.equals(verifiedNetwork)
                && address.equals(verifiedAddress) && lan();
    }

    void refresh() {
        if (stopped) return;
        connection.refresh();
        Network active = connectivity.getActiveNetwork();
        // A new active network gets a fresh latch, so background callers wait again for a result
        // on it.
        if (!Objects.equals(active, lastNetwork)) {
            lastNetwork = active;
            initial = new CountDownLatch(1);
            waited.set(false);
        }
        // A verification holds only on the exact network where it was made and only for the
        // current address.
        boolean verified = lan() && active != null && active.equals(verifiedNetwork)
                && address.equals(verifiedAddress);
        LocalServerRoute.setLocalNetwork(verified);
        connection.home(verified);
        LocalServerRoute.retryLocal();
        // Without a server or a local network, stop discovery and release waiters.
        if (origin.isEmpty() || !lan()) {
            stopDiscovery();
            initial.countDown();
            return;
        }
        if (verified) {
            initial.countDown();
        } else if (LocalNetworkPolicy.canVerifyConfiguredAddress(lan(), address)) {
            // The LAN address alone is only connectivity. Verify its identity
            // directly instead of waiting for mDNS.
            verifyCandidate(origin, address);
        }
        if (listener != null) return;
        int current = ++generation;
        String expected = origin;
        String servicePrefix;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(expected).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking turns each signed byte into 0 to 255, so -1 prints as ff; the prefix keeps
            // the first 12 of the 64 hex digits.
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            servicePrefix = "OneStop-" + hex.substring(0, 12);
        } catch (Exception ignored) {
            initial.countDown();
            return;
        }
        listener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Drops services from an older browse and any found while another resolve is in
                // progress.
                if (stopped || current != generation || resolving) return;
                // A mere service type is any advertiser; only OneStop's server-
                // fingerprinted service name is a candidate. The checks below
                // still require the actual identity to match.
                if (!info.getServiceName().startsWith(servicePrefix)) return;
                resolving = true;
                try {
                    nsd.resolveService(info, new NsdManager.ResolveListener() {
                        @Override public void onResolveFailed(NsdServiceInfo failed, int code) {
                            resolving = false;
                        }
                        @Override public void onServiceResolved(NsdServiceInfo resolved) {
                            resolving = false;
                            if (stopped || current != generation) return;
                            try {
                                // The resolved record must carry an origin attribute whose
                                // canonical form equals that of the expected origin.
                                byte[] raw = resolved.getAttributes().get("origin");
                                if (raw == null || !canonical(new String(raw, StandardCharsets.UTF_8))
                                        .equals(canonical(expected))) return;
                                int expectedPort = new URI(expected).getPort();
                                // The advertised port must be the origin's port, or 443 when the
                                // origin names none.
                                if (resolved.getPort() != (expectedPort < 0 ? 443 : expectedPort)) return;
                                // From API 33 the resolved network is known, and a record seen on
                                // a network other than the active one is ignored.
                                if (Build.VERSION.SDK_INT >= 33 && resolved.getNetwork() != null
                                        && !resolved.getNetwork().equals(connectivity.getActiveNetwork())) return;
                                String found = LocalServerRoute.privateAddress(
                                        resolved.getHost().getHostAddress());
                                // The resolved host must lie in the subnet of an address on the
                                // active link.
                                if (!matches(found)) return;
                                // Verify the candidate's identity before it affects
                                // any request.
                                verifyCandidate(expected, found);
                            } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {
                    resolving = false;
                }
            }
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onDiscoveryStopped(String serviceType) {}
            // Releases waiters now and stops the failed browse on main, unless a newer browse has
            // started since.
            @Override public void onStartDiscoveryFailed(String serviceType, int code) {
                initial.countDown();
                main.post(() -> { if (current == generation) stopDiscovery(); });
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int code) {}
        };
        try {
            nsd.discoverServices("_https._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
            // A browse lasts at most 8 seconds; if no newer browse has replaced it, the timeout
            // stops it and releases waiters.
            main.postDelayed(() -> {
                if (current == generation) {
                    stopDiscovery();
                    initial.countDown();
                }
            }, 8000);
        } catch (Exception ignored) {
            // Clearing the listener lets a later refresh try to browse again.
            listener = null;
            initial.countDown();
        }
    }

    /**
     * Runs the identity check off the main thread. The address is committed only if, after the
     * check, the app is not closed, the device is on the same network and still on a LAN, and the
     * configured origin, in memory and under server in SecureStore, is still the one checked.
     */
    private void verifyCandidate(String expectedOrigin, String found) {
        if (!checking.compareAndSet(false, true)) return;
        // Captured now, so a network change during the check causes the result to be rejected.
        Network active = connectivity.getActiveNetwork();
        try {
            checks.execute(() -> {
                try {
                    LocalServerRoute.verifyIdentity(expectedOrigin, found);
                    // Held with configure's lock, so configure can't reset the origin between the
                    // test below and the commit.
                    synchronized (ServerDiscovery.this) {
                        if (!stopped && origin.equals(expectedOrigin)
                                && active != null && active.equals(connectivity.getActiveNetwork())
                                && LocalNetworkPolicy.canVerifyConfiguredAddress(lan(), found)) {
                            if (!secure.get("server").equals(expectedOrigin)) return;
                            // Persist the verified address and bind it to the
                            // current network.
                            LocalServerRoute.configure(expectedOrigin, found);
                            secure.put("local-address", found);
                            address = found;
                            verifiedAddress = found;
                            verifiedNetwork = active;
                            LocalServerRoute.setLocalNetwork(true);
                            connection.home(true);
                            initial.countDown();
                            main.post(() -> {
                                for (Runnable value : listeners) value.run();
                            });
                        }
                    }
                } catch (Exception ignored) {
                    // A failed verification leaves local routing unchanged.
                } finally {
                    checking.set(false);
                }
            });
        } catch (Exception ignored) {
            // The executor refused the check; clear the flag so a later
            // candidate can be verified.
            checking.set(false);
        }
    }

    /**
     * Bumping generation voids the old browse's callbacks and its pending timeout, even if
     * stopServiceDiscovery fails.
     */
    private void stopDiscovery() {
        NsdManager.DiscoveryListener current = listener;
        listener = null;
        generation++;
        resolving = false;
        if (current != null) {
            try { nsd.stopServiceDiscovery(current); } catch (Exception ignored) {}
        }
    }

    /**
     * Once stopped is set, refresh, found services and finishing checks no longer change state;
     * shutdownNow also tries to interrupt a check in progress.
     */
    void close() {
        stopped = true;
        stopDiscovery();
        checks.shutdownNow();
        try { connectivity.unregisterNetworkCallback(networks); }
        catch (Exception ignored) {}
    }

    /**
     * Every default-network change posts refresh to the main handler, so those runs happen one
     * after another there.
     */
    private final ConnectivityManager.NetworkCallback networks =
            new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    main.post(() -> refresh());
                }
                @Override public void onLost(Network network) {
                    main.post(() -> refresh());
                }
                @Override public void onLinkPropertiesChanged(
                        Network network, LinkProperties properties) {
                    main.post(() -> refresh());
                }
            };
}
