/*
 * Maps a saved profile's type string to a concrete AccountSource, usually starting from the active
 * profile in SessionStore.
 */
package com.personal.iptv;

import android.content.Context;

/** Selects the right read-only account source for a saved profile. */
final class AccountSources {
  private AccountSources() {}

  public static AccountSource forActiveProfile(Context context) {
    return forProfile(context, new SessionStore(context).active());
  }

  public static AccountSource forProfile(Context context, SessionStore.Profile profile) {
    // A null profile counts as xtream with empty credentials; any type other than m3u or stalker,
    // including unknown ones, also ends up with an XtreamClient.
    String type = profile == null ? "xtream" : profile.type;
    if ("m3u".equals(type)) return new M3uAccountSource(context, profile);
    if ("stalker".equals(type)) return StalkerAccountSource.fromProfile(context, profile);
    String server = profile == null ? "" : profile.server;
    String username = profile == null ? "" : profile.username;
    String password = profile == null ? "" : profile.password;
    return new XtreamAccountSource(new XtreamClient(server, username, password));
  }

}
