/*
 * One UPnP media renderer found by an SSDP search: its name and the absolute control URLs of its
 * AVTransport and (optional) RenderingControl services, read from the device description.
 */
package com.personal.iptv.cast;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A renderer as its device description tells it. */
public final class DlnaDevice {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** Name shown to the user. */
    public final String friendlyName;
    final String udn;
    final String host;
    final int port;
    private final String avTransport;
    private final String rendering;

    private DlnaDevice(String friendlyName, String udn, String host, int port, String avTransport, String rendering) {
        this.friendlyName = friendlyName;
        this.udn = udn;
        this.host = host;
        this.port = port;
        this.avTransport = avTransport;
        this.rendering = rendering;
    }

    String avTransportControlUrl() { return avTransport; }

    /** Null when the renderer has no RenderingControl service. */
    String renderingControlUrl() { return rendering; }

    /** Reads a description fetched from {@code location}; null when it has no AVTransport. */
    static DlnaDevice fromDescription(String location, String xml) throws Exception {
        final URL loc = new URL(location);
        final String urlBase = tag(xml, "URLBase");
        final URL base = urlBase != null ? new URL(urlBase) : loc;
        String av = null, rc = null;
        final Matcher m = Pattern.compile("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            final String type = tag(m.group(1), "serviceType");
            final String control = tag(m.group(1), "controlURL");
            if (type == null || control == null) continue;
            if (type.equals(AV_TRANSPORT)) av = new URL(base, control).toString();
            else if (type.equals(RENDERING)) rc = new URL(base, control).toString();
        }
        if (av == null) return null;
        final String name = tag(xml, "friendlyName");
        final String udn = tag(xml, "UDN");
        final int port = loc.getPort() < 0 ? loc.getDefaultPort() : loc.getPort();
        return new DlnaDevice(name != null ? SoapEnvelope.unescape(name) : loc.getHost(),
                udn != null ? udn : location, loc.getHost(), port, av, rc);
    }

    private static String tag(String xml, String name) {
        final Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>\\s*([^<]*?)\\s*</(?:\\w+:)?" + name + ">")
                .matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
