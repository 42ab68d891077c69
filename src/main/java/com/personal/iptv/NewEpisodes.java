/*
 * Detects new episodes for followed series by comparing each series' current episode count with a
 * stored baseline. init keeps the application context and schedules TICK; check builds a client
 * from saved credentials, marks a run as active and hands off through HomeShelves.preload.
 * checkFollowed then walks the followed list one series at a time: next requests episodes and
 * chains itself through callbacks, apply updates the in-memory seen and fresh maps, and finish
 * merges and persists them. items and seen read and clear the stored fresh map for display.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks series with fresh episodes. On a slow background tick it asks the
 * provider how many episodes each followed series has — a number increase
 * IS the "new episode" signal. Counts persist between runs in
 * SharedPreferences; the badge shows +N until the series is marked seen.
 */
final class NewEpisodes {
   /**
    * Application context set by init; while it is null, check does nothing.
    */
   private static Context app;
   private static final Runnable TICK;
   /**
    * Guards against overlapping runs: set in check and cleared only in finish.
    */
   private static boolean checking;
   static final int MAX_FOLLOWED = 40;

   static {
      // Runs a check, then schedules itself again in six hours.
      TICK = new Runnable() {
         @Override
         public void run() {
            NewEpisodes.check();
            Net.MAIN.postDelayed(this, 21600000L);
         }
      };
   }

   private NewEpisodes() {
   }

   public static void checkWith(XtreamClient client) {
      checkFollowed(client);
   }

   private static void checkFollowed(XtreamClient client) {
      // Loads the persisted baseline (epSeen) and the pending-new map (newEps) once; the whole run
      // works on these copies until finish saves them.
      next(client, followed(app), 0, storedJson(app, "epSeen"), storedJson(app, "newEps"), new ArrayList<>(), new HashSet<>());
   }

   public static int apply(JSONObject seen, JSONObject fresh, String key, int count, JSONObject item, long at) throws JSONException {
      // A first sighting only records a baseline and reports nothing, so a series that was just
      // followed never shows as new.
      if (!seen.has(key)) {
         seen.put(key, count);
         return 0;
      } else {
         int previous = seen.optInt(key);
         // Example: stored 10, count 13 and pending n 2 give count 3, stored n 5, baseline 13, and
         // a return of 3.
         if (count > previous) {
            // count now holds the number of new episodes
            count -= previous;
            JSONObject entry = fresh.optJSONObject(key);
            int pending;
            if (entry != null) {
               pending = entry.optInt("n");
            } else {
               pending = 0;
            }

            fresh.put(key, (new JSONObject()).put("n", pending + count).put("at", at).put("item", item));
            seen.put(key, count + previous);
            return count;
         } else {
            // A drop in count lowers the baseline, so later additions are measured from the
            // smaller number; equal counts change nothing.
            if (count < previous) {
               seen.put(key, count);
            }

            return 0;
         }
      }
   }

   public static int compareRecency(Object[] first, Object[] second) {
      return compareByTime(first, second);
   }

   // Newest first.
   private static int compareByTime(Object[] first, Object[] second) {
      // Index 1 must hold a Long or the cast throws; swapping the arguments gives descending
      // order.
      return Long.compare((Long) second[1], (Long) first[1]);
   }

   public static String badge(int count) {
      StringBuilder builder = new StringBuilder("+").append(count).append(' ');
      String label;
      // The singular label is used only for exactly 1; 0 and negatives take the plural.
      if (count == 1) {
         label = "حلقة جديدة";
      } else {
         label = "حلقات جديدة";
      }

      return builder.append(I18n.t(label)).toString();
   }

   public static void continueCheck(XtreamClient client, List series, int index, JSONObject seen, JSONObject fresh, List names, Set added) {
      next(client, series, index, seen, fresh, names, added);
   }

   public static void check() {
      // Skips when init has not run or a run is active; checking is set only when credentials
      // exist, so a missing login never blocks later ticks.
      if (app != null && !checking) {
         SessionStore store = new SessionStore(app);
         if (store.hasCredentials()) {
            XtreamClient client = new XtreamClient(store.server(), store.username(), store.password());
            checking = true;
            HomeShelves.preload(app, client, new TaskRunnable(client, 5));
         }

      }
   }

   private static void finish(JSONObject seen, JSONObject fresh, List<String> names, Set<String> added) {
      checking = false;
      // Re-reads the stored map because seen may have removed entries while the run was in flight.
      JSONObject stored = storedJson(app, "newEps");
      Iterator keys = fresh.keys();
      ArrayList stale = new ArrayList();

      while(keys.hasNext()) {
         String key = (String)keys.next();
         // A key that exists only in the run's copy, is no longer stored and was not added this
         // run was cleared during the run, so it is dropped to keep it from coming back.
         if (!stored.has(key) && !added.contains(key)) {
            stale.add(key);
         }
      }

      // Removal waits until the key scan ends, since changing the object while iterating keys()
      // can fail.
      Iterator staleKeys = stale.iterator();

      while(staleKeys.hasNext()) {
         fresh.remove((String)staleKeys.next());
      }

      prefs(app).edit().putString("epSeen", seen.toString()).putString("newEps", fresh.toString()).apply();
      // The toast and Sync.onChanged fire only when at least one series got new episodes.
      if (!names.isEmpty()) {
         Toast.makeText(app, toastText(names), Toast.LENGTH_LONG).show();
         if (Sync.onChanged != null) {
            Sync.onChanged.run();
         }
      }

   }

   public static List<Models.MediaEntry> followed(Context context) {
      // Keyed by id string to drop duplicates; insertion order keeps favorites ahead of watched
      // series, so the cap of 40 trims watched series first.
      LinkedHashMap byId = new LinkedHashMap();
      Iterator favorites = (new FavoriteStore(context)).all().iterator();

      while(favorites.hasNext()) {
         Models.MediaEntry favorite = (Models.MediaEntry)favorites.next();
         if (favorite.isSeries()) {
            byId.put(String.valueOf(favorite.id), favorite);
         }
      }

      List catalog = HomeShelves.CATALOG.get(Models.Section.SERIES);
      // Without a loaded series catalog, only favorites are followed.
      if (catalog != null) {
         Iterator progress = (new WatchProgressStore(context)).all().iterator();

         while(progress.hasNext()) {
            WatchProgressStore.Entry watched = (WatchProgressStore.Entry)progress.next();
            // Series ids of 0 or below and ids already present are skipped; otherwise the catalog
            // is scanned linearly for the matching entry.
            if (watched.seriesId > 0 && !byId.containsKey(String.valueOf(watched.seriesId))) {
               Iterator entries = catalog.iterator();

               while(entries.hasNext()) {
                  Models.MediaEntry candidate = (Models.MediaEntry)entries.next();
                  if (candidate.id == watched.seriesId) {
                     byId.put(String.valueOf(candidate.id), candidate);
                     break;
                  }
               }
            }
         }
      }

      ArrayList result = new ArrayList(byId.values());
      if (result.size() > MAX_FOLLOWED) {
         result = new ArrayList(result.subList(0, MAX_FOLLOWED));
      }

      return result;
   }

   public static void init(Context context) {
      app = context.getApplicationContext();
      Net.MAIN.postDelayed(TICK, 20000L);
   }

   public static List<Models.MediaEntry> items(Context context) {
      return items(storedJson(context, "newEps"));
   }

   public static List<Models.MediaEntry> items(JSONObject fresh) {
      ArrayList timed = new ArrayList();
      Iterator keys = fresh.keys();

      while(keys.hasNext()) {
         JSONObject record = fresh.optJSONObject((String)keys.next());
         if (record != null && record.optJSONObject("item") != null) {
            Models.MediaEntry entry = Models.fromJson(record.optJSONObject("item"));
            entry.badge = badge(record.optInt("n"));
            timed.add(new Object[]{entry, record.optLong("at")});
         }
      }

      Collections.sort(timed, (java.util.Comparator<Object[]>) NewEpisodes::compareRecency);
      ArrayList result = new ArrayList();
      Iterator sorted = timed.iterator();

      while(sorted.hasNext()) {
         result.add((Models.MediaEntry)((Object[])sorted.next())[0]);
         // At most 20 entries are returned.
         if (result.size() == 20) {
            break;
         }
      }

      return result;
   }

   private static void next(XtreamClient client, List<Models.MediaEntry> series, int index, JSONObject seen, JSONObject fresh, List<String> names, Set<String> added) {
      // An empty list goes straight to finish.
      if (index >= series.size()) {
         finish(seen, fresh, names, added);
      } else {
         Models.MediaEntry entry = series.get(index);
         client.seriesEpisodes(entry.id, new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override
            public void onError(String error) {
               // A failed series is skipped, not retried, and keeps its old baseline.
               NewEpisodes.continueCheck(client, series, index + 1, seen, fresh, names, added);
            }

            @Override
            public void onSuccess(List<Models.MediaEntry> episodes) {
               try {
                  long now = System.currentTimeMillis();
                  if (apply(seen, fresh, String.valueOf(entry.id), episodes.size(), Models.toJson(entry), now) > 0) {
                     names.add(entry.name);
                     added.add(String.valueOf(entry.id));
                  }
               } catch (Exception e) {
                  // A JSON error is logged and the chain still moves on to the next series.
                  ErrorLog.log("Episodes", String.valueOf(e.getMessage()));
               }

               continueCheck(client, series, index + 1, seen, fresh, names, added);
            }
         });
      }

   }

   private static JSONObject storedJson(Context context, String key) {
      try {
         // A missing key reads as an empty object, and unparsable text also yields an empty
         // object, so corrupt data starts over from nothing.
         JSONObject stored = new JSONObject(prefs(context).getString(key, "{}"));
         return stored;
      } catch (Exception e) {
         return new JSONObject();
      }
   }

   private static SharedPreferences prefs(Context context) {
      return context.getApplicationContext().getSharedPreferences("iptv_new_eps", Context.MODE_PRIVATE);
   }

   public static void seen(Context context, int seriesId) {
      JSONObject fresh = storedJson(context, "newEps");
      // Removes only the pending entry; the baseline in epSeen stays, so the same episodes do not
      // reappear. Saves only when something was removed.
      if (fresh.remove(String.valueOf(seriesId)) != null) {
         prefs(context).edit().putString("newEps", fresh.toString()).apply();
      }

   }

   public static String toastText(List<String> names) {
      if (names.size() == 1) {
         return I18n.t("حلقة جديدة:") + " " + names.get(0);
      } else {
         // Locale.US keeps the count in ASCII digits whatever the device locale is.
         return String.format(Locale.US, I18n.t("حلقات جديدة في %d مسلسلات"), names.size());
      }
   }
}
