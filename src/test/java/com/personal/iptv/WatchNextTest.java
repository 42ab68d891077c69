/*
 * Checks the Android TV Play Next row. It marks the device as leanback and registers TvRows under
 * TvContract.AUTHORITY. It then calls WatchNext.update twice and WatchNext.remove, polling after
 * each call until the provider's rows change. Between the calls, the stored intent URI is followed
 * into WatchNext.Launch to check that it starts DetailsActivity for the title.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/* The Android TV "Play Next" row, written through TvContract into a provider that stands in for the
   TV provider, and its link back to the details screen. */
@RunWith(RobolectricTestRunner.class)
public class WatchNextTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper each pass;
     * InterruptedException is wrapped so callers need no throws clause.
     */
    private static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Test public void playNextRowIsInsertedUpdatedAndRemoved() throws Exception {
        // Set before any WatchNext call, so that the device reports itself as a TV.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        TvRows rows = Robolectric.setupContentProvider(TvRows.class, TvContract.AUTHORITY);
        JSONObject item = new JSONObject().put("id", 202).put("name", "The Quiet Harbour").put("type", "movie")
                .put("imageUrl", "http://127.0.0.1:8090/img/202.png").put("key", "movie:202");
        WatchNext.update(app, item, 60_000, 5_700_000);
        until(() -> rows.rows.size() == 1);
        // A second update for the same key must change the existing row, not add one; the count is
        // asserted below.
        WatchNext.update(app, item, 120_000, 5_700_000);
        // Waits on the stored position rather than the row count, which is already 1 after the
        // first update.
        until(() -> Integer.valueOf(120_000).equals(rows.rows.get(0).getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS)));
        assertEquals(1, rows.rows.size());
        ContentValues row = rows.rows.get(0);
        assertEquals("movie:202", row.getAsString(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        // the row's link opens the details of the title
        Intent link = Intent.parseUri(row.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        WatchNext.Launch launch = Robolectric.buildActivity(WatchNext.Launch.class, link).setup().get();
        Intent details = Shadows.shadowOf(launch).getNextStartedActivity();
        assertEquals("com.personal.iptv.DetailsActivity", details.getComponent().getClassName());
        assertEquals(202, details.getIntExtra("id", 0));
        WatchNext.remove(app, "movie:202");
        until(() -> rows.rows.isEmpty());
    }

    /* Stands in for the TV provider's watch_next_program table: rows by _id, found by internal provider id. */
    public static final class TvRows extends ContentProvider {
        /**
         * A copy-on-write list, so the test thread can read and iterate it while provider calls
         * from another thread add or remove rows without a ConcurrentModificationException.
         */
        final List<ContentValues> rows = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues v) {
            ContentValues row = new ContentValues(v);
            // The new _id is the last row's _id plus one, or 1 when empty: with rows 1 and 2 the
            // next is 3, and after every row is removed it restarts at 1.
            row.put("_id", rows.isEmpty() ? 1L : rows.get(rows.size() - 1).getAsLong("_id") + 1);
            rows.add(row);
            return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        }

        /**
         * The uri, columns, selection and order are ignored; only args[0] is matched against the
         * internal provider id, and only _id is returned. A null args throws.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            for (ContentValues r : rows) {
                if (args[0].equals(r.getAsString(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID))) c.addRow(new Object[]{r.getAsLong("_id")});
            }
            return c;
        }

        @Override public int update(Uri uri, ContentValues v, String sel, String[] args) {
            // The first row whose _id equals the id at the end of the uri is updated; putAll
            // merges, so columns not in v keep their values.
            for (ContentValues r : rows) if (r.getAsLong("_id") == ContentUris.parseId(uri)) { r.putAll(v); return 1; }
            return 0;
        }

        @Override public int delete(Uri uri, String sel, String[] args) {
            // Reports 1 if any row with that _id was removed, otherwise 0.
            return rows.removeIf(r -> r.getAsLong("_id") == ContentUris.parseId(uri)) ? 1 : 0;
        }
    }
}
