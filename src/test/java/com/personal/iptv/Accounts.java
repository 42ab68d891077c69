package com.personal.iptv;

import android.content.Context;

/*
 * Test helper: starts the stand-ins and saves a profile of the IPTV stand-in (stubs/iptv.py) in SessionStore the way
 * LoginActivity saves it after the provider accepted it, so tests of any area can start from a signed-in state.
 */
final class Accounts {
    static final String USER = "demo", PASS = "demo", MAC = "00:1A:79:00:00:01";
    static final String PLAYLIST = StandIns.IPTV + "/get.php?username=" + USER + "&password=" + PASS + "&type=m3u_plus";
    static final String XMLTV = StandIns.IPTV + "/xmltv.php?username=" + USER + "&password=" + PASS;

    /** The active account becomes the stand-in's Xtream panel as demo/demo ("soon", "expired" and "maxed" also exist). */
    static SessionStore xtream(Context ctx) throws Exception { return xtream(ctx, USER, PASS); }

    static SessionStore xtream(Context ctx, String user, String pass) throws Exception {
        SessionStore store = open(ctx);
        store.addProfile(null, StandIns.IPTV, user, pass);
        return store;
    }

    /** An M3U account: the stand-in's playlist, with its XMLTV as the EPG link. */
    static SessionStore m3u(Context ctx) throws Exception {
        SessionStore store = open(ctx);
        store.addProfile(null, PLAYLIST + "|" + XMLTV, "", "", SessionStore.TYPE_M3U);
        store.setEpgUrl(XMLTV);
        return store;
    }

    /** A Stalker account: the stand-in's portal and its registered MAC. */
    static SessionStore stalker(Context ctx) throws Exception {
        SessionStore store = open(ctx);
        store.addProfile(null, StandIns.IPTV, MAC, "", SessionStore.TYPE_STALKER);
        return store;
    }

    private static SessionStore open(Context ctx) throws Exception {
        StandIns.start();
        return new SessionStore(ctx);
    }
}
