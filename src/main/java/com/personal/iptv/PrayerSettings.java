/*
 * Wraps the private "prayer_settings" preferences file in typed getters and setters, each with a
 * fixed default, and resolves the saved city name against Prayer's city list. Every setter writes
 * with apply, so the write is asynchronous, but a new instance made afterwards already reads the
 * new value.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

final class PrayerSettings {

    private final SharedPreferences p;
    private final Context appContext;

    PrayerSettings(Context c) {
        // Uses the application context, so instances made from an activity do not hold on to it.
        appContext = c.getApplicationContext();
        p = appContext.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE);
    }

    boolean on() { return p.getBoolean("on", false); }
    void setOn(boolean v) { p.edit().putBoolean("on", v).apply(); }

    /**
     * Read in PrayerAlerts.fire as "voice", "beep" or anything else, which means silent.
     */
    String adhan() { return p.getString("adhan", "off"); }
    void setAdhan(String v) { p.edit().putString("adhan", v).apply(); }

    boolean pauseVod() { return p.getBoolean("pauseVod", true); }
    void setPauseVod(boolean v) { p.edit().putBoolean("pauseVod", v).apply(); }

    String cityName() { return p.getString("city", null); }
    void setCityName(String n) { p.edit().putString("city", n).apply(); }

    String method() { return p.getString("method", "MWL"); }
    void setMethod(String m) { p.edit().putString("method", m).apply(); }

    String school() { return p.getString("school", "STANDARD"); }
    void setSchool(String s) { p.edit().putString("school", s).apply(); }

    Prayer.City city(Context c) {
        // Returns null both when no city is stored and when the stored name matches no entry's en
        // field.
        String name = cityName();
        if (name == null) return null;
        for (Prayer.City ct : Prayer.cities(c)) {
            if (ct.en.equals(name)) return ct;
        }
        return null;
    }
}
