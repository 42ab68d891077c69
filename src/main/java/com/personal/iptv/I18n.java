/*
 * The UI language. Arabic is the source language: every text in the code is its own key, and t
 * gives the English text from EN when English is chosen, otherwise the key. EN is merged from the
 * I18n* tables once by init. The choice is stored as "lang" in "app_settings"; wrap gives each
 * activity a context with the chosen locale, layout direction and UI size.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class I18n {
    private I18n() {}

    /** Arabic → English. */
    static final Map<String, String> EN = new HashMap<>();
    private static volatile Boolean en;

    /** Reads the stored language and merges the tables. */
    public static void init(Context ctx) {
        en = "en".equals(lang(ctx));
        synchronized (EN) {
            if (!EN.isEmpty()) return;
            // Later tables win a shared key: Settings over Portal ("المظهر"), Screens over
            // M3u ("رابط M3U"), Webos over Tizen.
            EN.putAll(I18nPortal.EN);
            I18nCast.into(EN);
            I18nLauncher.into(EN);
            I18nM3u.into(EN);
            I18nPlayer.into(EN);
            I18nPrayer.into(EN);
            I18nRemote.into(EN);
            I18nScreens.into(EN);
            I18nSettings.into(EN);
            I18nShelves.into(EN);
            I18nTizen.into(EN);
            I18nTv.into(EN);
            I18nWebos.into(EN);
            // Formatted by SettingsActivity with the profile name.
            EN.put("حذف \"%s\" من التطبيق؟", "Remove \"%s\" from the app?");
        }
    }

    private static String lang(Context ctx) {
        return ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("lang", "ar");
    }

    public static boolean en() {
        Boolean e = en;
        return e != null && e;
    }

    public static String t(String ar) {
        if (ar == null || !en()) return ar;
        String e = EN.get(ar);
        return e != null ? e : ar;
    }

    /** Stores the language and switches at once. */
    public static void setLang(Context ctx, String lang) {
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("lang", lang).apply();
        en = "en".equals(lang);
    }

    /** A context with the chosen locale and layout direction, and the UI size applied. */
    public static Context wrap(Context base) {
        Locale locale = new Locale("en".equals(lang(base)) ? "en" : "ar");
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(locale);
        cfg.setLayoutDirection(locale);
        UiScale.apply(base, cfg);
        return base.createConfigurationContext(cfg);
    }

    /** Starts the app again from its launcher entry, so every screen is rebuilt. */
    public static void restart(Activity a) {
        Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        if (i == null) { a.recreate(); return; }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(i);
        a.finish();
    }

    public static void localize(Activity a) {
        localize(a.findViewById(android.R.id.content));
    }

    public static void localize(Dialog d) {
        if (d.getWindow() != null) localize(d.getWindow().getDecorView());
    }

    /** In English, translates the texts and hints of a view tree. */
    public static void localize(View v) {
        if (v == null || !en()) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence s = tv.getText();
            if (s != null && s.length() > 0) {
                String e = EN.get(s.toString());
                if (e != null) tv.setText(e);
            }
            CharSequence h = tv.getHint();
            if (h != null && (tv instanceof EditText || h.length() > 0)) {
                String e = EN.get(h.toString());
                if (e != null) tv.setHint(e);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) localize(g.getChildAt(i));
        }
    }

    /** In English (left to right), flips the direction arrows with the given ids. */
    public static void mirror(Activity a, int... ids) {
        if (!en()) return;
        for (int id : ids) {
            View v = a.findViewById(id);
            if (v != null) v.setScaleX(-1f);
        }
    }

    /** A comma list (genre, cast) joined in the UI language. */
    public static String list(String s) {
        if (s == null) return "";
        List<String> out = new ArrayList<>();
        for (String p : s.split("[,،]")) if (!p.trim().isEmpty()) out.add(p.trim());
        return String.join(en() ? ", " : "، ", out);
    }

    /** English form of the profile names SessionStore gives by default. */
    public static String label(String label) {
        if (label == null || !en()) return label;
        if ("الحساب الرئيسي".equals(label)) return "Main account";
        if (label.startsWith("حساب ") && label.substring(5).matches("\\d+")) return "Account " + label.substring(5);
        return label;
    }

    public static String play() {
        return en() ? "Play" : "تشغيل";
    }
}
