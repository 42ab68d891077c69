/*
 * Checks PlayerActivity end to end against the server at StandIns.IPTV. Each test signs in, then
 * starts playback from a bare launcher Activity, or from Details or Home, exactly as the app
 * would. It then takes the intent that was started, builds the player from it with Robolectric,
 * drives the player with keys, clicks and dialogs, and reads the resulting ExoPlayer state or
 * media URI. The helpers until and idle advance the paused main looper in 50 ms steps and add
 * short real sleeps, so network replies from other threads can land. The player field is shared
 * with close(); a test that destroys the player itself sets the field to null.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/*
 * The player's jobs, each started the way the app starts it (Launcher.play*, or Details for a movie)
 * against the IPTV stand-in, signed in as its demo account. No licence block is recorded; nothing here passes one.
 */
@RunWith(RobolectricTestRunner.class)
// The plain Application: SohbatnaApp's start-up licence check would record the stand-in's refusal before a test
// opens the player, and these tests start the player when no block is recorded.
@Config(application = Application.class)
public class PlayerActivityTest {
    /**
     * Base URL of the IPTV server; every expected stream URL is built on it with the demo user and
     * password.
     */
    private static final String S = StandIns.IPTV;
    private Application app;
    private XtreamClient client;
    /**
     * A bare Activity that only launches things; open() reads the intent it started. Some tests
     * replace it with Details or Home.
     */
    private Activity home;
    /**
     * Set by open() and torn down in close(); tests that destroy the player themselves set it to
     * null so it is not destroyed twice.
     */
    private ActivityController<PlayerActivity> player;

    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The Xtream account is stored first, and the client below is built with the same
        // credentials, so both address the same user.
        Accounts.xtream(app);
        client = new XtreamClient(S, Accounts.USER, Accounts.PASS);
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void close() {
        if (player != null) player.pause().stop().destroy();
        HomeShelves.clearCatalog();   // the channel numbers of a later test come from its own profile
    }

    @Test public void liveChannelPlaysWithNowAndNext() throws Exception {
        // The "category" scope with category "1" makes that category the zap list.
        Launcher.playLive(home, client, live("1", 101), "category", "1");
        PlayerActivity a = open();
        // A live stream's URL is /live/user/pass/id.ts.
        assertEquals(S + "/live/demo/demo/101.ts", url(a));
        until(() -> text(a, R.id.program_title).startsWith("الآن: "));
        assertTrue(text(a, R.id.program_time).contains("التالي: "));
        // Reaching STATE_READY shows that the stream really loaded, not just that a media item was
        // set.
        until(() -> exo(a).getPlaybackState() == Player.STATE_READY);
    }

    @Test public void movieResumesFromSavedPosition() throws Exception {
        Models.MediaEntry movie = find(list(Models.Section.MOVIES, ""), 201);
        // A saved position of 31 s for this movie makes the player resume there instead of
        // starting from zero.
        new WatchProgressStore(app).update(movie.key(), 31_000, 0, movie, 0);
        home.startActivity(DetailsActivity.intentFor(home, movie));
        Activity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.play).performClick();
        // Details, not the bare launcher, started the player, so home is switched for open() to
        // read the right intent.
        home = details;
        PlayerActivity a = open();
        assertEquals(S + "/movie/demo/demo/201.mp4", url(a));
        // At least 31 s, because playback may already have moved past the seek point.
        assertTrue(exo(a).getCurrentPosition() >= 31_000);
        assertEquals("استكمال المشاهدة", ShadowToast.getTextOfLatestToast());
        // paused and left, the player keeps its position for the next time
        a.findViewById(R.id.vod_play_pause).performClick();
        // The position is read after the pause click; destroying the player must store this same
        // value.
        long at = exo(a).getCurrentPosition();
        player.pause().stop().destroy();
        // Nulled so close() does not tear down an activity that is already destroyed.
        player = null;
        assertEquals(at, new WatchProgressStore(app).get(movie.key()));
    }

    @Test public void episodeGoesOnToTheNextOne() throws Exception {
        List<Models.MediaEntry> eps = episodes(301);
        Launcher.playEpisode(home, client, eps.get(0), 301);
        PlayerActivity a = open();
        // the short episode ends: the up-next card counts down, OK plays the next one
        until(() -> a.findViewById(R.id.up_next).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.up_next_go).performClick();
        // An episode URL is /series/user/pass/id.mp4, with the id of the following entry in the
        // episode list.
        String next = S + "/series/demo/demo/" + eps.get(1).id + ".mp4";
        assertEquals(next, url(a));
        assertEquals(eps.get(1).name, text(a, R.id.channel_title));
        // back from the background, the player rebuilds on the episode it was playing
        player.pause().stop().start().resume();
        assertEquals(next, url(a));
    }

    @Test public void zapsInEachScope() throws Exception {
        List<Models.MediaEntry> all = list(Models.Section.LIVE, "");
        Models.MediaEntry first = all.get(0), second = all.get(1), third = all.get(2);
        // The history gets third and then first, and the favourites get first and second, so from
        // first each two-entry scope has exactly one other channel.
        new HistoryStore(app).add(third);
        new HistoryStore(app).add(first);
        new FavoriteStore(app).toggle(first);
        new FavoriteStore(app).toggle(second);
        // history and favourites hold two channels each, so the next one is the other one
        Object[][] cases = {{"history", third, KeyEvent.KEYCODE_CHANNEL_UP}, {"favorites", second, KeyEvent.KEYCODE_CHANNEL_UP},
            {"queue", all.get(all.size() - 1), KeyEvent.KEYCODE_CHANNEL_DOWN}, {"category", second, KeyEvent.KEYCODE_MEDIA_NEXT},
            {"single", first, KeyEvent.KEYCODE_CHANNEL_UP}};
        for (Object[] c : cases) {
            // The queue case starts from index 0 of the whole list; the other cases play first
            // within the named scope.
            if ("queue".equals(c[0])) Launcher.playQueue(home, client, all, 0);
            else Launcher.playLive(home, client, first, (String) c[0], "");
            PlayerActivity a = open();
            // 1.5 s of looper time lets the player settle before the key is sent.
            idle(1500);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, (int) c[2]));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, (int) c[2]));
            idle(600);
            // The scope name is the assertion message, so a failure shows which case broke.
            assertEquals((String) c[0], client.streamUrl((Models.MediaEntry) c[1]), url(a));
            // Each case opens a new player, so the previous one is destroyed and cleared before
            // the next pass.
            player.pause().stop().destroy();
            player = null;
        }
    }

    @Test public void channelNumberEntryTunes() throws Exception {
        Launcher.playLive(home, client, live("1", 101), "single", "1");
        PlayerActivity a = open();
        // The key for digit 3 can only tune once Channels has at least three entries.
        until(() -> Channels.list().size() >= 3);
        // Pressing 3 tunes the third entry of Channels.list(), index 2, not a channel whose id is
        // 3.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        String third = S + "/live/demo/demo/" + Channels.list().get(2).id + ".ts";
        until(() -> third.equals(url(a)));
    }

    @Test public void stalkerChannelFromHomePlaysThePortalLinkAndZaps() throws Exception {
        // The Stalker account replaces the Xtream one, and the cleared catalog keeps the Xtream
        // channels from being reused.
        Accounts.stalker(app);
        HomeShelves.clearCatalog();
        // Home is not resumed: its resume runs the licence check, whose refusal would close the player
        Intent live = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_SECTION, "LIVE");
        home = Robolectric.buildActivity(HomeActivity.class, live).create().start().visible().get();
        View grid = home.findViewById(R.id.content);
        until(() -> byText(grid, "الإخبارية 24") != null);
        View card = byText(grid, "الإخبارية 24");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        PlayerActivity a = open();
        until(() -> exo(a) != null && exo(a).getPlaybackState() == Player.STATE_READY);
        // A portal link is a /play/live.php query whose stream parameter names the channel, here
        // 101.
        assertTrue(url(a), url(a).startsWith(S + "/play/live.php?") && url(a).contains("stream=101&"));
        // once the portal's channel list is the zap queue, the next channel plays its own link
        until(() -> a.findViewById(R.id.next_channel).isEnabled());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        until(() -> url(a).contains("stream=102&"));
        until(() -> exo(a).getPlaybackState() == Player.STATE_READY);
        // A zap must not close the player, even though each channel's link is fetched from the
        // portal.
        assertFalse(a.isFinishing());

        // a link that arrives while the screen is stopped builds no player; the channel plays once it starts again
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // task by task up to the zap's tune, which asks the portal for the link; the screen stops before it answers
        long tune = SystemClock.uptimeMillis() + 450;
        while (SystemClock.uptimeMillis() < tune) shadowOf(Looper.getMainLooper()).runOneTask();
        // Stopped and then restarted into another stop, the screen never becomes visible, so the
        // portal's late answer must not build an ExoPlayer.
        player.pause().stop();
        idle(1000);
        player.restart().stop();
        idle(1000);
        assertNull(exo(a));
        // MEDIA_PREVIOUS from 102 led back to 101, and the player is built on that channel only
        // once the screen is resumed.
        player.restart().resume();
        until(() -> exo(a) != null && url(a).contains("stream=101&"));
    }

    @Test public void phoneRemoteDrivesThePlayer() throws Exception {
        // The pairing code ties the simulated phone to this device; the commands below travel over
        // that pairing.
        String code = RemotePushTest.pair();
        Launcher.playLive(home, client, live("1", 101), "single", "1");
        PlayerActivity a = open();
        until(() -> Channels.list().size() >= 3);
        RemotePushTest.phone(code, "digit", "3");
        String third = S + "/live/demo/demo/" + Channels.list().get(2).id + ".ts";
        until(() -> third.equals(url(a)));
        until(() -> exo(a).isPlaying());
        // From the phone, ok toggles play and pause, so a playing stream stops wanting to play.
        RemotePushTest.phone(code, "ok", null);
        until(() -> !exo(a).getPlayWhenReady());
        // The remote is stopped so that later tests do not keep a paired phone.
        PhoneRemote.stop();
    }

    @Test public void catchUpPlaysTheLastArchivedProgramme() throws Exception {
        Launcher.playLive(home, client, live("1", 101), "category", "1");
        PlayerActivity a = open();
        // The catch-up button shows only once the guide has an archived programme for the channel.
        until(() -> a.findViewById(R.id.play_catchup).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.play_catchup).performClick();
        // A timeshift URL holds the user, the password, a duration segment, the start as
        // yyyy-MM-dd:HH-mm and the stream id.
        assertTrue(url(a), url(a).matches(S + "/timeshift/demo/demo/30/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts"));
        assertTrue(text(a, R.id.program_title).startsWith("إعادة: "));
    }

    @Test public void optionsSetSpeedAspectAndSleep() throws Exception {
        PlayerActivity a = openEpisode();
        pick(a, R.id.vod_options, "1.5×");
        assertEquals(1.5f, exo(a).getPlaybackParameters().speed, 0.001f);
        pick(a, R.id.vod_options, "ملء الشاشة");
        // 4 is PlayerView's zoom resize mode, and the choice is also saved as "zoom" in
        // AppSettings.
        assertEquals(4, ((PlayerView) a.findViewById(R.id.player_view)).getResizeMode());
        assertEquals("zoom", new AppSettings(a).aspect());
        // The option labelled "15" sets a 15-minute sleep timer; the player must stay open until
        // that looper time has passed.
        pick(a, R.id.vod_options, "15");
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertTrue(a.isFinishing());
        assertEquals("تم إيقاف التشغيل بواسطة مؤقت النوم", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sleepAtTheEndOfTheEpisodeClosesThePlayer() throws Exception {
        PlayerActivity a = openEpisode();
        // The end-of-episode sleep option closes the player when the episode ends instead of
        // showing the up-next card.
        pick(a, R.id.vod_options, "لآخر الحلقة");
        until(a::isFinishing);
        assertEquals(View.GONE, a.findViewById(R.id.up_next).getVisibility());
    }

    @Test public void audioAndSubtitleTracksAreChosen() throws Exception {
        PlayerActivity a = openEpisode();
        // The tracks dialog is filled from the current tracks, so the test waits until ExoPlayer
        // has reported some.
        until(() -> !exo(a).getCurrentTracks().getGroups().isEmpty());
        a.findViewById(R.id.tracks).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getItems()[0].toString().startsWith("صوت: "));
        shadowOf(d).clickOnItem(0);
        // Choosing the first audio entry adds one track-selection override.
        assertEquals(1, exo(a).getTrackSelectionParameters().overrides.size());
        a.findViewById(R.id.tracks).performClick();
        // The second entry turns subtitles off, which disables the text track type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(exo(a).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test public void streamInfoPanelShowsTheStream() throws Exception {
        Launcher.playLive(home, client, live("1", 101), "single", "1");
        PlayerActivity a = open();
        until(() -> exo(a).getPlaybackState() == Player.STATE_READY);
        pick(a, R.id.live_options, "معلومات البث");
        TextView panel = a.findViewById(R.id.stream_info_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getText().toString().contains("الترميز: "));
        // The info panel shows the codec and a stability line once the stream is ready.
        assertTrue(panel.getText().toString().contains("البث مستقر"));
    }

    @Test public void mergedChannelSwitchesQuality() throws Exception {
        Models.MediaEntry merged = null;
        // The last merged channel in the list is used; a merged channel has at least two quality
        // variants.
        for (Models.MediaEntry m : list(Models.Section.LIVE, "")) if (m.merged()) merged = m;
        Launcher.playLive(home, client, merged, "single", merged.categoryId);
        PlayerActivity a = open();
        String before = url(a);
        // The variant not playing now is picked: variant 1 if the URL ends with variant 0's id,
        // otherwise variant 0.
        ChannelMerge.Variant other = merged.variants.get(before.endsWith("/" + merged.variants.get(0).id + ".ts") ? 1 : 0);
        pick(a, R.id.live_options, other.label);
        assertEquals(S + "/live/demo/demo/" + other.id + ".ts", url(a));
        // The chosen quality is remembered per channel name.
        assertEquals(other.label, AppSettings.qualityFor(merged.name));
        // The saved quality is cleared so later tests start from the default variant.
        new AppSettings(app).setQuality(merged.name, null);
    }

    @Test public void brokenStreamShowsTheErrorAndRetries() throws Exception {
        // an episode the server does not have: 404
        Launcher.playEpisode(home, client, new Models.MediaEntry(3999, "?", "mp4", "episode", "", ""), 301);
        PlayerActivity a = open();
        // The player first retries and shows "1/3" in a toast, then gives up with the error toast.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("إعادة المحاولة 1/3"));
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("تعذر تشغيل المحتوى: "));
    }

    @Test public void externalPlayerGetsTheStreamOrTheNoAppDialog() throws Exception {
        PlayerActivity a = openEpisode();
        // a gallery that claims videos is no player
        ResolveInfo photos = new ResolveInfo();
        photos.activityInfo = new ActivityInfo();
        photos.activityInfo.packageName = "com.google.android.apps.photos";
        photos.activityInfo.name = "com.google.android.apps.photos.VideoPlayer";
        // The resolve info is registered for the exact intent ExternalPlayer builds for this URL,
        // so the package manager offers this app for it.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(ExternalPlayer.intent(url(a), ""), photos);
        a.findViewById(R.id.external_player).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button of the no-player dialog copies the stream URL to the clipboard.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(50);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url(a), cm.getPrimaryClip().getItemAt(0).getText().toString());

        ResolveInfo vlc = new ResolveInfo();
        vlc.activityInfo = new ActivityInfo();
        vlc.activityInfo.packageName = "org.videolan.vlc";
        vlc.activityInfo.name = "org.videolan.vlc.StartActivity";
        String stream = url(a);
        // Once a recognised video player resolves the intent, the click sends ACTION_VIEW with the
        // stream URI to that package and closes the in-app player.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(ExternalPlayer.intent(stream, ""), vlc);
        a.findViewById(R.id.external_player).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse(stream), sent.getData());
        assertEquals("org.videolan.vlc", sent.getComponent().getPackageName());
        assertTrue(a.isFinishing());
    }

    @Test public void kidsDailyLimitPausesPlayback() throws Exception {
        ParentalStore ps = new ParentalStore(app);
        ps.setPin("1234");
        ps.setKids(true);
        // A PIN, kids mode and a daily limit of one minute are all set before the kids channel is
        // played.
        Kids.setDailyLimitMinutes(app, 1);
        Models.MediaEntry kids = live("3", 104);
        Launcher.playLive(home, client, kids, "single", "3");
        PlayerActivity a = open();
        until(() -> exo(a).isPlaying());
        // 62 steps of one second carry playback past the 60-second limit.
        for (int s = 0; s < 62; s++) idle(1000);
        assertFalse(exo(a).getPlayWhenReady());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog's negative button closes the player instead of extending the time.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(a.isFinishing());
        // Kids mode is turned off again so later tests play without the limit.
        ps.setKids(false);
    }

    @Test public void dueReminderSwitchesToItsChannel() throws Exception {
        Models.MediaEntry kids = live("3", 104);
        long now = System.currentTimeMillis() / 1000;
        // The reminder covers a programme that starts now and lasts 1200 s on channel 104.
        Reminders.toggle(app, kids, new Models.EpgEntry("رسوم متحركة", "", now, now + 1200, false, ""));
        Launcher.playLive(home, client, live("1", 101), "single", "1");
        PlayerActivity a = open();
        // The player checks for due reminders, and 30.5 s of looper time is enough for the prompt
        // to appear.
        idle(30_500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(a.isFinishing());
        // Accepting the prompt closes this player and starts a new one whose intent names stream
        // 104.
        assertEquals(104, shadowOf(a).getNextStartedActivity().getIntExtra("stream_id", 0));
    }

    @Test public void refusedLicenceKeepsThePlayerClosed() throws Exception {
        boolean[] checked = {false};
        // Licence.check records the server's refusal; the test waits for its callback so the block
        // exists before the player starts.
        Licence.check(app, () -> checked[0] = true);
        until(() -> checked[0]);
        Launcher.playLive(home, client, live("1", 101), "single", "1");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(home).getNextStartedActivity()).create();
        assertTrue(c.get().isFinishing());
        assertNull(c.get().findViewById(R.id.player_view));
        c.destroy();
    }

    @Test public void programmeProgressIsInThousandths() {
        // progressOf(start, end, now) gives thousandths of the way through. (1900 − 1000) / (4600
        // − 1000) = 900 / 3600 gives 250; before the start it is 0 and after the end 1000.
        assertEquals(250, PlayerActivity.progressOf(1000, 4600, 1900));
        assertEquals(0, PlayerActivity.progressOf(1000, 4600, 900));
        assertEquals(1000, PlayerActivity.progressOf(1000, 4600, 5000));
        // An end before the start gives −1, not a clamped value.
        assertEquals(-1, PlayerActivity.progressOf(4600, 1000, 1900));
    }

    // ---- helpers -----------------------------------------------------------------------------------------

    private PlayerActivity open() {
        Intent i = shadowOf(home).getNextStartedActivity();
        // Any other started activity fails here, before Robolectric builds it.
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        player = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        return player.get();
    }

    private PlayerActivity openEpisode() throws Exception {
        Launcher.playEpisode(home, client, episodes(301).get(0), 301);
        return open();
    }

    /** Opens the options dialog with the given button and clicks the option labelled text. */
    private static void pick(Activity a, int button, String text) {
        a.findViewById(button).performClick();
        // Options dialogs are searched through their decor view, because the options are custom
        // views, not list items.
        View v = byText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
        assertTrue(text, v != null);
        v.performClick();
    }

    private static View byText(View v, String text) {
        // A prefix match, so "15" or a label start finds the first TextView in depth-first order
        // whose text begins with it.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = byText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static ExoPlayer exo(Activity a) {
        // Gives null while no player is attached to the view, which some tests wait on.
        return (ExoPlayer) ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    private static String url(Activity a) {
        // The URI of the media item being played now is what every URL assertion compares.
        return exo(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Models.MediaEntry live(String category, int id) throws Exception {
        return find(list(Models.Section.LIVE, category), id);
    }

    private static Models.MediaEntry find(List<Models.MediaEntry> list, int id) {
        for (Models.MediaEntry m : list) if (m.id == id) return m;
        // A missing id fails the test at once rather than returning null.
        throw new AssertionError("no entry " + id);
    }

    private List<Models.MediaEntry> list(Models.Section section, String category) throws Exception {
        List<List<Models.MediaEntry>> box = new ArrayList<>();
        // The client answers asynchronously; the list box receives the result once until has
        // pumped the main looper.
        client.media(section, category, callback(box));
        until(() -> !box.isEmpty());
        return box.get(0);
    }

    private List<Models.MediaEntry> episodes(int seriesId) throws Exception {
        List<List<Models.MediaEntry>> box = new ArrayList<>();
        client.seriesEpisodes(seriesId, callback(box));
        until(() -> !box.isEmpty());
        return box.get(0);
    }

    private static XtreamClient.Callback<List<Models.MediaEntry>> callback(List<List<Models.MediaEntry>> box) {
        return new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> value) { box.add(value); }
            // An error is thrown on the main looper while it is being pumped, so the test fails
            // with the server's message.
            @Override public void onError(String error) { throw new AssertionError(error); }
        };
    }

    /** Runs the main looper (and with it the player's clock) in short steps while the stand-in answers. */
    private static void idle(long ms) throws InterruptedException {
        // Looper time moves in 50 ms steps; 30_500 ms, for example, is 610 steps.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The brief real sleep gives the server's and the client's threads time to run between
            // steps.
            Thread.sleep(2);
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 600 steps of 50 ms, about 30 s of looper time; the final assert fails if the
        // condition never came true.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
