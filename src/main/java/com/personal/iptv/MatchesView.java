/*
 * Builds and refreshes a TV-friendly list of football fixtures and results under three tabs:
 * today's matches, all matches, and matches of the user's saved teams. Data flows from
 * Fixtures.load into the cached fixtures field. renderFixtures then rebuilds the whole list
 * container from that cache on every change, reading favourites from Teams and bell state from
 * Reminders. While the view is visible, a main-thread Runnable forces a reload every minute; show
 * or resume starts it and stop ends it. Each rebuild replaces every row, so keepScroll saves and
 * restores scroll offset and focus through view tags, and addRtl flips child order by hand when
 * the UI is Arabic but the container is not laid out right to left.
 */
package com.personal.iptv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;

import com.bumptech.glide.request.transition.Transition;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.AutoSizeableTextView;
import androidx.core.widget.TextViewCompat;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** FilGoal fixtures & results view. */
final class MatchesView {

    /**
     * ALL sets the flat flag, which adds day headers inside each league group. TODAY passes that
     * flag as false. TEAMS takes a separate path through Teams.mine with team chips on top.
     */
    public enum Mode { TODAY, ALL, TEAMS }

    /**
     * GOLD colours the pinned star, the pinned section title and the buttons of saved teams;
     * GOLD_BORDER outlines team chips and rows involving a saved team.
     */
    static final int GOLD        = 0xFFFFC53D;
    static final int GOLD_BORDER = 0x73FFC53D;

    /**
     * Serves both as the cache freshness window in loadFixtures and as the period of the refresh
     * timer, in milliseconds.
     */
    private static final long REFRESH_MS = 60_000;

    private final AppCompatActivity activity;
    private final XtreamClient client;
    /**
     * Tab strip, cleared and rebuilt by renderSeg on every mode change.
     */
    private final LinearLayout seg;
    /**
     * Outer scroller whose vertical offset keepScroll saves and restores.
     */
    private final View scroll;
    /**
     * The list container found inside the constructor's layout, not that layout itself; every
     * render clears and refills it.
     */
    private final LinearLayout root;
    /**
     * Pixels per dp; every dp size in this class is multiplied by it and truncated to whole
     * pixels.
     */
    private final float density;

    private final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);

    private Mode mode = Mode.TODAY;
    /**
     * Normalized search text; empty means no filter, and show resets it to empty.
     */
    private String query = "";
    /**
     * Gates the timer and the load callback so nothing is rendered while the screen is stopped.
     */
    private boolean visible;
    /**
     * Last successfully loaded list. It stays null until the first success and is kept when a
     * later load fails.
     */
    private List<Fixtures.Match> fixtures;
    /**
     * Wall-clock milliseconds of the last successful load, compared against REFRESH_MS.
     */
    private long fxAt;
    /**
     * True while a load is in flight; further calls only re-render instead of starting a second
     * load.
     */
    private boolean fxLoading;
    private String fxError;
    /**
     * Incremented for each started load and captured by its callback, so only the newest load's
     * result is applied.
     */
    private int fxGen;

    /**
     * The three views must exist under the given layout with these ids, otherwise the fields hold
     * null and later calls fail.
     */
    public MatchesView(AppCompatActivity activity, XtreamClient client, LinearLayout root) {
        this.activity = activity;
        this.client = client;
        this.seg = root.findViewById(AppResources.id.matches_seg);
        this.scroll = root.findViewById(AppResources.id.matches_scroll);
        this.root = root.findViewById(AppResources.id.matches_list);
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Entry point when the screen opens: clears the search, rebuilds the tabs, loads or reuses
     * cached fixtures, and starts the minute timer. Only query is reset, so the mode from the
     * previous visit is kept.
     */
    public void show() {
        query = "";
        visible = true;
        renderSeg();
        open();
        startTimer();
    }

    /**
     * Cancels the pending tick; with visible false, a load that finishes later updates the cache
     * but does not render.
     */
    public void stop() {
        visible = false;
        Net.MAIN.removeCallbacks(tick);
    }
    /**
     * Re-renders from the cache without fetching; fresh data only arrives with the first tick, one
     * REFRESH_MS later.
     */
    public void resume() {
        visible = true;
        render();
        startTimer();
    }

    /**
     * Filters the cached list only; it never triggers a network call.
     */
    public void search(String q) {
        query = Search.norm(q);
        render();
    }

    /**
     * Self-reposting refresh: each run forces a reload and schedules itself again. Returning early
     * when not visible ends the chain, so show or resume must restart it. A finishing activity
     * skips the load but keeps rescheduling while visible stays true.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            if (!activity.isFinishing()) loadFixtures(true);
            Net.MAIN.postDelayed(this, REFRESH_MS);
        }
    };

    /**
     * Removing first leaves a single pending tick even when show or resume is called repeatedly.
     */
    private void startTimer() {
        Net.MAIN.removeCallbacks(tick);
        Net.MAIN.postDelayed(tick, REFRESH_MS);
    }

    /**
     * Non-forced, so switching tabs reuses fixtures loaded less than a minute ago.
     */
    private void open() {
        loadFixtures(false);
    }

    /**
     * Three outcomes: a fresh cache renders directly, an in-flight load just renders the current
     * state, and otherwise a new load starts. Example: with the last success at t=0, a tab click
     * at t=45 s gives 45000 < 60000, so only render runs; at t=65 s a load starts. force, used by
     * the timer, skips the freshness check but not the in-flight guard.
     */
    private void loadFixtures(boolean force) {
        if (!force && fixtures != null && System.currentTimeMillis() - fxAt < REFRESH_MS) {
            render();
            return;
        }
        if (fxLoading) { render(); return; }
        fxLoading = true;
        int gen = ++fxGen;
        // Only needed before the first success, to show the loading message; with cached data the
        // old list stays on screen until the callback.
        if (fixtures == null) render();
        Fixtures.load(force, (list) -> {
            // Ignore results of loads that were superseded by a newer one.
            if (gen != fxGen) return;
            fxLoading = false;
            // A null list marks failure. Previous fixtures stay, so a failed refresh keeps showing
            // old data and only a first-time failure leads to the error message.
            if (list == null) {
                fxError = "error";
            } else {
                fixtures = list;
                fxAt = System.currentTimeMillis();
                fxError = null;
            }
            // Fields are updated even when hidden or finishing, so the next render uses the newest
            // data.
            if (activity.isFinishing() || !visible) return;
            // Timer refreshes keep the user's place, since the whole list is rebuilt; first loads
            // and tab switches simply render at the current scroll.
            if (force) keepScroll(); else render();
        });
    }

    /**
     * Rebuilds the list without losing the user's place: records the scroll offset and the tag of
     * the focused child, renders, then restores both after layout. This relies on every focusable
     * row carrying a stable tag, such as fx: or fxp: plus the match id, or tchip: plus the team
     * id.
     */
    public void keepScroll() {
        int y = scroll.getScrollY();
        View focus = root.findFocus();
        Object tag = focus == null ? null : focus.getTag();
        render();
        // Posted so it runs after the new children are laid out; scrolling right away would act on
        // the just-emptied container.
        scroll.post(() -> restoreScroll(y, tag));
    }

    /**
     * If no view with the saved tag exists any more, for example a match removed by the filter,
     * only the offset is restored and this call focuses nothing.
     */
    private void restoreScroll(int y, Object tag) {
        scroll.scrollTo(0, y);
        if (tag != null) {
            View back = root.findViewWithTag(tag);
            if (back != null) back.requestFocus();
        }
    }

    /**
     * Public rebuild hook; everything below the tabs is produced by renderFixtures.
     */
    public void render() {
        renderFixtures();
    }

    /**
     * Tabs are rebuilt from scratch so the selected one gets accent colours. A StateListDrawable
     * uses the first matching state, so the focused entry must come before the empty catch-all.
     */
    private void renderSeg() {
        seg.removeAllViews();
        seg.setGravity(startEdge());
        String[] labels = {
            I18n.t("مباريات اليوم"), I18n.t("كل المباريات"), I18n.t("فرقي"),
        };
        Mode[] modes = {Mode.TODAY, Mode.ALL, Mode.TEAMS};
        View[] tabs = new View[labels.length];
        ViewGroup.LayoutParams[] tabParams = new ViewGroup.LayoutParams[labels.length];
        for (int i = 0; i < labels.length; i++) {
            Mode m = modes[i];
            boolean sel = m == mode;
            TextView t = text(labels[i], 14, sel ? ThemeColors.ACCENT_INK : ThemeColors.FG, true);
            t.setPadding((int) (14 * density), (int) (8 * density),
                    (int) (14 * density), (int) (8 * density));
            t.setMaxLines(1);
            t.setFocusable(true);
            t.setClickable(true);
            // The tag lets the click handler find the rebuilt tab, because renderSeg discards the
            // view that was clicked.
            t.setTag("seg:" + m);
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_focused},
                    pill(sel ? ThemeColors.ACCENT : ThemeColors.SURFACE2, ThemeColors.FG, 2));
            bg.addState(new int[]{},
                    pill(sel ? ThemeColors.ACCENT : ThemeColors.SURFACE,
                            sel ? ThemeColors.ACCENT : ThemeColors.LINE, 1));
            t.setBackground(bg);
            t.setOnClickListener(v -> {
                // Clicking the active tab does nothing, avoiding a rebuild and a scroll reset.
                if (mode == m) return;
                boolean hadFocus = v.isFocused();
                mode = m;
                renderSeg();
                // A new mode starts at the top because its list content differs.
                scroll.scrollTo(0, 0);
                open();
                View chip = seg.findViewWithTag("seg:" + m);
                // Moves focus onto the new view of the same tab when the clicked view had
                // focus.
                if (chip != null && hadFocus) chip.requestFocus();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.leftMargin = p.rightMargin = (int) (4 * density);
            tabs[i] = t;
            tabParams[i] = p;
        }
        // In the hand-reversed case the tabs are added in reverse, so TODAY ends up at the right
        // edge.
        addRtl(seg, tabs, tabParams);
    }

    /**
     * Horizontal strip of saved teams shown on the TEAMS tab; it returns null when no team is
     * saved, so nothing is added. Clicking a chip toggles that team off, shows a toast with the
     * result and rebuilds the list in place.
     */
    private View teamChips(Teams teams) {
        List<Teams.Team> list = teams.all();
        if (list.isEmpty()) return null;
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(startEdge());
        row.setPadding((int) (4 * density), (int) (10 * density),
                (int) (4 * density), (int) (4 * density));
        boolean en = I18n.en();
        View[] chips = new View[list.size()];
        ViewGroup.LayoutParams[] chipParams = new ViewGroup.LayoutParams[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Teams.Team team = list.get(i);
            LinearLayout chip = new LinearLayout(activity);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding((int) (12 * density), (int) (6 * density),
                    (int) (12 * density), (int) (6 * density));
            chip.setFocusable(true);
            chip.setClickable(true);
            // Lets keepScroll refocus this chip after a rebuild when the team is still listed.
            chip.setTag("tchip:" + team.id);
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_focused},
                    pill(ThemeColors.SURFACE2, ThemeColors.FG, 2));
            bg.addState(new int[]{}, pill(ThemeColors.SURFACE, GOLD_BORDER, 1));
            chip.setBackground(bg);
            View logo = logo(activity, team.logo, (int) (22 * density));
            TextView name = text(team.display(en), 14, ThemeColors.FG, true);
            name.setPadding((int) (6 * density), 0, (int) (6 * density), 0);
            TextView x = text("✕", 13, ThemeColors.MUTED, false);
            // The logo keeps its fixed square params; null entries are added without params.
            addRtl(chip, new View[]{logo, name, x},
                new ViewGroup.LayoutParams[]{logo.getLayoutParams(), null, null});
            chip.setContentDescription(I18n.t("إزالة") + ": " + team.display(en));
            chip.setOnClickListener(v -> {
                toast(Teams.toggleText(teams.toggle(activity, team), team.display(en)));
                keepScroll();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.leftMargin = p.rightMargin = (int) (4 * density);
            chips[i] = chip;
            chipParams[i] = p;
        }
        addRtl(row, chips, chipParams);
        scroll.addView(row);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // With reversed order the first team sits at the right end, so after layout the strip is
        // scrolled there to show it.
        if (handRtl()) scroll.post(() -> scrollToEnd(scroll));
        return scroll;
    }
    private static void scrollToEnd(HorizontalScrollView scroll) {
        scroll.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * With no data yet, shows a loading or error message instead of a list. Otherwise clears the
     * container and rebuilds it, reading favourites fresh each time so toggles made elsewhere
     * appear on the next render. now is in epoch seconds and is taken once so every row is judged
     * against the same moment.
     */
    private void renderFixtures() {
        if (fixtures == null) {
            if (fxLoading) message(I18n.t("جاري تحميل المباريات…"));
            else message(I18n.t("تعذر تحميل المباريات"));
            return;
        }
        root.removeAllViews();
        final long now = System.currentTimeMillis() / 1000;
        final TimeZone tz = TimeZone.getDefault();
        Teams teams = new Teams(activity);
        Set<Integer> favs = teams.ids();
        boolean flat = mode == Mode.ALL;

        if (mode == Mode.TEAMS) {
            // TEAMS mode builds a single list with the team chips on top, grouped under day
            // headers; live matches share one live header.
            List<Fixtures.Match> only = Teams.mine(fixtures, favs, query, now, tz);
            View chips = teamChips(teams);
            if (chips != null) root.addView(chips);
            String day = null;
            for (Fixtures.Match m : only) {
                String label = m.live() ? I18n.t("مباشر الآن")
                        : Fixtures.dayLabel(m.start, now, tz);
                // A header is added only when the label changes, so grouping relies on the order
                // Teams.mine returns; equal labels that are not adjacent would each get a header.
                if (!label.equals(day)) { day = label; root.addView(dayHeader(day, m.live())); }
                root.addView(fxRow(m, now, tz, favs, "fx:"));
            }
            if (only.isEmpty()) {
                emptyText(Teams.emptyText(!favs.isEmpty(), !query.isEmpty()));
            }
        } else {
            // In the other modes, matches of saved teams are repeated in a pinned section above
            // the league groups.
            List<Fixtures.Match> shown = Fixtures.filter(fixtures, flat, query, now, tz);
            List<Fixtures.Match> pinned = Teams.pinned(shown, favs);
            if (!pinned.isEmpty()) {
                root.addView(pinnedHeader(pinned.size()));
                String day = null;
                for (Fixtures.Match m : pinned) {
                    String d = Fixtures.dayLabel(m.start, now, tz);
                    if (!d.equals(day)) { day = d; root.addView(dayHeader(day, false)); }
                    // Pinned copies use the fxp: prefix so their tags differ from the same match
                    // in its league, and keepScroll refocuses the copy the user was on.
                    root.addView(fxRow(m, now, tz, favs, "fxp:"));
                }
            }
            for (Fixtures.League l : Fixtures.group(shown)) {
                root.addView(leagueHeader(l));
                String day = null;
                for (Fixtures.Match m : l.items) {
                    // Day headers inside leagues appear only in ALL mode; in TODAY the league
                    // items follow their header directly.
                    if (flat) {
                        String d = Fixtures.dayLabel(m.start, now, tz);
                        if (!d.equals(day)) { day = d; root.addView(dayHeader(day, false)); }
                    }
                    root.addView(fxRow(m, now, tz, favs, "fx:"));
                }
            }
            // The empty text is added below any headers, and the footer after it is still
            // appended.
            if (shown.isEmpty()) {
                emptyText(Fixtures.emptyText(flat, !query.isEmpty()));
            }
        }

        // Footer line added after every data render, including empty results.
        TextView credit = text(I18n.t(
                "\u0627\u0644\u0645\u0648\u0627\u0639\u064a\u062f \u0648\u0627\u0644\u0646\u062a\u0627\u0626\u062c \u0645\u0646 FilGoal \u00b7 \u062a\u064f\u062d\u062f\u064e\u0651\u062b \u0643\u0644 \u062f\u0642\u064a\u0642\u0629"),
                12, ThemeColors.MUTED, false);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(0, (int) (18 * density), 0, (int) (6 * density));
        root.addView(credit, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Heading of the pinned section: a star title and the number of pinned matches. Its params
     * array holds only nulls, so both views are added without params.
     */
    private View pinnedHeader(int count) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(startEdge() | Gravity.CENTER_VERTICAL);
        bar.setPadding((int) (8 * density), (int) (14 * density),
                (int) (8 * density), (int) (6 * density));
        TextView title = text("★ " + I18n.t("فرقي"), 16, GOLD, true);
        title.setTag("pinned");
        TextView n = text(String.valueOf(count), 13, ThemeColors.MUTED, false);
        n.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        addRtl(bar, new View[]{title, n}, new ViewGroup.LayoutParams[2]);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    /**
     * One side of a match row: logo, optional star and name, with the logo on the outer edge.
     * Gravity aligns the name toward the score column. For an English home cell, true != true is
     * false, giving RIGHT. For an Arabic home cell the result is LEFT, because the home side sits
     * on the right there.
     */
    private View teamCell(String name, String logoUrl, boolean pinned, boolean home) {
        boolean en = I18n.en();
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.HORIZONTAL);
        int gravity = (home != en ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        c.setGravity(gravity);
        View logo = logo(activity, logoUrl, (int) (26 * density));
        TextView t = text(name, 16, ThemeColors.FG, true);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Long names shrink from 16 sp down to 11 sp in 1 sp steps before the END ellipsis
        // applies. On older releases the AutoSizeableTextView API is used only when the view is of
        // that type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t, 11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        } else if (t instanceof AutoSizeableTextView) {
            ((AutoSizeableTextView) t).setAutoSizeTextTypeUniformWithConfiguration(
                    11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        t.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        // Zero width with weight 1 gives the name whatever space is left after logo and star, so a
        // long name is ellipsized instead of pushing the logo out.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2);
        tp.weight = 1;
        t.setLayoutParams(tp);
        t.setGravity(gravity);
        View[] parts;
        if (pinned) {
            TextView star = text("★", 15, GOLD, true);
            star.setPadding((int) (2 * density), 0, (int) (2 * density), 0);
            // Home lists the logo first and away lists it last, so after addRtl both logos end up
            // at the outer edges of the row.
            parts = home ? new View[]{logo, star, t} : new View[]{t, star, logo};
        } else {
            parts = home ? new View[]{logo, t} : new View[]{t, logo};
        }
        ViewGroup.LayoutParams[] lps = new ViewGroup.LayoutParams[parts.length];
        // Reuses each part's own params, so the logo keeps its square size and the name its
        // weight.
        for (int i = 0; i < parts.length; i++) lps[i] = parts[i].getLayoutParams();
        addRtl(c, parts, lps);
        return c;
    }

    /**
     * Builds a focusable card for one match: team cells on both sides of a fixed-width score
     * column, an optional reminder bell and an optional channel line. Clicking it opens
     * matchDialog with keepScroll as the callback, so changes made there redraw the list in place.
     */
    private View fxRow(Fixtures.Match m, long now, TimeZone tz, Set<Integer> favs, String tag) {
        boolean live = m.live();
        boolean post = m.post();
        // An id of 0 counts as no team and is never treated as a favourite.
        boolean homePin = m.homeId != 0 && favs.contains(m.homeId);
        boolean awayPin = m.awayId != 0 && favs.contains(m.awayId);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding((int) (12 * density), (int) (10 * density),
                (int) (12 * density), (int) (10 * density));
        row.setFocusable(true);
        row.setClickable(true);
        // Pinned wins over live when fxBg picks the border.
        row.setBackground(fxBg(live, homePin || awayPin));
        // Prefix plus match id is the key keepScroll uses to return focus to this row.
        row.setTag(tag + m.id);
        LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(-1, -2);
        rowP.setMargins((int) (4 * density), (int) (4 * density),
                (int) (4 * density), (int) (4 * density));
        row.setLayoutParams(rowP);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setGravity(Gravity.CENTER_VERTICAL);
        boolean en = I18n.en();
        View home = teamCell(Fixtures.homeName(m), m.homeLogo, homePin, true);
        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setGravity(Gravity.CENTER);
        TextView score = text(Fixtures.score(m, tz), 19,
                post ? ThemeColors.MUTED : ThemeColors.FG, true);
        score.setGravity(Gravity.CENTER);
        mid.addView(score);
        String status = Fixtures.status(m);
        if (!status.isEmpty()) {
            TextView st = text(live ? "● " + status : status,
                    12, live ? ThemeColors.LIVE : ThemeColors.MUTED, live);
            st.setGravity(Gravity.CENTER);
            mid.addView(st);
        }
        LinearLayout.LayoutParams midP =
                new LinearLayout.LayoutParams((int) (92 * density), -2);
        midP.leftMargin = midP.rightMargin = (int) (6 * density);

        View away = teamCell(Fixtures.awayName(m), m.awayLogo, awayPin, false);

        // The bell view is always added, left empty when no reminder applies, so its fixed 22 dp
        // slot keeps the score columns aligned across rows.
        ImageView bell = new ImageView(activity);
        if (Fixtures.action(m, now) == Fixtures.Action.BELL) {
            boolean set = Reminders.hasMatch(activity, m);
            Drawable d = ContextCompat.getDrawable(activity, AppResources.drawable.ic_bell);
            if (d != null) {
                // mutate keeps the tint from changing the same drawable used by other rows.
                d = d.mutate();
                // An accent tint marks a reminder that is already set.
                d.setTint(set ? ThemeColors.ACCENT : ThemeColors.FG);
                bell.setImageDrawable(d);
            }
            bell.setContentDescription(I18n.t(set ? "تم التذكير" :
                    "ذكّرني"));
        }
        LinearLayout.LayoutParams bellP = new LinearLayout.LayoutParams(
                (int) (22 * density), (int) (22 * density));
        bellP.leftMargin = (int) (4 * density);
        bellP.rightMargin = (int) (6 * density);

        // Home and away split the remaining width equally through weight 1, while the score column
        // is fixed at 92 dp.
        addRtl(main,
                new View[]{home, mid, away, bell},
                new ViewGroup.LayoutParams[]{
                        new LinearLayout.LayoutParams(0, -2, 1),
                        midP, new LinearLayout.LayoutParams(0, -2, 1), bellP});
        row.addView(main);

        String tv = Fixtures.tvLine(m);
        if (!tv.isEmpty()) {
            TextView tvT = text(tv, 12, ThemeColors.MUTED, false);
            tvT.setGravity(Gravity.CENTER);
            // An explicit text direction makes mixed-script channel names read in the UI's
            // direction.
            tvT.setTextDirection(en ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
            tvT.setMaxLines(2);
            tvT.setEllipsize(TextUtils.TruncateAt.END);
            tvT.setPadding(0, (int) (6 * density), 0, 0);
            // iconLeading places the icon on the leading side for either language.
            iconLeading(tvT, AppResources.drawable.ic_live, ThemeColors.MUTED, 13);
            LinearLayout.LayoutParams tvP =
                    new LinearLayout.LayoutParams(-2, -2);
            tvP.gravity = Gravity.CENTER_HORIZONTAL;
            row.addView(tvT, tvP);
        }

        row.setContentDescription(m.title());
        row.setOnClickListener(v -> matchDialog(activity, m, this::keepScroll));
        return row;
    }

    /**
     * Appended below whatever is already in the list, unlike message, which clears the list first.
     */
    private void emptyText(String msg) {
        TextView none = text(msg, 16, ThemeColors.MUTED, false);
        none.setGravity(Gravity.CENTER);
        none.setPadding((int) (20 * density), (int) (40 * density),
                (int) (20 * density), (int) (10 * density));
        root.addView(none, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Replaces the whole list with one centred line; used only while no fixtures exist.
     */
    private void message(String msg) {
        root.removeAllViews();
        TextView m = text(msg, 16, ThemeColors.MUTED, false);
        m.setGravity(Gravity.CENTER);
        m.setPadding((int) (20 * density), (int) (40 * density),
                (int) (20 * density), 0);
        root.addView(m, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * League heading: the name with a trophy icon, the match count, and a live marker when the
     * league has live matches.
     */
    private View leagueHeader(Fixtures.League l) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(startEdge() | Gravity.CENTER_VERTICAL);
        bar.setPadding((int) (8 * density), (int) (14 * density),
                (int) (8 * density), (int) (6 * density));

        TextView name = text(l.name, 16, ThemeColors.FG, true);
        iconLeading(name, AppResources.drawable.ic_trophy, ThemeColors.ACCENT, 18);
        TextView n = text(String.valueOf(l.items.size()), 13, ThemeColors.MUTED, false);
        n.setPadding((int) (8 * density), 0, (int) (8 * density), 0);

        View[] parts;
        // Any positive count of live matches adds the marker.
        if (l.live > 0) {
            TextView live = text(I18n.t("● مباشر"), 13, ThemeColors.LIVE, true);
            parts = new View[]{name, n, live};
        } else {
            parts = new View[]{name, n};
        }
        addRtl(bar, parts, new ViewGroup.LayoutParams[parts.length]);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    /**
     * Row background. Focused and pressed rows share an accent outline. Otherwise the edge is gold
     * for pinned rows, a separate tint for live rows and the line colour for the rest. The empty
     * catch-all must stay last because the first matching state wins. Example: a live match of a
     * saved team gets the 2 dp gold edge, not the live one.
     */
    private Drawable fxBg(boolean live, boolean pinned) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused},
                shape(ThemeColors.SURFACE2, ThemeColors.ACCENT, 2));
        bg.addState(new int[]{android.R.attr.state_pressed},
                shape(ThemeColors.SURFACE2, ThemeColors.ACCENT, 2));
        int fill = ThemeColors.BG2;
        int edge = pinned ? GOLD_BORDER
                : (live ? 0x88FF5A5F : ThemeColors.LINE);
        int width = pinned ? 2 : 1;
        bg.addState(new int[]{}, shape(fill, edge, width));
        return bg;
    }

    /**
     * Full-width dialog button with focused, pressed and default states; primary uses the accent
     * fill. It is static so the static matchDialog can use it.
     */
    private static TextView button(Context c, String label, boolean primary, float density,
            View.OnClickListener click) {
        TextView b = new TextView(c);
        b.setText(label);
        b.setTextSize(15);
        b.setTextColor(primary ? ThemeColors.ACCENT_INK : ThemeColors.FG);
        b.setTypeface(b.getTypeface(), Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setMaxLines(2);
        b.setPadding((int) (14 * density), (int) (10 * density),
                (int) (14 * density), (int) (10 * density));
        b.setFocusable(true);
        b.setClickable(true);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused},
                rounded(primary ? ThemeColors.ACCENT : ThemeColors.SURFACE2, ThemeColors.FG, 2, density));
        bg.addState(new int[]{android.R.attr.state_pressed},
                rounded(primary ? ThemeColors.ACCENT_DARK : ThemeColors.SURFACE2, ThemeColors.ACCENT, 2, density));
        bg.addState(new int[]{},
                rounded(primary ? ThemeColors.ACCENT : ThemeColors.SURFACE,
                        primary ? ThemeColors.ACCENT : ThemeColors.LINE, 1, density));
        b.setBackground(bg);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = (int) (8 * density);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Full-width text line for the dialog, with its direction set from the UI language.
     */
    private static TextView line(Context c, String text, int size, int color, int gravity, float density) {
        TextView l = new TextView(c);
        l.setText(text);
        l.setTextSize(size);
        l.setTextColor(color);
        l.setGravity(gravity);
        l.setPadding(0, (int) (6 * density), 0, 0);
        l.setTextDirection(I18n.en() ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return l;
    }

    /**
     * Static match-details dialog, usable without an instance of this view. It shows teams and
     * logos, the competition, status or kickoff, and channels. Below these come a reminder button
     * when a bell applies and a favourite toggle for each team with a known id. Every button
     * dismisses the dialog and then runs onRemind when it is non-null.
     */
    public static void matchDialog(AppCompatActivity activity, Fixtures.Match m, Runnable onRemind) {
        float density = activity.getResources().getDisplayMetrics().density;
        boolean en = I18n.en();
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis() / 1000;
        boolean live = m.live();
        Teams teams = new Teams(activity);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding((int) (20 * density), (int) (16 * density),
                (int) (20 * density), (int) (8 * density));
        int startGravity = en ? Gravity.LEFT : Gravity.RIGHT;
        LinearLayout score = new LinearLayout(activity);
        score.setOrientation(LinearLayout.HORIZONTAL);
        score.setGravity(Gravity.CENTER);
        TextView teamsLine = new TextView(activity);
        teamsLine.setText(Fixtures.homeName(m) + " × " + Fixtures.awayName(m));
        teamsLine.setTextSize(19);
        teamsLine.setTextColor(ThemeColors.FG);
        teamsLine.setTypeface(teamsLine.getTypeface(), Typeface.BOLD);
        teamsLine.setGravity(Gravity.CENTER);
        teamsLine.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        teamsLine.setTextDirection(en ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        View hl = logo(activity, m.homeLogo, (int) (34 * density));
        View al = logo(activity, m.awayLogo, (int) (34 * density));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        // Order depends only on language, not on layout direction: the home logo is leftmost in
        // English and rightmost otherwise.
        View[] scoreParts = en
                ? new View[]{hl, teamsLine, al} : new View[]{al, teamsLine, hl};
        for (View p : scoreParts) {
            score.addView(p, p == teamsLine ? tp : p.getLayoutParams());
        }
        body.addView(score);
        String comp = Fixtures.leagueName(m, en);
        // The round is appended unless the UI is English and the round contains characters from
        // the Arabic block U+0600 to U+06FF. Example: "Week 5" in an English UI is kept.
        if (!m.round.isEmpty() && !(en && m.round.matches(".*[\u0600-\u06ff].*"))) {
            comp = comp + " · " + m.round;
        }
        body.addView(line(activity, comp, 13, ThemeColors.MUTED, startGravity, density));
        // One status line. Live shows the status and score. Finished shows the end label plus the
        // score when hs is non-null. Off shows the status alone. Otherwise it shows the day label
        // and kickoff time.
        body.addView(line(activity, live
                ? "● " + Fixtures.status(m) + (m.hs != null
                        ? " " + m.hs + " - " + m.as : "")
                : m.post() ? (I18n.t("انتهت") + (m.hs != null
                        ? " " + m.hs + " - " + m.as : ""))
                : m.off() ? Fixtures.status(m)
                : Fixtures.dayLabel(m.start, now, tz) + " "
                        + Fixtures.hhmm(m.start, tz), 15,
                live ? ThemeColors.LIVE : ThemeColors.FG, startGravity, density));
        String tv;
        // One channel per line, each followed by its commentator after a dash when one is known.
        if (m.channels.isEmpty()) {
            tv = I18n.t("لا توجد قناة ناقلة معروفة لهذه المباراة");
        } else {
            StringBuilder sb = new StringBuilder();
            for (Fixtures.Tv t : m.channels) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(t.name);
                if (!t.commentator.isEmpty()) sb.append(" — ").append(t.commentator);
            }
            tv = sb.toString();
        }
        body.addView(line(activity, tv, 13, ThemeColors.MUTED, startGravity, density));

        // Holds the dialog once created so the buttons can dismiss it.
        final AlertDialog[] dialog = new AlertDialog[1];
        if (Fixtures.action(m, now) == Fixtures.Action.BELL) {
            boolean set = Reminders.hasMatch(activity, m);
            body.addView(button(activity,
                    I18n.t(set ? "إلغاء التذكير" : "ذكّرني"), false, density,
                    v -> {
                        boolean on = Reminders.toggleMatch(activity, m);
                        // Permission is requested only when the reminder has just been turned on.
                        if (on) Reminders.requestPermission(activity);
                        Toast.makeText(activity, I18n.t(on
                                ? "سيتم تذكيرك قبل البداية بدقيقة"
                                : "تم إلغاء التذكير"), Toast.LENGTH_SHORT).show();
                        // create assigns this slot at the end of the method, before any click can
                        // happen.
                        dialog[0].dismiss();
                        if (onRemind != null) onRemind.run();
                    }));
        }
        int[] ids = {m.homeId, m.awayId};
        String[] names = {m.home, m.away};
        String[] namesEn = {m.homeEn, m.awayEn};
        String[] logos = {m.homeLogo, m.awayLogo};
        for (int i = 0; i < 2; i++) {
            // A side with id 0 gets no favourite button.
            if (ids[i] == 0) continue;
            Teams.Team tm = new Teams.Team(ids[i], Fixtures.teamName(names[i]),
                    namesEn[i], logos[i]);
            boolean pin = teams.contains(tm.id);
            TextView fav = button(activity, (pin
                    ? "★ " + I18n.t("إزالة من فرقي")
                    : "☆ " + I18n.t("إضافة إلى فرقي")) + ": " + tm.display(en),
                    false, density, v -> {
                        // toggle returns the new state, true when the team was just added.
                        boolean on = teams.toggle(activity, tm);
                        Toast.makeText(activity, Teams.toggleText(on, tm.display(en)),
                                Toast.LENGTH_LONG).show();
                        if (on) {
                            Reminders.requestPermission(activity);
                            // On adding a team, reminders are scheduled over the cached fixtures
                            // when present, otherwise over this match alone.
                            Teams.remind(activity, Fixtures.cached() != null
                                    ? Fixtures.cached() : Collections.singletonList(m));
                        }
                        dialog[0].dismiss();
                        if (onRemind != null) onRemind.run();
                    });
            // Gold text marks a team that is already saved.
            if (pin) fav.setTextColor(GOLD);
            fav.setTag("team:" + tm.id);
            body.addView(fav);
        }

        // The body scrolls so long channel lists still fit on small screens.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // The close button gets no listener of its own.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppResources.style.FilterDialog)
                .setView(scroll)
                .setPositiveButton(I18n.t("إغلاق"), null);
        (dialog[0] = builder.create()).show();
    }

    /**
     * Fixed-size square ImageView for a team logo. A null or empty url hides it at once. Otherwise
     * the image loads through Glide into a custom target that hides the view on failure and shows
     * it once the image is ready. Hidden views take no space, so cells without logos close the
     * gap.
     */
    public static ImageView logo(Context c, String url, int size) {
        ImageView v = new ImageView(c);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        if (url == null || url.isEmpty()) {
            v.setVisibility(View.GONE);
            return v;
        }
        Glide.with(c).load(url).into(new CustomViewTarget<ImageView, Drawable>(v) {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onResourceCleared(Drawable placeholder) {
                // When the resource is cleared the placeholder is shown, so the view no longer
                // holds the released image.
                view.setImageDrawable(placeholder);
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                view.setVisibility(View.VISIBLE);
                view.setImageDrawable(resource);
            }
        });
        return v;
    }

    // True when the row order must be reversed by hand: Arabic UI on a layout that is not already RTL.
    private boolean handRtl() {
        return !I18n.en() && root.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Absolute gravity rather than START, since reversal is handled by hand: LEFT in English,
     * RIGHT in Arabic.
     */
    private int startEdge() {
        return I18n.en() ? Gravity.LEFT : Gravity.RIGHT;
    }

    /**
     * Day heading; live headings are bold and drawn in the live colour.
     */
    private View dayHeader(String text, boolean live) {
        TextView d = text(text, 14, live ? ThemeColors.LIVE : ThemeColors.MUTED, live);
        d.setGravity(startEdge());
        d.setPadding((int) (8 * density), (int) (8 * density),
                (int) (8 * density), (int) (4 * density));
        d.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return d;
    }

    private void icon(TextView t, int id, int color, int dp) {
        Drawable d = ContextCompat.getDrawable(activity, id);
        if (d == null) return;
        d = d.mutate();
        d.setTint(color);
        int px = (int) (dp * density);
        d.setBounds(0, 0, px, px);
        t.setCompoundDrawablesRelative(d, null, null, null);
        t.setCompoundDrawablePadding((int) (6 * density));
    }

    /**
     * Puts the icon on the left in English and on the right otherwise, which is the leading side
     * in both. setCompoundDrawables needs explicit bounds, so the size is set first; 18 dp at
     * density 2.0 gives a 36 px square.
     */
    private void iconLeading(TextView t, int id, int color, int dp) {
        Drawable d = ContextCompat.getDrawable(activity, id);
        if (d == null) return;
        d = d.mutate();
        d.setTint(color);
        int px = (int) (dp * density);
        d.setBounds(0, 0, px, px);
        if (I18n.en()) t.setCompoundDrawables(d, null, null, null);
        else t.setCompoundDrawables(null, null, d, null);
        t.setCompoundDrawablePadding((int) (6 * density));
    }

    /**
     * Size is in sp, the default unit of setTextSize.
     */
    private TextView text(CharSequence s, int sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    private void toast(String s) {
        Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds views in the given order, or reversed when handRtl is true, taking params from the same
     * index. Example: {home, mid, away, bell} is added as bell, away, mid, home, leaving home at
     * the right. A null params entry adds the view without explicit params.
     */
    private void addRtl(LinearLayout l, View[] v, ViewGroup.LayoutParams[] lp) {
        boolean rtl = handRtl();
        for (int i = 0; i < v.length; i++) {
            int j = rtl ? v.length - 1 - i : i;
            if (lp[j] == null) l.addView(v[j]);
            else l.addView(v[j], lp[j]);
        }
    }

    /**
     * Pill with 20 dp corners for tabs and chips. The stroke width truncates to whole pixels, so 1
     * dp at density 1.5 gives 1 px.
     */
    private GradientDrawable pill(int fill, int stroke, int w) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(20 * density);
        g.setStroke((int) (w * density), stroke);
        return g;
    }

    /**
     * Card shape with 14 dp corners, used for match rows.
     */
    private GradientDrawable shape(int fill, int stroke, int w) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(14 * density);
        g.setStroke((int) (w * density), stroke);
        return g;
    }

    /**
     * Static variant with 12 dp corners for dialog buttons; it takes density as a parameter
     * because it has no instance.
     */
    private static GradientDrawable rounded(int fill, int stroke, int w, float density) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(12 * density);
        g.setStroke((int) (w * density), stroke);
        return g;
    }
}
