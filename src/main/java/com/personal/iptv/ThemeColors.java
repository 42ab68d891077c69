/*
 * Keeps the theme palette as mutable static ARGB ints that callers read directly. They start as
 * built-in defaults and are replaced only when load runs with a Context, so anything drawn earlier
 * uses the defaults. Core colours come from colour resources through resolveColor, accents come
 * from Brand, and ACCENT_FG and ACCENT_SOFT are then derived from the freshly loaded ACCENT.
 */
package com.personal.iptv;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Cached theme colour palette (ARGB). The core colours are read from the
 *  colour resources via {@link #load}; the accent colours come from
 *  {@link Brand}. */
final class ThemeColors {

    private ThemeColors() {}

    // c7 tokens (load() overrides these defaults)
    static int FG = 0xFFF5F7FB, FG2 = 0xFFC9D2E3, MUTED = 0xFF8E9DB8;
    static int BG = 0xFF0B1424, BG2 = 0xFF0F1B30, SURFACE = 0xFF132240,
            SURFACE2 = 0xFF1A2C4E, LINE = 0xFF25395E, LIVE = 0xFFFF5A5F,
            DANGER = 0xFFFF5A5F, OK = 0xFF3DD68C;
    /** Brand accent, its darker shade and the colour drawn on top of it
     *  (taken from Brand). */
    static int ACCENT = 0xFFFFB224, ACCENT_DARK = 0xFFE09400, ACCENT_INK = 0xFF1A1200;
    /** Accent for text/icons drawn on dark chrome. Aliased to {@link #ACCENT}
     *  for every brand except amber, which uses its own colour resource. */
    static int ACCENT_FG = 0xFFFFC75A;
    /**
     * The default alpha 0x24 (about 14%) differs from the 0x2E that load applies, so the tint gets
     * slightly stronger once load has run.
     */
    static int ACCENT_SOFT = 0x24FFB224; // translucent accent

    private static int resolveColor(Context ctx, int resId) {
        return ContextCompat.getColor(ctx, resId);
    }

    /** Load the palette from the colour resources and the current brand. */
    public static void load(Context ctx) {
        FG = resolveColor(ctx, AppResources.color.c7_fg); FG2 = resolveColor(ctx, AppResources.color.c7_fg_2); MUTED = resolveColor(ctx, AppResources.color.c7_muted);
        BG = resolveColor(ctx, AppResources.color.c7_bg); BG2 = resolveColor(ctx, AppResources.color.c7_bg_2); SURFACE = resolveColor(ctx, AppResources.color.c7_surface);
        SURFACE2 = resolveColor(ctx, AppResources.color.c7_surface_2); LINE = resolveColor(ctx, AppResources.color.c7_line);
        LIVE = resolveColor(ctx, AppResources.color.c7_live); DANGER = resolveColor(ctx, AppResources.color.c7_danger); OK = resolveColor(ctx, AppResources.color.c7_ok);
        // ACCENT must be assigned before the ACCENT_FG and ACCENT_SOFT lines below, because both
        // read it.
        ACCENT = Brand.accentArgb(ctx);
        ACCENT_DARK = Brand.accentDarkArgb(ctx);
        ACCENT_INK = Brand.onAccentArgb(ctx);
        // Only the amber brand uses a separate text/icon accent colour; every
        // other brand's text/icon accent is the face colour itself.
        ACCENT_FG = "amber".equals(Brand.current(ctx))
                ? resolveColor(ctx, AppResources.color.c7_accent_fg)
                : ACCENT;
        // Keeps the accent's RGB and replaces its alpha: with ACCENT 0xFFFFB224 the result is
        // 0x2EFFB224, alpha 46 of 255.
        ACCENT_SOFT = (ACCENT & 0x00FFFFFF) | 0x2E000000;   // ~18% alpha tint
    }
}
