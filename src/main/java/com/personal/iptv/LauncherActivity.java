/*
 * Runs the launcher screen: cards from LauncherSections go to the ring view, and the ring's focus
 * callback drives onFocused, which restyles tabs and dots, swaps the headline and schedules a
 * debounced backdrop load. Once the root is measured, the wide or tall mode decides which header,
 * navigation and continue-watching views show. One main-thread Handler carries the clock tick, the
 * backdrop debounce and the delayed shelf preload, and onPause drops all three at once. When the
 * preload's callback runs, the summary is saved and the cards are rebuilt only if a count or art
 * list changed.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Launcher screen: a ring of section cards (LauncherRingView) bound to
 * LauncherSections. On focus change it swaps the headline, the active tab
 * or dot and the full-screen backdrop taken from the card's first art image.
 * Opening a card starts HomeActivity on that section with launcher extras.
 * Back exits only when pressed twice within two seconds.
 */
public final class LauncherActivity extends AppCompatActivity {

    /**
     * Shared by the clock tick, the backdrop debounce and the shelf preload; onPause clears every
     * callback on it with a null token.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance that tickClock reposts each time, so the clock loop reuses the same
     * object.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            tickClock();
        }
    };

    private LauncherRingView ring;
    private View headlineView;
    private TextView headline;
    private TextView headlineSub;
    private View greetingView;
    private TextView greetingLine;
    private TextView clock;
    private View dotsRow;
    private LinearLayout dots;
    private View tabsScroll;
    private LinearLayout tabs;
    private View bottomRow;
    private View continueBar;

    /**
     * Ring order; indexes from the ring callback, the tabs and the dots all address this list, and
     * refreshCards may replace it wholesale.
     */
    private List<LauncherSections.Card> cards;

    /** Set when the root is noticeably taller than wide (see LauncherGeometry.isTall). */
    private boolean tall;

    /**
     * Starts as a no-op so the first removeCallbacks in crossfadeBackdrop has a target; each focus
     * change replaces it with the pending load.
     */
    private Runnable backdropRunnable = () -> { };
    /**
     * Uptime of the last Back press that showed the exit hint; 0 means not armed.
     */
    private long exitArmedAt;

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped through I18n before the activity uses it, so later resource
        // lookups go through the wrapped context.
        super.attachBaseContext(I18n.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // Both localization passes run right after inflation, so the views they rewrite already
        // exist.
        Brand.localizeBrandWord(findViewById(android.R.id.content));
        I18n.localize(this);

        ring = findViewById(R.id.launcher_ring);
        headlineView = findViewById(R.id.launcher_head);
        headline = findViewById(R.id.launcher_headline);
        headlineSub = findViewById(R.id.launcher_headline_sub);
        greetingView = findViewById(R.id.launcher_greeting);
        greetingLine = findViewById(R.id.launcher_greeting_line);
        clock = findViewById(R.id.launcher_clock);
        dotsRow = findViewById(R.id.launcher_dots);
        // The dots row is itself the LinearLayout holding the dots, so one view serves for both
        // visibility and children.
        dots = (LinearLayout) dotsRow;
        tabsScroll = findViewById(R.id.launcher_tabs_scroll);
        tabs = findViewById(R.id.launcher_tabs);
        bottomRow = findViewById(R.id.launcher_bottom);
        continueBar = findViewById(R.id.launcher_continue_bar);

        // Tabs and dots are built before the listener and cards are attached, so any focus
        // callback finds one child per card.
        cards = LauncherSections.build(this);
        buildTabs();
        buildDots();

        ring.setListener(new LauncherRingView.Listener() {
            @Override public void onFocusedChanged(int index, Models.Section section) {
                onFocused(index);
            }

            @Override public void onOpen(Models.Section section) {
                openSection(section);
            }
        });
        ring.setCards(cards);

        // All continue targets, in the wide bottom row and the tall bar alike, open the same
        // entry.
        findViewById(R.id.launcher_search).setOnClickListener(this::onSearchClicked);
        findViewById(R.id.launcher_settings).setOnClickListener(this::onSettingsClicked);
        findViewById(R.id.launcher_account).setOnClickListener(this::onProfileClicked);
        findViewById(R.id.launcher_continue).setOnClickListener(this::onContinueClicked);
        findViewById(R.id.launcher_continue_play).setOnClickListener(this::onContinueClicked);
        findViewById(R.id.launcher_continue_bar).setOnClickListener(this::onContinueClicked);
        findViewById(R.id.launcher_continue_play2).setOnClickListener(this::onContinueClicked);

        // Posted so the root is measured first; before layout width and height are 0 and isTall
        // would return false.
        findViewById(R.id.launcher_root).post(this::applyResponsiveClasses);
        // Runs before the posted layout pass, so tall is still false here; with an entry it calls
        // applyResponsiveClasses itself.
        loadContinueWatching();

        // initial focus and entrance animation once the ring is laid out
        ring.post(this::startEntrance);
    }

    /** One text tab per card, shown in tall mode. */
    private void buildTabs() {
        tabs.removeAllViews();
        // Sizes are in dp times density; at density 2.0 the 16dp padding is 32px and the 36dp
        // height 72px.
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < cards.size(); i++) {
            TextView tab = new TextView(this);
            tab.setText(cards.get(i).title);
            tab.setTextColor(Color.parseColor("#C9D2E3"));
            tab.setTextSize(14f);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setGravity(Gravity.CENTER);
            int padding = (int) (16 * dp);
            tab.setPadding(padding, 0, padding, 0);
            int height = (int) (36 * dp);
            tab.setMinHeight(height);
            // Clicking a tab only moves the ring; its look is set in onFocused.
            tab.setFocusable(true);
            final int index = i;
            tab.setOnClickListener(v -> focusTab(index, v));
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            params.setMarginEnd((int) (7 * dp));
            tabs.addView(tab, params);
        }
    }

    /** One round progress dot per card, shown in wide mode. */
    private void buildDots() {
        dots.removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < cards.size(); i++) {
            View dot = new View(this);
            GradientDrawable circle = new GradientDrawable();
            // A radius far beyond half the 6dp size gives a full circle.
            circle.setCornerRadius(99 * dp);
            // White base so the tint set in onFocused decides the shown colour.
            circle.setColor(Color.WHITE);
            dot.setBackground(circle);
            int size = (int) (6 * dp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            int margin = (int) (9 * dp);
            params.setMargins(margin, 0, margin, 0);
            dots.addView(dot, params);
        }
    }

    private void startEntrance() {
        ring.requestInitialFocus();
        ring.playEntrance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clock only runs in wide mode; tickClock would return at once in tall mode anyway.
        if (!tall) {
            tickClock();
        }
        // Each resume schedules a fresh preload 900 ms later.
        refreshCountsInBackground();
    }

    @Override
    public void onPause() {
        // Stops the clock loop, any pending backdrop load and the scheduled preload; onResume
        // restarts the clock and preload but not the backdrop.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // a second Back within 2s exits; the first one only shows a hint
        long now = SystemClock.uptimeMillis();
        long armedAt = this.exitArmedAt;
        // armedAt > 0 excludes the unarmed start; presses at uptime 10000 and 11500 exit, presses
        // at 10000 and 12500 only re-arm.
        if (armedAt > 0 && now - armedAt <= 2000) {
            super.onBackPressed();
            return;
        }
        this.exitArmedAt = now;
        // The hint text passes through I18n.t before it is shown.
        Toast.makeText(this,
            I18n.t("\u0627\u0636\u063a\u0637 \u0631\u062c\u0648\u0639 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0644\u0644\u062e\u0631\u0648\u062c"),
            Toast.LENGTH_SHORT).show();
    }

    private void tickClock() {
        // Also ends the self-rescheduling loop once the activity finishes or switches to tall
        // mode.
        if (isFinishing() || tall) {
            return;
        }
        // The pattern is chosen by I18n.en(); both show weekday, day, month and 24-hour time and
        // differ only in the separator after the weekday.
        clock.setText(DateFormat.format(I18n.en() ? "EEE, d MMM  •  HH:mm" : "EEE، d MMM  •  HH:mm", new Date()));
        // With a 30 s repost the shown minute lags real time by at most about 30 s.
        handler.postDelayed(clockTick, 30000);
    }

    private void onFocused(int index) {
        // Guards the cards.get below when LauncherSections built no cards.
        if (cards.isEmpty()) {
            return;
        }
        LauncherSections.Card card = cards.get(index);
        swapHeadline(card);

        float dp = getResources().getDisplayMetrics().density;
        // tabs — focused = solid signal (#FFB224) + matching rim
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            boolean active = i == index;
            // A new drawable per tab on each focus change, so active and inactive pills never
            // share state.
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(99 * dp);
            // Inactive fill is white at alpha 15 of 255 (about 6%), its rim alpha 31 (about 12%).
            pill.setColor(active ? Color.parseColor("#FFB224") : Color.argb(15, 255, 255, 255));
            // Stroke is 1dp rounded down but never under 1px; density 0.75 still gives 1px.
            pill.setStroke(Math.max(1, (int) dp),
                active ? Color.parseColor("#FFB224") : Color.argb(31, 255, 255, 255));
            tab.setBackground(pill);
            tab.setTextColor(Color.parseColor(active ? "#1A1200" : "#C9D2E3"));
            if (active) {
                // Posted so centering reads the tab's position after the pending layout.
                tabsScroll.post(() -> centerTab(tab));
            }
        }
        // dots, the active one stretches to 3x (circle→pill)
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            boolean active = i == index;
            // Tinting keeps the one white drawable per dot; inactive dots are white at alpha 64
            // (25%).
            dot.setBackgroundTintList(ColorStateList.valueOf(active
                ? Color.parseColor("#FFB224") : Color.argb(64, 255, 255, 255)));
            // The active dot widens from 6dp to 18dp; a 0 duration applies the change at once when
            // motion is off.
            dot.animate().scaleX(active ? 3f : 1f)
                .setDuration(Motion.on(this) ? 300 : 0).start();
        }
        // full-screen backdrop follows the focused card
        crossfadeBackdrop(card);
    }

    /** Crossfade the full-screen backdrop to the focused card's first art
     * image. Without full motion or without art it just fades out. */
    private void crossfadeBackdrop(LauncherSections.Card card) {
        ImageView bg = findViewById(R.id.launcher_backdrop);
        // Drops any load still waiting from an earlier focus, so only the latest card's art is
        // fetched.
        handler.removeCallbacks(backdropRunnable);
        // The fade length still follows Motion.on, apart from the FULL check that gates loading
        // art.
        if (Motion.level(this) != Motion.Level.FULL || card.art.isEmpty()) {
            bg.animate().cancel();
            bg.animate().alpha(0f).setDuration(Motion.on(this) ? 300 : 0).start();
            return;
        }
        // Only the first art entry is used.
        final String artUrl = card.art.get(0);
        backdropRunnable = () -> fadeOutBackdropView(bg, artUrl);
        // debounced so fast focus moves don't each start a load
        handler.postDelayed(backdropRunnable, 550);
    }

    private void loadBackdrop(ImageView bg, String url) {
        // The debounce and fade callbacks can fire while the activity is closing; no image request
        // starts then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // decoded at 24x24; bitmap filtering smooths it when stretched full-screen
        RequestBuilder<Drawable> req = Glide.with(this)
            .load(url).override(24, 24).transform(new CenterCrop());
        // The anonymous target sets and fades in the image by hand; failures and clears do
        // nothing, so the backdrop stays at alpha 0 from the fade-out.
        req.into(new CustomViewTarget<ImageView, Drawable>(bg) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (resource instanceof BitmapDrawable) {
                    ((BitmapDrawable) resource).setFilterBitmap(true);
                }
                bg.setImageDrawable(resource);
                // Fades to 38% opacity, not full, over 420 ms.
                bg.animate().alpha(0.38f).setDuration(420).start();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
            }

            @Override
            public void onResourceCleared(Drawable placeholder) {
            }
        });
    }

    /** Swaps the headline text; with motion on it fades down and back up. */
    private void swapHeadline(LauncherSections.Card card) {
        // An empty headline means the first bind, which is set without the fade so the screen
        // never starts blank.
        if (headline.getText().length() == 0 || !Motion.on(this)) {
            headline.setText(card.title);
            headlineSub.setText(card.description);
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        // Cancelling skips any pending end action from an earlier swap, so fast focus moves show
        // only the latest card's text.
        headlineView.animate().cancel();
        headlineView.animate().alpha(0f).translationY(dp * 10f)
            .setDuration(140).withEndAction(() -> {
            headline.setText(card.title);
            headlineSub.setText(card.description);
            headlineView.setTranslationY(dp * 10f);
            headlineView.animate().alpha(1f).translationY(0f)
                .setDuration(260).setInterpolator(Motion.EASE_OUT).start();
        }).start();
    }

    private void centerTab(View tab) {
        // Left edge minus half the spare width centres the tab: left 400, width 100, viewport 300
        // gives 400 - 100 = 300; max(0, …) keeps early tabs from scrolling negative.
        int target = tab.getLeft() - (tabsScroll.getWidth() - tab.getWidth()) / 2;
        ((HorizontalScrollView) tabsScroll).smoothScrollTo(Math.max(0, target), 0);
    }

    /** Switches between the wide and tall layout from the measured root size. */
    private void applyResponsiveClasses() {
        View root = findViewById(R.id.launcher_root);
        tall = LauncherGeometry.isTall(root.getWidth(), root.getHeight());
        headlineView.setVisibility(tall ? View.GONE : View.VISIBLE);
        greetingView.setVisibility(tall ? View.VISIBLE : View.GONE);
        clock.setVisibility(tall ? View.GONE : View.VISIBLE);
        dotsRow.setVisibility(tall ? View.GONE : View.VISIBLE);
        tabsScroll.setVisibility(tall ? View.VISIBLE : View.GONE);
        // Wide mode shows the bottom continue row, tall mode the continue bar; each needs a valid
        // entry.
        bottomRow.setVisibility(tall || !hasResume ? View.GONE : View.VISIBLE);
        continueBar.setVisibility(tall && hasResume ? View.VISIBLE : View.GONE);
        findViewById(R.id.launcher_continue).setVisibility(
            hasResume ? View.VISIBLE : View.GONE);
        if (tall) {
            // In tall mode a greeting from the current hour replaces the clock, computed once per
            // call.
            int hour = Calendar.getInstance()
                .get(Calendar.HOUR_OF_DAY);
            greetingLine.setText(LauncherSections.greeting(hour));
        } else {
            // tickClock returns early in tall mode, so the clock loop only runs while wide.
            tickClock();
        }
        // Restyles with the ring's current index so tabs or dots just made visible match the
        // focus.
        onFocused(ring.focusedIndex()); // re-bind tabs/headline for new mode
    }

    /**
     * Set in onCreate by loadContinueWatching before the posted layout pass reads it.
     */
    private boolean hasResume;

    /** Binds the most recent watch-progress entry to both continue-watching layouts. */
    private void loadContinueWatching() {
        try {
            List<WatchProgressStore.Entry> recent = new WatchProgressStore(this).all();
            // A usable entry needs an item with a non-blank name; a name of only spaces counts as
            // none and hides every continue view.
            boolean valid = !recent.isEmpty() && recent.get(0).item != null
                && recent.get(0).item.name != null
                && !recent.get(0).item.name.trim().isEmpty();
            hasResume = valid;
            // tall is still false during onCreate; the later applyResponsiveClasses call corrects
            // this.
            findViewById(R.id.launcher_continue).setVisibility(valid && !tall
                ? View.VISIBLE : View.GONE);
            if (!valid) {
                bottomRow.setVisibility(View.GONE);
                continueBar.setVisibility(View.GONE);
                return;
            }
            WatchProgressStore.Entry e = recent.get(0);
            String title = e.item.name;
            int pct = e.percent();
            ImageView thumb = findViewById(R.id.launcher_continue_thumb);
            ImageView thumb2 = findViewById(R.id.launcher_continue_thumb2);
            ProgressBar progress = findViewById(R.id.launcher_continue_progress);
            // Both layouts get the same title and percent, so switching mode shows the same entry.
            ProgressBar progress2 = findViewById(R.id.launcher_continue_progress2);
            TextView title1 = findViewById(R.id.launcher_continue_title);
            TextView title2 = findViewById(R.id.launcher_continue_title2);
            title1.setText(title);
            title2.setText(title);
            progress.setProgress(pct);
            progress2.setProgress(pct);
            // Both thumbnails load the item's imageUrl with the same request chain.
            for (ImageView img : new ImageView[]{thumb, thumb2}) {
                Glide.with(img)
                    .load(e.item.imageUrl).placeholder(R.drawable.c6_skeleton)
                    .error(R.drawable.ic_tv).transform(new CenterCrop()).into(img);
            }
            // Reruns the layout now that hasResume is true, so the continue views for the current
            // mode show.
            applyResponsiveClasses();
        } catch (Throwable ignored) {
        }
    }

    private void openContinueItem() {
        try {
            // Reads the store again at click time instead of reusing the bound entry, so it opens
            // whatever is first now.
            List<WatchProgressStore.Entry> recent = new WatchProgressStore(this).all();
            if (recent.isEmpty()) {
                return;
            }
            startActivity(DetailsActivity.intentFor(this, recent.get(0).item));
        } catch (Throwable ignored) {
        }
    }

    // ---- handoff to HomeActivity ----

    private void openSection(Models.Section section) {
        Motion.haptic(ring);
        startActivity(homeIntent(section));
    }

    private Intent homeIntent(Models.Section section) {
        // The section goes as its enum name() alongside a flag marking the launcher as the caller.
        return new Intent(this, HomeActivity.class)
            .putExtra("launcher_section", section.name())
            .putExtra("launcher_from", true);
    }

    private void onSearchClicked(View view) {
        // Search and profile both open the HOME section and add their own flag.
        startActivity(homeIntent(Models.Section.HOME)
            .putExtra("launcher_focus_search", true));
    }

    private void onSettingsClicked(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void onProfileClicked(View view) {
        startActivity(homeIntent(Models.Section.HOME)
            .putExtra("launcher_open_profile", true));
    }

    private void onContinueClicked(View view) {
        openContinueItem();
    }

    private void saveSummary() {
        // runOnUiThread puts the card refresh on the main thread whichever thread the preload
        // callback uses.
        LauncherSummary.save(getApplicationContext());
        runOnUiThread(this::refreshCards);
    }

    /** Fades the backdrop out, then loads the new image into it. */
    private void fadeOutBackdropView(ImageView bg, String url) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        bg.animate().cancel();
        // Cancelling first stops a running fade-in from fighting the 160 ms fade-out; the load
        // starts only when it ends.
        bg.animate().alpha(0f).setDuration(160).withEndAction(() -> loadBackdrop(bg, url)).start();
    }

    private void refreshCards() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        List<LauncherSections.Card> fresh = LauncherSections.build(this);
        // Only index-aligned cards are compared; the first changed count or art list swaps in the
        // whole fresh list and rebinds the ring once.
        for (int i = 0; i < fresh.size() && i < cards.size(); i++) {
            LauncherSections.Card old = cards.get(i);
            LauncherSections.Card nw = fresh.get(i);
            if (old.count != nw.count || !old.art.equals(nw.art)) {
                cards = fresh;
                ring.setCards(fresh);
                return;
            }
        }
    }

    private void focusTab(int index, View tab) {
        // Only the ring is moved here; tab and dot styling come from onFocused.
        ring.setFocusedIndex(index);
    }

    /** Preloads the home shelves, then saves the launcher summary and refreshes the cards. */
    private void preloadShelvesNow() {
        if (isFinishing()) {
            return;
        }
        SessionStore s = new SessionStore(this);
        // Without stored credentials nothing is preloaded and counts stay as first built.
        if (!s.hasCredentials()) {
            return;
        }
        // The preload gets the application context, not the activity, with saveSummary as its
        // callback.
        HomeShelves.preload(getApplicationContext(),
            new XtreamClient(s.server(), s.username(), s.password()),
            this::saveSummary);
    }

    private void refreshCountsInBackground() {
        // Posted on the shared handler, so leaving within 900 ms cancels it through onPause.
        handler.postDelayed(this::preloadShelvesNow, 900);
    }
}
