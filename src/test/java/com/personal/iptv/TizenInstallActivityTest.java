package com.personal.iptv;

import static com.personal.iptv.TvInstallScreens.reports;
import static com.personal.iptv.TvInstallScreens.started;
import static com.personal.iptv.TvInstallScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.personal.iptv.tizen.TizenDiag;
import com.personal.iptv.tizen.TizenInstallTest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/* "Install on Samsung TV" from its screen, against the Samsung TV stand-ins on 127.0.0.21 (Developer Mode on,
   host 127.0.0.1) and 127.0.0.22 (off). The phone's address is set to 127.0.0.1, so the search stays on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TizenInstallActivityTest {
    /**
     * Kept so that the find test can pause, stop and destroy the screen partway through a search.
     */
    private ActivityController<TizenInstallActivity> controller;
    private TizenInstallActivity screen;
    private TextView status;
    private EditText ip;

    /**
     * This runs once for the class, before any screen is built; the find test moves the address
     * and always puts it back.
     */
    @BeforeClass public static void standIns() throws Exception {
        StandIns.start();
        System.setProperty("tv.phone.ip", "127.0.0.1");
    }

    @Before public void open() {
        // Opened the way the program opens it: from its row in Settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tizen_install_row).performClick();
        // If the Settings row started nothing this is null, and the next line fails with a
        // NullPointerException.
        Intent open = TvInstallScreens.started(settings);
        assertEquals(TizenInstallActivity.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(TizenInstallActivity.class, open).setup();
        screen = controller.get();
        status = screen.findViewById(AppResources.id.tizen_status);
        ip = screen.findViewById(AppResources.id.tizen_ip);
    }

    /**
     * Only types and clicks; each test does its own waiting, because what marks the end differs
     * between tests.
     */
    private void install(String address) {
        ip.setText(address);
        screen.findViewById(AppResources.id.tizen_install_button).performClick();
    }

    @Test public void signedInstallFromTheScreenSignsInInstallsAndReports() throws Exception {
        install("127.0.0.21");
        String done = I18n.t("تم التثبيت! افتح التطبيق من قائمة التطبيقات على التلفزيون.");
        // Each pass takes any ACTION_VIEW intent the screen has started and hands its URL to
        // TizenInstallTest.browse on its own thread. This way the loop keeps idling the looper
        // meanwhile. The wait ends on the success text or on the share button, which the failure
        // path shows, so a failure ends the wait early.
        until(() -> {
            Intent next = started(screen);
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                String url = next.getDataString();
                new Thread(() -> TizenInstallTest.browse(url)).start();
            }
            return status.getText().toString().startsWith(done)
                    || screen.findViewById(AppResources.id.tizen_share_button).getVisibility() == View.VISIBLE;
        }, 60);
        // TizenDiag.text() is the assertion message, so a failed install shows its diagnostic log.
        assertEquals(TizenDiag.text(), done, status.getText().toString());
        // The report is read over the network; any exception counts as not there yet, and the read
        // is retried for up to 10 seconds.
        until(() -> {
            try { return reports().contains("\"kind\": \"tizen-install\", \"ok\": true, \"step\": \"done\""); } catch (Exception e) { return false; }
        }, 10);
    }

    @Test public void developerModeOffStopsWithItsAdviceAndTheShareButton() throws Exception {
        install("127.0.0.22");
        Button share = screen.findViewById(AppResources.id.tizen_share_button);
        // The share button appearing marks that the install stopped.
        until(() -> share.getVisibility() == View.VISIBLE, 20);
        assertEquals(I18n.t("وضع المطوّر مقفول على التلفزيون. افتح التطبيقات، اكتب 12345، شغّل Developer mode، واكتب عنوان الموبايل ده، وبعدين شيل فيشة التلفزيون دقيقة ورجّعها."),
                status.getText().toString());
        until(() -> {
            try { return reports().contains("\"ok\": false, \"step\": \"tv_check\""); } catch (Exception e) { return false; }
        }, 10);

        // The click starts a chooser whose EXTRA_INTENT holds the ACTION_SEND; the shared text
        // carries the developerMode=0 the TV reported.
        share.performClick();
        Intent chooser = started(screen);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("developerMode=0"));
    }

    @Test public void findFillsTheOnlyTvAndOffersAPickerForSeveral() throws Exception {
        Button find = screen.findViewById(AppResources.id.tizen_find_button);
        find.performClick();
        until(find::isEnabled, 20);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals("127.0.0.22", ip.getText().toString());

        System.setProperty("tv.phone.ip", "127.0.1.1");
        try (ServerSocket tv = new ServerSocket()) {
            tv.bind(new InetSocketAddress(InetAddress.getByName("127.0.1.5"), 26101));
            find.performClick();
            until(find::isEnabled, 20);
            assertEquals("127.0.1.5", ip.getText().toString());
        } finally {
            System.setProperty("tv.phone.ip", "127.0.0.1");
        }
        // Once the screen has been left, the picker for several TVs is not shown.
        assertFalse(TvInstallScreens.dialogAfterLeavingDuringSearch(controller, find));
    }

    @Test public void emptyOrMalformedAddressIsRefused() {
        // Covers an empty address, a three-part address, an octet above 255, and letters.
        for (String bad : new String[] {"", "192.168.1", "300.1.1.1", "a.b.c.d"}) {
            // Cleared first, so the assertion proves that this attempt set the message.
            status.setText("");
            install(bad);
            assertEquals(I18n.t("لازم تكتب عنوان IP صحيح للتلفزيون"), status.getText().toString());
            // The button is still enabled, which shows the refused input started no install.
            assertTrue(screen.findViewById(AppResources.id.tizen_install_button).isEnabled());
        }
    }
}
