/*
 * Sweeps hosts 1 to 254 of the caller's /24 with plain TCP connects to the sdb port. The probes
 * run on a fixed pool of 64 threads that share one synchronized result list. The caller blocks for
 * a bounded time, then gets a copy of the hosts that answered, ordered by last octet. Input with
 * no dot after the first character yields an empty list without starting any threads.
 */
package com.personal.iptv.tizen;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds Samsung TV/device addresses on the local /24 by probing the sdb TCP
 * port directly, without multicast.
 */
public final class TizenTvFinder {

    /** Worker concurrency for the sweep. */
    private static final int WORKERS = 64;

    /** Default per-host probe timeout. */
    private static final int PROBE_TIMEOUT_MS = 600;

    private TizenTvFinder() {
    }

    /**
     * Returns the IPv4 addresses on {@code selfAddr}'s /24 that accept a TCP
     * connection on the sdb port, sorted ascending by last octet.
     *
     * @param selfAddr the phone's own LAN address;
     *                 the /24 prefix is derived from this
     */
    public static List<String> find(String selfAddr) {
        return find(selfAddr, TizenInstall.SDB_PORT, PROBE_TIMEOUT_MS);
    }

    /** Variant with explicit port and per-host timeout. */
    public static List<String> find(String selfAddr, int port, int perHostTimeoutMs) {
        List<String> hits = Collections.synchronizedList(new ArrayList<String>());
        if (selfAddr == null) return hits;
        int lastDot = selfAddr.lastIndexOf('.');
        if (lastDot <= 0) return hits;
        // Everything up to and including the last dot becomes the prefix, and host numbers are
        // appended to it.
        String prefix = selfAddr.substring(0, lastDot + 1);

        ExecutorService pool = Executors.newFixedThreadPool(WORKERS);
        for (int i = 1; i <= 254; i++) {
            final String host = prefix + i;
            // The caller's own address is skipped, so at most 253 probes are queued.
            if (host.equals(selfAddr)) continue;
            pool.execute(() -> tryHost(host, port, perHostTimeoutMs, hits));
        }
        pool.shutdown();
        try {
            // Six probe timeouts plus two seconds: with the default 600 ms that is 5600 ms. 253
            // probes on 64 workers need four rounds, or 2400 ms if every probe times out, which
            // fits.
            long budget = (long) perHostTimeoutMs * 6 + 2000L;
            // Bounded wait; whatever was found so far is returned on timeout.
            pool.awaitTermination(budget, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still returns the partial results.
            Thread.currentThread().interrupt();
        }
        List<String> snapshot;
        // Probes still running after the wait keep adding, so the copy is taken under the list's
        // own lock.
        synchronized (hits) {
            snapshot = new ArrayList<>(hits);
        }
        Collections.sort(snapshot, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                return compareLastOctet(a, b);
            }
        });
        return snapshot;
    }

    private static int compareLastOctet(String a, String b) {
        int la = lastOctet(a);
        int lb = lastOctet(b);
        return Integer.compare(la, lb);
    }

    private static int lastOctet(String addr) {
        try {
            int dot = addr.lastIndexOf('.');
            return Integer.parseInt(addr.substring(dot + 1));
        } catch (RuntimeException e) {
            // An unparsable last part sorts as 0, ahead of every real host.
            return 0;
        }
    }

    /** Records {@code host} in {@code out} if a TCP connect to {@code host:port}
     *  succeeds within the timeout. Catches every {@link IOException} silently. */
    private static void tryHost(String host, int port, int timeoutMs, List<String> out) {
        try (Socket s = new Socket()) {
            // A completed connect alone counts as a hit; nothing is read or written, and the
            // socket is closed right away.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            out.add(host);
        } catch (IOException ignored) {
            // Either connection refused (closed port) or timeout — not a hit.
        }
    }
}
