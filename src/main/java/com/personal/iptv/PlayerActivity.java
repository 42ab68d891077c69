/*
 * Plays one live channel or one on-demand title full screen, and runs everything around it:
 * zapping, quality variants, the programme guide, catch-up, episodes, gestures, the sleep timer,
 * the kids time limit and prayer-time hooks. onCreate reads the intent and wires up the views.
 * onStart resolves the stream URL and calls startPlayback, which builds the player and calls
 * prepare. Every later switch of channel, variant, catch-up programme or episode first obtains a
 * URL and then goes back through prepare. Repeating tasks run on the main-thread handler ui and
 * are all cleared in onStop, while sleepHandler and the static sleep fields outlive a single
 * instance. The generation counters streamGen and tuneGeneration let late retries and late guide
 * replies be dropped after a switch.
 */
package com.personal.iptv;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Rational;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.common.collect.ImmutableList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements PrayerAlerts.Target so that onAdhan is called at prayer times. The class keeps the
 * live-channel item (currentItem) and the on-demand item (vodItem) apart, and the flag live
 * decides which one most methods act on.
 */
public final class PlayerActivity extends AppCompatActivity implements PrayerAlerts.Target {
  /** How long the player chrome stays up without input, in ms. */
  static final long CHROME_MS = 4000;
  /**
   * Values for gestureMode. A drag locks into one of them once it passes the touch slop in
   * onPlayerTouch, and it returns to GESTURE_NONE when the finger lifts or the touch is cancelled.
   */
  private static final int GESTURE_BRIGHTNESS = 2;
  private static final int GESTURE_NONE = 0;
  private static final int GESTURE_SEEK = 3;
  private static final int GESTURE_VOLUME = 1;
  /**
   * Limit on automatic restarts for one opened stream. retryCount is reset to zero whenever a new
   * URL is prepared through startPlayback, finishTuneTo, finishOpenVariant, finishPlayNextEpisode
   * or a catch-up programme.
   */
  private static final int MAX_RETRIES = 3;

  /**
   * The sleep-timer state is static, so it survives the activity being closed and opened again.
   * sleepAt is a wall-clock deadline in ms, or 0 when no timed sleep is set, and startPlayback
   * uses it to re-arm sleepFire.
   */
  private static long sleepAt;
  private static boolean sleepEndOfEpisode;
  private static int sleepMin;

  private PlayerView playerView;
  private TextView channelTitle;
  private TextView programTitle;
  private TextView programTime;
  private ImageView channelLogo;
  private ProgressBar programProgress;
  private TextView epgPanel;
  private View infoOverlay;
  private View playerActions;
  private Button previousButton;
  private Button nextButton;
  private Button catchupButton;
  private Button nextEpisodeButton;
  private View vodActions;
  /**
   * isXtream chooses how URLs, channel lists and episodes are fetched. When it is true, client
   * builds them directly; otherwise source answers asynchronously through callbacks.
   */
  private XtreamClient client;
  private boolean isXtream = true;
  private AccountSource source;
  private ExoPlayer player;
  private DefaultBandwidthMeter bandwidthMeter;
  private AppSettings settings;
  private WatchProgressStore progressStore;

  /**
   * The URL most recently handed to prepare. It is rewritten by every tune, variant switch,
   * catch-up programme and next episode, and it is read again by the HLS retry, the external
   * player and the cast sheet.
   */
  private String mediaUrl;
  /**
   * True for a live channel. It turns false during catch-up playback, which enables seeking, the
   * controller and resume for that programme.
   */
  private boolean live;
  /**
   * Key under which progress, watch-next entries and Sync.playing are stored. For a catch-up
   * programme it takes the form "catchup:<channel id>:<programme start>".
   */
  private String contentKey;
  private HistoryStore history;
  private int seriesId;
  /**
   * Makes sure an unsupported-container error is rebuilt as HLS only once per opened URL, so a
   * second 3003 error falls through to failover and the retries.
   */
  private boolean retriedAsHls;
  private int retryCount;
  /**
   * Incremented by every prepare. A delayed retry captures the value when it is scheduled and does
   * nothing if another stream has been prepared in the meantime.
   */
  private int streamGen;
  /**
   * Set once the next-episode button has been shown for the current episode, so onEvents does not
   * change its visibility again on every event.
   */
  private boolean nextEpisodeArmed;
  private TextView seekFlash;
  private Button skipIntro;
  private View upNext;
  private TextView upNextCount;
  private boolean skipUsed;
  /**
   * Seconds left on the up-next countdown. showUpNext sets it to 10, and each run of upNextTick
   * lowers it by one.
   */
  private int upNextLeft;
  private View logoDepthWrap;
  private ImageView channelLogoShadow;
  private ImageView channelLogoReflection;
  private View logoReflectionFade;
  private ImageButton livePlayPause;
  private ImageButton vodPlayPause;

  /**
   * The list the zap buttons step through. channelIndex is -1 while the current channel has not
   * been found in it.
   */
  private final List<Models.MediaEntry> channelQueue = new ArrayList<>();
  private int channelIndex = -1;
  /**
   * The episodes of the current series. episodeIndex stays -1 until the playing episode is found
   * in the loaded list, and until then hasNextEpisode is false.
   */
  private final List<Models.MediaEntry> episodeQueue = new ArrayList<>();
  private int episodeIndex = -1;

  private float gestureStartX;
  private float gestureStartY;
  /**
   * The window brightness captured before the first brightness gesture. The value -1 means nothing
   * has been captured and there is nothing to restore.
   */
  private float originalBrightness = -1f;
  private AudioManager audioManager;

  /**
   * Figures for the stream-info panel. prepare resets them for each new stream so that the
   * frame-drop percentage is measured against the current stream's uptime only.
   */
  private long playbackStartMs;
  private int droppedFramesTotal;
  private int stallCountTotal;

  private int gestureMode = GESTURE_NONE;
  /**
   * The player position when a horizontal drag locked into seek mode. applySeekGesture offsets
   * from this position, not from the live position.
   */
  private long gestureSeekBase = -1;
  private GestureDetector gestureDetector;
  private TextView gestureIndicator;
  private TextView streamInfoPanel;

  /**
   * originalDisplayModeId is the display mode to go back to, or -1 when none has been saved.
   * afrAppliedForStream stops a second mode switch for the same stream.
   */
  private int originalDisplayModeId = -1;
  private boolean afrAppliedForStream;

  /**
   * Two handlers on the main looper. onStop clears everything on ui with
   * removeCallbacksAndMessages(null), while sleepHandler is cleared only in onDestroy or by the
   * sleep setters, so the sleep timer keeps running while the activity is stopped.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Handler sleepHandler = new Handler(Looper.getMainLooper());
  private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

  private View bar;
  /**
   * seekT0 marks when a seek was committed, so the next time the state reaches 3 the elapsed time
   * can be logged. seekTarget is -1 when no seek is pending; otherwise it holds the position that
   * repeated presses keep adding to.
   */
  private long seekT0;
  private long seekTarget = -1;
  /**
   * Set in finishTuneTo and cleared on the first rendered frame, which logs the time a channel
   * switch took.
   */
  private long zapT0;
  private boolean chromeOn = true;
  /**
   * The delayed tuneTo queued by zap. It is cancelled by every newer zap or jump, so only the last
   * channel in a burst of switches is actually opened.
   */
  private Runnable pendingTune;

  /**
   * Times of recent stalls, used by onStall. Entries older than 45 s are dropped, and the list is
   * cleared whenever the variant changes.
   */
  private final List<Long> stallTimes = new ArrayList<>();
  /**
   * When the current stream or variant was started. onStall ignores stalls during its first 8 s.
   */
  private long streamT0;
  /**
   * Incremented by every tune, catch-up programme or episode switch. A guide reply carrying an
   * older value is thrown away.
   */
  private int tuneGeneration;

  /**
   * Watchdog state: the position seen on the last check (-1 means none yet) and how many
   * one-second checks in a row showed no progress.
   */
  private long wdLastPos = -1;
  private int wdStill;

  /**
   * The playback speed chosen in the options dialog. startPlayback applies it only to on-demand
   * content; live content always starts at 1.
   */
  private float speed = 1.0f;
  /**
   * holdCount counts how many times in a row a key has repeated within 400 ms of the previous
   * repeat, and holdLast is the time of that repeat. stepFor uses both to speed up seeking while a
   * key is held.
   */
  private int holdCount;
  private long holdLast;

  private Models.MediaEntry currentItem;
  private Models.MediaEntry vodItem;
  private Models.EpgEntry epgNow;
  /**
   * The most recent guide entry that has ended and has an archive, as found by showEpg. The
   * catch-up button plays this programme.
   */
  private Models.EpgEntry lastArchivedProgram;
  private Channels.Entry numEntry;
  private Button lastButton;
  /**
   * Indices of variants of the current merged channel that have already failed. It is null for a
   * channel without variants, and then failover returns false at once.
   */
  private Set<Integer> failedVariants;
  /**
   * Set after a correct PIN in the kids-limit dialog. It stops the limit check for the rest of
   * this activity, although usage is still counted.
   */
  private boolean kidsLimitOverridden;

  /** Keys whose down event was consumed here, so their up event is swallowed too. */
  private final Set<Integer> downHandled = new HashSet<>();

  /**
   * adhanPaused is set when on-demand playback was stopped for the call to prayer, and
   * adhanResumePos is where playback continues afterwards.
   */
  private boolean adhanPaused;
  private long adhanResumePos;

  /**
   * Fades the gesture indicator out over 300 ms and only then sets it to GONE, so the fade stays
   * visible.
   */
  private final Runnable hideGesture = () -> {
    if (gestureIndicator != null) {
      gestureIndicator.animate().alpha(0f).setDuration(300)
          .withEndAction(() -> gestureIndicator.setVisibility(View.GONE)).start();
    }
  };

  /**
   * Refreshes the stream-info panel once a second by posting itself again. hideStreamInfo stops
   * the loop.
   */
  private final Runnable streamInfoTick = new Runnable() {
    @Override
    public void run() {
      updateStreamInfo();
      ui.postDelayed(this, 1000);
    }
  };

  /**
   * Sends the pending seekTarget to the player and records seekT0 for the seek timing. seekTarget
   * is always reset to -1, so running this with nothing pending changes nothing, which is why key
   * and button handlers call it before acting.
   */
  private final Runnable commitSeek = () -> {
    if (player != null && seekTarget >= 0) {
      seekT0 = SystemClock.elapsedRealtime();
      player.seekTo(seekTarget);
    }
    seekTarget = -1;
  };

  private final Runnable hideFlash = () -> {
    if (seekFlash != null) seekFlash.animate().alpha(0f).setDuration(300).start();
  };

  private final Runnable chromeTimeout = () -> setChrome(false, false);

  // Restarts the stream when a live channel stays frozen for ten seconds.
  private final Runnable watchdog = new Runnable() {
    @Override
    public void run() {
      if (player == null || !live) return;
      int state = player.getPlaybackState();
      // idle (1) and ended (4) are not watched
      if (state == 1 || state == 4) {
        ui.postDelayed(this, 1_000L);
        return;
      }
      // When getPlayWhenReady() is false in state 3, the freeze counter is reset instead of raised,
      // so that condition is never reported as a stall.
      if (!player.getPlayWhenReady() && state == 3) {
        wdStill = 0;
        ui.postDelayed(this, 1_000L);
        return;
      }
      long pos = player.getCurrentPosition();
      // In state 3 with a position that moved since the last check, the stream counts as
      // progressing and the counter starts over.
      if (state == 3 && pos != wdLastPos) {
        wdStill = 0;
        wdLastPos = pos;
        ui.postDelayed(this, 1_000L);
        return;
      }
      // Any other case counts as one still second. For example, ten checks in a row in buffering
      // state 2 reach wdStill 10, about ten seconds.
      wdLastPos = pos;
      if (++wdStill >= 10) {
        ErrorLog.log("توقف البث", currentItem == null ? "" : currentItem.name);
        // Returns without posting itself again. The watchdog only resumes if a failover or retry
        // calls prepare or retryStream, and both of those call startWatchdog.
        streamFailed(I18n.t("توقف البث"), true);
        return;
      }
      ui.postDelayed(this, 1_000L);
    }
  };

  /**
   * Each minute the player reports it is playing, this adds 60 000 ms of kids usage. When the
   * daily allowance has run out it shows the PIN dialog and stops; the dialog restarts the tick
   * after a correct PIN.
   */
  private final Runnable kidsLimitTick = new Runnable() {
    @Override public void run() {
      if (isFinishing() || !Kids.on(PlayerActivity.this)) return;
      boolean playing = player != null && player.isPlaying();
      if (playing) {
        Kids.addUsage(PlayerActivity.this, 60_000);
        if (!kidsLimitOverridden && Kids.expired(PlayerActivity.this)) { showKidsLimitDialog(); return; }
      }
      ui.postDelayed(this, 60_000);
    }
  };

  /**
   * Clears the static timer fields before finishing, so a player opened later does not arm the
   * expired timer again from sleepAt.
   */
  private final Runnable sleepFire = () -> {
    sleepAt = 0;
    sleepMin = 0;
    sleepEndOfEpisode = false;
    if (player != null) player.pause();
    Toast.makeText(getApplicationContext(), I18n.t("تم إيقاف التشغيل بواسطة مؤقت النوم"), Toast.LENGTH_LONG).show();
    finish();
  };

  /**
   * Starts 2 s after onStart and runs once a minute. For a live channel it passes the channel id,
   * channel name and programme title to PrayerAlerts, and in every case it lets PrayerAlerts run
   * its on-screen check.
   */
  private final Runnable reminderTick = new Runnable() {
    @Override public void run() {
      if (isFinishing()) return;
      String name = currentItem == null ? "" : currentItem.name;
      if (live && currentItem != null) {
        String title = programTitle.getText() == null ? "" : programTitle.getText().toString();
        PrayerAlerts.noteNow(currentItem.id, name, title);
      }
      PrayerAlerts.onScreenTick(PlayerActivity.this, name);
      ui.postDelayed(this, 60_000);
    }
  };

  /** Checks for due reminders every 30 s while the player is open (PlayerReminderCheck). */
  private final Runnable reminderCheck = new PlayerReminderCheck(this);

  /**
   * Re-evaluates the skip-intro button every 500 ms. onStart posts it only for series episodes.
   */
  private final Runnable skipTick = new Runnable() {
    @Override public void run() { updateSkip(); ui.postDelayed(this, 500); }
  };

  /**
   * Counts down once a second. For example, showUpNext sets 10 and posts the first run after 1 s;
   * the tenth run reaches 0, hides the card and starts the next episode.
   */
  private final Runnable upNextTick = new Runnable() {
    @Override public void run() {
      if (--upNextLeft <= 0) {
        hideUpNext();
        playNextEpisode();
      } else {
        upNextCount.setText(I18n.t("الحلقة التالية خلال ") + upNextLeft);
        ui.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Kept as one field so that resumeFromAdhan and onAdhan can remove the same instance that was
   * posted.
   */
  private final Runnable adhanAutoResume = this::resumeFromAdhan;

  /**
   * Touch gestures work only on non-TV devices, only with the gestures setting on, and never in
   * picture-in-picture mode.
   */
  private boolean gesturesActive() {
    return !isTv() && AppSettings.gesturesEnabled(this) && !isInPip();
  }

  /**
   * Both play/pause buttons get the same icon, whichever bar is showing. It is called when the
   * player's playing state changes and after togglePlayPause.
   */
  private void updatePlayPauseIcon() {
    boolean playing = player != null && player.isPlaying();
    int icon = playing ? R.drawable.ic_pause : R.drawable.ic_play;
    if (livePlayPause != null) livePlayPause.setImageResource(icon);
    if (vodPlayPause != null) vodPlayPause.setImageResource(icon);
  }

  /**
   * Showing always goes ahead. A timed hide (on false, force false) is put off for another
   * CHROME_MS whenever keepChrome says the bar must stay, while force is used by the back button
   * to hide at once. Before hiding, focus is moved to playerView so it is not left on an invisible
   * button.
   */
  private void setChrome(boolean on, boolean force) {
    if (bar == null || isInPip()) return;
    if (!on && !force) {
      ExoPlayer p = player;
      if (keepChrome(
          p != null && p.getPlayWhenReady(),
          epgPanel.getVisibility() == View.VISIBLE
              || streamInfoPanel.getVisibility() == View.VISIBLE,
          !hasWindowFocus(),
          upNext.getVisibility() == View.VISIBLE)) {
        ui.removeCallbacks(chromeTimeout);
        ui.postDelayed(chromeTimeout, CHROME_MS);
        return;
      }
    }
    chromeOn = on;
    if (!on && bar.hasFocus()) playerView.requestFocus();
    Motion.reveal(infoOverlay, on, -16f);
    Motion.reveal(bar, on, 16f);
    // Refreshes the programme progress bar each time the chrome appears, since the bar is not
    // updated while hidden.
    if (on) epgProgress();
    if (!on) {
      epgPanel.setVisibility(View.GONE);
      hideStreamInfo();
      // hide the player's own controller too, so it does not stay up without the bar
      playerView.hideController();
    }
  }

  /**
   * Each call restarts the 4 s timeout, so every key press or touch keeps the chrome up longer.
   */
  private void showChrome() {
    setChrome(true, false);
    ui.removeCallbacks(chromeTimeout);
    ui.postDelayed(chromeTimeout, CHROME_MS);
  }

  /**
   * Opening the panel fills it at once, starts the one-second refresh and shows the chrome. The
   * refresh keeps the panel open because setChrome will not time out while it is visible.
   */
  private void toggleStreamInfo() {
    if (streamInfoPanel.getVisibility() == View.VISIBLE) {
      hideStreamInfo();
    } else {
      streamInfoPanel.setVisibility(View.VISIBLE);
      updateStreamInfo();
      ui.removeCallbacks(streamInfoTick);
      ui.postDelayed(streamInfoTick, 1000);
      showChrome();
    }
  }

  private void hideStreamInfo() {
    ui.removeCallbacks(streamInfoTick);
    streamInfoPanel.setVisibility(View.GONE);
  }

  /**
   * Builds the text of the stream-info panel. res, codec and bitrate read the current format and
   * fall back to the unknown label when it is missing. bwEst is the meter's value, bufferMs is
   * derived from the player state, and dropPct compares dropped frames with the frames expected
   * over the uptime.
   */
  private void updateStreamInfo() {
    if (player == null || streamInfoPanel.getVisibility() != View.VISIBLE) return;
    Format format = player.getVideoFormat();
    String res = format != null && format.width > 0 ? format.width + "×" + format.height : I18n.t("غير معروف");
    String codec = format != null && format.sampleMimeType != null ? format.sampleMimeType.replace("video/", "") : I18n.t("غير معروف");
    long bitrate = format != null && format.bitrate > 0 ? format.bitrate : -1;
    long bwEst = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : -1;
    long bufferMs = player.getTotalBufferedDuration();

    // uptimeMs is 0 until a stream has been prepared. dropPct is only computed after 2 s. For
    // example, 10 s at w = 25 expects 250 frames, and 20 dropped gives 20*100/250 = 8%.
    long uptimeMs = playbackStartMs > 0 ? SystemClock.elapsedRealtime() - playbackStartMs : 0;
    int dropPct = 0;
    if (format != null && format.frameRate > 0 && uptimeMs > 2000) {
      double expectedFrames = uptimeMs / 1000.0 * format.frameRate;
      if (expectedFrames > 0) dropPct = (int) Math.min(100, Math.round(droppedFramesTotal * 100 / expectedFrames));
    }

    // buffering (state 2) with an almost empty buffer
    boolean lowStreamEst = bufferMs <= 200 && player.getPlaybackState() == 2;
    String verdict;
    // The first matching rule wins. The first verdict applies when the estimate is below 1.2 times
    // the bitrate (for example, 5 500 000 against 5 000 000 gives 5 500 000 < 6 000 000) or after
    // three stalls. The second applies above 5% dropped frames. The third applies when the buffer
    // is nearly empty even though the estimate covers the bitrate.
    if ((bitrate > 0 && bwEst > 0 && bwEst < bitrate * 1.2) || stallCountTotal >= 3) {
      verdict = I18n.t("النت عندك أبطأ من البث");
    } else if (dropPct > 5) {
      verdict = I18n.t("الجهاز بيتعب في فك الفيديو");
    } else if (lowStreamEst && bwEst > 0 && bitrate > 0 && bwEst >= bitrate) {
      verdict = I18n.t("مصدر البث بطيء");
    } else {
      verdict = I18n.t("البث مستقر");
    }

    String info =
        I18n.t("الدقة") + ": " + res + '\n'
        + I18n.t("الترميز") + ": " + codec + '\n'
        + I18n.t("معدل البت") + ": " + (bitrate > 0 ? bitrate / 1000 + " kbps" : I18n.t("غير معروف")) + '\n'
        + I18n.t("المخزن المؤقت") + ": " + String.format(Locale.US, "%.1f", bufferMs / 1000.0) + I18n.t("ث") + '\n'
        + I18n.t("إطارات متجاهلة") + ": " + dropPct + "%\n"
        + I18n.t("توقفات") + ": " + stallCountTotal + '\n'
        + verdict;
    streamInfoPanel.setText(info);
  }

  /**
   * Both zap buttons need at least two channels in the queue, which matches the guard in zap.
   */
  private void updateZapButtons() {
    boolean canNav = channelQueue.size() > 1;
    if (previousButton != null) previousButton.setEnabled(canNav);
    if (nextButton != null) nextButton.setEnabled(canNav);
  }

  /**
   * The skip-intro button shows only for a series episode that is not live and has not been
   * skipped, while the position is at least 5 s and below 300 s and the up-next card is hidden.
   * For example, 4 000 ms hides it and 6 000 ms shows it. Focus leaves the button before it is
   * hidden.
   */
  private void updateSkip() {
    ExoPlayer p = player;
    if (p == null) return;
    long pos = p.getCurrentPosition();
    boolean want = !live && seriesId > 0 && !skipUsed && pos >= 5000 && pos < 300_000
        && upNext.getVisibility() != View.VISIBLE;
    if (want != (skipIntro.getVisibility() == View.VISIBLE)) {
      if (!want && skipIntro.hasFocus()) playerView.requestFocus();
      skipIntro.setVisibility(want ? View.VISIBLE : View.GONE);
    }
  }

  private void updateLastButton() {
    if (lastButton != null) lastButton.setVisibility(live && Channels.hasLast(this) ? View.VISIBLE : View.GONE);
  }

  /**
   * The next episode exists only once the playing episode has been found and is not the last in
   * the loaded list.
   */
  private boolean hasNextEpisode() {
    return episodeIndex >= 0 && episodeIndex + 1 < episodeQueue.size();
  }

  private void hideUpNext() {
    ui.removeCallbacks(upNextTick);
    upNext.setVisibility(View.GONE);
  }

  private boolean isTv() {
    return getPackageManager().hasSystemFeature("android.software.leanback");
  }

  /**
   * A repeat within 400 ms of the last one raises holdCount; a first press or a longer gap resets
   * it to 0. The step is 10 s, 30 s once holdCount passes 5, and 60 s once it passes 20. For
   * example, the seventh quick repeat gives holdCount 6 and a 30 s step.
   */
  private int stepFor(KeyEvent e) {
    long now = SystemClock.elapsedRealtime();
    holdCount = e.getRepeatCount() > 0 && now - holdLast < 400 ? holdCount + 1 : 0;
    holdLast = now;
    if (holdCount > 20) return 60;
    if (holdCount > 5) return 30;
    return 10;
  }

  /**
   * The intent's imageUrl is used only as a fallback for the channel the activity was opened with,
   * not for channels reached by zapping. With no logo the whole logo area is hidden. The motion
   * level decides whether the shadow (any level but OFF) and the reflection (FULL only) show.
   */
  private void showLogo(Models.MediaEntry item) {
    if (channelLogo == null) return;
    String logo = item == null ? "" : item.imageUrl;
    if (logo == null || logo.isBlank()) {
      if (item == currentItem) logo = getIntent().getStringExtra("imageUrl");
    }
    if (logo == null || logo.isBlank()) {
      if (logoDepthWrap != null) logoDepthWrap.setVisibility(View.GONE);
      return;
    }
    if (logoDepthWrap != null) logoDepthWrap.setVisibility(View.VISIBLE);
    Motion.Level ml = Motion.level(this);
    if (channelLogoShadow != null) channelLogoShadow.setVisibility(ml == Motion.Level.OFF ? View.GONE : View.VISIBLE);
    boolean reflectVisible = ml == Motion.Level.FULL;
    if (channelLogoReflection != null) channelLogoReflection.setVisibility(reflectVisible ? View.VISIBLE : View.GONE);
    if (logoReflectionFade != null) logoReflectionFade.setVisibility(reflectVisible ? View.VISIBLE : View.GONE);
    // The reflection gets a new Drawable from the constant state when one exists, so the logo and
    // its reflection do not share one Drawable instance. A failed load hides the logo area.
    Glide.with(this).load(logo).into(new CustomViewTarget<ImageView, Drawable>(channelLogo) {
      @Override public void onLoadFailed(@Nullable Drawable errorDrawable) {
        if (logoDepthWrap != null) logoDepthWrap.setVisibility(View.GONE);
      }

      @Override public void onResourceCleared(@Nullable Drawable placeholder) {
        view.setImageDrawable(placeholder);
      }

      @Override public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        view.setImageDrawable(resource);
        if (channelLogoReflection != null && channelLogoReflection.getVisibility() == View.VISIBLE) {
          channelLogoReflection.setImageDrawable(resource.getConstantState() != null
              ? resource.getConstantState().newDrawable() : resource);
        }
      }
    });
  }

  /**
   * The label index chooses the scale at the same index, 0.8 to 1.6. The new size is stored
   * through Subs and applied to the subtitle view at once.
   */
  private void showSubtitleSizeDialog() {
    String[] labels = {
        I18n.t("صغير"),
        I18n.t("عادي"),
        I18n.t("كبير"),
        I18n.t("كبير جداً")
    };
    float[] sizes = {0.8f, 1.0f, 1.3f, 1.6f};
    new AlertDialog.Builder(this, R.style.FilterDialog)
        .setTitle(I18n.t("حجم الخط"))
        .setItems(labels, (d, i) -> {
          Subs.setSize(this, sizes[i]);
          applySubStyle();
        })
        .show();
  }

  private void searchSubtitlesOnline() {
    Subs.online(this, player, getIntent().getStringExtra("type"), getIntent().getStringExtra("name"),
        getIntent().getStringExtra("series_name"));
  }

  /**
   * A retry scheduled for an older stream (gen != streamGen), or one that runs after the player
   * was released, does nothing. Otherwise the player is restarted and the watchdog counters are
   * reset.
   */
  private void retryStream(int gen) {
    if (player == null || gen != streamGen) return;
    player.prepare();
    player.play();
    startWatchdog();
  }

  /**
   * The phone-remote listener is registered only while the activity is resumed. Listeners are
   * cleared first so a resume never adds a second one, and commands are moved to the UI thread
   * before they are handled.
   */
  @Override public void onResume() {
    super.onResume();
    PhoneRemote.clearListeners();
    PhoneRemote.onCommand((command, payload) -> runOnUiThread(() -> handleRemoteCommand(command, payload)));
  }

  @Override public void onPause() {
    PhoneRemote.clearListeners();
    super.onPause();
  }

  /**
   * While playback is held for the call to prayer, "ok" and "playpause" resume it instead of
   * acting as keys. Text commands are ignored, as are commands that have no key code (-1);
   * everything else is replayed as a key press through Launcher.
   */
  private void handleRemoteCommand(String cmd, String payload) {
    if (cmd == null) return;
    if (adhanPaused && ("ok".equals(cmd) || "playpause".equals(cmd))) { resumeFromAdhan(); return; }
    if (cmd.equals("text") || cmd.startsWith("text:")) return;
    int code = Launcher.keyCodeForRemoteCmd(cmd);
    if (code != -1) Launcher.dispatchRemoteKey(this, code);
  }

  /**
   * Does nothing unless playback was held for the call to prayer. It cancels the 4-minute
   * automatic resume and continues from the stored position.
   */
  private void resumeFromAdhan() {
    if (!adhanPaused || player == null) return;
    adhanPaused = false;
    ui.removeCallbacks(adhanAutoResume);
    player.seekTo(adhanResumePos);
    player.play();
  }

  /**
   * On a live channel, unless the adhan setting is "off", setVolume(0f) is applied and setVolume(1f)
   * is restored later. The delay is 20 s, or with pause set, the remaining time plus 1 s, but at least 20 s:
   * 45 000 ms remaining gives 46 000 ms, and 5 000 ms gives 20 000 ms. On-demand content is held
   * only when pauseVod is set, with an automatic resume after 240 s.
   */
  @Override public void onAdhan(boolean pause) {
    if (player == null) return;
    if (live) {
      if ("off".equals(new PrayerSettings(this).adhan())) return;
      player.setVolume(0f);
      long hold = pause ? Math.max(20_000, PrayerAlerts.remainingMs() + 1000) : 20_000;
      ui.postDelayed(() -> {
        ExoPlayer p = player;
        if (p != null) p.setVolume(1f);
      }, hold);
    } else if (new PrayerSettings(this).pauseVod()) {
      adhanResumePos = player.getCurrentPosition();
      adhanPaused = true;
      player.pause();
      ui.removeCallbacks(adhanAutoResume);
      ui.postDelayed(adhanAutoResume, 240_000);
    }
  }

  /**
   * Picture-in-picture mode can only be queried from API 24, so older versions always count as not
   * in PiP.
   */
  private boolean isInPip() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        && isInPictureInPictureMode();
  }

  /**
   * The chrome stays up if any one condition holds: the player reports not playing, the guide or
   * info panel is open, the window has lost focus, or the up-next card is showing.
   */
  public static boolean keepChrome(boolean playing, boolean panelOpen, boolean apparentlyHidden,
      boolean postPlay) {
    return !playing || panelOpen || apparentlyHidden || postPlay;
  }

  /**
   * For on-demand content, progress and the watch-next row are saved before stop() is called and the
   * activity finishes, so the position is not lost when playback moves to the external player.
   */
  private void handOffStream() {
    if (player == null) return;
    if (!live) {
      progressStore.update(contentKey, player.getCurrentPosition(), player.getDuration(), vodItem, seriesId);
      syncWatchNext(player.getCurrentPosition(), player.getDuration());
    }
    player.stop();
    finish();
  }

  /**
   * Wraps the base context through I18n so resources load in the app's chosen language rather than
   * the system one.
   */
  @Override public void attachBaseContext(Context newBase) {
    super.attachBaseContext(I18n.wrap(newBase));
  }

  /**
   * The dialog cannot be cancelled by touching outside it. A wrong PIN shows a toast and opens the
   * dialog again, while Cancel or back finishes the activity. A correct PIN sets the override and
   * restarts the minute tick, so usage keeps being added but the expiry check is skipped.
   */
  private void showKidsLimitDialog() {
    if (isFinishing()) return;
    if (player != null) player.pause();
    ParentalStore ps = new ParentalStore(this);
    EditText pin = new EditText(this);
    pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setHint(I18n.t("أدخل رمز PIN"));
    pin.setTextColor(0xFFFFFFFF);
    pin.setHintTextColor(0xFF7F98A6);
    int pad = (int) (getResources().getDisplayMetrics().density * 20);
    pin.setPadding(pad, pad, pad, pad);
    new AlertDialog.Builder(this, R.style.FilterDialog)
        .setTitle(I18n.t("خلص وقت المشاهدة النهاردة"))
        .setCancelable(false)
        .setView(pin)
        .setPositiveButton(I18n.t("متابعة"), (d, w) -> {
          if (ps.verify(pin.getText().toString())) {
            kidsLimitOverridden = true;
            if (player != null) player.play();
            ui.removeCallbacks(kidsLimitTick);
            ui.postDelayed(kidsLimitTick, 60_000);
          } else {
            Toast.makeText(this, I18n.t("رمز PIN غير صحيح"), Toast.LENGTH_SHORT).show();
            showKidsLimitDialog();
          }
        })
        .setNegativeButton(I18n.t("إلغاء"), (d, w) -> finish())
        .setOnCancelListener(dialog -> finish())
        .show();
  }

  /**
   * Guide times are epoch seconds, so they are multiplied by 1000 for Date. Zero or negative
   * values show a placeholder.
   */
  private String formatTime(long epochSeconds) {
    if (epochSeconds <= 0) return "--:--";
    return timeFormat.format(new Date(epochSeconds * 1000));
  }

  /**
   * Focuses the first child in layout order that is visible, enabled and focusable. Disabled zap
   * buttons and hidden catch-up or episode buttons are skipped.
   */
  private void focusBar() {
    View bar = this.bar;
    if (!(bar instanceof ViewGroup)) return;
    ViewGroup row = (ViewGroup) bar;
    for (int i = 0; i < row.getChildCount(); i++) {
      View c = row.getChildAt(i);
      if (c.getVisibility() == View.VISIBLE && c.isEnabled() && c.isFocusable()) {
        c.requestFocus();
        return;
      }
    }
  }

  /**
   * When a key's down event is consumed, its code is remembered so the matching up event is
   * swallowed too and never reaches views that did not see the down. BACK is never recorded, so
   * its up event always reaches super, where the back dispatcher acts.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_UP
        && downHandled.remove(event.getKeyCode())) return true;
    boolean handled = handleKey(event);
    if (handled && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
      downHandled.add(event.getKeyCode());
    }
    return handled || super.dispatchKeyEvent(event);
  }

  /**
   * Any touch-down shows the chrome and restarts its timeout. The event is then passed on as
   * usual, so the touch still reaches views and gestures.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) showChrome();
    return super.dispatchTouchEvent(event);
  }

  /**
   * Checks run in order. The up-next card and a focused skip button handle their own keys. Digits
   * go to channel-number entry on live channels. shown is read before showChrome, so the first
   * press on hidden chrome acts on the video rather than the bar. After that, bar navigation,
   * seeking or zapping, media keys and channel keys are tried.
   */
  private boolean handleKey(KeyEvent e) {
    // the up-next card handles its own keys
    if (upNext.getVisibility() == View.VISIBLE) return false;
    int num = Channels.digit(e);
    if (num >= 0 && live && numEntry != null) {
      // Both the down and up events of a digit are consumed, but only the first down (repeat 0)
      // enters a digit, so holding a key does not type it again.
      if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) numEntry.key(num);
      return true;
    }
    final View focused = getCurrentFocus();
    if (focused == skipIntro && skipIntro.getVisibility() == View.VISIBLE) {
      return false;
    }
    boolean shown = bar != null && chromeOn && bar.hasFocus();
    if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() != KeyEvent.KEYCODE_BACK) showChrome();
    if (shown && e.getAction() == KeyEvent.ACTION_DOWN) {
      int code = e.getKeyCode();
      if (code == KeyEvent.KEYCODE_DPAD_LEFT
          || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
        // Left and right inside the bar move by on-screen position through barNeighbour, so the
        // direction matches what is seen even in a mirrored layout.
        View next = barNeighbour(focused, code == KeyEvent.KEYCODE_DPAD_RIGHT);
        if (next != null) next.requestFocus();
        return true;
      }
      // On the live bar, up and down are consumed so focus cannot leave the single row of buttons.
      if (bar == playerActions
          && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
        return true;
      }
    }
    if (e.getAction() == KeyEvent.ACTION_DOWN && player != null && !shown) {
      if (!playerView.isControllerFullyVisible()) {
        int code = e.getKeyCode();
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
          int dir = code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
          if (live) {
            // Only the first press zaps, so holding the key does not race through the list. Each
            // zap is also delayed 450 ms before tuning.
            if (e.getRepeatCount() == 0) zap(dir);
          } else {
            seekBy(dir * stepFor(e));
          }
          return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
          // A pending accumulated seek is committed first, so playback goes on or stops at the
          // target rather than before it.
          ui.removeCallbacks(commitSeek);
          commitSeek.run();
          if (player.isPlaying()) {
            player.pause();
            if (!live) playerView.showController();
          } else {
            player.play();
          }
          return true;
        }
        // When the live bar is shown but not focused, up or down moves focus into it.
        if (bar == playerActions && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
          focusBar();
          return true;
        }
      }
    }
    if (e.getAction() == KeyEvent.ACTION_DOWN && player != null) {
      int code = e.getKeyCode();
      // The media fast-forward and rewind keys always step 30 s. seekBy does nothing for live
      // channels, but the key is still consumed.
      if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seekBy(30); return true; }
      if (code == KeyEvent.KEYCODE_MEDIA_REWIND) { seekBy(-30); return true; }
    }
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      // Channel and track keys zap wherever focus is, as long as nothing above consumed the event.
      // zap ignores queues with fewer than two channels.
      if (e.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
        zap(1);
        return true;
      }
      if (e.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN || e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
        zap(-1);
        return true;
      }
    }
    return false;
  }

  /**
   * A double tap on on-demand content seeks 10 s toward the side that was tapped (the right half
   * goes forward) and commits at once instead of waiting 650 ms.
   */
  private void setupGestures() {
    gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDoubleTap(MotionEvent e) {
        if (!gesturesActive() || live || player == null) return false;
        boolean forward = e.getX() > playerView.getWidth() / 2f;
        Motion.haptic(playerView);
        seekBy(forward ? 10 : -10);
        ui.removeCallbacks(commitSeek);
        commitSeek.run();
        return true;
      }
    });
    playerView.setOnTouchListener(this::onPlayerTouch);
  }

  /**
   * Every event reaches the double-tap detector. A touch-down returns false so PlayerView still
   * sees taps. Once a move passes 18 dp (36 px at density 2), a mainly horizontal move locks into
   * seek mode, but only for on-demand content with a known duration. A vertical move locks into
   * volume on the right half or brightness on the left.
   */
  private boolean onPlayerTouch(View v, MotionEvent ev) {
    if (!gesturesActive()) return false;
    gestureDetector.onTouchEvent(ev);

    float d = getResources().getDisplayMetrics().density;
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        gestureMode = GESTURE_NONE;
        gestureStartX = ev.getX();
        gestureStartY = ev.getY();
        return false;

      case MotionEvent.ACTION_MOVE: {
        float dx = ev.getX() - gestureStartX;
        float dy = ev.getY() - gestureStartY;
        if (gestureMode == GESTURE_NONE) {
          float slop = 18 * d;
          if (Math.abs(dx) < slop && Math.abs(dy) < slop) return false;
          if (Math.abs(dx) > Math.abs(dy)) {
            if (live || player == null || player.getDuration() <= 0) return false;
            gestureMode = GESTURE_SEEK;
            gestureSeekBase = player.getCurrentPosition();
          } else {
            gestureMode = gestureStartX > v.getWidth() / 2f ? GESTURE_VOLUME : GESTURE_BRIGHTNESS;
          }
          Motion.haptic(v);
        }
        if (gestureMode == GESTURE_VOLUME) applyVolumeGesture(dy);
        else if (gestureMode == GESTURE_BRIGHTNESS) applyBrightnessGesture(dy);
        else if (gestureMode == GESTURE_SEEK) applySeekGesture(dx, v.getWidth());
        return true;
      }

      // Only a seek gesture consumes the lift, so PlayerView does not take it as a tap. The seek
      // is committed at once, and the indicator is told to fade 500 ms later.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        boolean swallow = gestureMode == GESTURE_SEEK;
        if (gestureMode == GESTURE_SEEK) { ui.removeCallbacks(commitSeek); commitSeek.run(); }
        if (gestureMode != GESTURE_NONE) ui.postDelayed(hideGesture, 500);
        gestureMode = GESTURE_NONE;
        return swallow;
      }
    }
    return false;
  }

  /**
   * Cancels any fade that is running and any pending hide, so the indicator stays fully visible
   * while a drag goes on.
   */
  private void showGesture(String text) {
    if (gestureIndicator == null) return;
    gestureIndicator.animate().cancel();
    gestureIndicator.setText(text);
    gestureIndicator.setAlpha(1f);
    gestureIndicator.setVisibility(View.VISIBLE);
    ui.removeCallbacks(hideGesture);
  }

  // Window brightness, not the device setting; restored when the player closes.
  private void applyBrightnessGesture(float dy) {
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    if (originalBrightness < 0) originalBrightness = lp.screenBrightness;
    float base = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
    float density = getResources().getDisplayMetrics().density;
    float b = base + (-dy / (260 * density));
    b = Math.max(0.02f, Math.min(1f, b));
    if (b != base) {
      lp.screenBrightness = b;
      getWindow().setAttributes(lp);
      // Only moved when the value changed, so a drag stuck at a limit keeps its reference point.
      gestureStartY += dy; // incremental base, so the control does not jump
    }
    showGesture("☀ " + Math.round(b * 100) + "%");
  }

  /**
   * Each step of STREAM_MUSIC volume needs 3.2 dp of vertical drag, with up raising it. For
   * example, at density 3 a drag of -48 px is 48/9.6 = 5 steps, so 7 of 15 becomes 12, shown as
   * 80%. The start point moves only when the volume changed, so small movements add up.
   */
  private void applyVolumeGesture(float dy) {
    if (audioManager == null) return;
    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float density = getResources().getDisplayMetrics().density;
    int v = Math.max(0, Math.min(max, Math.round(-dy / (density * 3.2f)) + cur));
    if (v != cur) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
      gestureStartY += dy;
    }
    showGesture("\ud83d\udd0a " + (max > 0 ? Math.round(v * 100f / max) : 0) + "%");
  }

  /**
   * Restores the brightness stored by the first brightness gesture, then forgets it so a second
   * call does nothing. It is called from onStop and onDestroy.
   */
  private void restoreBrightness() {
    if (originalBrightness < 0) return;
    try {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.screenBrightness = originalBrightness;
      getWindow().setAttributes(lp);
    } catch (Exception ignored) {}
    originalBrightness = -1f;
  }

  // On TV, switch the display to a refresh rate that is a whole multiple of the video's frame rate.
  private void maybeMatchFrameRate(float frameRate) {
    // Runs at most once per stream and only on TV with the setting on and a positive frame rate.
    // The starting mode is saved only once.
    if (!isTv() || !AppSettings.afrEnabled(this) || afrAppliedForStream || frameRate <= 0f) return;
    try {
      Display display = getWindowManager().getDefaultDisplay();
      Display.Mode current = display.getMode();
      if (originalDisplayModeId < 0) originalDisplayModeId = current.getModeId();
      Display.Mode best = null;
      // Only modes with the current physical resolution are considered. Refresh/fps must lie
      // within 0.03 of a whole number of at least 1, and the highest refresh rate wins. For
      // example, at 25 fps, 50 Hz gives 2.0 and is kept, 60 Hz gives 2.4 and is rejected.
      for (Display.Mode mode : display.getSupportedModes()) {
        if (mode.getPhysicalWidth() != current.getPhysicalWidth()
            || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
        float ratio = mode.getRefreshRate() / frameRate;
        int whole = Math.round(ratio);
        if (whole >= 1 && !(Math.abs(ratio - whole) > 0.03f)
            && (best == null || mode.getRefreshRate() > best.getRefreshRate())) {
          best = mode;
        }
      }
      // The flag is set only when a different mode was actually requested, so a stream already at
      // a fitting rate may be checked again on the next track change.
      if (best != null && best.getModeId() != current.getModeId()) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(lp);
        afrAppliedForStream = true;
      }
    } catch (Exception ignored) {}
  }

  /**
   * Goes back to the saved display mode and clears both markers. It is called on stop and on
   * entering PiP.
   */
  private void revertFrameRate() {
    if (originalDisplayModeId < 0) return;
    try {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.preferredDisplayModeId = originalDisplayModeId;
      getWindow().setAttributes(lp);
    } catch (Exception ignored) {}
    originalDisplayModeId = -1;
    afrAppliedForStream = false;
  }

  /**
   * Only for a live merged channel. The current variant is marked failed, then the nearest untried
   * index above is searched first, then the nearest below. For example, with n = 4, vi = 1 and
   * failed {1}, 2 is picked; with failed {1,2,3}, 0 is picked. When every variant has failed it
   * returns false so the caller falls back to retries.
   */
  private boolean failover(String why) {
    Models.MediaEntry it = currentItem;
    if (!live || it == null || !it.merged() || failedVariants == null) return false;
    failedVariants.add(it.vi);
    int n = it.variants.size();
    int next = -1;
    for (int step = 1; step < n && next < 0; step++) {
      int up = it.vi + step;
      if (up < n && !failedVariants.contains(up)) next = up;
    }
    for (int step = 1; step < n && next < 0; step++) {
      int down = it.vi - step;
      if (down >= 0 && !failedVariants.contains(down)) next = down;
    }
    if (next < 0) return false;
    it.vi = next;
    String label = it.variants.get(next).label;
    showQuality();
    Toast.makeText(this, I18n.t("تم التحويل إلى ") + I18n.t(label), Toast.LENGTH_SHORT).show();
    ErrorLog.log("تحويل جودة " + it.name, why + " → " + label);
    openVariant();
    return true;
  }

  /**
   * Opens the already chosen variant of the current channel. For Xtream the URL is built at once;
   * for other accounts it arrives through the callback, and an error only shows a toast.
   */
  private void openVariant() {
    if (player == null || currentItem == null) return;
    if (isXtream) {
      mediaUrl = client.streamUrl(currentItem);
      finishOpenVariant();
      return;
    }
    source.streamUrl(currentItem, new AccountSource.Callback<String>() {
      @Override public void onSuccess(String url) {
        mediaUrl = url;
        finishOpenVariant();
      }

      @Override public void onError(String message) {
        if (!isFinishing()) Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Clears the HLS and retry bookkeeping so the new variant gets a fresh HLS attempt and a full
   * set of three retries.
   */
  private void finishOpenVariant() {
    retriedAsHls = false;
    retryCount = 0;
    prepare(MediaItem.fromUri(mediaUrl), false);
  }

  /**
   * Back-off grows with each attempt: 1.2 s, 2.4 s, then 3.6 s. The stream generation is captured
   * so that a switch made in the meantime cancels the retry. It returns false when auto-retry is
   * off or the retries are used up.
   */
  private boolean retryStream() {
    if (!settings.autoRetry() || retryCount >= MAX_RETRIES) return false;
    retryCount++;
    int gen = streamGen;
    playerView.postDelayed(() -> retryStream(gen), 1_200L * retryCount);
    Toast.makeText(this, I18n.t("إعادة المحاولة ") + retryCount + "/3…",
        Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Resets the freeze counters and, only for live channels, starts checking after one second. It
   * always removes an earlier posting first, so there is never more than one watchdog loop.
   */
  private void startWatchdog() {
    ui.removeCallbacks(watchdog);
    wdLastPos = -1;
    wdStill = 0;
    if (live) ui.postDelayed(watchdog, 1_000L);
  }

  // Repeated stalls on a merged channel with automatic quality step down to a lower-rate variant.
  private void onStall() {
    Models.MediaEntry it = currentItem;
    if (!live || it == null || !it.merged()) return;
    if (AppSettings.qualityFor(it.name) != null) return;
    long now = SystemClock.elapsedRealtime();
    if (now - streamT0 < 8_000) return;
    stallTimes.removeIf(t -> now - t >= 45_000);
    stallTimes.add(now);
    if (stallTimes.size() < 3) return;
    ChannelMerge.Variant cur = it.variants.get(it.vi);
    int down = -1;
    // Picks the first later variant whose rate is lower than the current one and that has not
    // failed. Its rate is also stored in AppSettings.bw, and streamT0 is reset so the new variant
    // gets its own grace period.
    for (int i = it.vi + 1; i < it.variants.size(); i++) {
      if (it.variants.get(i).rate < cur.rate && (failedVariants == null || !failedVariants.contains(i))) {
        down = i;
        break;
      }
    }
    if (down < 0) return;
    stallTimes.clear();
    AppSettings.bw = it.variants.get(down).rate;
    it.vi = down;
    showQuality();
    streamT0 = now;
    Toast.makeText(this,
        I18n.t("الإنترنت بطيء — تم التحويل إلى ") + I18n.t(it.variants.get(down).label),
        Toast.LENGTH_SHORT).show();
    openVariant();
  }

  /**
   * Failover to another variant is tried first, then a delayed retry, and only when neither
   * applies is the message shown. With retryCounts set, stop() is called on the player before the
   * retry.
   */
  private void streamFailed(String message, boolean retryCounts) {
    if (failover(message)) return;
    if (player != null && retryCounts) player.stop();
    if (retryStream()) return;
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  private void handlePlayerError(PlaybackException error) {
    // unsupported container: retry once as HLS
    if (!retriedAsHls && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
      retriedAsHls = true;
      prepare(new MediaItem.Builder().setUri(mediaUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build(), false);
      return;
    }
    // For other errors, or a second 3003, a variant failover is tried, then a retry, and finally
    // the error is logged and shown.
    if (failover(error.getErrorCodeName())) return;
    if (retryStream()) return;
    ErrorLog.log("Playback", channelTitle.getText() + " — " + error.getErrorCodeName());
    Toast.makeText(this, I18n.t("تعذر تشغيل المحتوى: ") + error.getErrorCodeName(), Toast.LENGTH_LONG).show();
  }

  /**
   * Repeated presses add up in seekTarget, which is committed 650 ms after the last one. The
   * target is clamped to the range 0 to duration - 1 s. For example, with a duration of 600 000
   * and a position of 590 000, +30 s gives 620 000, clamped to 599 000, and the flash shows +9 s.
   */
  private void seekBy(int seconds) {
    if (player == null || live) return;
    long dur = player.getDuration();
    if (dur <= 0) return;
    long base = seekTarget < 0 ? player.getCurrentPosition() : seekTarget;
    seekTarget = Math.max(0, Math.min(dur - 1_000, base + seconds * 1_000L));
    long shownDeltaSec = Math.round((seekTarget - player.getCurrentPosition()) / 1000.0);
    String shownDelta = Durations.delta(Math.abs(shownDeltaSec));
    seekFlash.setText((shownDeltaSec >= 0 ? "⟳ +" : "⟲ −") + shownDelta
        + "\n" + formatClock(seekTarget) + " / " + formatClock(dur));
    seekFlash.animate().cancel();
    seekFlash.setAlpha(1f);
    seekFlash.setVisibility(View.VISIBLE);
    ui.removeCallbacks(commitSeek);
    ui.postDelayed(commitSeek, 650);
    ui.removeCallbacks(hideFlash);
    ui.postDelayed(hideFlash, 1100);
  }

  /**
   * Shows a short text in the seek-flash view and fades it 1.1 s later, restarting any fade
   * already running.
   */
  private void flash(String text) {
    seekFlash.setText(text);
    seekFlash.animate().cancel();
    seekFlash.setAlpha(1f);
    seekFlash.setVisibility(View.VISIBLE);
    ui.removeCallbacks(hideFlash);
    ui.postDelayed(hideFlash, 1100);
  }

  /**
   * A full-width swipe is worth at most two minutes, or the whole duration if shorter. For
   * example, 250 px of a 1000 px width on a long video gives +30 s. This only moves the target;
   * the lift in onPlayerTouch commits it.
   */
  private void applySeekGesture(float dx, int width) {
    if (player == null || gestureSeekBase < 0) return;
    long dur = player.getDuration();
    if (dur <= 0 || width <= 0) return;
    long max = Math.min(dur, 120_000L); // a full-width swipe is about two minutes
    long target = gestureSeekBase + Math.round((dx / width) * max);
    target = Math.max(0, Math.min(dur - 1_000, target));
    seekTarget = target;
    seekFlash.setText(formatClock(target) + " / " + formatClock(dur));
    seekFlash.animate().cancel();
    seekFlash.setAlpha(1f);
    seekFlash.setVisibility(View.VISIBLE);
  }

  /**
   * zap_scope chooses the list that zapping steps through: the queue Launcher prepared, the
   * current channel alone, the last 20 live channels from history, live favourites, or by default
   * the opened category fetched asynchronously. A failed fetch only refreshes the zap buttons.
   */
  private void loadChannelQueue() {
    String scope = getIntent().getStringExtra("zap_scope");
    if ("queue".equals(scope) && Launcher.pendingQueue != null) {
      applyChannelQueue(Launcher.pendingQueue);
      return;
    }
    if ("single".equals(scope)) {
      List<Models.MediaEntry> q = new ArrayList<>();
      if (currentItem != null) q.add(currentItem);
      applyChannelQueue(q);
      return;
    }
    if ("history".equals(scope)) {
      applyChannelQueue(XtreamClient.resolveAll(Kids.filter(this, history.liveChannels(20))));
      return;
    }
    if ("favorites".equals(scope)) {
      List<Models.MediaEntry> favs = XtreamClient.resolveAll(Kids.filter(this, new FavoriteStore(this).all()));
      List<Models.MediaEntry> live = new ArrayList<>();
      for (Models.MediaEntry m : favs) if ("live".equals(m.type)) live.add(m);
      applyChannelQueue(live);
      return;
    }
    String categoryId = getIntent().getStringExtra("category_id");
    if (isXtream) {
      client.media(Models.Section.LIVE, categoryId == null ? "" : categoryId,
          new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> data) {
              onChannelQueueLoaded(data);
            }

            @Override public void onError(String message) {
              updateZapButtons();
            }
          });
      return;
    }
    source.media(Models.Section.LIVE, categoryId == null ? "" : categoryId, new AccountSource.Callback<List<Models.MediaEntry>>() {
      @Override public void onSuccess(List<Models.MediaEntry> data) {
        onChannelQueueLoaded(data);
      }

      @Override public void onError(String message) {
        updateZapButtons();
      }
    });
  }

  /**
   * Late results are ignored once the activity is finishing. In kids mode the current channel is
   * kept even if the kids filter would drop it, so its index can still be found.
   */
  private void onChannelQueueLoaded(List<Models.MediaEntry> data) {
    if (isFinishing()) return;
    if (Kids.on(this)) {
      List<Models.MediaEntry> allowed = new ArrayList<>();
      for (Models.MediaEntry entry : data) {
        if (Kids.item(entry) || (currentItem != null && entry.id == currentItem.id)) allowed.add(entry);
      }
      data = allowed;
    }
    applyChannelQueue(data);
  }

  /**
   * Errors are ignored, and the queue then stays empty, so hasNextEpisode remains false.
   */
  private void loadEpisodeQueue() {
    if (isXtream) {
      client.seriesEpisodes(seriesId, new XtreamClient.Callback<List<Models.MediaEntry>>() {
        @Override public void onSuccess(List<Models.MediaEntry> data) {
          onEpisodeQueueLoaded(data);
        }

        @Override public void onError(String message) {}
      });
    } else {
      source.episodes(seriesId, new AccountSource.Callback<List<Models.MediaEntry>>() {
        @Override public void onSuccess(List<Models.MediaEntry> data) {
          onEpisodeQueueLoaded(data);
        }

        @Override public void onError(String message) {}
      });
    }
  }

  /**
   * episodeIndex is not reset before the search, so it keeps its old value if the playing episode
   * is missing from the new list.
   */
  private void onEpisodeQueueLoaded(List<Models.MediaEntry> data) {
    episodeQueue.clear();
    episodeQueue.addAll(data);
    for (int i = 0; i < episodeQueue.size(); i++) {
      if (vodItem != null && episodeQueue.get(i).id == vodItem.id) {
        episodeIndex = i;
        break;
      }
    }
  }

  /**
   * currentItem is swapped for the queue's own instance, so later zapping and variant changes act
   * on the list's objects. If the channel was already merged, its variant choice carries over.
   */
  private void applyChannelQueue(List<Models.MediaEntry> data) {
    channelQueue.clear();
    channelQueue.addAll(data);
    channelIndex = -1;
    for (int i = 0; i < channelQueue.size(); i++) {
      if (currentItem != null && channelQueue.get(i).id == currentItem.id) {
        channelIndex = i;
        Models.MediaEntry previous = currentItem;
        Models.MediaEntry fresh = channelQueue.get(i);
        currentItem = fresh;
        if (fresh != previous && fresh.merged()) {
          if (previous.merged()) {
            fresh.vi = previous.vi;
          } else {
            // the channel was opened unmerged: reopen if the picked variant is another stream
            int playingId = previous.id;
            prepVariant(fresh);
            if (fresh.variants.get(fresh.vi).id != playingId) {
              streamT0 = SystemClock.elapsedRealtime();
              openVariant();
            }
          }
        }
        // The title is refreshed to show the channel number, and the guide is loaded again for the
        // new instance under the current tuneGeneration.
        showQuality();
        loadEpg(tuneGeneration);
        break;
      }
    }
    // Channels is told the queue and position even when the channel was not found, in which case
    // channelIndex is -1.
    Channels.queueLoaded(currentItem, channelQueue, channelIndex);
    updateZapButtons();
  }

  /**
   * The list is copied so later changes to the caller's list do not alter the queue. Any pending
   * zap is cancelled and tuning happens at once, without the zap delay.
   */
  private void jump(List<Models.MediaEntry> list, int index) {
    if (list == null || index < 0 || index >= list.size()) return;
    if (pendingTune != null) ui.removeCallbacks(pendingTune);
    List<Models.MediaEntry> copy = new ArrayList<>(list);
    channelQueue.clear();
    channelQueue.addAll(copy);
    channelIndex = index;
    updateZapButtons();
    showChrome();
    tuneTo(channelQueue.get(index));
  }

  /**
   * The index wraps in both directions. For example, with 5 channels, going from index 0 in
   * direction -1 gives (5 + 0 - 1) % 5 = 4. An index of -1 is treated as 0 first. Title, logo and
   * chrome update at once, while tuning waits.
   */
  private void zap(int dir) {
    if (channelQueue.size() < 2) return;
    if (channelIndex < 0) channelIndex = 0;
    channelIndex = (channelQueue.size() + channelIndex + dir) % channelQueue.size();
    Models.MediaEntry entry = channelQueue.get(channelIndex);
    channelTitle.setText(channelIndex + 1 + "  " + entry.name);
    programTitle.setText("…");
    programTime.setText("");
    epgNow = null;
    epgProgress();
    showLogo(entry);
    showChrome();
    if (pendingTune != null) ui.removeCallbacks(pendingTune);
    // tune after a short pause so fast zapping only opens the final channel
    pendingTune = () -> tuneTo(entry);
    ui.postDelayed(pendingTune, 450L);
  }

  /**
   * Channel numbers start at 1. The full channel list is loaded first and the number is checked
   * against its size, with a toast when no channel has that number.
   */
  private void tuneNumber(int number) {
    Channels.load(this, client, () -> {
      if (isFinishing()) return;
      List<Models.MediaEntry> list = Channels.list();
      if (number >= 1 && number <= list.size()) {
        jump(list, number - 1);
        return;
      }
      Toast.makeText(this,
          I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0627\u0629 \u0628\u0627\u0644\u0631\u0642\u0645 ")
              + number, Toast.LENGTH_SHORT).show();
    });
  }

  /**
   * Any tune makes the session live again and gives the channel a fresh variant choice and stall
   * grace period before its URL is fetched.
   */
  private void tuneTo(Models.MediaEntry item) {
    currentItem = item;
    live = true;
    Sync.playing = contentKey = item.key();
    prepVariant(item);
    streamT0 = SystemClock.elapsedRealtime();
    if (isXtream) {
      mediaUrl = client.streamUrl(item);
      finishTuneTo(item);
      return;
    }
    source.streamUrl(item, new AccountSource.Callback<String>() {
      @Override public void onSuccess(String url) {
        if (player == null) return;
        mediaUrl = url;
        finishTuneTo(item);
      }

      @Override public void onError(String message) {
        if (!isFinishing()) Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Increments tuneGeneration so guide replies for the previous channel are dropped. It clears the
   * guide fields, hides catch-up until the guide shows an archived programme, and records the
   * channel in history.
   */
  private void finishTuneTo(Models.MediaEntry item) {
    retriedAsHls = false;
    retryCount = 0;
    tuneGeneration++;
    showQuality();
    programTitle.setText(I18n.t("جاري تحميل دليل البرامج…"));
    programTime.setText("");
    epgNow = null;
    epgProgress();
    showLogo(item);
    epgPanel.setText("");
    epgPanel.setVisibility(View.GONE);
    catchupButton.setVisibility(View.GONE);
    zapT0 = SystemClock.elapsedRealtime();
    prepare(MediaItem.fromUri(mediaUrl), false);
    recordHistory();
    loadEpg(tuneGeneration);
  }

  /**
   * Each channel gets a new failed-variant set and a cleared stall window. A channel without
   * variants gets null, which turns failover off.
   */
  private void prepVariant(Models.MediaEntry entry) {
    stallTimes.clear();
    if (entry != null && entry.variants != null) {
      entry.vi = XtreamClient.pickVariant(entry);
      failedVariants = new HashSet<>();
      showQuality();
      return;
    }
    failedVariants = null;
    showQuality();
  }

  /**
   * The controller is used only for on-demand content outside PiP. streamGen is raised so retries
   * for the previous stream are dropped, the stats are reset, and the frame-rate match may run
   * again. Resuming needs the resume argument, non-live content and the resume setting, and a
   * stored position of 0 starts from the beginning.
   */
  private void prepare(MediaItem mediaItem, boolean resume) {
    playerView.setUseController(!live && !isInPip());
    streamGen++;
    afrAppliedForStream = false;
    droppedFramesTotal = 0;
    stallCountTotal = 0;
    playbackStartMs = SystemClock.elapsedRealtime();
    player.setMediaItem(mediaItem);
    if (resume && !live && settings.resumePlayback()) {
      long pos = progressStore.get(contentKey);
      if (pos > 0) {
        player.seekTo(pos);
        Toast.makeText(this,
            I18n.t("\u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629"),
            Toast.LENGTH_SHORT).show();
      }
    }
    player.prepare();
    player.play();
    startWatchdog();
  }

  private void playLastArchivedProgram() {
    Models.EpgEntry program = lastArchivedProgram;
    if (program == null || currentItem == null) return;
    // The length is rounded up to whole minutes, at least 1. For example, a programme of 3 630 s
    // gives (3630 + 59) / 60 = 61 minutes. The URL always comes from client, whatever the account
    // type.
    int minutes = (int) Math.max(1L, (program.endEpochSeconds - program.startEpochSeconds + 59L) / 60L);
    mediaUrl = client.catchupUrl(currentItem.id, program.catchupStart, minutes);
    live = false;
    // Switching live off gives the catch-up programme seeking, the controller, its own resume key
    // and a saved position.
    Sync.playing = contentKey = "catchup:" + currentItem.id + ":" + program.startEpochSeconds;
    retriedAsHls = false;
    retryCount = 0;
    tuneGeneration++;
    programTitle.setText(I18n.t("\u0625\u0639\u0627\u062f\u0629: ") + program.title);
    programTime.setText(formatTime(program.startEpochSeconds) + " \u2013 " + formatTime(program.endEpochSeconds));
    catchupButton.setVisibility(View.GONE);
    prepare(MediaItem.fromUri(mediaUrl), true);
  }

  /**
   * The finished episode's progress and watch-next entry are removed before contentKey moves to
   * the next episode, so the finished one does not show up as partly watched.
   */
  private void playNextEpisode() {
    if (!hasNextEpisode() || player == null) return;
    progressStore.remove(contentKey);
    WatchNext.remove(this, contentKey);
    Models.MediaEntry next = episodeQueue.get(++episodeIndex);
    vodItem = next;
    Sync.playing = contentKey = next.key();
    if (isXtream) {
      mediaUrl = client.streamUrl(next);
      finishPlayNextEpisode(next);
      return;
    }
    source.streamUrl(next, new AccountSource.Callback<String>() {
      @Override public void onSuccess(String url) {
        mediaUrl = url;
        finishPlayNextEpisode(next);
      }

      @Override public void onError(String message) {
        if (!isFinishing()) Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Clears the per-episode flags (the next-episode button, the skip button and the up-next card)
   * and records history before preparing with resume, so an episode started before continues where
   * it stopped.
   */
  private void finishPlayNextEpisode(Models.MediaEntry next) {
    retriedAsHls = false;
    retryCount = 0;
    nextEpisodeArmed = false;
    tuneGeneration++;
    skipUsed = false;
    hideUpNext();
    nextEpisodeButton.setVisibility(View.GONE);
    recordHistory();
    channelTitle.setText(next.name);
    Toast.makeText(PlayerActivity.this, I18n.t("الحلقة التالية: ") + next.name, Toast.LENGTH_SHORT).show();
    prepare(MediaItem.fromUri(mediaUrl), true);
  }

  /**
   * Stores a copy of the item in history. The image falls back to the intent's imageUrl when the
   * item has none, and the item's own category, if present, replaces the intent's
   * item_category_id. Live channels also update the last-channel slot and its button.
   */
  private void recordHistory() {
    Models.MediaEntry item = live ? currentItem : vodItem;
    if (item == null) return;
    String categoryId = getIntent().getStringExtra("item_category_id");
    String image = item.imageUrl;
    if (item.imageUrl.isBlank() && getIntent().getStringExtra("imageUrl") != null) {
      image = getIntent().getStringExtra("imageUrl");
    }
    if (!item.categoryId.isBlank()) categoryId = item.categoryId;
    Models.MediaEntry entry = new Models.MediaEntry(item.id, item.name, item.extension, item.type, item.rating,
        item.description, image, item.catchupAvailable, item.catchupDays, item.epgChannelId, categoryId);
    entry.seriesId = seriesId;
    history.add(entry);
    if (live) {
      Channels.note(this, item, channelQueue, channelIndex);
      updateLastButton();
    }
  }

  /**
   * Less than 60 s from the end removes the title from the watch-next row. For example, a duration
   * of 2 700 000 and a position of 2 650 000 leaves 50 000. Live content is always removed, and an
   * error while building the JSON skips the update.
   */
  private void syncWatchNext(long position, long duration) {
    Models.MediaEntry entry = live ? null : vodItem;
    if (entry != null && contentKey != null) {
      // nearly finished: drop it from the row
      if (duration > 0 && duration - position < 60_000) {
        WatchNext.remove(this, contentKey);
        return;
      }
      try {
        JSONObject object = new JSONObject();
        object.put("key", contentKey).put("id", entry.id).put("name", entry.name)
            .put("type", entry.type).put("extension", entry.extension).put("imageUrl", entry.imageUrl)
            .put("description", entry.description).put("seriesId", seriesId);
        WatchNext.update(this, object, position, duration);
      } catch (Exception ignored) {}
      return;
    }
    if (contentKey != null) WatchNext.remove(this, contentKey);
  }

  /**
   * The sleep timer is cancelled here rather than in onStop, so it keeps counting while stopped or
   * in PiP. Sync.playing is cleared only if it still holds this activity's key.
   */
  @Override public void onDestroy() {
    sleepHandler.removeCallbacks(sleepFire);
    if (contentKey != null && contentKey.equals(Sync.playing)) Sync.playing = null;
    if (player != null) {
      playerView.setPlayer(null);
      player.release();
      player = null;
    }
    restoreBrightness();
    super.onDestroy();
  }

  /**
   * The bar is hidden when no programme is on, when playback is not live, or when progressOf
   * returns -1 for invalid times.
   */
  private void epgProgress() {
    if (programProgress == null) return;
    long nowMs = System.currentTimeMillis();
    int progress = epgNow == null || !live ? -1
        : progressOf(epgNow.startEpochSeconds, epgNow.endEpochSeconds, nowMs / 1000);
    programProgress.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
    if (progress >= 0) programProgress.setProgress(progress);
  }

  /**
   * The extension comes from the live item, then the on-demand item, and falls back to "ts".
   * Nothing happens without a URL.
   */
  private void openCastSheet() {
    if (mediaUrl == null || mediaUrl.isBlank()) return;
    String title = !live && vodItem != null ? vodItem.name : channelTitle.getText().toString();
    String extension;
    if (currentItem != null && currentItem.extension != null && !currentItem.extension.isBlank()) {
      extension = currentItem.extension;
    } else if (vodItem != null && vodItem.extension != null) {
      extension = vodItem.extension;
    } else {
      extension = "ts";
    }
    CastSheet.open(this, mediaUrl, title, extension, live);
  }

  /**
   * Commits any pending seek first, so pausing or resuming happens at the target, then updates the
   * icon straight away.
   */
  private void togglePlayPause() {
    if (player == null) return;
    ui.removeCallbacks(commitSeek);
    commitSeek.run();
    if (player.isPlaying()) player.pause();
    else player.play();
    updatePlayPauseIcon();
  }

  /**
   * On-demand titles show only the title, with no programme, progress or logo. Widths below 700 dp
   * push the title below the buttons; wider screens reserve the buttons' width plus 40 dp at the
   * end, at least 32 dp.
   */
  private void vodTitleOnly() {
    programTitle.setVisibility(View.GONE);
    programTime.setVisibility(View.GONE);
    if (programProgress != null) programProgress.setVisibility(View.GONE);
    if (logoDepthWrap != null) logoDepthWrap.setVisibility(View.GONE);
    // keep the title clear of the action buttons once they are laid out
    vodActions.post(() -> {
      float density = getResources().getDisplayMetrics().density;
      if (getResources().getConfiguration().screenWidthDp < 700) {
        infoOverlay.setPaddingRelative(infoOverlay.getPaddingStart(),
            vodActions.getBottom() + (int) (8 * density), (int) (density * 24),
            infoOverlay.getPaddingBottom());
        return;
      }
      int end = vodActions.getWidth() + (int) (40 * density);
      infoOverlay.setPaddingRelative(infoOverlay.getPaddingStart(), infoOverlay.getPaddingTop(),
          Math.max((int) (density * 32), end), infoOverlay.getPaddingBottom());
    });
  }

  private void applySubStyle() {
    SubtitleView subtitleView = playerView.getSubtitleView();
    if (subtitleView == null) return;
    // The user's scale multiplies the base fraction 0.0533. For example, 1.3 gives about 0.069 of
    // the view height.
    subtitleView.setFractionalTextSize(Subs.size(this) * 0.0533f);
    // white text, no background, black outline
    subtitleView.setStyle(new CaptionStyleCompat(0xFFFFFFFF, 0, 0, CaptionStyleCompat.EDGE_TYPE_OUTLINE, 0xFF000000, null));
    subtitleView.setBottomPaddingFraction(0.12f);
  }

  /**
   * labels and actions are parallel lists, and the index the user picks runs the action at the
   * same position. Each audio or text entry builds new parameters from getTrackSelectionParameters()
   * with that track set and its type enabled, then passes them to setTrackSelectionParameters.
   */
  private void showTrackDialog() {
    if (player == null) return;
    Tracks tracks = player.getCurrentTracks();
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    for (Tracks.Group group : tracks.getGroups()) {
      int type = group.getType();
      // audio (1) and text (3) tracks only
      if (type != 1 && type != 3) continue;
      for (int i = 0; i < group.length; i++) {
        if (!group.isTrackSupported(i)) continue;
        TrackGroup trackGroup = group.getMediaTrackGroup();
        Format format = trackGroup.getFormat(i);
        String language = format.language;
        if (language == null) language = I18n.t("\u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641");
        String prefix = I18n.t(type == 1 ? "\u0635\u0648\u062a: " : "\u062a\u0631\u062c\u0645\u0629: ");
        if (format.label != null) language = format.label + " (" + language + ")";
        String text = prefix + language;
        if (group.isTrackSelected(i)) text = text + "  \u2713";
        labels.add(text);
        final int index = i;
        final int trackType = type;
        actions.add(() -> {
          ExoPlayer exo = player;
          TrackSelectionParameters params = exo.getTrackSelectionParameters();
          TrackSelectionParameters.Builder builder = params.buildUpon();
          builder.setOverrideForType(new TrackSelectionOverride(trackGroup, ImmutableList.of(index)));
          builder.setTrackTypeDisabled(trackType, false);
          exo.setTrackSelectionParameters(builder.build());
        });
      }
    }
    // The entry that turns subtitles off is always present, so a single label means no audio or
    // text tracks were found. That can only happen on live content, because on-demand content
    // always adds two more entries.
    labels.add(I18n.t("\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0631\u062c\u0645\u0629"));
    actions.add(() -> {
      ExoPlayer exo = player;
      TrackSelectionParameters params = exo.getTrackSelectionParameters();
      TrackSelectionParameters.Builder builder = params.buildUpon();
      builder.setTrackTypeDisabled(3, true);
      exo.setTrackSelectionParameters(builder.build());
    });
    if (!live) {
      float size = Subs.size(this);
      // The size label uses thresholds that split the four preset sizes: 0.8 small, 1.0 normal,
      // 1.3 large and 1.6 larger.
      labels.add(I18n.t("\u062d\u062c\u0645 \u0627\u0644\u062e\u0637") + ": "
          + I18n.t(size <= 0.85f ? "\u0635\u063a\u064a\u0631"
              : size <= 1.05f ? "\u0639\u0627\u062f\u064a"
              : size <= 1.35f ? "\u0643\u0628\u064a\u0631" : "\u0643\u0628\u064a\u0631 \u062c\u062f\u0627\u064b"));
      actions.add(this::showSubtitleSizeDialog);
      boolean english = "en".equals(Subs.prefLang(this));
      labels.add(I18n.t("\u0644\u063a\u0629 \u0627\u0644\u062a\u0631\u062c\u0645\u0629 \u0627\u0644\u0645\u0641\u0636\u0644\u0629")
          + ": " + (english ? "English" : "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"));
      actions.add(() -> Subs.setPrefLang(this, english ? "ar" : "en"));
    }
    if (labels.size() == 1) {
      Toast.makeText(this,
          I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0633\u0627\u0631\u0627\u062a \u0635\u0648\u062a \u0623\u0648 \u062a\u0631\u062c\u0645\u0629 \u0625\u0636\u0627\u0641\u064a\u0629"),
          Toast.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(this, R.style.FilterDialog)
        .setTitle(I18n.t("\u0627\u0644\u0635\u0648\u062a \u0648\u0627\u0644\u062a\u0631\u062c\u0645\u0629"))
        .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
        .show();
  }

  /**
   * The options dialog is built in code. dialog lets the button lambdas dismiss a dialog that is
   * only created at the end. Sections: quality for a live merged channel, speed for on-demand
   * content, aspect ratio, the sleep timer, and buttons for tracks and stream info.
   */
  private void showOptions() {
    float d = getResources().getDisplayMetrics().density;
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding((int) (20 * d), (int) (4 * d), (int) (20 * d), (int) (8 * d));
    AlertDialog[] dialog = new AlertDialog[1];

    if (live && currentItem != null && currentItem.merged()) {
      Models.MediaEntry it = currentItem;
      String pinned = AppSettings.qualityFor(it.name);
      col.addView(sectionLabel(I18n.t("الجودة")));
      LinearLayout q = optionRow(col);
      // The automatic entry names the variant currently in use and is highlighted when no quality
      // is pinned for this channel name.
      q.addView(optionButton(I18n.t("تلقائي")
              + (pinned == null ? " — " + I18n.t(it.variants.get(it.vi).label) : ""),
          pinned == null, () -> {
            dialog[0].dismiss();
            setQuality(-1);
          }));
      for (int i = 0; i < it.variants.size(); i++) {
        String label = it.variants.get(i).label;
        final int idx = i;
        q.addView(optionButton(I18n.t(label), label.equals(pinned), () -> {
          dialog[0].dismiss();
          setQuality(idx);
        }));
      }
    }

    if (!live) {
      col.addView(sectionLabel(I18n.t("السرعة")));
      float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
      LinearLayout sr = optionRow(col);
      for (float v : speeds) {
        // Whole speeds are shown without decimals, so 1.0 shows as "1×" and 0.75 as "0.75×". A
        // speed counts as current within 0.01.
        String label = (v == (int) v ? String.valueOf((int) v) : String.valueOf(v)) + "×";
        sr.addView(optionButton(label, Math.abs(speed - v) < 0.01f, () -> {
          speed = v;
          if (player != null) {
            ExoPlayer exo = player;
            PlaybackParameters current = exo.getPlaybackParameters();
            exo.setPlaybackParameters(new PlaybackParameters(v, current.pitch));
          }
          dialog[0].dismiss();
          flash(label);
        }));
      }
    }

    col.addView(sectionLabel(I18n.t("أبعاد الصورة")));
    String[][] aspects = {{"fit", I18n.t("ملاءمة")}, {"zoom", I18n.t("ملء الشاشة")}, {"fill", I18n.t("تمديد")}};
    LinearLayout ar = optionRow(col);
    for (String[] a : aspects) {
      ar.addView(optionButton(a[1], a[0].equals(settings.aspect()), () -> {
        settings.setAspect(a[0]);
        applyAspect();
        dialog[0].dismiss();
        flash(a[1]);
      }));
    }

    // Minutes left are rounded and shown as at least 1. For example, 14.6 minutes left shows 15.
    // With no timed sleep, the end-of-episode state is shown instead, if set.
    long minsLeft = sleepAt > 0 ? Math.max(1, Math.round((sleepAt - System.currentTimeMillis()) / 60000.0)) : 0;
    String sleepLabel = I18n.t("مؤقت النوم")
        + (minsLeft > 0 ? (I18n.en() ? " — " + minsLeft + " min left" : " — متبقٍ " + minsLeft + " دقيقة")
            : (sleepEndOfEpisode ? (I18n.en() ? " — until end of episode" : " — حتى آخر الحلقة") : ""));
    col.addView(sectionLabel(sleepLabel));
    int[] sleepMins = {0, 15, 30, 60, 90};
    LinearLayout sc = optionRow(col);
    for (int m : sleepMins) {
      String mLabel = m == 0 ? I18n.t("إيقاف") : String.valueOf(m);
      // With no timer set and no end-of-episode sleep, the off entry (0) is highlighted; otherwise
      // the entry matching sleepMin is.
      boolean mActive = !sleepEndOfEpisode && (sleepAt > 0 ? m == sleepMin : m == 0);
      sc.addView(optionButton(mLabel, mActive, () -> {
        setSleep(m);
        dialog[0].dismiss();
      }));
    }
    if (!live) {
      sc.addView(optionButton(I18n.t("لآخر الحلقة"), sleepEndOfEpisode, () -> {
        setSleepEndOfEpisode();
        dialog[0].dismiss();
      }));
    }

    TextView tracksBtn = optionButton(I18n.t("الصوت والترجمة"), false, () -> {
      dialog[0].dismiss();
      showTrackDialog();
    });
    Drawable subIcon = ContextCompat.getDrawable(this, R.drawable.ic_subtitles);
    if (subIcon != null) {
      subIcon = subIcon.mutate();
      int sz = (int) (18 * d);
      subIcon.setBounds(0, 0, sz, sz);
      tracksBtn.setCompoundDrawablesRelative(subIcon, null, null, null);
      tracksBtn.setCompoundDrawablePadding((int) (8 * d));
    }
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * d));
    tp.topMargin = (int) (14 * d);
    col.addView(tracksBtn, tp);

    TextView infoBtn = optionButton(I18n.t("معلومات البث"), false, () -> {
      dialog[0].dismiss();
      toggleStreamInfo();
    });
    Drawable infoIcon = ContextCompat.getDrawable(this, R.drawable.ic_gauge);
    if (infoIcon != null) {
      infoIcon = infoIcon.mutate();
      int sz = (int) (18 * d);
      infoIcon.setBounds(0, 0, sz, sz);
      infoBtn.setCompoundDrawablesRelative(infoIcon, null, null, null);
      infoBtn.setCompoundDrawablePadding((int) (8 * d));
    }
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * d));
    ip.topMargin = (int) (8 * d);
    col.addView(infoBtn, ip);

    ScrollView scroll = new ScrollView(this);
    scroll.addView(col);
    dialog[0] = new AlertDialog.Builder(this, R.style.FilterDialog)
        .setTitle(I18n.t("خيارات"))
        .setView(scroll)
        .setNegativeButton(I18n.t("إغلاق"), null)
        .show();
  }

  /**
   * Any previous timer is cancelled and the end-of-episode mode is cleared first. 0 only turns the
   * timer off; other values set a wall-clock deadline and post sleepFire for the same number of
   * milliseconds.
   */
  private void setSleep(int minutes) {
    sleepHandler.removeCallbacks(sleepFire);
    sleepAt = 0;
    sleepMin = minutes;
    sleepEndOfEpisode = false;
    if (minutes <= 0) {
      Toast.makeText(this, I18n.t("تم إيقاف مؤقت النوم"), Toast.LENGTH_SHORT).show();
      return;
    }
    sleepAt = System.currentTimeMillis() + minutes * 60_000L;
    sleepHandler.postDelayed(sleepFire, minutes * 60_000L);
    Toast.makeText(this, I18n.t("سيتوقف التشغيل بعد ") + minutes + I18n.t(" دقيقة"),
        Toast.LENGTH_SHORT).show();
  }

  /**
   * No timer is posted. The ended-state handler in startPlayback fires sleepFire when the episode
   * ends.
   */
  private void setSleepEndOfEpisode() {
    sleepHandler.removeCallbacks(sleepFire);
    sleepAt = 0;
    sleepMin = 0;
    sleepEndOfEpisode = true;
    Toast.makeText(this, I18n.t("سيتوقف التشغيل عند نهاية الحلقة"), Toast.LENGTH_SHORT).show();
  }

  private TextView sectionLabel(String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextColor(0xFF91A4B0);
    t.setTextSize(13);
    float d = getResources().getDisplayMetrics().density;
    t.setPadding(0, (int) (12 * d), 0, (int) (6 * d));
    return t;
  }

  /**
   * Adds a horizontally scrolling row to col and returns its inner layout for buttons. For
   * right-to-left text the row scrolls to its right edge after layout, so the first buttons are in
   * view.
   */
  private LinearLayout optionRow(LinearLayout col) {
    HorizontalScrollView s = new HorizontalScrollView(this);
    s.setHorizontalScrollBarEnabled(false);
    boolean ltr = I18n.en();

    LinearLayout inner = new LinearLayout(this);
    inner.setGravity(Gravity.START);
    s.setFillViewport(true);
    s.addView(inner, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    col.addView(s);
    // right-to-left: start scrolled to the right edge
    if (!ltr) s.post(() -> s.fullScroll(View.FOCUS_RIGHT));

    return inner;
  }

  /**
   * The active option gets the primary background, the others the secondary one. Each button is at
   * least 56 dp wide, 44 dp tall and 6 dp from the next.
   */
  private Button optionButton(String text, boolean active, Runnable onAction) {
    float d = getResources().getDisplayMetrics().density;
    Button b = new Button(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextSize(14);
    b.setTextColor(0xFFFFFFFF);
    b.setBackgroundResource(active ? R.drawable.primary_button : R.drawable.secondary_button);
    b.setStateListAnimator(null);
    b.setMinWidth((int) (56 * d));
    b.setMinimumWidth((int) (56 * d));
    b.setPadding((int) (12 * d), 0, (int) (12 * d), 0);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (44 * d));
    lp.setMarginEnd((int) (6 * d));
    b.setLayoutParams(lp);
    b.setOnClickListener(v -> onAction.run());
    return b;
  }

  private void applyAspect() {
    String a = settings.aspect();
    // resize modes: 4 = zoom, 3 = fill, 0 = fit
    playerView.setResizeMode("zoom".equals(a) ? 4 : "fill".equals(a) ? 3 : 0);
  }

  /**
   * The channel number is shown only when the queue entry at channelIndex is the same instance as
   * currentItem. Merged channels get a small coloured chip with the variant label, and a marker
   * when chosen automatically.
   */
  private void showQuality() {
    if (currentItem == null) return;
    String prefix = "";
    String suffix = "";
    if (channelIndex >= 0 && channelIndex < channelQueue.size()
        && channelQueue.get(channelIndex) == currentItem) {
      prefix = (channelIndex + 1) + "  ";
    }
    if (currentItem.merged() && currentItem.vi >= 0) {
      String label = currentItem.variants.get(currentItem.vi).label;
      boolean autoPick = AppSettings.qualityFor(currentItem.name) == null;
      suffix = " " + I18n.t(label) + (autoPick ? I18n.t(" · تلقائي") : "") + " ";
    }
    if (suffix.isEmpty()) {
      channelTitle.setText(prefix + currentItem.name);
      return;
    }
    SpannableStringBuilder ss = new SpannableStringBuilder(prefix + currentItem.name + "  ");
    int chip0 = ss.length();
    ss.append(suffix);
    ss.setSpan(new BackgroundColorSpan(0x3348C2E8),
        chip0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss.setSpan(new ForegroundColorSpan(0xFFBFE9F7),
        chip0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss.setSpan(new RelativeSizeSpan(0.72f),
        chip0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    channelTitle.setText(ss);
  }

  /**
   * -1 removes the pinned quality for this channel name and lets pickVariant choose again; any
   * other index pins that variant's label. Both clear the failure and stall state, then reopen the
   * stream.
   */
  private void setQuality(int variantIndex) {
    Models.MediaEntry it = currentItem;
    if (it == null || !it.merged()) return;
    if (variantIndex < 0) {
      settings.setQuality(it.name, null);
      it.vi = XtreamClient.pickVariant(it);
    } else {
      settings.setQuality(it.name, it.variants.get(variantIndex).label);
      it.vi = variantIndex;
    }
    failedVariants = new HashSet<>();
    stallTimes.clear();
    showQuality();
    flash(I18n.t(it.variants.get(it.vi).label));
    openVariant();
  }

  /**
   * Returns progress in thousandths, or -1 for invalid times. For example, start 1000, end 4600
   * and now 1900 give 900 * 1000 / 3600 = 250. Times before the start give 0 and times after the
   * end give 1000.
   */
  public static int progressOf(long start, long end, long now) {
    if (start <= 0 || end <= start) return -1;
    return (int) Math.max(0, Math.min(1000, (now - start) * 1000 / (end - start)));
  }

  // Nearest focusable button of the bar to the right (or left) of the given view.
  private View barNeighbour(View v, boolean toRight) {
    // Compares on-screen x positions rather than child order, and picks the nearest visible,
    // enabled, focusable child beyond v in the requested direction. It returns null at the end of
    // the row.
    View root = bar;
    if (!(root instanceof ViewGroup) || v == null) return null;
    ViewGroup row = (ViewGroup) root;
    int[] vl = new int[2];
    v.getLocationOnScreen(vl);
    View best = null;
    int bestX = 0;
    for (int i = 0; i < row.getChildCount(); i++) {
      View c = row.getChildAt(i);
      if (c == v || c.getVisibility() != View.VISIBLE
          || !c.isEnabled() || !c.isFocusable()) continue;
      int[] cl = new int[2];
      c.getLocationOnScreen(cl);
      boolean beyond = toRight ? cl[0] > vl[0] : cl[0] < vl[0];
      if (!beyond) continue;
      if (best == null || (toRight ? cl[0] < bestX : cl[0] > bestX)) {
        best = c; bestX = cl[0];
      }
    }
    return best;
  }

  /**
   * Jumps to the stored queue and index of the last channel, or shows a toast when there is none.
   */
  private void lastChannel() {
    Channels.Slot slot = Channels.target(this);
    if (slot == null) {
      Toast.makeText(this, I18n.t("لا توجد قناة سابقة"), Toast.LENGTH_SHORT).show();
      return;
    }
    jump(slot.queue, slot.idx);
  }

  /**
   * Does nothing without a next episode or while the card is already showing. The skip button is
   * hidden and the go button takes focus, so OK plays the next episode before the countdown ends.
   */
  private void showUpNext() {
    if (!hasNextEpisode() || upNext.getVisibility() == View.VISIBLE) return;
    Models.MediaEntry next = episodeQueue.get(episodeIndex + 1);
    ((TextView) findViewById(R.id.up_next_title)).setText(next.name);
    upNextLeft = 10;
    upNextCount.setText(I18n.t("الحلقة التالية خلال ") + upNextLeft);
    upNext.setVisibility(View.VISIBLE);
    skipIntro.setVisibility(View.GONE);
    findViewById(R.id.up_next_go).requestFocus();
    ui.removeCallbacks(upNextTick);
    ui.postDelayed(upNextTick, 1000);
  }

  /**
   * Only Xtream accounts have a guide; other accounts just clear the fields. A reply is dropped if
   * tuneGeneration moved on, the channel changed or the activity is finishing, while an error
   * reply checks only the generation.
   */
  private void loadEpg(int generation) {
    if (!isXtream) {
      programTitle.setText("");
      programTime.setText("");
      return;
    }
    if (client == null || currentItem == null) return;
    final Models.MediaEntry item = currentItem;
    final int queryStream = item.id;
    EpgFeed.channel(this, client, item, new XtreamClient.Callback<List<Models.EpgEntry>>() {

      @Override public void onSuccess(List<Models.EpgEntry> data) {
        if (generation != tuneGeneration || currentItem == null || currentItem.id != queryStream
            || isFinishing()) return;
        showEpg(data);
      }

      @Override public void onError(String message) {
        if (generation != tuneGeneration) return;
        programTitle.setText(I18n.t("دليل البرامج غير متاح"));
        programTime.setText("");
      }
    });
  }

  /**
   * The current programme is the last entry that isNowPlaying matches, the upcoming one is the
   * first that starts later, and the archived one is the last ended entry with an archive and a
   * catch-up start, all by list order. The panel lists every entry as time and title.
   */
  private void showEpg(List<Models.EpgEntry> items) {
    long currentTime = System.currentTimeMillis() / 1000;
    Models.EpgEntry now = null;
    Models.EpgEntry upcoming = null;
    lastArchivedProgram = null;
    StringBuilder sb = new StringBuilder();
    for (Models.EpgEntry item : items) {
      if (item.isNowPlaying(currentTime)) now = item;
      else if (item.startEpochSeconds > currentTime && upcoming == null) upcoming = item;
      if (item.hasEnded(currentTime) && item.hasArchive && !item.catchupStart.isBlank()) {
        lastArchivedProgram = item;
      }
      if (sb.length() > 0) sb.append("\n");
      sb.append(formatTime(item.startEpochSeconds)).append("  ").append(item.title);
    }
    epgNow = now;
    epgProgress();
    if (now != null) {
      programTitle.setText(I18n.t("الآن: ") + now.title);
      programTime.setText(formatTime(now.startEpochSeconds) + " – " + formatTime(now.endEpochSeconds)
          + (upcoming == null ? "" : I18n.t("   |   التالي: ") + upcoming.title));
    } else {
      programTitle.setText(I18n.t(items.isEmpty() ? "لا توجد بيانات EPG" : "دليل البرامج متاح"));
      programTime.setText(upcoming == null ? "" : I18n.t("التالي: ") + upcoming.title);
    }
    epgPanel.setText(sb.toString());
    catchupButton.setVisibility(currentItem.catchupAvailable && lastArchivedProgram != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Hours appear only when non-zero. For example, 3 725 000 ms gives "1:02:05" and 65 000 ms gives
   * "01:05".
   */
  private static String formatClock(long ms) {
    long total = ms / 1000;
    long h = total / 3600;
    long m = (total % 3600) / 60;
    long s = total % 60;
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                 : String.format(Locale.US, "%02d:%02d", m, s);
  }

  /**
   * A missing URL closes the player. Buffer sizes depend on the profile: fast is 5/20 s with 1.5/2
   * s to start and restart, stable is 30/90 s with 2.5/5 s, and anything else is 15/50 s with
   * 1.5/3 s.
   */
  private void startPlayback() {
    if (mediaUrl == null || mediaUrl.isBlank()) {
      finish();
      return;
    }
    retriedAsHls = false;
    retryCount = 0;
    String profile = settings.bufferProfile();
    int minBufferMs = "fast".equals(profile) ? 5000 : "stable".equals(profile) ? 30000 : 15000;
    int maxBufferMs = "fast".equals(profile) ? 20000 : "stable".equals(profile) ? 90000 : 50000;
    int bufferForPlaybackMs = "stable".equals(profile) ? 2500 : 1500;
    int bufferAfterRebufferMs = "fast".equals(profile) ? 2000 : "stable".equals(profile) ? 5000 : 3000;
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferAfterRebufferMs)
        .build();
    bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
    ExoPlayer exo = new ExoPlayer.Builder(this)
        .setLoadControl(loadControl)
        .setBandwidthMeter(bandwidthMeter)
        .setSeekBackIncrementMs(10000L)
        .setSeekForwardIncrementMs(10000L)
        .build();
    player = exo;
    playerView.setPlayer(exo);
    applySubStyle();
    applyAspect();
    PlaybackParameters currentParams = exo.getPlaybackParameters();
    // Live content always plays at normal speed; on-demand content uses the speed last chosen in
    // the options dialog.
    exo.setPlaybackParameters(new PlaybackParameters(live ? 1f : speed, currentParams.pitch));

    exo.addListener(new Player.Listener() {
      @Override
      public void onEvents(Player p, Player.Events events) {
        if (live || seriesId <= 0) return;
        // arm the next-episode button in the last 45 seconds
        if (p.getDuration() > 0 && !nextEpisodeArmed && p.getDuration() - p.getCurrentPosition() < 45_000 && hasNextEpisode()) {
          nextEpisodeArmed = true;
          nextEpisodeButton.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        updatePlayPauseIcon();
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        // seekT0 is set by commitSeek, so the first state 3 after a seek logs how long it took.
        if (state == 3 && seekT0 > 0) {
          ErrorLog.perf("seek", SystemClock.elapsedRealtime() - seekT0);
          seekT0 = 0;
        }
        // With the end-of-episode sleep set, reaching state 4 fires the sleep timer and returns,
        // so the up-next card never shows.
        if (state == 4 && !live && sleepEndOfEpisode) {
          sleepHandler.removeCallbacks(sleepFire);
          sleepHandler.post(sleepFire);
          return;
        }
        if (state == 4 && !live && seriesId > 0) showUpNext();
        // Every entry into state 2 counts as a stall, both for the info panel and for onStall's
        // step-down window.
        if (state == 2) {
          onStall();
          stallCountTotal++;
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        handlePlayerError(error);
      }

      @Override
      public void onRenderedFirstFrame() {
        if (zapT0 > 0) {
          ErrorLog.perf("zap", SystemClock.elapsedRealtime() - zapT0);
          zapT0 = 0;
        }
      }

      @Override
      public void onTracksChanged(Tracks tracks) {
        // Uses the first selected track in the first video group for the frame-rate match, then
        // stops looking.
        for (Tracks.Group group : tracks.getGroups()) {
          // video tracks only
          if (group.getType() != 2) continue;
          for (int i = 0; i < group.length; i++) {
            if (group.isTrackSelected(i)) {
              maybeMatchFrameRate(group.getMediaTrackGroup().getFormat(i).frameRate);
              return;
            }
          }
        }
      }
    });
    player.addAnalyticsListener(new AnalyticsListener() {
      @Override
      public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
        droppedFramesTotal += droppedFrames;
      }
    });
    // Raises the generation before the first prepare and guide load, so replies started before
    // playback began are not applied.
    tuneGeneration++;
    prepare(MediaItem.fromUri(mediaUrl), true);
    if (live) {
      showLogo(currentItem);
      loadChannelQueue();
      loadEpg(tuneGeneration);
    } else {
      infoOverlay.setVisibility(View.GONE);
      playerActions.setVisibility(View.GONE);
      vodActions.setVisibility(View.VISIBLE);
      vodTitleOnly();
    }
    playerView.requestFocus();
    showChrome();
    // Arms the static timer again for this instance. A deadline that passed while no player was
    // open fires at once.
    if (sleepAt > 0) {
      long left = sleepAt - System.currentTimeMillis();
      sleepHandler.removeCallbacks(sleepFire);
      if (left <= 0) sleepFire.run();
      else sleepHandler.postDelayed(sleepFire, left);
    }
    if (Kids.on(this)) {
      ui.removeCallbacks(kidsLimitTick);
      ui.postDelayed(kidsLimitTick, 60_000);
    }
  }

  /**
   * The licence and update checks and missing credentials close the activity before any player
   * exists. The initial item is built from intent extras: a live channel becomes currentItem, and
   * a movie or episode becomes vodItem and loads its series episodes.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (Licence.blocked(this)) {
      finish();
      return;
    }
    if (Update.locked) {
      finish();
      return;
    }
    Brand.applyTheme(this);
    setContentView(R.layout.activity_player);
    I18n.localize(this);
    I18n.mirror(this, R.id.previous_channel, R.id.next_channel, R.id.next_episode);
    playerView = (PlayerView) findViewById(R.id.player_view);
    channelTitle = (TextView) findViewById(R.id.channel_title);
    programTitle = (TextView) findViewById(R.id.program_title);
    programTime = (TextView) findViewById(R.id.program_time);
    channelLogo = (ImageView) findViewById(R.id.channel_logo);
    programProgress = (ProgressBar) findViewById(R.id.program_progress);
    epgPanel = (TextView) findViewById(R.id.epg_panel);
    infoOverlay = findViewById(R.id.info_overlay);
    playerActions = findViewById(R.id.player_actions);
    previousButton = (Button) findViewById(R.id.previous_channel);
    nextButton = (Button) findViewById(R.id.next_channel);
    catchupButton = (Button) findViewById(R.id.play_catchup);
    nextEpisodeButton = (Button) findViewById(R.id.next_episode);
    vodActions = findViewById(R.id.vod_actions);
    seekFlash = (TextView) findViewById(R.id.seek_flash);
    skipIntro = (Button) findViewById(R.id.skip_intro);
    upNext = findViewById(R.id.up_next);
    upNextCount = (TextView) findViewById(R.id.up_next_count);
    logoDepthWrap = findViewById(R.id.logo_depth_wrap);
    channelLogoShadow = (ImageView) findViewById(R.id.channel_logo_shadow);
    channelLogoReflection = (ImageView) findViewById(R.id.channel_logo_reflection);
    logoReflectionFade = findViewById(R.id.logo_reflection_fade);
    livePlayPause = (ImageButton) findViewById(R.id.live_play_pause);
    vodPlayPause = (ImageButton) findViewById(R.id.vod_play_pause);
    gestureIndicator = (TextView) findViewById(R.id.gesture_indicator);
    streamInfoPanel = (TextView) findViewById(R.id.stream_info_panel);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    setupGestures();
    livePlayPause.setOnClickListener(v -> togglePlayPause());
    vodPlayPause.setOnClickListener(v -> togglePlayPause());
    history = new HistoryStore(this);
    playerView.setShowBuffering(2); // always show the buffering spinner
    progressStore = new WatchProgressStore(this);
    settings = new AppSettings(this);
    // Sync.playing and contentKey share the intent's content_key, and onDestroy clears
    // Sync.playing only if it still equals contentKey.
    Sync.playing = contentKey = getIntent().getStringExtra("content_key");
    live = getIntent().getBooleanExtra("is_live", false);
    channelTitle.setText(getIntent().getStringExtra("name"));
    programTitle.setText(live ? I18n.t("جاري تحميل دليل البرامج…") : "");
    SessionStore store = new SessionStore(this);
    if (!store.hasCredentials()) {
      finish();
      return;
    }
    client = new XtreamClient(store.server(), store.username(), store.password());
    source = AccountSources.forActiveProfile(this);
    isXtream = "xtream".equals(store.activeType());
    if (live) {
      currentItem = new Models.MediaEntry(
          getIntent().getIntExtra("stream_id", 0),
          getIntent().getStringExtra("name"),
          getIntent().getStringExtra("extension"),
          "live",
          "",
          "",
          "",
          getIntent().getBooleanExtra("catchup", false),
          getIntent().getIntExtra("catchup_days", 0),
          getIntent().getStringExtra("epg_channel_id"));
    } else {
      String t = getIntent().getStringExtra("type");
      vodItem = new Models.MediaEntry(
          getIntent().getIntExtra("stream_id", 0),
          getIntent().getStringExtra("name"),
          getIntent().getStringExtra("extension"),
          t == null ? "movie" : t,
          "",
          getIntent().getStringExtra("description"),
          getIntent().getStringExtra("imageUrl"));
      seriesId = getIntent().getIntExtra("series_id", 0);
      if (seriesId > 0) loadEpisodeQueue();
    }
    recordHistory();
    previousButton.setOnClickListener(v -> zap(-1));
    lastButton = (Button) findViewById(R.id.last_channel);
    lastButton.setOnClickListener(v -> lastChannel());
    findViewById(R.id.channel_number).setOnClickListener(v -> Channels.dialog(this, this::tuneNumber));
    numEntry = new Channels.Entry(this, this::tuneNumber, this::lastChannel);
    if (live) {
      // Loads the full channel list early so that number entry and the last-channel slot can use
      // it.
      Channels.load(this, client, () -> {});
    }
    updateLastButton();
    nextButton.setOnClickListener(v -> zap(1));
    findViewById(R.id.show_guide).setOnClickListener(
        v -> epgPanel.setVisibility(epgPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    catchupButton.setOnClickListener(v -> playLastArchivedProgram());
    nextEpisodeButton.setOnClickListener(v -> playNextEpisode());
    findViewById(R.id.tracks).setOnClickListener(v -> showTrackDialog());
    findViewById(R.id.external_player).setOnClickListener(v -> {
      if (mediaUrl != null) {
        ExternalPlayer.open(this, mediaUrl, channelTitle.getText().toString(), this::handOffStream);
      }
    });
    findViewById(R.id.live_tracks).setOnClickListener(v -> showTrackDialog());
    findViewById(R.id.live_options).setOnClickListener(v -> showOptions());
    findViewById(R.id.vod_options).setOnClickListener(v -> showOptions());
    // Marks the skip as used so the button does not return, jumps 85 s ahead and commits at once.
    skipIntro.setOnClickListener(v -> {
      skipUsed = true;
      skipIntro.setVisibility(View.GONE);
      seekBy(85);
      ui.removeCallbacks(commitSeek);
      commitSeek.run();
    });
    findViewById(R.id.up_next_go).setOnClickListener(v -> {
      hideUpNext();
      playNextEpisode();
    });
    findViewById(R.id.up_next_cancel).setOnClickListener(v -> hideUpNext());
    findViewById(R.id.live_external).setOnClickListener(v -> {
      if (mediaUrl != null) {
        ExternalPlayer.open(this, mediaUrl, channelTitle.getText().toString(), this::handOffStream);
      }
    });
    CastHelper.attach(this, findViewById(R.id.cast_button));
    CastHelper.attach(this, findViewById(R.id.live_cast_button));
    findViewById(R.id.cast_dlna_live).setOnClickListener(v -> openCastSheet());
    findViewById(R.id.cast_dlna_vod).setOnClickListener(v -> openCastSheet());
    updateZapButtons();
    // The bar that receives focus and timeouts is the live row for channels and the on-demand row
    // otherwise.
    bar = live ? playerActions : vodActions;
    playerView.setFocusable(true);
    playerView.setControllerAutoShow(false);
    playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
      if (visibility == View.VISIBLE) showChrome();
    });
    // Back first closes the up-next card. Then, while the chrome is up, it hides the chrome if the
    // bar has focus or the player's controller is showing. Only otherwise does it close the
    // player.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (upNext.getVisibility() == View.VISIBLE) {
          hideUpNext();
          return;
        }
        if (bar != null && chromeOn) {
          if (bar.hasFocus()) {
            ui.removeCallbacks(chromeTimeout);
            setChrome(false, true);
            return;
          }
          if (playerView.isControllerFullyVisible()) {
            ui.removeCallbacks(chromeTimeout);
            setChrome(false, true);
            return;
          }
        }
        finish();
      }
    });
  }

  /**
   * The skip and reminder ticks start on every start. If a player already exists, it was kept
   * through PiP and nothing is rebuilt. Live channels with an id are resolved and get a variant
   * before their URL is fetched; other content uses the intent's url, unless a later episode or
   * catch-up programme already set one.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (!live && seriesId > 0) {
      ui.removeCallbacks(skipTick);
      ui.post(skipTick);
    }
    ui.removeCallbacks(reminderTick);
    ui.postDelayed(reminderTick, 2000L);
    ui.removeCallbacks(reminderCheck);
    ui.postDelayed(reminderCheck, 30_000L);
    if (player != null) return;
    if (live && currentItem != null && currentItem.id > 0) {
      currentItem = XtreamClient.resolve(currentItem);
      prepVariant(currentItem);
      streamT0 = SystemClock.elapsedRealtime();
      if (!isXtream) {
        source.streamUrl(currentItem, new AccountSource.Callback<String>() {
          @Override public void onSuccess(String url) {
            if (player != null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
            mediaUrl = url;
            startPlayback();
          }

          // When the URL cannot be fetched, the player closes, since there is nothing to play.
          @Override public void onError(String message) {
            if (!isFinishing()) {
              Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_LONG).show();
              finish();
            }
          }
        });
        return;
      }
      mediaUrl = client.streamUrl(currentItem);
    } else if (mediaUrl == null) {
      // A later episode or catch-up programme keeps its own URL when the player is rebuilt.
      mediaUrl = getIntent().getStringExtra("url");
    }
    startPlayback();
  }

  /**
   * Clears every ui task, including the watchdog, ticks, pending tune and countdown. A pending
   * seek is flushed before progress is read. The display mode and brightness are restored. Outside
   * PiP, progress is saved and the player is released and set to null so the next onStart builds a
   * new one.
   */
  @Override
  public void onStop() {
    ui.removeCallbacksAndMessages(null);
    if (numEntry != null) numEntry.cancel();
    if (upNext.getVisibility() == View.VISIBLE) hideUpNext();
    if (player != null && seekTarget >= 0) {
      player.seekTo(seekTarget);
      seekTarget = -1;
    }
    revertFrameRate();
    restoreBrightness();
    // keep playing while in picture-in-picture
    if (player != null && !isInPip()) {
      if (!live) {
        progressStore.update(contentKey, player.getCurrentPosition(), player.getDuration(), vodItem, seriesId);
        syncWatchNext(player.getCurrentPosition(), player.getDuration());
      }
      playerView.setPlayer(null);
      player.release();
      player = null;
    }
    super.onStop();
  }

  /**
   * Entering PiP hides all chrome and the guide, stops the chrome timeout and restores the display
   * mode. Leaving it shows the chrome again. The controller is allowed only outside PiP and only
   * for on-demand content.
   */
  @Override
  public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(inPip, newConfig);
    playerView.setUseController(!inPip && !live);
    epgPanel.setVisibility(View.GONE);
    if (inPip) {
      ui.removeCallbacks(chromeTimeout);
      infoOverlay.setVisibility(View.GONE);
      playerActions.setVisibility(View.GONE);
      vodActions.setVisibility(View.GONE);
      chromeOn = false;
      revertFrameRate();
    } else {
      showChrome();
    }
  }

  // Accessors for the reminder check (PlayerReminderCheck).
  static Handler getUi(PlayerActivity a) { return a.ui; }

  static XtreamClient getClient(PlayerActivity a) { return a.client; }

  static boolean isXtream(PlayerActivity a) { return a.isXtream; }

  static AccountSource getSource(PlayerActivity a) { return a.source; }

  /**
   * Leaving the app moves playback into a 16:9 picture-in-picture window. This happens only with
   * the setting on, on API 26 or later, and when isPlaying() is true.
   */
  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (settings.pictureInPicture() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (player != null && player.isPlaying()) {
        enterPictureInPictureMode(new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(16, 9)).build());
      }
    }
  }
}
