/*
 * Builds a two-tab "customise sections" dialog. The categories pane lists category keys in saved
 * order, each with a visibility checkbox and a move handle. The groups pane lists saved groups
 * with rename and delete buttons, plus a row for creating new ones. Every edit is written to
 * LayoutPrefs at once, and the affected pane is then rebuilt from scratch through a shared
 * rerender runnable. After a rebuild the control just used is looked up again by its tag, and an
 * action is posted to it. Tab buttons swap which pane is visible, and closing the dialog runs the
 * caller's optional callback.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

/**
 * حوار تخصيص الأقسام: تبويب "التصنيفات" لإظهار التصنيفات وإخفائها وترتيبها، وتبويب
 * "مجموعاتي" لإنشاء المجموعات وإعادة تسميتها وحذفها.
 *
 * كل صف تصنيف: CheckBox + العنوان + مقبض نقل [⇅] (و▲▼ عند فتح الترتيب).
 */
final class LayoutPrefsDialog {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private LayoutPrefsDialog() { }

    /** يفتح حوار التخصيص ويستدعي {@code onDismiss} (إن وُجد) عند إغلاقه. */
    public static void show(final Activity act, final String prefsKey, final List<String[]> entries,
                     final Runnable onDismiss) {
        // Screen density converts dp sizes to pixels throughout, e.g. 16 dp at density 2.0 gives
        // 32 px.
        final float d = act.getResources().getDisplayMetrics().density;
        final int accentColor = ContextCompat.getColor(act, AppResources.color.brand_accent);
        final int fgColor = ContextCompat.getColor(act, AppResources.color.brand_fg_2);

        final LinearLayout all = new LinearLayout(act);
        all.setOrientation(LinearLayout.VERTICAL);
        final int pad = (int) (16 * d);

        final LinearLayout tabs = new LinearLayout(act);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(pad, (int) (10 * d), pad, (int) (4 * d));
        final Button tabCats = tab(act, I18n.t("التصنيفات"));
        final Button tabGroups = tab(act, I18n.t("مجموعاتي"));
        tabs.addView(tabCats, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(tabGroups, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        all.addView(tabs);

        final LinearLayout catPane = buildCategoriesPane(act, prefsKey, entries, d);
        final LinearLayout groupsPane = buildGroupsPane(act, d);
        // The groups pane starts hidden so that the first view matches the categories tab, which
        // is styled as active further down.
        groupsPane.setVisibility(View.GONE);
        all.addView(catPane);
        all.addView(groupsPane);

        // Both tab listeners receive the same panes, buttons and colours and differ only in their
        // final argument.
        tabCats.setOnClickListener(new LayoutPrefsButtonClickListener(catPane, groupsPane, tabCats, accentColor, fgColor, tabGroups, 0));
        tabGroups.setOnClickListener(new LayoutPrefsButtonClickListener(catPane, groupsPane, tabCats, accentColor, fgColor, tabGroups, 1));

        style(tabCats, true, accentColor, fgColor);
        style(tabGroups, false, accentColor, fgColor);

        // The positive button has no listener, so pressing it simply closes the dialog. There is
        // no save step on close because every change was already persisted as it happened.
        final AlertDialog dlg = new AlertDialog.Builder(act, AppResources.style.FilterDialog)
                .setTitle(I18n.t("تخصيص الأقسام"))
                .setView(all)
                .setPositiveButton(I18n.t("تم"), null)
                .setOnDismissListener(new DismissDispatcher(onDismiss, 1))
                .create();
        dlg.show();
    }

    /** يبني لوحة التصنيفات: تلميح + قائمة الإظهار/الترتيب. */
    private static LinearLayout buildCategoriesPane(final Activity act, final String prefsKey,
            final List<String[]> entries, final float d) {
        final LinearLayout pane = new LinearLayout(act);
        pane.setOrientation(LinearLayout.VERTICAL);

        final TextView hint = new TextView(act);
        hint.setText(I18n.t("اضغط OK على مقبض النقل، ثم ▲ ▼ للترتيب، وOK مرة أخرى للتثبيت"));
        hint.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_muted));
        hint.setTextSize(12.5f);
        hint.setPadding((int) (20 * d), (int) (2 * d), (int) (20 * d), (int) (8 * d));
        pane.addView(hint);

        final LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(act);
        scroll.addView(list);
        // The list height is capped at the smaller of half the screen height and 420 dp; e.g. 1080
        // px high at density 2 gives min(540, 840) = 540 px.
        pane.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) Math.min(act.getResources().getDisplayMetrics().heightPixels * 0.5, 420 * d)));

        // Insertion order is kept, and a key repeated in entries keeps the label of its last
        // occurrence.
        final LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();
        final ArrayList<String> keys = new ArrayList<String>();
        if (entries != null) {
            for (String[] e : entries) {
                // Entries that are null, shorter than two items or lack a key are skipped; a null
                // label falls back to the key itself, so {"news", null} shows "news".
                if (e == null || e.length < 2 || e[0] == null) continue;
                keys.add(e[0]); labels.put(e[0], e[1] != null ? e[1] : e[0]);
            }
        }
        final List<String> saved = LayoutPrefs.orderKeys(act, prefsKey);
        // The display order is derived from the saved order and the keys present now, and copied
        // into a mutable list because moves reorder it in place.
        final ArrayList<String> order = new ArrayList<String>(LayoutPrefs.computeOrder(new ArrayList<String>(), saved, keys));
        // Copied into an ArrayList because visibility toggles add and remove keys directly in this
        // list.
        final ArrayList<String> hidden = new ArrayList<String>(LayoutPrefs.hiddenKeys(act, prefsKey));
        // الصف المفتوح للترتيب (▲▼) إن وُجد.
        final boolean[] expanded = {false};
        // A one-element array so that every listener and every rebuild see the same open key, not
        // a captured copy.
        final String[] expandedKey = {null};
        // The runnable is stored in an array that it also receives, so rows it builds can trigger
        // the next rebuild through rerender[0] without referring to a local that is not yet
        // assigned.
        final Runnable[] rerender = new Runnable[1];
        rerender[0] = new LayoutPrefsRefreshRunnable(list, order, labels,
                hidden, expanded, expandedKey, act, d, prefsKey, rerender);
        // The first run fills the list before the pane is returned; later runs come from user
        // actions.
        rerender[0].run();

        return pane;
    }

    /** يبني لوحة المجموعات (القائمة + إنشاء مجموعة جديدة). */
    private static LinearLayout buildGroupsPane(final Activity act, final float d) {
        final LinearLayout pane = new LinearLayout(act);
        pane.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(act);
        scroll.addView(list);
        // Same capping rule as the categories list but smaller; e.g. 1080 px at density 2 gives
        // min(453.6, 720), cast to 453 px.
        pane.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) Math.min(act.getResources().getDisplayMetrics().heightPixels * 0.42, 360 * d)));

        // صف الإنشاء: حقل الاسم + زر "إضافة مجموعة".
        final LinearLayout create = new LinearLayout(act);
        // The create row keeps LinearLayout's default horizontal orientation, so the field and
        // button sit side by side.
        create.setGravity(Gravity.CENTER_VERTICAL);
        create.setPadding((int) (16 * d), (int) (8 * d), (int) (16 * d), (int) (12 * d));
        final EditText newName = new EditText(act);
        newName.setHint(I18n.t("اكتب اسم المجموعة"));
        newName.setHintTextColor(ContextCompat.getColor(act, AppResources.color.brand_muted));
        newName.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_fg));
        // Weight 1 with zero width lets the name field take all width the button leaves.
        create.addView(newName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Button addBtn = new Button(act);
        addBtn.setText(I18n.t("إضافة مجموعة"));
        addBtn.setAllCaps(false);
        addBtn.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_accent));
        create.addView(addBtn);
        pane.addView(create);

        final Runnable[] rerender = new Runnable[1];
        rerender[0] = () -> populateGroups(list, act, d, rerender);
        // The initial run shows the saved groups, or the empty-state text when there are none.
        rerender[0].run();

        addBtn.setOnClickListener(new ItemClickListener(newName, act, rerender, 3));
        return pane;
    }

    /**
     * Only the positive button acts; the cancel button has no listener and just closes the prompt.
     */
    private static void confirmDelete(final Activity act, final LayoutPrefs.Group g, final Runnable rerender) {
        new AlertDialog.Builder(act, AppResources.style.FilterDialog)
                .setTitle(I18n.t("حذف المجموعة؟"))
                .setPositiveButton(I18n.t("حذف"),
                        new DialogClickDispatcher(act, g, rerender, 4))
                .setNegativeButton(I18n.t("إلغاء"), null).show();
    }

    private static void renamePrompt(final Activity act, final LayoutPrefs.Group g, final Runnable rerender) {
        final EditText nameIn = new EditText(act);
        // The field starts with the current name so that small edits are easy.
        nameIn.setText(g.name);
        new AlertDialog.Builder(act, AppResources.style.FilterDialog)
                .setTitle(I18n.t("إعادة تسمية المجموعة"))
                .setView(nameIn)
                .setPositiveButton(I18n.t("حفظ"),
                        new DialogActionListener(nameIn, act, g, rerender))
                .setNegativeButton(I18n.t("إلغاء"), null).show();
    }

    private static Button tab(Activity act, String text) {
        final Button b = new Button(act);
        b.setText(text);
        b.setAllCaps(false);
        // A transparent background leaves the text colour and weight set by style() as the only
        // active-tab cue.
        b.setBackgroundColor(Color.TRANSPARENT);
        // Focusable so that a D-pad can move between the two tabs.
        b.setFocusable(true);
        return b;
    }

    private static void style(Button b, boolean active, int accentColor, int fgColor) {
        b.setTextColor(active ? accentColor : fgColor);
        // Deriving from the current typeface keeps its family and changes only the bold/normal style.
        b.setTypeface(Typeface.create(b.getTypeface(), active ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * يطبّق إظهار/إخفاء عنصر: يحدّث قائمة "المخفي" ويحفظ، ثم يعيد بناء القائمة.
     */
    public static void onHiddenToggled(final List<String> hidden, final String key, final Activity act,
            final String prefsKey, final Runnable[] rerender, final LinearLayout list,
            final CompoundButton cb, final boolean isChecked) {
        // This and the following public methods only forward their arguments to the private bodies
        // further down.
        applyHiddenToggle(hidden, key, act, prefsKey, rerender, list, cb, isChecked);
    }

    /** يفتح ترتيب الصف أو يغلقه عند الضغط على مقبضه. */
    public static void onHandleClicked(final boolean[] expanded, final String key, final String[] expandedKey,
            final Runnable[] rerender, final LinearLayout list, final View from) {
        applyHandleToggle(expanded, key, expandedKey, rerender, list, from);
    }

    /** ينقل التصنيف المختار ▲/▼ داخل قائمة الترتيب ويحفظ. */
    public static void moveCategory(final List<String> order, final String key, final int dir,
            final Activity act, final String prefsKey, final Runnable[] rerender,
            final LinearLayout list, final View from) {
        moveCategoryBody(order, key, dir, act, prefsKey, rerender, list, from);
    }

    /** يعيد بناء صفوف قائمة التصنيفات. */
    public static void populateCategories(LinearLayout list, final ArrayList<String> order,
            final LinkedHashMap<String, String> labels, final ArrayList<String> hidden,
            final boolean[] expanded, final String[] expandedKey,
            final Activity act, final float d, final String prefsKey, final Runnable[] rerender) {
        fillCategories(list, order, labels, hidden, expanded, expandedKey, act, d, prefsKey, rerender);
    }

    /** يعيد بناء صفوف قائمة المجموعات. */
    public static void populateGroups(LinearLayout list, final Activity act, final float d,
            final Runnable[] rerender) {
        fillGroups(list, act, d, rerender);
    }

    public static void onCreateGroupClicked(EditText newName, final Activity act, final Runnable[] rerender,
            View v) {
        createGroupBody(newName, act, rerender, v);
    }

    public static void onRenameClicked(Activity act, LayoutPrefs.Group g, final Runnable[] rerender, View v) {
        handleRenameClick(act, g, rerender, v);
    }

    public static void onDeleteClicked(Activity act, LayoutPrefs.Group g, final Runnable[] rerender, View v) {
        handleDeleteClick(act, g, rerender, v);
    }

    public static void onRenameConfirmed(EditText nameIn, final Activity act, final LayoutPrefs.Group g,
            final Runnable rerender, DialogInterface dialog, int which) {
        applyRename(nameIn, act, g, rerender, dialog, which);
    }

    public static void onDeleteConfirmed(Activity act, LayoutPrefs.Group g, Runnable rerender,
            DialogInterface dialog, int which) {
        deleteGroupBody(act, g, rerender, dialog, which);
    }

    public static void showCategoriesTab(LinearLayout catPane, LinearLayout groupsPane, Button tabCats,
            int accentColor, int fgColor, Button tabGroups, View v) {
        applyCategoriesTab(catPane, groupsPane, tabCats, accentColor, fgColor, tabGroups, v);
    }

    public static void showGroupsTab(LinearLayout catPane, LinearLayout groupsPane, Button tabCats,
            int accentColor, int fgColor, Button tabGroups, View v) {
        applyGroupsTab(catPane, groupsPane, tabCats, accentColor, fgColor, tabGroups, v);
    }

    public static void onDialogDismissed(Runnable onDismiss, DialogInterface dialog) {
        runIfPresent(onDismiss, dialog);
    }

    /**
     * يطبّق إظهار/إخفاء عنصر: يحدّث قائمة "المخفي" ويحفظ، ثم يعيد بناء القائمة.
     */
    private static void applyHiddenToggle(List<String> hidden, String key,
            final Activity act, final String prefsKey, final Runnable[] rerender,
            final LinearLayout list, final CompoundButton cb, final boolean isChecked) {
        // A checked box means visible, so the key leaves the hidden list. Unchecking adds it only
        // when absent, which keeps the list free of duplicates.
        if (isChecked) hidden.remove(key); else if (!hidden.contains(key)) hidden.add(key);
        // The stored flag is the inverse of the checkbox: true means hidden.
        LayoutPrefs.setHiddenFlag(act, prefsKey, key, !isChecked);
        // The rebuild discards every row, including the checkbox just toggled, so the old view
        // reference is stale afterwards.
        rerender[0].run();
        // بعد إعادة بناء الصفوف يُبحث عن CheckBox العنصر نفسه بوسمه.
        final View refocus = list.findViewWithTag("toggle:" + key);
        // When no new view carries the tag, nothing is posted.
        if (refocus != null) {
            refocus.post(new ViewAction(refocus, 2));
        }
    }

    /**
     * يفتح ترتيب هذا الصف أو يغلقه عند الضغط على المقبض؛ يبقى صف واحد فقط مفتوحاً.
     */
    private static void applyHandleToggle(boolean[] expanded, String key, String[] expandedKey,
            final Runnable[] rerender, final LinearLayout list, final View from) {
        // Pressing the open row's handle closes it. Pressing any other handle opens that row
        // instead, so at most one row is ever open.
        if (expanded[0] && key.equals(expandedKey[0])) { expanded[0] = false; expandedKey[0] = null; }
        else { expanded[0] = true; expandedKey[0] = key; }
        rerender[0].run();
        // After the rebuild the new handle for the same key is found by tag and receives a posted
        // action, which runs after the current event finishes.
        final View refocus = list.findViewWithTag("handle:" + key);
        if (refocus != null) {
            refocus.post(new ViewAction(refocus, 2));
        }
    }

    /** ينقل التصنيف المختار ▲/▼ داخل قائمة الترتيب ويحفظ. */
    private static void moveCategoryBody(List<String> order, String key, int dir, final Activity act,
            final String prefsKey, final Runnable[] rerender, final LinearLayout list, View from) {
        // With order [a, b, c], key c and dir -1: i = 2 and j = 1, giving [a, c, b]. With dir +1,
        // j = 3 is out of range, so nothing moves.
        int i = order.indexOf(key), j = i + dir;
        // A key that is not in the order (i = -1) is also rejected here.
        if (i < 0 || j < 0 || j >= order.size()) return;
        String t = order.remove(i); order.add(j, t);
        // The whole new order is saved after every single move.
        LayoutPrefs.setOrder(act, prefsKey, order);
        rerender[0].run();
        // The arrow for the same direction is looked up in the rebuilt row, so repeated presses
        // keep acting on the same category.
        final View next = list.findViewWithTag((dir < 0 ? "up:" : "down:") + key);
        if (next != null) {
            next.post(new ViewAction(next, 2));
        }
    }

    /**
     * يملأ قائمة الترتيب بصف لكل تصنيف: CheckBox إظهار + الاسم + مقبض نقل [⇅]،
     * مع ▲▼ للصف المفتوح.
     */
    private static void fillCategories(LinearLayout list, final List<String> order,
            final Map<String, String> labels, final List<String> hidden, final boolean[] expanded,
            final String[] expandedKey, final Activity act, final float d, final String prefsKey,
            final Runnable[] rerender) {
        // Rows are always rebuilt completely rather than patched, so each row reflects the current
        // order, hidden list and open key.
        list.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            final String key = order.get(i);
            // A key with no label, e.g. a saved key absent from entries, is shown by its raw key.
            final String label = labels.containsKey(key) ? labels.get(key) : key;
            final boolean vis = !hidden.contains(key);
            // A row counts as open only while the flag is set and the key matches.
            final boolean isExpanded = expanded[0] && key.equals(expandedKey[0]);
            final LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            final int pad = (int) (12 * d), padV = (int) (6 * d);
            row.setPadding(pad, padV, pad, padV);
            if (isExpanded) {
                final GradientDrawable bg = new GradientDrawable();
                bg.setColor(ContextCompat.getColor(act, AppResources.color.brand_surface_hi));
                bg.setCornerRadius(10 * d);
                bg.setStroke((int) (2 * d), ContextCompat.getColor(act, AppResources.color.brand_accent));
                // Only the open row gets a rounded, accent-outlined background.
                row.setBackground(bg);
            }

            final CheckBox cb = new CheckBox(act);
            cb.setChecked(vis);
            // The description names the action the checkbox will perform: "hide" when the row is
            // visible and "show" when it is hidden.
            cb.setContentDescription(I18n.t(vis ? "إخفاء" : "إظهار"));
            cb.setOnCheckedChangeListener(new LayoutPrefsCheckListener(hidden, key, act, prefsKey, rerender, list));
            // Tag prefixes "toggle:", "handle:", "up:" and "down:" plus the key let controls be
            // found again after a rebuild. They stay unique while each key appears once.
            cb.setTag("toggle:" + key);
            row.addView(cb);

            final TextView tv = new TextView(act);
            tv.setText(label);
            // Hidden categories keep their row but use the muted text colour.
            tv.setTextColor(ContextCompat.getColor(act, vis ? AppResources.color.brand_fg : AppResources.color.brand_muted));
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // المقبض نفسه يُبدّل فتح ترتيب الصف — يُميَّز مظهرياً (لون مُعكوس) عند الفتح.
            final Button handle = new Button(act);
            handle.setText("\u21C5"); // ⇅
            handle.setAllCaps(false);
            // The open handle swaps colours: on-accent text over an accent background, instead of
            // accent text on a transparent one.
            handle.setTextColor(ContextCompat.getColor(act, isExpanded ? AppResources.color.brand_on_accent : AppResources.color.brand_accent));
            handle.setBackgroundColor(isExpanded ? ContextCompat.getColor(act, AppResources.color.brand_accent) : Color.TRANSPARENT);
            handle.setContentDescription(I18n.t("نقل"));
            handle.setFocusable(true);
            handle.setOnClickListener(new ClickDispatcher(expanded, key, expandedKey, rerender, list, 1));
            // عند فتح الترتيب: ▲/▼ على الريموت فوق المقبض ينقل التصنيف مباشرة.
            // The listener is set on every handle but does nothing unless this row was open when
            // built.
            handle.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events are handled, so the matching key-up events pass through
                // untouched.
                if (!isExpanded || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                // from = -1 yields to = -1, so no move happens. At an edge the value is clamped,
                // e.g. from = 0 with UP gives to = 0, also no move.
                int from = order.indexOf(key), to = from < 0 ? -1
                        : (keyCode == KeyEvent.KEYCODE_DPAD_UP ? Math.max(0, from - 1)
                        : Math.min(order.size() - 1, from + 1));
                // The order is saved and rebuilt only when the position actually changed.
                if (to != from) {
                    order.remove(from); order.add(to, key);
                    LayoutPrefs.setOrder(act, prefsKey, order);
                    rerender[0].run();
                    final View next = list.findViewWithTag("handle:" + key);
                    if (next != null) {
                        next.post(new ViewAction(next, 2));
                    }
                }
                // Up and down are consumed even when nothing moved, so at the top or bottom focus
                // stays on the handle instead of leaving the row.
                return true;
            });
            handle.setTag("handle:" + key); // لإيجاد المقبض نفسه بعد إعادة البناء
            final LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    (int) (40 * d), (int) (36 * d));
            // The gap before the handle reuses the vertical padding value.
            hlp.setMarginStart(padV);
            row.addView(handle, hlp);

            if (isExpanded) {
                final int bsz = (int) (40 * d);
                // Two passes create ▲ (dir -1) first and then ▼ (dir +1), in that order within the
                // row.
                for (int dirIdx = 0; dirIdx < 2; dirIdx++) {
                    final int dir = dirIdx == 0 ? -1 : 1;
                    final Button b = new Button(act);
                    b.setText(dir < 0 ? "\u25B2" : "\u25BC"); // ▲ / ▼
                    b.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_accent));
                    b.setBackgroundColor(Color.TRANSPARENT);
                    b.setTag((dir < 0 ? "up:" : "down:") + key);
                    int ix = order.indexOf(key);
                    // ▲ is disabled on the first row and ▼ on the last, e.g. in [a, b, c] the open
                    // row c gets only ▲ enabled.
                    b.setEnabled(dir < 0 ? ix > 0 : ix < order.size() - 1);
                    b.setOnClickListener(new ActionClickListener2(order, key, dir, act, prefsKey, rerender, list));
                    row.addView(b, new LinearLayout.LayoutParams(bsz, (int) (36 * d)));
                }
            }
            list.addView(row);
        }
    }

    /** يملأ قائمة المجموعات بصف لكل مجموعة: اسم + عدد عناصر + إعادة تسمية + حذف. */
    private static void fillGroups(LinearLayout list, final Activity act, final float d,
            final Runnable[] rerender) {
        // Groups are re-read from LayoutPrefs on every rebuild, so creations, renames and
        // deletions all show after rerender.
        list.removeAllViews();
        final List<LayoutPrefs.Group> groups = LayoutPrefs.groups(act);
        // When the list is empty the placeholder is added and the loop below adds nothing.
        if (groups.isEmpty()) {
            TextView empty = new TextView(act);
            empty.setText(I18n.t("لا توجد مجموعات بعد"));
            empty.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_muted));
            empty.setPadding((int) (20 * d), (int) (10 * d), (int) (20 * d), (int) (10 * d));
            list.addView(empty);
        }
        for (final LayoutPrefs.Group g : groups) {
            final LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            final int pad = (int) (12 * d), padV = (int) (6 * d);
            row.setPadding(pad, padV, pad, padV);
            TextView tv = new TextView(act);
            // Shows name, a dot, then the key count. Only exactly 1 uses the singular word, so 0
            // and 2 both use the plural.
            tv.setText(g.name + "  \u00b7  " + g.keys.size() + " " + I18n.t(g.keys.size() == 1 ? "عنصر" : "عناصر"));
            tv.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_fg));
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            final Button ren = new Button(act);
            ren.setText(I18n.t("إعادة تسمية"));
            ren.setAllCaps(false);
            ren.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_accent));
            // Rename and delete buttons use the same listener class with the same group and differ
            // only in the final argument.
            ren.setOnClickListener(new LayoutPrefsClickListener(act, g, rerender, 0));
            row.addView(ren);

            final Button del = new Button(act);
            del.setText(I18n.t("حذف"));
            del.setAllCaps(false);
            del.setTextColor(ContextCompat.getColor(act, AppResources.color.brand_danger));
            del.setOnClickListener(new LayoutPrefsClickListener(act, g, rerender, 1));
            row.addView(del);

            list.addView(row);
        }
    }

    private static void createGroupBody(EditText newName, final Activity act, final Runnable[] rerender, View v) {
        // Blank or whitespace-only names are ignored, and nothing is created or cleared.
        if (newName.getText().toString().trim().isEmpty()) return;
        LayoutPrefs.createGroup(act, newName.getText().toString().trim());
        // The field is cleared only after the trimmed name has been saved.
        newName.setText("");
        rerender[0].run();
    }

    private static void handleRenameClick(Activity act, LayoutPrefs.Group g, final Runnable[] rerender, View v) {
        // rerender[0] is read when the button is clicked, so the prompt gets the runnable already
        // assigned to the groups list.
        renamePrompt(act, g, rerender[0]);
    }

    private static void handleDeleteClick(Activity act, LayoutPrefs.Group g, final Runnable[] rerender, View v) {
        confirmDelete(act, g, rerender[0]);
    }

    private static void deleteGroupBody(Activity act, LayoutPrefs.Group g, Runnable rerender, DialogInterface dialog, int which) {
        // Deletion is by group id, not by name, and the list is rebuilt afterwards.
        LayoutPrefs.deleteGroup(act, g.id);
        rerender.run();
    }

    private static void applyRename(EditText nameIn, final Activity act, final LayoutPrefs.Group g,
            final Runnable rerender, DialogInterface dialog, int which) {
        String n = nameIn.getText().toString().trim();
        // An empty name after trimming leaves the group unchanged, but the list is still rebuilt.
        if (!n.isEmpty()) LayoutPrefs.renameGroup(act, g.id, n);
        rerender.run();
    }

    private static void applyCategoriesTab(LinearLayout catPane, LinearLayout groupsPane, Button tabCats, int accentColor,
            int fgColor, Button tabGroups, View v) {
        // Visibility and tab styling are switched together, so the bold accent tab always matches
        // the shown pane.
        catPane.setVisibility(View.VISIBLE);
        groupsPane.setVisibility(View.GONE);
        style(tabCats, true, accentColor, fgColor);
        style(tabGroups, false, accentColor, fgColor);
    }

    private static void applyGroupsTab(LinearLayout catPane, LinearLayout groupsPane, Button tabCats, int accentColor,
            int fgColor, Button tabGroups, View v) {
        catPane.setVisibility(View.GONE);
        groupsPane.setVisibility(View.VISIBLE);
        style(tabCats, false, accentColor, fgColor);
        style(tabGroups, true, accentColor, fgColor);
    }

    private static void runIfPresent(Runnable onDismiss, DialogInterface dialog) {
        // The callback is optional; with null, closing the dialog does nothing more.
        if (onDismiss != null) onDismiss.run();
    }

}
