/*
 * Mirrors an item's playback progress into the Android TV Watch Next programs table, only on API
 * 26 or later on devices with the leanback feature. update() and remove() check their inputs on
 * the caller's thread, then run the provider work on Net.EXECUTOR. Rows are found again by their
 * internal provider id, built from type and id, so a later update rewrites the same row instead of
 * adding another. Each row carries an intent URI that opens Launch, which forwards the stored
 * extras to DetailsActivity.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

final class WatchNext
{
    private WatchNext()
    {
    }

    /**
     * Builds the full row on every call. Episodes get TYPE_TV_EPISODE and any other type
     * TYPE_MOVIE, every row is a continue entry, the engagement time is now, and the poster is set
     * only when an image URL exists.
     */
    private static ContentValues buildValues(Context c, JSONObject o, String key, long pos, long dur)
    {
        ContentValues cv = new ContentValues();
        String type = o.optString("type", "");
        cv.put(TvContract.WatchNextPrograms.COLUMN_TITLE, o.optString("name", ""));
        cv.put(TvContract.WatchNextPrograms.COLUMN_TYPE, "episode".equals(type)
                ? TvContract.WatchNextPrograms.TYPE_TV_EPISODE
                : TvContract.WatchNextPrograms.TYPE_MOVIE);
        cv.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
                TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
        cv.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
        cv.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, clampInt(pos));
        cv.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, clampInt(dur));
        String img = o.optString("imageUrl", "");
        if (!img.isEmpty())
        {
            cv.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, img);
        }
        cv.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, deepLinkUri(c, o).toString());
        cv.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, key);
        cv.put(TvContract.WatchNextPrograms.COLUMN_BROWSABLE, 1);
        return cv;
    }

    /**
     * Pins a long into int range before it is stored; for example, 3000000000 becomes 2147483647
     * and -5 becomes 0.
     */
    private static int clampInt(long v)
    {
        return (int) Math.max(0, Math.min((long) Integer.MAX_VALUE, v));
    }

    /**
     * Turns an explicit intent for Launch, with the item's fields as extras, into an intent-scheme
     * URI so the row can reopen the app at that item.
     */
    private static Uri deepLinkUri(Context c, JSONObject o)
    {
        Intent i = new Intent(Intent.ACTION_VIEW).setClassName(c.getPackageName(), Launch.class.getName())
                .putExtra("id", o.optInt("id", 0)).putExtra("name", o.optString("name", ""))
                .putExtra("extension", o.optString("extension", "")).putExtra("type", o.optString("type", ""))
                .putExtra("rating", o.optString("rating", "")).putExtra("description", o.optString("description", ""))
                .putExtra("imageUrl", o.optString("imageUrl", "")).putExtra("category_id", o.optString("categoryId", ""))
                .putExtra("added_at", o.optLong("addedAt", 0L)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME));
    }

    private static void doRemove(Context c, String key)
    {
        // When no row matches, nothing is deleted.
        Long id = findRowId(c, key);
        if (id != null)
        {
            c.getContentResolver().delete(TvContract.buildWatchNextProgramUri(id), null, null);
        }
    }

    private static void doUpdate(Context c, JSONObject o, String key, long pos, long dur)
    {
        ContentValues cv = buildValues(c, o, key, pos, dur);
        // Reuses the existing row for this key, otherwise inserts a new one.
        Long id = findRowId(c, key);
        if (id != null)
        {
            c.getContentResolver().update(TvContract.buildWatchNextProgramUri(id), cv, null, null);
        }
        else
        {
            c.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, cv);
        }
    }

    /**
     * Returns the first row whose internal provider id equals the key. A failed query counts as no
     * match and returns null.
     */
    private static Long findRowId(Context c, String key)
    {
        try (Cursor cur = c.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI,
                new String[]
                {TvContract.WatchNextPrograms._ID}, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID + "=?",
                new String[]
                {key}, null))
        {
            if (cur != null && cur.moveToFirst())
            {
                return cur.getLong(0);
            }
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    /**
     * Joins type and id, so type "movie" with id 42 gives "movie:42". An empty type, or an id that
     * is 0 or missing, gives null and no row is written.
     */
    private static String keyOf(JSONObject o)
    {
        String type = o.optString("type", "");
        int id = o.optInt("id", 0);
        if (type.isEmpty() || id == 0) return null;
        return type + ":" + id;
    }

    /**
     * Failures are logged through ErrorLog rather than thrown, since this runs on the executor
     * with no caller to catch them.
     */
    private static void removeQuietly(Context c, String key)
    {
        try
        {
            doRemove(c, key);
        }
        catch (Exception e)
        {
            ErrorLog.log("WatchNext", e.getMessage() == null ? "remove failed" : e.getMessage());
        }
    }

    public static void remove(Context c, String key)
    {
        if (c == null || key == null || key.isEmpty()) return;
        // Capturing the application context keeps the queued task from holding on to the caller's
        // Activity.
        Context app = c.getApplicationContext();
        if (!supported(app)) return;
        Net.EXECUTOR.execute(() -> removeQuietly(app, key));
    }

    private static boolean supported(Context c)
    {
        // Below API 26 this returns false. An exception while asking the package manager also
        // counts as unsupported.
        if (Build.VERSION.SDK_INT < 26) return false;
        try
        {
            return c.getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void update(Context c, JSONObject o, long pos, long dur)
    {
        if (o == null || c == null) return;
        Context app = c.getApplicationContext();
        if (!supported(app)) return;
        String key = keyOf(o);
        if (key == null) return;
        Net.EXECUTOR.execute(() ->
        {
            try
            {
                doUpdate(app, o, key, pos, dur);
            }
            catch (Exception e)
            {
                ErrorLog.log("WatchNext", e.getMessage() == null ? "update failed" : e.getMessage());
            }
        });
    }

    /**
     * Activity named in each row's intent URI. It copies every extra of the incoming intent onto a
     * new intent for DetailsActivity and always finishes, even when the start fails.
     */
    public static final class Launch extends Activity
    {
        @Override
        public void onCreate(Bundle b)
        {
            super.onCreate(b);
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW).setClassName(getPackageName(), "com.personal.iptv.DetailsActivity")
                        .putExtras(getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (Exception e)
            {
                ErrorLog.log("WatchNext.Launch",
                        e.getMessage() == null ? "launch failed" : e.getMessage());
            }
            finish();
        }
    }
}
