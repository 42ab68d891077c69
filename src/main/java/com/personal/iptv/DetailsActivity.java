/*
 * Shows one movie or series entry passed in through intent extras, and lets the user play it, save
 * it or open related entries. onCreate rebuilds the entry from the extras and wires every button,
 * then calls loadDetails. loadDetails fills the text from the Xtream provider, or from the extras
 * alone for other account types, and always ends in enrich. enrich runs an online lookup on
 * Net.EXECUTOR, and applyMeta posts its result back to fill only what is still empty. The item,
 * favorites, client and source fields are set once in onCreate and shared by all later handlers.
 * Series go to SeriesActivity; movies go to PlayerActivity or an external player, with the URL
 * built directly for Xtream and resolved through a callback otherwise. The static intentFor and
 * withBounds write the extras that onCreate reads back.
 */
package com.personal.iptv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Media info screen: poster, backdrop, full metadata (Xtream first, online enrichment),
 *  watch-later, favorites, similar items, resume label, external player, series handoff. */
public final class DetailsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Built from the saved session in onCreate, and used for details and stream URLs only when
     * isXtream is true.
     */
    private XtreamClient client;
    /**
     * Account source of the active profile, which resolves stream URLs asynchronously when the
     * account is not Xtream.
     */
    private AccountSource source;
    /**
     * True only when the session's active type is "xtream", and decides where details come from
     * and how stream URLs are obtained.
     */
    private boolean isXtream = true;
    private FavoriteStore favorites;
    /**
     * Rebuilt from intent extras in onCreate and never replaced, so every handler after a
     * successful onCreate reads the same entry.
     */
    private Models.MediaEntry item;
    /**
     * Kept as a field so refreshFavorite can repaint it after each toggle.
     */
    private ImageButton favoriteButton;
    /** Idle pulse on the Play button. */
    private ValueAnimator playPulse;

    @Override
    public void attachBaseContext(Context base) {
        // Wrapping the base context before super lets I18n set the resources and locale the whole
        // activity sees.
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyTheme(this);
        setContentView(R.layout.activity_details);
        I18n.localize(this);
        I18n.mirror(this, R.id.back);
        EdgeInsets.apply(this);

        SessionStore session = new SessionStore(this);
        // Without stored credentials the screen closes at once, nothing below runs and the fields
        // stay null, which is why onResume checks item first.
        if (!session.hasCredentials()) { finish(); return; }
        client = new XtreamClient(session.server(), session.username(), session.password());
        source = AccountSources.forActiveProfile(this);
        // Any other active type sends details and stream URLs through source instead of client.
        isXtream = "xtream".equals(session.activeType());
        favorites = new FavoriteStore(this);
        Intent in = getIntent();
        // Keys match the ones intentFor writes; a missing id defaults to 0, and the remaining
        // constructor arguments are fixed at false, 0 and an empty string.
        item = new Models.MediaEntry(
                in.getIntExtra("id", 0),
                in.getStringExtra("name"),
                in.getStringExtra("extension"),
                in.getStringExtra("type"),
                in.getStringExtra("rating"),
                in.getStringExtra("description"),
                in.getStringExtra("imageUrl"), false, 0, "", in.getStringExtra("category_id"));
        item.addedAt = in.getLongExtra("added_at", 0L);
        if (item.isSeries()) NewEpisodes.seen(this, item.id); // series opened → its update badge clears
        ((TextView) findViewById(R.id.title)).setText(item.name);

        // Watch-later label reflects state — “المشاهدة لاحقاً” vs “في قائمتي”.
        final WatchLaterStore later = new WatchLaterStore(this);
        final Button laterBtn = (Button) findViewById(R.id.later);
        // Under 480 dp wide the button shows only its icon, and the label moves to the content
        // description alone.
        final boolean compactDetails = getResources().getConfiguration().screenWidthDp < 480;
        // Runs once now and again after each toggle, so text, background and selected state always
        // follow later.contains(item).
        Runnable refreshLater = new Runnable() { @Override public void run() {
            boolean on = later.contains(item);
            String label = I18n.t(on ? "في قائمتي" : "المشاهدة لاحقاً");
            laterBtn.setText(compactDetails ? "" : label);
            laterBtn.setContentDescription(label);
            if (compactDetails) {
                laterBtn.setCompoundDrawablePadding(0);
                laterBtn.setMinWidth(0);
                laterBtn.setMinimumWidth(0);
                // Fixed 15 dp side padding keeps the icon-only button narrow; at density 2.0 that
                // is 30 px per side.
                laterBtn.setPadding((int) (15 * getResources().getDisplayMetrics().density), 0,
                        (int) (15 * getResources().getDisplayMetrics().density), 0);
            }
            laterBtn.setBackgroundResource(on ? R.drawable.primary_button : R.drawable.secondary_button);
            laterBtn.setSelected(on);
        } };
        refreshLater.run();
        laterBtn.setOnClickListener(v -> {
            // toggle returns the new membership, which picks the toast text before the button is
            // repainted.
            boolean now = later.toggle(item);
            Toast.makeText(this, I18n.t(now
                    ? "أُضيفت إلى \"المشاهدة لاحقاً\"" : "أُزيلت من \"المشاهدة لاحقاً\""), Toast.LENGTH_SHORT).show();
            refreshLater.run();
        });

        ImageView poster = findViewById(R.id.poster);
        // Windows under 520 dp tall get a compact hero and poster.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Height is converted from pixels to dp: 1000 px at density 2.0 is 500 dp, below 520, so
        // the hero shrinks to 240 px and the poster to 180 by 270 px.
        if (metrics.heightPixels / metrics.density < 520f) {
            View hero = findViewById(R.id.hero);
            hero.getLayoutParams().height = (int) (120 * metrics.density);
            hero.requestLayout();
            View pc = findViewById(R.id.poster);
            pc.getLayoutParams().width  = (int) (90  * metrics.density);
            pc.getLayoutParams().height = (int) (135 * metrics.density);
            ((android.view.ViewGroup.MarginLayoutParams) ((View) pc.getParent()).getLayoutParams())
                    .topMargin = (int) (-60 * metrics.density);     // pull the poster back up over the hero
            // The 62 dp top padding on the title's parent keeps the titles clear of the poster
            // once it is pulled up by 60 dp.
            View infoCol = (View) findViewById(R.id.title).getParent(); // titles sit near the top
            infoCol.setPadding(infoCol.getPaddingLeft(), (int) (62 * metrics.density),
                    infoCol.getPaddingRight(), 0);
        }
        // Poster and backdrop both start from the entry's imageUrl; loadDetails and applyMeta may
        // later replace the backdrop, and the poster only when imageUrl is blank.
        ImageView backdrop = findViewById(R.id.backdrop);
        com.bumptech.glide.Glide.with(this).load(item.imageUrl)
                .placeholder(R.drawable.ic_tv).into(poster);
        com.bumptech.glide.Glide.with(this)
                .load(item.imageUrl).into(backdrop);
        // Give TalkBack the title for the hero images.
        poster.setContentDescription(item.name);
        backdrop.setContentDescription(item.name);

        // Open from the originating content card: the poster travels from the card's
        // bounds when known, otherwise a flip (or a simple enter on lower tiers).
        Intent openIn = getIntent();
        // Integer.MIN_VALUE marks an open without bounds; width and height default to 1, so the
        // later scale division never divides by zero.
        int fx = openIn.getIntExtra("hk_from_x", Integer.MIN_VALUE);
        // Three tiers: the card travel when bounds exist and motion is on, a flip at FULL level,
        // and otherwise a plain enter on the title.
        if (fx != Integer.MIN_VALUE && Motion.on(this)) {
            animatePosterFromBounds(poster, fx, openIn.getIntExtra("hk_from_y", 0),
                    openIn.getIntExtra("hk_from_w", 1), openIn.getIntExtra("hk_from_h", 1));
        } else if (Motion.level(this) == Motion.Level.FULL) {
            // The flip gets a callback that does nothing, since nothing has to follow it.
            Motion.flipOpen(poster, () -> noopRunnable());
        } else {
            Motion.enter(findViewById(R.id.title), 0);
        }
        findViewById(R.id.back).setOnClickListener(this::closeScreen);

        favoriteButton = findViewById(R.id.favorite);
        refreshFavorite();
        favoriteButton.setOnClickListener(this::onFavoriteClicked);

        Button play = findViewById(R.id.play);
        // At 720 dp and wider, Play drops its row weight and sizes to its content, with a 240 dp
        // minimum and 28 dp side padding.
        boolean tabletDetails = getResources().getConfiguration().screenWidthDp >= 720;
        play.setText(item.isSeries()
                ? I18n.t("الحلقات")
                : I18n.play());
        // Size the primary play action to its content instead of the row's weight.
        if (tabletDetails) {
            android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) play.getLayoutParams();
            lp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.weight = 0;
            play.setLayoutParams(lp);
            play.setMinWidth((int) (240 * getResources().getDisplayMetrics().density));
            play.setMinimumWidth((int) (240 * getResources().getDisplayMetrics().density));
            int phPx = (int) (28 * getResources().getDisplayMetrics().density);
            play.setPaddingRelative(phPx, 0, phPx, 0);
            ((android.widget.LinearLayout) play.getParent()).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        play.setOnClickListener(this::onPlayClicked);
        // Outside touch mode, as with a D-pad or remote, Play takes focus so one select press
        // starts playback; posting waits until the view is attached.
        if (!play.isInTouchMode()) play.post(() -> play.requestFocus());
        // Idle pulse on Play for movies at full motion.
        if (Motion.level(this) == Motion.Level.FULL && !item.isSeries()) {
            startPlayPulse(play);
        }
        View external = findViewById(R.id.external);
        // External playback is offered for movies only, since series go through the episode
        // browser first.
        external.setVisibility(item.isSeries() ? View.GONE : View.VISIBLE);
        external.setOnClickListener(this::onExternalPlayClicked);
        // Tapping the plot toggles between three lines and the full text.
        TextView plotView = (TextView) findViewById(R.id.plot);
        plotView.setOnClickListener(v -> toggleMaxLines(plotView, v));

        // Movies only: show where playback will resume. Label only — the player
        // owns the actual seek.
        if (!item.isSeries()) {
            // The stored position is keyed by item.key(), the same value play passes to the player
            // as content_key; zero or less keeps the hint hidden.
            long resumeMs = new WatchProgressStore(this).get(item.key());
            if (resumeMs > 0) {
                TextView hint = findViewById(R.id.resume_hint);
                hint.setVisibility(View.VISIBLE);
                // For example, 5,025,000 ms reads as 1:23:45.
                hint.setText(I18n.t("سيتم الاستكمال من ") + formatMs(resumeMs));
            }
        }

        // Details load first so the meta line exists before enrichment; showSimilar needs no
        // network and works from the in-memory catalog alone.
        loadDetails();
        showSimilar();
    }

    /** Places the poster over its source card's bounds, then animates it back
     *  to (0,0, scale 1), so the "same" object visibly travels into the stage.
     *  Lower tiers just fade it in. */
    private void animatePosterFromBounds(ImageView poster, int fx, int fy, int fw, int fh) {
        // Rechecked here so the method also holds when called without the caller's own Motion.on
        // check.
        if (!Motion.on(this)) return;
        if (Motion.level(this) != Motion.Level.FULL) {
            poster.setAlpha(0f);
            poster.animate().alpha(1f).setDuration(240).setInterpolator(Motion.EASE_OUT).start();
            return;
        }
        // Wait for the first layout pass — getLocationOnScreen of an un-laid-out
        // view reports 0,0 and the travel would start from the wrong place.
        poster.post(() -> {
            // The posted block can run after the user has left, so a finishing or destroyed
            // activity skips the animation.
            if (isFinishing() || isDestroyed()) return;
            int tw = poster.getWidth(), th = poster.getHeight();
            // Zero sizes would make the scale factors zero or infinite, so the poster then stays
            // as laid out.
            if (tw <= 0 || th <= 0 || fw <= 0 || fh <= 0) return;
            int[] loc = new int[2];
            poster.getLocationOnScreen(loc);
            // Start offsets place the poster exactly over the source card.
            float dx = (fx + fw / 2f) - (loc[0] + tw / 2f);
            float dy = (fy + fh / 2f) - (loc[1] + th / 2f);
            // Scaling works around the view's pivot, by default its centre, so centring plus
            // scaling covers the card exactly.
            poster.setScaleX(fw / (float) tw);
            poster.setScaleY(fh / (float) th);
            poster.setTranslationX(dx);
            poster.setTranslationY(dy);
            poster.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                    .setDuration(320).setInterpolator(Motion.EASE_OUT).start();
        });
    }

    /** Stops the Play pulse when the screen is paused, restarts it on return. */
    @Override public void onPause() {
        super.onPause();
        // Cancelling here means a paused screen leaves no animator updating the button.
        stopPlayPulse();
    }
    @Override public void onResume() {
        super.onResume();
        // item is null when onCreate finished early, so the check avoids touching it; series never
        // pulse.
        if (item != null && !item.isSeries() && Motion.level(this) == Motion.Level.FULL) {
            View play = findViewById(R.id.play);
            if (play != null) startPlayPulse(play);
        }
    }

    /** Play's idle pulse: a slow scale breath. */
    private void startPlayPulse(View play) {
        // Cancels any running pulse first, so onCreate followed by onResume never leaves two
        // animators on the same button.
        stopPlayPulse();
        playPulse = ValueAnimator.ofFloat(1f, 1.035f);
        playPulse.setDuration(900);
        playPulse.setRepeatMode(ValueAnimator.REVERSE);
        // Bounded: six breaths, then it ends.
        playPulse.setRepeatCount(5);
        playPulse.addUpdateListener(a -> {
            float s = (float) a.getAnimatedValue();
            play.setScaleX(s);
            play.setScaleY(s);
        });
        playPulse.start();
    }
    private void stopPlayPulse() {
        if (playPulse != null) { playPulse.cancel(); playPulse = null; }
    }

    /** Loads the provider's details into the plot, meta, credit and artwork views,
     *  then starts the online enrichment. */
    private void loadDetails() {
        TextView plot = findViewById(R.id.plot);
        TextView meta = findViewById(R.id.meta);
        TextView genre = findViewById(R.id.genre);
        TextView cast = findViewById(R.id.cast);
        TextView director = findViewById(R.id.director);
        for (TextView credit : new TextView[] {cast, director}) {
            // Credit names follow the UI language's direction, LTR in English and RTL otherwise,
            // rather than the direction of the names themselves.
            credit.setTextDirection(I18n.en() ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        }
        // Non-Xtream accounts have no provider details call, so the extras' description is shown
        // and enrichment gets an empty object, which makes every field count as missing.
        if (!isXtream) {
            findViewById(R.id.details_loader).setVisibility(View.GONE);
            plot.setText(item.description.isBlank() ? I18n.t("تعذر تحميل التفاصيل") : item.description);
            enrich(new JSONObject());
            return;
        }
        client.details(item.isSeries(), item.id, new XtreamClient.Callback<JSONObject>() {
            @Override public void onError(String message) {
                // The loader hides and enrichment still runs, so a failed provider call can still
                // be filled from the online lookup.
                findViewById(R.id.details_loader).setVisibility(View.GONE);
                if (!isFinishing()) {
                    plot.setText(item.description.isBlank() ? I18n.t("تعذر تحميل التفاصيل") : item.description);
                }
                enrich(new JSONObject());
            }

            @Override public void onSuccess(JSONObject info) {
                if (isFinishing()) return;
                // Enrichment starts before the views are filled, but applyMeta only replaces a
                // plot that still shows a placeholder, so provider text is kept.
                enrich(info);
                findViewById(R.id.details_loader).setVisibility(View.GONE);
                plot.setGravity(Gravity.START);
                // unent turns entity-escaped provider text such as &quot; back into characters; a
                // blank plot falls back to the extras' description, then to a placeholder.
                String text = unent(info.optString("plot"));
                if (text.isBlank()) {
                    text = item.description.isBlank() ? I18n.t("لا توجد قصة متاحة") : item.description;
                }
                plot.setText(text);

                StringBuilder sb = new StringBuilder();
                String released = info.optString("releasedate");
                // Only the first four characters of the release date are kept as the year, so
                // "2019-05-01" becomes "2019"; shorter values are dropped.
                if (released.length() >= 4) sb.append(released, 0, 4);
                String duration = Durations.pretty(info.optString("duration"));
                if (!duration.isEmpty()) {
                    // The separator goes only between parts, so the line never starts with a
                    // bullet; year 2019 and rating 7.46 give "2019  •  ★ 7.5".
                    sb.append(sb.length() > 0 ? "  •  " : "");
                    sb.append(duration);
                }
                double rating = ContentAdapter.rating(info.optString("rating"));
                if (rating > 0) {
                    sb.append(sb.length() > 0 ? "  •  " : "");
                    sb.append("★ ");
                    // Locale.ROOT keeps the decimal point a period whatever the device locale.
                    sb.append(String.format(Locale.ROOT, "%.1f", rating));
                }
                meta.setText(sb);
                genre.setText(I18n.list(info.optString("genre")));
                // Chips are built from the text just set, so this call must come after meta and
                // genre.
                renderMetaChips();

                String castText = unent(info.optString("cast"));
                if (!castText.isBlank()) {
                    cast.setVisibility(View.VISIBLE);
                    cast.setText(I18n.t("الممثلون: ") + I18n.list(castText));
                }
                String directorText = unent(info.optString("director"));
                if (!directorText.isBlank()) {
                    director.setVisibility(View.VISIBLE);
                    director.setText(I18n.t("الإخراج: ") + I18n.list(directorText));
                }

                // The backdrop prefers the provider's backdrop, else its image.
                String image = info.optString("image");
                String backdropUrl = info.optString("backdrop");
                if (!backdropUrl.isBlank()) {
                    com.bumptech.glide.Glide.with(DetailsActivity.this).load(backdropUrl)
                            .into((ImageView) findViewById(R.id.backdrop));
                } else if (!image.isBlank()) {
                    com.bumptech.glide.Glide.with(DetailsActivity.this).load(image)
                            .into((ImageView) findViewById(R.id.backdrop));
                }
                // The poster only takes the image when the entry had none.
                if (!image.isBlank() && item.imageUrl.isBlank()) {
                    com.bumptech.glide.Glide.with(DetailsActivity.this).load(image)
                            .into((ImageView) findViewById(R.id.poster));
                }
            }
        });
    }

    /** Fills gaps in the details from an online metadata result. Runs on the
     *  main thread; fields the provider already supplied stay untouched. */
    private void applyMeta(JSONObject info, JSONObject m) {
        // A null result, one not flagged found, or a closed screen leaves every view as it is.
        if (m == null || !m.optBoolean("found") || isFinishing() || isDestroyed()) return;

        TextView plot = findViewById(R.id.plot);
        String cur = plot.getText().toString().trim();
        // The plot is replaced only while it still shows one of the placeholder strings, compared
        // after translation through I18n.t.
        if (cur.isEmpty() || cur.equals(I18n.t("لا توجد قصة متاحة"))
                || cur.equals(I18n.t("تعذر تحميل التفاصيل")) || cur.equals(I18n.t("جاري التحميل…"))) {
            String tmdbPlot = unent(m.optString("plot"));
            if (!tmdbPlot.isBlank()) { plot.setGravity(Gravity.START); plot.setText(tmdbPlot); }
        }

        TextView genre = findViewById(R.id.genre);
        // info holds the provider's fields, or is empty when there were none, so each online value
        // is used only where the provider field is blank.
        if (info.optString("genre").isBlank() && !m.optString("genre").isBlank())
            genre.setText(I18n.list(m.optString("genre")));

        TextView cast = findViewById(R.id.cast);
        if (info.optString("cast").isBlank() && !m.optString("cast").isBlank()) {
            cast.setVisibility(View.VISIBLE);
            cast.setText(I18n.t("الممثلون: ") + I18n.list(unent(m.optString("cast"))));
        }
        TextView director = findViewById(R.id.director);
        if (info.optString("director").isBlank() && !m.optString("director").isBlank()) {
            director.setVisibility(View.VISIBLE);
            director.setText(I18n.t("الإخراج: ") + I18n.list(unent(m.optString("director"))));
        }

        java.util.ArrayList<String> extra = new java.util.ArrayList<>();
        // The year is added only when the provider's release date was too short to yield one.
        if (info.optString("releasedate").length() < 4 && !m.optString("year").isBlank())
            extra.add(m.optString("year"));
        String runtime = m.optString("runtime");
        // Reformat an "N min" runtime with Durations.pretty.
        if (Durations.pretty(info.optString("duration")).isEmpty() && !runtime.isBlank()) {
            // For example, "128 min" matches with group "128"; that number goes through
            // Durations.pretty and the text before and after the match is kept. A runtime without
            // the pattern is added unchanged.
            java.util.regex.Matcher mm = java.util.regex.Pattern.compile("(\\d+)\\s*min")
                    .matcher(runtime);
            if (mm.find()) runtime = runtime.substring(0, mm.start()) + Durations.pretty(mm.group(1))
                    + runtime.substring(mm.end());
            extra.add(runtime);
        }
        // A missing or unparsable rating leaves ir at 0, which skips the rating part.
        double ir = 0; try { ir = Double.parseDouble(m.optString("rating")); } catch (Exception ignored) {}
        if (ContentAdapter.rating(info.optString("rating")) <= 0 && ir > 0)
            extra.add("★ " + String.format(java.util.Locale.ROOT, "%.1f", ir) + " IMDb");
        if (!extra.isEmpty()) {
            TextView meta = findViewById(R.id.meta);
            // New parts are appended to whatever meta already shows, joined with the same bullet
            // separator that renderMetaChips splits on.
            StringBuilder sb = new StringBuilder(meta.getText());
            for (String e : extra) sb.append(sb.length() > 0 ? "  •  " : "").append(e);
            meta.setText(sb);
        }
        // Rebuild the chips from the freshly-filled meta + genre.
        renderMetaChips();

        // Only fills a missing backdrop.
        if (!m.optString("backdrop").isBlank() && info.optString("backdrop").isBlank())
            com.bumptech.glide.Glide.with(this).load(m.optString("backdrop"))
                    .into((ImageView) findViewById(R.id.backdrop));

        // Only when the entry had no image URL — a provider-supplied image is never overwritten.
        if (!m.optString("poster").isBlank() && item.imageUrl.isBlank())
            com.bumptech.glide.Glide.with(this).load(m.optString("poster"))
                    .into((ImageView) findViewById(R.id.poster));

        TextView src = findViewById(R.id.meta_source);
        src.setVisibility(View.VISIBLE);
        // Falls back to a generic label when the result names no source.
        src.setText(I18n.t("معلومات إضافية من ") + (m.optString("source").isBlank()
                ? I18n.t("الإنترنت") : m.optString("source")));

        // Trailer: a YouTube key → a button that opens it in the user's YouTube
        // app/browser. Shown only when a trailer exists.
        String trailer = m.optString("trailer");
        // The key is appended to a watch URL in openTrailer; visibility alone decides whether the
        // button can be reached.
        Button tb = findViewById(R.id.trailer);
        tb.setVisibility(trailer.isBlank() ? View.GONE : View.VISIBLE);
        tb.setOnClickListener(v -> openTrailer(trailer, v));
    }

    /** Looks up extra metadata for this entry in the background. */
    private void enrich(JSONObject info) {
        // Kind and name are copied to locals before the hand-off, so the worker does not read item
        // itself.
        String kind = item.isSeries() ? "series" : "movie";
        String name = item.name;
        // Net.EXECUTOR keeps the blocking lookup off the main thread.
        Net.EXECUTOR.execute(() -> loadMetaAsync(kind, name, info));
    }

    /** Main-thread apply of a metadata result. */
    private void applyMetaFrom(JSONObject info, JSONObject m) {
        applyMeta(info, m);
    }

    /** Worker: the blocking lookup, applied back on main. */
    private void loadMetaAsync(String kind, String name, JSONObject info) {
        JSONObject m;
        try {
            // Any exception ends the worker without posting anything, so the screen keeps what the
            // provider supplied.
            m = Sync.meta(getApplicationContext(), kind, name);
        } catch (Exception ignored) { return; }
        // Views may only be touched on the main thread, so the result is posted there, and
        // applyMeta then checks that the screen is still open.
        Net.MAIN.post(() -> applyMetaFrom(info, m));
    }

    private void closeScreen(View v) {
        finish();
    }

    /** Repaints the favorite toggle from the current membership. */
    private void refreshFavorite() {
        boolean on = favorites.contains(item);
        // The tint is the only visual cue for membership, and the content description gives the
        // matching action for TalkBack.
        favoriteButton.setColorFilter(on ? ThemeColors.ACCENT_FG : ThemeColors.MUTED);
        favoriteButton.setContentDescription(I18n.t(on ? "إزالة من المفضلة" : "إضافة إلى المفضلة"));
    }

    /** Flip the favorite and repaint the toggle from the new membership state. */
    private void onFavoriteClicked(View v) {
        // The store flips membership, and the button is repainted from contains rather than from
        // the toggle's return value.
        favorites.toggle(item);
        refreshFavorite();
        Motion.haptic(v); // tactile tick on the interaction that earned it
        if (Motion.on(this)) { // the toggle "pops"
            // Cancelling and resetting the scale makes each rapid tap start from 1 instead of
            // compounding.
            v.animate().cancel();
            v.setScaleX(1f); v.setScaleY(1f);
            // Grows to 1.28 in 110 ms, then resetPressScale eases back to 1 in 140 ms.
            v.animate().scaleX(1.28f).scaleY(1.28f).setDuration(110)
                    .withEndAction(() -> resetPressScale(v))
                    .start();
        }
    }

    /** Primary handoff for Series (episode browser) and Movies (player). */
    private void onPlayClicked(View v) { play(); }

    private void play() {
        // Series open the episode browser with only id, name and image; no stream URL is needed
        // yet.
        if (item.isSeries()) {
            Intent intent = new Intent(this, SeriesActivity.class);
            intent.putExtra("series_id", item.id).putExtra("name", item.name).putExtra("imageUrl", item.imageUrl);
            startActivity(intent);
            return;
        }
        if (isXtream) {
            Intent intent = new Intent(this, PlayerActivity.class);
            // The Xtream client builds the URL straight from the entry, so the player starts at
            // once.
            intent.putExtra("url", client.streamUrl(item)).putExtra("name", item.name)
                    .putExtra("content_key", item.key()).putExtra("is_live", false).putExtra("stream_id", item.id)
                    .putExtra("extension", item.extension).putExtra("type", item.type)
                    .putExtra("imageUrl", item.imageUrl).putExtra("description", item.description);
            startActivity(intent);
        } else {
            // Other sources resolve the URL asynchronously; a finishing screen drops the result,
            // and an error shows its message in a long toast.
            source.streamUrl(item, new AccountSource.Callback<String>() {
                @Override public void onError(String message) {
                    if (!isFinishing()) Toast.makeText(DetailsActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override public void onSuccess(String url) {
                    if (isFinishing()) return;
                    Intent intent = new Intent(DetailsActivity.this, PlayerActivity.class);
                    // The extras are the same as in the Xtream branch; only the URL's origin
                    // differs.
                    intent.putExtra("url", url).putExtra("name", item.name)
                            .putExtra("content_key", item.key())
                            .putExtra("is_live", false)
                            .putExtra("stream_id", item.id)
                            .putExtra("extension", item.extension)
                            .putExtra("type", item.type)
                            .putExtra("imageUrl", item.imageUrl)
                            .putExtra("description", item.description);
                    startActivity(intent);
                }
            });
        }
    }

    /** Hands the stream to an installed external player. */
    private void onExternalPlayClicked(View v) {
        if (isXtream) {
            ExternalPlayer.open(this, client.streamUrl(item), item.name);
            return;
        }
        // Mirrors play: the callback is ignored once the screen is finishing, and errors become a
        // long toast.
        source.streamUrl(item, new AccountSource.Callback<String>() {
            @Override public void onSuccess(String url) {
                if (!isFinishing()) ExternalPlayer.open(DetailsActivity.this, url, item.name);
            }
            @Override public void onError(String message) {
                if (!isFinishing()) Toast.makeText(DetailsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Plot toggle: 3 lines (ellipsized) or the full text. */
    private static void toggleMaxLines(TextView v, View x) {
        // Three lines is the collapsed state and any other value counts as expanded. The first tap
        // goes from 3 to MAX_VALUE with no ellipsis, and the next back to 3 with an end ellipsis.
        boolean collapsed = v.getMaxLines() == 3;
        v.setMaxLines(collapsed ? Integer.MAX_VALUE : 3);
        v.setEllipsize(collapsed ? null : TextUtils.TruncateAt.END);
    }

    /** Up to 20 items from the same section sharing the provider's category id. */
    private void showSimilar() {
        // The local list shadows the source field; it is the in-memory catalog for the entry's
        // section and is skipped when null.
        List<Models.MediaEntry> source = HomeShelves.CATALOG.get(item.isSeries() ? Models.Section.SERIES
                : Models.Section.MOVIES);
        String category = getIntent().getStringExtra("category_id");
        // Without a category id there is nothing to match on, so the row stays hidden.
        if (source == null || category == null || category.isEmpty()) return;
        List<Models.MediaEntry> hits = new ArrayList<>();
        // Candidates pass through Kids.filter, HomeShelves.newest and HomeShelves.uniq first, so
        // the first 20 matches follow that ordering.
        for (Models.MediaEntry e : HomeShelves.uniq(HomeShelves.newest(Kids.filter(this, source)))) {
            if (!category.equals(e.categoryId)) continue;
            // The current entry is skipped by equal id or by equal name.
            if (e.id == item.id || e.name.equals(item.name)) continue;
            hits.add(e);
            if (hits.size() == 20) break;
        }
        if (hits.isEmpty()) return;
        findViewById(R.id.similar_title).setVisibility(View.VISIBLE);
        RecyclerView rv = findViewById(R.id.similar);
        rv.setVisibility(View.VISIBLE);
        rv.setLayoutManager(new RowLayoutManager(this));
        ContentAdapter a = new ContentAdapter(this, entry -> openSimilarEntry(entry),
                favorites, new Runnable() { public void run() { noopSimilar(); } });
        // Cards get a fixed 140 dp width, which is 280 px at density 2.0.
        a.setFixedWidth((int) (140 * getResources().getDisplayMetrics().density));
        a.setItems(hits);
        rv.setAdapter(a);
    }

    private void openSimilarEntry(Models.MediaEntry entry) {
        // Opens another details screen without bounds, so it uses the flip or enter fallback.
        startActivity(intentFor(this, entry));
    }

    private static void noopSimilar() {}

    private static void resetPressScale(View v) {
        v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
    }

    private static void noopRunnable() {}

    /** Opens the YouTube trailer in the user's own app/browser. */
    private void openTrailer(String key, View row) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://www.youtube.com/watch?v=" + key)));
        } catch (Exception e) {
            // Shown when starting the view intent throws, for example when no installed app
            // handles it.
            Toast.makeText(this, I18n.t("لا يوجد تطبيق لفتح الإعلان"), Toast.LENGTH_SHORT).show();
        }
    }

    /** Milliseconds → "1:23:45" / "23:45" for the resume hint. */
    private static String formatMs(long ms) {
        // For example, 83,000 ms gives s 83, h 0, m 1, sec 23, so "01:23"; hours appear only from
        // 3,600 s up.
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                     : String.format(java.util.Locale.ROOT, "%02d:%02d", m, sec);
    }

    /** Render the meta line (year/runtime/rating) and the comma-separated genre
     *  as chips. Re-run after enrichment so newly filled values become chips too.
     *  The text views still hold the raw strings. */
    private void renderMetaChips() {
        LinearLayout row = findViewById(R.id.meta_chips);
        // A layout without the chip row gets no chips, while the text views still hold the values.
        if (row == null) return;
        // Clearing first means the second call after enrichment replaces the chips instead of
        // duplicating them.
        row.removeAllViews();
        // From the meta line: each " • " separated item becomes a chip on its own.
        String metaRaw = ((TextView) findViewById(R.id.meta)).getText().toString();
        // The split swallows the spaces around each bullet, so "2019  •  ★ 7.5" gives "2019" and
        // "★ 7.5"; an empty meta yields one empty part, which addChip drops.
        for (String part : metaRaw.split("\\s*•\\s*")) addChip(row, part.trim());
        // And the genre — comma-separated, possibly Arabic "،".
        String genreRaw = ((TextView) findViewById(R.id.genre)).getText().toString();
        for (String part : genreRaw.split("[,،]")) addChip(row, part.trim());
    }

    private void addChip(LinearLayout row, String label) {
        // Blank labels get no chip.
        boolean allWhitespace = true;
        // Walks by code point so characters outside the basic plane are tested whole; an empty
        // label counts as all whitespace and gets no chip.
        for (int i = 0, n = label.length(); i < n; ) {
            int cp = label.codePointAt(i);
            if (!Character.isWhitespace(cp)) { allWhitespace = false; break; }
            i += Character.charCount(cp);
        }
        if (allWhitespace) return;
        TextView chip = new TextView(this);
        float dp = getResources().getDisplayMetrics().density;
        chip.setText(label);
        // Spell each chip out on its own for TalkBack.
        chip.setContentDescription(label);
        chip.setTextColor(ThemeColors.FG);
        chip.setTextSize(13);
        // 14 by 6 dp padding inside a 32 dp tall chip, with an 8 dp end margin, so the spacing
        // follows the layout direction.
        int ph = (int) (14 * dp), pv = (int) (6 * dp);
        chip.setPadding(ph, pv, ph, pv);
        chip.setBackgroundResource(R.drawable.s6_chip_bg);
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (32 * dp));
        lp.setMarginEnd((int) (8 * dp));
        chip.setLayoutParams(lp);
        row.addView(chip);
    }

    /** Decodes the common XML entities (&apos; etc.). */
    public static String unent(String s) {
        // Null, and any string without an ampersand, comes back unchanged.
        if (s == null || s.indexOf('&') < 0) return s;
        // &amp; is replaced last so an escaped entity stays literal: "&amp;lt;" becomes "&lt;",
        // not "<".
        return s.replace("&apos;", "'").replace("&#39;", "'").replace("&quot;", "\"")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Build an Intent for this screen carrying the MediaEntry fields as extras.
     */
    public static android.content.Intent intentFor(Context ctx, Models.MediaEntry m) {
        android.content.Intent i = new android.content.Intent(ctx, DetailsActivity.class);
        // The keys match what onCreate reads; category_id feeds showSimilar and added_at becomes
        // item.addedAt.
        return i.putExtra("id", m.id)
                .putExtra("name", m.name)
                .putExtra("extension", m.extension)
                .putExtra("type", m.type)
                .putExtra("rating", m.rating)
                .putExtra("description", m.description)
                .putExtra("imageUrl", m.imageUrl)
                // the provider's category id, so Similar can match
                .putExtra("category_id", m.categoryId)
                .putExtra("added_at", m.addedAt);
    }

    /** Stamp the source poster's on-screen bounds onto the open intent so
     *  DetailsActivity can animate the poster from the card. */
    public static android.content.Intent withBounds(android.content.Intent i, View v) {
        int[] loc = new int[2];
        // Screen coordinates, because animatePosterFromBounds compares them with the poster's own
        // getLocationOnScreen.
        v.getLocationOnScreen(loc);
        // A view not yet measured gives width and height 0, and animatePosterFromBounds then
        // leaves the poster unanimated.
        return i.putExtra("hk_from_x", loc[0]).putExtra("hk_from_y", loc[1])
                .putExtra("hk_from_w", v.getWidth()).putExtra("hk_from_h", v.getHeight());
    }
}
