/*
 * Runs the screen that installs the app onto a Tizen TV in developer mode over the local network.
 * The user types the TV's IPv4 address or fills it in through a network search. On install, two
 * bundled certificate assets are loaded on the UI thread. A single background executor then runs a
 * quick TV check and then TizenPhoneInstaller. Installer steps arrive as step strings that are
 * mapped to a status label and a progress-bar percentage, with every View change posted back to
 * the UI thread. The diagnostics session collects log lines that are sent as a report on success
 * or failure and can be shared by hand.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.personal.iptv.tizen.TizenDiag;
import com.personal.iptv.tizen.TizenInstallManager;
import com.personal.iptv.tizen.TizenPhoneInstaller;
import com.personal.iptv.tizen.TizenTvFinder;
import com.personal.iptv.tizen.TizenTvInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "Install on Samsung TV" — installs the app onto a Tizen TV in developer
 * mode, straight from the phone.
 */
public final class TizenInstallActivity extends AppCompatActivity {

    /**
     * One worker thread, so a network search and an install never run at the same time; a task
     * submitted while another runs waits in the queue behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Last install step reached — reported along with a failure. */
    private volatile String lastStep = "";

    private void onShareClicked(View v) {
        shareDiagnostics();
    }

    @Override public void attachBaseContext(Context base) {
        super.attachBaseContext(I18n.wrap(base));
    }

    /**
     * Views are looked up once here and handed to each click handler as parameters, so the
     * background code gets them only through those captured references.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyTheme(this);
        setContentView(AppResources.layout.activity_tizen_install);
        I18n.localize(this);
        I18n.mirror(this, AppResources.id.tizen_back);

        findViewById(AppResources.id.tizen_back)
                .setOnClickListener(v -> onBackClicked(v));

        // The phone's Wi-Fi IP, which the TV's developer mode must point at.
        TextView phoneIp = findViewById(AppResources.id.tizen_phone_ip);
        // Read once when the screen is created and not refreshed, so joining Wi-Fi later does not
        // update this label.
        String wifiIp = phoneWifiIp();
        phoneIp.setText(wifiIp != null
                ? I18n.t("عنوان الموبايل ده") + ": " + wifiIp
                : I18n.t("وصّل الموبايل بالواي فاي الأول"));

        EditText ipInput = findViewById(AppResources.id.tizen_ip);
        // Only sets the keyboard shown; the text itself is checked by isLikelyIp when Install is
        // pressed.
        ipInput.setInputType(InputType.TYPE_CLASS_PHONE);

        TextView status = findViewById(AppResources.id.tizen_status);
        Button installButton = findViewById(AppResources.id.tizen_install_button);
        ProgressBar progress = findViewById(AppResources.id.tizen_progress);
        Button shareButton = findViewById(AppResources.id.tizen_share_button);
        shareButton.setOnClickListener(v -> onShareClicked(v));

        Button findButton = findViewById(AppResources.id.tizen_find_button);
        findButton.setOnClickListener(v -> onFindClicked(status, findButton, ipInput, v));

        installButton.setOnClickListener(v -> onInstallClicked(ipInput, status, installButton, shareButton, progress, v));
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running search or install and drops queued tasks; a search
        // result posted after that is dropped by showTvList.
        executor.shutdownNow();
    }

    /** Close this screen. */
    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Install. Validates the TV's IP, then runs the install in the background.
     */
    private void onInstallClicked(EditText ipInput, TextView status, Button installButton,
                                  Button shareButton, ProgressBar progress, View v) {
        String ip = ipInput.getText().toString().trim();
        // The text is trimmed first, so stray spaces from pasting don't fail the four-octet check.
        if (!isLikelyIp(ip)) {
            status.setText(I18n.t("لازم تكتب عنوان IP صحيح للتلفزيون"));
            return;
        }

        // Both assets are read before any UI state changes, so a missing asset returns with the
        // buttons and progress bar untouched.
        byte[] authorCa;
        byte[] distributorCa;
        try {
            authorCa = asset("tizen-ca/vd_tizen_dev_author_ca.cer");
            distributorCa = asset("tizen-ca/vd_tizen_dev_public2.crt");
        } catch (IOException e) {
            status.setText(I18n.t("تعذّر التثبيت") + ": CA");
            return;
        }

        // Start a diagnostics session for the report.
        TizenDiag.start("Sohbatna 8.0.3 / Android " + Build.VERSION.RELEASE
                + " / " + Build.MODEL + " / phone " + phoneWifiIp() + " -> TV " + ip);

        // Install is disabled until the run ends; the preflight stop and the error path undo all
        // four of these changes. The success path re-enables Install and sets the bar to 100 but
        // leaves the share button hidden.
        shareButton.setVisibility(View.GONE);
        installButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        lastStep = "";

        // The installer asks for browser pages through this callback, possibly off the UI thread;
        // onBrowserRequested posts the launch back.
        TizenPhoneInstaller installer = new TizenPhoneInstaller(
                getFilesDir(), authorCa, distributorCa,
                url -> onBrowserRequested(url));
        // The phone address is captured here on the UI thread and passed in, so preflight compares
        // the TV's registered host against this value.
        String phoneIp = phoneWifiIp();
        executor.execute(() -> installOnTv(
                ip, phoneIp, status, progress, installButton, shareButton, installer));
    }

    // ── Discover the TVs on the local network ──────────────────────────────

    /** Search the phone's network for TVs. */
    private void onFindClicked(TextView status, Button findButton, EditText ipInput, View v) {
        // Without a site-local IPv4 address there is no network to scan, so the search never
        // starts.
        String phoneIp = phoneWifiIp();
        if (phoneIp == null) {
            status.setText(I18n.t("وصّل الموبايل بالواي فاي الأول"));
            return;
        }
        findButton.setEnabled(false);
        status.setText(I18n.t("جارِ البحث عن التلفزيون على الشبكة…"));
        // Search is disabled until showTvList re-enables it, which happens whatever the result,
        // including an empty list.
        executor.execute(findTvsInBackground(phoneIp, findButton, status, ipInput));
    }

    private Runnable findTvsInBackground(String phoneIp, Button findButton, TextView status, EditText ipInput) {
        return () -> {
            // Blocks the executor thread until the scan ends; the result is handed to the UI
            // thread only through runOnUiThread.
            List<String> found = TizenTvFinder.find(phoneIp);
            runOnUiThread(() -> showTvList(findButton, found, status, ipInput));
        };
    }

    /** Show the found TVs, in a dialog if there are several. */
    private void showTvList(Button findButton, List<String> found, TextView status, EditText ipInput) {
        // A result that arrives after the screen was left is dropped.
        if (isDestroyed()) return;
        findButton.setEnabled(true);

        // Three cases: none found shows advice, one found fills the IP field directly, several
        // found let the user pick one from a dialog.
        if (found.isEmpty()) {
            status.setText(I18n.t("مالقيناش تلفزيون وضع المطوّر فيه شغال. شيل فيشة التلفزيون 30 ثانية ورجّعها، واتأكد إنه على نفس الواي فاي، أو اكتب عنوانه بنفسك."));
        } else if (found.size() == 1) {
            ipInput.setText(found.get(0));
            status.setText(I18n.t("لقينا التلفزيون") + ": " + found.get(0));
        } else {
            String[] tvs = found.toArray(new String[0]);
            new AlertDialog.Builder(this)
                    .setTitle(I18n.t("اختار التلفزيون"))
                    .setItems(tvs, (dialog, which) -> {
                        // which is the tapped row's index in tvs, the same order the dialog listed
                        // them in.
                        ipInput.setText(tvs[which]);
                        status.setText("");
                    })
                    .create().show();
        }
    }

    /** Reads a bundled asset fully. */
    private byte[] asset(String name) throws IOException {
        // try-with-resources closes the asset stream even when a read throws.
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static boolean isLikelyIp(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3) return false;
            for (char c : p.toCharArray()) {
                if (!Character.isDigit(c)) return false;
            }
            int n = Integer.parseInt(p);
            if (n < 0 || n > 255) return false;
        }
        return true;
    }

    private void openBrowserUrl(String url) { openBrowser(url); }

    /** Opens a page the installer asks for, on the UI thread. */
    private void onBrowserRequested(String url) {
        // The installer may call from its own thread, and startActivity belongs on the UI thread.
        runOnUiThread(() -> openBrowserUrl(url));
    }

    private void openBrowser(String url) {
        // Any failure to launch, such as no app handling the URL, is swallowed, so the install
        // keeps running while the page simply does not open.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) { }
    }

    /** Brings this screen back in front of the browser. */
    private void bringToFront() {
        Intent intent = new Intent(this, TizenInstallActivity.class);
        // With these flags the existing instance of this screen is moved back to the front instead
        // of a new one being stacked on top of the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            startActivity(intent);
        } catch (Exception ignored) { }
    }

    /**
     * The install itself. Off the UI thread; everything that touches a View
     * posts back.
     */
    private void installOnTv(String ip, String phoneIp, TextView status, ProgressBar progress,
                               Button installButton, Button shareButton, TizenPhoneInstaller installer) {
        // Fail fast before the install: check developer mode and the
        // registered host IP on the TV.
        String preflight = preflight(ip, phoneIp);
        // A non-null result is a message for the user; the install is not started, a failed report
        // with step tv_check is sent, and the UI goes back to idle with the share button shown.
        if (preflight != null) {
            TizenDiag.log("STOPPED before connecting: " + preflight);
            InstallReportSender.sendAsync("tizen-install", false, "tv_check", TizenDiag.text());
            runOnUiThread(() -> {
                status.setText(preflight);
                progress.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                installButton.setEnabled(true);
            });
            return;
        }

        // The listener may be called off the UI thread, so every callback posts back.
        installer.install(ip, new TizenInstallManager.Listener() {
            // The helper methods in this listener run only inside runOnUiThread, so they may touch
            // Views.
            private void stepUiUpdate(String step, TextView status, ProgressBar progress) {
                // While the certificate is issued, bring this screen back
                // in front of the browser.
                if ("issuing_author".equals(step) || "issuing_distributor".equals(step)) {
                    // These steps come after the browser sign-in, so the screen is brought back to
                    // show their progress.
                    bringToFront();
                }
                status.setText(stepLabel(step));
                progress.setProgress(stepPercent(step));
            }

            @Override public void onStep(final String step) {
                // Written on the installer's thread and read later in errorUiUpdate on the UI
                // thread; the field is volatile so that read sees the latest step.
                lastStep = step;
                // One log line per phase, not per upload percentage.
                if (!step.startsWith("pushing:")) TizenDiag.log("step " + step);

                runOnUiThread(() -> stepUiUpdate(step, status, progress));
            }

            private void successUiUpdate(TextView status, ProgressBar progress, Button installButton) {
                // Success may arrive while the browser is still in front, so this screen is
                // brought back before the result is shown.
                bringToFront();
                status.setText(I18n.t("تم التثبيت! افتح التطبيق من قائمة التطبيقات على التلفزيون."));
                progress.setProgress(100);
                TizenDiag.log("SUCCESS");
                InstallReportSender.sendAsync("tizen-install", true, "done", TizenDiag.text());
                installButton.setEnabled(true);
            }

            @Override public void onSuccess() {
                runOnUiThread(() -> successUiUpdate(status, progress, installButton));
            }

            private void errorUiUpdate(TextView status, String error, ProgressBar progress, Button shareButton, Button installButton) {
                bringToFront();
                // The failing step's label is added on a second line only when some step was
                // reached; with none reached only the error text shows.
                status.setText(I18n.t("تعذّر التثبيت") + ": " + friendlyError(error)
                        + (lastStep.isEmpty() ? "" : "\n(" + stepLabel(lastStep) + ")"));
                TizenDiag.log("FAILED at " + lastStep + ": " + error);
                // Send the report without waiting for the user.
                InstallReportSender.sendAsync("tizen-install", false, lastStep, TizenDiag.text());
                progress.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                installButton.setEnabled(true);
            }

            @Override public void onError(final String error) {
                runOnUiThread(() -> errorUiUpdate(status, error, progress, shareButton, installButton));
            }
        });
    }

    /** A few-second check of developer mode and the registered host IP. */
    private String preflight(String ip, String phoneIp) {
        // Passes 3000 as the time limit for this check, so the TV check adds at most that wait
        // before the install begins.
        TizenTvInfo info = TizenTvInfo.fetch(ip, 3000);
        // Null means go ahead. Only a definite answer from the TV stops the install here.
        if (info == null) return null;                       // can't tell — let the install try
        if (info.developerModeOff()) {
            return I18n.t("وضع المطوّر مقفول على التلفزيون. افتح التطبيقات، اكتب 12345، شغّل Developer mode، واكتب عنوان الموبايل ده، وبعدين شيل فيشة التلفزيون دقيقة ورجّعها.");
        }
        // Shows both addresses, the one the TV has registered and this phone's, so the user can
        // see which one to enter on the TV.
        if (info.hostIpMismatch(phoneIp)) {
            return I18n.t("التلفزيون متسجّل عليه عنوان تاني غير عنوان الموبايل ده") + " (" + info.developerIp + "). "
                    + I18n.t("افتح التطبيقات على التلفزيون، اكتب 12345، واكتب في Host PC IP العنوان ده") + ": " + phoneIp + ". "
                    + I18n.t("وبعدين شيل فيشة التلفزيون دقيقة ورجّعها.");
        }
        return null;
    }

    /** Maps an install step to how far along the bar should be. */
    private static int stepPercent(String step) {
        if (step.startsWith("pushing:")) {
            // Upload progress fills the 60..90 band with integer maths: "pushing:50" gives
            // 50*30/100+60 = 75, "pushing:7" gives 210/100 = 2, so 62, and "pushing:100" gives 90,
            // just below installing at 92.
            return parsePercent(step) * 30 / 100 + 60;   // 60..90 while it pushes
        }
        switch (step) {
            case "downloading":         return 5;
            case "connecting":          return 15;
            case "getting_duid":        return 25;
            case "await_signin":        return 35;  // nothing to measure — sit here while they sign in
            case "issuing_distributor":
            case "issuing_author":      return 45;
            case "signing":             return 55;
            case "pushing":             return 60;
            case "installing":          return 92;
            // Unknown steps reset the bar to 0 rather than leaving it where it was.
            default:                    return 0;
        }
    }

    private static int parsePercent(String step) {
        try {
            int colon = step.indexOf(':');
            // Everything after the first colon is parsed and clamped: "pushing:150" gives 100,
            // while "pushing:abc" throws NumberFormatException and is caught, giving 0.
            return Math.max(0, Math.min(100, Integer.parseInt(step.substring(colon + 1))));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private String stepLabel(String step) {
        if (step.startsWith("pushing:")) {
            return I18n.t("جارِ نقل الملف إلى التلفزيون…") + " " + parsePercent(step) + "%";
        }
        switch (step) {
            case "downloading":   return I18n.t("جارِ تحميل ملف التطبيق…");
            case "connecting":    return I18n.t("جارِ الاتصال بالتلفزيون…");
            case "getting_duid":  return I18n.t("جارِ التعرّف على التلفزيون…");
            case "await_signin":  return I18n.t("سجّل دخولك بحساب سامسونج في المتصفح، وبعدها ارجع هنا");
            case "issuing_distributor":
            case "issuing_author": return I18n.t("جارِ إصدار شهادة سامسونج لتلفزيونك…");
            case "signing":       return I18n.t("جارِ تجهيز التطبيق للتلفزيون…");
            case "pushing":       return I18n.t("جارِ نقل الملف إلى التلفزيون…");
            case "installing":    return I18n.t("جارِ التثبيت على التلفزيون…");
            // An unknown step is shown raw, so a new installer step still shows as its own name.
            default:               return step;
        }
    }

    /** WIFI IP of this phone — what the TV must be told. */
    private static String phoneWifiIp() {
        // Runs and tests on one machine name the phone's address (tv.phone.ip), which keeps the TV
        // search on loopback.
        if (System.getProperty("tv.phone.ip") != null) return System.getProperty("tv.phone.ip");
        try {
            // Returns the first site-local IPv4 address on any interface that is up and not
            // loopback, in the order the platform lists them; null if none exists or the lookup
            // throws.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** Pull the diagnostics report into the system share sheet. */
    private void shareDiagnostics() {
        String report = TizenDiag.text();
        // With an empty report no share sheet opens at all, so the button does nothing before any
        // install was tried.
        if (report.trim().isEmpty()) return;

        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Sohbatna / Samsung install report")
                .putExtra(Intent.EXTRA_TEXT, report);
        try {
            startActivity(Intent.createChooser(send, I18n.t("ابعت التقرير")));
        } catch (Exception ignored) { }
    }

    /** Turns a raw install error into advice the user can act on. */
    private static String friendlyError(String raw) {
        // Matching is lower-cased with Locale.ROOT, so locale case rules cannot change the ASCII
        // keywords.
        String e = (raw == null) ? "" : raw.toLowerCase(java.util.Locale.ROOT);
        // Checks run in order and the first match wins; "Connection timed out" gives the no-answer
        // advice even if the text also held "certificate". Network and certificate advice keep the
        // raw text in brackets.
        if (e.contains("refused") || e.contains("timed out") || e.contains("timeout")
                || e.contains("unreachable") || e.contains("no route")) {
            return I18n.t("التلفزيون مش بيرد. اتأكد إن وضع المطوّر شغال، وإن Host PC IP هو عنوان الموبايل ده، وإنك أعدت تشغيل التلفزيون.") + " (" + raw + ")";
        }
        if (e.contains("reset") || e.contains("closed the connection")) {
            return I18n.t("التلفزيون قفل الاتصال. شيل فيشة التلفزيون 30 ثانية ورجّعها (وضع المطوّر بيشتغل بعد إعادة تشغيل كاملة)، واتأكد إن Host PC IP هو عنوان الموبايل ده، وجرّب تاني.") + " (" + raw + ")";
        }
        if (e.contains("email")) {
            return I18n.t("حساب سامسونج ده ملوش إيميل. ضيف إيميل من account.samsung.com وجرّب تاني.");
        }
        if (e.contains("rate limited") || e.contains("(403)")) {
            return I18n.t("سامسونج رافضة طلبات كتير ورا بعض. استنى شوية وجرّب تاني.");
        }
        if (e.contains("certificate") || e.contains("signature")) {
            return I18n.t("التلفزيون رفض التوقيع") + " (" + raw + ")";
        }
        // Unrecognised errors are passed through unchanged.
        return raw;
    }
}
