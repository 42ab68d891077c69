/*
 * Draws a full-screen idle overlay on the activity's decor view, showing a clock and date, up to
 * five live matches, and random catalog artwork that cross-fades between two image views. arm()
 * posts a delayed show(). show() builds the view tree once, attaches it, and starts three
 * self-reposting runnables on one main-thread handler: a repaint every 10 s, a new backdrop every
 * 20 s, and a fixtures reload every 60 s whose callback repaints. wake() and stop() detach the
 * overlay and cancel those runnables; wake() then re-arms the idle timer, while stop() cancels it.
 * Whether the overlay is showing is never stored; it is read from whether root has a parent.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.personal.iptv.Fixtures.Match;
import com.personal.iptv.Models.MediaEntry;
import com.personal.iptv.Models.Section;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/** Screensaver drawn over the activity after a period of inactivity: clock, live matches and cross-fading artwork. */
final class Saver {
    /**
     * Every callback runs on the main thread, so it can touch views directly, and a single handler
     * lets removeCallbacks cancel each posted runnable.
     */
    private final Handler     handler = new Handler(Looper.getMainLooper());
    private final Activity  activity;
    private final Random    rnd = new Random();

    private FrameLayout  root;     // the whole saver, drawn over the activity
    private ParticlesView particles;
    private ImageView    bgA, bgB; // slow cross-fading background art
    private TextView     time, date, title;
    private LinearLayout matches;  // live scores

    /**
     * Held as a field so that arm() and stop() remove the same instance that was posted.
     */
    private final Runnable fire     = () -> show();
    /**
     * It reposts itself after each run, so it repeats until hide() removes it.
     */
    private final Runnable tick     = new Runnable() { public void run() {
        repaint();
        handler.postDelayed(this, 10_000); }};
    private final Runnable nextBg   = new Runnable() { public void run() {
        advanceBackdrop();
        handler.postDelayed(this, 20_000); }};
    /**
     * Scores change only when the load callback fires, because this runnable repaints from that
     * callback rather than right away.
     */
    private final Runnable refreshFx = new Runnable() { public void run() {
        Fixtures.load(false, m -> repaint());
        handler.postDelayed(this, 60_000); }};

    public Saver(Activity a) { activity = a; }

    /** minutes of inactivity before it takes over (0 = never). */
    public static int minutes(Context c) { return new AppSettings(c).saverMinutes(); }

    /** (re)schedules the saver to show after the configured idle minutes. */
    public void arm() {
        // Removing first means repeated calls restart the countdown instead of stacking timers.
        handler.removeCallbacks(fire);
        int m = minutes(activity);
        // The long literal keeps the product in long arithmetic, so 5 minutes posts after 300000
        // ms. Zero or a negative value leaves the saver unarmed.
        if (m > 0) handler.postDelayed(fire, m * 60_000L);
    }

    public void show() {
        // addView would fail for a view that already has a parent, so a second show while attached
        // returns early.
        if (activity.isFinishing() || showing()) return;
        float dp = activity.getResources().getDisplayMetrics().density;
        // The tree is built on the first show and reused after that, because hide() only detaches
        // it.
        if (root == null) build(dp);
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(root, new ViewGroup.LayoutParams(-1, -1));
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(600).start();
        repaint();
        // Called here so artwork starts loading at once instead of after the first 20 s interval.
        advanceBackdrop();
        if (particles != null) particles.start();
        // The first repaint has already run above, so the tick waits a full interval.
        handler.postDelayed(tick, 10_000);
        handler.postDelayed(nextBg, 20_000);
        handler.post(refreshFx);
    }

    private void build(float dp) {
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.parseColor("#0B1015"));
        // Clickable and focusable so touches and focus land on the overlay rather than the
        // activity beneath; any click wakes it.
        root.setClickable(true); root.setFocusable(true);
        root.setOnClickListener(v -> wake());

        // background: two faces cross-fade in turn
        bgA = backdrop(); bgB = backdrop();
        // Children are drawn in the order they are added, so the backdrops sit under the shade,
        // particles and text. Both start fully transparent.
        root.addView(bgA, new FrameLayout.LayoutParams(-1, -1));
        root.addView(bgB, new FrameLayout.LayoutParams(-1, -1));

        // legibility gradient over the art
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x260B1015, 0x590B1015, 0xEB0B1015}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        // particles across the whole screen
        particles = new ParticlesView(activity);
        root.addView(particles, new FrameLayout.LayoutParams(-1, -1));

        // Margin is 5% of the screen width in pixels, so 1920 px gives 96 px.
        int m = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.05);
        boolean en = I18n.en();
        // The clock and scores go on the left in English and on the right otherwise; the title
        // takes the opposite side.
        int side = en ? Gravity.LEFT : Gravity.RIGHT;

        // clock — enormous, top
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(side);
        // Clock size is screenWidthDp/8, capped at 96 sp: 960 dp gives 120, which is capped to 96,
        // and 600 dp gives 75.
        time = text(Math.min(96, activity.getResources().getConfiguration().screenWidthDp / 8f), true);
        date = text(20, false); date.setAlpha(0.85f);
        top.addView(time); top.addView(date);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | side);
        lp.setMargins(m, (int) (m * 0.8 + 16 * dp), m, 0);
        root.addView(top, lp);

        // live scores — bottom
        matches = new LinearLayout(activity);
        matches.setOrientation(LinearLayout.VERTICAL);
        matches.setGravity(side);
        lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | side);
        lp.setMargins(m, 0, m, (int) (m * 1.2));
        root.addView(matches, lp);

        // title of the current backdrop, top, on the opposite side
        title = text(15, false); title.setAlpha(0.75f); title.setMaxLines(2);
        lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | (en ? Gravity.RIGHT : Gravity.LEFT));
        lp.setMargins(m, (int) (m * 0.8 + 28 * dp), m, 0);
        root.addView(title, lp);
    }

    /** hides the saver if it is showing and re-arms the timer; returns whether it was showing. */
    public boolean wake() {
        // Read before hide(), because detaching makes showing() false.
        boolean was = showing();
        if (was) hide();
        // The timer is re-armed even when the overlay was not showing, so any interaction restarts
        // the idle countdown.
        arm();
        return was;
    }

    /** switch every timer off and hide. */
    public void stop() {
        handler.removeCallbacks(fire);
        hide();
    }

    private void hide() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(nextBg);
        handler.removeCallbacks(refreshFx);
        if (particles != null) particles.stop();
        // Removes root from whatever parent holds it; the timers and particles are stopped either
        // way.
        if (showing()) ((ViewGroup) root.getParent()).removeView(root);
    }

    /**
     * Null before the first build and parentless after hide, which makes this false in both cases.
     */
    public boolean showing() { return root != null && root.getParent() != null; }

    /** one dimmed face of the cross-fade. */
    private ImageView backdrop() {
        ImageView v = new ImageView(activity);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setAlpha(0f);
        // Each face is darkened so the white text stays readable over bright art.
        v.setColorFilter(0x73000000, PorterDuff.Mode.SRC_ATOP);
        return v;
    }

    /** live matches only, favourite teams first, at most five. */
    public static List<Match> liveFirst(List<Match> all, Set<Integer> warm) {
        List<Match> out = new ArrayList<>();
        // A null list gives an empty result, and only status "live" is kept.
        if (all != null) for (Match m : all) if ("live".equals(m.status)) out.add(m);
        // Collections.sort is stable, so favourites move ahead while each group keeps its incoming
        // order: [A, B(fav), C] becomes [B, A, C].
        Collections.sort(out, (a, b) ->
                Boolean.compare(Teams.fav(b, warm), Teams.fav(a, warm)));
        // The first five are copied into a new list instead of returning a view of out.
        return out.size() > 5 ? new ArrayList<>(out.subList(0, 5)) : out;
    }

    private void repaint() {
        // Before the first show the view fields are still null.
        if (root == null) return;
        Date now = new Date();
        // The locale sets the day and month names and the digits used in both lines.
        Locale L = I18n.en() ? Locale.ENGLISH : new Locale("ar", "EG");
        time.setText(new SimpleDateFormat("HH:mm", L).format(now));
        // The separator character in the pattern is swapped for a plain comma only in English.
        date.setText(new SimpleDateFormat("EEEE، d MMMM", L).format(now)
                .replace("،", I18n.en() ? "," : "،"));

        // the live scores
        matches.removeAllViews();
        float dp = activity.getResources().getDisplayMetrics().density;
        List<Match> live = liveFirst(Fixtures.cached(), new Teams(activity).ids());
        if (live.isEmpty()) return;
        TextView head = text(15, true); head.setTextColor(0xFFFF5A5F);
        head.setText("● " + I18n.t("مباريات الآن")); matches.addView(head);
        TimeZone.getDefault();
        for (Match mt : live) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Row direction follows the language, so in Arabic the home team is placed on the
            // right.
            row.setLayoutDirection(I18n.en() ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x8C0B1015); bg.setCornerRadius(12 * dp);
            bg.setStroke(1, 0x14FFFFFF); row.setBackground(bg);
            int ip = (int) (12 * dp); row.setPadding(ip, (int) (6 * dp), ip, (int) (6 * dp));

            row.addView(MatchesView.logo(activity, mt.homeLogo, (int) (24 * dp)));
            TextView h = text(16, false); h.setText(" " + Fixtures.homeName(mt) + " ");
            row.addView(h);
            TextView sc = text(16, true); sc.setTextColor(0xFF00D1D1);
            // The score is shown only when both values are present; otherwise blank spaces keep
            // the row's spacing.
            sc.setText(mt.hs != null && mt.as != null
                    ? " " + mt.hs + " - " + mt.as + " " : "  ");
            sc.setTextDirection(I18n.en() ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
            row.addView(sc);
            TextView a = text(16, false); a.setText(" " + Fixtures.awayName(mt) + " ");
            row.addView(a);
            row.addView(MatchesView.logo(activity, mt.awayLogo, (int) (24 * dp)));
            TextView st = text(12, false); st.setTextColor(0xFF9FB0BA);
            // Shows the minute when present, such as "67'", and otherwise the localised status
            // text.
            st.setText("  " + (mt.minute.isEmpty()
                    ? Fixtures.statusText(mt.statusText, I18n.en())
                    : (mt.minute + "'")));
            row.addView(st);

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            rp.topMargin = (int) (8 * dp);
            matches.addView(row, rp);
        }
    }

    /** entries with downloadable (http) artwork only; in kids mode, only kid-safe items. */
    public static List<MediaEntry> pool(List<MediaEntry> movies, List<MediaEntry> series,
                                 boolean kids) {
        List<MediaEntry> out = new ArrayList<>();
        // Movies come before series, and a null list is skipped.
        for (List<MediaEntry> src : Arrays.asList(movies, series)) {
            if (src == null) continue;
            for (MediaEntry m : src)
                if (m.imageUrl != null && m.imageUrl.startsWith("http")
                        && (!kids || Kids.item(m))) out.add(m);
        }
        return out;
    }

    private void advanceBackdrop() {
        // The pool is rebuilt on every advance, so catalog or kids-mode changes apply from the
        // next backdrop on.
        List<MediaEntry> pool = pool(HomeShelves.CATALOG.get(Section.MOVIES),
                HomeShelves.CATALOG.get(Section.SERIES),
                new ParentalStore(activity).kids());
        if (pool.isEmpty()) return;
        // A random pick can repeat the image already on screen.
        MediaEntry m = pool.get(rnd.nextInt(pool.size()));
        // bring forward the face that's NOT showing, then cross-fade onto it
        ImageView incoming = bgA.getAlpha() > 0.5f ? bgB : bgA;
        ImageView outgoing = incoming == bgA ? bgB : bgA;
        Context app = activity.getApplicationContext();
        RequestBuilder<Drawable> request = Glide.with(app).load(m.imageUrl);
        request.into(new CustomViewTarget<ImageView, Drawable>(incoming) {
                @Override public void onResourceReady(Drawable d, Transition<? super Drawable> t) {
                    // The load can finish after hide(), so a detached overlay is left untouched.
                    if (!showing()) return;
                    incoming.setImageDrawable(d);
                    // fade in from a settled frame, then slowly zoom and pan
                    incoming.setScaleX(1.04f); incoming.setScaleY(1.04f);
                    incoming.setTranslationX(0f);
                    // It fades in over 2.5 s, then zooms from 1.04 to 1.12 and drifts left by 2%
                    // of its width over 22 s, which outlasts the 20 s interval before the next
                    // swap.
                    incoming.animate().alpha(1f).setDuration(2500).start();
                    incoming.animate().scaleX(1.12f).scaleY(1.12f)
                            .translationX(-incoming.getWidth() * 0.02f)
                            .setDuration(22_000).setStartDelay(0).start();
                    // The faces swap roles at the end, so the next call picks the other one.
                    outgoing.animate().alpha(0f).setDuration(2500).start();
                    // Set only on success, so the title always matches the art on screen.
                    title.setText(m.name);
                }
                // The alphas are unchanged on failure, so the same face stays current.
                @Override public void onLoadFailed(Drawable d) { /* keep old backdrop */ }
                @Override public void onResourceCleared(Drawable d) { }
             });
    }

    private TextView text(float sp, boolean bold) {
        TextView t = new TextView(activity);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(sp);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setShadowLayer(18, 0, 2, 0x99000000);  // legible over the artwork
        return t;
    }
}
