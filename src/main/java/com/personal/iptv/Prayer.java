/*
 * Prayer times for the saved city. The city list is read once from raw/prayer_cities (name in
 * English and Arabic, latitude, longitude) and kept in file order. times computes one day's
 * times with the adhan library, using PrayerSettings' method and school. watch keeps a single
 * main-looper timer that calls the listener at each next prayer time (sunrise included) and
 * then re-arms itself; a new watch replaces the old one, and unwatch cancels it.
 */
package com.personal.iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Prayer {

    static final class City {
        final String en;
        final String ar;
        final double lat;
        final double lon;

        City(String en, String ar, double lat, double lon) {
            this.en = en; this.ar = ar; this.lat = lat; this.lon = lon;
        }
    }

    interface Listener { void onPrayer(String prayer, Calendar when); }

    private static final String[] KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static List<City> cities;
    private static Runnable pending;

    private Prayer() {}

    static synchronized List<City> cities(Context c) {
        if (cities != null) return cities;
        List<City> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getResources().openRawResource(AppResources.raw.prayer_cities), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (line.startsWith("#") || f.length < 4) continue;
                out.add(new City(f[0].trim(), f[1].trim(), Double.parseDouble(f[2]), Double.parseDouble(f[3])));
            }
        } catch (Exception e) { ErrorLog.log("Prayer", "cities: " + e.getMessage()); }
        cities = Collections.unmodifiableList(out);
        return cities;
    }

    /** The day's times in the order fajr, sunrise, dhuhr, asr, maghrib, isha. */
    static Map<String, Calendar> times(Context c, Calendar day, City city) {
        PrayerSettings cfg = new PrayerSettings(c);
        CalculationParameters params = method(cfg.method()).getParameters();
        params.madhab = "HANAFI".equals(cfg.school()) ? Madhab.HANAFI : Madhab.SHAFI;
        PrayerTimes pt = new PrayerTimes(new Coordinates(city.lat, city.lon),
                new DateComponents(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                        day.get(Calendar.DAY_OF_MONTH)), params);
        Date[] at = {pt.fajr, pt.sunrise, pt.dhuhr, pt.asr, pt.maghrib, pt.isha};
        Map<String, Calendar> out = new LinkedHashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            if (at[i] == null) continue;
            Calendar t = Calendar.getInstance();
            t.setTime(at[i]);
            out.put(KEYS[i], t);
        }
        return out;
    }

    private static CalculationMethod method(String name) {
        if ("MWL".equals(name)) return CalculationMethod.MUSLIM_WORLD_LEAGUE;
        try { return CalculationMethod.valueOf(name); }
        catch (Exception e) { return CalculationMethod.MUSLIM_WORLD_LEAGUE; }
    }

    static void watch(Context app, Listener listener) {
        schedule(app, listener, System.currentTimeMillis());
    }

    /** Arms the timer for the first prayer time after {@code after}. */
    private static void schedule(Context app, Listener listener, long after) {
        unwatch();
        City city = new PrayerSettings(app).city(app);
        if (city == null) return;
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(after);
        // That day's remaining times first, then the next day's (fajr after isha).
        for (int d = 0; d < 2; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            for (Map.Entry<String, Calendar> e : times(app, day, city).entrySet()) {
                long at = e.getValue().getTimeInMillis();
                if (at <= after) continue;
                final String prayer = e.getKey();
                final Calendar when = e.getValue();
                pending = () -> {
                    pending = null;
                    listener.onPrayer(prayer, when);
                    // Times are whole minutes, recomputed each time: the next one is at least a minute on.
                    schedule(app, listener, Math.max(at + 60_000, System.currentTimeMillis()));
                };
                ui.postDelayed(pending, Math.max(0, at - now));
                return;
            }
        }
    }

    static void unwatch() {
        if (pending != null) ui.removeCallbacks(pending);
        pending = null;
    }
}
