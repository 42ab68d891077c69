/*
 * Shows up to four live channels at once. Each Slot owns a PlayerView and an ExoPlayer that is
 * built when first needed, and only the active slot's player has volume. Channels load once, from
 * the Xtream client or the account source; live favourites are merged in and kids mode filters the
 * result, and a picker dialog narrows that shared list by name and hands the chosen entry to a
 * slot's play. applyLayout rebuilds the grid from the four slot roots for the four-cell, two-cell,
 * big-plus-three and fullscreen arrangements, and taps, focus and keys all steer activeIndex
 * through setActive. onStop releases every player and onStart replays each slot's channel, so the
 * channel fields are what survives a stop.
 */
package com.personal.iptv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * شاشة المشاهدة المتعددة: حتى أربع قنوات حيّة معاً.
 *
 * تشغّل كل خلية مشغّلها الخاصّ، ولا يُسمع إلا صوت الخلية المختارة؛ البقية
 * تظلّ تعمل صامتة بحيث تتبدّل بلا إعادة تحميل.
 */
public final class MultiScreenActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Slots are indexed 0 to 3; the two-cell layout only ever shows slots 0 and 1.
     */
    private static final int SLOT_COUNT = 4;

    /**
     * Buffer limits handed to each slot's DefaultLoadControl in ensurePlayer: at least 5 s, at
     * most 20 s, 1 s before playback starts and 1.5 s after a rebuffer. Every slot gets its own
     * copy, so four playing slots may each buffer up to 20 s.
     */
    private static final int MIN_BUFFER_MS = 5000;
    private static final int MAX_BUFFER_MS = 20000;
    private static final int PLAYBACK_BUFFER_MS = 1000;
    private static final int REBUFFER_MS = 1500;

    /** التخطيط الأول: شبكة رباعية متساوية. */
    private static final int LAYOUT_FOUR = 0;
    /** التخطيط الثاني: قناتان جنباً إلى جنب بنصف الشاشة لكل منهما. */
    private static final int LAYOUT_TWO = 1;
    /**
     * التخطيط الثالث: القناة النشطة كبيرة بـ70% من العرض، والثلاث الأخرى
     * متكدّسة في عمود ضيّق بجانبها.
     */
    private static final int LAYOUT_BIG3 = 2;

    /**
     * النقرة الثانية على القناة النشطة خلال هذه المدّة تبدّل ملء الشاشة،
     * فيما تفتح النقرة المنعزلة منتقي القنوات.
     */
    private static final long DOUBLE_TAP_WINDOW_MS = 320;

    /**
     * Main-looper handler used for the deferred single tap; onStop drops everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Assigned only after the licence, update and credential checks pass, so a null client tells
     * onStart that onCreate ended early.
     */
    private XtreamClient client;
    /** مصدر محتوى الحساب النشط؛ يُستعمل حين لا يكون الحساب من نوع Xtream. */
    private AccountSource source;
    /**
     * Picks client or source for every channel load, category load and stream URL request; it is
     * true only when the session's active type is "xtream".
     */
    private boolean isXtream = true;
    /** الفئة المُمرَّرة عبر category_id؛ تُطلب بها القنوات الحيّة. فارغة إن لم تُمرَّر. */
    private String categoryId = "";

    /** الخلايا الأربع؛ بعضها ما يزال مخفياً في التخطيط الثنائي. */
    private final Slot[] slots = new Slot[SLOT_COUNT];
    /**
     * Shared by both load handlers and the picker filter: live favourites come first, then the
     * network channels.
     */
    private final List<Models.MediaEntry> channels = new ArrayList<>();
    /**
     * channelsLoading stops overlapping requests. channelsLoaded stops all further requests and is
     * set only on success, so after a failure the next picker opening tries again.
     */
    private boolean channelsLoading;
    private boolean channelsLoaded;
    /** Callbacks that asked for channels while a request was already in flight. */
    private final List<Runnable> channelWaiters = new ArrayList<>();
    /**
     * The slot that is heard, drawn large in the big-plus-three layout and shown alone in
     * fullscreen; setActive keeps it below visibleSlotCount.
     */
    private int activeIndex = 0;

    private LinearLayout grid;
    private View actionBar;
    private Button toggleLayoutButton;
    private Button fullscreenButton;
    /** the currently-open picker dialog, so onStop can dismiss it. */
    private android.app.AlertDialog pickerDialog;

    /**
     * Cycles FOUR, TWO, BIG3 and back to FOUR. Fullscreen draws over it without changing it, so
     * leaving fullscreen restores the previous arrangement.
     */
    private int layoutMode = LAYOUT_FOUR;
    private boolean fullscreen;
    /** True while applyLayout moves the roots. */
    private boolean rebuilding;

    /**
     * Uptime in ms of the previous tap; together with lastTapSlot it decides whether the next tap
     * is a double tap.
     */
    private long lastTapAt;
    /** الخلية التي نُقرت آخر مرّة؛ لا تُعدّ النقرة الثانية مزدوجة إلا على الخلية ذاتها. */
    private int lastTapSlot = -1;
    /**
     * Kept so that a second tap, or a tap that activates another slot, can cancel the picker
     * before it opens.
     */
    private Runnable pendingSingleTap;

    @Override public void attachBaseContext(Context base) { super.attachBaseContext(I18n.wrap(base)); }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each early return leaves client null and the slots array unfilled, which onStart and
        // onStop check for.
        if (Licence.blocked(this)) { finish(); return; }
        if (Update.locked) { finish(); return; }
        Brand.applyTheme(this);
        setContentView(R.layout.activity_multiscreen);
        I18n.localize(this);

        SessionStore session = new SessionStore(this);
        if (!session.hasCredentials()) { finish(); return; }
        client = new XtreamClient(session.server(), session.username(), session.password());
        source = AccountSources.forActiveProfile(this);
        isXtream = "xtream".equals(session.activeType());
        String passed = getIntent().getStringExtra("category_id");
        // A missing extra becomes the empty string, which is passed unchanged as the category to
        // the LIVE media request.
        categoryId = passed == null ? "" : passed;

        grid = findViewById(R.id.multiscreen_grid);
        actionBar = findViewById(R.id.multiscreen_actions);
        toggleLayoutButton = findViewById(R.id.toggle_layout);
        fullscreenButton = findViewById(R.id.toggle_fullscreen);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Roots are inflated with grid as the parent for layout params but are not attached;
        // applyLayout attaches them.
        for (int i = 0; i < SLOT_COUNT; i++) {
            View root = inflater.inflate(R.layout.view_multiscreen_slot, grid, false);
            I18n.localize(root);
            slots[i] = new Slot(i, root);
        }

        findViewById(R.id.pick_channel).setOnClickListener(v -> pickChannelForActive(v));
        fullscreenButton.setOnClickListener(v -> toggleFullscreenFromButton(v));
        toggleLayoutButton.setOnClickListener(v -> toggleLayoutFromButton(v));
        findViewById(R.id.clear_slot).setOnClickListener(v -> clearActiveSlot(v));
        findViewById(R.id.close_multiscreen).setOnClickListener(v -> closeFromButton(v));

        // The layout must be built before setActive and requestFocus, because focus only reaches
        // attached views. loadChannels(null) prefetches the list so the picker usually opens
        // already filled.
        applyLayout();
        setActive(0);
        // Gaining focus runs the slot's focus listener, which calls setActive(0) again without any
        // effect.
        slots[0].root.requestFocus();
        loadChannels(null);
    }

    // الخلايا تُحرَّر في onStop، فتُعاد قنواتها هنا عند كل إظهار للشاشة.
    @Override public void onStart() {
        super.onStart();
        if (client == null) return; // انتهى onCreate مبكراً، فلا شيء يُستأنف
        // Replays the saved channel of every visible slot that has one, rebuilding the players
        // released in onStop; empty slots, and the slots the two-cell layout hides, stay without a
        // player until a channel is picked or the layout shows them again.
        for (int i = 0; i < visibleSlotCount(); i++) slots[i].resume();
        renderAll();
    }

    @Override public void onStop() {
        // The null check covers an onCreate that finished before the slots were created.
        for (Slot slot : slots) if (slot != null) slot.release();
        // close a picker that is still showing
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        // drop pending callbacks such as a deferred single tap
        handler.removeCallbacksAndMessages(null);
        pendingSingleTap = null;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen; only a back press outside fullscreen closes the screen.
        if (fullscreen) { toggleFullscreen(); return; }
        super.onBackPressed();
    }

    /** يلغي مهلة النقر المنفرد المعلّقة، وإلا فُتح المنتقي بعد أن أدخلت النقرة الثانية ملء الشاشة. */
    private void cancelPendingTap() {
        if (pendingSingleTap != null) {
            handler.removeCallbacks(pendingSingleTap);
            pendingSingleTap = null;
        }
    }

    // ————————————————————————— التنقّل بلوحة المفاتيح والريموت —————————————————————————

    /**
     * مفتاح القائمة يفتح منتقي القنوات للخلية النشطة، وفي ملء الشاشة تُبتلَع
     * مفاتيح الاتجاهات.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN is handled; key repeats and key-up events go straight to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_MENU) {
                // The Menu key opens the picker for the active slot, in fullscreen as well.
                openChannelPicker(slots[activeIndex]);
                return true;
            }
            // In fullscreen only the active root is attached, so swallowing the D-pad keeps focus
            // on it.
            if (fullscreen && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ————————————————————————— تبديل التخطيط وملء الشاشة —————————————————————————

    private void applyLayout() {
        // Detaching the focused root hands focus to another root; while rebuilding, that focus must
        // not re-enter setActive (in big-plus-three it rebuilds again, without end). Callers refocus.
        rebuilding = true;
        // كل جذر يُفصل عن أبيه أولاً، إذ لا يُضاف عرض له أب إلى تخطيط آخر.
        for (Slot slot : slots) detach(slot.root);
        // This also throws away the row and split containers from the previous build; fresh ones
        // are made on every call.
        grid.removeAllViews();

        if (fullscreen) {
            // The other roots stay detached while in fullscreen, but their players are not stopped
            // here.
            grid.addView(slots[activeIndex].root,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            actionBar.setVisibility(View.GONE);
        } else if (layoutMode == LAYOUT_BIG3) {
            // القناة النشطة تأخذ 70% من العرض، والثلاث الأخرى عمود بـ30%.
            LinearLayout split = new LinearLayout(this);
            split.setOrientation(LinearLayout.HORIZONTAL);

            // The same 2 dp margin is used around every cell.
            int chromeMargin = dp(2);
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 0.7f);
            mainParams.setMargins(chromeMargin, chromeMargin, chromeMargin, chromeMargin);
            // With width 0, the weights 0.7 here and 0.3 for the side stack split the row's width
            // 70/30.
            split.addView(slots[activeIndex].root, mainParams);

            LinearLayout sideStack = new LinearLayout(this);
            sideStack.setOrientation(LinearLayout.VERTICAL);
            // The other three slots are stacked in ascending index order; for example, with
            // activeIndex 2 the stack holds 0, 1 and 3 from top to bottom.
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (i == activeIndex) continue;
                LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                sideParams.setMargins(chromeMargin, chromeMargin, chromeMargin, chromeMargin);
                sideStack.addView(slots[i].root, sideParams);
            }
            split.addView(sideStack, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));

            grid.addView(split, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            actionBar.setVisibility(View.VISIBLE);
        } else {
            int visible = visibleSlotCount();
            // Rows are visible/2 rounded up: 4 visible slots give 2 rows of two, and 2 give a
            // single row. Cells fill from slot 0, which is why the two-cell layout shows slots 0
            // and 1.
            int rows = (visible + 1) / 2;
            for (int r = 0; r < rows; r++) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < 2; c++) {
                    int idx = r * 2 + c;
                    // With 2 or 4 visible slots every row is full, so this break only matters for
                    // an odd count.
                    if (idx >= visible) break;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    int margin = dp(2);
                    lp.setMargins(margin, margin, margin, margin);
                    row.addView(slots[idx].root, lp);
                }
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            actionBar.setVisibility(View.VISIBLE);
        }

        // The labels are refreshed on every rebuild so they follow layoutMode and fullscreen.
        // renderAll then reapplies the selection state and volume to the reattached roots.
        toggleLayoutButton.setText(I18n.t(
                layoutMode == LAYOUT_FOUR ? "شاشتان" : layoutMode == LAYOUT_TWO ? "كبيرة + 3" : "أربع شاشات"));
        fullscreenButton.setText(I18n.t(fullscreen ? "تصغير" : "ملء الشاشة"));
        rebuilding = false;
        renderAll();
    }

    /** عدد الخلايا الظاهرة في التخطيط الحالي؛ المخفية تبقى بلا بثّ. */
    private int visibleSlotCount() {
        // BIG3 and FOUR both show all four slots.
        return layoutMode == LAYOUT_TWO ? 2 : SLOT_COUNT;
    }

    private static void detach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; for example, at density 2.0, dp(2)
     * returns 4.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ————————————————————————— تحميل القنوات —————————————————————————

    private void loadChannels(Runnable whenDone) {
        // Once loaded, the callback runs synchronously and no request is made.
        if (channelsLoaded) {
            if (whenDone != null) whenDone.run();
            return;
        }
        // While a request is in flight, this call returns and its whenDone runs when that request ends.
        if (channelsLoading) {
            if (whenDone != null) channelWaiters.add(whenDone);
            return;
        }
        channelsLoading = true;
        if (isXtream) {
            client.media(Models.Section.LIVE, categoryId, new XtreamClient.Callback<List<Models.MediaEntry>>() {
                @Override public void onSuccess(List<Models.MediaEntry> result) { onChannelsLoaded(result, whenDone); }
                @Override public void onError(String message) { onChannelsFailed(message, whenDone); }
            });
        } else {
            source.media(Models.Section.LIVE, categoryId, new AccountSource.Callback<List<Models.MediaEntry>>() {
                @Override public void onSuccess(List<Models.MediaEntry> result) { onChannelsLoaded(result, whenDone); }
                @Override public void onError(String message) { onChannelsFailed(message, whenDone); }
            });
        }
    }

    private void onChannelsLoaded(List<Models.MediaEntry> result, Runnable whenDone) {
        // The flag is cleared before the finishing check so it is always accurate.
        channelsLoading = false;
        if (isFinishing()) return;
        channels.clear();

        // في وضع الأطفال تُجلب فئات البث الحيّ أولاً إن لم تكن أسماؤها في
        // Kids.NAMES، ثم يُعاد التحميل.
        if (Kids.on(this) && !Kids.NAMES.containsKey(Models.Section.LIVE)) {
            if (isXtream) {
                client.categories(Models.Section.LIVE, new XtreamClient.Callback<List<Models.Category>>() {
                    @Override public void onSuccess(List<Models.Category> ok) { if (!isFinishing()) loadChannels(whenDone); }
                    @Override public void onError(String message) { if (!isFinishing()) { Kids.NAMES.put(Models.Section.LIVE, new HashMap<>()); loadChannels(whenDone); } }
                });
            } else {
                source.categories(Models.Section.LIVE, new AccountSource.Callback<List<Models.Category>>() {
                    @Override public void onSuccess(List<Models.Category> ok) { if (!isFinishing()) loadChannels(whenDone); }
                    @Override public void onError(String message) { if (!isFinishing()) { Kids.NAMES.put(Models.Section.LIVE, new HashMap<>()); loadChannels(whenDone); } }
                });
            }
            // channelsLoaded stays false here; whenDone is handed on to the repeated load.
            return;
        }
        // Favourites are merged first and the merged list is then passed through Kids.filter; only
        // this path marks the channels as loaded.
        channels.addAll(Kids.filter(this, mergeWithFavorites(result)));
        channelsLoaded = true;
        if (whenDone != null) whenDone.run();
        runChannelWaiters();
    }

    private void runChannelWaiters() {
        List<Runnable> waiting = new ArrayList<>(channelWaiters);
        channelWaiters.clear();
        for (Runnable waiter : waiting) waiter.run();
    }

    private void onChannelsFailed(String message, Runnable whenDone) {
        channelsLoading = false;
        if (isFinishing()) return;
        // With an empty network list, only resolved live favourites are left. channelsLoaded stays
        // false, so the picker will ask again.
        channels.clear();
        // even when loading fails, favorited live channels stay pickable
        channels.addAll(Kids.filter(this, mergeWithFavorites(Collections.<Models.MediaEntry>emptyList())));
        Toast.makeText(this, I18n.t("تعذر تحميل القنوات: ") + message, Toast.LENGTH_LONG).show();
        if (whenDone != null) whenDone.run();
        runChannelWaiters();
    }

    /** المفضّلة الحيّة أولاً، ثم قنوات الشبكة، بلا تكرار للمعرّف. */
    private List<Models.MediaEntry> mergeWithFavorites(List<Models.MediaEntry> network) {
        // seen spans both loops, so a favourite wins over a network entry with the same id, and
        // repeats inside the network list are dropped too. For example, favourites [7] and network
        // [3, 7, 3] give [7, 3].
        List<Models.MediaEntry> merged = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        // Stored favourites are resolved through XtreamClient.resolveAll, and any that are not
        // live are skipped.
        for (Models.MediaEntry fav : XtreamClient.resolveAll(new FavoriteStore(this).all())) {
            if (!"live".equals(fav.type)) continue;
            if (seen.add(fav.id)) merged.add(fav);
        }
        for (Models.MediaEntry entry : network) {
            if (seen.add(entry.id)) merged.add(entry);
        }
        return merged;
    }

    // ————————————————————————— الاختيار والعرض —————————————————————————

    /**
     * يميّز النقرة المنفردة من المزدوجة على القناة النشطة. النقرة على غيرها
     * تنشّطها فقط.
     */
    private void onSlotTapped(Slot slot) {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot fake or break a double
        // tap.
        long now = SystemClock.elapsedRealtime();
        boolean onSameSlot = slot.index == lastTapSlot;
        boolean quickEnough = now - lastTapAt <= DOUBLE_TAP_WINDOW_MS;
        // commit is computed before the last-tap fields are overwritten by this tap.
        boolean commit = onSameSlot && quickEnough;
        lastTapAt = now;
        lastTapSlot = slot.index;

        // A tap on an inactive slot only activates it, but it is still recorded. For example,
        // tapping inactive slot 1 at 0 ms and again at 200 ms activates it and then toggles
        // fullscreen.
        if (activeIndex != slot.index) {
            cancelPendingTap();
            setActive(slot.index);
            slot.root.requestFocus();
            return;
        }
        if (commit) {
            cancelPendingTap();
            toggleFullscreen();
            return;
        }
        cancelPendingTap();
        // A lone tap on the active slot opens the picker after 350 ms, unless a second tap within
        // DOUBLE_TAP_WINDOW_MS cancels it first.
        pendingSingleTap = () -> {
            pendingSingleTap = null;
            openChannelPicker(slot);
        };
        handler.postDelayed(pendingSingleTap, 350);
    }

    private void setActive(int index) {
        // An out-of-range index falls back to 0; for example, index 3 in the two-cell layout
        // becomes 0.
        if (index < 0 || index >= visibleSlotCount()) index = 0;
        boolean changed = activeIndex != index;
        activeIndex = index;
        // التخطيط الثالث: القناة النشطة هي الكبيرة، فتغييرها يعيد بناء الشبكة.
        // في العرضين الآخرين المواقع تبقى ثابتة.
        if (changed && !fullscreen && layoutMode == LAYOUT_BIG3) {
            applyLayout();
            // إعادة الإلحاق تُفقد الخلية البؤرة، فتُعاد إليها.
            slots[activeIndex].root.requestFocus();
        } else {
            // In the other layouts the cells do not move, so repainting the selection state and
            // volume is enough.
            renderAll();
        }
    }

    private void renderAll() {
        for (Slot slot : slots) if (slot != null) slot.render();
    }

    private void toggleFullscreen() {
        Slot active = slots[activeIndex];
        // Fullscreen cannot be entered on an empty slot; leaving it is always allowed.
        if (!fullscreen && active.isEmpty()) {
            Toast.makeText(this, I18n.t("اختر قناة أولًا لملء الشاشة"), Toast.LENGTH_SHORT).show();
            return;
        }
        fullscreen = !fullscreen;
        applyLayout();
        // active was read before the flip, and focus is requested again because reattaching the
        // root loses it.
        active.root.requestFocus();
    }

    /** يدور بين التخطيطات الثلاثة، ويوقف بثّ الخليتين المخفيتين في التخطيط الثنائي. */
    private void toggleLayoutMode() {
        if (fullscreen) return; // لا تبديل للتخطيط في ملء الشاشة
        // True when this press leaves the two-cell layout, so slots 2 and 3 must restart.
        boolean hidingTwo = layoutMode == LAYOUT_TWO;
        layoutMode = layoutMode == LAYOUT_FOUR ? LAYOUT_TWO
                : layoutMode == LAYOUT_TWO ? LAYOUT_BIG3 : LAYOUT_FOUR;
        if (layoutMode == LAYOUT_TWO) {
            for (int i = 2; i < SLOT_COUNT; i++) {
                // The player is stopped but the channel is kept, so resume can replay it later.
                if (slots[i].player != null) slots[i].player.stop();
            }
            // Slots 2 and 3 are hidden, so an active index of 2 or 3 moves to slot 0.
            if (activeIndex >= 2) activeIndex = 0;
        } else if (hidingTwo) {
            // slots[2..3] were stopped when entering TWO; resume them now
            // that they are visible again.
            for (int i = 2; i < SLOT_COUNT; i++) {
                // resume calls play, which rebuilds the media item and prepares the player from
                // the start.
                slots[i].resume();
            }
        }
        applyLayout();
        // setActive re-checks the index against the new layout and renders.
        setActive(activeIndex);
        slots[activeIndex].root.requestFocus();
    }

    // ————————————————————————— منتقي القنوات —————————————————————————

    private void openChannelPicker(Slot target) {
        // only one picker at a time
        if (pickerDialog != null && pickerDialog.isShowing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View body = inflater.inflate(R.layout.dialog_multiscreen_pick, null);
        I18n.localize(body);
        EditText filter = body.findViewById(R.id.pick_search);
        TextView status = body.findViewById(R.id.pick_status);
        ListView list = body.findViewById(R.id.pick_list);

        // Each picker gets a new adapter. The star marks come from the stored favourites' ids
        // without resolving them.
        ChannelAdapter adapter = new ChannelAdapter(this);
        list.setAdapter(adapter);
        Set<Integer> favIds = new HashSet<>();
        for (Models.MediaEntry fav : new FavoriteStore(this).all()) {
            if ("live".equals(fav.type)) favIds.add(fav.id);
        }
        adapter.favoriteIds = favIds;
        // refresh reads the shared channels list every time it runs, so it also serves as the
        // completion callback for a late load and fills the open list when data arrives.
        Runnable refresh = () -> applyChannelFilter(filter, adapter, status);
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { refresh.run(); }
        });

        pickerDialog = new android.app.AlertDialog.Builder(this, R.style.Dialog6Screens)
                .setView(body)
                .setNegativeButton(I18n.t("إلغاء"), null)
                .create();
        // play runs before setActive, so the render that follows already sees the new player and
        // sets its volume to 1.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Models.MediaEntry picked = adapter.getItem(position);
            if (picked == null) return;
            pickerDialog.dismiss();
            target.play(picked);
            setActive(target.index);
            target.root.requestFocus();
        });
        // once the picker closes, forget it and give focus back to the slot
        pickerDialog.setOnDismissListener(d -> {
            pickerDialog = null;
            target.root.requestFocus();
        });
        // The dialog is shown before the first refresh; with no channels loaded yet, the status
        // line shows the loading message.
        pickerDialog.show();
        refresh.run();
        if (!channelsLoaded) loadChannels(refresh);
    }

    private void applyChannelFilter(EditText filter, ChannelAdapter adapter, TextView status) {
        // The search text is trimmed and lowercased with Locale.ROOT, and an empty needle matches
        // everything. For example, "  BBC " becomes "bbc" and matches "BBC One".
        String needle = filter.getText() == null ? "" : filter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Models.MediaEntry> shown = new ArrayList<>();
        for (Models.MediaEntry channel : channels) {
            if (needle.isEmpty() || channel.name.toLowerCase(Locale.ROOT).contains(needle)) shown.add(channel);
        }
        adapter.replace(shown);
        // The status line appears only when nothing matches; its text depends on channelsLoaded,
        // telling an empty result apart from a load still in progress.
        status.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        status.setText(I18n.t(channelsLoaded ? "لا توجد قنوات مطابقة" : "جاري تحميل القنوات…"));
    }

    private void pickChannelForActive(View ignored) {
        openChannelPicker(slots[activeIndex]);
    }

    private void clearActiveSlot(View ignored) {
        slots[activeIndex].clear();
    }

    private void toggleFullscreenFromButton(View ignored) {
        toggleFullscreen();
    }

    private void toggleLayoutFromButton(View ignored) {
        toggleLayoutMode();
    }

    private void closeFromButton(View ignored) {
        finish();
    }

    /**
     * One grid cell: its inflated views, a player created when first needed, and the current
     * channel. The channel outlives release so that resume can replay it.
     */
    public final class Slot {
        final int index;
        final View root;
        final PlayerView playerView;
        final TextView label;
        final TextView placeholder;
        final TextView hint;
        final TextView audioBadge;
        ExoPlayer player;
        Models.MediaEntry channel;
        /**
         * Allows one forced-HLS retry per play call; play resets it.
         */
        boolean retriedAsHls;

        public Slot(int index, View root) {
            this.index = index;
            this.root = root;
            this.playerView = root.findViewById(R.id.slot_player);
            this.label = root.findViewById(R.id.slot_label);
            this.placeholder = root.findViewById(R.id.slot_placeholder);
            this.hint = root.findViewById(R.id.slot_hint);
            this.audioBadge = root.findViewById(R.id.slot_audio);
            // Controls are hidden, so taps reach the root's click listener instead.
            playerView.setUseController(false);

            root.setOnClickListener(v -> onSlotTapped(this));
            // Moving focus with the D-pad therefore changes the active slot and which slot is
            // heard.
            root.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus && !rebuilding) setActive(index); });
        }

        public boolean isEmpty() {
            return channel == null;
        }

        /** يُنشئ المشغّل عند أول حاجة إليه لا عند إظهار الشاشة. */
        public void ensurePlayer() {
            // Returns at once if a player exists; after release the field is null, so the next
            // call builds a new player.
            if (player != null) return;
            // مخزن مؤقّت صغير لكل خليّة.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, PLAYBACK_BUFFER_MS, REBUFFER_MS)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            player = new ExoPlayer.Builder(MultiScreenActivity.this)
                    .setLoadControl(loadControl)
                    .build();
            // Playback errors go to this slot's handleError.
            player.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) { handleError(error); }
            });
            playerView.setPlayer(player);
        }

        public void play(Models.MediaEntry entry) {
            this.channel = entry;
            this.retriedAsHls = false;
            ensurePlayer();
            // The Xtream URL is built synchronously; other sources return it through a callback.
            if (isXtream) {
                startStream(client.streamUrl(entry));
            } else {
                // يصل الرابط لاحقاً؛ يُهمَل إن انتقلت الخلية إلى قناة أخرى في الأثناء.
                final Models.MediaEntry asked = entry;
                source.streamUrl(entry, new AccountSource.Callback<String>() {
                    @Override public void onSuccess(String url) {
                        // The identity check against the captured entry drops a URL that arrives
                        // after clear or another play has changed the channel, and the player
                        // check one that arrives after onStop released it.
                        if (!isFinishing() && channel == asked && player != null) startStream(url);
                    }
                    @Override public void onError(String message) {
                        if (!isFinishing()) {
                            Toast.makeText(MultiScreenActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        private void startStream(String url) {
            // Any URL containing ".m3u8", in any case, gets an explicit HLS MIME type; for
            // example, ".../index.M3U8?x=1" matches. Other URLs are left for ExoPlayer to
            // recognise.
            if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
                player.setMediaItem(new MediaItem.Builder()
                        .setUri(url)
                        .setMimeType("application/x-mpegURL")
                        .build());
            } else {
                player.setMediaItem(MediaItem.fromUri(url));
            }
            player.prepare();
            player.setPlayWhenReady(true);
            // render sets this slot's volume by whether it is active, so a non-active slot starts
            // out muted.
            render();
        }

        public void clear() {
            // A null channel makes the slot empty; the player is stopped but kept for the next
            // play.
            channel = null;
            if (player != null) player.stop();
            render();
        }

        /** تُعاد إسناد القناة ذاتها عند استئناف الشاشة بعد العودة من الخلفية. */
        public void resume() {
            // Going through play resets the HLS retry flag and looks up the stream URL again.
            if (channel != null) play(channel);
        }

        public void release() {
            if (player == null) return;
            // The view is detached before the player is released, and the field is nulled so
            // ensurePlayer will build a new one.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }

        public void render() {
            boolean active = activeIndex == index;
            root.setSelected(active);
            placeholder.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            hint.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            label.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
            label.setText(isEmpty() ? "" : channel.name);
            // The audio badge shows only on the active slot when it has a channel.
            audioBadge.setVisibility(active && !isEmpty() ? View.VISIBLE : View.GONE);
            // صوت واحد فقط: النشطة وحدها تُسمع، والبقية تكتم بلا توقّف
            // فتبقى سريعة الاستجابة عند التبديل بين قناتين.
            if (player != null) player.setVolume(active ? 1f : 0f);
        }

        private void handleError(PlaybackException error) {
            // Errors that arrive after release or clear are ignored.
            if (player == null || channel == null) return;
            final Models.MediaEntry asked = channel;
            // ما لا يستطيع المشغّل قراءته يُعاد مرّة واحدة بصيغة HLS.
            if (!retriedAsHls && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
                retriedAsHls = true;
                if (isXtream) {
                    // The same channel's URL is fetched again and then replayed with the HLS MIME
                    // type forced.
                    retryAsHls(client.streamUrl(channel));
                } else {
                    source.streamUrl(channel, new AccountSource.Callback<String>() {
                        @Override public void onSuccess(String url) {
                            if (!isFinishing() && channel == asked && player != null) retryAsHls(url);
                        }
                        @Override public void onError(String message) {
                            if (!isFinishing()) {
                                Toast.makeText(MultiScreenActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                return;
            }
            Toast.makeText(MultiScreenActivity.this,
                    I18n.t("تعذر تشغيل ") + channel.name + ": " + error.getErrorCodeName(), Toast.LENGTH_SHORT).show();
        }

        // يعيد تشغيل الرابط مع فرض نوع HLS عليه.
        private void retryAsHls(String directUrl) {
            // Unlike startStream, this does not call render, because the volume and labels have
            // not changed.
            MediaItem hlsItem = new MediaItem.Builder()
                    .setUri(directUrl)
                    .setMimeType("application/x-mpegURL")
                    .build();
            player.setMediaItem(hlsItem);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Backed by a mutable list on simple_list_item_1 rows so that replace can swap its contents.
     */
    public static final class ChannelAdapter extends ArrayAdapter<Models.MediaEntry> {
        /** معرّفات القنوات المفضّلة، تُعلَّم بنجمة في القائمة. */
        Set<Integer> favoriteIds = new HashSet<>();

        public ChannelAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        }

        public void replace(List<Models.MediaEntry> entries) {
            // Notifications are switched off so clear and addAll do not each redraw the list; the
            // single notifyDataSetChanged redraws it once and turns automatic notification back
            // on.
            setNotifyOnChange(false);
            clear();
            addAll(entries);
            notifyDataSetChanged();
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView,
                                         ViewGroup parent) {
            android.view.View row = super.getView(position, convertView, parent);
            TextView text = row.findViewById(android.R.id.text1);
            Models.MediaEntry entry = getItem(position);
            // force white text, a fixed size and a single line
            text.setTextColor(0xFFFFFFFF);
            text.setTextSize(15);
            text.setMaxLines(1);
            // Favourite ids get a star prefix; a null entry shows empty text.
            text.setText(entry == null ? "" : (favoriteIds.contains(entry.id) ? "★  " : "") + entry.name);
            return row;
        }
    }
}
