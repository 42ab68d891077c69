/*
 * Finds UPnP media renderers with an SSDP search and plays a stream on one through
 * LocalStreamProxy, trying each MIME type that ProtocolInfo suggests until the renderer takes
 * one. Remote-control calls go through RendererControl. All network work runs on a background
 * executor and every callback is posted to the main thread, because CastSheet touches views in
 * them. The SSDP search goes to the standard multicast group unless the system property
 * dlna.ssdp.target ("host:port") points it elsewhere, such as a renderer on loopback in tests.
 */
package com.personal.iptv.cast;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Discovery and control of DLNA renderers for the cast sheet. */
public final class DlnaCastManager {
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /** Seconds a renderer may wait before answering (MX); the scan listens one second longer. */
    private static final int MX = 2;

    public interface DiscoveryListener {
        void onDeviceFound(DlnaDevice device);
        void onScanFinished();
    }

    public interface Result { void onResult(boolean ok, String error); }

    public interface Pos { void onPosition(long positionMs, long durationMs, boolean ok); }

    public interface Vol { void onVolume(int percent, boolean ok); }

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalStreamProxy proxy = new LocalStreamProxy();
    private final WifiManager.MulticastLock lock;
    private volatile DlnaDevice connected;

    public DlnaCastManager(Context appCtx) {
        WifiManager wifi = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
        lock = wifi == null ? null : wifi.createMulticastLock("sohbatna-dlna");
        if (lock != null) lock.setReferenceCounted(false);
    }

    /** Searches once; one onDeviceFound per distinct renderer, then onScanFinished. */
    public void startScan(DiscoveryListener listener) {
        executor.execute(() -> {
            if (lock != null) lock.acquire();
            try (DatagramSocket socket = new DatagramSocket()) {
                String target = System.getProperty("dlna.ssdp.target", "239.255.255.250:1900");
                int colon = target.lastIndexOf(':');
                String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                        + "MAN: \"ssdp:discover\"\r\nMX: " + MX + "\r\nST: " + RENDERER + "\r\n\r\n";
                byte[] out = search.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length,
                        InetAddress.getByName(target.substring(0, colon)),
                        Integer.parseInt(target.substring(colon + 1))));
                Set<String> seen = new HashSet<>();
                long end = System.currentTimeMillis() + (MX + 1) * 1000L;
                byte[] buf = new byte[2048];
                while (true) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) break;
                    socket.setSoTimeout((int) left);
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    String location = header(reply, "LOCATION");
                    if (location == null || !seen.add(location)) continue;
                    try {
                        DlnaDevice d = DlnaDevice.fromDescription(location, SoapHttp.get(location));
                        if (d != null && seen.add(d.udn)) main.post(() -> listener.onDeviceFound(d));
                    } catch (Exception ignored) {
                        // An unreadable description is not a renderer we can use.
                    }
                }
            } catch (Exception ignored) {
                // No network: the scan simply finds nothing.
            } finally {
                if (lock != null) lock.release();
                main.post(listener::onScanFinished);
            }
        });
    }

    private static String header(String reply, String name) {
        for (String line : reply.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Relays {@code url} through the proxy and has {@code d} play it. */
    public void playOn(DlnaDevice d, String url, String title, String extensionHint, boolean live, Result cb) {
        executor.execute(() -> {
            String error = "no MIME type accepted";
            try {
                // The hint is a file extension ("ts", "m3u8", "mp4"), so it is matched as part of the URL.
                List<String> mimes = ProtocolInfo.candidates(
                        extensionHint == null ? url : url + "." + extensionHint, live);
                proxy.start(LocalStreamProxy.localAddressFor(d.host, d.port));
                for (String mime : mimes) {
                    try {
                        RendererControl.setAvTransportUri(d, proxy.register(url, mime, live), title, mime);
                        RendererControl.play(d);
                        connected = d;
                        post(cb, true, null);
                        return;
                    } catch (Exception e) {
                        error = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                }
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            post(cb, false, error);
        });
    }

    public DlnaDevice connected() {
        return connected;
    }

    public void getPosition(Pos cb) {
        DlnaDevice d = connected;
        executor.execute(() -> {
            long pos = 0, dur = 0;
            boolean ok = false;
            try {
                Map<String, String> f = RendererControl.getPositionInfo(d);
                pos = parseTime(f.get("RelTime"));
                dur = parseTime(f.get("TrackDuration"));
                ok = true;
            } catch (Exception ignored) {
            }
            long p = pos, du = dur;
            boolean k = ok;
            main.post(() -> cb.onPosition(p, du, k));
        });
    }

    public void seek(long ms, Result cb) {
        long s = Math.max(0, ms / 1000);
        String target = String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        control(cb, d -> RendererControl.seek(d, target));
    }

    public void getVolume(Vol cb) {
        DlnaDevice d = connected;
        executor.execute(() -> {
            int v = -1;
            try {
                v = RendererControl.getVolume(d);
            } catch (Exception ignored) {
            }
            int volume = v;
            main.post(() -> cb.onVolume(volume, volume >= 0));
        });
    }

    public void setVolume(int percent, Result cb) { control(cb, d -> RendererControl.setVolume(d, percent)); }

    public void play(Result cb) { control(cb, RendererControl::play); }

    public void pause(Result cb) { control(cb, RendererControl::pause); }

    public void stop(Result cb) { control(cb, RendererControl::stop); }

    /** Best-effort Stop on the connected renderer, then the relay closes. */
    public void disconnect() {
        DlnaDevice d = connected;
        connected = null;
        executor.execute(() -> {
            try {
                if (d != null) RendererControl.stop(d);
            } catch (Exception ignored) {
            }
            proxy.stop();
        });
    }

    /** Lets queued work finish, then closes the relay for good. */
    public void shutdown() {
        executor.execute(proxy::shutdown);
        executor.shutdown();
        if (lock != null) lock.release();
    }

    private interface Action { void run(DlnaDevice d) throws Exception; }

    private void control(Result cb, Action action) {
        DlnaDevice d = connected;
        executor.execute(() -> {
            if (d == null) {
                post(cb, false, "not connected");
                return;
            }
            try {
                action.run(d);
                post(cb, true, null);
            } catch (Exception e) {
                post(cb, false, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    private void post(Result cb, boolean ok, String error) {
        main.post(() -> cb.onResult(ok, error));
    }

    /** "H:MM:SS" or "H:MM:SS.mmm" to milliseconds; anything else is 0. */
    private static long parseTime(String t) {
        if (t == null) return 0;
        String[] p = t.trim().split(":");
        if (p.length != 3) return 0;
        try {
            return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(p[2]) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
