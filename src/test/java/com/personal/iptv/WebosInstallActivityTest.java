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

import com.personal.iptv.webos.WebosDiag;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* "Install on LG TV" from its screen, against the LG TV stand-in in Developer Mode on 127.0.0.31. The phone's
   address is set to 127.0.0.1, so the search stays on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebosInstallActivityTest {
    private static String passphrase;
    private ActivityController<WebosInstallActivity> controller;
    private WebosInstallActivity screen;
    private TextView status;
    private Button share;

    @BeforeClass public static void standIns() throws Exception {
        StandIns.start();
        System.setProperty("tv.phone.ip", "127.0.0.1");
        passphrase = new String(Files.readAllBytes(Paths.get("target/stubs/webos-passphrase.txt")), "UTF-8").trim();
    }

    @Before public void open() {
        // Opened the way the program opens it: from its row in Settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.webos_install_row).performClick();
        Intent open = TvInstallScreens.started(settings);
        assertEquals(WebosInstallActivity.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(WebosInstallActivity.class, open).setup();
        screen = controller.get();
        status = screen.findViewById(R.id.webos_status);
        share = screen.findViewById(R.id.webos_share_button);
    }

    /**
     * Waits up to 60 seconds for the button to be enabled again, so the caller sees the finished
     * result; if refused input never disables it, until returns at its first check.
     */
    private void install(String address, String pass) throws Exception {
        ((EditText) screen.findViewById(R.id.webos_ip)).setText(address);
        ((EditText) screen.findViewById(R.id.webos_passphrase)).setText(pass);
        Button button = screen.findViewById(R.id.webos_install_button);
        button.performClick();
        until(button::isEnabled, 60);
    }

    @Test public void installShowsEachStepAndReports() throws Exception {
        install("127.0.0.31", passphrase);
        assertEquals(WebosDiag.text(), I18n.t("تم التثبيت! افتح التطبيق من قائمة التطبيقات على التلفزيون."), status.getText().toString());
        String diag = WebosDiag.text();
        int at = 0;
        // Each search starts where the previous step was found and must land further on, so a
        // missing step or a step out of this order fails.
        for (String step : new String[] {"downloading", "fetching_key", "decrypting_key", "connecting", "pushing", "installing"}) {
            int next = diag.indexOf("step " + step + "\n", at);
            assertTrue(diag, next > at);
            at = next;
        }
        until(() -> {
            try { return reports().contains("\"kind\": \"webos-install\", \"ok\": true, \"step\": \"done\""); } catch (Exception e) { return false; }
        }, 10);
    }

    @Test public void wrongPassphraseAndUnreachableTvShowTheirAdviceAndShareTheReport() throws Exception {
        // A six-character passphrase that always differs from the real one, whichever value that
        // is.
        install("127.0.0.31", passphrase.equals("AAAAAA") ? "BBBBBB" : "AAAAAA");
        // The status must begin with the failure prefix, ": ", then the passphrase advice; the
        // full text is the assertion message.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(I18n.t("تعذّر التثبيت") + ": "
                + I18n.t("الباسورد غلط، أو التلفزيون طلع باسورد جديد. افتح تطبيق Developer Mode على التلفزيون وشوف الباسورد الحالي.")));
        assertEquals(View.VISIBLE, share.getVisibility());
        until(() -> {
            try { return reports().contains("\"kind\": \"webos-install\", \"ok\": false, \"step\": \"decrypting_key\""); } catch (Exception e) { return false; }
        }, 10);

        install("127.0.0.39", passphrase);
        assertTrue(status.getText().toString().contains(I18n.t("التلفزيون مش بيرد. اتأكد إن وضع المطوّر وKey Server شغالين، وإنك على نفس الواي فاي.")));
        share.performClick();
        // The share click starts a chooser; its EXTRA_INTENT is the send intent, whose text names
        // the TV address that was tried.
        Intent send = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("-> TV 127.0.0.39"));
    }

    @Test public void findFillsTheTvAddress() throws Exception {
        Button find = screen.findViewById(R.id.webos_find_button);
        find.performClick();
        until(find::isEnabled, 20);
        assertEquals("127.0.0.31", ((EditText) screen.findViewById(R.id.webos_ip)).getText().toString());
        // With a second TV the result is a picker, which is not shown once the screen has been left.
        try (ServerSocket tv = new ServerSocket()) {
            tv.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.35"), 9922));
            assertFalse(TvInstallScreens.dialogAfterLeavingDuringSearch(controller, find));
        }
    }

    @Test public void emptyAddressOrShortPassphraseIsRefused() throws Exception {
        install("", passphrase);
        assertEquals(I18n.t("لازم تكتب عنوان IP صحيح للتلفزيون"), status.getText().toString());
        install("127.0.0.31", "ABC");
        assertEquals(I18n.t("لازم تكتب الباسورد المكوّن من 6 حروف/أرقام اللي ظاهر على التلفزيون"), status.getText().toString());
        // The progress view stays GONE, which shows that neither refused input started an install.
        assertEquals(View.GONE, screen.findViewById(R.id.webos_progress).getVisibility());
    }
}
