package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* Sync between two installs that share one account, through the sync stand-in. One test process holds one app,
 * so an install is the app's synced stores: install B starts from wiped stores, and install A comes back by
 * restoring a copy of them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String[] STORES = {"iptv_favorites", "iptv_fav_stamp", "iptv_fav_order", "iptv_later",
            "iptv_later_stamp", "watch_progress", "watch_progress_done", "iptv_teams", "iptv_teams_stamp", "layout_prefs"};
    private Context app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh account per test, as the stand-in keeps its data for the whole run.
        Accounts.xtream(app, "sync" + System.nanoTime(), "pw");
        ErrorLog.init(app);
        Sync.init(app);
    }

    private Map<String, Map<String, ?>> install() {
        Map<String, Map<String, ?>> copy = new HashMap<>();
        for (String s : STORES) copy.put(s, new HashMap<>(app.getSharedPreferences(s, 0).getAll()));
        return copy;
    }

    private void become(Map<String, Map<String, ?>> install) {
        for (String s : STORES) {
            SharedPreferences.Editor e = app.getSharedPreferences(s, 0).edit().clear();
            for (Map.Entry<String, ?> v : install.getOrDefault(s, Map.of()).entrySet()) {
                if (v.getValue() instanceof Long) e.putLong(v.getKey(), (Long) v.getValue());
                else e.putString(v.getKey(), (String) v.getValue());
            }
            e.commit();
        }
    }

    private void sync() throws Exception {
        Boolean[] ok = {null};
        Thread.sleep(5); // a later change gets a later stamp
        Sync.now(r -> ok[0] = r);
        LicenceUpdateTest.await("sync", () -> ok[0] != null);
        assertTrue("sync failed: " + ErrorLog.lines(), ok[0]);
        Thread.sleep(5);
    }

    private static Models.MediaEntry item(int id, String type) {
        return new Models.MediaEntry(id, "Title " + id, "mp4", type, "", "", "", false, 0, "", "1");
    }

    @Test
    public void twoInstallsMergeBothWaysNewestWinsAndDeletionsCarryOver() throws Exception {
        Models.MediaEntry x = item(1, "movie"), y = item(2, "movie"), later = item(3, "series"), seen = item(4, "movie");
        FavoriteStore fav = new FavoriteStore(app);
        fav.toggle(x);
        fav.setOrder(Arrays.asList(x.key()));
        new WatchLaterStore(app).toggle(later);
        new WatchProgressStore(app).update(seen.key(), 40_000, 1_000_000, seen, 0);
        LayoutPrefs.createGroup(app, "Sport");
        sync();
        Map<String, Map<String, ?>> a = install();

        // Install B starts empty and receives all of A.
        become(new HashMap<>());
        sync();
        assertTrue(fav.contains(x));
        assertEquals(Arrays.asList(x.key()), fav.orderList());
        assertTrue(new WatchLaterStore(app).contains(later));
        assertEquals(40_000, new WatchProgressStore(app).get(seen.key()));
        assertEquals("Sport", LayoutPrefs.groups(app).get(0).name);
        // B adds one, removes one and watches further.
        fav.toggle(y);
        fav.toggle(x);
        new WatchProgressStore(app).update(seen.key(), 70_000, 1_000_000, seen, 0);
        sync();

        // Back on A, which still holds its older state: B's newer changes win, and the removal carries over.
        become(a);
        assertTrue(fav.contains(x));
        sync();
        assertFalse(fav.contains(x));
        assertTrue(fav.contains(y));
        assertEquals(70_000, new WatchProgressStore(app).get(seen.key()));
        assertTrue(new WatchLaterStore(app).contains(later));
    }

    @Test
    public void syncNowFromSettings() throws Exception {
        SettingsActivity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup().get();
        new FavoriteStore(app).toggle(item(9, "movie"));
        settings.findViewById(R.id.sync_now).performClick();
        LicenceUpdateTest.await("sync toast", () -> "تمت المزامنة".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(((android.widget.Button) settings.findViewById(R.id.sync_now)).getText().toString().contains("آخر مزامنة"));
    }
}
