/*
 * Drives HomeActivity end to end under Robolectric on a 1280×720 landscape screen, signed in to an
 * Xtream account as demo/demo. It checks what a user sees and where their clicks lead: shelves and
 * search, category browsing, filtering, favourites, continue-watching, layout preferences,
 * parental PIN and kids mode, reminders, channel numbers, profiles and back handling. Before each
 * test the shared catalog and channel list are emptied and parental control is locked. start then
 * launches Home on a section. Tests read the screen as text through texts and collect, click the
 * clickable parent of a text through card, find dialogs by title and wait for background loads
 * with until.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/* Home screen jobs, from the program's start signed in to the IPTV stand-in (stubs/iptv.py) as demo/demo, on a TV-sized
   screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeTest {
    private Context ctx;
    /**
     * Set by start and replaced when a profile switch recreates Home; grid, categories, click and
     * started all read it.
     */
    private HomeActivity home;

    /**
     * Clearing the static catalog and channel list keeps data loaded by one test out of the next.
     * Locking parental control gives each test the same locked start.
     */
    @Before public void signIn() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        Accounts.xtream(ctx);
        HomeShelves.clearCatalog();
        Channels.clear();
        new ParentalStore(ctx).lock();
    }

    private HomeActivity start(Models.Section section) throws Exception {
        Intent i = new Intent(ctx, HomeActivity.class).putExtra(HomeActivity.EXTRA_SECTION, section.name());
        // setup takes the activity through create, start and resume; the idle that follows lets
        // work posted during startup run.
        home = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        idle();
        return home;
    }

    private static void idle() throws InterruptedException {
        // Five rounds of 50 ms looper time with a 5 ms real sleep run posts and short delays, but
        // not network loads, which need until.
        for (int i = 0; i < 5; i++) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(5); }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each advancing the main looper 50 ms and sleeping 10 ms so
        // background threads can deliver: 20 s looper time and 4 s real sleep before failing with
        // "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Every text shown under v, in layout order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null);
        return out;
    }

    /**
     * Depth-first in child order, skipping any view that is not VISIBLE together with everything
     * under it. Non-empty TextView texts are appended to out when out is given. With want set, the
     * walk stops at the first TextView whose text equals want and returns that view; otherwise it
     * returns null.
     */
    private static View collect(View v, List<String> out, String want) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String t = ((TextView) v).getText().toString();
            if (out != null) out.add(t);
            if (t.equals(want)) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = collect(((ViewGroup) v).getChildAt(i), out, want);
            if (hit != null) return hit;
        }
        return null;
    }

    /** The clickable card or row that shows text. */
    private static View card(View root, String text) {
        // From the text view found, parents are climbed until one is clickable: the card or row
        // that handles the click.
        View v = collect(root, null, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /**
     * Both are read fresh on every call, which is what lets until poll them while data loads.
     */
    private List<String> grid() { return texts(home.findViewById(R.id.content)); }
    private List<String> categories() { return texts(home.findViewById(R.id.categories)); }

    private void click(int id) throws Exception { home.findViewById(id).performClick(); idle(); }

    /** The showing alert dialog with this title (the licence screen may be showing too). */
    private static AlertDialog dialog(String title) {
        // Dialogs are scanned newest first, because a title can belong to an earlier dialog that
        // has since closed. Only an AlertDialog still showing, with a title exactly equal to the
        // one asked for, is returned.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog d : shown) {
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * The idle lets the click handler finish and any dialog it opens appear before the next
     * lookup.
     */
    private static void press(AlertDialog d, int which) throws Exception { d.getButton(which).performClick(); idle(); }

    /**
     * Each call pops the next intent the activity started, so a second call returns a later
     * intent, or null when none is left.
     */
    private Intent started() { return shadowOf(home).getNextStartedActivity(); }

    @Test public void homeShelvesAndSearchAcrossEverything() throws Exception {
        start(Models.Section.HOME);
        View shelves = home.findViewById(R.id.home_shelves);
        // The movie shelf's title shows up only once the catalog has loaded, so the other shelves
        // are checked after it.
        until(() -> texts(shelves).contains("أحدث الأفلام"));
        assertTrue(texts(shelves).containsAll(List.of("أحدث المسلسلات", "القنوات المباشرة", "بيت الجد", "الإخبارية 24")));
        // The search box searches movies, series and channels at once.
        ((EditText) home.findViewById(R.id.search)).setText("ال");
        idle();
        List<String> found = texts(shelves);
        assertTrue(found.toString(), found.containsAll(List.of("الإخبارية 24", "رحلة إلى الجنوب", "بيت الجد")));
        assertFalse(found.contains("The Quiet Harbour"));
        ((EditText) home.findViewById(R.id.search)).setText("");
        idle();
        assertTrue(texts(shelves).contains("أحدث الأفلام"));
    }

    /**
     * The category list starts with the all-movies entry and the two derived language entries,
     * then the provider's own categories by name. Each pick waits until the other language's film
     * is gone, then checks its own film is still listed.
     */
    @Test public void browseMoviesByCategoryWithTheArabicAndForeignSplit() throws Exception {
        start(Models.Section.HOME);
        click(R.id.nav_movies);
        until(() -> grid().contains("The Quiet Harbour"));
        assertEquals(List.of("جميع الأفلام", "الأفلام العربية", "الأفلام الأجنبية", "أفلام عربية", "Movies | EN"), categories());
        assertTrue(grid().contains("رحلة إلى الجنوب"));
        card(home.findViewById(R.id.categories), "الأفلام العربية").performClick();
        until(() -> !grid().contains("The Quiet Harbour"));
        assertTrue(grid().contains("رحلة إلى الجنوب"));
        card(home.findViewById(R.id.categories), "Movies | EN").performClick();
        until(() -> !grid().contains("رحلة إلى الجنوب"));
        assertTrue(grid().contains("The Quiet Harbour"));
    }

    @Test public void filterAndSortDialog() throws Exception {
        start(Models.Section.LIVE);
        until(() -> grid().contains("قناة الأطفال"));
        TextView title = home.findViewById(R.id.content_title);
        // The unfiltered item count, read before filtering, is what the title's counts are
        // compared with.
        int total = ((RecyclerView) home.findViewById(R.id.content)).getAdapter().getItemCount();
        click(R.id.sort);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(R.id.filter_language)).check(R.id.lang_arabic);
        ((RadioGroup) d.findViewById(R.id.filter_sort)).check(R.id.sort_name_asc);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // With Arabic only and sorting by name, two channels remain in that order. The title then
        // ends "(2 / total)" and the filter button's label changes.
        assertEquals(List.of("الإخبارية 24", "قناة الأطفال"), names(grid()));
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("(2 / " + total + ")"));
        assertEquals(I18n.t("فلتر •"), ((TextView) home.findViewById(R.id.sort)).getText().toString());
        // Clear-all brings every channel back in the provider's order.
        click(R.id.sort);
        // The neutral button clears every filter and the sort, so the title drops back to
        // "(total)".
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(title.getText().toString().endsWith("(" + total + ")"));
    }

    /** Card titles among the texts of a grid (the meta lines hold a "·" or "★"). */
    private static List<String> names(List<String> texts) {
        List<String> out = new ArrayList<>();
        // Besides the meta lines, the fixed live badge and type labels are dropped, so only card
        // titles remain, in grid order.
        for (String t : texts) if (!t.contains("·") && !t.contains("★") && !t.contains("بث مباشر")
                && !t.equals("فيلم") && !t.equals("مسلسل")) out.add(t);
        return out;
    }

    @Test public void favouritesStarOpenAndReorder() throws Exception {
        start(Models.Section.LIVE);
        until(() -> grid().contains("قناة الأطفال"));
        for (String name : List.of("قناة الأطفال", "الإخبارية 24")) {
            // The star is the ImageButton among the row's direct children; if there are several,
            // the last is used.
            View row = card(home.findViewById(R.id.content), name);
            ImageButton star = null;
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
                if (((ViewGroup) row).getChildAt(i) instanceof ImageButton) star = (ImageButton) ((ViewGroup) row).getChildAt(i);
            star.performClick();
            idle();
        }
        click(R.id.nav_favorites);
        // Favourites are listed in the order they were starred.
        assertEquals(List.of("قناة الأطفال", "الإخبارية 24"), names(grid()));
        click(R.id.fav_order);
        AlertDialog d = dialog(I18n.t("ترتيب المفضلة"));
        List<View> ups = new ArrayList<>();
        // Every up button in the dialog is collected in tree order. The second one moves the
        // second favourite above the first, and saving shows the swapped order.
        findByDescription(d.getWindow().getDecorView(), I18n.t("لفوق"), ups);
        ups.get(1).performClick();
        idle();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("الإخبارية 24", "قناة الأطفال"), names(grid()));
        // Favourites read back from the store keep an episode's series and a movie's added time.
        Models.MediaEntry episode = new Models.MediaEntry(5001, "الحلقة 1", "mp4", "episode", "", "");
        episode.seriesId = 2001;
        Models.MediaEntry film = movie();
        film.addedAt = 1_700_000_000L;
        // These entries go straight into the store. The detour to the live tab and back rebuilds
        // the favourites grid from what the store reads back.
        new FavoriteStore(ctx).toggle(episode);
        new FavoriteStore(ctx).toggle(film);
        click(R.id.nav_live);
        click(R.id.nav_favorites);
        card(home.findViewById(R.id.content), "الحلقة 1").performClick();
        // The episode's seriesId reaches the started screen as series_id, and the film's addedAt
        // as added_at.
        assertEquals(2001, started().getIntExtra("series_id", 0));
        card(home.findViewById(R.id.content), "رحلة إلى الجنوب").performClick();
        assertEquals(1_700_000_000L, started().getLongExtra("added_at", 0));
    }

    /**
     * Collects every match in depth-first order, hidden views included; a null content description
     * compares as an empty string.
     */
    private static void findByDescription(View v, String desc, List<View> out) {
        if (desc.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            findByDescription(((ViewGroup) v).getChildAt(i), desc, out);
    }

    private static Models.MediaEntry movie() {
        // Each call builds a new entry; continueWatching saves progress with one instance and
        // shows it through another, which works because both have the same key().
        return new Models.MediaEntry(201, "رحلة إلى الجنوب", "mp4", "movie", "7.4", "", "");
    }

    @Test public void continueWatching() throws Exception {
        // 900000 ms watched of 3600000 ms is a quarter, which is why the continue tab's text is
        // expected to carry 25.
        new WatchProgressStore(ctx).update(movie().key(), 900_000, 3_600_000, movie(), 0);
        start(Models.Section.HOME);
        View shelves = home.findViewById(R.id.home_shelves);
        until(() -> texts(shelves).contains(I18n.t("استكمال المشاهدة")));
        // The shelf card shows the progress bar under the poster.
        View poster = card(shelves, "رحلة إلى الجنوب");
        boolean bar = false;
        for (int i = 0; i < ((ViewGroup) poster).getChildCount(); i++) {
            View c = ((ViewGroup) poster).getChildAt(i);
            // The bar is a visible child of the card that is neither a group nor the star button,
            // with a layout height under 20 dp (20 × density in pixels).
            if (!(c instanceof ViewGroup) && !(c instanceof ImageButton) && c.getVisibility() == View.VISIBLE
                    && c.getLayoutParams().height < 20 * c.getResources().getDisplayMetrics().density) bar = true;
        }
        assertTrue(bar);
        click(R.id.nav_continue);
        assertTrue(grid().toString(), grid().contains("رحلة إلى الجنوب"));
        assertTrue(String.join("|", grid()).contains("25\u066a"));
    }

    @Test public void hideReorderAndGroupCategories() throws Exception {
        start(Models.Section.LIVE);
        until(() -> categories().contains("Sports | EN"));
        click(R.id.layout_prefs);
        AlertDialog d = dialog(I18n.t("تخصيص الأقسام"));
        View box = d.getWindow().getDecorView();
        ((CheckBox) box.findViewWithTag("toggle:2")).setChecked(false);
        // toggle:2 is unchecked to hide a category; handle:4 then selects the category at position
        // 4 and up:4 moves it up. Afterwards Sports | EN is gone and FR | Cinéma is above أطفال.
        box.findViewWithTag("handle:4").performClick();
        box.findViewWithTag("up:4").performClick();
        // A group made in the second tab.
        View groupsTab = collect(box, null, I18n.t("مجموعاتي"));
        groupsTab.performClick();
        ((EditText) firstOf(box, EditText.class)).setText("مختاراتي");
        // The group is named in the second tab's text field and added there; it only reaches the
        // category list once the dialog is saved.
        collect(box, null, I18n.t("إضافة مجموعة")).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        until(() -> categories().contains("مختاراتي"));
        List<String> cats = categories();
        assertFalse(cats.contains("Sports | EN"));
        assertTrue(cats.toString(), cats.indexOf("FR | Cinéma") < cats.indexOf("أطفال"));
        // The group's members arrive by sync from another device; the group row shows just them.
        LayoutPrefs.Group g = LayoutPrefs.groups(ctx).get(0);
        JSONObject snap = LayoutPrefs.loadRaw(ctx);
        // Moving at one second ahead and giving the group the key live:104 makes the snapshot the
        // one mergeFromServer takes, which it reports by returning true. Opening the group then
        // lists only channel 104.
        snap.put("at", System.currentTimeMillis() + 1000);
        snap.getJSONArray("groups").getJSONObject(0).put("keys", new JSONArray().put("live:104"));
        assertTrue(LayoutPrefs.mergeFromServer(ctx, snap));
        card(home.findViewById(R.id.categories), g.name).performClick();
        until(() -> names(grid()).equals(List.of("قناة الأطفال")));
        // Rename, then delete, from the groups tab.
        click(R.id.layout_prefs);
        View again = dialog(I18n.t("تخصيص الأقسام")).getWindow().getDecorView();
        // Reopening the dialog shows the groups tab again; rename opens its own dialog, which is
        // found by title.
        collect(again, null, I18n.t("مجموعاتي")).performClick();
        collect(again, null, I18n.t("إعادة تسمية")).performClick();
        idle();
        AlertDialog rename = dialog(I18n.t("إعادة تسمية المجموعة"));
        ((EditText) firstOf(rename.getWindow().getDecorView(), EditText.class)).setText("سهرة");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("سهرة", LayoutPrefs.groups(ctx).get(0).name);
        // Delete is clicked in the same customisation dialog, still open after the rename dialog
        // closed, and a confirmation must be accepted before the group is gone.
        collect(again, null, I18n.t("حذف")).performClick();
        idle();
        press(dialog(I18n.t("حذف المجموعة؟")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(LayoutPrefs.groups(ctx).isEmpty());
    }

    /**
     * Returns the first view of the given type whose isShown is true, meaning it and every
     * ancestor are visible. The dialogs' text fields are found this way.
     */
    private static View firstOf(View v, Class<?> type) {
        if (type.isInstance(v) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = firstOf(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Profile menu → parental control (with the PIN when it asks) → the option that holds text. */
    private void parentalOption(String text) throws Exception { parentalOption(text, null); }

    private void parentalOption(String text, String pin) throws Exception {
        click(R.id.profile);
        AlertDialog menu = dialog(I18n.t("الحسابات"));
        // The profile menu lists the profiles first; parental control is taken as the item at
        // profiles().size() + 2, so this index moves whenever a profile is added.
        shadowOf(menu).clickOnItem(new SessionStore(ctx).profiles().size() + 2);
        idle();
        if (pin != null) enterPin(pin);
        AlertDialog options = dialog(I18n.t("الرقابة الأبوية"));
        CharSequence[] items = shadowOf(options).getItems();
        // The option is picked by substring match on its label. If none matches, the test fails
        // with the text it looked for.
        for (int i = 0; i < items.length; i++) if (items[i].toString().contains(text)) { shadowOf(options).clickOnItem(i); idle(); return; }
        throw new AssertionError(text);
    }

    private void enterPin(String pin) throws Exception {
        // Enters the PIN in the protected-content prompt and confirms it.
        AlertDialog ask = dialog(I18n.t("محتوى محمي"));
        ((EditText) firstOf(ask.getWindow().getDecorView(), EditText.class)).setText(pin);
        press(ask, DialogInterface.BUTTON_POSITIVE);
    }

    private void savePin(String pin) throws Exception {
        // Types the PIN into the set-PIN dialog and saves it.
        AlertDialog d = dialog(I18n.t("تعيين رمز PIN"));
        ((EditText) firstOf(d.getWindow().getDecorView(), EditText.class)).setText(pin);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void aPinShorterThanFourDigitsIsRefused() throws Exception {
        start(Models.Section.LIVE);
        parentalOption("PIN");
        savePin("123");
        // A three-digit PIN is refused with a toast and leaves parental control off; the toast
        // text is compared after going through I18n.t.
        assertEquals(I18n.t("\u0627\u0644\u0631\u0645\u0632 \u0642\u0635\u064a\u0631 \u062c\u062f\u064b\u0627"), ShadowToast.getTextOfLatestToast());
        assertFalse(new ParentalStore(ctx).enabled());
    }

    @Test public void parentalPinLocksCategories() throws Exception {
        start(Models.Section.LIVE);
        until(() -> categories().contains("أخبار عربية"));
        parentalOption("PIN");
        // Saving a four-digit PIN turns parental control on.
        savePin("2468");
        assertTrue(new ParentalStore(ctx).enabled());
        parentalOption(I18n.t("قفل/فتح"));
        AlertDialog pick = dialog(I18n.t("التصنيفات المقفولة"));
        // Locking the first category in the picker removes أخبار عربية from the live categories,
        // while أطفال stays.
        shadowOf(pick).clickOnItem(0);
        press(pick, DialogInterface.BUTTON_POSITIVE);
        until(() -> categories().contains("أطفال") && !categories().contains("أخبار عربية"));
        // The parental menu itself now asks for the PIN; a wrong one keeps it closed.
        click(R.id.profile);
        shadowOf(dialog(I18n.t("الحسابات"))).clickOnItem(new SessionStore(ctx).profiles().size() + 2);
        idle();
        // With a PIN set, the parental menu asks for it first; a wrong one shows the error toast
        // and leaves the store locked.
        enterPin("1111");
        assertEquals(I18n.t("رمز PIN غير صحيح"), ShadowToast.getTextOfLatestToast());
        assertFalse(new ParentalStore(ctx).isUnlocked());
    }

    @Test public void kidsModeShowsKidsCategoriesUntilTheDailyLimitIsSpent() throws Exception {
        // The PIN is set and verified before Home starts, so the store is unlocked and kids mode
        // can be turned on without a prompt.
        new ParentalStore(ctx).setPin("2468");
        new ParentalStore(ctx).verify("2468");
        FavoriteStore favourites = new FavoriteStore(ctx);
        // Two channels are starred; under kids mode only channel 104 is expected to show.
        favourites.toggle(new Models.MediaEntry(101, "الإخبارية 24", "ts", "live", "", "", "", false, 0, "news24.ar", "1"));
        favourites.toggle(new Models.MediaEntry(104, "قناة الأطفال", "ts", "live", "", "", "", false, 0, "kids.ar", "3"));
        start(Models.Section.HOME);
        parentalOption(I18n.t("وضع الأطفال"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.kids_badge).getVisibility());
        click(R.id.nav_live);
        until(() -> categories().contains("أطفال"));
        // Kids mode narrows the live categories to the all-channels entry and أطفال.
        assertEquals(List.of(I18n.t("جميع القنوات"), "أطفال"), categories());
        // Favourites show only the kid channel, also once a star has changed.
        click(R.id.nav_favorites);
        assertEquals(List.of("قناة الأطفال"), names(grid()));
        View kid = card(home.findViewById(R.id.content), "قناة الأطفال");
        ((ViewGroup) kid).getChildAt(((ViewGroup) kid).getChildCount() - 1).performClick();
        // The card's last child is clicked. Unstarring the only favourite shown leaves the kids
        // favourites grid empty.
        idle();
        assertEquals(List.of(), names(grid()));
        // Kids mode locks parental control: the menu asks for the PIN, and so does leaving kids mode.
        parentalOption(I18n.t("وضع الأطفال"), "2468");
        // The PIN is entered twice here: once to open the parental menu, once more to confirm
        // leaving kids mode.
        enterPin("2468");
        assertFalse(new ParentalStore(ctx).kids());
        // Once today's allowance is spent, kids mode cannot be entered.
        Kids.setDailyLimitMinutes(ctx, 30);
        // With a 30-minute daily limit, 31 minutes of use spends the allowance, so turning kids
        // mode on is refused with a toast.
        Kids.addUsage(ctx, 31 * 60_000L);
        parentalOption(I18n.t("وضع الأطفال"));
        assertFalse(new ParentalStore(ctx).kids());
        assertEquals(I18n.t("\u062e\u0644\u0635 \u0648\u0642\u062a \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629 \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0629"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test public void openingAnItemShowsDetailsOrPlays() throws Exception {
        new HistoryStore(ctx).add(new Models.MediaEntry(101, "الإخبارية 24", "ts", "live", "", "", "", false, 0, "news24.ar", "1"));
        start(Models.Section.HOME);
        View shelves = home.findViewById(R.id.home_shelves);
        until(() -> texts(shelves).contains("أحدث الأفلام"));
        // A series card opens DetailsActivity rather than playing.
        card(shelves, "بيت الجد").performClick();
        assertEquals(DetailsActivity.class.getName(), started().getComponent().getClassName());
        // A channel from the history shelf zaps through the history.
        View historyShelf = collect(shelves, null, I18n.t("شاهدت مؤخراً"));
        // The history shelf's list is the view that comes right after its title within the same
        // parent; its first child is the channel added to history.
        View row = (View) historyShelf.getParent();
        RecyclerView list = (RecyclerView) ((ViewGroup) row).getChildAt(((ViewGroup) row).indexOfChild(historyShelf) + 1);
        list.getChildAt(0).performClick();
        Intent play = started();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("history", play.getStringExtra("zap_scope"));
        // The stream URL carries the account's demo/demo credentials and stream id 101.
        assertTrue(play.getStringExtra("url").contains("/live/demo/demo/101."));
        click(R.id.nav_movies);
        until(() -> grid().contains("رحلة إلى الجنوب"));
        // Movie cards open DetailsActivity as well, from the movies grid as from the shelves.
        card(home.findViewById(R.id.content), "رحلة إلى الجنوب").performClick();
        assertEquals(DetailsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void aDueReminderIsOfferedOnHomeAndPlaysItsChannel() throws Exception {
        // now is in seconds, matching the offsets added to it. A programme starting 30 s from now
        // and ending 1800 s from now counts as due, so its dialog shows on Home.
        long now = System.currentTimeMillis() / 1000;
        Models.MediaEntry news = new Models.MediaEntry(101, "الإخبارية 24", "ts", "live", "", "", "", false, 0, "news24.ar", "1");
        Reminders.toggle(ctx, news, new Models.EpgEntry("نشرة الأخبار", "", now + 30, now + 1800, false, ""));
        start(Models.Section.HOME);
        AlertDialog due = dialog(I18n.t("بدأ الآن: ") + "نشرة الأخبار");
        press(due, DialogInterface.BUTTON_POSITIVE);
        Intent play = started();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Played from a reminder, the player is given only this channel to zap through, unlike the
        // history scope.
        assertEquals("single", play.getStringExtra("zap_scope"));
    }

    private void key(int code) throws Exception {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Advancing the looper 2 s lets work the key handler posts with a delay run before the
        // test checks what was started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        idle();
    }

    @Test public void channelNumberAndLastChannel() throws Exception {
        start(Models.Section.HOME);
        until(() -> Channels.list().size() > 2);
        home.findViewById(R.id.nav_home).requestFocus();
        // Channel numbers start at 1, so 2 plays the entry at index 1.
        key(KeyEvent.KEYCODE_2);
        Intent play = started();
        assertEquals(Channels.list().get(1).name, play.getStringExtra("name"));
        key(KeyEvent.KEYCODE_9);
        assertNull(started());
        // A number with no channel starts nothing and shows a toast ending in that number.
        assertEquals(I18n.t("لا توجد قناة بالرقم ") + 9, ShadowToast.getTextOfLatestToast());
        // 0 goes back to the channel watched before the current one.
        List<Models.MediaEntry> list = Channels.list();
        Channels.note(ctx, list.get(0), list, 0);
        // Channels 0 and then 2 are noted as watched, so 0 goes back to channel 0, the one before
        // the current one.
        Channels.note(ctx, list.get(2), list, 2);
        key(KeyEvent.KEYCODE_0);
        assertEquals(list.get(0).name, started().getStringExtra("name"));
    }

    @Test public void profileMenuSwitchAddAndRename() throws Exception {
        // A second Xtream profile is added and becomes the active one.
        SessionStore store = Accounts.xtream(ctx, "soon", "soon");
        String soon = store.activeId();
        start(Models.Section.HOME);
        click(R.id.profile);
        // Item 2 is add-profile: it opens LoginActivity with add_profile set.
        shadowOf(dialog(I18n.t("الحسابات"))).clickOnItem(2);
        Intent add = started();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add_profile", false));
        click(R.id.profile);
        // Item 3 renames the active profile; the new label is saved in the store and shown on
        // Home's profile name at once.
        shadowOf(dialog(I18n.t("الحسابات"))).clickOnItem(3);
        idle();
        AlertDialog name = dialog(I18n.t("اسم الحساب"));
        ((EditText) firstOf(name.getWindow().getDecorView(), EditText.class)).setText("البيت");
        press(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("البيت", new SessionStore(ctx).active().label);
        assertEquals("البيت", ((TextView) home.findViewById(R.id.profile_name)).getText().toString());
        // Switching makes the other account active and rebuilds the screen for it.
        click(R.id.profile);
        shadowOf(dialog(I18n.t("الحسابات"))).clickOnItem(0);
        idle();
        // Item 0 switches profiles, so the active id is no longer that of the added profile.
        assertFalse(soon.equals(new SessionStore(ctx).activeId()));
    }

    @Test public void switchingProfileShowsThatProfilesCatalogueAndChannels() throws Exception {
        String xtream = new SessionStore(ctx).activeId();
        Accounts.m3u(ctx);
        // Both profiles exist, and the Xtream profile is made active again before Home starts.
        new SessionStore(ctx).setActive(xtream);
        start(Models.Section.HOME);
        // The series meta line with rating 8.1 shows the Xtream catalog has loaded.
        until(() -> texts(home.findViewById(R.id.home_shelves)).contains("مسلسل  ★ 8.1"));
        click(R.id.profile);
        shadowOf(dialog(I18n.t("الحسابات"))).clickOnItem(1);
        idle();
        // the menu's switch recreated Home for the playlist profile
        home = (HomeActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        until(() -> texts(home.findViewById(R.id.home_shelves)).contains("بيت الجد S01E01"));
        assertFalse(texts(home.findViewById(R.id.home_shelves)).contains("مسلسل  ★ 8.1"));
        // number 2 is the playlist's second channel, whose link the player asks the profile's source for
        home.findViewById(R.id.nav_home).requestFocus();
        key(KeyEvent.KEYCODE_2);
        Intent play = started();
        assertEquals("Sport One HD", play.getStringExtra("name"));
        // The callback adds either the URL or the error text, so any answer ends the wait; the
        // assert then tells which one it was.
        List<String> url = new ArrayList<>();
        AccountSources.forActiveProfile(ctx).streamUrl(new Models.MediaEntry(play.getIntExtra("stream_id", 0),
                play.getStringExtra("name"), "ts", "live", "", ""), new AccountSource.Callback<String>() {
            @Override public void onSuccess(String u) { url.add(u); }
            @Override public void onError(String e) { url.add(e); }
        });
        until(() -> !url.isEmpty());
        // The playlist's second channel resolves to stream 102 on the IPTV server, under the
        // demo/demo path.
        assertEquals(StandIns.IPTV + "/live/demo/demo/102.ts", url.get(0));
    }

    @Test public void backGoesToTheTabThenHomeThenExitsOnASecondPress() throws Exception {
        start(Models.Section.LIVE);
        until(() -> grid().contains("قناة الأطفال"));
        // On a TV remote (not in touch mode), with focus in the content.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Touch mode is off, so focus moves as it would on a remote.
        idle();
        // Robolectric reports the focused view through its shadow.
        shadowOf(home).setCurrentFocus(home.findViewById(R.id.search));
        // The first back press moves focus from the search field to the Live tab. The second, from
        // the tab, shows the home scroll. The third only arms exit, and the fourth finishes.
        home.onBackPressed();
        View live = home.findViewById(R.id.nav_live);
        assertTrue(live.isFocused());
        shadowOf(home).setCurrentFocus(live);
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_scroll).getVisibility());
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // A second press after the exit window arms again instead of leaving.
        assertEquals(HomeActivity.BackStep.ARM_EXIT, HomeActivity.backStep(true, true, 12_500, 10_000));
        // Apart from the press time, the calls match. A press at 11500 against 10000 exits, while
        // one at 12500 arms again, so the exit window ends somewhere between 1500 and 2500 ms.
        assertEquals(HomeActivity.BackStep.EXIT, HomeActivity.backStep(true, true, 11_500, 10_000));
    }
}
