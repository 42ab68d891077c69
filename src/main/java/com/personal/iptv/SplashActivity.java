/*
 * Splash screen that plays the logo entrance and then opens the next screen. That is the login
 * screen without saved credentials, otherwise the user's start section, with Home shelves
 * preloaded first when Home is chosen. Every path ends in go, which runs at most once and clears
 * the shared main-thread handler. A MAX_MS deadline is posted alongside as a fallback, and
 * onDestroy clears the handler too.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class SplashActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private boolean launched;

    // How long the logo sits on screen at least / at most. The minimum keeps it
    // from flashing past; the maximum is a deadline after which we move on anyway.
    private static final long MIN_MS = 600;
    private static final long MAX_MS = 8000;

    @Override public void attachBaseContext(Context base) {
        // Wraps the base context through I18n before anything else uses it.
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Brand.localizeBrandWord(findViewById(android.R.id.content));
        I18n.localize(this);

        // MIN_MS is counted from this point, so time spent on the animation and preload counts
        // toward it.
        startedAt = SystemClock.elapsedRealtime();
        playLogoMotion();
        SessionStore session = new SessionStore(this);
        // The login path returns before the deadline is posted, so it relies only on the
        // minimum-time post.
        if (!session.hasCredentials()) {
            finishWhenReady(LoginActivity.class);
            return;
        }
        // Where we land is the user's chosen start section.
        AppSettings appSettings = new AppSettings(this);
        Models.Section section = appSettings.startSection();

        // If the Home preload never calls back, this fires after 8000 ms and opens the section's
        // screen anyway.
        handler.postDelayed(() -> go(section == Models.Section.LAUNCHER
                ? LauncherActivity.class : HomeActivity.class), MAX_MS);

        if (section == Models.Section.LAUNCHER) {
            finishWhenReady(LauncherActivity.class);
        } else if (section == Models.Section.HOME) {
            // Fetch Home's shelves while the logo is on screen.
            HomeShelves.preload(this, new XtreamClient(session.server(),
                    session.username(), session.password()), () -> finishWhenReady(HomeActivity.class));
        } else {
            finishWhenReady(HomeActivity.class);
        }
    }

    /** Advance once the minimum on-screen time is met. */
    private void finishWhenReady(Class<?> next) {
        // Example: a preload finishing 250 ms in leaves 350 ms; one finishing 900 ms in leaves 0,
        // so the next screen opens at once.
        long remaining = Math.max(0, MIN_MS - (SystemClock.elapsedRealtime() - startedAt));
        handler.postDelayed(() -> go(next), remaining);
    }

    /** Single exit, so the deadline and the real callbacks cannot both fire. */
    private void go(Class<?> next) {
        if (launched || isFinishing()) return;
        launched = true;
        // Drops whichever post is still pending, deadline or minimum-time, so it cannot start a
        // second activity.
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, next));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Logo entrance, scaled to the user's motion level: none, a short fade, or
     * a Y-axis turn into place with a sheen passing over it.
     */
    private void playLogoMotion() {
        View logo = findViewById(R.id.splash_logo);
        View sheen = findViewById(R.id.splash_sheen);
        if (logo == null) return;
        Motion.Level level = Motion.level(this);

        if (level == Motion.Level.OFF) {
            logo.setAlpha(1f);
            return;
        }
        if (level == Motion.Level.LITE) {
            logo.setAlpha(0f);
            logo.animate().alpha(1f).setDuration(260).start();
            return;
        }
        final float dp = getResources().getDisplayMetrics().density;

        // A large camera distance, scaled by density, keeps the Y rotation from looking strongly
        // stretched in perspective.
        logo.setCameraDistance(8000f * dp);
        // The logo starts edge-on and invisible, then turns to face front while fading in over
        // 1500 ms.
        logo.setRotationY(-90f);
        logo.setAlpha(0f);
        logo.animate().alpha(1f).rotationY(0f).setDuration(1500)
                .setInterpolator(Motion.EASE_OUT).start();

        if (sheen != null) {
            sheen.setVisibility(View.VISIBLE);
            // The sheen slides 140dp while fading in, then is hidden; its translation is not
            // reset.
            sheen.animate().translationX(140f * dp).alpha(1f).setDuration(1500)
                    .withEndAction(() -> hideView(sheen)).start();
        }
    }

    private static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears pending posts so go never runs after the activity is destroyed.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
