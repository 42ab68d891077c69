/*
 * Fills LoginActivity's sign-in form and checks what it saves and which screen it opens, against
 * servers StandIns starts before each test. submit() clears the error line, presses the login
 * button and pumps the main looper until an error line appears or the activity finishes. It
 * returns the provider's refusal, or an empty string on success. Saved accounts are read back
 * through fresh SessionStore instances, and nextScreen() names the screen started after success.
 * The form's tabs switch between Xtream fields, an M3U playlist with an optional EPG link, and a
 * portal with a MAC address.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/* Adding accounts on the sign-in screen against the IPTV stand-in: Xtream, M3U and Stalker, with the provider's refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity login;

    /**
     * StandIns.start runs before every test, and a fresh login activity is built each time.
     */
    @Before public void setUp() throws Exception {
        StandIns.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test public void xtreamAccountIsCheckedWithTheProvider() {
        // Each refused login must return an error line holding the troubleshooting anchor for that
        // refusal, and none of the three may save a profile.
        assertTrue(submitXtream("demo", "wrong").contains("troubleshooting#wrong-login"));
        assertTrue(submitXtream("expired", "expired").contains("troubleshooting#provider-expired"));
        assertTrue(submitXtream("maxed", "maxed").contains("troubleshooting#max-connections"));
        assertTrue(new SessionStore(login).profiles().isEmpty());

        // The accepted account becomes the active profile, with server, username, password and
        // type stored exactly as typed.
        submitXtream("demo", "demo");
        SessionStore.Profile saved = new SessionStore(login).active();
        assertEquals(StandIns.IPTV + "|demo|demo|xtream", saved.server + "|" + saved.username + "|" + saved.password + "|" + saved.type);
        assertEquals(LauncherActivity.class.getName(), nextScreen());  // the default start section
    }

    @Test public void unreachableServerGetsAGuideLink() {
        // Port 9 on loopback is expected to refuse the connection, and the error must then link to
        // the troubleshooting guide.
        type(AppResources.id.server, "127.0.0.1:9");
        type(AppResources.id.username, "demo");
        type(AppResources.id.password, "demo");
        assertTrue(submit().contains("https://app.example/guides/troubleshooting#"));
    }

    @Test public void emptyServerIsRefused() {
        type(AppResources.id.username, "demo");
        type(AppResources.id.password, "demo");
        // The missing-server message is read right after the click, with no waiting loop.
        login.findViewById(AppResources.id.login).performClick();
        assertEquals("أدخل رابط السيرفر واسم المستخدم وكلمة المرور", text(AppResources.id.error));
    }

    @Test public void m3uAccountByUrlKeepsItsEpgLink() {
        login.findViewById(AppResources.id.tab_m3u).performClick();
        type(AppResources.id.m3u_url, Accounts.PLAYLIST);
        type(AppResources.id.m3u_epg, Accounts.XMLTV);
        submit();
        SessionStore store = new SessionStore(login);
        assertEquals(SessionStore.TYPE_M3U, store.activeType());
        // An M3U account stores the playlist and EPG links joined by a bar as its server, and the
        // EPG link separately.
        assertEquals(Accounts.PLAYLIST + "|" + Accounts.XMLTV, store.server());
        assertEquals(Accounts.XMLTV, store.epgUrl());
        assertTrue(store.hasCredentials());
        assertEquals(LauncherActivity.class.getName(), nextScreen());  // the default start section
    }

    @Test public void m3uWithoutEpgLinkTakesThePlaylistGuide() {
        login.findViewById(AppResources.id.tab_m3u).performClick();
        type(AppResources.id.m3u_url, Accounts.PLAYLIST);
        submit();
        // Without a typed EPG link, the saved EPG link must still equal Accounts.XMLTV.
        assertEquals(Accounts.XMLTV, new SessionStore(login).epgUrl());
    }

    @Test public void stalkerAccountByPortalAndMac() {
        login.findViewById(AppResources.id.tab_mac).performClick();
        type(AppResources.id.mac_portal, StandIns.IPTV);
        type(AppResources.id.mac_address, "00-1a-79-00-00-09");
        assertFalse(submit().isEmpty());  // a MAC the portal does not know

        // The same form is retried with a known MAC, and the saved username must then equal
        // Accounts.MAC.
        type(AppResources.id.mac_address, "00-1a-79-00-00-01");
        submit();
        SessionStore store = new SessionStore(login);
        assertEquals(SessionStore.TYPE_STALKER, store.activeType());
        assertEquals(Accounts.MAC, store.username());
        assertTrue(store.hasCredentials());
        assertEquals(LauncherActivity.class.getName(), nextScreen());  // the default start section
    }

    @Test public void addModeReturnsToTheCaller() throws Exception {
        Accounts.xtream(RuntimeEnvironment.getApplication());
        // With add_profile set, the button reads add-account. After success the screen must return
        // RESULT_OK and finish, leaving two profiles.
        login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("add_profile", true)).setup().get();
        assertEquals("إضافة الحساب", text(AppResources.id.login));
        submitXtream("soon", "soon");
        assertEquals(2, new SessionStore(login).profiles().size());
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    private String submitXtream(String user, String pass) {
        type(AppResources.id.server, StandIns.IPTV);
        type(AppResources.id.username, user);
        type(AppResources.id.password, pass);
        return submit();
    }

    /** Presses the button and waits for the provider's answer: the error line, or "" once the screen closed. */
    private String submit() {
        ((TextView) login.findViewById(AppResources.id.error)).setText("");
        login.findViewById(AppResources.id.login).performClick();
        // Allows up to 500 rounds of idling plus a 20 ms sleep, about 10 s, for the network thread
        // to post its result.
        for (int i = 0; i < 500 && !login.isFinishing() && text(AppResources.id.error).isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A finishing screen means success, and its error line is then ignored.
        return login.isFinishing() ? "" : text(AppResources.id.error);
    }

    private String nextScreen() {
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        // Returns null when nothing was started, so the callers' assertEquals reports the missing
        // screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void type(int id, String value) { ((EditText) login.findViewById(id)).setText(value); }

    private String text(int id) { return ((TextView) login.findViewById(id)).getText().toString(); }
}
