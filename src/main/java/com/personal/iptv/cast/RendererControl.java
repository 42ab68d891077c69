/*
 * Wraps UPnP AVTransport and RenderingControl SOAP actions for one renderer. Each method posts
 * through SoapHttp.post to a control URL taken from the DlnaDevice and checks the reply with
 * SoapEnvelope.isFault. It then reads fields through SoapEnvelope.parseFlat or throws an Exception
 * that names the action and its errorCode. transportState is the shared probe: play uses it to
 * decide whether a fault or timeout still means playback began, and setAvTransportUri uses it to
 * stop a busy renderer first.
 */
package com.personal.iptv.cast;

import java.net.SocketTimeoutException;
import java.util.Map;

/** AVTransport / RenderingControl calls against a {@link DlnaDevice}. */
final class RendererControl {
    /**
     * InstanceID value.
     */
    private static final String ZERO = "0";
    private RendererControl() {}

    // ---- AVTransport ----------------------------------------------------------

    public static Map<String, String> getPositionInfo(DlnaDevice d) throws Exception {
        // Uses the default 8 s read timeout; a fault throws, and otherwise every flat field of the
        // reply is returned.
        final String body = SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1",
                "GetPositionInfo", SoapHttp.args("InstanceID", ZERO));
        if (SoapEnvelope.isFault(body)) {
            throw new Exception("GetPositionInfo failed");
        }
        return SoapEnvelope.parseFlat(body);
    }

    public static int getVolume(DlnaDevice d) throws Exception {
        // Returns -1 when there is no RenderingControl URL or the reply has no CurrentVolume; a
        // non-numeric value throws NumberFormatException.
        if (d.renderingControlUrl() == null) {
            return -1;
        }
        final String body = SoapHttp.post(d.renderingControlUrl(), "urn:schemas-upnp-org:service:RenderingControl:1",
                "GetVolume",
                SoapHttp.args("InstanceID", ZERO, "Channel", "Master"));
        if (SoapEnvelope.isFault(body)) {
            throw new Exception("GetVolume failed");
        }
        final Map<String, String> fields = SoapEnvelope.parseFlat(body);
        final String v = fields.get("CurrentVolume");
        return v == null ? -1 : Integer.parseInt(v);
    }

    public static void pause(DlnaDevice d) throws Exception {
        // Uses the default timeout; fault() turns a fault reply into an Exception.
        fault(SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1", "Pause",
                SoapHttp.args("InstanceID", ZERO)), "Pause");
    }

    public static void play(DlnaDevice d) throws Exception {
        // A timed-out Play counts as success when the renderer reports
        // PLAYING or TRANSITIONING.
        try {
            // The first attempt waits up to PLAY_TIMEOUT_MS for the reply instead of the default 8
            // s.
            String body = SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1",
                    "Play", SoapHttp.args("InstanceID", ZERO, "Speed", "1"), PLAY_TIMEOUT_MS);
            if (SoapEnvelope.isFault(body)) {
                // On a fault, wait and retry only if playback has not started.
                Thread.sleep(3_000);
                final String state = transportState(d);
                // contains() also matches state strings that carry extra text around these words.
                if (state != null && (state.contains("PLAYING") || state.contains("TRANSITIONING"))) {
                    return;
                }
                // The second and last attempt; if it faults, fault() below throws.
                body = SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1",
                        "Play", SoapHttp.args("InstanceID", ZERO, "Speed", "1"), PLAY_TIMEOUT_MS);
            }
            // Throws if the final body is a fault; otherwise play returns normally.
            fault(body, "Play");
        } catch (SocketTimeoutException slowReceiver) {
            final String state = transportState(d);
            // A null state, meaning the probe failed, counts as not playing, so the original
            // timeout is rethrown.
            if (state == null || (!state.contains("PLAYING") && !state.contains("TRANSITIONING"))) {
                throw slowReceiver;
            }
        }
    }

    public static void seek(DlnaDevice d, String relTime) throws Exception {
        try {
            // relTime is passed through unchanged, e.g. "00:12:30" for the REL_TIME unit.
            final String body = SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1",
                    "Seek",
                    SoapHttp.args("InstanceID", ZERO, "Unit", "REL_TIME", "Target", relTime),
                    PLAY_TIMEOUT_MS);
            // A fault still throws; only the timeout is swallowed.
            fault(body, "Seek");
        } catch (SocketTimeoutException slowReceiver) {
            // A timed-out Seek is ignored and not retried.
        }
    }

    /**
     * Give the renderer something to play, with DIDL-Lite metadata. A renderer
     * that is neither stopped nor without media is stopped first.
     */
    public static void setAvTransportUri(DlnaDevice d, String uri, String title, String mime)
            throws Exception {
        // A null state, meaning the probe failed, skips the stop and goes straight to loading.
        final String state = transportState(d);
        if (state != null && !state.contains("STOPPED") && !state.contains("NO_MEDIA")) {
            try {
                stop(d);
                // The 1.5 s wait lets the Stop take effect before the new URI is sent; if stop()
                // throws, the wait is skipped too.
                Thread.sleep(1_500);
            } catch (Exception ignored) {
                // Best effort.
            }
        }
        // The metadata is built from the same URI and MIME type that are sent as CurrentURI.
        final String didl = DidlLiteBuilder.build(title, uri, mime, null);
        final String body = SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1",
                "SetAVTransportURI",
                SoapHttp.args("InstanceID", ZERO, "CurrentURI", uri, "CurrentURIMetaData", didl));
        if (SoapEnvelope.isFault(body)) {
            final Map<String, String> fields = SoapEnvelope.parseFlat(body);
            // The message carries the MIME type tried and the errorCode field, which is null when
            // the fault has none.
            throw new Exception("renderer rejected SetAVTransportURI (" + mime + ") "
                    + fields.get("errorCode"));
        }
    }

    public static void setVolume(DlnaDevice d, int v) throws Exception {
        // v is sent as decimal text with no range check.
        final String body = SoapHttp.post(d.renderingControlUrl(), "urn:schemas-upnp-org:service:RenderingControl:1",
                "SetVolume",
                SoapHttp.args("InstanceID", ZERO, "Channel", "Master", "DesiredVolume", String.valueOf(v)));
        fault(body, "SetVolume");
    }

    public static void stop(DlnaDevice d) throws Exception {
        // setAvTransportUri also calls this and ignores any exception it throws.
        fault(SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1", "Stop",
                SoapHttp.args("InstanceID", ZERO)), "Stop");
    }

    /** The renderer's CurrentTransportState, or null on a fault or error. */
    public static String transportState(DlnaDevice d) {
        // Every exception, timeouts included, becomes null.
        try {
            final String body = SoapHttp.post(d.avTransportControlUrl(), "urn:schemas-upnp-org:service:AVTransport:1",
                    "GetTransportInfo", SoapHttp.args("InstanceID", ZERO));
            if (SoapEnvelope.isFault(body)) return null;
            final Map<String, String> fields = SoapEnvelope.parseFlat(body);
            return fields.get("CurrentTransportState");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void fault(String body, String action) throws Exception {
        // A body with no fault passes; the errorCode comes from the flat fields and may be null.
        if (SoapEnvelope.isFault(body)) {
            final Map<String, String> fields = SoapEnvelope.parseFlat(body);
            throw new Exception("renderer rejected " + action + " " + fields.get("errorCode"));
        }
    }

    /** Read timeout for Play and Seek requests. */
    static final int PLAY_TIMEOUT_MS = 45_000;
}
