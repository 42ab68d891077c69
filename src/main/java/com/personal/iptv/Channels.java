/*
 * Keeps app-wide channel state: the channel playing now, the one before it (also saved to
 * SharedPreferences as JSON), and a cached map from channel ids to 1-based numbers. Playback code
 * calls note as channels change and queueLoaded once a queue arrives, and target later rebuilds a
 * playable slot for the previous channel. list picks the numbering source, either the home
 * catalog's live list or the fallback filled by load, and number, dialog and Entry all index into
 * it, so channel number n means list().get(n - 1). Entry and dialog turn typed or keyed digits
 * into a number passed to a Tune callback.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.personal.iptv.Models.MediaEntry;

/**
 * سجلّ مشترك لآخر قناة شُغِّلت، وترقيم القنوات للإدخال الرقمي.
 *
 * تُخزَّن آخر قناة في SharedPreferences لتبقى بعد إعادة تشغيل التطبيق.
 */
final class Channels {

    private Channels() {}

    private static final String PREFS = "hooksha_channels";
    /**
     * Only the previous channel's item is saved under this key as JSON, with no queue or position.
     */
    private static final String KEY_LAST = "lastCh";

    /** حالة التأكد من تحميل «آخر قناة» من التفضيلات إلى الذاكرة مرة واحدة. */
    private static boolean lastLoaded;
    /**
     * The previous channel, read lazily from preferences by last() or set by note when a different
     * channel starts.
     */
    private static Slot last;
    /**
     * The channel playing now as recorded by note; it moves into last only when a different
     * channel is noted.
     */
    private static Slot cur;
    /** قائمة القنوات المحمّلة احتياطاً حين لا تتوفّر القائمة الرئيسية. */
    private static List<MediaEntry> loaded;
    /** القائمة التي بُنيت منها numMap؛ يُعاد البناء حين تتغيّر. */
    private static List<MediaEntry> numSrc;
    /** معرّف القناة (ومتغيّراتها) ← رقمها في القائمة. */
    private static Map<Integer, Integer> numMap = Collections.emptyMap();

    /** موضع قناة داخل قائمة محدّدة. */
    public static final class Slot {
        /**
         * The item never changes, but queue and idx are updated when the same channel is noted
         * again or its queue loads; a slot restored from preferences has a null queue and idx -1.
         */
        final MediaEntry item;
        List<MediaEntry> queue;
        int idx;
        public Slot(MediaEntry item, List<MediaEntry> queue, int idx) {
            this.item = item; this.queue = queue; this.idx = idx;
        }
    }

    // ---------- تحميل البيانات ----------

    public static void setLoaded(java.util.ArrayList<MediaEntry> list) {
        // list() only falls back to this list when the catalog's live list is missing or empty.
        loaded = list;
    }

    /** مسح قائمة القنوات المحمّلة. */
    public static void clear() { loaded = null; }

    /**
     * جلب قائمة القنوات عند الحاجة فقط، مع استبعاد قنوات البالغين إن كانت
     * مخفية.
     */
    public static void load(Context ctx, XtreamClient client, Runnable done) {
        // No fetch happens when any numbering source already has channels, and done still runs so
        // the caller continues the same way in both cases.
        if (!list().isEmpty()) { done.run(); return; }
        // The adult setting is read once, before the request, and applied to the whole result.
        final boolean hide = new ParentalStore(ctx).hideAdult();
        client.media(Models.Section.LIVE, "", new XtreamClient.Callback<List<MediaEntry>>() {
            @Override public void onSuccess(List<MediaEntry> items) {
                java.util.ArrayList<MediaEntry> out = new java.util.ArrayList<>();
                // Adult entries are dropped only when hiding is on; otherwise every entry is kept
                // in provider order.
                for (MediaEntry e : items) if (!hide || !e.adult) out.add(e);
                setLoaded(out); done.run();
            }
            // On failure the fallback list is left as it was and done still runs, so callers must
            // handle an empty list().
            @Override public void onError(String message) { done.run(); }
        });
    }

    // ---------- حالة الذاكرة ----------

    /** هل سُجِّلت قناة كآخر مشاهدة (محمّلة أو في التفضيلات)؟ */
    public static boolean hasLast(Context ctx) { return last(ctx) != null; }

    /** آخر قناة شُغِّلت، حالياً أو من التفضيلات المخزّنة. */
    public static synchronized Slot last(Context ctx) {
        // The flag is set before parsing, so preferences are read at most once per process, and a
        // value that fails to parse is never retried and leaves last null.
        if (!lastLoaded) {
            lastLoaded = true;
            try {
                String raw = prefs(ctx).getString(KEY_LAST, null);
                // The null check keeps a value that note may already have put in memory.
                if (raw != null && last == null) {
                    // With no queue and idx -1, target can never use the stored position and
                    // always searches the live list for this item.
                    last = new Slot(Models.fromJson(new JSONObject(raw)), null, -1);
                }
            } catch (Exception ignored) {
            }
        }
        return last;
    }

    // ---------- القائمة ----------

    /** قائمة القنوات المتاحة للاختيار الرقمي. */
    public static List<MediaEntry> list() {
        // A non-empty catalog list always wins and is returned as is, not copied.
        List<MediaEntry> live = HomeShelves.CATALOG.get(Models.Section.LIVE);
        if (live != null && !live.isEmpty()) return live;
        // With neither source available the result is a shared immutable empty list.
        return loaded != null ? loaded : Collections.<MediaEntry>emptyList();
    }

    // ---------- تسجيل التشغيل ----------

    /**
     * سجّل القناة المعروضة وموضعها. عند الانتقال إلى قناة أخرى تصبح الحالية
     * «آخر قناة» وتُحفَظ في التفضيلات.
     */
    public static synchronized void note(Context ctx, MediaEntry entry, List<MediaEntry> queue, int idx) {
        if (entry == null) return;
        // Reads the saved previous channel before last can be replaced below, so the lazy read
        // never happens after a switch.
        last(ctx);
        // Same channel by key: only the position changes, and a null or empty queue keeps the
        // queue stored earlier.
        if (cur != null && cur.item.key().equals(entry.key())) {
            cur.idx = idx;
            if (queue != null && !queue.isEmpty()) cur.queue = new ArrayList<>(queue);
            return;
        }
        if (cur != null) {
            // Switching channels moves the current slot into last and saves its item. For example,
            // noting A, then B, then C leaves cur as C and last as B, with B saved.
            last = cur;
            prefs(ctx).edit().putString(KEY_LAST, Models.toJson(cur.item).toString()).apply();
        }
        // The queue is copied so later changes to the caller's list don't reach the slot, and an
        // empty queue is stored as null.
        cur = new Slot(entry, queue == null || queue.isEmpty() ? null : new ArrayList<>(queue), idx);
    }

    /** حدّث قائمة القناة الحالية وموضعها بعد تحميلها. */
    public static synchronized void queueLoaded(MediaEntry entry, List<MediaEntry> queue, int idx) {
        // Applied only while the entry is still the current channel and the queue has items, so a
        // queue that arrives after the user has moved on is ignored.
        if (cur != null && entry != null && cur.item.key().equals(entry.key())
                && queue != null && !queue.isEmpty()) {
            cur.queue = new ArrayList<>(queue);
            cur.idx = idx;
        }
    }

    /** آخر قناة مع قائمتها وموضعها، مع احتياط على القائمة الحية. */
    public static synchronized Slot target(Context ctx) {
        Slot lv = last(ctx);
        if (lv == null || lv.item == null) return null;
        // The stored position is used only if idx is in range and the entry there still has the
        // saved item's key.
        if (lv.queue != null && lv.idx >= 0 && lv.idx < lv.queue.size()
                && lv.queue.get(lv.idx).key().equals(lv.item.key())) {
            return new Slot(lv.queue.get(lv.idx), lv.queue, lv.idx);
        }
        List<MediaEntry> live = list();
        // The key of the resolved item is used for the search, and that item is what the fallback
        // returns.
        MediaEntry item = XtreamClient.resolve(lv.item);
        // Linear search by key through the live list; the first match gives both the entry and its
        // index.
        for (int i = 0; i < live.size(); i++) {
            if (live.get(i).key().equals(item.key())) return new Slot(live.get(i), live, i);
        }
        // غير موجودة في القائمة → نُعيد ما حُفِظ وحده.
        ArrayList<MediaEntry> one = new ArrayList<>();
        one.add(item);
        // The index is 0 and the queue holds only the item, so callers always get a non-null
        // queue.
        return new Slot(item, one, 0);
    }

    /**
     * رقم القناة في قائمة القنوات الحية (يبدأ من 1)؛ أو 0 إن لم تكن ضمنها
     * أو لم تُحمَّل القائمة بعد.
     */
    public static synchronized int number(MediaEntry entry) {
        // Only entries of type "live" get numbers, and everything else gets 0.
        if (entry == null || !"live".equals(entry.type)) return 0;
        List<MediaEntry> live = list();
        if (live.isEmpty()) return 0;
        // The map is compared by list reference and rebuilt only when list() returns a different
        // list object.
        if (numSrc != live) {
            HashMap<Integer, Integer> map = new HashMap<>();
            for (int i = 0; i < live.size(); i++) {
                MediaEntry c = live.get(i);
                if (c.variants != null) {
                    for (ChannelMerge.Variant v : c.variants) {
                        // Each variant id gets its channel's number and the first claim wins, so
                        // if a channel at index 2 has variants 501 and 502, both map to 3 unless
                        // an earlier channel already claimed them.
                        if (!map.containsKey(v.id)) map.put(v.id, i + 1);
                    }
                }
                // The channel's own id is added after its variants and keeps any number an earlier
                // channel's variant already gave it.
                if (!map.containsKey(c.id)) map.put(c.id, i + 1);
            }
            numMap = map;
            numSrc = live;
        }
        // Looking up by id lets a variant id return its parent channel's number.
        Integer n = numMap.get(entry.id);
        return n != null ? n : 0;
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used, so the activity passed in is not held for the
        // preferences lookup.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * حوار إدخال رقم القناة: يظهر اسم القناة تحت الرقم فوراً، ويُؤكَّد بزر
     * التشغيل أو بمفتاح الإدخال.
     */
    public static void dialog(Activity a, Tune on) {
        // Screen density converts the dp paddings below into pixels.
        final float dp = a.getResources().getDisplayMetrics().density;
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding((int) (20 * dp), (int) (8 * dp), (int) (20 * dp), 0);
        final EditText input = new EditText(a);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field takes at most four characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF7F98A6);
        input.setTextSize(26);
        input.setHint(I18n.t("مثال: 12"));
        input.setGravity(Gravity.CENTER);
        final TextView name = new TextView(a);
        name.setTextColor(0xFF93A4B0);
        name.setTextSize(14);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, (int) (6 * dp), 0, (int) (6 * dp));
        body.addView(input);
        body.addView(name);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                String ds = s.toString().trim();
                if (ds.isEmpty()) { name.setText(""); return; }
                List<MediaEntry> list = list();
                // For example, typing 12 shows the name at list().get(11); 0 or a number past the
                // end of the list shows the no-channel message.
                int n = Integer.parseInt(ds);
                MediaEntry e = n >= 1 && n <= list.size() ? list.get(n - 1) : null;
                name.setText(e != null ? e.name : I18n.t("لا توجد قناة بهذا الرقم"));
            }
        });
        // زر التشغيل ومفتاح الإدخال في لوحة المفاتيح ينفّذان الإجراء نفسه.
        final AlertDialog[] ref = new AlertDialog[1];
        // The one-element array lets this lambda and the listeners below reach the dialog, which
        // does not exist yet when they are made.
        final Runnable ok = () -> tune(ref, input, on);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action, not only GO, runs ok, and returning true marks it handled.
            @Override public boolean onEditorAction(TextView view, int code, KeyEvent event) {
                ok.run();
                return true;
            }
        });
        // The positive button gets a null listener here; its real listener is set in onShow,
        // because the button exists only after show.
        ref[0] = new AlertDialog.Builder(a, AppResources.style.FilterDialog)
                .setTitle(I18n.t("رقم القناة"))
                .setView(body)
                .setPositiveButton(I18n.play(), null)
                .setNegativeButton(I18n.t("إلغاء"), null)
                .create();
        ref[0].setOnShowListener(new DialogInterface.OnShowListener() {
            // Replacing the button's click listener means the dialog closes only through tune,
            // which dismisses it itself.
            @Override public void onShow(DialogInterface d) {
                ref[0].getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) { ok.run(); }
                        });
                input.requestFocus();
                // The keyboard is kept open so digits can be typed at once; the window may be
                // null, hence the check.
                if (ref[0].getWindow() != null) {
                    ref[0].getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        ref[0].show();
        if (ref[0].getWindow() != null) {
            CenterFix.watch(ref[0].getWindow().getDecorView());
        }
    }

    /** أغلق الحوار وشغّل القناة بالرقم المُدخَل إن وُجد. */
    private static void tune(AlertDialog[] host, EditText input, Tune on) {
        // The text is read before dismissing, and empty input just closes the dialog.
        String ds = input.getText().toString().trim();
        host[0].dismiss();
        // The number is not checked against the list, so Tune gets whatever was typed.
        if (!ds.isEmpty()) on.tune(Integer.parseInt(ds));
    }

    /** قيمة مفتاح رقمي (0–9) من صفّ الأرقام أو لوحة الأرقام، أو -1 لغير ذلك. */
    public static int digit(KeyEvent event) {
        int code = event.getKeyCode();
        // Both ranges are contiguous key codes, so subtracting the first code gives the digit; for
        // example, KEYCODE_NUMPAD_7 gives 7.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return code - KeyEvent.KEYCODE_0;
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            return code - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    /**
     * Gets the channel number as typed, using the same 1-based numbering as number().
     */
    public interface Tune { void tune(int num); }

    /**
     * مكوّن إظهار الأرقام: يجمع الأرقام المُدخَلة ويُشغِّل الرقم بعد توقّف
     * مؤقّت أو فور استكماله.
     */
    public static final class Entry {
        private final android.app.Activity activity;
        private final Tune tune;
        private final Runnable lastChannel;
        /**
         * The digits typed so far, at most four, and empty when nothing is pending.
         */
        private String buf = "";
        private TextView digits, name;
        private LinearLayout box;
        /**
         * A single stored runnable lets removeCallbacks match the one that was posted; a new
         * method reference made on each call would never be removed.
         */
        private final Runnable go = this::commit;

        public Entry(android.app.Activity a, Tune on, Runnable last) {
            activity = a; tune = on; lastChannel = last;
        }

        public void cancel() {
            // Removing the pending commit first means nothing tunes after a cancel.
            Net.MAIN.removeCallbacks(go);
            buf = "";
            hide();
        }

        /**
         * أضف رقماً إلى المُدخَل وأظهره، وابدأ مهلة التشغيل؛ الصفر في البداية
         * يعود إلى القناة السابقة.
         */
        public void key(int n) {
            // A 0 with an empty buffer runs lastChannel and is not buffered, so a buffered number
            // never starts with 0.
            if (buf.isEmpty() && n == 0) { lastChannel.run(); return; }
            buf += n;
            // Digits after the fourth are dropped: with "1234" typed, pressing 5 keeps "1234" but
            // still restarts the timer.
            if (buf.length() > 4) buf = buf.substring(0, 4);
            List<MediaEntry> list = list();
            int num = Integer.parseInt(buf);
            MediaEntry e = num >= 1 && num <= list.size() ? list.get(num - 1) : null;
            show(buf, e != null ? e.name : I18n.t("لا توجد قناة بهذا الرقم"));
            Handler handler = Net.MAIN;
            handler.removeCallbacks(go);
            // Waits 1600 ms while the list size has more digits than the buffer, and 250 ms once
            // they match. For example, with 350 channels, "1" and "12" wait 1600 ms and "123"
            // waits 250 ms; with 9 channels, any single digit waits 250 ms.
            handler.postDelayed(go, list.isEmpty()
                    || String.valueOf(list.size()).length() > buf.length() ? 1600 : 250);
        }

        private void commit() {
            String number = buf;
            // The buffer is cleared and the overlay hidden before tuning, so keys pressed
            // afterwards start a new number.
            buf = "";
            hide();
            // Nothing tunes once the activity is finishing.
            if (!number.isEmpty() && !activity.isFinishing()) tune.tune(Integer.parseInt(number));
        }

        private void show(String typed, String channelName) {
            // The overlay is built once on the first digit and reused for later entries.
            if (box == null) {
                float f = activity.getResources().getDisplayMetrics().density;
                box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                // Left-to-right layout keeps the digits in typed order even under a right-to-left
                // locale.
                box.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                box.setBackgroundResource(AppResources.drawable.player_overlay_bg);
                box.setPadding((int) (22 * f), (int) (12 * f), (int) (22 * f), (int) (12 * f));
                box.setElevation(24 * f);
                digits = new TextView(activity);
                digits.setTextColor(0xFF00D1D1);
                digits.setTextSize(44);
                digits.setTypeface(digits.getTypeface(), Typeface.BOLD);
                name = new TextView(activity);
                name.setTextColor(0xFFFFFFFF);
                name.setTextSize(15);
                name.setMaxLines(1);
                name.setMaxWidth((int) (320 * f));
                box.addView(digits);
                box.addView(name);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.LEFT);
                lp.leftMargin = (int) (24 * f);
                lp.topMargin = (int) (40 * f);
                ((FrameLayout) activity.findViewById(android.R.id.content)).addView(box, lp);
            }
            digits.setText(typed);
            name.setText(channelName);
            box.setVisibility(View.VISIBLE);
            // It is raised on every show so views added after it don't cover it.
            box.bringToFront();
        }

        private void hide() {
            // Hidden with GONE rather than removed so show can reuse it; does nothing before the
            // first show.
            if (box != null) box.setVisibility(View.GONE);
        }
    }
}
