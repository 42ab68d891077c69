/*
 * Keeps an in-memory, process-wide log of at most 120 lines, each stamped with the milliseconds
 * since the last start call. All list access is synchronized on the class, so concurrent log calls
 * never interleave within a line. start discards earlier content, and text joins the lines, each
 * followed by a newline.
 */
package com.personal.iptv.tizen;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the Samsung sign-in + cert + install flow as one running
 * diagnostic text, each line prefixed with the milliseconds since
 * {@link #start}.
 */
public final class TizenDiag {

    private static final List<String> LINES = new ArrayList<>();
    private static long startedAt;
    /** Cap on the number of captured lines. */
    private static final int MAX_LINES = 120;

    private TizenDiag() {
    }

    /** Starts a fresh capture; call once at the beginning of an install. */
    public static synchronized void start(String headline) {
        LINES.clear();
        startedAt = System.currentTimeMillis();
        LINES.add("0ms " + headline);
    }

    /** Appends one line, prefixed with the millisecond offset since start. */
    public static synchronized void log(String line) {
        // Once the cap is reached, further lines are dropped silently, so the first 120 lines,
        // including the headline, are what survive.
        if (LINES.size() >= MAX_LINES) {
            return;
        }
        // For example, a line logged 1530 ms after start reads "1530ms " followed by the text.
        LINES.add((System.currentTimeMillis() - startedAt) + "ms " + line);
    }

    /** Logs a prefix followed by the error's simple class name and message. */
    public static void log(String prefix, Throwable t) {
        // Not synchronized itself: it only builds the string and delegates to the synchronized
        // log. A null throwable is written as the literal null.
        log(prefix + " -> " + (t == null ? "null"
                : t.getClass().getSimpleName() + ": " + t.getMessage()));
    }

    /** Whether nothing has been captured. */
    public static synchronized boolean isEmpty() {
        return LINES.isEmpty();
    }

    /** The whole capture as one copy-friendly block. */
    public static synchronized String text() {
        StringBuilder sb = new StringBuilder();
        for (String l : LINES) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }
}
