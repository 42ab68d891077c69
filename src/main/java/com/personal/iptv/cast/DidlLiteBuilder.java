/*
 * Builds the DIDL-Lite metadata sent with SetAVTransportURI: one video item with its title and a
 * res element carrying the URI and the protocolInfo for its MIME type.
 */
package com.personal.iptv.cast;

/** DIDL-Lite for one stream. */
final class DidlLiteBuilder {
    private DidlLiteBuilder() {}

    /** The fourth argument is null at every call and is not written. */
    static String build(String title, String uri, String mime, String albumArtUri) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + SoapEnvelope.escape(title == null ? "" : title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"" + ProtocolInfo.protocolInfoFor(mime) + "\">"
                + SoapEnvelope.escape(uri) + "</res></item></DIDL-Lite>";
    }
}
