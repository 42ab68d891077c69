/*
 * Keeps saved accounts as a JSON array under "profiles" in SharedPreferences opened with an
 * AES256_GCM master key, and stores the chosen profile id under "active". Every getter rereads and
 * reparses the array through profiles() and active(), so nothing is cached and changes made
 * through another instance show up on the next call. Writers rebuild the whole array through
 * writeProfiles and set "active" in a separate edit. The constructor migrates legacy
 * single-account keys first, so callers only ever see profiles.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Stores one or more accounts ("profiles") encrypted at rest, with an active one.
final class SessionStore {

    // Account source types.
    static final String TYPE_XTREAM = "xtream";
    static final String TYPE_M3U = "m3u";
    static final String TYPE_STALKER = "stalker";

    public static final class Profile {
        final String id;
        final String label;
        final String server;
        final String username;
        final String password;
        final String type;

        public Profile(String id, String label, String server, String username, String password) {
            this(id, label, server, username, password, TYPE_XTREAM);
        }

        public Profile(String id, String label, String server, String username, String password, String type) {
            this.id = id; this.label = label; this.server = server; this.username = username; this.password = password;
            // A null or blank type becomes TYPE_XTREAM, so a profile stored without a type reads
            // back as Xtream.
            this.type = (type == null || type.isBlank()) ? TYPE_XTREAM : type;
        }
    }

    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        try {
            // Any failure while building the key or opening the preferences is rethrown as
            // IllegalStateException with the cause attached, so constructing a SessionStore can
            // throw.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            prefs = EncryptedSharedPreferences.create(context, "hooksha_secure", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new IllegalStateException("تعذر فتح مخزن بيانات الدخول الآمن", e);
        }
        migrateLegacy();
    }

    // One-time: carry over an old single-account login into the profile list.
    private void migrateLegacy() {
        String server = prefs.getString("server", "");
        // Migration runs only when a legacy "server" exists and no profile array is stored yet.
        // The legacy keys are removed afterwards, so a later call returns here.
        if (server.isBlank()) return;
        if (!prefs.getString("profiles", "").isBlank()) return;
        // Profile ids are the current time in milliseconds, written as a string.
        String id = String.valueOf(System.currentTimeMillis());
        List<Profile> one = List.of(new Profile(id, "الحساب الرئيسي", server,
                prefs.getString("username", ""), prefs.getString("password", "")));
        writeProfiles(one);
        prefs.edit().putString("active", id).remove("server").remove("username").remove("password").apply();
    }

    /**
     * Parsing stops at the first bad entry and returns the profiles read up to that point, so if
     * the third entry lacks "server", only the first two come back. id, server, username and
     * password are required; label and type are optional.
     */
    public List<Profile> profiles() {
        List<Profile> profiles = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(prefs.getString("profiles", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                profiles.add(new Profile(item.getString("id"), item.optString("label"),
                        item.getString("server"), item.getString("username"), item.getString("password"),
                        item.optString("type", TYPE_XTREAM)));
            }
        } catch (Exception ignored) {}
        return profiles;
    }

    /**
     * Returns the profile whose id matches "active". If none matches, it returns the first
     * profile, or null when none are saved.
     */
    public Profile active() {
        String activeId = prefs.getString("active", "");
        for (Profile profile : profiles()) if (profile.id.equals(activeId)) return profile;
        List<Profile> all = profiles();
        return all.isEmpty() ? null : all.get(0);
    }

    public String activeId() { Profile active = active(); return active == null ? "" : active.id; }
    /**
     * With no profile at all, the type reported is Xtream.
     */
    public String activeType() { Profile active = active(); return active == null ? TYPE_XTREAM : active.type; }

    public String server() { Profile active = active(); return active == null ? "" : active.server; }
    public String username() { Profile active = active(); return active == null ? "" : active.username; }
    public String password() { Profile active = active(); return active == null ? "" : active.password; }

    public boolean hasCredentials() {
        // What counts depends on the type: Xtream needs all three values, a Stalker portal its
        // server and MAC (kept as username), and an M3U playlist only its source.
        Profile active = active();
        if (active == null || active.server.isBlank()) return false;
        if (TYPE_M3U.equals(active.type)) return true;
        if (TYPE_STALKER.equals(active.type)) return !active.username.isBlank();
        return !active.username.isBlank() && !active.password.isBlank();
    }

    // Save an account; it becomes the active one. Returns its id.
    public String addProfile(String label, String server, String username, String password) {
        return addProfile(label, server, username, password, TYPE_XTREAM);
    }

    // Typed variant: the account type is stored with the profile.
    public String addProfile(String label, String server, String username, String password, String type) {
        List<Profile> list = profiles();
        String id = String.valueOf(System.currentTimeMillis());
        // Without a label, the name is a fixed prefix followed by the new list size, so with two
        // saved profiles the new one gets number 3. A given label is trimmed.
        String name = (label == null || label.isBlank()) ? "حساب " + (list.size() + 1) : label.trim();
        list.add(new Profile(id, name, server, username, password, type));
        writeProfiles(list);
        // The newly added profile always becomes the active one.
        prefs.edit().putString("active", id).apply();
        return id;
    }

    // One EPG URL per profile, keyed by the active profile id.
    static final int EPG_URL_MAX_LEN = 1000;
    /**
     * Case-insensitive: http or https, then "://", then at least one character.
     */
    static final String EPG_URL_SCHEME = "(?i)^https?://.+";

    public String epgUrl() {
        Profile active = active();
        return active == null ? "" : prefs.getString("epg_" + active.id, "");
    }

    // Only an http/https URL with something after the scheme is saved; "" clears the EPG URL.
    public boolean setEpgUrl(String value) {
        Profile active = active();
        if (active == null) return false;  // no active profile to attach it to
        String clean = (value == null ? "" : value.trim());
        // Text longer than 1000 characters is cut before the scheme check, so an overlong valid
        // URL is shortened, not rejected.
        if (clean.length() > EPG_URL_MAX_LEN) clean = clean.substring(0, EPG_URL_MAX_LEN);
        if (!clean.isEmpty() && !clean.matches(EPG_URL_SCHEME)) return false; // reject malformed URLs before storing
        // The key includes the profile id, so switching profiles switches the EPG URL that epgUrl
        // returns.
        prefs.edit().putString("epg_" + active.id, clean).apply();
        return true;
    }

    /**
     * The id is stored without checking it; if it matches nothing, active() falls back to the
     * first profile.
     */
    public void setActive(String id) { prefs.edit().putString("active", id).apply(); }

    /**
     * The new label is stored as given, without trimming. An unknown id rewrites the list
     * unchanged.
     */
    public void rename(String id, String newLabel) {
        List<Profile> list = profiles();
        List<Profile> updated = new ArrayList<>();
        for (Profile profile : list) {
            updated.add(profile.id.equals(id)
                    ? new Profile(profile.id, newLabel, profile.server, profile.username, profile.password, profile.type)
                    : profile);
        }
        writeProfiles(updated);
    }

    public void removeProfile(String id) {
        List<Profile> remaining = new ArrayList<>();
        for (Profile profile : profiles()) if (!profile.id.equals(id)) remaining.add(profile);
        writeProfiles(remaining);
        // When the removed profile was active, the first remaining profile becomes active, or ""
        // when none remain.
        if (id.equals(prefs.getString("active", ""))) {
            prefs.edit().putString("active", remaining.isEmpty() ? "" : remaining.get(0).id).apply();
        }
    }

    // Saves an unlabelled Xtream account and makes it the active one.
    public void save(String server, String username, String password) {
        addProfile(null, server, username, password);
    }

    public void clear() {
        Profile active = active();
        if (active != null) removeProfile(active.id);
    }

    /**
     * Removes every key, including profiles, the active id and all per-profile EPG URLs.
     */
    public void clearAll() { prefs.edit().clear().apply(); }

    /**
     * A serialization error stops adding entries, and whatever the array holds at that point
     * replaces the stored list.
     */
    private void writeProfiles(List<Profile> profiles) {
        JSONArray array = new JSONArray();
        try {
            for (Profile profile : profiles) {
                array.put(new JSONObject().put("id", profile.id).put("label", profile.label)
                        .put("server", profile.server).put("username", profile.username)
                        .put("password", profile.password).put("type", profile.type));
            }
        } catch (Exception ignored) {}
        prefs.edit().putString("profiles", array.toString()).apply();
    }
}
