/*
 * Builds the settings screen. onCreate inflates the layout, reads each stored preference from
 * AppSettings, UiScale, Motion, Kids, PrayerSettings and the other stores, checks the matching
 * control, and only then attaches a listener that writes changes back. Changes that alter layout
 * or language (UI size, senior mode, colour brand, language) rebuild the activity. The merge
 * toggle instead empties every cache built under the old setting. Helper methods build the
 * phone-remote pairing dialog, shrink the swatch row once its width is known, pad the QR bitmap
 * with a border and convert dp to pixels. The activity keeps no fields: all shared state lives in
 * the stores and static flags it calls.
 */
package com.personal.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

public final class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
  /**
   * The base context is wrapped through I18n.wrap before the activity attaches it. Resources
   * loaded by this screen then resolve through I18n's wrapper rather than the unwrapped context.
   */
  @Override public void attachBaseContext(Context base) {
    super.attachBaseContext(com.personal.iptv.I18n.wrap(base));
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Brand.applyTheme is called before setContentView because a theme only affects views inflated
    // after it is applied.
    com.personal.iptv.Brand.applyTheme(this);
    setContentView(R.layout.activity_settings);
    // localize and mirror run after setContentView because they act on views that exist only once
    // the layout is inflated.
    com.personal.iptv.I18n.localize(this);
    com.personal.iptv.I18n.mirror(this, R.id.back);
    com.personal.iptv.EdgeInsets.apply(this);
    // This one AppSettings instance is captured by every listener below, so all of them read and
    // write through the same object.
    final com.personal.iptv.AppSettings s = new com.personal.iptv.AppSettings(this);

    findViewById(R.id.back).setOnClickListener(v -> finish());

    final androidx.appcompat.widget.SwitchCompat pip = findViewById(R.id.setting_pip);
    final androidx.appcompat.widget.SwitchCompat resume = findViewById(R.id.setting_resume);
    final androidx.appcompat.widget.SwitchCompat retry = findViewById(R.id.setting_retry);
    final androidx.appcompat.widget.SwitchCompat ratings = findViewById(R.id.setting_ratings);
    // Each switch is set from storage before its listener is attached. As a result, these initial
    // setChecked calls cannot fire a write back to storage.
    pip.setChecked(s.pictureInPicture());
    resume.setChecked(s.resumePlayback());
    retry.setChecked(s.autoRetry());
    ratings.setChecked(s.showRatings());
    pip.setOnCheckedChangeListener((b, on) -> s.setPictureInPicture(on));
    resume.setOnCheckedChangeListener((b, on) -> s.setResumePlayback(on));
    retry.setOnCheckedChangeListener((b, on) -> s.setAutoRetry(on));
    ratings.setOnCheckedChangeListener((b, on) -> s.setShowRatings(on));

    final RadioGroup buf = findViewById(R.id.setting_buffer);
    final String curBuf = s.bufferProfile();
    // Any stored profile other than fast or stable, null included, checks balanced. equals is
    // called on the literal, so a null profile cannot throw.
    buf.check("fast".equals(curBuf) ? R.id.buffer_fast
        : "stable".equals(curBuf) ? R.id.buffer_stable : R.id.buffer_balanced);
    // The reverse mapping also treats every id other than fast or stable as balanced, so only one
    // of the three names is ever stored.
    buf.setOnCheckedChangeListener((g, id) -> s.setBufferProfile(
        id == R.id.buffer_fast ? "fast" : id == R.id.buffer_stable ? "stable" : "balanced"));

    // اللغة — تغيير فوري
    ((android.widget.TextView) findViewById(R.id.lang_title)).setText(
        com.personal.iptv.I18n.en() ? "App language \u00b7 لغة التطبيق"
                                    : "لغة التطبيق \u00b7 App language");
    // خيار العربية يُكتب بالعربية في كل اللغات
    ((android.widget.RadioButton) findViewById(R.id.lang_ar)).setText(
        "\u0627\u0644\u0639\u0631\u0628\u064a\u0629");
    // في الواجهة الإنجليزية يُعرض من اليسار إلى اليمين
    if (com.personal.iptv.I18n.en()) {
      ((android.widget.RadioButton) findViewById(R.id.lang_ar))
          .setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
    }
    final RadioGroup lang = findViewById(R.id.setting_lang);
    // The group is checked before its listener exists, so opening the screen never triggers a
    // language switch.
    lang.check(com.personal.iptv.I18n.en() ? R.id.lang_en : R.id.lang_ar);
    lang.setOnCheckedChangeListener((g, checked) -> {
      boolean toEn = (checked == R.id.lang_en);
      // Returning when the checked button already matches I18n.en() keeps a no-op selection from
      // clearing the catalog and restarting the app.
      if (toEn == com.personal.iptv.I18n.en()) return; // بدون تغيير
      com.personal.iptv.I18n.setLang(this, toEn ? "en" : "ar");
      // الكتالوج مُخزَّن بأسماء اللغة السابقة فيُجلب من جديد
      com.personal.iptv.HomeShelves.clearCatalog();
      // قناة الإشعارات تُنشأ من جديد باللغة الجديدة
      com.personal.iptv.Reminders.createChannel(getApplicationContext());
      // restart comes last, so the catalog and notification channel are already reset when the
      // screen returns in the new language.
      com.personal.iptv.I18n.restart(this);
    });

    // دمج النسخ المكررة
    final RadioGroup merge = findViewById(R.id.setting_merge);
    merge.check(s.merge() ? R.id.merge_on : R.id.merge_off);
    merge.setOnCheckedChangeListener((g, id) ->
    {
      boolean on = (id == R.id.merge_on);
      // Comparing with the stored flag means reselecting the current option neither bumps the
      // version nor empties any cache.
      if (on == s.merge()) return;
      s.setMerge(on);
      // عدّاد إصدار الدمج، ثم يُمسح كل ما بُني على الدمج السابق
      com.personal.iptv.AppSettings.mergeVersion++;
      // HomeShelves, EpgFeed, Kids.NAMES, the XtreamClient merge cache and Channels are all
      // emptied together. None of them keeps rows built under the previous merge setting while
      // another already reflects the new one.
      com.personal.iptv.HomeShelves.clearCatalog();
      com.personal.iptv.EpgFeed.clear();
      com.personal.iptv.Kids.NAMES.clear();
      XtreamClient.clearMergeCache();
      Channels.clear();
      // The toast text is picked from the new value on, not from what was stored before.
      Toast.makeText(this, com.personal.iptv.I18n.t(on
          ? "تم دمج نسخ القنوات" : "تم إيقاف الدمج"),
          Toast.LENGTH_SHORT).show();
    });

    // حجم الواجهة
    final RadioGroup uiScale = findViewById(R.id.setting_ui);
    {
      // uiIds must stay in the same order as UiScale.CHOICES, because index i links a button to a
      // multiplier. Both loops read four entries from CHOICES.
      final int[] uiIds = {R.id.ui_s, R.id.ui_n, R.id.ui_l,
        R.id.ui_xl};
      final float curMult = com.personal.iptv.UiScale.userMult(this);
      for (int i = 0; i < 4; i++) {
        // Multipliers are matched within 0.01 rather than with ==, so a stored float that differs
        // only by rounding still checks its button. If no choice is that close, no button is
        // checked.
        if (Math.abs(com.personal.iptv.UiScale.CHOICES[i]
            - curMult) < 0.01f) uiScale.check(uiIds[i]);
      }
      uiScale.setOnCheckedChangeListener((g, id) -> {
        for (int i = 0; i < uiIds.length; i++) {
          if (uiIds[i] != id) continue;
          float m = com.personal.iptv.UiScale.CHOICES[i];
          // Re-picking the current size does nothing. A real change stores the multiplier, raises
          // UiScale.changed and recreates this activity so it is rebuilt at the new scale.
          if (Math.abs(m - com.personal.iptv.UiScale
              .userMult(this)) > 0.01f) {
            com.personal.iptv.UiScale.setUserMult(this, m);
            com.personal.iptv.UiScale.changed = true;
            recreate();
          }
        }
      });
    }

    // كثافة التأثيرات
    final RadioGroup fx = findViewById(R.id.setting_fx);
    {
      final int[] fxIds = {R.id.fx_auto, R.id.fx_full,
        R.id.fx_lite, R.id.fx_off};
      // fxIds and Motion.PREFS share indexes. A stored value that equals none of the four PREFS
      // entries leaves every effects button unchecked.
      final String curFx = com.personal.iptv.Motion.pref(this);
      for (int i = 0; i < 4; i++) {
        if (com.personal.iptv.Motion.PREFS[i].equals(curFx)) {
          fx.check(fxIds[i]);
        }
      }
      fx.setOnCheckedChangeListener((g, id) -> {
        for (int i = 0; i < fxIds.length; i++) {
          // Unlike the size group, a new effects level is only stored; this screen is not
          // recreated.
          if (fxIds[i] == id) com.personal
              .iptv.Motion.setPref(this, com.personal.iptv.Motion.PREFS[i]);
        }
      });
    }

    // على أجهزة التلفزيون فقط
    final boolean tv = getPackageManager()
        .hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
    final androidx.appcompat.widget.SwitchCompat afr =
        findViewById(R.id.setting_afr);
    // The afr switch appears only on devices reporting FEATURE_LEANBACK, and the gesture switch
    // below only on devices that do not, so each device shows exactly one of the two.
    if (tv) {
      afr.setChecked(com.personal.iptv.AppSettings.afrEnabled(this));
      afr.setOnCheckedChangeListener((b, on) -> com.personal.iptv.AppSettings
          .setAfrEnabled(this, on));
    } else afr.setVisibility(android.view.View.GONE);

    // إيماءات الجوّال — على غير التلفزيون فقط
    final androidx.appcompat.widget.SwitchCompat ges =
        findViewById(R.id.setting_gestures);
    if (!tv) {
      ges.setChecked(com.personal.iptv.AppSettings
          .gesturesEnabled(this));
      ges.setOnCheckedChangeListener((b, on) -> com.personal.iptv.AppSettings
          .setGesturesEnabled(this, on));
    } else ges.setVisibility(android.view.View.GONE);

    // هزّة الأزرار
    final androidx.appcompat.widget.SwitchCompat hap =
        (androidx.appcompat.widget.SwitchCompat) findViewById(R.id.setting_haptics);
    // The haptics switch is shown on every device, television or not.
    hap.setChecked(com.personal.iptv.AppSettings.hapticsEnabled(this));
    hap.setOnCheckedChangeListener((b, on) -> com.personal.iptv.AppSettings
        .setHapticsEnabled(this, on));

    // وضع التوفير — بالدقائق
    final RadioGroup saver = findViewById(R.id.setting_saver);
    {
      final int[] saverIds = {R.id.saver_0, R.id.saver_2, R.id.saver_5,
        R.id.saver_10, R.id.saver_30};
      // saverMinutes runs parallel to saverIds. For example, saver_5 is index 2, so 5 is stored. A
      // stored value outside 0, 2, 5, 10 and 30 leaves no button checked.
      final int[] saverMinutes = {0, 2, 5, 10, 30};
      for (int i = 0; i < 5; i++) {
        if (saverMinutes[i] == s.saverMinutes()) saver.check(saverIds[i]);
      }
      saver.setOnCheckedChangeListener((g, id) -> {
        for (int i = 0; i < saverIds.length; i++) {
          if (saverIds[i] == id) s.setSaverMinutes(saverMinutes[i]);
        }
      });
    }

    // الشاشة الأولى عند فتح التطبيق
    final RadioGroup start = findViewById(R.id.setting_start);
    final Models.Section section = s.startSection();
    // Any section other than LAUNCHER, MOVIES, SERIES or LIVE, including null, checks the home
    // button. == on enum constants cannot throw on null.
    start.check(section == Models.Section.LAUNCHER ? R.id.start_launcher
        : section == Models.Section.MOVIES ? R.id.start_movies
        : section == Models.Section.SERIES ? R.id.start_series
        : section == Models.Section.LIVE ? R.id.start_live : R.id.start_home);
    // Any id not listed maps to HOME, so a stored start section is never null from this group.
    start.setOnCheckedChangeListener((g, id) -> s.setStartSection(
        id == R.id.start_launcher ? Models.Section.LAUNCHER
        : id == R.id.start_movies ? Models.Section.MOVIES
        : id == R.id.start_series ? Models.Section.SERIES
        : id == R.id.start_live ? Models.Section.LIVE : Models.Section.HOME));

    // وضع كبار السن — يُعاد فتح الشاشة بالمقياس الجديد
    final SwitchCompat senior = findViewById(R.id.setting_senior);
    senior.setChecked(com.personal.iptv.AppSettings.seniorMode(this));
    senior.setOnCheckedChangeListener((b, on) -> {
      // Returning when the switch already matches storage keeps a repeated setChecked from
      // restarting the screen.
      if (on == com.personal.iptv.AppSettings.seniorMode(this)) return;
      com.personal.iptv.AppSettings.setSeniorMode(this, on);
      com.personal.iptv.UiScale.changed = true;
      // The screen restarts with its own intent and then finishes. overridePendingTransition(0, 0)
      // removes the animation for the swap. UiScale.changed is raised first, as in the size group.
      startActivity(getIntent());
      finish();
      overridePendingTransition(0, 0);
    });

    // حد المشاهدة اليومي للأطفال — تغييره يتطلب فتح القفل الأبوي
    final ParentalStore parental = new ParentalStore(this);
    final RadioGroup kidsLimit = findViewById(R.id.setting_kids_limit);
    {
      final int[] limitIds = {R.id.kids_limit_0, R.id.kids_limit_30, R.id.kids_limit_60,
        R.id.kids_limit_90, R.id.kids_limit_120, R.id.kids_limit_180};
      final int[] limitMinutes = {0, 30, 60, 90, 120, 180};
      final int limitNow = com.personal.iptv.Kids.dailyLimitMinutes(this);
      for (int i = 0; i < 6; i++) {
        if (limitMinutes[i] == limitNow) kidsLimit.check(limitIds[i]);
      }
      kidsLimit.setOnCheckedChangeListener((g, id) -> {
        // minutes starts at limitNow, the value read when the screen opened. It is replaced only
        // when the checked id is found in limitIds.
        int minutes = limitNow;
        for (int i = 0; i < limitIds.length; i++) {
          if (limitIds[i] == id) minutes = limitMinutes[i];
        }
        // This return also ends the loop started by the refusal path. Re-checking the current
        // limit fires this listener again, finds it equal to storage and stops without asking for
        // the lock a second time.
        if (minutes == com.personal.iptv.Kids.dailyLimitMinutes(this)) return;
        final int chosen = minutes;
        // The new limit is saved only in the first callback, after requireUnlock succeeds. The
        // second callback runs on refusal and moves the selection back to the stored limit.
        parental.requireUnlock(this,
            () -> com.personal.iptv.Kids.setDailyLimitMinutes(this, chosen),
            () -> {
              // رُفض فتح القفل: يعود الاختيار إلى الحد الحالي
              int current = com.personal.iptv.Kids.dailyLimitMinutes(this);
              for (int i = 0; i < limitIds.length; i++) {
                if (limitMinutes[i] == current) kidsLimit.check(limitIds[i]);
              }
            });
      });
    }

    // حذف الحساب النشط من التطبيق
    findViewById(R.id.manage_profiles).setOnClickListener(v -> {
      final com.personal.iptv.SessionStore store = new com.personal.iptv.SessionStore(this);
      final com.personal.iptv.SessionStore.Profile profile = store.active();
      // With no active profile the tap does nothing, so the dialog below always has a profile id
      // and label to use.
      if (profile == null) return;
      // In English the message template is looked up in I18n.EN and the label passes through
      // I18n.label. In Arabic the raw label is placed in the text.
      new AlertDialog.Builder(this, R.style.Dialog6Screens)
          .setTitle(com.personal.iptv.I18n.t("حذف الحساب"))
          .setMessage(com.personal.iptv.I18n.en()
              ? String.format(com.personal.iptv.I18n.EN.get("حذف \"%s\" من التطبيق؟"),
                  com.personal.iptv.I18n.label(profile.label))
              : "حذف \"" + profile.label + "\" من التطبيق؟")
          .setPositiveButton(com.personal.iptv.I18n.t("حذف"), (d, w) -> {
            // After the profile is removed, LoginActivity starts with NEW_TASK and CLEAR_TASK,
            // which drops the whole back stack. No screen opened under the removed account stays
            // reachable, and this activity finishes too.
            store.removeProfile(profile.id);
            startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
          })
          .setNegativeButton(com.personal.iptv.I18n.t("إلغاء"), null).show();
    });
    findViewById(R.id.clear_cache).setOnClickListener(v -> AppDialogs.clearCache(this));
    // أزرار مخفية من هذه الشاشة
    findViewById(R.id.sync_now).setVisibility(android.view.View.GONE);
    findViewById(R.id.error_log).setVisibility(android.view.View.GONE);
    findViewById(R.id.oss).setVisibility(android.view.View.GONE);
    {
      final android.widget.Button sync = findViewById(R.id.sync_now);
      // A lastSync of zero or less leaves the layout's button text as it is. A positive value
      // appends how long ago it was, via HistoryStore.ago.
      long ls = com.personal.iptv.Sync.lastSync(this);
      if (ls > 0) sync.setText(com.personal.iptv.I18n.t("مزامنة الآن  — آخر مزامنة ")
          + com.personal.iptv.HistoryStore.ago(ls));
      sync.setOnClickListener(v -> {
        android.widget.Toast.makeText(this,
            com.personal.iptv.I18n.t("جاري المزامنة…"), android.widget.Toast.LENGTH_SHORT).show();
        com.personal.iptv.Sync.now(
            ok -> {
              android.widget.Toast.makeText(this, com.personal.iptv.I18n.t(ok
                  ? "تمت المزامنة"
                  : "تعذرت المزامنة"), android.widget.Toast.LENGTH_SHORT).show();
              if (ok && !isFinishing()) sync.setText(com.personal.iptv.I18n.t("مزامنة الآن  — آخر مزامنة ")
                  + com.personal.iptv.HistoryStore.ago(
                  com.personal.iptv.Sync.lastSync(this)));
            });
      });
    }
    findViewById(R.id.error_log).setOnClickListener(v -> AppDialogs.errors(this));
    findViewById(R.id.oss).setOnClickListener(v -> com.personal.iptv.OssLicenses.show(this));
    // ثبّت على تلفزة Samsung
    {
      final android.widget.Button bTz =
          (android.widget.Button) findViewById(R.id.tizen_install_row);
      bTz.setVisibility(android.view.View.VISIBLE);
      bTz.setOnClickListener(v ->
          startActivity(new android.content.Intent(this,
              TizenInstallActivity.class)));
    }
    // ثبّت على تلفزة LG
    {
      final android.widget.Button bWb =
          (android.widget.Button) findViewById(R.id.webos_install_row);
      bWb.setVisibility(android.view.View.VISIBLE);
      bWb.setOnClickListener(v ->
          startActivity(new android.content.Intent(this,
              WebosInstallActivity.class)));
    }
    // التحديث اليدوي — يُخفى في نسخة جوجل بلاي
    findViewById(R.id.check_update).setOnClickListener(
        v -> com.personal.iptv.Update.checkNow(this));
    // When Licence.fromPlay is true the update button is set to GONE. Its listener stays attached
    // but cannot be tapped while hidden.
    if (com.personal.iptv.Licence.fromPlay(this)) {
      findViewById(R.id.check_update).setVisibility(
          android.view.View.GONE);
    }
    // الاشتراك
    final android.widget.Button lic = findViewById(R.id.licence);
    lic.setText(com.personal.iptv.I18n.t("الاشتراك")
        + "  — " + com.personal.iptv.Licence.line(this));
    lic.setOnClickListener(v -> com.personal
        .iptv.Licence.show(this));
    // سجل المشاهدة — يُجلب من الخادم
    findViewById(R.id.watch_history).setOnClickListener(v -> {
      com.personal.iptv.SessionStore ss =
          new com.personal.iptv.SessionStore(this);
      // Without stored credentials the tap does nothing. Otherwise a fresh XtreamClient is built
      // from the stored server, username and password and handed to AppDialogs.history, with null
      // as the last argument.
      if (!ss.hasCredentials()) return;
      AppDialogs.history(this,
          new com.personal.iptv.XtreamClient(ss.server(),
              ss.username(), ss.password()), null);
    });
    // عن التطبيق — مع حالة انتهاء الاشتراك إن وُجدت
    {
      final android.widget.TextView about = findViewById(R.id.about);
      // show puts the ExpiryCheck text first, plus a newline only when that text is not empty,
      // then the app name and version. It is a Runnable so it can run again when expiry data
      // arrives.
      final Runnable show = () -> {
        String exp = com.personal.iptv.ExpiryCheck.text(this);
        about.setText((exp.isEmpty() ? "" : exp + "\n")
          + com.personal.iptv.I18n.t("عن التطبيق") + ": "
          + com.personal.iptv.I18n.t("صحبتنا") + " "
          + AppDialogs.version(this) + "  ›");
      };
      show.run();
      // قابل للتركيز والنقر معا ليصل إليه الريموت
      about.setFocusable(true);
      about.setClickable(true);
      // The dialog's buttons open the licence list and the error log, so both stay reachable even
      // though their own rows were hidden earlier in onCreate.
      about.setOnClickListener(v -> new AlertDialog.Builder(this, R.style.FilterDialog)
          .setTitle(com.personal.iptv.I18n.t("عن التطبيق"))
          .setMessage(com.personal.iptv.I18n.t("صحبتنا") + " " + AppDialogs.version(this) + "\n"
              + com.personal.iptv.I18n.t("الدعم:") + " support@streaming.example")
          .setPositiveButton(com.personal.iptv.I18n.t("تراخيص المصادر المفتوحة"),
              (d, w) -> com.personal.iptv.OssLicenses.show(this))
          .setNeutralButton(com.personal.iptv.I18n.t("سجل الأخطاء"),
              (d, w) -> AppDialogs.errors(this))
          .setNegativeButton(com.personal.iptv.I18n.t("إغلاق"), null).show());
      // يُحدَّث النص بعد جلب تاريخ الانتهاء ما دامت الشاشة مفتوحة
      if (com.personal.iptv.ExpiryCheck.exp(this) < 0)
        com.personal.iptv.ExpiryCheck.check(null, () -> {
          // When exp is below zero a check is started. Its callback reruns show only while the
          // screen is not finishing, so a closing activity's view is not rewritten.
          if (!isFinishing()) show.run();
        });
    }
    // مسح سجل متابعة الحلقات
    findViewById(R.id.clear_progress).setOnClickListener(v -> {
      new com.personal.iptv.WatchProgressStore(this).clear();
      android.widget.Toast.makeText(this, com.personal.iptv.I18n.t("تم مسح سجل استكمال المشاهدة"),
          android.widget.Toast.LENGTH_SHORT).show();
    });

    // أوقات الصلاة
    final com.personal.iptv.PrayerSettings prayer =
        new com.personal.iptv.PrayerSettings(this);
    ((androidx.appcompat.widget.SwitchCompat) findViewById(R.id.setting_prayer_on))
        .setChecked(prayer.on());
    ((androidx.appcompat.widget.SwitchCompat) findViewById(R.id.setting_prayer_on))
        .setOnCheckedChangeListener((b, on) -> {
          // The flag is stored before PrayerAlerts.arm runs, so alert scheduling is recomputed
          // from the new value.
          prayer.setOn(on);
          com.personal.iptv.PrayerAlerts.arm(this);
        });
    final android.widget.Button pcity = findViewById(R.id.prayer_city);
    final Runnable showCity = () -> {
      com.personal.iptv.Prayer.City c = prayer.city(this);
      String shownName = c != null
          ? (com.personal.iptv.I18n.en() ? c.en : c.ar)
          : com.personal.iptv.I18n.t("اختر مدينتك");
      // مواقيت اليوم للمدينة المختارة تحت اسمها
      String times = "";
      // Times are computed only when a city is chosen. Any exception from Prayer.times or the
      // formatting is swallowed, leaving times empty so the button still shows the city name.
      if (c != null) try {
        java.util.Map<String, java.util.Calendar> t =
            com.personal.iptv.Prayer.times(this,
                java.util.Calendar.getInstance(), c);
        java.text.DateFormat tf =
            android.text.format.DateFormat.getTimeFormat(this);
        StringBuilder tl = new StringBuilder();
        // The five keys are read in this fixed order and a missing entry is skipped. The separator
        // goes only before entries after the first, so two present prayers give "label time  ·
        // label time".
        for (String n : new String[]{"fajr", "dhuhr", "asr",
            "maghrib", "isha"}) {
          java.util.Calendar x = t.get(n);
          if (x != null) tl.append(tl.length() > 0
              ? "  ·  " : "")
              .append(com.personal.iptv.PrayerAlerts
                  .label(n))
              .append(' ').append(tf.format(x.getTime()));
        }
        // A leading newline puts the times on a second line under the city name, and only when at
        // least one time was found.
        if (tl.length() > 0) times = "\n" + tl;
      } catch (Exception ignored) {}
      pcity.setText(com.personal.iptv.I18n.t("المدينة")
          + "  —  " + shownName + times);
    };
    showCity.run();
    pcity.setOnClickListener(v -> {
      // The names array is sized from one call to cities and filled from a second, so both calls
      // must return lists of the same length. cur stays -1 when no city's en name equals the
      // stored name, which opens the list with nothing preselected.
      String[] names = new String[com.personal.iptv.Prayer.cities(this).size()];
      int cur = -1; int i = 0;
      for (com.personal.iptv.Prayer.City c
          : com.personal.iptv.Prayer.cities(this)) {
        names[i] = com.personal.iptv.I18n.en() ? c.en : c.ar;
        // Cities are identified by their en name, whichever language is displayed.
        if (c.en.equals(prayer.cityName())) cur = i;
        i++;
      }
      new AlertDialog.Builder(this,
              R.style.Dialog6Screens)
          .setTitle(com.personal.iptv.I18n.t("اختر مدينتك"))
          .setSingleChoiceItems(names, cur, (d, w) -> {
            // The tapped index w is located by counting through cities again, and the city's en
            // name is what gets stored.
            int j = 0;
            for (com.personal.iptv.Prayer.City c
                : com.personal.iptv.Prayer.cities(this)) {
              if (j++ == w) { prayer.setCityName(c.en); break; }
            }
            // showCity reruns so the button shows the new name and today's times, before the
            // alerts are re-armed and the dialog closes.
            showCity.run();
            // اختيار المدينة يُغيّر مواقيت الأذان
            com.personal.iptv.PrayerAlerts.arm(this);
            d.dismiss();
          })
          .setNegativeButton(com.personal.iptv.I18n.t("إغلاق"), null)
          .show();
    });
    // صوت التنبيه — يُسمع نموذج منه عند الاختيار
    final RadioGroup adhan = findViewById(R.id.setting_adhan);
    {
      final int[] adhanIds = {R.id.adhan_off, R.id.adhan_beep, R.id.adhan_voice};
      final String[] adhanKeys = {"off", "beep", "voice"};
      final String curAdhan = prayer.adhan();
      for (int i = 0; i < 3; i++) {
        if (adhanKeys[i].equals(curAdhan)) adhan.check(adhanIds[i]);
      }
      // The voice option is forced visible and enabled here, whatever the layout declares.
      findViewById(R.id.adhan_voice).setVisibility(View.VISIBLE);
      findViewById(R.id.adhan_voice).setEnabled(true);
      adhan.setOnCheckedChangeListener((g, id) -> {
        for (int i = 0; i < adhanIds.length; i++) {
          if (adhanIds[i] == id) prayer.setAdhan(adhanKeys[i]);
        }
        // stop runs before every preview, so a sample still playing never overlaps the new one.
        // Choosing off just stops sound. The group was checked before this listener existed, so
        // opening the screen plays nothing.
        com.personal.iptv.PrayerAlerts.stop();
        if (id == R.id.adhan_voice) {
          com.personal.iptv.PrayerAlerts.playAdhan(this, 8000L);
        } else if (id == R.id.adhan_beep) {
          com.personal.iptv.PrayerAlerts.beep(this);
        }
      });
    }
    ((androidx.appcompat.widget.SwitchCompat) findViewById(R.id.setting_prayer_pause))
        .setChecked(prayer.pauseVod());
    ((androidx.appcompat.widget.SwitchCompat) findViewById(R.id.setting_prayer_pause))
        .setOnCheckedChangeListener((b, on) -> prayer.setPauseVod(on));
    // الريموت بالهاتف
    findViewById(R.id.phone_remote).setOnClickListener(v ->
        showPhoneRemoteDialog());
    // ألوان المظهر
    {
      android.widget.LinearLayout swatches =
          findViewById(R.id.appearance_swatches);
      String currentBrand = com.personal.iptv.Brand.current(this);
      // 44dp and 8dp are converted with the same +0.5f rounding as dpToPx. At density 3, sw is 132
      // px and gap is 24 px.
      int sw = (int) (44
          * getResources().getDisplayMetrics().density + 0.5f);
      int gap = (int) (8
          * getResources().getDisplayMetrics().density + 0.5f);
      for (String key : com.personal.iptv.Brand.names()) {
        android.view.View dot = new android.view.View(this);
        android.widget.LinearLayout.LayoutParams lp =
            new android.widget.LinearLayout.LayoutParams(sw, sw);
        lp.leftMargin = gap; lp.rightMargin = gap;
        dot.setLayoutParams(lp);
        int[] rgb = com.personal.iptv.Brand.rgbTriple(key);
        android.graphics.drawable.GradientDrawable circle =
            new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable
            .GradientDrawable.OVAL);
        // OR-ing 0xFF000000 sets the alpha byte to opaque, so the swatch always draws solid
        // whatever the top byte of rgb[0] holds.
        circle.setColor(0xFF000000 | rgb[0]);
        dot.setBackground(circle);
        // إطار العنصر المُركَّز
        dot.setForeground(getDrawable(
            R.drawable.s9_swatch_ring));
        // Swatches take focus so a remote can reach them. They are not focusable in touch mode, so
        // a touch tap does not leave them focused. The ring foreground is the drawable used to
        // mark the focused swatch.
        dot.setFocusable(true);
        dot.setFocusableInTouchMode(false);
        dot.setClickable(true);
        dot.setContentDescription(key);
        dot.setSelected(key.equals(currentBrand));
        dot.setOnClickListener(v -> {
          // Tapping the current brand does nothing. Another brand is stored and the activity
          // recreated, so onCreate runs again with it in place.
          if (key.equals(com.personal.iptv.Brand.current(this))) return;
          com.personal.iptv.Brand.set(this, key);
          recreate();
        });
        swatches.addView(dot);
      }
      // بعد القياس يُصغَّر الصف إن لم يتّسع لكل الألوان
      swatches.post(() -> fitSwatchRow(swatches, sw, gap));
      // الوضع: داكن أو فاتح أو حسب الجهاز
      android.view.ViewGroup row =
          (android.view.ViewGroup) swatches.getParent();
      // The mode label and buttons are appended to the swatch row's parent, after the swatches,
      // rather than to a slot in the layout.
      android.widget.TextView lbl = new android.widget.TextView(this);
      lbl.setText(com.personal.iptv.I18n.t("الوضع"));
      lbl.setTextColor(com.personal.iptv.ThemeColors.MUTED);
      lbl.setTextSize(13);
      lbl.setPadding(0, dpToPx(14), 0, dpToPx(6));
      row.addView(lbl);
      android.widget.LinearLayout themeRow = new android.widget.LinearLayout(this);
      themeRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
      String cur = com.personal.iptv.AppSettings.theme(this);
      String[][] options = {
          {"dark", "داكن"}, {"light", "فاتح"}, {"system", "حسب الجهاز"}};
      for (String[] opt : options) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(com.personal.iptv.I18n.t(opt[1]));
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(com.personal.iptv.ThemeColors.FG);
        b.setBackgroundResource(R.drawable.nav_button);
        b.setStateListAnimator(null);
        b.setSelected(opt[0].equals(cur));
        b.setContentDescription("theme_" + opt[0]);
        // Width 0 with weight 1 splits the row evenly among the three buttons, each with an 8dp
        // end margin.
        android.widget.LinearLayout.LayoutParams lp =
            new android.widget.LinearLayout.LayoutParams(0,
                dpToPx(46),
                1f);
        lp.setMarginEnd(dpToPx(8));
        b.setLayoutParams(lp);
        // The theme is written only when it differs from the stored value, so tapping the selected
        // mode changes nothing. The highlight moves to the tapped mode, since the screen is
        // recreated only when the effective night mode changes.
        b.setOnClickListener(v -> {
          if (!opt[0].equals(com.personal.iptv.AppSettings.theme(this))) {
            com.personal.iptv.AppSettings.setTheme(this, opt[0]);
          }
          for (int k = 0; k < themeRow.getChildCount(); k++) themeRow.getChildAt(k).setSelected(themeRow.getChildAt(k) == v);
        });
        themeRow.addView(b);
      }
      row.addView(themeRow);
      // SettingsGroups.apply runs last, after every view built in code exists.
      com.personal.iptv.SettingsGroups.apply(this);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // UpdateInstaller.resume is called on every return to this screen, not only on the first
    // start.
    com.personal.iptv.UpdateInstaller.resume(this);
  }

  /** يُصغّر دوائر الألوان وهوامشها حين لا يتّسع الصف لها بحجمها الأصلي. */
  private void fitSwatchRow(LinearLayout row, int size, int gap) {
    // This method runs from a post, after layout. Before layout getWidth returns 0, and the avail
    // > 0 check then makes the method do nothing.
    int count = row.getChildCount();
    int avail = row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
    // Example: 8 swatches of 132 px with a 24 px gap need 8 × 180 = 1440 px. With avail 600 the
    // slot is 75 and slot/8 is 9. At density 3 the margin becomes max(12, min(24, 9)) = 12 and the
    // side becomes max(84, 51) = 84.
    if (count != 0 && avail > 0 && (gap * 2 + size) * count > avail) {
      int minGap = dpToPx(4);
      int slot = avail / count;
      // The margin is held between dpToPx(4) and the original gap, and side never drops below
      // dpToPx(28).
      int margin = Math.max(minGap, Math.min(gap, slot / 8));
      int side = Math.max(dpToPx(28), slot - margin * 2);
      for (int i = 0; i < count; i++) {
        LinearLayout.LayoutParams lp =
            (LinearLayout.LayoutParams) row.getChildAt(i).getLayoutParams();
        lp.width = side;
        lp.height = side;
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        // Setting the params again asks the child to lay out at its new size.
        row.getChildAt(i).setLayoutParams(lp);
      }
    }
  }

  /** نافذة ربط الهاتف كريموت: رمز QR ورقم الاقتران. */
  private void showPhoneRemoteDialog() {
    // The dialog opens with only the status line visible. The QR image, pair code and hint stay
    // GONE until PhoneRemote reports onStarted.
    int pad = dpToPx(24);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
    box.setPadding(pad, pad, pad, pad);
    final TextView status = new TextView(this);
    status.setTextColor(com.personal.iptv.ThemeColors.FG);
    status.setTextSize(15f);
    status.setGravity(android.view.Gravity.CENTER);
    status.setText(com.personal.iptv.I18n.t("جاري الاتصال بالخادم..."));
    box.addView(status);
    final ImageView qr = new ImageView(this);
    LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    qrLp.topMargin = dpToPx(16);
    qr.setLayoutParams(qrLp);
    qr.setVisibility(View.GONE);
    box.addView(qr);
    final TextView code = new TextView(this);
    LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    codeLp.topMargin = dpToPx(14);
    code.setLayoutParams(codeLp);
    code.setTextColor(com.personal.iptv.ThemeColors.FG);
    code.setTextSize(34f);
    code.setTypeface(null, android.graphics.Typeface.BOLD);
    code.setGravity(android.view.Gravity.CENTER);
    code.setVisibility(View.GONE);
    box.addView(code);
    final TextView hint = new TextView(this);
    LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    hintLp.topMargin = dpToPx(10);
    hint.setLayoutParams(hintLp);
    hint.setTextColor(com.personal.iptv.ThemeColors.MUTED);
    hint.setTextSize(13f);
    hint.setGravity(android.view.Gravity.CENTER);
    hint.setText(com.personal.iptv.I18n.t("امسح الكود بموبايلك")
        + "\n"
        + com.personal.iptv.I18n.t("الريموت يفضل شغال بعد ما تقفل النافذة"));
    hint.setVisibility(View.GONE);
    box.addView(hint);
    // Close only dismisses the dialog. The neutral button is the one that calls PhoneRemote.stop.
    final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog6Screens)
        .setView(box)
        .setNegativeButton(com.personal.iptv.I18n.t("إغلاق"), null)
        .setNeutralButton(com.personal.iptv.I18n.t("إيقاف الريموت"),
            (d, w) -> com.personal.iptv.PhoneRemote.stop())
        .create();
    dialog.show();
    if (dialog.getWindow() != null) {
      com.personal.iptv.CenterFix.watch(dialog.getWindow().getDecorView());
    }
    // start is called after dialog.show, so both callbacks can test isShowing to see whether the
    // user has already closed it.
    com.personal.iptv.PhoneRemote.start(new com.personal.iptv.PhoneRemote.Listener() {
      @Override public void onError(String error) {
        // On error the dialog is dismissed if still open and a toast is shown, unless the activity
        // is already finishing.
        if (SettingsActivity.this.isFinishing()) return;
        if (dialog.isShowing()) dialog.dismiss();
        Toast.makeText(SettingsActivity.this,
            com.personal.iptv.I18n.t("مش قادرين نوصل للسيرفر"),
            Toast.LENGTH_SHORT).show();
      }

      @Override public void onStarted(String pairCode, String link) {
        // If the user closed the dialog before pairing finished, the code and QR are not filled
        // into a dismissed dialog.
        if (SettingsActivity.this.isFinishing() || !dialog.isShowing()) return;
        status.setVisibility(View.GONE);
        code.setText(pairCode);
        code.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);
        try {
          // The link is encoded and drawn at scale 8 in black on white, then given a 16dp white
          // border. Any exception leaves the QR hidden while the pair code and hint stay shown.
          Bitmap bitmap = addQuietZone(
              com.personal.iptv.QrCode.toBitmap(com.personal.iptv.QrCode.encode(link),
                  8, 0xFF000000, 0xFFFFFFFF),
              dpToPx(16), 0xFFFFFFFF);
          qr.setImageBitmap(bitmap);
          qr.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
      }
    });
  }

  /** يُحيط الصورة بهامش بلون واحد ليسهل على الكاميرا قراءة الرمز. */
  private static Bitmap addQuietZone(Bitmap src, int margin, int color) {
    // Example: a 200 × 200 source with margin 48 gives a 296 × 296 ARGB_8888 bitmap filled with
    // color, with the source drawn at (48, 48).
    int width = src.getWidth();
    int twice = margin * 2;
    Bitmap out = Bitmap.createBitmap(width + twice, src.getHeight() + twice,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    canvas.drawColor(color);
    float offset = margin;
    canvas.drawBitmap(src, offset, offset, null);
    return out;
  }

  private int dpToPx(int dp) {
    // Adding 0.5f before the int cast rounds positive values to the nearest pixel. At density
    // 2.625, 24dp is exactly 63 and 14dp is 36.75, which becomes 37.
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
  }
}
