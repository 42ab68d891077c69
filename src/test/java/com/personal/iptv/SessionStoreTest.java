/*
 * Two SessionStore instances on one context show that changes made through one are seen by the
 * other. The second test rebuilds the store with a single profile for each case and asks whether
 * hasCredentials counts it as signed in.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Saved accounts: several profiles kept encrypted, switched, renamed and removed; what counts as signed in per type. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    private Context ctx;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test public void keepsSeveralProfilesEncrypted() throws Exception {
        SessionStore store = new SessionStore(ctx);
        String first = store.addProfile(null, "http://panel.one", "ali", "pw1");
        // Waits 2 ms so the two additions do not fall in the same millisecond.
        Thread.sleep(2);
        String second = store.addProfile("البيت", "http://panel.two", "sara", "pw2");
        // The newest profile is the active one.
        assertEquals(second, store.activeId());

        // Another instance (another screen) reads the same list; the default name numbers the account.
        SessionStore again = new SessionStore(ctx);
        List<SessionStore.Profile> all = again.profiles();
        assertEquals(2, all.size());
        // The first profile was added with a null label, so it shows the default numbered name.
        assertEquals("حساب 1", all.get(0).label);
        assertEquals("http://panel.two", again.server());

        again.setActive(first);
        // Activating through one instance changes what the other instance returns.
        assertEquals("ali", store.username());
        store.rename(first, "Office");
        assertEquals("Office", again.active().label);

        // Removing the active profile makes the first remaining one active.
        store.removeProfile(first);
        assertEquals(second, again.activeId());
        assertEquals(1, again.profiles().size());

        // At rest nothing is in plain text.
        String raw = ctx.getSharedPreferences("hooksha_secure", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw.contains("panel.two"));
        assertFalse(raw.contains("sara"));
    }

    @Test public void signedInDependsOnTheAccountType() {
        SessionStore store = new SessionStore(ctx);
        assertFalse(store.hasCredentials());
        // An M3U profile counts with an empty user, and a Stalker profile counts with a MAC-style
        // value in the user field.
        assertTrue(signedIn(store, "http://list.example/a.m3u|", "", SessionStore.TYPE_M3U));
        assertTrue(signedIn(store, "http://portal.example", "00:1A:79:00:00:01", SessionStore.TYPE_STALKER));
        // A Stalker profile with no user does not count, nor does an Xtream profile with an empty
        // password.
        assertFalse(signedIn(store, "http://portal.example", "", SessionStore.TYPE_STALKER));
        assertFalse(signedIn(store, "http://panel.example", "ali", SessionStore.TYPE_XTREAM));
    }

    /**
     * clearAll first, so the profile under test is the only one; the password is always empty.
     */
    private static boolean signedIn(SessionStore store, String server, String user, String type) {
        store.clearAll();
        store.addProfile(null, server, user, "", type);
        return store.hasCredentials();
    }
}
