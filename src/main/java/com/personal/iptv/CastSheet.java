/*
 * Runs a bottom-sheet dialog that casts a stream to a networked TV renderer. open() builds a fresh
 * sheet, and show() starts a renderer scan that adds one row per found device. Tapping a row calls
 * connect(). On success showRemote() swaps the rows for a control panel, and on failure the rows
 * are rebuilt from the devices list. One DlnaCastManager is shared by all steps and is released,
 * along with the position poll, when the dialog is dismissed.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.personal.iptv.cast.DlnaCastManager;
import com.personal.iptv.cast.DlnaDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "Show on TV" bottom sheet: scans the local network for renderers, lets the user pick one, tells it to play the
 * given stream, and if that succeeds shows a small remote (play / pause / stop, a seek bar for non-live streams,
 * volume, disconnect) until the sheet is dismissed. See {@link DlnaCastManager} for the protocol.
 */
final class CastSheet {
    /**
     * Each sheet owns one dialog, and dismissing it by any path runs releaseManager().
     */
    private Dialog dialog;
    /**
     * Holds the device rows and, after a successful connect, the remote panel in their place.
     */
    private LinearLayout list;
    private TextView status, posLabel;

    /**
     * Created in show(), so every other method assumes show() ran first.
     */
    private DlnaCastManager mgr;
    private SeekBar seek;
    /**
     * seekDragging keeps the poll from moving the thumb while the user holds it; castingLive picks
     * the label format.
     */
    private boolean seekDragging, castingLive;
    /**
     * Every device reported during the scan, kept so the rows can be rebuilt after a failed
     * connect.
     */
    private final List<DlnaDevice> devices = new ArrayList<>();
    /**
     * True from a row tap until that connect fails, including while the remote panel is shown.
     */
    private boolean connecting;
    /**
     * Duration remembered from the last seek release, used when the TV does not report one.
     */
    private long lastDurationMs;

    // poll the casting device every 2s so the seek bar + position label stay live, self-rescheduling only while
    // a connection is live and the sheet is still visible (started from showRemote()).
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable positionTick = new Runnable() {
        @Override public void run() {
            // Returning here without posting again ends the polling loop for good.
            if (dialog == null || !dialog.isShowing() || mgr.connected() == null) return;
            mgr.getPosition((positionMs, durationMs, ok) -> {
                if (posLabel != null && ok) {
                    // Live streams show only the elapsed time because they have no meaningful
                    // duration.
                    posLabel.setText(castingLive ? fmt(positionMs) : fmt(positionMs) + " / " + fmt(durationMs));
                }
                // A zero duration is skipped so the division below cannot fail.
                if (seek != null && ok && durationMs > 0 && !seekDragging) {
                    // Scales to the bar's 0–1000 range in long arithmetic, e.g. position 30000 ms
                    // of 120000 ms gives 250.
                    seek.setProgress((int) (positionMs * 1000 / durationMs));
                }
            });
            ui.postDelayed(this, 2000);
        }
    };

    /** Shows the sheet for {@code streamUrl}, unless the licence gate stops it or the URL is blank. */
    public static void open(final Activity activity, String streamUrl, String title, String mimeHint, boolean live) {
        // A true result from the gate means the sheet is not shown.
        if (Licence.gate(activity)) return;
        if (streamUrl == null || streamUrl.isBlank()) return;
        new CastSheet().show(activity, streamUrl, title, mimeHint, live);
    }

    private void show(final Activity activity, String streamUrl, String title, String mimeHint, boolean live) {
        // Built from the application context rather than the activity, so it does not keep a
        // reference to the activity.
        mgr = new DlnaCastManager(activity.getApplicationContext());

        // Pixels per dp, used to turn every dp size below into pixels.
        final float d = activity.getResources().getDisplayMetrics().density;
        dialog = new Dialog(activity, AppResources.style.Dialog6Screens);
        final Window win = dialog.getWindow();

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22 * d), (int) (18 * d), (int) (22 * d), (int) (18 * d));
        root.setBackgroundColor(ThemeColors.SURFACE);

        final TextView heading = new TextView(activity);
        heading.setText(I18n.t("اعرض على التلفزيون"));
        heading.setTextColor(ThemeColors.FG);
        heading.setTextSize(18);
        heading.setTypeface(heading.getTypeface(), android.graphics.Typeface.BOLD);
        root.addView(heading);

        status = new TextView(activity);
        status.setTextColor(ThemeColors.MUTED);
        status.setTextSize(14);
        status.setPadding(0, (int) (10 * d), 0, (int) (6 * d));
        root.addView(status);

        final ProgressBar scanning = new ProgressBar(activity);
        root.addView(scanning, layoutParams(d, 28, 8));

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        Button close = new Button(activity);
        close.setText(I18n.t("إغلاق"));
        close.setAllCaps(false);
        close.setBackgroundResource(AppResources.drawable.secondary_button);
        close.setTextColor(ThemeColors.FG);
        close.setOnClickListener(this::closeDialog);
        root.addView(close, layoutParams(d, 44, 14));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        dialog.setContentView(scroll);
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            win.setGravity(Gravity.BOTTOM);
        }
        // Covers the close button, the disconnect button and back or outside taps alike.
        dialog.setOnDismissListener(d2 -> releaseManager(d2));
        I18n.localize(dialog);
        dialog.show();

        status.setText(I18n.t("جارٍ البحث عن أجهزة التلفزيون…"));
        // The listener updates views directly, so its callbacks must arrive on the main thread.
        mgr.startScan(new DlnaCastManager.DiscoveryListener() {
            @Override public void onDeviceFound(DlnaDevice device) {
                // A row is added as soon as each device answers instead of waiting for the scan to
                // end.
                devices.add(device);
                scanning.setVisibility(View.VISIBLE); // keep spinning while more respond
                if (!connecting) addDeviceRow(activity, d, device, streamUrl, title, mimeHint, live);
            }

            @Override public void onScanFinished() {
                scanning.setVisibility(View.GONE);
                if (connecting) return;
                // An empty list means no renderer answered, so a troubleshooting hint replaces the
                // prompt.
                if (devices.isEmpty()) {
                    status.setText(I18n.t("مفيش تلفزيون ظاهر. اتأكد إن التلفزيون شغال وإنه والموبايل على نفس شبكة الواي فاي، وبعدين جرّب تاني."));
                } else {
                    status.setText(I18n.t("اختر التلفزيون"));
                }
            }
        });
    }

    private void addDeviceRow(final Activity activity, float d, DlnaDevice device, String streamUrl, String title,
            String mimeHint, boolean live) {
        Button row = new Button(activity);
        row.setText("📺  " + device.friendlyName);
        row.setAllCaps(false);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(AppResources.drawable.secondary_button);
        row.setTextColor(ThemeColors.FG);
        row.setOnClickListener(v -> connect(activity, d, device, streamUrl, title, mimeHint, live));
        list.addView(row, layoutParams(d, 52, 8));
    }

    /**
     * Tapping a row tries to play the stream on that device.
     */
    private void connect(final Activity activity, float d, DlnaDevice device, String streamUrl, String title,
            String mimeHint, boolean live) {
        status.setText(I18n.t("جارٍ الاتصال… لو ظهر على التلفزيون طلب السماح بالاتصال، وافق عليه بالريموت."));
        // Clearing the rows stops a second tap from starting another playOn while this one is
        // pending.
        connecting = true;
        list.removeAllViews();
        mgr.playOn(device, streamUrl, title, mimeHint, live, (ok, error) -> {
            // A finishing activity gets no toast and no view changes.
            if (activity.isFinishing()) return;
            if (ok) { showRemote(activity, d, live); return; }
            // on failure, put the device list back so another TV can be picked
            Toast.makeText(activity, I18n.t("تعذر تشغيل البث على هذا التلفزيون"),
                    Toast.LENGTH_LONG).show();
            connecting = false;
            status.setText(I18n.t("اختر التلفزيون"));
            // Rebuilt from the full devices list, so the TV that just failed is offered again too.
            for (DlnaDevice d2 : devices) addDeviceRow(activity, d, d2, streamUrl, title, mimeHint, live);
        });
    }

    private void showRemote(final Activity activity, float d, boolean live) {
        // Read later by positionTick to choose the label format.
        castingLive = live;
        // Only reached after playOn reported success, when connected() is expected to name the
        // device.
        status.setText(I18n.t("يُعرض الآن على") + " " + mgr.connected().friendlyName);

        // replace any remote panel left from before
        if (remotePanel != null) list.removeView(remotePanel);
        final LinearLayout remote = new LinearLayout(activity);
        remote.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowCtrls = new LinearLayout(activity);
        rowCtrls.setOrientation(LinearLayout.HORIZONTAL);
        rowCtrls.setGravity(Gravity.CENTER);
        Button play = ctrlButton(activity, I18n.t("▶ تشغيل"));
        Button pause = ctrlButton(activity, I18n.t("إيقاف مؤقت"));
        Button stop = ctrlButton(activity, I18n.t("إيقاف نهائي"));
        play.setOnClickListener(this::playRemote);
        pause.setOnClickListener(this::pauseRemote);
        stop.setOnClickListener(this::stopRemote);
        rowCtrls.addView(play); rowCtrls.addView(pause); rowCtrls.addView(stop);
        remote.addView(rowCtrls);

        // Position label, seek bar and polling exist only for non-live streams, so posLabel and
        // seek stay null when live.
        if (!live) {
            posLabel = new TextView(activity);
            posLabel.setTextColor(ThemeColors.MUTED);
            posLabel.setGravity(Gravity.CENTER);
            remote.addView(posLabel);
            seek = new SeekBar(activity);
            // 1000 steps give the bar per-mille resolution, independent of the stream length.
            seek.setMax(1000);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar bar) { seekDragging = true; }

                @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { }

                @Override public void onStopTrackingTouch(SeekBar bar) {
                    seekDragging = false;
                    // ask the TV for the duration (falling back to the last known one), then seek to the bar's
                    // fraction of it
                    mgr.getPosition((positionMs, durationMs, ok) -> {
                        final long dur = (ok && durationMs > 0) ? durationMs : lastDurationMs;
                        lastDurationMs = dur;
                        // Bar fraction times duration, e.g. progress 500 of a 600000 ms stream
                        // seeks to 300000 ms.
                        final long target = dur * bar.getProgress() / 1000;
                        mgr.seek(target, (done, error) -> { });
                    });
                }
            });
            remote.addView(seek);
            // The first poll runs after 500 ms, and positionTick then repeats every 2 s.
            ui.postDelayed(positionTick, 500);
        }

        // Volume: read the current level once the panel is up and set it live as the bar moves.
        TextView volHead = new TextView(activity);
        volHead.setText(I18n.t("مستوى الصوت"));
        volHead.setTextColor(ThemeColors.MUTED);
        remote.addView(volHead);
        SeekBar volBar = new SeekBar(activity);
        volBar.setMax(100);
        // Fills the bar with the TV's current level. If the read fails the bar stays at 0.
        mgr.getVolume((percent, ok) -> {
            if (ok) volBar.setProgress(percent);
        });
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The fromUser check keeps the setProgress from getVolume from being sent back to
                // the TV, while every user drag step sends a request.
                if (fromUser) mgr.setVolume(value, (ok, error) -> { });
            }

            @Override public void onStartTrackingTouch(SeekBar bar) { }

            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        remote.addView(volBar);

        Button disconnect = new Button(activity);
        disconnect.setText(I18n.t("قطع الاتصال"));
        disconnect.setAllCaps(false);
        disconnect.setBackgroundResource(AppResources.drawable.secondary_button);
        disconnect.setTextColor(ThemeColors.DANGER);
        // Disconnecting is the same as closing, since the dismiss listener does the teardown.
        disconnect.setOnClickListener(v -> closeDialog(v));
        remote.addView(disconnect, layoutParams(d, 44, 10));

        // Kept so a later showRemote() can remove this panel before adding a new one.
        remotePanel = remote;
        list.addView(remote);
    }

    /**
     * Builds a remote button with the shared look and no layout params, so it wraps its label.
     */
    private Button ctrlButton(Activity activity, String label) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setBackgroundResource(AppResources.drawable.secondary_button);
        b.setTextColor(ThemeColors.FG);
        return b;
    }

    private View remotePanel;

    /**
     * Only dismisses, and the dismiss listener does the cleanup.
     */
    private void closeDialog(View v) { dialog.dismiss(); }

    /**
     * Results of play, pause and stop are ignored, and the UI does not change.
     */
    private void playRemote(View v) { mgr.play((ok, error) -> { }); }

    private void pauseRemote(View v) { mgr.pause((ok, error) -> { }); }

    private void stopRemote(View v) { mgr.stop((ok, error) -> { }); }

    /**
     * Disconnects from the TV, shuts the manager down, then drops any pending poll so it cannot
     * fire on the closed dialog.
     */
    private void releaseManager(DialogInterface d) {
        mgr.disconnect();
        mgr.shutdown();
        ui.removeCallbacks(positionTick);
    }

    /**
     * Formats as minutes:seconds without an hour field, e.g. 125000 ms gives "2:05" and 3725000 ms
     * gives "62:05".
     */
    private static String fmt(long ms) {
        // Negative input is clamped to 0, so the label never shows a minus sign.
        long s = Math.max(0, ms / 1000), m = s / 60;
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(Locale.US, "%d:%02d", m, s % 60);
    }

    /**
     * Full-width params with dp height and top margin, e.g. 44 dp at density 2.5 gives 110 px.
     */
    private static LinearLayout.LayoutParams layoutParams(float d, int heightDp, int marginTopDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (heightDp * d));
        lp.topMargin = (int) (marginTopDp * d);
        return lp;
    }
}
