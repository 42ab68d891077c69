package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The phone remote through the relay stand-in, and push: a message shown as a notification that opens Home,
 * and token registration with the push-registration stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    @BeforeClass
    public static void stubs() throws Exception {
        StandIns.start();
    }

    /** A screen that records the keys it is sent. */
    public static class KeyScreen extends Activity {
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add(keyCode);
            return true;
        }
    }

    // The remote polls once a second on the main looper, so the looper's clock moves on while waiting.
    private static void awaitTicking(String what, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    static void phone(String code, String cmd, String arg) throws Exception {
        Net.request("https://tv-relay.example/r/" + code, new JSONObject().put("cmd", cmd).put("arg", arg).toString());
    }

    /** Starts the remote over as in a new process (one test process holds many apps), pairs it and gives its code. */
    static String pair() throws Exception {
        java.lang.reflect.Field inited = PhoneRemote.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        PhoneRemote.clearListeners();
        PhoneRemote.init(RuntimeEnvironment.getApplication());
        String[] paired = new String[2];
        PhoneRemote.start(new PhoneRemote.Listener() {
            @Override public void onStarted(String code, String url) { paired[0] = code; paired[1] = url; }
            @Override public void onError(String message) { fail(message); }
        });
        awaitTicking("pairing", () -> paired[0] != null);
        assertEquals("https://tv-relay.example/r/" + paired[0], paired[1]);
        return paired[0];
    }

    @Test
    public void phoneRemotePairsThenDrivesTheScreenUntilIdle() throws Exception {
        String code = pair();
        KeyScreen screen = Robolectric.buildActivity(KeyScreen.class).setup().get();
        phone(code, "down", null);
        phone(code, "ok", null);
        phone(code, "digit", "7");
        awaitTicking("keys", () -> screen.keys.size() == 3);
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_7), screen.keys);
        // Home registers for the commands while it is resumed: text goes into its search box.
        Accounts.xtream(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        phone(code, "text", "news");
        awaitTicking("text", () -> "news".equals(((android.widget.EditText) home.findViewById(R.id.search)).getText().toString()));
        assertEquals(3, screen.keys.size());
        // Thirty minutes without a command end the session.
        assertTrue(PhoneRemote.running());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertFalse(PhoneRemote.running());
    }

    @Test
    public void pushShowsANotificationThatOpensHome() throws Exception {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Tonight").addData("body", "A new series").addData("url", "https://service.example/news")
                .build());
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Tonight", shadowOf(n).getContentTitle().toString());
        assertEquals("A new series", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://service.example/news", open.getStringExtra("push_url"));
        // A link to any other host is dropped: the notice still opens Home, without it.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Offer").addData("url", "https://service.example.evil.test/x").build());
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification other : shadowOf(nm).getAllNotifications())
            if ("Offer".equals(shadowOf(other).getContentTitle().toString()))
                assertEquals(null, shadowOf(other.contentIntent).getSavedIntent().getStringExtra("push_url"));
    }

    @Test
    public void tokenIsRegisteredAndSkippedWithoutPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Play services cannot answer here: the code's own path skips registration.
        assertFalse(PushNotifications.playServicesAvailable(app));
        PushNotifications.registerIfReady(app);
        // A new token from Firebase is sent with this device's id and language.
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-" + Licence.dev(app));
        String dev = Licence.dev(app);
        awaitTicking("registration", () -> {
            try {
                return Net.request("https://service.example/api/v1/push/registered", null).contains(dev);
            } catch (Exception e) { return false; }
        });
        JSONObject all = new JSONObject(Net.request("https://service.example/api/v1/push/registered", null));
        for (int i = 0; i < all.getJSONArray("devices").length(); i++) {
            JSONObject d = all.getJSONArray("devices").getJSONObject(i);
            if (dev.equals(d.getString("dev"))) {
                assertEquals("token-" + dev, d.getString("token"));
                assertEquals("ar", d.getString("lang"));
                return;
            }
        }
        fail("not registered");
    }
}
