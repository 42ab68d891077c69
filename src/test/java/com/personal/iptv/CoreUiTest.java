package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* Core jobs: the English switch, the accent and night mode, the error log, after SohbatnaApp's start-up inits. */
@RunWith(RobolectricTestRunner.class)
public class CoreUiTest {
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void englishAndBack() {
        Context ar = I18n.wrap(app);
        assertEquals(View.LAYOUT_DIRECTION_RTL, ar.getResources().getConfiguration().getLayoutDirection());
        assertEquals("المظهر", I18n.t("المظهر"));

        I18n.setLang(app, "en");
        assertEquals("Appearance", I18n.t("المظهر"));
        assertEquals("Not a key", I18n.t("Not a key"));
        Context en = I18n.wrap(app);
        assertEquals(View.LAYOUT_DIRECTION_LTR, en.getResources().getConfiguration().getLayoutDirection());
        assertEquals("en", en.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // SettingsActivity formats this one when a profile is removed.
        assertEquals("Remove \"Account 2\" from the app?",
                String.format(I18n.EN.get("حذف \"%s\" من التطبيق؟"), I18n.label("حساب 2")));

        LinearLayout root = new LinearLayout(en);
        TextView title = new TextView(en);
        title.setText("المظهر");
        EditText url = new EditText(en);
        url.setHint("رابط M3U");
        TextView brand = new TextView(en);
        brand.setText("صحبتنا");
        root.addView(title);
        root.addView(url);
        root.addView(brand);
        I18n.localize(root);
        Brand.localizeBrandWord(root);
        assertEquals("Appearance", title.getText().toString());
        assertEquals("M3U URL", url.getHint().toString());
        assertEquals("Sohbatna", brand.getText().toString());
        assertEquals("دراما, Action", I18n.list("دراما، Action ,"));

        I18n.setLang(app, "ar");
        I18n.init(app);
        assertEquals("المظهر", I18n.t("المظهر"));
        assertEquals("حساب 2", I18n.label("حساب 2"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, I18n.wrap(app).getResources().getConfiguration().getLayoutDirection());
        // wrap is also where the UI-size setting acts.
        int dpi = app.getResources().getConfiguration().densityDpi;
        UiScale.setUserMult(app, 1.3f);
        assertEquals(Math.round(dpi * 1.3f), I18n.wrap(app).getResources().getConfiguration().densityDpi);
    }

    @Test
    public void accentAndNightMode() {
        AppSettings.setTheme(app, "dark");
        Brand.set(app, "teal");
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        Brand.applyTheme(a);
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.hkAccent, v, true);
        assertEquals(0xFF46D8D1, v.data);
        assertEquals(0xFF46D8D1, ThemeColors.ACCENT);
        assertEquals(ThemeColors.ACCENT, ThemeColors.ACCENT_FG);
        assertEquals(0xFF05201F, ThemeColors.ACCENT_INK);

        Brand.set(app, "amber");
        Brand.applyTheme(Robolectric.buildActivity(AppCompatActivity.class).create().get());
        assertEquals(0xFFFFB224, ThemeColors.ACCENT);
        assertEquals(0xFFFFC75A, ThemeColors.ACCENT_FG);

        AppSettings.setTheme(app, "light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        AppCompatActivity light = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                light.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        Brand.applyTheme(light);
        assertEquals(0xFF0F1B30, ThemeColors.FG);
        AppSettings.setTheme(app, "nonsense");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatActivity dark = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        Brand.applyTheme(dark);
        assertEquals(0xFFF5F7FB, ThemeColors.FG);
    }

    @Test
    public void errorLogNewestFirstAndCapped() {
        ErrorLog.log("Xtream", "timeout");
        ErrorLog.logNow("Crash", "IllegalStateException: boom @Home.java:12");
        assertTrue(ErrorLog.lines().get(0).endsWith("Crash: IllegalStateException: boom @Home.java:12"));
        assertTrue(ErrorLog.lines().get(1).endsWith("Xtream: timeout"));
        for (int i = 0; i < 60; i++) ErrorLog.log("n", "e" + i);
        assertEquals(50, ErrorLog.lines().size());
        assertTrue(ErrorLog.lines().get(0).endsWith("n: e59"));
        ErrorLog.clear();
        assertEquals(0, ErrorLog.lines().size());
    }
}
