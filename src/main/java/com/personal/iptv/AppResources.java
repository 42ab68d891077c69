/*
 * Maps each named app resource to the int handle that Android's resource APIs accept, grouped into
 * nested holder classes by resource kind: animations, theme attributes, colors, dimensions,
 * drawables, fonts, view ids, layouts, strings, styles and more. Nothing here loads or caches a
 * resource. Callers pass a field such as layout.activity_player or id.player_view to calls like
 * setContentView, findViewById or getColor, and the platform resolves it against the packaged
 * resource table. The numbers must stay in step with that table, because a handle with no matching
 * entry makes the Resources getters throw Resources.NotFoundException at run time rather than
 * failing at compile time. The holders share no state beyond these static fields and need no call
 * order.
 */
package com.personal.iptv;

/**
 * The outer holder is final and has a private constructor, so it serves only as a namespace. Each
 * field sits in a nested class named after its resource kind, which keeps same-named entries of
 * different kinds apart: id.login is 2131427678 while string.login is 2131886241, and
 * id.categories and string.categories likewise hold different values.
 */
public final class AppResources {
    /**
     * The private constructor stops instantiation. Every nested holder repeats the same pattern,
     * and none of them carries instance state.
     */
    private AppResources() {
    }

    /**
     * Animation handles, passed to calls such as Activity.overridePendingTransition or
     * AnimationUtils.loadAnimation. Like every field in this document they are public static but
     * not final, so they are not constant expressions. They cannot serve as switch case labels,
     * and an assignment anywhere would change the handle seen by every later reader.
     */
    public static final class anim {
        /**
         * Values in a holder rise with declaration order, and declarations follow name order, so
         * hk_enter, hk_exit and hk_stay get the consecutive numbers 2130771993, 2130771994 and
         * 2130771995. Nothing ties that order to what each animation does.
         */
        public static int hk_enter = 2130771993;
        public static int hk_exit = 2130771994;
        public static int hk_stay = 2130771995;

        private anim() {
        }
    }

    /**
     * Theme attribute handles. An attr id names a slot that the active theme fills, so it is
     * resolved through the theme, for example with Theme.resolveAttribute or
     * obtainStyledAttributes. The result therefore depends on which style the Activity runs with,
     * and passing the attr id to getColor is not a way to read it.
     */
    public static final class attr {
        public static int hkAccent = 2130968791;
        public static int hkAccentDark = 2130968792;
        public static int hkOnAccent = 2130968793;

        private attr() {
        }
    }

    /**
     * Boolean resource read with Resources.getBoolean. Its value can vary by resource
     * configuration, so reading it again after a configuration change picks up a
     * configuration-specific value if one exists, while a copy kept in a static field would not.
     */
    public static final class bool {
        public static int c7_light_bars = 2131034114;

        private bool() {
        }
    }

    /**
     * Color handles, read with Context.getColor or ContextCompat.getColor. A handle is an identity
     * only: two entries can hold equal color values under different ids, so comparing ids says
     * nothing about the colors they resolve to.
     */
    public static final class color {
        public static int brand_accent = 2131099681;
        public static int brand_accent_dark = 2131099682;
        public static int brand_bg = 2131099683;
        public static int brand_bg_deep = 2131099684;
        public static int brand_border = 2131099685;
        public static int brand_border_soft = 2131099686;
        public static int brand_card = 2131099687;
        public static int brand_danger = 2131099688;
        public static int brand_fg = 2131099689;
        public static int brand_fg_2 = 2131099690;
        public static int brand_fg_t = 2131099691;
        public static int brand_heart = 2131099692;
        public static int brand_muted = 2131099693;
        public static int brand_on_accent = 2131099694;
        public static int brand_panel = 2131099695;
        public static int brand_scrim = 2131099696;
        public static int brand_star = 2131099697;
        public static int brand_success = 2131099698;
        public static int brand_surface = 2131099699;
        public static int brand_surface_hi = 2131099700;
        /**
         * Each suffixed variant in the c7_ group, such as c7_accent_a33 or c7_bg_2_a80, is a
         * separate entry with its own handle. The suffixes are not offsets, so code must name the
         * exact variant it wants instead of deriving one handle from another.
         */
        public static int c7_accent = 2131099709;
        public static int c7_accent_a00 = 2131099710;
        public static int c7_accent_a0c = 2131099711;
        public static int c7_accent_a12 = 2131099712;
        public static int c7_accent_a1a = 2131099713;
        public static int c7_accent_a26 = 2131099714;
        public static int c7_accent_a33 = 2131099715;
        public static int c7_accent_a80 = 2131099716;
        public static int c7_accent_fg = 2131099717;
        public static int c7_accent_ink = 2131099718;
        public static int c7_accent_soft = 2131099719;
        public static int c7_bg = 2131099720;
        public static int c7_bg_2 = 2131099721;
        public static int c7_bg_2_a00 = 2131099722;
        public static int c7_bg_2_a33 = 2131099723;
        public static int c7_bg_2_a80 = 2131099724;
        public static int c7_bg_2_a99 = 2131099725;
        public static int c7_bg_2_ab3 = 2131099726;
        public static int c7_bg_2_ac2 = 2131099727;
        public static int c7_bg_2_acc = 2131099728;
        public static int c7_bg_2_ae0 = 2131099729;
        public static int c7_bg_2_ae6 = 2131099730;
        public static int c7_bg_2_aec = 2131099731;
        public static int c7_bg_2_af0 = 2131099732;
        public static int c7_bg_a00 = 2131099733;
        public static int c7_bg_a33 = 2131099734;
        public static int c7_bg_a80 = 2131099735;
        public static int c7_bg_a99 = 2131099736;
        public static int c7_bg_ab3 = 2131099737;
        public static int c7_bg_ac2 = 2131099738;
        public static int c7_bg_acc = 2131099739;
        public static int c7_bg_ae0 = 2131099740;
        public static int c7_bg_ae6 = 2131099741;
        public static int c7_bg_aec = 2131099742;
        public static int c7_bg_af0 = 2131099743;
        public static int c7_danger = 2131099744;
        public static int c7_downloader = 2131099745;
        public static int c7_downloader_glow = 2131099746;
        public static int c7_fg = 2131099747;
        public static int c7_fg_2 = 2131099748;
        public static int c7_line = 2131099749;
        public static int c7_line_2 = 2131099750;
        public static int c7_live = 2131099751;
        public static int c7_mark_bg = 2131099752;
        public static int c7_muted = 2131099753;
        public static int c7_ok = 2131099754;
        public static int c7_scrim = 2131099755;
        public static int c7_surface = 2131099756;
        public static int c7_surface_2 = 2131099757;
        public static int c7_surface_2_a00 = 2131099758;
        public static int c7_surface_2_a33 = 2131099759;
        public static int c7_surface_2_a80 = 2131099760;
        public static int c7_surface_2_a99 = 2131099761;
        public static int c7_surface_2_ab3 = 2131099762;
        public static int c7_surface_2_ac2 = 2131099763;
        public static int c7_surface_2_acc = 2131099764;
        public static int c7_surface_2_ae0 = 2131099765;
        public static int c7_surface_2_ae6 = 2131099766;
        public static int c7_surface_2_aec = 2131099767;
        public static int c7_surface_2_af0 = 2131099768;
        public static int c7_warn = 2131099769;
        /**
         * Handles are consecutive within a run but jump between runs: c7_warn is 2131099769 while
         * the next field, s7_accent, is 2131099863, and brand_surface_hi at 2131099700 is followed
         * by c7_accent at 2131099709. Adding an offset to one field to reach another breaks
         * whenever the table changes.
         */
        public static int s7_accent = 2131099863;
        public static int s7_accent_ink = 2131099864;
        /**
         * Each of the nineteen s7_dark_ names has an s7_light_ twin with the same tail, such as
         * s7_dark_bg and s7_light_bg. s7_accent and s7_accent_ink have no such pair. Code that
         * switches palette by name must treat those two as shared and keep every dark entry
         * matched with its light twin.
         */
        public static int s7_dark_accent_fg = 2131099865;
        public static int s7_dark_accent_soft = 2131099866;
        public static int s7_dark_bg = 2131099867;
        public static int s7_dark_bg_2 = 2131099868;
        public static int s7_dark_danger = 2131099869;
        public static int s7_dark_downloader = 2131099870;
        public static int s7_dark_downloader_glow = 2131099871;
        public static int s7_dark_fg = 2131099872;
        public static int s7_dark_fg_2 = 2131099873;
        public static int s7_dark_line = 2131099874;
        public static int s7_dark_line_2 = 2131099875;
        public static int s7_dark_live = 2131099876;
        public static int s7_dark_mark_bg = 2131099877;
        public static int s7_dark_muted = 2131099878;
        public static int s7_dark_ok = 2131099879;
        public static int s7_dark_scrim = 2131099880;
        public static int s7_dark_surface = 2131099881;
        public static int s7_dark_surface_2 = 2131099882;
        public static int s7_dark_warn = 2131099883;
        public static int s7_light_accent_fg = 2131099884;
        public static int s7_light_accent_soft = 2131099885;
        public static int s7_light_bg = 2131099886;
        public static int s7_light_bg_2 = 2131099887;
        public static int s7_light_danger = 2131099888;
        public static int s7_light_downloader = 2131099889;
        public static int s7_light_downloader_glow = 2131099890;
        public static int s7_light_fg = 2131099891;
        public static int s7_light_fg_2 = 2131099892;
        public static int s7_light_line = 2131099893;
        public static int s7_light_line_2 = 2131099894;
        public static int s7_light_live = 2131099895;
        public static int s7_light_mark_bg = 2131099896;
        public static int s7_light_muted = 2131099897;
        public static int s7_light_ok = 2131099898;
        public static int s7_light_scrim = 2131099899;
        public static int s7_light_surface = 2131099900;
        public static int s7_light_surface_2 = 2131099901;
        public static int s7_light_warn = 2131099902;

        private color() {
        }
    }

    /**
     * Dimension handles. Resources.getDimension returns a float in pixels after applying display
     * density, getDimensionPixelSize rounds it to an int and keeps a non-zero size at least one
     * pixel, and getDimensionPixelOffset truncates. The getter chosen therefore decides how
     * fractional pixels are handled.
     */
    public static final class dimen {
        /**
         * dialog_width_major is a dimension, while dialog_width_minor sits in the fraction holder.
         * The two must be read with different getters even though their names pair up.
         */
        public static int dialog_width_major = 2131165308;
        public static int motion_focus_depth = 2131165363;
        public static int radius_button = 2131165395;
        public static int radius_card = 2131165396;
        public static int radius_chip = 2131165397;
        public static int radius_dialog = 2131165398;
        public static int radius_tab = 2131165399;
        public static int s7_bar = 2131165400;
        public static int s7_control = 2131165401;
        /**
         * The s7_fs_ names sort as text (2xl, 3xl, 4xl, 5xl, lg, md, sm, xl, xs), so their handles
         * run from 2131165402 to 2131165410 in that order, not in any order of size.
         */
        public static int s7_fs_2xl = 2131165402;
        public static int s7_fs_3xl = 2131165403;
        public static int s7_fs_4xl = 2131165404;
        public static int s7_fs_5xl = 2131165405;
        public static int s7_fs_lg = 2131165406;
        public static int s7_fs_md = 2131165407;
        public static int s7_fs_sm = 2131165408;
        public static int s7_fs_xl = 2131165409;
        public static int s7_fs_xs = 2131165410;
        public static int s7_notch = 2131165411;
        public static int s7_radius_band = 2131165412;
        public static int s7_radius_frame = 2131165413;
        public static int s7_radius_phone = 2131165414;
        public static int s7_radius_sheet = 2131165415;
        public static int s7_radius_slate = 2131165416;
        public static int s7_rail = 2131165417;
        public static int s7_space_1 = 2131165418;
        public static int s7_space_2 = 2131165419;
        public static int s7_space_3 = 2131165420;
        public static int s7_space_4 = 2131165421;
        public static int s7_space_5 = 2131165422;
        public static int s7_space_6 = 2131165423;
        public static int s7_space_7 = 2131165424;
        public static int s7_space_8 = 2131165425;
        public static int s7_space_9 = 2131165426;
        public static int s7_tap = 2131165427;
        /**
         * The space_ entries also sort as text: space_10 (2131165429) and space_12 (2131165430)
         * come before space_2 (2131165431). A larger handle does not mean a larger size, so code
         * needing an ordered spacing scale must list the fields explicitly.
         */
        public static int space_1 = 2131165428;
        public static int space_10 = 2131165429;
        public static int space_12 = 2131165430;
        public static int space_2 = 2131165431;
        public static int space_3 = 2131165432;
        public static int space_4 = 2131165433;
        public static int space_5 = 2131165434;
        public static int space_6 = 2131165435;
        public static int space_8 = 2131165436;
        public static int text_body = 2131165437;
        public static int text_display = 2131165438;
        public static int text_h1 = 2131165439;
        public static int text_h2 = 2131165440;
        public static int text_h3 = 2131165441;
        public static int text_small = 2131165442;
        public static int text_tiny = 2131165443;

        private dimen() {
        }
    }

    /**
     * Drawable handles, loaded with Context.getDrawable or applied through setImageResource and
     * setBackgroundResource. A drawable obtained from resources can share its constant state with
     * other instances of the same resource. Changing a loaded drawable's tint or alpha without
     * calling mutate() first can therefore alter every view showing it.
     */
    public static final class drawable {
        public static int backdrop_fade = 2131230799;
        public static int bg_root = 2131230800;
        public static int c6_dialog_bg = 2131230809;
        public static int c6_filter_chip_bg = 2131230810;
        public static int c6_poster_scrim = 2131230811;
        public static int c6_skeleton = 2131230812;
        public static int h6_rail_item_bg = 2131230971;
        public static int h7_bottom_item_bg = 2131230972;
        public static int h7_top_bar_bg = 2131230973;
        public static int h7_top_tab_bg = 2131230974;
        public static int ic_aspect = 2131230975;
        public static int ic_audio = 2131230976;
        public static int ic_back10 = 2131230979;
        public static int ic_bell = 2131230980;
        public static int ic_bug = 2131230981;
        public static int ic_card = 2131230988;
        public static int ic_chev = 2131230990;
        public static int ic_clock = 2131230991;
        public static int ic_close = 2131230992;
        public static int ic_doc = 2131230995;
        public static int ic_download = 2131230996;
        public static int ic_episodes = 2131230997;
        public static int ic_external = 2131230998;
        public static int ic_filter = 2131230999;
        public static int ic_fullscreen = 2131231000;
        public static int ic_fwd10 = 2131231001;
        public static int ic_gauge = 2131231002;
        public static int ic_guide = 2131231035;
        public static int ic_hash = 2131231036;
        public static int ic_history = 2131231037;
        public static int ic_home = 2131231038;
        public static int ic_info = 2131231039;
        public static int ic_keyboard = 2131231040;
        public static int ic_kids = 2131231041;
        public static int ic_lang = 2131231042;
        public static int ic_later = 2131231043;
        /**
         * ic_launcher_foreground is a drawable, while ic_launcher and ic_launcher_round sit in the
         * mipmap holder. The three are looked up under different kinds even though their names
         * match.
         */
        public static int ic_launcher_foreground = 2131231044;
        public static int ic_live = 2131231045;
        public static int ic_lock = 2131231046;
        public static int ic_logout = 2131231047;
        public static int ic_monitor = 2131231054;
        public static int ic_moon = 2131231055;
        public static int ic_motion = 2131231056;
        public static int ic_movie = 2131231057;
        public static int ic_multi = 2131231189;
        public static int ic_mute = 2131231190;
        public static int ic_next = 2131231191;
        public static int ic_palette = 2131231192;
        public static int ic_pause = 2131231193;
        public static int ic_phone = 2131231194;
        public static int ic_pin = 2131231195;
        public static int ic_play = 2131231196;
        public static int ic_plus = 2131231197;
        public static int ic_prev = 2131231198;
        public static int ic_refresh = 2131231199;
        public static int ic_resume = 2131231200;
        public static int ic_search = 2131231201;
        public static int ic_series = 2131231202;
        public static int ic_settings = 2131231203;
        public static int ic_skip = 2131231204;
        public static int ic_sort = 2131231205;
        public static int ic_star = 2131231206;
        public static int ic_subtitles = 2131231207;
        public static int ic_timer = 2131231208;
        public static int ic_totop = 2131231209;
        public static int ic_trash = 2131231210;
        public static int ic_trophy = 2131231211;
        public static int ic_tv = 2131231212;
        public static int ic_user = 2131231214;
        public static int ic_volume = 2131231223;
        public static int ic_volume_low = 2131231224;
        public static int input_bg = 2131231225;
        public static int kids_badge_bg = 2131231226;
        public static int launcher_bar = 2131231227;
        public static int loader_ring = 2131231228;
        public static int multiscreen_slot_border = 2131231259;
        public static int nav_button = 2131231260;
        public static int p6_chip_bg = 2131231274;
        public static int p6_chip_icon_bg = 2131231275;
        public static int p6_control_bar_bg = 2131231276;
        public static int p6_gesture_indicator_bg = 2131231277;
        public static int p6_info_panel_bg = 2131231278;
        public static int p6_logo_reflection_fade = 2131231279;
        public static int p6_logo_shadow = 2131231280;
        public static int p6_play_button_bg = 2131231281;
        public static int p7_bottom_scrim = 2131231282;
        public static int p7_top_scrim = 2131231283;
        public static int panel_bg = 2131231284;
        public static int player_overlay_bg = 2131231285;
        public static int primary_button = 2131231286;
        public static int s6_bg_login_glow = 2131231328;
        public static int s6_chip_bg = 2131231329;
        public static int s6_dialog_bg = 2131231330;
        public static int s6_episode_thumb_fade = 2131231331;
        public static int s6_heart_pop = 2131231332;
        public static int s6_sheen = 2131231333;
        public static int s6_slot_plus_bg = 2131231334;
        public static int s9_swatch_ring = 2131231335;
        public static int search_bg = 2131231336;
        public static int secondary_button = 2131231337;
        public static int tv_banner = 2131231341;
        public static int tv_banner_img = 2131231342;

        private drawable() {
        }
    }

    /**
     * Font handles, loaded with Resources.getFont on API 26 and above or with AndroidX
     * ResourcesCompat.getFont on older levels. Each weight listed has its own handle, so choosing
     * a weight by handle means choosing another field.
     */
    public static final class font {
        public static int cairo = 2131296256;
        public static int cairo_bold = 2131296257;
        public static int cairo_light = 2131296258;
        public static int cairo_regular = 2131296259;
        public static int changa = 2131296260;
        public static int changa_bold = 2131296261;
        public static int changa_extrabold = 2131296262;

        private font() {
        }
    }

    /**
     * Fraction handle, read with Resources.getFraction(id, base, pbase). A plain fraction is
     * multiplied by base and a parent-relative fraction by pbase. Passing the window width as
     * both, for example, yields a width in pixels either way.
     */
    public static final class fraction {
        public static int dialog_width_minor = 2131361792;

        private fraction() {
        }
    }

    /**
     * View id handles for findViewById and layout XML. findViewById searches only the hierarchy
     * under the view or window it is called on and returns null when the id is absent. An id
     * listed here is therefore no promise that the current layout contains that view.
     */
    public static final class id {
        public static int about = 2131427334;
        public static int account_label = 2131427368;
        /**
         * Several ids come in named sets, such as the adhan_, buffer_, fx_, lang_, rating_, saver_
         * and ui_ groups. The trailing word is only part of the name and the handle carries no
         * setting value, so code that turns a checked id into a setting needs an explicit mapping
         * for each id.
         */
        public static int adhan_beep = 2131427397;
        public static int adhan_off = 2131427398;
        public static int adhan_voice = 2131427399;
        public static int appearance_swatches = 2131427405;
        public static int back = 2131427409;
        public static int backdrop = 2131427410;
        public static int brand_text = 2131427417;
        public static int buffer_balanced = 2131427418;
        public static int buffer_fast = 2131427419;
        public static int buffer_stable = 2131427420;
        public static int cast = 2131427429;
        public static int cast_button = 2131427430;
        public static int cast_dlna_live = 2131427440;
        public static int cast_dlna_vod = 2131427441;
        public static int categories = 2131427447;
        public static int category_pane = 2131427448;
        public static int channel_logo = 2131427451;
        public static int channel_logo_reflection = 2131427452;
        public static int channel_logo_shadow = 2131427453;
        public static int channel_number = 2131427454;
        public static int channel_title = 2131427455;
        public static int check_update = 2131427456;
        public static int clear_cache = 2131427460;
        public static int clear_progress = 2131427461;
        public static int clear_slot = 2131427462;
        public static int close_multiscreen = 2131427463;
        public static int content = 2131427467;
        public static int content_pane = 2131427469;
        public static int content_title = 2131427470;
        public static int details_loader = 2131427477;
        public static int director = 2131427479;
        public static int empty = 2131427483;
        public static int ep_continue = 2131427488;
        public static int ep_duration = 2131427489;
        public static int ep_number = 2131427490;
        public static int ep_progress = 2131427491;
        public static int ep_thumb = 2131427492;
        public static int ep_title = 2131427493;
        public static int epg_panel = 2131427494;
        public static int episodes = 2131427495;
        public static int error = 2131427496;
        public static int error_log = 2131427497;
        public static int external = 2131427551;
        public static int external_player = 2131427552;
        public static int fav_order = 2131427553;
        public static int favorite = 2131427554;
        public static int filter_catchup = 2131427556;
        public static int filter_favorites = 2131427557;
        public static int filter_language = 2131427558;
        public static int filter_rating = 2131427559;
        public static int filter_rating_block = 2131427560;
        public static int filter_sort = 2131427561;
        public static int filter_year = 2131427562;
        public static int filter_year_block = 2131427563;
        public static int fx_auto = 2131427569;
        public static int fx_full = 2131427570;
        public static int fx_lite = 2131427571;
        public static int fx_off = 2131427572;
        public static int g_channels = 2131427573;
        public static int g_date = 2131427574;
        public static int g_empty = 2131427575;
        public static int g_grid = 2131427576;
        public static int g_hscroll = 2131427577;
        public static int g_loading = 2131427578;
        public static int g_next = 2131427579;
        public static int g_none = 2131427580;
        public static int g_none_link = 2131427581;
        public static int g_none_text = 2131427582;
        public static int g_none_title = 2131427583;
        public static int g_now = 2131427584;
        public static int g_now_line = 2131427585;
        public static int g_prev = 2131427586;
        public static int g_rows = 2131427587;
        public static int g_ruler = 2131427588;
        public static int g_ruler_scroll = 2131427589;
        public static int g_vscroll = 2131427590;
        public static int genre = 2131427591;
        public static int gesture_indicator = 2131427592;
        public static int guide_pane = 2131427595;
        public static int hero = 2131427596;
        /**
         * hk_card_tag, hk_item_key_tag and hk_label_tag are ordinary id handles. Any id here can
         * serve as the key for View.setTag(int, Object) and getTag(int), which require a key that
         * is an application resource id.
         */
        public static int hk_card_tag = 2131427598;
        public static int hk_item_key_tag = 2131427599;
        public static int hk_label_tag = 2131427600;
        public static int home_scroll = 2131427603;
        public static int home_shelves = 2131427604;
        public static int info_overlay = 2131427612;
        public static int kids_badge = 2131427616;
        /**
         * The kids_limit_ ids sort as text: kids_limit_0 (2131427617), then _120, _180, _30, _60,
         * and _90 (2131427622). So _30 has a larger handle than _180, and the handle order does
         * not match the numeric order of the names.
         */
        public static int kids_limit_0 = 2131427617;
        public static int kids_limit_120 = 2131427618;
        public static int kids_limit_180 = 2131427619;
        public static int kids_limit_30 = 2131427620;
        public static int kids_limit_60 = 2131427621;
        public static int kids_limit_90 = 2131427622;
        public static int kids_limit_title = 2131427623;
        public static int lang_all = 2131427624;
        public static int lang_ar = 2131427625;
        public static int lang_arabic = 2131427626;
        public static int lang_en = 2131427627;
        public static int lang_foreign = 2131427628;
        public static int lang_title = 2131427629;
        public static int last_channel = 2131427630;
        public static int later = 2131427631;
        public static int launcher_account = 2131427632;
        public static int launcher_backdrop = 2131427633;
        public static int launcher_bottom = 2131427634;
        public static int launcher_clock = 2131427635;
        public static int launcher_continue = 2131427636;
        public static int launcher_continue_bar = 2131427637;
        public static int launcher_continue_play = 2131427638;
        public static int launcher_continue_play2 = 2131427639;
        public static int launcher_continue_progress = 2131427640;
        public static int launcher_continue_progress2 = 2131427641;
        public static int launcher_continue_thumb = 2131427642;
        public static int launcher_continue_thumb2 = 2131427643;
        public static int launcher_continue_title = 2131427644;
        public static int launcher_continue_title2 = 2131427645;
        public static int launcher_dots = 2131427646;
        public static int launcher_greeting = 2131427647;
        public static int launcher_greeting_line = 2131427648;
        public static int launcher_head = 2131427649;
        public static int launcher_headline = 2131427650;
        public static int launcher_headline_bar = 2131427651;
        public static int launcher_headline_sub = 2131427652;
        public static int launcher_hints = 2131427653;
        public static int launcher_ring = 2131427654;
        public static int launcher_root = 2131427655;
        public static int launcher_search = 2131427656;
        public static int launcher_settings = 2131427657;
        public static int launcher_stage = 2131427658;
        public static int launcher_tabs = 2131427659;
        public static int launcher_tabs_scroll = 2131427660;
        public static int launcher_top_bar = 2131427661;
        public static int layout_prefs = 2131427662;
        public static int licence = 2131427663;
        public static int live_cast_button = 2131427669;
        public static int live_external = 2131427670;
        public static int live_options = 2131427674;
        public static int live_play_pause = 2131427675;
        public static int live_tracks = 2131427676;
        public static int login = 2131427678;
        public static int login_card = 2131427679;
        public static int login_note = 2131427680;
        public static int logo_depth_wrap = 2131427681;
        public static int logo_reflection_fade = 2131427682;
        public static int logout = 2131427683;
        public static int m3u_epg = 2131427684;
        public static int m3u_file_name = 2131427685;
        public static int m3u_pick = 2131427686;
        public static int m3u_url = 2131427687;
        public static int mac_address = 2131427688;
        public static int mac_portal = 2131427689;
        public static int manage_profiles = 2131427690;
        public static int matches_list = 2131427691;
        public static int matches_pane = 2131427692;
        public static int matches_scroll = 2131427693;
        public static int matches_seg = 2131427694;
        public static int merge_off = 2131427697;
        public static int merge_on = 2131427698;
        public static int meta = 2131427700;
        public static int meta_chips = 2131427701;
        public static int meta_source = 2131427702;
        public static int multiscreen = 2131427766;
        public static int multiscreen_actions = 2131427767;
        public static int multiscreen_grid = 2131427768;
        public static int nav_continue = 2131427769;
        public static int nav_favorites = 2131427770;
        public static int nav_guide = 2131427771;
        public static int nav_home = 2131427772;
        public static int nav_live = 2131427773;
        public static int nav_matches = 2131427774;
        public static int nav_movies = 2131427775;
        public static int nav_series = 2131427776;
        public static int next_channel = 2131427778;
        public static int next_episode = 2131427779;
        public static int oss = 2131427788;
        public static int p7_bottom = 2131427789;
        public static int p7_center = 2131427790;
        public static int p7_time = 2131427791;
        public static int pane_m3u = 2131427792;
        public static int pane_mac = 2131427793;
        public static int pane_xtream = 2131427794;
        public static int password = 2131427796;
        public static int phone_remote = 2131427797;
        public static int pick_channel = 2131427798;
        public static int pick_list = 2131427799;
        public static int pick_search = 2131427800;
        public static int pick_status = 2131427801;
        public static int play = 2131427802;
        public static int play_catchup = 2131427803;
        public static int player_actions = 2131427804;
        public static int player_view = 2131427805;
        public static int plot = 2131427806;
        public static int poster = 2131427808;
        public static int prayer_city = 2131427809;
        public static int previous_channel = 2131427810;
        public static int profile = 2131427811;
        public static int profile_name = 2131427812;
        public static int program_progress = 2131427813;
        public static int program_time = 2131427814;
        public static int program_title = 2131427815;
        public static int progress = 2131427816;
        public static int rail_actions = 2131427821;
        public static int rail_nav = 2131427822;
        public static int rating_3 = 2131427823;
        public static int rating_4 = 2131427824;
        public static int rating_any = 2131427825;
        public static int resume_hint = 2131427827;
        /**
         * The saver_ ids follow the same text order: saver_0 is 2131427830, then saver_10,
         * saver_2, saver_30, and saver_5 at 2131427834. Any lookup by value must go through an
         * explicit mapping, not through handle order.
         */
        public static int saver_0 = 2131427830;
        public static int saver_10 = 2131427831;
        public static int saver_2 = 2131427832;
        public static int saver_30 = 2131427833;
        public static int saver_5 = 2131427834;
        public static int search = 2131427839;
        public static int search_episodes = 2131427845;
        public static int season_chips = 2131427851;
        public static int season_scroll = 2131427852;
        public static int seek_flash = 2131427855;
        public static int series_title = 2131427857;
        public static int server = 2131427858;
        public static int setting_adhan = 2131427859;
        public static int setting_afr = 2131427860;
        public static int setting_buffer = 2131427861;
        public static int setting_fx = 2131427862;
        public static int setting_gestures = 2131427863;
        public static int setting_haptics = 2131427864;
        public static int setting_kids_limit = 2131427865;
        public static int setting_lang = 2131427866;
        public static int setting_merge = 2131427867;
        public static int setting_pip = 2131427868;
        public static int setting_prayer_on = 2131427869;
        public static int setting_prayer_pause = 2131427870;
        public static int setting_ratings = 2131427871;
        public static int setting_resume = 2131427872;
        public static int setting_retry = 2131427873;
        public static int setting_saver = 2131427874;
        public static int setting_senior = 2131427875;
        public static int setting_start = 2131427876;
        public static int setting_ui = 2131427877;
        public static int settings = 2131427878;
        public static int show_guide = 2131427883;
        public static int similar = 2131427884;
        public static int similar_title = 2131427885;
        public static int skip_intro = 2131427886;
        public static int slot_audio = 2131427887;
        public static int slot_border = 2131427888;
        public static int slot_hint = 2131427889;
        public static int slot_label = 2131427890;
        public static int slot_placeholder = 2131427891;
        public static int slot_player = 2131427892;
        public static int sort = 2131427893;
        public static int sort_default = 2131427894;
        public static int sort_name_asc = 2131427895;
        public static int sort_name_desc = 2131427896;
        public static int sort_newest = 2131427897;
        public static int sort_rating = 2131427898;
        public static int splash_bar = 2131427902;
        public static int splash_logo = 2131427903;
        public static int splash_sheen = 2131427904;
        public static int start_home = 2131427910;
        public static int start_launcher = 2131427911;
        public static int start_live = 2131427912;
        public static int start_movies = 2131427913;
        public static int start_series = 2131427914;
        public static int stream_info_panel = 2131427919;
        public static int sync_now = 2131427924;
        public static int tab_m3u = 2131427927;
        public static int tab_mac = 2131427928;
        public static int tab_xtream = 2131427929;
        public static int title = 2131427951;
        public static int tizen_back = 2131427955;
        public static int tizen_find_button = 2131427956;
        public static int tizen_install_button = 2131427957;
        public static int tizen_install_row = 2131427958;
        public static int tizen_ip = 2131427959;
        public static int tizen_phone_ip = 2131427960;
        public static int tizen_progress = 2131427961;
        public static int tizen_share_button = 2131427962;
        public static int tizen_status = 2131427963;
        public static int toggle_fullscreen = 2131427964;
        public static int toggle_layout = 2131427965;
        public static int top_bar = 2131427971;
        public static int tracks = 2131427972;
        public static int trailer = 2131427973;
        public static int type_tabs = 2131427974;
        public static int ui_l = 2131427975;
        public static int ui_n = 2131427976;
        public static int ui_s = 2131427977;
        public static int ui_xl = 2131427978;
        public static int up_next = 2131427982;
        public static int up_next_cancel = 2131427983;
        public static int up_next_count = 2131427984;
        public static int up_next_go = 2131427985;
        public static int up_next_title = 2131427986;
        public static int username = 2131427988;
        public static int vod_actions = 2131427995;
        public static int vod_options = 2131427996;
        public static int vod_play_pause = 2131427997;
        public static int watch_history = 2131427999;
        public static int webos_back = 2131428000;
        public static int webos_find_button = 2131428001;
        public static int webos_install_button = 2131428002;
        public static int webos_install_row = 2131428003;
        public static int webos_ip = 2131428004;
        /**
         * Only this block of install-screen ids has a passphrase entry. The parallel block above,
         * with the same back, find_button, install_button, ip, phone_ip, progress, share_button
         * and status tails, has no counterpart, so code shared by the two screens cannot count on
         * that field in both.
         */
        public static int webos_passphrase = 2131428005;
        public static int webos_phone_ip = 2131428006;
        public static int webos_progress = 2131428007;
        public static int webos_share_button = 2131428008;
        public static int webos_status = 2131428009;

        private id() {
        }
    }

    /**
     * Integer handles read with Resources.getInteger. The value can vary by resource
     * configuration, and reading it once into a static field fixes it for the life of the process
     * even if the configuration changes later.
     */
    public static final class integer {
        public static int motion_detail_ms = 2131492872;
        public static int motion_fade_ms = 2131492873;
        public static int motion_focus_ms = 2131492874;
        public static int motion_hero_ms = 2131492875;
        public static int motion_page_ms = 2131492876;
        public static int s7_motion_base_ms = 2131492882;
        public static int s7_motion_fast_ms = 2131492883;
        public static int s7_motion_hero_ms = 2131492884;
        public static int s7_motion_slow_ms = 2131492885;

        private integer() {
        }
    }

    /**
     * Layout handles passed to setContentView or LayoutInflater.inflate. Inflating with a parent
     * and attachToRoot set to false applies that parent's LayoutParams without adding the view.
     * This matters for layouts that a caller adds to a container itself afterwards.
     */
    public static final class layout {
        public static int activity_details = 2131623964;
        public static int activity_home = 2131623965;
        public static int activity_launcher = 2131623966;
        public static int activity_login = 2131623967;
        public static int activity_multiscreen = 2131623968;
        public static int activity_player = 2131623969;
        public static int activity_series = 2131623970;
        public static int activity_settings = 2131623971;
        public static int activity_splash = 2131623972;
        public static int activity_tizen_install = 2131623973;
        public static int activity_webos_install = 2131623974;
        public static int dialog_filter = 2131623982;
        public static int dialog_multiscreen_pick = 2131623983;
        public static int item_episode = 2131623996;
        public static int p7_player_controls = 2131624027;
        public static int view_guide = 2131624032;
        public static int view_multiscreen_slot = 2131624033;
        public static int view_season_chip = 2131624034;

        private layout() {
        }
    }

    /**
     * Mipmap handles, loaded like drawables with getDrawable. Mipmap resources are kept at every
     * density in the package, so a launcher may pick a higher-density variant than the device's
     * own.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    /**
     * Raw handles, opened with Resources.openRawResource, which returns an InputStream over the
     * file bytes as stored. The caller owns the stream and must close it, and any parsing of the
     * content is left to the reader.
     */
    public static final class raw {
        public static int adhan = 2131820544;
        /**
         * adhan is 2131820544 and prayer_cities is 2131820546; the value between them belongs to
         * no field here. This is another case where handles cannot be reached by counting from a
         * neighbour.
         */
        public static int prayer_cities = 2131820546;

        private raw() {
        }
    }

    /**
     * String handles read with getString or getText. getString(id, args) formats with
     * String.format rules, so a stored string containing placeholders needs matching arguments, or
     * the formatter throws an IllegalFormatException such as MissingFormatArgumentException.
     */
    public static final class string {
        public static int action_account = 2131886107;
        public static int action_play = 2131886108;
        public static int action_search = 2131886109;
        public static int action_settings = 2131886110;
        public static int app_name = 2131886112;
        public static int brand_word = 2131886113;
        public static int categories = 2131886166;
        public static int channels = 2131886167;
        public static int loading = 2131886240;
        public static int login = 2131886241;
        public static int logout = 2131886242;
        public static int match_dialog_close = 2131886243;
        public static int matches_now = 2131886244;
        public static int my_teams = 2131886280;
        public static int new_episodes = 2131886281;
        public static int password = 2131886282;
        public static int server_url = 2131886284;
        public static int username = 2131886286;

        private string() {
        }
    }

    /**
     * Style handles. A theme style takes effect through setTheme, which must run before the
     * Activity inflates its views, or through a ContextThemeWrapper for a single inflater. Widget
     * styles here can also be passed as the defStyleRes argument of obtainStyledAttributes.
     */
    public static final class style {
        public static int BottomNavButton = 2131951777;
        public static int CairoButton = 2131951778;
        public static int CairoText = 2131951779;
        public static int Dialog6Screens = 2131951784;
        public static int FilterDialog = 2131951817;
        public static int FilterDialogButton = 2131951818;
        public static int HeaderIcon = 2131951819;
        /**
         * The HkAccent_ styles are five separate handles, numbered 2131951820 to 2131951824 in
         * name order. A caller picking one at run time must map its choice to a field explicitly,
         * since that order has no meaning beyond spelling.
         */
        public static int HkAccent_Blue = 2131951820;
        public static int HkAccent_Gold = 2131951821;
        public static int HkAccent_Green = 2131951822;
        public static int HkAccent_Teal = 2131951823;
        public static int HkAccent_Wine = 2131951824;
        public static int HkScreenMotion = 2131951825;
        public static int Loader = 2131951826;
        public static int LoginInput = 2131951827;
        public static int NavButton = 2131951828;
        public static int P6Chip = 2131951829;
        public static int P6ChipIcon = 2131951830;
        public static int P6ControlBar = 2131951831;
        public static int P6GestureIndicator = 2131951832;
        public static int P6InfoPanel = 2131951833;
        public static int P6PlayButton = 2131951834;
        public static int PlayerAction = 2131951845;
        public static int PlayerIcon = 2131951846;
        public static int RailIconButton = 2131951847;
        public static int RailNavButton = 2131951848;
        public static int SettingsHint = 2131951866;
        public static int SettingsRadio = 2131951867;
        public static int SettingsSwitch = 2131951868;
        public static int SettingsTitle = 2131951869;
        public static int Theme_PersonalIPTV = 2131951972;
        /**
         * Moving an Activity from one theme handle to another through setTheme affects only views
         * inflated afterwards. Views that already exist keep the attribute values resolved under
         * the earlier theme.
         */
        public static int Theme_PersonalIPTV_Splash = 2131951973;
        public static int TopIconButton = 2131951985;
        public static int TopNavButton = 2131951986;

        private style() {
        }
    }

    /**
     * XML handles, opened with Resources.getXml, which returns an XmlResourceParser over the
     * packaged XML file. The caller must close the parser when finished reading.
     */
    public static final class xml {
        public static int network_security_config = 2132082688;
        public static int searchable = 2132082689;
        public static int update_paths = 2132082690;

        private xml() {
        }
    }
}
