/*
 * The app's licence. check asks the maker's licence server (under Net.FEED) whether this device is
 * licensed and keeps the answer in the "hooksha_licence" preferences; once the server has refused
 * this device, that recorded block stays until a check or an activation lifts it. blocked gates Home, the Player, Multi-screen and Cast, and show
 * opens the activation dialog: a code field, activate, re-check and close (exit while blocked).
 * Activation refusals are worded by LoginErrors.forLicenseKey.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONObject;

final class Licence {
    /** Fired on main whenever a check or an activation changes the licence state. */
    static Runnable onChanged;

    private static final String PREFS = "hooksha_licence";
    private static final long DAY = 24 * 3600_000L;
    // The licence dialog on screen, so repeated checks on one screen do not stack dialogs.
    private static AlertDialog showing;

    private Licence() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stable id of this install, made once and kept; sent with licence and push calls. */
    static synchronized String dev(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString("dev", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("dev", id).apply();
        }
        return id;
    }

    /** True once the server has refused this device, until it confirms a licence. */
    static boolean blocked(Context c) {
        return prefs(c).contains("ok") && !prefs(c).getBoolean("ok", false);
    }

    /** Asks the server off the main thread, stores its answer, then runs done on main. */
    static void check(Context c, Runnable done) {
        final Context app = c.getApplicationContext();
        Net.EXECUTOR.execute(() -> {
            boolean changed = false;
            try {
                JSONObject r = new JSONObject(Net.request(Net.FEED + "licence", new JSONObject()
                        .put("dev", dev(app)).put("app", app.getPackageName())
                        .put("version", BuildConfig.VERSION_CODE).toString()));
                changed = store(app, r);
            } catch (Exception e) {
                // Offline or a server error: the last known state stays.
                ErrorLog.log("Licence", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
            final boolean c2 = changed;
            Net.MAIN.post(() -> {
                if (c2 && onChanged != null) onChanged.run();
                if (done != null) done.run();
            });
        });
    }

    // Keeps the server's verdict; returns whether blocked() changed.
    private static boolean store(Context c, JSONObject r) {
        boolean was = blocked(c);
        prefs(c).edit().putBoolean("ok", r.optBoolean("ok"))
                .putString("reason", r.optString("reason", ""))
                .putLong("until", r.optLong("until"))
                .putLong("checked", System.currentTimeMillis()).apply();
        return was != blocked(c);
    }

    /** One line for the Settings subscription button. */
    static String line(Context c) {
        if (!prefs(c).getBoolean("ok", false)) {
            String reason = prefs(c).getString("reason", "");
            return reason.isEmpty() ? (I18n.en() ? "Not activated" : "غير مفعّل")
                    : LoginErrors.forLicenseKey(reason).line();
        }
        long until = prefs(c).getLong("until", 0);
        String on = I18n.en() ? "Active" : "مفعّل";
        if (until <= 0) return on;
        return on + " — " + (I18n.en() ? "until " : "حتى ")
                + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(until));
    }

    /** Stops a feature while blocked: shows the licence dialog and answers true. */
    static boolean gate(Activity a) {
        if (!blocked(a)) return false;
        show(a);
        return true;
    }

    /** At most once a day, reminds that a licence ends within a week. */
    static void nag(Activity a) {
        SharedPreferences p = prefs(a);
        long until = p.getLong("until", 0), now = System.currentTimeMillis();
        if (blocked(a) || until <= 0 || until - now > 7 * DAY || now - p.getLong("nagged", 0) < DAY) return;
        p.edit().putLong("nagged", now).apply();
        Toast.makeText(a, (I18n.en() ? "Your subscription ends soon: " : "اشتراكك ينتهي قريباً: ") + line(a),
                Toast.LENGTH_LONG).show();
    }

    /** True when the app was installed from Google Play, which updates it itself. */
    @SuppressWarnings("deprecation")
    static boolean fromPlay(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            String by = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(c.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(c.getPackageName());
            return "com.android.vending".equals(by);
        } catch (Exception e) {
            return false;
        }
    }

    /** The activation dialog: state line, code field, activate, re-check and close or exit. */
    static void show(Activity a) {
        if (a.isFinishing() || (showing != null && showing.isShowing() && showing.getOwnerActivity() == a)) return;
        boolean en = I18n.en();
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView status = new TextView(a);
        status.setText(line(a) + "\n" + (en ? "Device: " : "الجهاز: ") + dev(a));
        EditText code = new EditText(a);
        code.setHint(en ? "Activation code" : "كود التفعيل");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        code.setSingleLine(true);
        box.addView(status);
        box.addView(code);
        boolean blocked = blocked(a);
        AlertDialog d = new AlertDialog.Builder(a, AppResources.style.FilterDialog)
                .setTitle(en ? "Subscription" : "الاشتراك")
                .setView(box)
                .setCancelable(!blocked)
                .setPositiveButton(en ? "Activate" : "تفعيل", null)
                .setNeutralButton(en ? "Check again" : "إعادة الفحص", null)
                .setNegativeButton(blocked ? (en ? "Exit" : "خروج") : (en ? "Close" : "إغلاق"), null)
                .create();
        showing = d;
        d.show();
        // Set after show, so a button press does not close the dialog by itself.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submitCode(code, status, a, d, v));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener(status, a, d, blocked, 0));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DialogClickListener(d, blocked, a, 0));
    }

    static void submitCode(EditText input, TextView status, Activity a, AlertDialog d, View v) {
        String code = input.getText().toString().trim().toUpperCase(java.util.Locale.US);
        if (code.isEmpty()) {
            status.setText(I18n.en() ? "Enter the code first." : "اكتب الكود أولاً.");
            return;
        }
        status.setText(I18n.en() ? "Activating…" : "جارٍ التفعيل…");
        Net.EXECUTOR.execute(() -> activateKey(a.getApplicationContext(), code, a, d, status));
    }

    // Background: asks the server to activate the code; the reason ("" when activated) goes to main.
    static void activateKey(Context app, String code, Activity a, AlertDialog d, TextView status) {
        String reason;
        try {
            JSONObject r = new JSONObject(Net.request(Net.FEED + "licence/activate", new JSONObject()
                    .put("dev", dev(app)).put("code", code).toString()));
            reason = r.optBoolean("ok") ? "" : r.optString("reason", "");
            if (r.optBoolean("ok")) store(app, r);
        } catch (Exception e) {
            reason = "net";
        }
        final String why = reason;
        Net.MAIN.post(() -> showActivationResult(a, why, d, status));
    }

    static void showActivationResult(Activity a, String reason, AlertDialog d, TextView status) {
        if (reason.isEmpty()) {
            d.dismiss();
            Toast.makeText(a, I18n.en() ? "Activated" : "تم التفعيل", Toast.LENGTH_LONG).show();
            if (onChanged != null) onChanged.run();
            return;
        }
        status.setText(LoginErrors.forLicenseKey(reason).lineWithAction());
    }

    static void recheckLicence(TextView status, Activity a, AlertDialog d, boolean wasBlocked, View v) {
        status.setText(I18n.en() ? "Checking…" : "جارٍ الفحص…");
        check(a, () -> {
            if (!blocked(a)) d.dismiss();
            else status.setText(line(a) + "\n" + (I18n.en() ? "Device: " : "الجهاز: ") + dev(a));
        });
    }

    /** Close; while blocked the app cannot be used, so it leaves instead. */
    static void dismissAndExit(AlertDialog d, boolean blocked, Activity a, View v) {
        d.dismiss();
        if (blocked) a.finishAffinity();
    }
}
