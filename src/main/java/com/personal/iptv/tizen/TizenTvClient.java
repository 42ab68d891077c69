/*
 * Wraps one SdbConnection and turns TV operations into sdb stream commands. Shell commands read
 * their whole output as UTF-8 text, and a push first asks the capability stream for the staging
 * directory, then sends the bytes over a sync stream. Every stream is closed before its method
 * returns, while the connection stays open until close. installWgt logs the reply to TizenDiag and
 * leaves judging it to the caller.
 */
package com.personal.iptv.tizen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * High-level Tizen client layered on {@link SdbConnection}. Each method opens
 * a fresh logical stream on the one connection.
 *
 * <p>Commands used:
 *
 * <ul>
 *   <li>{@code capability:} → device capabilities, including
 *       {@code sdk_toolpath:}, the directory the wgt is pushed to.</li>
 *   <li>{@code shell:0 getduid} → the TV's DUID.</li>
 *   <li>{@code sync:} → wgt delivery.</li>
 *   <li>{@code shell:0 vd_appinstall <appid> <wgt-remote-path>} → install.</li>
 * </ul>
 */
public final class TizenTvClient implements AutoCloseable {

    private final SdbConnection conn;

    private TizenTvClient(SdbConnection conn) {
        this.conn = conn;
    }

    /** Opens an sdb connection to {@code host:port}. */
    public static TizenTvClient connect(String host, int port, int timeoutMs) {
        // Whatever SdbConnection.connect throws reaches the caller directly; this method declares
        // no checked exception.
        return new TizenTvClient(SdbConnection.connect(host, port, timeoutMs));
    }

    /**
     * Returns the {@code sdk_toolpath} value from capability text if it is a
     * plain absolute path without {@code ..}, else {@code null}.
     */
    public static String sdkToolPath(String capabilityText) {
        // Scans line by line and returns the first acceptable value, so a line whose value fails
        // the check is skipped in favour of later lines.
        if (capabilityText == null) return null;
        for (String line : capabilityText.split("\n")) {
            int idx = line.indexOf("sdk_toolpath:");
            if (idx < 0) continue;
            String value = line.substring(idx + "sdk_toolpath:".length()).trim();
            // The value must be a slash followed by 1 to 120 letters, digits, '_', '.', '/' or
            // '-'. "/opt/x" passes, while "tmp", a path with spaces, or one containing ".." yields
            // no match.
            if (value.matches("/[A-Za-z0-9_./-]{1,120}") && !value.contains("..")) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void close() {
        conn.close();
    }

    /** Returns the TV's DUID, or an empty string when there is no reply. */
    public String getDuid() throws IOException {
        String out = shell("0 getduid");
        // A null reply becomes an empty string, which getDuidWithRetry rejects as malformed and
        // retries.
        return out == null ? "" : out.trim();
    }

    /**
     * Pushes {@code wgtBytes} into the TV's staging directory as
     * {@code fileName} and returns the remote path.
     */
    public String pushWgt(byte[] wgtBytes, String fileName) throws IOException {
        return pushWgt(wgtBytes, fileName, null);
    }

    /**
     * Runs a {@code shell:} command and returns its output.
     *
     * @param command the raw command string
     */
    public String shell(String command) throws IOException {
        try (SdbStream s = conn.openStream("shell:" + command)) {
            // The stream is read until the TV closes it, so this blocks until the command
            // finishes.
            return new String(s.readToClose(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs {@code vd_appinstall <app_id> <remote_wgt_path>} and returns the
     * TV's reply.
     */
    public String installWgt(String appId, String remoteWgtPath) throws IOException {
        String resp = shell("0 vd_appinstall " + appId + " " + remoteWgtPath);
        // Newlines are flattened only in the log line; the caller gets the raw reply for its fail
        // check.
        TizenDiag.log("install reply: " + (resp == null ? "" : resp.trim().replace('\n', ' ')));
        return resp;
    }

    /**
     * Returns the directory the TV advertises as {@code sdk_toolpath} via the
     * {@code capability:} command. Falls back to {@link #WGT_REMOTE_DIR} when
     * the path is missing or the stream fails.
     */
    public String stagingDir() {
        // Any failure opening or reading the capability stream (the sdb calls throw IOException
        // undeclared) falls back to the fixed directory rather than failing the push.
        try (SdbStream s = conn.openStream("capability:")) {
            String cap = new String(s.readToClose(), StandardCharsets.UTF_8);
            String path = sdkToolPath(cap);
            TizenDiag.log("capability sdk_toolpath=" + (path == null ? "(none)" : path));
            return path != null ? path : WGT_REMOTE_DIR;
        } catch (Exception e) {
            TizenDiag.log("capability unavailable", e);
            return WGT_REMOTE_DIR;
        }
    }

    /**
     * As {@link #pushWgt(byte[], String)} but reports progress via
     * {@code progress}. The target directory comes from {@link #stagingDir}.
     */
    public String pushWgt(byte[] wgtBytes, String fileName, SdbStream.Progress progress) throws IOException {
        // The staging directory is queried on its own stream on every push, before the sync stream
        // opens.
        String remote = stagingDir() + "/" + fileName;
        TizenDiag.log("pushing " + wgtBytes.length + " bytes to " + remote);
        try (SdbStream s = conn.openStream("sync:")) {
            // The file time is passed in whole seconds since the epoch.
            SdbSync.push(s, remote, wgtBytes, System.currentTimeMillis() / 1000L, progress);
        }
        return remote;
    }

    // Fallback staging directory when the TV reports no usable sdk_toolpath.
    private static final String WGT_REMOTE_DIR = "/opt/usr/apps/tmp";
}
