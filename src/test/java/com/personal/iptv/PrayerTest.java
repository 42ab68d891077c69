package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/* Prayer times: the day's times for the chosen city and school, and the alert that PrayerAlerts (armed by
   SohbatnaApp) raises in the front activity at the next prayer time. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTest {
    private Application app;

    /** The front activity, as the player is: it is told when the adhan starts. */
    public static class Front extends Activity implements PrayerAlerts.Target {
        final List<Boolean> adhans = new ArrayList<>();
        @Override public void onAdhan(boolean voice) { adhans.add(voice); }
    }

    @Before
    public void start() {
        DeviceKeyStore.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void timesFollowTheCityAndSchool() {
        List<Prayer.City> cities = Prayer.cities(app);
        assertTrue(cities.size() > 20);
        Prayer.City cairo = null;
        for (Prayer.City c : cities) if (c.en.equals("Cairo")) cairo = c;
        assertEquals("القاهرة", cairo.ar);

        Calendar day = Calendar.getInstance(java.util.TimeZone.getTimeZone("Africa/Cairo"));
        day.set(2025, Calendar.MARCH, 21);
        Map<String, Calendar> t = Prayer.times(app, day, cairo);
        assertEquals(List.of("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"), new ArrayList<>(t.keySet()));
        long prev = 0;
        for (Calendar c : t.values()) {
            assertTrue(c.getTimeInMillis() > prev);
            prev = c.getTimeInMillis();
        }
        // Near the equinox Cairo's solar noon is about 10:02 UTC: 12:00, less 31.2° of longitude, plus 7 minutes of
        // the equation of time.
        Calendar dhuhr = t.get("dhuhr");
        dhuhr.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        int minutes = dhuhr.get(Calendar.HOUR_OF_DAY) * 60 + dhuhr.get(Calendar.MINUTE);
        assertTrue("dhuhr " + minutes, Math.abs(minutes - (10 * 60 + 3)) <= 3);

        // The Hanafi school puts asr later; the stored method and school are what times reads.
        PrayerSettings cfg = new PrayerSettings(app);
        cfg.setSchool("HANAFI");
        assertTrue(Prayer.times(app, day, cairo).get("asr").getTimeInMillis() > t.get("asr").getTimeInMillis() + 30 * 60_000);
        cfg.setSchool("STANDARD");
        cfg.setMethod("EGYPTIAN");
        assertTrue(Prayer.times(app, day, cairo).get("fajr").getTimeInMillis() < t.get("fajr").getTimeInMillis());
    }

    @Test
    public void alertAtTheNextPrayerInTheFrontActivity() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        PrayerSettings cfg = new PrayerSettings(app);
        cfg.setOn(true);
        cfg.setCityName("Mecca");
        cfg.setAdhan("voice");
        ActivityController<Front> c = Robolectric.buildActivity(Front.class).setup();
        Front front = c.get();
        // Every resume arms the watch again; it must still fire once per prayer.
        c.pause().resume().pause().resume();

        ViewGroup content = front.findViewById(android.R.id.content);
        TextView banner = null;
        // Other work repeats every few minutes, so tasks run until a day has passed rather than for a fixed count.
        long dayLater = SystemClock.uptimeMillis() + Duration.ofDays(1).toMillis();
        while (banner == null && SystemClock.uptimeMillis() < dayLater) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof TextView) banner = (TextView) content.getChildAt(i);
            }
        }
        assertNotNull("no prayer alert within a day", banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(banner.getText().toString(), banner.getText().toString().startsWith("حان الآن وقت صلاة "));
        boolean sunrise = banner.getText().toString().endsWith(PrayerAlerts.label("sunrise"));
        // Sunrise gets the banner only; the other prayers sound the adhan and tell the front activity.
        assertEquals(sunrise ? List.of() : List.of(true), front.adhans);
        assertEquals(!sunrise, PrayerAlerts.playing());

        // Switching alerts off drops the watch at the next resume.
        cfg.setOn(false);
        c.pause().resume();
        PrayerAlerts.stop();
        int before = front.adhans.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertEquals(before, front.adhans.size());
    }
}
