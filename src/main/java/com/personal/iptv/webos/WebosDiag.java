/*
 * The webOS installer's diagnostics log: the same in-memory capture as TizenDiag, which holds it.
 * Only one install screen runs at a time, so the two never share a session.
 */
package com.personal.iptv.webos;

import com.personal.iptv.tizen.TizenDiag;

/** Diagnostics text for one webOS install attempt. */
public final class WebosDiag {
    private WebosDiag() {}

    public static void start(String headline) { TizenDiag.start(headline); }

    public static void log(String line) { TizenDiag.log(line); }

    public static String text() { return TizenDiag.text(); }
}
