/*
 * Installs the app on an LG webOS TV from a screen where the user enters or discovers the TV's
 * address and types the TV's six-character passphrase. Discovery and installation both run on one
 * background executor and hand their results back to the UI thread with runOnUiThread. During an
 * install, WebosInstallManager reports raw step strings to a listener, which turns each one into a
 * localized status line and a progress-bar value and records it in lastStep. On failure, lastStep
 * says where the install stopped, a report is sent, and a button appears for sharing the
 * diagnostics text.
 */
package com.personal.iptv;

import android.content.Context;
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

import com.personal.iptv.webos.WebosDiag;
import com.personal.iptv.webos.WebosInstallManager;
import com.personal.iptv.webos.WebosTvFinder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Installs the app onto an LG webOS TV over Wi-Fi, using the host and
 * passphrase shown by the TV's Developer Mode app.
 */
public final class WebosInstallActivity extends AppCompatActivity {

    /**
     * A single thread runs discovery and install tasks one at a time, in the order they were
     * submitted, so a search started during an install waits until the install finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Raw install step (kept alongside the localized status so a failure
     *  can report WHERE it happened). */
    private volatile String lastStep = "";

    @Override public void attachBaseContext(Context base) {
        // The incoming context is replaced by I18n's wrapper before the activity uses it, so every
        // later resource lookup goes through the wrapper.
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView because a theme set after the views are
        // inflated does not change them.
        Brand.applyTheme(this);
        setContentView(R.layout.activity_webos_install);

        // This runs after setContentView because it works on views that must already be inflated.
        I18n.localize(this);
        I18n.mirror(this, R.id.webos_back);
        findViewById(R.id.webos_back).setOnClickListener(v -> finish());

        TextView phoneIp = findViewById(R.id.webos_phone_ip);
        String myIp = phoneWifiIp();
        phoneIp.setText(myIp != null
                ? I18n.t("عنوان الموبايل ده") + ": " + myIp
                : I18n.t("وصّل الموبايل بالواي فاي الأول"));

        EditText hostInput = findViewById(R.id.webos_ip);
        // A phone-class input type shows a numeric keypad rather than a full keyboard, which suits
        // dotted IPv4 addresses.
        hostInput.setInputType(InputType.TYPE_CLASS_PHONE);

        EditText passInput = findViewById(R.id.webos_passphrase);

        TextView status = findViewById(R.id.webos_status);
        Button installBtn = findViewById(R.id.webos_install_button);
        ProgressBar progress = findViewById(R.id.webos_progress);

        // Shares the install diagnostics report.
        Button shareDiag = findViewById(R.id.webos_share_button);
        shareDiag.setOnClickListener(v -> shareDiagnostics());

        Button findBtn = findViewById(R.id.webos_find_button);
        findBtn.setOnClickListener(v -> {
            // The address is read again at click time because the network may have changed since
            // the screen was created.
            String ipNow = phoneWifiIp();
            if (ipNow == null) {
                status.setText(I18n.t("وصّل الموبايل بالواي فاي الأول"));
                return;
            }
            // The button stays disabled until the result is posted back, so a second search cannot
            // be queued while one is running.
            findBtn.setEnabled(false);
            status.setText(I18n.t("جارِ البحث عن التلفزيون على الشبكة…"));
            executor.execute(() -> {
                List<String> found = WebosTvFinder.find(ipNow);
                runOnUiThread(() -> {
                    // A result that arrives after the screen was left is dropped.
                    if (isDestroyed()) return;
                    findBtn.setEnabled(true);
                    // Zero results, one result or several results each lead to a different
                    // outcome: a hint, filling the field directly, or a picker dialog.
                    if (found.isEmpty()) {
                        status.setText(I18n.t("مالقيناش تلفزيون وضع المطوّر فيه شغال. اتأكد إنه على نفس الواي فاي، أو اكتب عنوانه بنفسك."));
                    } else if (found.size() == 1) {
                        hostInput.setText(found.get(0));
                        status.setText(I18n.t("لقينا التلفزيون") + ": " + found.get(0));
                    } else {
                        // Several TVs answered: let the user pick one.
                        String[] hosts = found.toArray(new String[0]);
                        new AlertDialog.Builder(this)
                                .setTitle(I18n.t("اختار التلفزيون"))
                                .setItems(hosts, (dialog, which) -> {
                                    hostInput.setText(hosts[which]);
                                    status.setText("");
                                })
                                .create().show();
                    }
                });
            });
        });

        installBtn.setOnClickListener(v -> {
            String ip = hostInput.getText().toString().trim();
            String pass = passInput.getText().toString().trim();
            // Both checks return before WebosDiag.start, so invalid input never begins a
            // diagnostics report. The passphrase must be exactly six characters after trimming.
            if (!isLikelyIp(ip)) {
                status.setText(I18n.t("لازم تكتب عنوان IP صحيح للتلفزيون"));
                return;
            }
            if (pass.length() != 6) {
                status.setText(I18n.t("لازم تكتب الباسورد المكوّن من 6 حروف/أرقام اللي ظاهر على التلفزيون"));
                return;
            }
            // This header names the Android release, device model, phone address and target TV,
            // and it is written before any step is logged, so the report always begins with it.
            WebosDiag.start("Sohbatna 8.0.3 / Android " + Build.VERSION.RELEASE + " / "
                    + Build.MODEL + " / phone " + phoneWifiIp() + " -> TV " + ip);
            shareDiag.setVisibility(View.GONE);
            // Disabling the button until onSuccess or onError re-enables it means only one install
            // is in flight at a time.
            installBtn.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(0);
            lastStep = "";
            executor.execute(() -> WebosInstallManager.run(ip, pass, new WebosInstallManager.Listener() {
                @Override public void onStep(String step) {
                    // lastStep is written here on the executor thread and read in onError on the
                    // UI thread, which is why the field is volatile.
                    lastStep = step;
                    // Push-progress steps are left out of the log so the report does not gain one
                    // line for every percentage update.
                    if (!step.startsWith("pushing:")) WebosDiag.log("step " + step);
                    runOnUiThread(() -> {
                        status.setText(stepLabel(step));
                        progress.setProgress(stepPercent(step));
                    });
                }

                @Override public void onSuccess() {
                    runOnUiThread(() -> {
                        status.setText(I18n.t("تم التثبيت! افتح التطبيق من قائمة التطبيقات على التلفزيون."));
                        progress.setProgress(100);
                        WebosDiag.log("SUCCESS");
                        // A successful install sends its report with the stage "done". The share
                        // button stays hidden after success.
                        InstallReportSender.sendAsync("webos-install", true, "done", WebosDiag.text());
                        installBtn.setEnabled(true);
                    });
                }

                @Override public void onError(String reason) {
                    runOnUiThread(() -> {
                        // The failing step is appended only when one was reported. For example,
                        // the step "pushing:40" adds a line with the transfer label and "40%".
                        status.setText(I18n.t("تعذّر التثبيت") + ": " + friendlyError(reason)
                                + (lastStep.isEmpty() ? ""
                                : "\n(" + stepLabel(lastStep) + ")"));
                        WebosDiag.log("FAILED at " + lastStep + ": " + reason);
                        InstallReportSender.sendAsync("webos-install", false, lastStep, WebosDiag.text());
                        progress.setVisibility(View.GONE);
                        shareDiag.setVisibility(View.VISIBLE);
                        installBtn.setEnabled(true);
                    });
                }
            }));
        });
    }

    /** Maps raw install steps (push reports an embedded "pushing:NN") to a localized line. */
    private String stepLabel(String step) {
        // Push progress arrives as "pushing:" followed by a number. It gets the transfer label
        // plus the clamped percentage, while the bare "pushing" step gets the label alone.
        if (step.startsWith("pushing:")) {
            return I18n.t("جارِ نقل الملف إلى التلفزيون…") + " " + parsePercent(step) + "%";
        }
        switch (step) {
            case "connecting": return I18n.t("جارِ الاتصال بالتلفزيون…");
            case "fetching_key": return I18n.t("جارِ جلب مفتاح التلفزيون…");
            case "decrypting_key": return I18n.t("جارِ فتح مفتاح التلفزيون بالباسورد…");
            case "downloading": return I18n.t("جارِ تحميل ملف التطبيق…");
            case "pushing": return I18n.t("جارِ نقل الملف إلى التلفزيون…");
            case "installing": return I18n.t("جارِ التثبيت على التلفزيون…");
            // An unknown step is shown unchanged rather than being dropped.
            default: return step;
        }
    }

    /** Map core failure strings to a localized, actionable message. */
    private static String friendlyError(String reason) {
        // The text is lower-cased with Locale.ROOT so the matching does not depend on the device
        // language. For example, "Connection refused" matches "refused" and gives the
        // not-responding hint with the raw reason in brackets.
        String r = reason == null ? "" : reason.toLowerCase(java.util.Locale.ROOT);
        if (r.contains("refused") || r.contains("timed out") || r.contains("timeout")
                || r.contains("unreachable") || r.contains("no route") || r.contains("key server")) {
            return I18n.t("التلفزيون مش بيرد. اتأكد إن وضع المطوّر وKey Server شغالين، وإنك على نفس الواي فاي.")
                    + " (" + reason + ")";
        }
        if (r.contains("passphrase") || r.contains("padding")) {
            return I18n.t("الباسورد غلط، أو التلفزيون طلع باسورد جديد. افتح تطبيق Developer Mode على التلفزيون وشوف الباسورد الحالي.")
                    + "";
        }
        if (r.contains("reset") || r.contains("closed the connection")) {
            return I18n.t("التلفزيون قفل الاتصال") + " (" + reason + ")";
        }
        // A reason that matches no known pattern is returned unchanged; a null reason returns
        // null.
        return reason;
    }

    private static int parsePercent(String step) {
        // Everything after the first colon is parsed and clamped to 0..100. "pushing:150" gives
        // 100, "pushing:-5" gives 0, and "pushing:abc" throws NumberFormatException, which yields
        // 0.
        try { return Math.max(0, Math.min(100, Integer.parseInt(step.substring(step.indexOf(':') + 1)))); }
        catch (RuntimeException e) { return 0; }
    }

    /** Progress percentage per step; push progress is scaled into the band after "pushing". */
    private static int stepPercent(String step) {
        if (step.startsWith("pushing:")) {
            int p = parsePercent(step);
            // Transfer progress is scaled into the 55..90 band. For example, "pushing:50" gives
            // 50*35/100 + 55 = 72, and "pushing:100" gives 90, just below the 92 used for
            // installing.
            return p * 35 / 100 + 55;
        }
        switch (step) {
            // The fixed values rise in the order downloading 5, fetching_key 20, decrypting_key
            // 35, connecting 45, pushing 55, installing 92, so the bar only moves forward when
            // steps arrive in that order.
            case "connecting": return 45;
            case "fetching_key": return 20;
            case "decrypting_key": return 35;
            case "downloading": return 5;
            case "pushing": return 55;
            case "installing": return 92;
            default: return 0;
        }
    }

    private void shareDiagnostics() {
        String report = WebosDiag.text();
        // An empty or whitespace-only report opens no share sheet.
        if (report.trim().isEmpty()) return;
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_SUBJECT, "Sohbatna / LG install report")
                .putExtra(android.content.Intent.EXTRA_TEXT, report);
        try {
            // The chooser lets the user pick any app that accepts plain text. If it cannot be
            // started, the exception is caught and the screen carries on.
            startActivity(android.content.Intent.createChooser(share,
                    I18n.t("ابعت التقرير")));
        } catch (Exception ignored) {
            // Sharing is optional; ignore when it cannot be started.
        }
    }

    private static boolean isLikelyIp(String s) {
        String[] parts = s.split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            // At most three characters, all digits, keeps Integer.parseInt from overflowing. A
            // part such as "300" is rejected by the 255 bound.
            if (part.isEmpty() || part.length() > 3) return false;
            for (char ch : part.toCharArray()) {
                if (!Character.isDigit(ch)) return false;
            }
            int value = Integer.parseInt(part);
            if (value < 0 || value > 255) return false;
        }
        return true;
    }

    /** First site-local IPv4 address of this phone on an active interface, or null. */
    private static String phoneWifiIp() {
        // Runs and tests on one machine name the phone's address (tv.phone.ip), which keeps the TV
        // search on loopback.
        if (System.getProperty("tv.phone.ip") != null) return System.getProperty("tv.phone.ip");
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : interfaces) {
                // Any interface that is up and not loopback qualifies, so the result is the first
                // site-local IPv4 address in enumeration order, whichever interface it belongs to.
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // Best-effort only — a null here just shows a hint instead of an IP.
        }
        // A null result means the screen shows the connect-to-Wi-Fi hint instead of an address,
        // and a search is refused.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts any running discovery or install and drops queued tasks when the
        // screen is destroyed.
        executor.shutdownNow();
    }
}
