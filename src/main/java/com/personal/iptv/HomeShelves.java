/*
 * The Home pane: a rotating hero banner and horizontal shelves of cards built from the in-memory
 * catalog (CATALOG), favourites, watch progress and history. The catalog holds each section's full
 * list as the provider returns it; the LIVE list's order gives the channel numbers (Channels.list).
 * Every shelf passes the adult, parental-lock and Kids filters before it is shown. Search shows
 * the matches from all three catalog lists instead of the shelves.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Home shelves and the shared catalog that other screens read. */
final class HomeShelves {

    /** Click on a shelf card: the item, the shelf's list and the shelf's title. */
    public interface Open {
        void run(Models.MediaEntry item, List<Models.MediaEntry> queue, String shelfTitle);
    }

    /** Full LIVE, MOVIES and SERIES lists; filled by preload, read from any thread. */
    static final Map<Models.Section, List<Models.MediaEntry>> CATALOG = new ConcurrentHashMap<>();

    private static final Models.Section[] SECTIONS =
            { Models.Section.LIVE, Models.Section.MOVIES, Models.Section.SERIES };
    /** Callers waiting for the load in flight; null while no load runs. Main thread only. */
    private static List<Runnable> waiting;
    /** Bumped by clearCatalog, so a load started before it stores nothing. */
    private static volatile int generation;
    /** The profile whose lists CATALOG holds. Main thread only. */
    private static String owner = "";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int SHELF_MAX = 20;
    private static final int RESULTS_MAX = 60;
    private static final long HERO_MS = 8000;

    private final Activity act;
    private final XtreamClient client;
    private final FavoriteStore favorites;
    private final WatchProgressStore progress;
    private final ParentalStore parental;
    private final LinearLayout container;
    private final Open open;
    private final Runnable loadingOn;
    private final Runnable loadingOff;

    private String query = "";
    private final List<Models.MediaEntry> heroItems = new ArrayList<>();
    private int heroIndex;
    private ImageView heroImage;
    private TextView heroTitle;
    private boolean heroRunning;
    private final Runnable heroTick = new Runnable() {
        @Override public void run() {
            heroIndex++;
            showHero();
            MAIN.postDelayed(this, HERO_MS);
        }
    };

    public HomeShelves(Activity act, XtreamClient client, FavoriteStore favorites,
                       WatchProgressStore progress, ParentalStore parental, LinearLayout container,
                       Open open, Runnable loadingOn, Runnable loadingOff) {
        this.act = act;
        this.client = client;
        this.favorites = favorites;
        this.progress = progress;
        this.parental = parental;
        this.container = container;
        this.open = open;
        this.loadingOn = loadingOn;
        this.loadingOff = loadingOff;
    }

    /**
     * Empties the catalog, so the next preload, show or render fetches again; a load still in
     * flight only runs its callers.
     */
    public static void clearCatalog() {
        generation++;
        CATALOG.clear();
        waiting = null;
    }

    private static boolean loaded() {
        for (Models.Section s : SECTIONS) if (!CATALOG.containsKey(s)) return false;
        return true;
    }

    /** Empties the catalog when another profile became active since it was loaded. */
    private static void followProfile(Context ctx) {
        String id = new SessionStore(ctx).activeId();
        if (!id.equals(owner)) clearCatalog();
        owner = id;
    }

    /**
     * Fetches the whole LIVE, MOVIES and SERIES lists into CATALOG, through the given client for
     * Xtream profiles and through the active profile's AccountSource otherwise. done runs on the
     * main thread once every request has answered, failed ones included; a catalog loaded for
     * the active profile is reused.
     */
    public static void preload(Context ctx, XtreamClient client, Runnable done) {
        MAIN.post(() -> {
            followProfile(ctx);
            if (loaded()) { if (done != null) done.run(); return; }
            if (waiting != null) { if (done != null) waiting.add(done); return; }
            final List<Runnable> mine = waiting = new ArrayList<>();
            final int gen = generation;
            if (done != null) mine.add(done);
            final boolean hideAdult = new ParentalStore(ctx).hideAdult();
            final boolean xtream = "xtream".equals(new SessionStore(ctx).activeType());
            final AccountSource source = xtream ? null : AccountSources.forActiveProfile(ctx);
            final AtomicInteger left = new AtomicInteger(SECTIONS.length);
            for (Models.Section section : SECTIONS) {
                Runnable finished = () -> MAIN.post(() -> {
                    if (left.decrementAndGet() > 0) return;
                    if (waiting == mine) waiting = null;
                    for (Runnable r : mine) r.run();
                });
                if (xtream) {
                    client.media(section, "", new XtreamClient.Callback<List<Models.MediaEntry>>() {
                        @Override public void onSuccess(List<Models.MediaEntry> items) {
                            if (gen == generation) store(section, items, hideAdult);
                            finished.run();
                        }
                        @Override public void onError(String message) { finished.run(); }
                    });
                } else {
                    source.media(section, "", new AccountSource.Callback<List<Models.MediaEntry>>() {
                        @Override public void onSuccess(List<Models.MediaEntry> items) {
                            if (gen == generation) store(section, items, hideAdult);
                            finished.run();
                        }
                        @Override public void onError(String message) { finished.run(); }
                    });
                }
            }
        });
    }

    /** Keeps the provider order (it numbers the channels) and drops adult items when hidden. */
    private static void store(Models.Section section, List<Models.MediaEntry> items, boolean hideAdult) {
        List<Models.MediaEntry> out = new ArrayList<>();
        if (items != null) for (Models.MediaEntry e : items) if (!hideAdult || !e.adult) out.add(e);
        CATALOG.put(section, out);
    }

    /** Copy sorted newest first by addedAt, ties by descending id; null gives an empty list. */
    public static List<Models.MediaEntry> newest(List<Models.MediaEntry> list) {
        List<Models.MediaEntry> out = list == null ? new ArrayList<>() : new ArrayList<>(list);
        Collections.sort(out, (a, b) -> a.addedAt != b.addedAt
                ? Long.compare(b.addedAt, a.addedAt) : Integer.compare(b.id, a.id));
        return out;
    }

    /** Drops later duplicates, by key() or by normalised name, keeping the order. */
    public static List<Models.MediaEntry> uniq(List<Models.MediaEntry> list) {
        List<Models.MediaEntry> out = new ArrayList<>();
        if (list == null) return out;
        Set<String> keys = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (Models.MediaEntry e : list) {
            String name = Search.normName(e.name);
            if (keys.contains(e.key()) || (!name.isEmpty() && names.contains(name))) continue;
            keys.add(e.key());
            names.add(name);
            out.add(e);
        }
        return out;
    }

    /** HOME was selected: draws what is at hand, then loads the catalog if it is missing. */
    public void show() {
        followProfile(act);
        render();
        if (!loaded()) {
            loadingOn.run();
            preload(act, client, () -> {
                loadingOff.run();
                if (!act.isFinishing() && !act.isDestroyed()) render();
            });
        }
    }

    /** Non-empty text shows the matches from the whole catalog; empty text brings the shelves back. */
    public void search(String q) {
        query = q == null ? "" : q.trim();
        render();
    }

    /** Rebuilds the pane from the catalog, favourites, progress and history. */
    public void render() {
        container.removeAllViews();
        heroImage = null;
        heroTitle = null;
        heroItems.clear();
        if (!query.isEmpty()) {
            renderResults();
            return;
        }
        List<Models.MediaEntry> featured = new ArrayList<>();
        featured.addAll(visible(newest(CATALOG.get(Models.Section.MOVIES))));
        featured.addAll(visible(newest(CATALOG.get(Models.Section.SERIES))));
        for (Models.MediaEntry e : newest(featured)) {
            if (heroItems.size() >= 6) break;
            if (e.imageUrl != null && !e.imageUrl.isEmpty()) heroItems.add(e);
        }
        if (!heroItems.isEmpty()) addHero();

        // Continue watching: the card shows the percent through the "N٪" category name.
        boolean kids = parental.kids();
        List<Models.MediaEntry> watching = new ArrayList<>();
        for (WatchProgressStore.Entry p : progress.all()) {
            if (kids && !Kids.item(p.item)) continue;
            p.item.seriesId = p.seriesId;
            p.item.categoryName = p.percent() + "\u066a";
            watching.add(p.item);
        }
        addShelf(I18n.t("\u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629"), visible(watching));
        // Followed series with new episodes, each card with its "+N" badge (NewEpisodes.items).
        addShelf(I18n.t("\u062d\u0644\u0642\u0627\u062a \u062c\u062f\u064a\u062f\u0629"), visible(NewEpisodes.items(act)));
        addShelf(I18n.t("\u0627\u0644\u0645\u0641\u0636\u0644\u0629"),
                visible(XtreamClient.resolveAll(favorites.all())));
        List<Models.MediaEntry> watched = new ArrayList<>();
        for (HistoryStore.Entry h : new HistoryStore(act).all()) watched.add(h.item);
        // HomeActivity.openItem compares with this exact title to zap through the history.
        addShelf(I18n.t("\u0634\u0627\u0647\u062f\u062a \u0645\u0624\u062e\u0631\u0627\u064b"), visible(watched));
        addShelf(I18n.t("\u0623\u062d\u062f\u062b \u0627\u0644\u0623\u0641\u0644\u0627\u0645"),
                visible(newest(CATALOG.get(Models.Section.MOVIES))));
        addShelf(I18n.t("\u0623\u062d\u062f\u062b \u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a"),
                visible(newest(CATALOG.get(Models.Section.SERIES))));
        List<Models.MediaEntry> live = CATALOG.get(Models.Section.LIVE);
        addShelf(I18n.t("\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0628\u0627\u0634\u0631\u0629"),
                visible(live == null ? new ArrayList<>() : live));
        showHero();
        if (heroRunning) startHero();
    }

    /** One shelf per section with the items whose name matches the query. */
    private void renderResults() {
        String q = Search.norm(query);
        String[] titles = {
                I18n.t("\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0628\u0627\u0634\u0631\u0629"),
                I18n.t("\u0627\u0644\u0623\u0641\u0644\u0627\u0645"),
                I18n.t("\u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a") };
        int found = 0;
        for (int s = 0; s < SECTIONS.length; s++) {
            List<Models.MediaEntry> all = CATALOG.get(SECTIONS[s]);
            List<Models.MediaEntry> hits = new ArrayList<>();
            if (all != null) for (Models.MediaEntry e : all) {
                if (hits.size() >= RESULTS_MAX) break;
                if (Search.matches(e.name, q)) hits.add(e);
            }
            hits = visible(hits);
            found += hits.size();
            addShelf(titles[s], hits);
        }
        if (found == 0) {
            TextView none = label(I18n.t(loaded()
                    ? "\u0644\u0627 \u062a\u0648\u062c\u062f \u0646\u062a\u0627\u0626\u062c"
                    : "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026"));
            none.setTypeface(Typeface.create(none.getTypeface(), Typeface.NORMAL));
            container.addView(none);
        }
    }

    /** Adult items when hidden, locked categories while the lock is on, then the Kids filter. */
    private List<Models.MediaEntry> visible(List<Models.MediaEntry> list) {
        boolean hideAdult = parental.hideAdult();
        boolean guard = parental.enabled() && !parental.isUnlocked();
        List<Models.MediaEntry> out = new ArrayList<>();
        for (Models.MediaEntry e : list) {
            if (hideAdult && e.adult) continue;
            if (guard && ParentalStore.anyLocked(parental.lockedRawIds(Kids.sectionOf(e).name()), e)) continue;
            out.add(e);
        }
        return Kids.filter(act, out);
    }

    private TextView label(String text) {
        float d = act.getResources().getDisplayMetrics().density;
        TextView title = new TextView(act);
        title.setText(text);
        title.setTextColor(ThemeColors.FG);
        title.setTextSize(18);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPaddingRelative((int) (16 * d), (int) (14 * d), (int) (16 * d), (int) (4 * d));
        return title;
    }

    /** A titled horizontal row of cards; empty lists add nothing. */
    private void addShelf(String title, List<Models.MediaEntry> items) {
        if (items.isEmpty()) return;
        if (items.size() > SHELF_MAX && query.isEmpty()) items = new ArrayList<>(items.subList(0, SHELF_MAX));
        final List<Models.MediaEntry> queue = items;
        float d = act.getResources().getDisplayMetrics().density;
        boolean rows = false;
        for (Models.MediaEntry e : queue) if ("live".equals(e.type)) rows = true;
        container.addView(label(title));
        RecyclerView row = new RecyclerView(act);
        row.setLayoutManager(new RowLayoutManager(act));
        row.setClipToPadding(false);
        row.setPaddingRelative((int) (8 * d), 0, (int) (8 * d), 0);
        ContentAdapter adapter = new ContentAdapter(act, item -> open.run(item, queue, title),
                favorites, () -> container.post(this::render));
        // A fixed width lets the poster show its progress bar; row cards need more room.
        adapter.setFixedWidth((int) ((rows ? 260 : 140) * d));
        adapter.setItems(queue);
        row.setAdapter(adapter);
        container.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The featured banner: artwork with the title over a dark band; a click opens the item. */
    private void addHero() {
        float d = act.getResources().getDisplayMetrics().density;
        FrameLayout hero = new FrameLayout(act);
        hero.setFocusable(true);
        hero.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemeColors.SURFACE);
        bg.setCornerRadius(12 * d);
        hero.setBackground(bg);
        hero.setClipToOutline(true);
        heroImage = new ImageView(act);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(heroImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        heroTitle = new TextView(act);
        heroTitle.setTextColor(ThemeColors.FG);
        heroTitle.setTextSize(22);
        heroTitle.setTypeface(heroTitle.getTypeface(), Typeface.BOLD);
        heroTitle.setBackgroundColor(0xB0000000);
        heroTitle.setPaddingRelative((int) (16 * d), (int) (10 * d), (int) (16 * d), (int) (10 * d));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        hero.addView(heroTitle, tp);
        final String title = I18n.t("\u0645\u062e\u062a\u0627\u0631\u0627\u062a");
        hero.setOnClickListener(v -> {
            if (heroItems.isEmpty()) return;
            open.run(heroItems.get(heroIndex % heroItems.size()), new ArrayList<>(heroItems), title);
        });
        hero.setOnFocusChangeListener((v, focused) -> Motion.focus(v, focused));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * d));
        lp.setMargins((int) (16 * d), (int) (12 * d), (int) (16 * d), 0);
        container.addView(hero, lp);
    }

    private void showHero() {
        if (heroImage == null || heroItems.isEmpty()) return;
        Models.MediaEntry e = heroItems.get(heroIndex % heroItems.size());
        heroTitle.setText(e.name);
        Glide.with(heroImage).load(e.imageUrl)
                .placeholder(AppResources.drawable.c6_skeleton)
                .error(AppResources.drawable.ic_tv)
                .into(heroImage);
    }

    /** Starts rotating the banner (onResume). */
    public void startHero() {
        heroRunning = true;
        MAIN.removeCallbacks(heroTick);
        if (heroItems.size() > 1) MAIN.postDelayed(heroTick, HERO_MS);
    }

    /** Stops rotating the banner (onPause). */
    public void stopHero() {
        heroRunning = false;
        MAIN.removeCallbacks(heroTick);
    }
}
