/*
 * Manages the accent colour: a name stored in the shared "app_settings" file is normalised to one
 * of six known names and mapped to a fixed RGB triple. That triple is used to hand out colour ints
 * and to overlay an accent style on an activity's theme. Every read goes through normalize, so a
 * missing, null or unknown stored name behaves as amber. applyTheme only affects attributes
 * resolved after it runs on the activity.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/** Accent palette — six named accents stored under "accent" in the app settings; amber is the
 *  default. */
final class Brand {
    private Brand() {}

    static final String DEFAULT = "amber";
    private static final String PREFS = "app_settings", KEY = "accent";
    /**
     * names() returns this list itself; a list from Arrays.asList rejects add and remove.
     */
    private static final List<String> NAMES = Arrays.asList("amber", "teal", "blue", "wine", "green", "gold");

    public static List<String> names() { return NAMES; }
    public static String current(Context c) {
        return normalize(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, DEFAULT));
    }
    public static void set(Context c, String name) {
        // The name is normalised before writing, so an unknown name is stored as amber rather than
        // as given.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, normalize(name)).apply();
    }
    public static String normalize(String s) { return s != null && NAMES.contains(s) ? s : DEFAULT; }

    // -----------------------------------------------------------------------------------------
    // RGB triples (no alpha), indexed [accent, accentDark, onAccent].
    private static final int[] AMBER = {0x00FFB224, 0x00E09400, 0x001A1200};
    private static final int[] TEAL  = {0x0046D8D1, 0x001FA9A3, 0x0005201F};
    private static final int[] BLUE  = {0x004D9FFF, 0x002E6FD1, 0x00051226};
    private static final int[] WINE  = {0x00E2566E, 0x00B23A52, 0x00230A12};
    private static final int[] GREEN = {0x004CD97B, 0x002FAE5C, 0x0005200F};
    private static final int[] GOLD  = {0x00E8B339, 0x00B8860B, 0x00241800};

    /**
     * Returns the shared array itself; unknown names fall through to AMBER once normalised.
     */
    public static int[] rgbTriple(String name) {
        switch (normalize(name)) {
            case "teal": return TEAL; case "blue": return BLUE; case "wine": return WINE;
            case "green": return GREEN; case "gold": return GOLD; default: return AMBER;
        }
    }

    /** Accent RGB, without alpha. */
    public static int accent(Context c) { return rgbTriple(current(c))[0]; }
    /** Dark sibling of [#accent]. */
    public static int accentDark(Context c) { return rgbTriple(current(c))[1]; }
    /** Text/glyph colour on the accent surface. */
    public static int onAccent(Context c) { return rgbTriple(current(c))[2]; }
    // -----------------------------------------------------------------------------------------
    // Fully-opaque (alpha = 0xFF) variants of the three RGB values above.
    public static int accentArgb(Context c) { return accent(c) | 0xFF000000; }
    /**
     * ORing in the alpha byte makes the colour opaque: the amber accentDark 0x00E09400 becomes
     * 0xFFE09400.
     */
    public static int accentDarkArgb(Context c) { return accentDark(c) | 0xFF000000; }
    public static int onAccentArgb(Context c) { return onAccent(c) | 0xFF000000; }

    /** Loads the theme colours, then overlays the accent style on the activity's theme. No overlay
     *  for the default amber accent. */
    public static void applyTheme(Activity a) {
        // Theme colours load first for every accent, because the switch below returns early for
        // the default.
        ThemeColors.load(a);
        int res;
        switch (current(a)) {
            case "teal":  res = R.style.HkAccent_Teal; break;
            case "blue":  res = R.style.HkAccent_Blue; break;
            case "wine":  res = R.style.HkAccent_Wine; break;
            case "green": res = R.style.HkAccent_Green; break;
            case "gold":  res = R.style.HkAccent_Gold; break;
            // Amber, and any unknown name after normalising, returns here without touching the
            // activity's theme.
            default: return;
        }
        // Passing force=true lets the overlay replace values the base theme already defines.
        a.getTheme().applyStyle(res, true);
    }

    /** In English mode, replaces the Arabic brand word with "Sohbatna" in every TextView under
     *  [root]. */
    public static void localizeBrandWord(View root) {
        // Does nothing outside English mode or when root is null.
        if (!I18n.en() || root == null) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            // Only a TextView whose entire text equals the brand word is changed; text that merely
            // contains the word is left alone.
            if ("صحبتنا".contentEquals(tv.getText())) tv.setText("Sohbatna");
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            // Recurses depth-first through every child, so nested layouts are covered; views that
            // are neither a TextView nor a ViewGroup are ignored.
            for (int i = 0; i < g.getChildCount(); i++) localizeBrandWord(g.getChildAt(i));
        }
    }
}
