/*
 * Draws a three-hour programme guide for one category's channels. load trims the channel list and
 * starts a background guide fetch. When a response arrives that is still current, it stores the
 * map and calls render. render rebuilds the time ruler, the channel column and one row of
 * absolutely placed blocks per channel. The blocks list mirrors those rows and is shared by focus,
 * search, reminder and D-pad code, so it is rebuilt whenever the views are. Clicking a block
 * either plays its channel or, for a programme that has not started, opens a reminder dialog.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.ContextCompat;

/**
 * Schedule grid. EPG blocks are laid out on an absolutely-positioned
 * timeline; a fixed channel column stays put and one shared scroll offset keeps
 * the ruler and every row moving together. The now-line spans the full height.
 *
 * Under a right-to-left layout the initial scroll is measured from the right
 * edge and D-pad left/right is swapped so "towards later programmes" follows
 * the reading direction.
 */
final class GuideView {

    /**
     * Callback that starts playback; it receives the chosen channel, the whole trimmed channel
     * list as siblings and the current category id.
     */
    public interface Play { void run(Models.MediaEntry e, List<Models.MediaEntry> siblings, String categoryId); }

    /**
     * Scale in dp per minute; with HOURS = 3 the timeline is 180 × 6 = 1080 dp wide.
     */
    private static final int DP_PER_MIN = 6;
    private static final int HOURS = 3;
    private static final int ROW_DP = 64;

    private final Activity activity;
    private final View root;
    private final Play play;
    private final float density;
    /**
     * Shared by ruler ticks, block times and the reminder dialog; Locale.US keeps the 24-hour
     * times in ASCII digits whatever the device locale.
     */
    private final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);

    private final LinearLayout channelsCol, rows;
    private final FrameLayout ruler;
    private final View nowLine, loading, none;
    private final TextView empty, date;
    private final HorizontalScrollView hscroll, rulerScroll;

    private long start; // window start epoch seconds
    /**
     * Replaced as a whole by load rather than edited in place; render builds one row per entry and
     * playback passes it on as siblings.
     */
    private List<Models.MediaEntry> channels = new ArrayList<>();
    /**
     * Maps channel id to its programmes; it starts empty, so a render before any response draws a
     * "no data" block in every row.
     */
    private Map<Integer, List<Models.EpgEntry>> epg = java.util.Collections.emptyMap();
    /**
     * One list per rendered row, in channel order, holding that row's blocks from earliest to
     * latest. Each block also carries its clipped [start, end) seconds as a long[] under the
     * R.id.g_grid tag. Row indices must stay aligned with channels for the D-pad and focus-restore
     * code.
     */
    private final List<List<View>> blocks = new ArrayList<>();
    private String categoryId = "";

    /**
     * Posted by Sync after the synced team favourites changed: arms the automatic match reminders
     * for the new set.
     */
    static final Runnable TEAMS_CHANGED = Teams::tick;

    /** Caps the number of channels shown for one category. */
    private static final int MAX_CHANNELS = 150;

    /** Invalidates older background EPG responses after a category or retry change. */
    private int generation;

    /**
     * Looks up the views, links the ruler to the grid's scroll and wires the window buttons; the
     * first window starts at the current half hour.
     */
    public GuideView(Activity act, View rootView, Play play) {
        this.activity = act;
        this.root = rootView;
        this.play = play;
        this.density = act.getResources().getDisplayMetrics().density;

        channelsCol = rootView.findViewById(R.id.g_channels);
        rows = rootView.findViewById(R.id.g_rows);
        ruler = rootView.findViewById(R.id.g_ruler);
        nowLine = rootView.findViewById(R.id.g_now_line);
        loading = rootView.findViewById(R.id.g_loading);
        empty = rootView.findViewById(R.id.g_empty);
        none = rootView.findViewById(R.id.g_none);
        date = rootView.findViewById(R.id.g_date);
        hscroll = rootView.findViewById(R.id.g_hscroll);
        rulerScroll = rootView.findViewById(R.id.g_ruler_scroll);

        // Only the grid drives the ruler; scrolling the ruler on its own does not move the rows.
        hscroll.setOnScrollChangeListener(
                (v, sx, sy, ox, oy) -> rulerScroll.scrollTo(sx, 0));

        // Prev and next shift by two hours, one less than the window width, so one hour of the old
        // view stays visible.
        rootView.findViewById(R.id.g_prev).setOnClickListener(v -> { start -= 2 * 3600L; render(); });
        I18n.mirror(act, R.id.g_prev, R.id.g_next);
        rootView.findViewById(R.id.g_next).setOnClickListener(v -> { start += 2 * 3600L; render(); });
        // The now button realigns the window before rendering, then focuses the running programme
        // in the first row.
        rootView.findViewById(R.id.g_now).setOnClickListener(v -> { resetNow(); render(); focusNow(); });
        resetNow();
    }

    private void resetNow() {
        long now = System.currentTimeMillis() / 1000L;
        // Example: if now % 1800 is 700, start moves back 700 seconds to the previous multiple of
        // 1800 epoch seconds.
        start = now - (now % 1800L); // align to the half hour
    }

    // ---- layout geometry ----

    private int px(long seconds) {
        // Example at density 2: 1800 s is 30 min, and 30 × 6 × 2 gives 360 px.
        return Math.round(seconds / 60f * DP_PER_MIN * density);
    }

    private int width() {
        // 10800 s is 180 min, giving 1080 dp or 2160 px at density 2.
        return px(HOURS * 3600L);
    }

    private boolean rtl() {
        return root.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Turns a timeline offset into a horizontal scroll offset in layout
     * coordinates. In RTL the content starts at the right edge, so the distance
     * is measured from there; HorizontalScrollView clamps overshoot itself.
     */
    private void scrollToOffset(int toX) {
        int contentW = width();
        int viewport = hscroll.getWidth();
        int target = Math.max(0, toX);
        // Example in RTL: content 2160, viewport 1000 and offset 300 give 2160 − 1000 − 300 = 860;
        // negative results clamp to 0.
        if (rtl()) target = Math.max(0, contentW - viewport - target);
        hscroll.scrollTo(target, 0);
        rulerScroll.scrollTo(target, 0);
    }

    /**
     * Unlike load and showEmpty this leaves generation alone, so a fetch already running may still
     * paint its result.
     */
    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        none.setVisibility(View.GONE);
        clear();
    }

    /**
     * Fetches this category's EPG in the background and paints the grid once
     * the response lands.
     */
    public void load(String categoryId, List<Models.MediaEntry> channelList) {
        this.categoryId = categoryId;
        // The callback compares this token with generation; any later load or showEmpty increments
        // it, so the older response is dropped.
        int token = ++generation;
        // Copies at most the first 150 entries, e.g. 400 channels give 150 rows; later changes to
        // the caller's list do not reach the grid.
        channels = new ArrayList<>(channelList.subList(0, Math.min(MAX_CHANNELS, channelList.size())));
        if (channels.isEmpty()) { showEmpty(I18n.t("لا توجد قنوات")); return; }

        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        none.setVisibility(View.GONE);
        // Credentials are read afresh on every load, so account changes apply from the next fetch.
        SessionStore store = new SessionStore(activity);
        EpgFeed.fetch(activity, new XtreamClient(store.server(), store.username(), store.password()),
                channels, map -> {
                    // Also ignores responses that land while the activity is finishing, so views
                    // of a closing screen are not touched.
                    if (token != generation || activity.isFinishing()) return; // stale result
                    loading.setVisibility(View.GONE);
                    epg = map;
                    // No guide at all → say so, plainly, instead of a grid of
                    // empty bars.
                    boolean hasAny = false;
                    // A channel whose list is null or empty counts as having no guide; one
                    // non-empty list is enough to draw the grid.
                    for (List<Models.EpgEntry> e : map.values())
                        if (e != null && !e.isEmpty()) { hasAny = true; break; }
                    if (hasAny) {
                        render();
                        focusNow();
                    } else showNone();
                });
    }

    /**
     * Empty state for when no channel has guide data; offers attaching an
     * XMLTV guide link.
     */
    private void showNone() {
        // Removes the old grid so only the message and link remain.
        clear();
        boolean hasCustom = !new SessionStore(activity).epgUrl().isEmpty();
        ((TextView) root.findViewById(R.id.g_none_text)).setText(I18n.t(hasCustom
                ? "رابط الدليل المضاف لا يحتوي على هذه القنوات."
                : "مزوّدك لا يرسل دليل برامج لهذه القنوات. إذا كان لديك رابط دليل (XMLTV) من مزوّدك فأضفه من إعدادات الحساب."));
        none.setVisibility(View.VISIBLE);
        View link = root.findViewById(R.id.g_none_link);
        // After a link is saved the same category and channels are loaded again, under a fresh
        // generation.
        link.setOnClickListener(v -> linkDialog(activity, () -> {
            // A reload is skipped only when both the category id and the channel list are empty.
            if (!categoryId.isEmpty() || !channels.isEmpty())
                load(categoryId, channels);
        }));
        link.requestFocus();
    }

    /**
     * Dialog for attaching an XMLTV guide link; an empty field falls back to
     * the provider's own guide.
     */
    public static void linkDialog(Activity act, Runnable onSaved) {
        // Static so it can be opened without a grid; onSaved may be null.
        SessionStore s = new SessionStore(act);
        EditText field = new EditText(act);
        field.setSingleLine(true);
        field.setHint("https://…/epg.xml");
        field.setText(s.epgUrl());
        // Forces left-to-right text so a URL stays readable inside an RTL dialog.
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);

        TextView note = new TextView(act);
        note.setText(I18n.t("يُعرض الدليل من مزوّدك تلقائياً. إذا أعطاك مزوّدك رابط دليل برامج منفصلاً (XMLTV) فأضفه هنا. اتركه فارغاً لاستخدام دليل المزوّد."));
        note.setTextColor(ThemeColors.MUTED);
        note.setTextSize(14f);
        note.setLineSpacing(0, 1.3f);

        int p = (int) (act.getResources().getDisplayMetrics().density * 20);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(p, p / 2, p, 0);
        box.addView(note);
        box.addView(field);

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(act, R.style.FilterDialog)
                .setTitle(I18n.t("دليل البرامج (XMLTV)"))
                .setView(box)
                .setPositiveButton(I18n.t("حفظ"), null) // wired after show → no auto-dismiss on error
                .setNegativeButton(I18n.t("إلغاء"), null)
                .create();
        // getButton only returns the button once the dialog is shown, hence wiring the click in
        // the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> saveEpgLink(field, act, s, dialog, onSaved)));
        dialog.show();
    }

    private static void saveEpgLink(EditText field, Activity act, SessionStore s,
                                    android.app.AlertDialog dialog, Runnable onSaved) {
        // An empty field is accepted and stored, which reverts to the provider's guide.
        String url = field.getText().toString().trim();
        if (!url.isEmpty() && !url.matches("(?i)^https?://.+")) {
            Toast.makeText(act, I18n.t("الرابط يجب أن يبدأ بـ http:// أو https://"), Toast.LENGTH_SHORT).show();
            return;
        }
        // When the store reports failure the dialog stays open with the text intact.
        if (!s.setEpgUrl(url)) {
            Toast.makeText(act, I18n.t("تعذر حفظ الرابط"), Toast.LENGTH_SHORT).show();
            return;
        }
        EpgFeed.clear(); // drop guide data cached from the old link
        dialog.dismiss();
        Toast.makeText(act, I18n.t(url.isEmpty() ? "سيُستخدم دليل مزوّدك" : "تم حفظ رابط الدليل"),
                Toast.LENGTH_SHORT).show();
        // Runs only after a successful save and dismiss; in this class it triggers a reload.
        if (onSaved != null) onSaved.run();
    }

    public void showEmpty(String msg) {
        generation++; // an empty category invalidates any guide still downloading
        loading.setVisibility(View.GONE);
        none.setVisibility(View.GONE);
        // Removes rows, ruler and blocks so no old block can keep focus or be found by search.
        clear();
        empty.setText(msg);
        empty.setVisibility(View.VISIBLE);
    }

    /**
     * Clears views and the blocks list but leaves the loading, empty and none panels to the
     * caller; only the now-line is hidden here.
     */
    private void clear() {
        channelsCol.removeAllViews();
        rows.removeAllViews();
        ruler.removeAllViews();
        blocks.clear();
        nowLine.setVisibility(View.GONE);
    }

    // ---- render ----

    public void render() {
        // Rebuilds everything from start, channels and epg; the old views and any focus on them
        // are discarded, so callers restore focus afterwards.
        clear();
        long winStart = this.start;
        long winEnd = winStart + HOURS * 3600L;
        long now = System.currentTimeMillis() / 1000L;
        int totalW = width();

        // Labels the day of the window start, formatted with an English (GB) or Arabic locale
        // depending on I18n.en().
        date.setText(new SimpleDateFormat("EEEE d MMMM",
                I18n.en() ? new Locale("en", "GB") : new Locale("ar"))
                .format(new Date(winStart * 1000L)));

        // Gives the ruler the same width as the rows so one scroll offset lines both up.
        ruler.setLayoutParams(new FrameLayout.LayoutParams(totalW, FrameLayout.LayoutParams.MATCH_PARENT));

        // Six ticks for three hours, at offsets 0, 1800, …, 9000 seconds; each label spans the
        // next 30 minutes.
        for (long t = winStart; t < winEnd; t += 1800L) {
            long off = t - winStart;
            TextView tick = text(hhmm.format(new Date(t * 1000L)), 12, ThemeColors.MUTED, false);
            tick.setGravity(android.view.Gravity.CENTER_VERTICAL);
            tick.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tick.setPaddingRelative((int) (4 * density), 0, 0, 0);
            ruler.addView(tick, placedParams(px(1800), FrameLayout.LayoutParams.MATCH_PARENT, px(off), 0));
            View rule = new View(activity);
            rule.setBackgroundColor(ThemeColors.LINE);
            ruler.addView(rule, placedParams((int) density, FrameLayout.LayoutParams.MATCH_PARENT, px(off), 0));
        }
        // The window end is exclusive, matching the block test below.
        final boolean nowVisible = now >= winStart && now < winEnd;
        if (nowVisible) {
            View t = new View(activity);
            t.setBackgroundColor(Brand.accentArgb(activity));
            ruler.addView(t, placedParams((int) (2 * density), FrameLayout.LayoutParams.MATCH_PARENT, px(now - winStart), 0));
        }

        // Example: 64 dp at density 2 is 128 px for both the channel cell and its row.
        int rowH = (int) (ROW_DP * density);
        for (int ri = 0; ri < channels.size(); ri++) {
            Models.MediaEntry ch = channels.get(ri);
            // sticky channel cell
            channelsCol.addView(channelCell(ch),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowH));

            FrameLayout row = new FrameLayout(activity);
            List<View> rowBlocks = new ArrayList<>();
            List<Models.EpgEntry> list = epg.get(ch.id);
            List<Models.EpgEntry> shown = new ArrayList<>();
            // Keeps programmes that overlap the window: one running 13:45–14:15 shows in a
            // 14:00–17:00 window, while one ending exactly at 14:00 does not.
            if (list != null) for (Models.EpgEntry e : list)
                if (e.endEpochSeconds > winStart && e.startEpochSeconds < winEnd) shown.add(e);

            if (shown.isEmpty()) {
                // The placeholder has no programme, so clicking it plays the channel; its tag
                // spans the whole window so focus and D-pad code find it.
                View b = block(ch, null, I18n.t("لا توجد بيانات"), "", false, false, false);
                // Width loses 4 dp and height 6 dp, with a 3 dp top margin, leaving a 3 dp gap
                // above and below every block.
                row.addView(b, placedParams(totalW - (int) (4 * density), rowH - (int) (6 * density), 0, (int) (3 * density)));
                b.setTag(R.id.g_grid, new long[]{winStart, winEnd});
                rowBlocks.add(b);
            } else {
                for (Models.EpgEntry e : shown) {
                    // Clips to the window: a 13:45–14:15 programme is drawn from 14:00 with 15
                    // minutes of width.
                    long s = Math.max(e.startEpochSeconds, winStart);
                    long en = Math.min(e.endEpochSeconds, winEnd);
                    // Current and past use the unclipped times, so a programme that began before
                    // the window still counts as running.
                    boolean current = e.startEpochSeconds <= now && now < e.endEpochSeconds;
                    boolean past = e.endEpochSeconds <= now;
                    boolean reminded = Reminders.has(activity, ch.id, e.startEpochSeconds);
                    View b = block(ch, e, e.title, hhmm.format(new Date(e.startEpochSeconds * 1000L)), current, past, reminded);
                    // Very short programmes get a 24 dp minimum: a 2-minute slot is 12 − 4 = 8 dp
                    // and is raised to 24 dp so it stays focusable.
                    row.addView(b,
                            placedParams(Math.max((int) (24 * density), px(en - s) - (int) (4 * density)),
                                    rowH - (int) (6 * density), px(s - winStart), (int) (3 * density)));
                    // Stores the clipped bounds, which the D-pad and focusNow compare against.
                    b.setTag(R.id.g_grid, new long[]{s, en});
                    rowBlocks.add(b);
                }
            }
            // Added in the same order as rows, keeping row index r equal to channel index r.
            blocks.add(rowBlocks);
            rows.addView(row, new LinearLayout.LayoutParams(totalW, rowH));
        }

        if (nowVisible) {
            nowLine.setVisibility(View.VISIBLE);
            // Height is channel count × row height so the line crosses every row; bringToFront
            // draws it above its siblings.
            nowLine.setLayoutParams(placedParams((int) (2 * density),
                    channels.size() * rowH, px(now - winStart), 0));
            nowLine.bringToFront();
        }
        // Key listeners capture row and column indices, so they are rebuilt with each new set of
        // blocks.
        wireDpad();
        // Posted so the scroll view has its width; it places now 120 dp from the start edge, or
        // the window start when now is outside the window.
        hscroll.post(() -> scrollToOffset(nowVisible ? px(now - winStart) - (int) (120 * density) : 0));
    }

    private View channelCell(Models.MediaEntry ch) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int p = (int) (8 * density);
        cell.setPadding(p, 0, p, 0);

        FrameLayout logoBox = new FrameLayout(activity);
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setColor(ThemeColors.SURFACE2);
        logoBg.setCornerRadius(8 * density);
        logoBox.setBackground(logoBg);
        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int lp = (int) (5 * density);
        logo.setPadding(lp, lp, lp, lp);
        // Image loading uses the application context rather than the activity.
        Context appContext = activity.getApplicationContext();
        Glide.with(appContext)
                .load(ch.imageUrl)
                .placeholder(R.drawable.c6_skeleton)
                .error(R.drawable.ic_tv)
                .into(logo);
        logoBox.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        cell.addView(logoBox, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));

        TextView name = text(ch.name, 13, ThemeColors.FG, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        name.setPadding((int) (8 * density), 0, 0, 0);
        cell.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }

    /**
     * e is null for the placeholder block. The plain tag holds the title for search, while the
     * keyed g_grid tag holds the time bounds.
     */
    private View block(Models.MediaEntry ch, Models.EpgEntry e, String title, String time,
                       boolean current, boolean past, boolean reminded) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int p = (int) (8 * density);
        int pv = (int) (4 * density);
        b.setPadding(p, pv, p, pv);
        b.setFocusable(true);
        b.setClickable(true);
        b.setBackground(blockBg(current, past));

        TextView t = text(title, 13, past ? ThemeColors.MUTED : ThemeColors.FG, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // A bell marks programmes that have a reminder set.
        if (reminded) {
            android.graphics.drawable.Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_bell);
            if (icon != null) {
                // mutate gives this block its own drawable state, so tinting does not change other
                // uses of the same icon.
                icon = icon.mutate();
                icon.setTint(ContextCompat.getColor(activity, R.color.brand_star));
                int s = (int) (13 * density);
                // Bounds are required because setCompoundDrawables uses the drawable's bounds as
                // given.
                icon.setBounds(0, 0, s, s);
                t.setCompoundDrawables(icon, null, null, null);
                t.setCompoundDrawablePadding((int) (4 * density));
            }
        }
        b.addView(t);
        if (!time.isEmpty()) {
            TextView tm = text(time, 11, current ? ThemeColors.FG : ThemeColors.MUTED, false);
            tm.setSingleLine(true);
            tm.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            b.addView(tm);
        }
        // Gives accessibility services the title and start time together.
        b.setContentDescription(title + (time.isEmpty() ? "" : " " + time));
        b.setOnClickListener(v -> onBlock(ch, e));
        b.setTag(title); // searchable
        return b;
    }

    /**
     * Focused and pressed share a 2 dp accent stroke; the state list uses the first match, so the
     * catch-all empty state must come last. A running programme gets a 1 dp accent border, and
     * others get the line colour.
     */
    private Drawable blockBg(boolean current, boolean past) {
        int accent = Brand.accentArgb(activity);
        Brand.accentDarkArgb(activity);
        int base = current ? ThemeColors.ACCENT_SOFT : (past ? ThemeColors.BG2 : ThemeColors.SURFACE);
        android.graphics.drawable.StateListDrawable d = new android.graphics.drawable.StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(ThemeColors.SURFACE2, accent, 2));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(ThemeColors.SURFACE2, accent, 2));
        d.addState(new int[]{}, shape(base, current ? accent : ThemeColors.LINE, 1));
        return d;
    }

    /**
     * width is in dp and is converted with density, so 2 becomes 4 px at density 2.
     */
    private GradientDrawable shape(int fill, int stroke, int width) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(8 * density);
        g.setStroke((int) (width * density), stroke);
        return g;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    /**
     * The start margin follows layout direction, so in RTL offsets count from the right edge,
     * matching scrollToOffset.
     */
    private static FrameLayout.LayoutParams placedParams(int w, int h, int startMargin, int topMargin) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, android.view.Gravity.TOP | android.view.Gravity.START);
        p.setMarginStart(startMargin);
        p.topMargin = topMargin;
        return p;
    }

    // ---- interaction ----

    private void onBlock(Models.MediaEntry ch, Models.EpgEntry e) {
        // A programme still to start opens the reminder dialog; running, past or placeholder
        // blocks play the channel.
        long now = System.currentTimeMillis() / 1000L;
        if (e != null && e.startEpochSeconds > now) reminderDialog(ch, e);
        else play.run(ch, channels, categoryId);
    }

    /**
     * Offers to set or cancel a reminder for a programme that has not started
     * yet.
     */
    private void reminderDialog(Models.MediaEntry ch, Models.EpgEntry e) {
        // Decides whether the button reads as set or cancel; toggle below flips the stored state.
        boolean had = Reminders.has(activity, ch.id, e.startEpochSeconds);
        String when = hhmm.format(new Date(e.startEpochSeconds * 1000L));
        // Adds the description after a blank line only when it has non-whitespace text.
        String desc = e.description.isBlank() ? "" : "\n\n" + e.description;
        new android.app.AlertDialog.Builder(activity, R.style.FilterDialog)
                .setTitle(e.title)
                .setMessage(ch.name + " — " + when + desc)
                .setPositiveButton(I18n.t(had ? "إلغاء التذكير" : "ذكّرني"), (d, w) -> {
                    // toggle returns true when a reminder now exists, and only then is permission
                    // requested.
                    boolean set = Reminders.toggle(activity, ch, e);
                    if (set) Reminders.requestPermission(activity);
                    Toast.makeText(activity, I18n.t(set
                            ? "سيتم تذكيرك قبل البداية بدقيقة"
                            : "تم إلغاء التذكير"), Toast.LENGTH_SHORT).show();
                    // Keep the spot: rebuild the grid and hand focus back to
                    // the very block the reminder was set from.
                    View focused = activity.getCurrentFocus();
                    // Finds the focused block's row and column before render throws the views
                    // away; both stay −1 when focus is elsewhere.
                    int keepRow = -1, keepCol = -1;
                    for (int r = 0; r < blocks.size(); r++) {
                        int c = blocks.get(r).indexOf(focused);
                        if (c >= 0) { keepRow = r; keepCol = c; }
                    }
                    // This post is queued after render's own posted scroll, so the saved offset
                    // wins over the jump to now.
                    int keepScroll = hscroll.getScrollX();
                    render();
                    final int row = keepRow, col = keepCol;
                    hscroll.post(() -> {
                        hscroll.scrollTo(keepScroll, 0);
                        rulerScroll.scrollTo(keepScroll, 0);
                        // Focus is restored only when the saved position still exists in the
                        // rebuilt blocks.
                        if (row >= 0 && row < blocks.size() && col < blocks.get(row).size())
                            blocks.get(row).get(col).requestFocus();
                    });
                })
                .setNegativeButton(I18n.t("إلغاء"), null)
                .show();
    }

    /**
     * Posted so it runs after the current render's views are attached. It picks the first-row
     * block whose bounds contain now, falling back to that row's first block.
     */
    public void focusNow() {
        root.post(() -> {
            // prefer the block containing "now" in the first row
            if (blocks.isEmpty() || blocks.get(0).isEmpty()) return;
            long now = System.currentTimeMillis() / 1000L;
            View target = blocks.get(0).get(0);
            for (View b : blocks.get(0)) {
                long[] g = (long[]) b.getTag(R.id.g_grid);
                if (g[0] <= now && now < g[1]) { target = b; break; }
            }
            target.requestFocus();
        });
    }

    /**
     * An empty query restores full opacity everywhere and moves no focus. Otherwise non-matching
     * blocks drop to 0.35 alpha and the first match in row-major order takes focus.
     */
    public void search(String q) {
        String s = Search.norm(q);
        View first = null;
        for (List<View> row : blocks) for (View b : row) {
            String t = b.getTag() instanceof String ? (String) b.getTag() : "";
            boolean on = s.isEmpty() || Search.matches(t, s);
            b.setAlpha(on ? 1f : 0.35f);
            if (!s.isEmpty() && on && first == null) first = b;
        }
        if (first != null) first.requestFocus();
    }

    /* ---- D-pad: up/down between rows, left/right walk the row ---- */

    private void wireDpad() {
        // Replaces the default focus search with time-aware movement: vertical moves pick the
        // block at a matching time, horizontal moves step along the row.
        for (int r = 0; r < blocks.size(); r++) {
            for (int c = 0; c < blocks.get(r).size(); c++) {
                final int row = r, col = c;
                View b = blocks.get(r).get(c);
                b.setOnKeyListener((v, code, e) -> {
                    if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP) {
                        int nr = row + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                        // At the first or last row the key is not consumed, so the default focus
                        // search can leave the grid.
                        if (nr < 0 || nr >= blocks.size()) return false;
                        long[] g = (long[]) v.getTag(R.id.g_grid);
                        // Clamps max(start, now) into the focused block: for a 15:00–16:00 block
                        // with now at 14:20 this gives 15:00. The target is the block containing
                        // that time, else the last one starting before it, else the first.
                        long at = Math.max(g[0], Math.min(g[1] - 1, Math.max(start, System.currentTimeMillis() / 1000L)));
                        View best = blocks.get(nr).get(0);
                        for (View nb : blocks.get(nr)) {
                            long[] ng = (long[]) nb.getTag(R.id.g_grid);
                            if (ng[0] <= at && at < ng[1]) { best = nb; break; }
                            if (ng[0] <= at) best = nb;
                        }
                        best.requestFocus();
                        return true;
                    }
                    // Under RTL later programmes lie to the left, so LEFT
                    // moves forward and RIGHT moves back.
                    boolean toLater = rtl()
                            ? e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                            : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;
                    // Reads the key code from the event, the same value as code.
                    boolean toEarlier = rtl()
                            ? e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                            : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT;
                    if (toLater) {
                        int nc = col + 1;
                        if (nc < blocks.get(row).size()) { blocks.get(row).get(nc).requestFocus(); return true; }
                        return true; // keep focus at the row's end
                    }
                    if (toEarlier) {
                        int nc = col - 1;
                        if (nc >= 0) { blocks.get(row).get(nc).requestFocus(); return true; }
                        return false; // at window start → default focus search
                    }
                    // Other keys, such as centre or enter, fall through to the click listener.
                    return false;
                });
            }
        }
    }
}
