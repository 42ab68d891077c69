/*
 * Builds SOAP 1.1 envelopes for UPnP control actions and reads their replies: fault detection and
 * a flat map of every leaf element's local name to its unescaped text.
 */
package com.personal.iptv.cast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SOAP text for UPnP actions. */
final class SoapEnvelope {
    private static final Pattern LEAF = Pattern.compile(
            "<(?:[\\w.-]+:)?([\\w.-]+)(?:\\s[^>]*)?>([^<]*)</(?:[\\w.-]+:)?\\1>");

    private SoapEnvelope() {}

    static String build(String serviceType, String action, Map<String, String> args) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
          .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
          .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
          .append("<u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
        for (Map.Entry<String, String> a : args.entrySet()) {
            sb.append('<').append(a.getKey()).append('>').append(escape(a.getValue()))
              .append("</").append(a.getKey()).append('>');
        }
        sb.append("</u:").append(action).append("></s:Body></s:Envelope>");
        return sb.toString();
    }

    static String soapAction(String serviceType, String action) {
        return serviceType + "#" + action;
    }

    static boolean isFault(String body) {
        return body != null && (body.matches("(?s).*<(\\w+:)?Fault[\\s>].*") || body.contains("UPnPError"));
    }

    static Map<String, String> parseFlat(String body) {
        final Map<String, String> out = new LinkedHashMap<>();
        final Matcher m = LEAF.matcher(body == null ? "" : body);
        while (m.find()) out.put(m.group(1), unescape(m.group(2).trim()));
        return out;
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
