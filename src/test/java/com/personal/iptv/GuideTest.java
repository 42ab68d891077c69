/*
 * Exercises the Guide tab of HomeActivity against StandIns. Each test begins with EpgFeed.clear()
 * and a fresh sign-in, so no guide cached by an earlier test is reused. openGuide clicks the tab
 * and waits until the grid has rows or shows its empty view. The helpers then read the ruler's
 * first tick and find programme blocks by the start and end seconds kept in each block's g_grid
 * tag. The tests cover moving the window, search dimming, tapping a running or a future programme,
 * the reminder path from dialog to AlarmManager, ReminderReceiver and the notification's Home
 * intent, the XMLTV link dialog, and the identity of EpgFeed's cached guide.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/* The guide grid on the IPTV stand-in's EPG (Xtream short EPG, XMLTV for M3U), playing and reminding
   from it, the reminder alarm and notification, the XMLTV link dialog and the EPG caches. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * Started once for the class; every test's guide data comes from StandIns.IPTV.
     */
    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    /**
     * Set by openGuide, which must run before row, blockAt or firstTick are used.
     */
    private HomeActivity activity;
    private View root;

    /* Home, signed in, on its Guide tab: the first live category's channels in the grid. */
    private void openGuide() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tab is opened by clicking nav_guide, the same path a user takes.
        activity.findViewById(R.id.nav_guide).performClick();
        root = activity.findViewById(R.id.guide_pane);
        // Either outcome ends the wait, so tests that need rows assert on them afterwards.
        H5.until(() -> ((ViewGroup) root.findViewById(R.id.g_rows)).getChildCount() > 0 || H5.shown(root, R.id.g_none));
    }

    @Before public void signIn() {
        // Clearing before sign-in makes each test fetch its EPG again.
        EpgFeed.clear();
        H5.signIn();
    }

    private ViewGroup row(int i) { return (ViewGroup) ((ViewGroup) root.findViewById(R.id.g_rows)).getChildAt(i); }

    private String firstTick() { return ((TextView) ((ViewGroup) root.findViewById(R.id.g_ruler)).getChildAt(0)).getText().toString(); }

    /**
     * Returns the block whose g_grid tag [start, end), in epoch seconds, contains at. For example,
     * a block tagged {1000, 2800} matches 1000 and 2799 but not 2800, so a time on a boundary
     * belongs to the later block.
     */
    private View blockAt(int r, long at) {
        ViewGroup row = row(r);
        for (int i = 0; i < row.getChildCount(); i++) {
            long[] g = (long[]) row.getChildAt(i).getTag(R.id.g_grid);
            if (g[0] <= at && at < g[1]) return row.getChildAt(i);
        }
        // Fails the test and names the time when no block covers it.
        throw new AssertionError("no block at " + at);
    }

    @Test public void gridShowsThreeHoursMovesTwoHoursAndSearches() {
        openGuide();
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.g_rows)).getChildCount());
        // start rounds now down to a multiple of 1800 s: a now that is 1234 s past such a multiple
        // gives the window start 1234 s earlier, and that time is the first ruler tick.
        long now = System.currentTimeMillis() / 1000L, start = now - now % 1800;
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        assertEquals(hhmm.format(new Date(start * 1000)), firstTick());
        assertTrue(H5.shown(root, R.id.g_now_line));
        // a 30-minute channel fills the window with programmes from the stand-in's short EPG
        assertTrue(row(0).getChildCount() >= 6);
        // Each step moves the window by 7200 s. One step back then two forward leave it two hours
        // past start, where the now line is off screen.
        root.findViewById(R.id.g_prev).performClick();
        assertEquals(hhmm.format(new Date((start - 7200) * 1000)), firstTick());
        root.findViewById(R.id.g_next).performClick();
        root.findViewById(R.id.g_next).performClick();
        assertEquals(hhmm.format(new Date((start + 7200) * 1000)), firstTick());
        assertFalse(H5.shown(root, R.id.g_now_line));
        // g_now returns to the half-hour window that contains the present.
        root.findViewById(R.id.g_now).performClick();
        assertEquals(hhmm.format(new Date(start * 1000)), firstTick());

        ((EditText) activity.findViewById(R.id.search)).setText("نشرة");
        // With a condition that is already true, until skips its loop and idles the main looper
        // once, applying the search filter's posted work.
        H5.until(() -> true);
        int hits = 0;
        for (int i = 0; i < row(0).getChildCount(); i++) {
            View b = row(0).getChildAt(i);
            boolean match = "نشرة الأخبار".equals(b.getTag());
            // A block's plain tag is its title. Exact matches keep alpha 1 and every other block
            // drops to 0.35.
            assertEquals(match ? 1f : 0.35f, b.getAlpha(), 0.001f);
            if (match) hits++;
        }
        assertTrue(hits > 0);
        ((EditText) activity.findViewById(R.id.search)).setText("");
        H5.until(() -> true);
        // Once the search is emptied, the running block is back at full alpha.
        assertEquals(1f, blockAt(0, now).getAlpha(), 0.001f);
    }

    @Test public void runningProgrammePlaysItsChannel() {
        openGuide();
        // A block covering the current second is running, so clicking it starts the player for
        // stream 101 at once.
        blockAt(0, System.currentTimeMillis() / 1000L).performClick();
        Intent play = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, play.getIntExtra("stream_id", 0));
    }

    @Test public void reminderIsSetFiresOnceOpensTheChannelAndIsCancelled() {
        // The permission and the channel are set up first so that ReminderReceiver can post its
        // notification later in the test.
        Shadows.shadowOf(H5.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.createChannel(H5.app());
        openGuide();
        long now = System.currentTimeMillis() / 1000L;
        // A programme an hour ahead has not started, so the click opens a dialog instead of the
        // player, and its positive button sets the reminder.
        blockAt(0, now + 3600).performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        H5.until(() -> true);
        List<Reminders.Item> items = Reminders.all(H5.app());
        assertEquals(1, items.size());
        Reminders.Item it = items.get(0);
        assertEquals(101, it.channelId);

        ShadowAlarmManager alarms = Shadows.shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // a minute before the start, or the inexact window of up to ten minutes that ends there
        long fire = (it.start - 60) * 1000L;
        assertTrue(alarm.getTriggerAtMs() <= fire && alarm.getTriggerAtMs() >= fire - 600_000L);
        // The alarm's saved intent is delivered to ReminderReceiver by hand instead of waiting for
        // the alarm time.
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        new ReminderReceiver().onReceive(H5.app(), fired);
        NotificationManager nm = H5.app().getSystemService(NotificationManager.class);
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification opens HomeActivity with the reminder id, and Home then starts the
        // player for channel 101 by itself.
        Intent open = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(it.id, open.getStringExtra(Reminders.EXTRA_ID));
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        H5.until(() -> true);
        Intent play = Shadows.shadowOf(opened).getNextStartedActivity();
        assertEquals(101, play.getIntExtra("stream_id", 0));
        // fired once: a second delivery and a re-arm add nothing
        new ReminderReceiver().onReceive(H5.app(), fired);
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        // The shadow's alarms are emptied first, so a null next alarm after rescheduleAll shows
        // the fired reminder was not armed again.
        alarms.getScheduledAlarms().clear();
        Reminders.rescheduleAll(activity);
        assertNull(alarms.getNextScheduledAlarm());

        // the block now carries the bell; the same dialog cancels
        blockAt(0, now + 3600).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        H5.until(() -> true);
        assertTrue(Reminders.all(H5.app()).isEmpty());
    }

    @Test public void xmltvLinkIsCheckedSavedAndFeedsAnM3uGuide() throws Exception {
        // The XMLTV link that the dialog should accept.
        String xmltv = Accounts.XMLTV;
        // an M3U account as sign-in saves it: its guide comes from the XMLTV link given after "|"
        Accounts.m3u(H5.app()).setEpgUrl("");
        // The saved EPG URL is emptied, yet the grid still fills from the link carried after "|"
        // in the M3U address.
        openGuide();
        assertFalse(H5.shown(root, R.id.g_none));
        assertTrue(row(0).getChildCount() >= 6);

        boolean[] reloaded = {false};
        // The callback records whether the dialog asked the guide to reload.
        GuideView.linkDialog(activity, () -> reloaded[0] = true);
        H5.until(() -> true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = findEdit(d.getWindow().getDecorView());
        // An ftp address is refused: the dialog stays open, no reload is asked for, and the saved
        // link stays empty.
        field.setText("ftp://example/epg.xml");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        H5.until(() -> true);
        assertTrue(d.isShowing());
        assertFalse(reloaded[0]);
        assertEquals("", new SessionStore(H5.app()).epgUrl());
        // The XMLTV link is accepted: it is saved, the dialog closes and the reload callback runs.
        field.setText(xmltv);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        H5.until(() -> true);
        assertFalse(d.isShowing());
        assertTrue(reloaded[0]);
        assertEquals(xmltv, new SessionStore(H5.app()).epgUrl());
        // A null callback is allowed, and input of only spaces clears the saved link to empty.
        GuideView.linkDialog(activity, null);
        H5.until(() -> true);
        d = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(d.getWindow().getDecorView()).setText("  ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        H5.until(() -> true);
        assertEquals("", new SessionStore(H5.app()).epgUrl());
    }

    @Test public void clearingDropsTheCachedGuide() {
        // With a link saved, EpgFeed.file returns the same Guide object on a second call; after
        // clear() it builds a new one.
        new SessionStore(H5.app()).setEpgUrl(StandIns.IPTV + "/xmltv.php?username=demo&password=demo");
        EpgXml.Guide first = EpgFeed.file(H5.app());
        assertNotNull(first);
        assertSame(first, EpgFeed.file(H5.app()));
        EpgFeed.clear();
        assertNotSame(first, EpgFeed.file(H5.app()));
    }

    /**
     * Depth-first, returning the first EditText in child order, or null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
