/*
 * Main browsing screen. onCreate checks the stored session, wires every view, and then opens a
 * section through switchSection, the one place that decides which pane is visible and which
 * asynchronous load starts. Categories and media come either from XtreamClient or from
 * AccountSource, chosen once by the active profile type. Every callback compares currentSection
 * with the section it was started for and drops results that arrive late. Parental, adult and Kids
 * filters run at both the category and the item stage. Key and touch dispatch handle the
 * screensaver, channel-number entry and D-pad moves back to the section tabs, while onResume and
 * onPause register and release the sync, licence, reminder and phone-remote hooks.
 */
package com.personal.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.appcompat.widget.TooltipCompat;

/**
 * Most fields are assigned only after onCreate passes the credentials check. For that reason the
 * lifecycle methods below null-check store, home, saver, matches and the other views and helpers
 * before using them.
 */
public final class HomeActivity extends AppCompatActivity {
    /**
     * Holds the name of a Models.Section constant. sectionFromLauncherIntent resolves it with
     * valueOf, so any other spelling is ignored and the start-section setting is used instead.
     */
    static final String EXTRA_SECTION = "launcher_section";
    /**
     * When true, the profile menu is posted after the first layout pass of onCreate.
     */
    static final String EXTRA_OPEN_PROFILE = "launcher_open_profile";
    /**
     * Sets cameFromLauncher. On the home section, Back then finishes at once instead of arming the
     * double-press exit.
     */
    static final String EXTRA_FROM_LAUNCHER = "launcher_from";
    /**
     * When true, focus is posted to the search box once the first layout pass has run.
     */
    static final String EXTRA_FOCUS_SEARCH = "launcher_focus_search";

    /**
     * Synthetic category id for favourite live channels in the guide list. loadGuide serves it
     * from favoriteLive() without a network request, and openFavoriteItem turns it into the
     * favorites zap scope.
     */
    private static final String FAV_CATEGORY = "__fav";
    /**
     * Id of the all-items category. loadMedia also sends it in place of the two language
     * pseudo-categories, and openMultiScreen sends it whenever LIVE is not showing.
     */
    private static final String ALL = "";
    /** تفضيلات الأقسام: مجموعة مدموجة تجمع أكثر من تصنيف في شريط واحد. */
    private static final String GROUP_PREFIX = "__group_";
    /**
     * Pseudo-categories that exist only in MOVIES and SERIES. loadMedia fetches the whole section
     * for them, and onMediaLoaded keeps the items whose ContentClassifier.isArabic result is true
     * for ALL_ARABIC and false for ALL_FOREIGN.
     */
    private static final String ALL_ARABIC = "__all_arabic__";
    private static final String ALL_FOREIGN = "__all_foreign__";

    /**
     * Besides the Xtream category and media path, this client is always passed to Channels,
     * HomeShelves, MatchesView, the history dialog and the Launcher play calls, whatever the
     * account type.
     */
    private XtreamClient client;
    /**
     * Replaces client for every category, media and stream-URL request whenever isXtream is false.
     */
    private AccountSource source;
    /** صحيح عند الدخول بحساب Xtream. */
    private boolean isXtream = true;
    /**
     * Every asynchronous callback compares this with the section it was started for and discards
     * its result if the user has switched away in the meantime.
     */
    private Models.Section currentSection = Models.Section.HOME;
    /**
     * Only loadMedia writes this, and only when the requested section is LIVE. openMultiScreen and
     * the live player intents pass it on.
     */
    private String currentCategoryId = ALL;
    /**
     * Maps each category id, and each comma-separated part of a combined id, to its display name.
     * onCategoriesLoaded rebuilds it, and onMediaLoaded uses it to fill item.categoryName.
     */
    private final Map<String, String> categoryNames = new HashMap<>();
    /**
     * Filled together with categoryNames on every category load, holding the ids and id parts
     * whose names ContentClassifier.isArabicCategory accepts.
     */
    private final Set<String> arabicCategoryIds = new HashSet<>();
    /**
     * Main-thread handler for reminderTick. onResume removes any pending tick and posts a new one,
     * and onPause removes it.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Every 15 seconds redraws the visible guide, so its reminder bells follow, and offers the
     * reminders that are due, which play their channel in single scope. The tick reposts itself
     * only while the guide exists and the activity is not finishing, so the loop stops on its own
     * once the activity finishes.
     */
    private final Runnable reminderTick = new Runnable() {
        @Override
        public void run() {
            // The field is copied into a local so the null check and the call use the same
            // reference.
            GuideView g = guide;
            if (g != null && !isFinishing()) {
                if (guidePane.isShown()) g.render();
                Reminders.check(HomeActivity.this, ch -> playLiveItem(ch, "single", ch.categoryId));
                ticker.postDelayed(this, 15000);
            }
        }
    };
    private TextView kidsBadge;
    /**
     * Active profile id captured at creation. onResume recreates the activity when the store
     * reports a different active id.
     */
    private String activeProfileId = "";
    /**
     * Snapshot of AppSettings.mergeVersion. When onResume sees a different value it re-runs
     * switchSection for LIVE, GUIDE or HOME so their lists are rebuilt.
     */
    private int mergeSeen = AppSettings.mergeVersion;
    /**
     * One shared instance lets onPause clear Sync.onChanged only while it still points at this
     * activity's listener, leaving another screen's listener untouched.
     */
    private final Runnable syncChanged = this::refreshAfterSync;
    // التصنيفات الكاملة للقسم الحالي لنافذة تخصيص الأقسام
    private List<Models.Category> layoutAllCats = new ArrayList<>();
    /** قائمة الرف الذي فُتح منه العنصر وعنوانه. */
    private List<Models.MediaEntry> shelfQueue;
    /**
     * Title of the shelf an item was last opened from, stored as empty when the shelf passes null.
     * openItem compares it with a localized label to choose the history zap scope.
     */
    private String shelfTitle = "";

    private EditText search;
    private Button favoritesButton;
    /**
     * Visible only in FAVORITES when more than one item is present, as refreshFilterState decides.
     */
    private Button favOrderButton;
    private Button filterButton;
    /**
     * Shown only for sections that layoutSectionKey maps (LIVE, MOVIES, SERIES); switchSection
     * hides it for all others.
     */
    private Button layoutPrefsButton;
    private Button homeButton;
    private Button liveButton;
    private Button guideButton;
    private Button matchesButton;
    private Button moviesButton;
    private Button seriesButton;
    private Button continueButton;

    private View homeScroll;
    private View guidePane;
    private View matchesScroll;

    private View categoryPane;
    private View contentPane;

    private TextView contentTitle;
    private TextView empty;
    /**
     * Spinner toggled by showLoading. Hiding uses INVISIBLE, so it keeps its layout space and the
     * header does not shift.
     */
    private View progress;

    private WatchProgressStore progressStore;
    private SessionStore store;
    private ParentalStore parental;
    private HistoryStore history;

    private TextListAdapter<Models.Category> categoryAdapter;
    private ContentAdapter contentAdapter;
    /** إدخال رقم القناة من أزرار الأرقام. */
    private Channels.Entry numEntry;

    private FavoriteStore favorites;
    private HomeShelves home;
    /**
     * uptimeMillis of the first Back press on the home section. Zero means no press is armed; any
     * other back step resets it to zero.
     */
    private long exitArmedAt;
    private GuideView guide;
    /**
     * Attached to the content root in onCreate and detached in onDestroy, the same as ambientTint.
     */
    private FocusHighlight focusHighlight;
    private AmbientTint ambientTint;
    private MatchesView matches;
    /**
     * Created on the first onResume and re-armed on every resume. While it is showing, key and
     * touch dispatch are consumed to wake it.
     */
    private Saver saver;
    /** صحيح حين فُتحت الشاشة من المشغّل: الرجوع في الرئيسية يخرج مباشرة. */
    private boolean cameFromLauncher;

    /**
     * True when the inflated layout has a top_bar view. It selects styleTopTab instead of the rail
     * or horizontal-bar styles, and it enables the overflow checks in fitTopBar.
     */
    private boolean topBar;
    /**
     * How far shrinkTopBar has collapsed the top bar: 0 is normal, 1 hides the brand and profile
     * name, and 2 makes unselected tabs icon-only. Nothing in this class lowers it again.
     */
    private int topLevel;

    @Override
    public void attachBaseContext(Context context) {
        // Wraps the base context so the I18n locale already applies when the layout is inflated
        // and resources are read.
        super.attachBaseContext(I18n.wrap(context));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        store = new SessionStore(this);
        // Without credentials, logout opens the login screen and onCreate returns before any view
        // or store is set. That is why later lifecycle methods guard against null fields.
        if (!store.hasCredentials()) {
            logout();
            return;
        }
        // The theme has to be applied before setContentView so the inflated views pick it up.
        Brand.applyTheme(this);
        setContentView(R.layout.activity_home);
        // Layout variants are told apart by which views exist: a top_bar view means the horizontal
        // top-tab layout.
        topBar = findViewById(R.id.top_bar) != null;
        // Runs before the other view lookups and size adjustments so they see the action group
        // already moved inside rail_nav on short screens.
        mergeShortRail();
        Brand.localizeBrandWord(findViewById(android.R.id.content));
        I18n.localize(this);
        EdgeInsets.apply(this);
        focusHighlight = FocusHighlight.attach(this, (ViewGroup) findViewById(android.R.id.content));
        ambientTint = AmbientTint.attach(this, (View) findViewById(R.id.category_pane).getParent());
        // The Xtream client is built from the stored credentials even when the active profile is
        // another type, because several helpers below always take it.
        client = new XtreamClient(store.server(), store.username(), store.password());
        source = AccountSources.forActiveProfile(this);
        // Only the literal type xtream selects the client path; any other stored type routes
        // requests through source.
        isXtream = "xtream".equals(store.activeType());
        activeProfileId = store.activeId();
        favorites = new FavoriteStore(this);
        parental = new ParentalStore(this);
        progressStore = new WatchProgressStore(this);
        history = new HistoryStore(this);
        progress = findViewById(R.id.progress);
        categoryPane = findViewById(R.id.category_pane);
        contentTitle = (TextView) findViewById(R.id.content_title);
        empty = (TextView) findViewById(R.id.empty);
        search = (EditText) findViewById(R.id.search);
        // Below 600dp of width the brand text becomes INVISIBLE but keeps its space. Below 400dp
        // the logout button also loses its text and the profile name is removed.
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        if (screenWidthDp < 600) {
            findViewById(R.id.brand_text).setVisibility(View.INVISIBLE);
        }
        if (screenWidthDp < 400) {
            // شاشة ضيقة جداً: زر الخروج أيقونة فقط
            Button logoutButton = (Button) findViewById(R.id.logout);
            // 12dp in pixels, for example 24 px at density 2.0, used as the start and end padding
            // of the icon-only logout button.
            int pad = (int) (getResources().getDisplayMetrics().density * 12.0F);
            logoutButton.setText("");
            // The visible text is cleared, but the content description keeps the localized label
            // for screen readers.
            logoutButton.setContentDescription(I18n.t("\u062e\u0631\u0648\u062c"));
            logoutButton.setMinWidth(0);
            logoutButton.setMinimumWidth(0);
            logoutButton.setCompoundDrawablePadding(0);
            logoutButton.setPaddingRelative(pad, 0, pad, 0);
            findViewById(R.id.profile_name).setVisibility(View.GONE);
        }
        // Shortens bars and buttons on screens under 480dp tall. It runs after the view lookups
        // above but before homeButton is assigned, which is why it finds nav_home by id.
        compactShortScreen();
        homeButton = (Button) findViewById(R.id.nav_home);
        // With a top bar or a scrollable rail, the container two levels above the tabs is made
        // non-focusable so D-pad focus lands on a tab. focusActiveTab is posted so it runs after
        // the first layout.
        if (topBar || homeButton.getParent().getParent() instanceof NestedScrollView) {
            ((View) homeButton.getParent().getParent()).setFocusable(false);
            homeButton.post(this::focusActiveTab);
        }
        homeScroll = findViewById(R.id.home_scroll);
        contentPane = findViewById(R.id.content_pane);
        liveButton = (Button) findViewById(R.id.nav_live);
        guideButton = (Button) findViewById(R.id.nav_guide);
        matchesButton = (Button) findViewById(R.id.nav_matches);
        matchesScroll = findViewById(R.id.matches_pane);
        guidePane = findViewById(R.id.guide_pane);
        kidsBadge = (TextView) findViewById(R.id.kids_badge);
        // The guide reports a chosen channel through openFavoriteItem, which picks the zap scope
        // from the guide category it came from.
        guide = new GuideView(this, guidePane, this::openFavoriteItem);
        moviesButton = (Button) findViewById(R.id.nav_movies);
        seriesButton = (Button) findViewById(R.id.nav_series);
        favoritesButton = (Button) findViewById(R.id.nav_favorites);
        continueButton = (Button) findViewById(R.id.nav_continue);
        RecyclerView categoryList = (RecyclerView) findViewById(R.id.categories);
        RecyclerView contentList = (RecyclerView) findViewById(R.id.content);
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The category list uses orientation 0 in portrait and 1 in landscape, and its manager
        // also receives the content grid.
        categoryList.setLayoutManager(new SideListLayoutManager(this, portrait ? 0 : 1, contentList));
        categoryAdapter = new TextListAdapter<>(category -> category.name, this::openCategory);
        contentAdapter = new ContentAdapter(this, this::openItem, favorites, this::favoriteChanged);
        Configuration configuration = getResources().getConfiguration();
        // Grid width in dp: the full width in portrait, or three quarters of the width minus 20dp
        // in landscape, then minus 24dp of padding.
        int gridWidthDp;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridWidthDp = configuration.screenWidthDp;
        } else {
            gridWidthDp = (int) ((configuration.screenWidthDp - 20) * 0.75F);
        }
        gridWidthDp -= 24;
        // Columns are the grid width in dp divided by 150, clamped to 2..8. For example, landscape
        // at 1280dp gives (1280-20)*0.75 = 945, minus 24 is 921, and 921/150 = 6 columns; portrait
        // at 360dp gives 336/150 = 2.
        final int columns = Math.max(2, Math.min(8, gridWidthDp / 150));
        GridLayoutManager manager = new GridFocusLayoutManager(this, columns, findViewById(R.id.category_pane));
        // Poster cells take one span, while every other row type spans all columns, so headers
        // always start a new row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // الملصقات خانة واحدة، والعناوين تأخذ الصف كله
                return contentAdapter.isPosterPosition(position) ? 1 : columns;
            }
        });
        contentList.setLayoutManager(manager);
        // Adds 8dp on every side on top of any bottom padding already set in the layout. Turning
        // clipChildren off lets a child draw outside its cell bounds.
        int pad = (int) (getResources().getDisplayMetrics().density * 8.0F);
        contentList.setPaddingRelative(pad, pad, pad, contentList.getPaddingBottom() + pad);
        contentList.setClipChildren(false);
        categoryList.setAdapter(categoryAdapter);
        contentList.setAdapter(contentAdapter);
        // The shelves open items through openFromShelf, which remembers the shelf queue and title,
        // and they drive the shared spinner through the two loading callbacks.
        home = new HomeShelves(this, client, favorites, progressStore, parental,
                (LinearLayout) findViewById(R.id.home_shelves), this::openFromShelf,
                () -> showLoading(true), () -> showLoading(false));
        homeButton.setOnClickListener(v -> switchSection(Models.Section.HOME));
        liveButton.setOnClickListener(v -> switchSection(Models.Section.LIVE));
        guideButton.setOnClickListener(v -> switchSection(Models.Section.GUIDE));
        matchesButton.setOnClickListener(v -> switchSection(Models.Section.MATCHES));
        // The matches tab is hidden, and switchSection also maps a MATCHES request to HOME.
        matchesButton.setVisibility(View.GONE);
        matches = new MatchesView(this, client, (LinearLayout) findViewById(R.id.matches_pane));
        // Number entry is given tuneNumber and lastChannel as its callbacks. dispatchKeyEvent
        // feeds it the digits.
        numEntry = new Channels.Entry(this, this::tuneNumber, this::lastChannel);
        // Preloads the numbered channel list and redraws the grid once it arrives, unless the
        // activity is finishing by then.
        Channels.load(this, client, () -> {
            if (!isFinishing() && contentAdapter != null) {
                contentAdapter.notifyDataSetChanged();
            }
        });
        moviesButton.setOnClickListener(v -> switchSection(Models.Section.MOVIES));
        seriesButton.setOnClickListener(v -> switchSection(Models.Section.SERIES));
        favoritesButton.setOnClickListener(v -> switchSection(Models.Section.FAVORITES));
        continueButton.setOnClickListener(v -> switchSection(Models.Section.CONTINUE));
        findViewById(R.id.multiscreen).setOnClickListener(v -> openMultiScreen());
        findViewById(R.id.profile).setOnClickListener(v -> showProfileMenu());
        ((TextView) findViewById(R.id.profile_name)).setText(profileLabel());
        findViewById(R.id.settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        filterButton = (Button) findViewById(R.id.sort);
        filterButton.setOnClickListener(v -> showFilterDialog());
        favOrderButton = (Button) findViewById(R.id.fav_order);
        // Has to run after homeButton is assigned, because fitShortScreen reads the button's
        // parent chain.
        fitShortScreen();
        favOrderButton.setText(I18n.t("\u062a\u0631\u062a\u064a\u0628"));
        favOrderButton.setOnClickListener(v -> FavoriteOrderDialog.show(this, this::favoriteChanged));
        layoutPrefsButton = (Button) findViewById(R.id.layout_prefs);
        layoutPrefsButton.setText(I18n.t("\u062a\u062e\u0635\u064a\u0635 \u0627\u0644\u0623\u0642\u0633\u0627\u0645"));
        layoutPrefsButton.setOnClickListener(this::openLayoutPrefs);
        findViewById(R.id.logout).setOnClickListener(v -> logout());
        // Each text change goes to the filter of the visible section. switchSection sets
        // currentSection before it clears the text, so the cleared query reaches the new section's
        // filter.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                String query = text.toString();
                // Order matters: HOME searches the shelves, MATCHES and GUIDE filter their own
                // panes, and every list section filters the adapter.
                if (currentSection == Models.Section.HOME) {
                    home.search(query);
                } else if (currentSection == Models.Section.MATCHES) {
                    if (matches != null) matches.search(query);
                } else if (currentSection == Models.Section.GUIDE) {
                    guide.search(query);
                } else {
                    contentAdapter.filter(query);
                }
            }
        });
        // The query is stored with Search.remember when the keyboard action is search or done, and
        // again when the field loses focus.
        search.setOnEditorActionListener(this::onSearchAction);
        search.setOnFocusChangeListener(this::onSearchFocusChanged);
        updateKidsBadge();
        // Start section priority: the launcher extra first, then the saved start section, with
        // LAUNCHER shown as HOME.
        Models.Section section = sectionFromLauncherIntent(getIntent());
        Models.Section startSection = new AppSettings(this).startSection();
        if (section == null) {
            section = startSection == Models.Section.LAUNCHER ? Models.Section.HOME : startSection;
        }
        switchSection(section);
        cameFromLauncher = getIntent().getBooleanExtra(EXTRA_FROM_LAUNCHER, false);
        if (getIntent().getBooleanExtra(EXTRA_OPEN_PROFILE, false)) {
            // Posted so the dialog opens after the first layout, and skipped if the activity is
            // already finishing by then.
            search.post(() -> {
                if (!isFinishing()) showProfileMenu();
            });
        }
        if (getIntent().getBooleanExtra(EXTRA_FOCUS_SEARCH, false)) {
            search.post(() -> {
                if (!isFinishing()) search.requestFocus();
            });
        }
        // Reminder alarms are rescheduled, then a reminder_id extra or an ACTION_SEARCH intent is
        // handled the same way onNewIntent handles them.
        Reminders.rescheduleAll(this);
        handleReminderIntent(getIntent());
        handleSearchIntent(getIntent());
        // Posted last, so the what's-new dialog only appears once the initial section and any
        // intent-driven actions have been set up.
        search.post(() -> {
            if (!isFinishing()) WhatsNew.maybeShow(this);
        });
    }

    /**
     * Builds id and name pairs from layoutAllCats, the filtered list captured before LayoutPrefs
     * reordered or hid anything, so hidden categories can still be edited. The editor's callback
     * reloads the categories to show the new layout.
     */
    private void openLayoutPrefs(View view) {
        // تخصيص أقسام التصنيف للقسم الحالي.
        final String sec = layoutSectionKey(currentSection);
        if (sec == null) {
            return;
        }
        List<String[]> cats = new ArrayList<>();
        // Skips ids that are empty or begin with two underscores. That covers the all-items entry,
        // the language pseudo-categories, the favourites id and every merged group.
        for (Models.Category category : layoutAllCats) {
            if (category.id.isEmpty() || category.id.startsWith("__")
                    || category.id.startsWith(GROUP_PREFIX)) {
                continue;
            }
            cats.add(new String[] { category.id, category.name });
        }
        // A failure inside the editor is swallowed so the screen keeps working.
        try {
            // يُعاد تطبيق الترتيب/الإخفاء فوراً
            LayoutPrefs.open(this, sec, cats, () -> loadCategories(currentSection));
        } catch (Throwable t) {
            // تخصيص الأقسام ثانوي: لا يمنع عمل الشاشة
        }
    }

    /**
     * Key under which LayoutPrefs keeps a section's order and visibility. Null disables the
     * feature for that section: the button is hidden and onCategoriesLoaded skips LayoutPrefs.
     */
    private static String layoutSectionKey(Models.Section section) {
        if (section == Models.Section.LIVE) return "live";
        if (section == Models.Section.MOVIES) return "movies";
        if (section == Models.Section.SERIES) return "series";
        return null; // لا تخصيص للأقسام الأخرى
    }

    /**
     * Returns false, so the action is not consumed and the default keyboard handling still runs
     * after the query is recorded.
     */
    private boolean onSearchAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) Search.remember(this, search.getText().toString());
        return false;
    }

    /**
     * Losing focus also records the query, so a query typed and then left by D-pad navigation is
     * kept.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) Search.remember(this, search.getText().toString());
    }

    /** شاشة ضيقة العرض (أقل من 1100dp). */
    private boolean compactNav() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 1920 px at density 2.0 is 960dp,
        // which is compact.
        return (dm.widthPixels / dm.density) < 1100f;
    }

    /** شاشة قصيرة: تقليل ارتفاع الأشرطة والأزرار وحقل البحث دون إخفائها. */
    private void compactShortScreen() {
        // Only screens under 480dp tall are changed. Each height is a fixed dp value converted
        // with the display density.
        if (getResources().getConfiguration().screenHeightDp >= 480) return;
        float density = getResources().getDisplayMetrics().density;
        // Top-bar layout: bar 50dp, tabs 38dp, search box 42dp with 6dp top and 4dp bottom
        // margins. It returns here so the rail adjustments below do not run.
        if (topBar) {
            View bar = findViewById(R.id.top_bar);
            bar.getLayoutParams().height = (int) (50 * density);
            bar.requestLayout();
            int[] ids = { R.id.nav_home, R.id.nav_live, R.id.nav_guide, R.id.nav_matches,
                    R.id.nav_movies, R.id.nav_series, R.id.nav_favorites, R.id.nav_continue };
            for (int id : ids) {
                View v = findViewById(id);
                v.getLayoutParams().height = (int) (38 * density);
            }
            View searchBox = findViewById(R.id.search);
            ViewGroup.MarginLayoutParams sp = (ViewGroup.MarginLayoutParams) searchBox.getLayoutParams();
            sp.height = (int) (42 * density);
            sp.topMargin = (int) (6 * density);
            sp.bottomMargin = (int) (4 * density);
            searchBox.setLayoutParams(sp);
            return;
        }
        // الشريط الجانبي القابل للتمرير لا يحتاج تقليص الارتفاع
        if (!(findViewById(R.id.nav_home).getParent().getParent() instanceof NestedScrollView)) {
            // The fixed horizontal rail gets 52dp for the logout group and the nav row, and 42dp
            // for each nav button.
            int[] navIds = { R.id.nav_home, R.id.nav_live, R.id.nav_guide, R.id.nav_matches,
                    R.id.nav_movies, R.id.nav_series, R.id.nav_favorites, R.id.nav_continue };
            // The logout button's parent group is resized rather than the button, and so is the
            // nav row two levels above nav_home.
            View logout = (View) findViewById(R.id.logout).getParent();
            int targetH = (int) (52 * density);
            logout.getLayoutParams().height = targetH;
            logout.requestLayout();
            View midbar = (View) findViewById(R.id.nav_home).getParent().getParent();
            midbar.getLayoutParams().height = targetH;
            midbar.requestLayout();
            for (int id : navIds) {
                View v = findViewById(id);
                v.getLayoutParams().height = (int) (42 * density);
            }
        }
        // The 42dp search box with a 4dp bottom margin applies to both rail variants.
        View searchBox = findViewById(R.id.search);
        ViewGroup.MarginLayoutParams searchLp = (ViewGroup.MarginLayoutParams) searchBox.getLayoutParams();
        searchLp.height = (int) (42 * density);
        searchLp.bottomMargin = (int) (4 * density);
        searchBox.setLayoutParams(searchLp);
    }

    /** شاشة بارتفاع أقل من 520dp مع الشريط الأفقي القديم: رأس وشريط وحقل بحث أقصر. */
    private void fitShortScreen() {
        // Height here comes from display metrics rather than Configuration.screenHeightDp, which
        // compactShortScreen uses, and the threshold is 520dp.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        if (dm.heightPixels / density >= 520f) return;
        // Applies only to the horizontal bar layout, the one that is neither a top bar nor a
        // scrollable rail.
        if (!(homeButton.getParent().getParent() instanceof NestedScrollView) && !topBar) {
            View brand = findViewById(R.id.brand_text);
            if (brand instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) brand;
                // When the brand view is a group with more than one child, its second child is
                // hidden to save height.
                if (group.getChildCount() > 1) {
                    group.getChildAt(1).setVisibility(View.GONE);
                }
            }
            View header = (View) brand.getParent();
            header.getLayoutParams().height = (int) (56 * density);
            header.requestLayout();
            View navRow = (View) homeButton.getParent().getParent();
            navRow.getLayoutParams().height = (int) (52 * density);
            navRow.requestLayout();
            View searchBox = findViewById(R.id.search);
            searchBox.getLayoutParams().height = (int) (44 * density);
            ((ViewGroup.MarginLayoutParams) searchBox.getLayoutParams()).bottomMargin = (int) (4 * density);
            searchBox.requestLayout();
        }
    }

    /** على الشاشات القصيرة تُنقل أزرار الإجراءات إلى عمود التنقل نفسه. */
    private void mergeShortRail() {
        // Moves rail_actions into rail_nav on rail layouts under 480dp tall. The move is skipped
        // if either group is missing or the actions group has no ViewGroup parent.
        if (!topBar && getResources().getConfiguration().screenHeightDp < 480) {
            ViewGroup nav = (ViewGroup) findViewById(R.id.rail_nav);
            ViewGroup actions = (ViewGroup) findViewById(R.id.rail_actions);
            if (nav != null && actions != null && actions.getParent() instanceof ViewGroup) {
                ((ViewGroup) actions.getParent()).removeView(actions);
                nav.addView(actions);
            }
        }
    }

    /**
     * Posted so the widths are compared after layout has measured the nav row.
     */
    private void fitTopBar() {
        ViewGroup nav = (ViewGroup) findViewById(R.id.rail_nav);
        // The check runs on the next frame; shrinkTopBar may then restyle and schedule itself
        // again through updateNavigation.
        nav.post(() -> shrinkTopBar(nav));
    }

    /** إن فاض الشريط العلوي عن عرضه يُختصر على مرحلتين: إخفاء الشعار والاسم، ثم أيقونات فقط. */
    private void shrinkTopBar(ViewGroup nav) {
        // Level 2 ends the loop. Each collapse calls updateNavigation, which posts another check
        // through fitTopBar.
        if (isFinishing() || topLevel >= 2) return;
        View parent = (View) nav.getParent();
        // One pixel of slack avoids collapsing on rounding. For example, a 1001 px row in a 1000
        // px parent is left as it is.
        if (nav.getWidth() <= parent.getWidth() + 1) return;
        // The first overflow hides the brand and profile name. The second only raises topLevel to
        // 2, which styleTopTab reads to drop the labels of unselected tabs.
        if (++topLevel == 1) {
            findViewById(R.id.brand_text).setVisibility(View.GONE);
            findViewById(R.id.profile_name).setVisibility(View.GONE);
        }
        updateNavigation();
    }

    /**
     * Restyles all eight tabs with the current section marked as selected. With a top bar it then
     * schedules the overflow check, which may restyle them again.
     */
    private void updateNavigation() {
        styleNav(homeButton, currentSection == Models.Section.HOME);
        styleNav(liveButton, currentSection == Models.Section.LIVE);
        styleNav(guideButton, currentSection == Models.Section.GUIDE);
        styleNav(matchesButton, currentSection == Models.Section.MATCHES);
        styleNav(moviesButton, currentSection == Models.Section.MOVIES);
        styleNav(seriesButton, currentSection == Models.Section.SERIES);
        styleNav(favoritesButton, currentSection == Models.Section.FAVORITES);
        styleNav(continueButton, currentSection == Models.Section.CONTINUE);
        // Only the top bar measures overflow; the rail and horizontal layouts size their tabs
        // inside styleNav.
        if (topBar) {
            fitTopBar();
        }
    }

    /**
     * The original label is cached in a view tag on the first call, because later calls may clear
     * the button text. R.id.nav_home is only used as the tag key.
     */
    private void styleNav(Button button, boolean selected) {
        if (button.getTag(R.id.nav_home) == null) {
            button.setTag(R.id.nav_home, button.getText().toString());
        }
        String label = (String) button.getTag(R.id.nav_home);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = (LinearLayout) button.getParent();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
        // The icon is the start drawable, or the top drawable when an earlier compact styling
        // moved it there.
        Drawable icon = button.getCompoundDrawablesRelative()[0] != null
                ? button.getCompoundDrawablesRelative()[0]
                : button.getCompoundDrawablesRelative()[1];
        // The top bar is styled separately and returns early; neither path below runs for it.
        if (topBar) {
            styleTopTab(button, selected, label, icon, lp);
            return;
        }
        // الشريط الجانبي العمودي: يكفي تلوين الزر المحدّد
        if (row.getParent() instanceof NestedScrollView) {
            button.setSelected(selected);
            button.setAlpha(1f);
            int tint = selected ? ThemeColors.FG : ThemeColors.FG2;
            button.setTextColor(tint);
            button.setCompoundDrawableTintList(ColorStateList.valueOf(tint));
            return;
        }
        // الشاشة الضيقة تُظهر الأيقونات بأجزاء متساوية، والعريضة تُظهر الأيقونة والنص.
        if (compactNav()) {
            // On compact screens the icon first moves to the top position. Only a selected tab on
            // a screen 700dp or wider moves it back beside the label.
            button.setCompoundDrawablesRelative(null, icon, null, null);
            ((HorizontalScrollView) row.getParent()).setFillViewport(true);
            row.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            int padH = (int) (8 * density);
            row.setPadding(padH, 0, padH, 0);
            button.setText(selected ? label : "");
            // أيقونة بلا نص: يبقى الاسم للقارئ الصوتي وفي التلميح
            button.setContentDescription(selected ? null : label);
            TooltipCompat.setTooltipText(button, label);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setCompoundDrawablePadding(0);
            // The top padding centres the icon vertically. For example, at density 2 a 46dp button
            // is 92 px and the 22dp default icon is 44 px, so the padding is (92-44)/2 = 24 px.
            int iconH = icon != null ? icon.getBounds().height() : (int) (22 * density);
            int btnH = lp.height > 0 ? lp.height : (int) (46 * density);
            button.setPadding(0, Math.max(0, (btnH - iconH) / 2), 0, 0);
            button.setGravity(Gravity.CENTER);
            // 700dp threshold: at or above it the selected tab shows its icon and label side by
            // side; below it even the selected tab is icon-only.
            boolean wide = (getResources().getDisplayMetrics().widthPixels
                    / density) >= 700f;
            boolean showLabel = selected && wide;
            if (showLabel) {
                button.setCompoundDrawablesRelative(icon, null, null, null);
                button.setCompoundDrawablePadding(padH);
                int txP = (int) (12 * density);
                button.setPadding(txP, 0, txP, 0);
            } else if (selected) {
                button.setText("");
            }
            lp.width = 0;
            // With eight tabs, a labelled selected tab gets 2.4 of 9.4 weight shares and each
            // other tab gets 1. At zero width the weights split the whole row.
            lp.weight = (selected && wide) ? 2.4f : 1f;
            lp.leftMargin = lp.rightMargin = (int) (2 * density);
        } else {
            // Wide screens: icon and label with a 116dp minimum width. The row wraps its content
            // inside the horizontal scroll view, which no longer stretches it.
            button.setCompoundDrawablesRelative(icon, null, null, null);
            button.setText(label);
            button.setContentDescription(null);
            button.setMinWidth((int) (116 * density));
            button.setMinimumWidth((int) (116 * density));
            int px = (int) (18 * density);
            button.setPadding(px, 0, px, 0);
            button.setCompoundDrawablePadding((int) (8 * density));
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = 0;
            lp.leftMargin = lp.rightMargin = (int) (5 * density);
            ((HorizontalScrollView) row.getParent()).setFillViewport(false);
            row.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            button.setGravity(Gravity.CENTER);
            // يُمرَّر الشريط حتى يظهر الزر المحدّد
            if (selected) button.post(() -> button.requestRectangleOnScreen(
                    new Rect(0, 0, button.getWidth(), button.getHeight())));
        }
        // The shared tail applies the edited layout params and colours the text and icon. The
        // selected tab uses FG, the others FG2.
        button.setLayoutParams(lp);
        button.setSelected(selected);
        button.setAlpha(1f);
        int tint = selected ? ThemeColors.FG : ThemeColors.FG2;
        button.setTextColor(tint);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(tint));
    }

    /** شريط علوي بعرض النص، يُختصر إلى أيقونات عند الضيق الشديد. */
    private void styleTopTab(Button button, boolean selected, String label,
                             Drawable icon, LinearLayout.LayoutParams lp) {
        // Pixel sizes below are dp values multiplied by this density.
        float d = getResources().getDisplayMetrics().density;
        // True only once shrinkTopBar has reached level 2. Below that every tab keeps its label.
        boolean collapse = topLevel >= 2;
        if (icon != null) {
            // Every top-tab icon is forced to 20dp square bounds so the tabs line up whatever size
            // the drawable has.
            int s = (int) (20 * d);
            icon.setBounds(0, 0, s, s);
        }
        button.setCompoundDrawablesRelative(icon, null, null, null);
        // When collapsed, only unselected tabs lose their label; the selected tab always keeps its
        // text.
        if (collapse && !selected) {
            // أيقونة فقط، ويبقى الاسم للقارئ الصوتي وفي التلميح
            button.setText("");
            button.setContentDescription(label);
            TooltipCompat.setTooltipText(button, label);
            button.setCompoundDrawablePadding(0);
            int px = (int) (11 * d);
            button.setPaddingRelative(px, 0, px, 0);
        } else {
            button.setText(label);
            button.setContentDescription(null);
            button.setCompoundDrawablePadding((int) (6 * d));
            int px = (int) (12 * d);
            button.setPaddingRelative(px, 0, px, 0);
        }
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.weight = 0;
        button.setLayoutParams(lp);
        button.setSelected(selected);
        button.setAlpha(1f);
        // ColorStateList uses the first row that matches. A selected tab is therefore ACCENT_INK
        // even when focused, a focused one is FG, and everything else falls back to FG2.
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_selected },
            new int[] { android.R.attr.state_focused },
            new int[] { }
        };
        ColorStateList tint = new ColorStateList(states,
                new int[] { ThemeColors.ACCENT_INK, ThemeColors.FG, ThemeColors.FG2 });
        button.setTextColor(tint);
        button.setCompoundDrawableTintList(tint);
        if (selected) {
            // ينتقل التمرير حتى يُرى المحدّد كاملاً
            button.post(() -> button.requestRectangleOnScreen(
                    new Rect(0, 0, button.getWidth(), button.getHeight())));
        }
    }

    /**
     * Single entry point for section changes. It resets the search, restyles the tabs, shows
     * exactly one of the home, guide, matches or content panes, and then starts the section's load
     * or fills the grid from local stores.
     */
    private void switchSection(Models.Section section) {
        // MATCHES is always shown as HOME, so currentSection is never MATCHES after this line.
        if (section == Models.Section.MATCHES) section = Models.Section.HOME;
        currentSection = section;
        // currentSection is set before this call, so the TextWatcher routes the cleared query to
        // the new section's filter.
        search.setText("");
        updateNavigation();

        boolean homeSelected = section == Models.Section.HOME;
        boolean guideSelected = section == Models.Section.GUIDE;
        boolean matchesSelected = section == Models.Section.MATCHES;
        homeScroll.setVisibility(homeSelected ? View.VISIBLE : View.GONE);
        guidePane.setVisibility(guideSelected ? View.VISIBLE : View.GONE);
        matchesScroll.setVisibility(matchesSelected ? View.VISIBLE : View.GONE);
        // Matches updates are stopped whenever their pane is not the visible one.
        if (!matchesSelected && matches != null) matches.stop();
        contentPane.setVisibility(!homeSelected && !guideSelected && !matchesSelected
                ? View.VISIBLE : View.GONE);
        search.setVisibility(View.VISIBLE);
        // The hint is picked from the section: home, matches, guide, or any list section.
        search.setHint(homeSelected
                ? I18n.t("\u0627\u0628\u062d\u062b \u0641\u064a \u0643\u0644 \u0627\u0644\u0623\u0641\u0644\u0627\u0645 \u0648\u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a \u0648\u0627\u0644\u0642\u0646\u0648\u0627\u062a")
                : matchesSelected
                ? I18n.t("\u2315  \u0627\u0628\u062d\u062b \u0639\u0646 \u0641\u0631\u064a\u0642 \u0623\u0648 \u0628\u0637\u0648\u0644\u0629")
                : I18n.t(guideSelected
                ? "\u0627\u0628\u062d\u062b \u0641\u064a \u062f\u0644\u064a\u0644 \u0627\u0644\u0628\u0631\u0627\u0645\u062c"
                : "\u0627\u0628\u062d\u062b \u0641\u064a \u0627\u0644\u0642\u0633\u0645 \u0627\u0644\u062d\u0627\u0644\u064a"));
        // Hidden first and shown again further down only for content sections that have a layout
        // key.
        if (layoutPrefsButton != null) layoutPrefsButton.setVisibility(View.GONE);

        if (homeSelected) {
            categoryPane.setVisibility(View.GONE);
            home.show();
            return;
        }
        if (matchesSelected) {
            categoryPane.setVisibility(View.GONE);
            matches.show();
            return;
        }
        if (guideSelected) {
            categoryPane.setVisibility(View.VISIBLE);
            loadGuideCategories();
            return;
        }
        // Favourites are read from the local store, passed through Kids.filter and resolveAll, and
        // shown at once with no network request.
        if (section == Models.Section.FAVORITES) {
            categoryPane.setVisibility(View.GONE);
            List<Models.MediaEntry> favList = XtreamClient.resolveAll(
                    Kids.filter(this, favorites.all()));
            contentAdapter.setItems(favList);
            // refreshFilterState writes the generic empty message, so the favourites-specific text
            // is set after it to take its place.
            refreshFilterState();
            if (favList.isEmpty()) empty.setText(I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0646\u0627\u0635\u0631 \u0641\u064a \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0628\u0639\u062f"));
            showLoading(false);
            return;
        }
        if (section == Models.Section.CONTINUE) {
            categoryPane.setVisibility(View.GONE);
            List<Models.MediaEntry> watching = new ArrayList<>();
            boolean kids = parental.kids();
            // In Kids mode, progress entries whose item Kids.item rejects are skipped.
            for (WatchProgressStore.Entry progress : progressStore.all()) {
                if (kids && !Kids.item(progress.item)) continue;
                // The stored item is changed in place: seriesId is copied from the progress entry,
                // and categoryName is replaced by the percent value followed by a percent-sign
                // character.
                progress.item.seriesId = progress.seriesId;
                progress.item.categoryName = progress.percent() + "\u066a";
                watching.add(progress.item);
            }
            contentAdapter.setItems(watching);
            refreshFilterState();
            if (watching.isEmpty()) empty.setText(I18n.t("\u0644\u0645 \u062a\u0628\u062f\u0623 \u0645\u0634\u0627\u0647\u062f\u0629 \u0623\u064a \u0641\u064a\u0644\u0645 \u0623\u0648 \u062d\u0644\u0642\u0629 \u0628\u0639\u062f"));
            showLoading(false);
            return;
        }
        categoryPane.setVisibility(View.VISIBLE);
        contentTitle.setText(I18n.t(section == Models.Section.LIVE
                ? "\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0628\u0627\u0634\u0631\u0629"
                : section == Models.Section.MOVIES ? "\u0627\u0644\u0623\u0641\u0644\u0627\u0645"
                : "\u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a"));
        // The grid is cleared and the empty message hidden before the asynchronous load, so old
        // items never show under the new title.
        contentAdapter.setItems(Collections.<Models.MediaEntry>emptyList());
        empty.setVisibility(View.GONE);
        // The customise button reappears only for sections with a layout key, which are the three
        // list sections that reach this line.
        if (layoutPrefsButton != null) {
            layoutPrefsButton.setVisibility(layoutSectionKey(section) != null ? View.VISIBLE : View.GONE);
        }
        loadCategories(section);
    }

    private void openMultiScreen() {
        Intent intent = new Intent(this, MultiScreenActivity.class);
        // The multi-screen view gets the current live category only while LIVE is showing; from
        // any other section it gets the all-items id.
        intent.putExtra("category_id", currentSection == Models.Section.LIVE ? currentCategoryId : ALL);
        startActivity(intent);
    }

    /**
     * Both account paths run the same steps: a favourites entry if any favourite is live, then the
     * categories passed through Kids.categories without locked ones while parental control is
     * enabled and locked, and finally a load of the first entry.
     */
    private void loadGuideCategories() {
        final Models.Section section = Models.Section.GUIDE;
        guide.showLoading();
        if (isXtream) {
            client.categories(Models.Section.LIVE, new XtreamClient.Callback<List<Models.Category>>() {
                @Override
                public void onSuccess(List<Models.Category> cats) {
                    // A late response after the user has left the guide is ignored.
                    if (currentSection != section) return;
                    List<Models.Category> list = new ArrayList<>();
                    // favoriteLive() filters the whole favourites store, so the favourites entry
                    // appears only when at least one favourite is a live item.
                    if (!favoriteLive().isEmpty()) {
                        list.add(new Models.Category(FAV_CATEGORY,
                                I18n.t("\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0641\u0636\u0644\u0629")));
                    }
                    Set<String> lockedIds = parental.lockedRawIds(Models.Section.LIVE.name());
                    // Locked categories are hidden only while parental control is enabled and has
                    // not been unlocked.
                    boolean guardHidden = parental.enabled() && !parental.isUnlocked();
                    for (Models.Category c : Kids.categories(HomeActivity.this, cats)) {
                        if (guardHidden && ParentalStore.anyLocked(lockedIds, c.id)) continue;
                        list.add(c);
                    }
                    categoryAdapter.setItems(list);
                    if (list.isEmpty()) {
                        guide.showEmpty(I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0648\u0627\u062a"));
                        return;
                    }
                    // The first entry is the favourites pseudo-category whenever it was added, so
                    // the guide opens on favourites first.
                    loadGuide(list.get(0));
                }

                @Override
                public void onError(String message) {
                    if (currentSection == section) {
                        guide.showEmpty(I18n.t("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u062f\u0644\u064a\u0644 \u0627\u0644\u0628\u0631\u0627\u0645\u062c"));
                        fail(message);
                    }
                }
            });
        } else {
            // Same flow as the Xtream branch above, using the profile's own source.
            source.categories(Models.Section.LIVE, new AccountSource.Callback<List<Models.Category>>() {
                @Override
                public void onSuccess(List<Models.Category> cats) {
                    if (currentSection != section) return;
                    List<Models.Category> list = new ArrayList<>();
                    if (!favoriteLive().isEmpty()) {
                        list.add(new Models.Category(FAV_CATEGORY,
                                I18n.t("\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0641\u0636\u0644\u0629")));
                    }
                    Set<String> lockedIds = parental.lockedRawIds(Models.Section.LIVE.name());
                    boolean guardHidden = parental.enabled() && !parental.isUnlocked();
                    for (Models.Category c : Kids.categories(HomeActivity.this, cats)) {
                        if (guardHidden && ParentalStore.anyLocked(lockedIds, c.id)) continue;
                        list.add(c);
                    }
                    categoryAdapter.setItems(list);
                    if (list.isEmpty()) {
                        guide.showEmpty(I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0648\u0627\u062a"));
                        return;
                    }
                    loadGuide(list.get(0));
                }

                @Override
                public void onError(String message) {
                    if (currentSection == section) {
                        guide.showEmpty(I18n.t("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u062f\u0644\u064a\u0644 \u0627\u0644\u0628\u0631\u0627\u0645\u062c"));
                        fail(message);
                    }
                }
            });
        }
    }

    private void loadGuide(Models.Category category) {
        // The favourites pseudo-category is served from local data, without a spinner or a network
        // request.
        if (FAV_CATEGORY.equals(category.id)) { guide.load(FAV_CATEGORY, favoriteLive()); return; }
        guide.showLoading();
        // Captured before the request, so a result is filtered by the setting that applied when
        // the category was chosen.
        final boolean hideAdult = parental.hideAdult();
        if (isXtream) {
            client.media(Models.Section.LIVE, category.id, new XtreamClient.Callback<List<Models.MediaEntry>>() {
                @Override
                public void onSuccess(List<Models.MediaEntry> items) {
                    if (currentSection != Models.Section.GUIDE) return;
                    List<Models.MediaEntry> visible = new ArrayList<>();
                    for (Models.MediaEntry item : items) {
                        if (hideAdult && item.adult) continue;
                        // Each kept item is stamped with the chosen category's name before the
                        // guide receives it.
                        item.categoryName = category.name;
                        visible.add(item);
                    }
                    guide.load(category.id, visible);
                }

                @Override
                public void onError(String message) {
                    if (currentSection == Models.Section.GUIDE) guide.showEmpty(I18n.t("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0646\u0648\u0627\u062a"));
                }
            });
        } else {
            source.media(Models.Section.LIVE, category.id, new AccountSource.Callback<List<Models.MediaEntry>>() {
                @Override
                public void onSuccess(List<Models.MediaEntry> items) {
                    if (currentSection != Models.Section.GUIDE) return;
                    List<Models.MediaEntry> visible = new ArrayList<>();
                    for (Models.MediaEntry item : items) {
                        if (hideAdult && item.adult) continue;
                        item.categoryName = category.name;
                        visible.add(item);
                    }
                    guide.load(category.id, visible);
                }

                @Override
                public void onError(String message) {
                    if (currentSection == Models.Section.GUIDE) guide.showEmpty(I18n.t("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0646\u0648\u0627\u062a"));
                }
            });
        }
    }

    /** القنوات المباشرة من المفضلة. */
    private List<Models.MediaEntry> favoriteLive() {
        // Favourites pass through Kids.filter, then resolveAll, and only items of type live are
        // kept.
        List<Models.MediaEntry> live = new ArrayList<>();
        for (Models.MediaEntry item : XtreamClient.resolveAll(Kids.filter(this, favorites.all())))
            if ("live".equals(item.type)) live.add(item);
        return live;
    }

    /**
     * Used as the favourite-toggle and reorder-dialog callback. It redraws only while FAVORITES is
     * visible, so toggles made from other sections change nothing on screen.
     */
    private void favoriteChanged() {
        if (currentSection == Models.Section.FAVORITES) {
            List<Models.MediaEntry> favList = XtreamClient.resolveAll(Kids.filter(this, favorites.all()));
            contentAdapter.setItems(favList);
            refreshFilterState();
            if (favList.isEmpty()) {
                empty.setText(I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0646\u0627\u0635\u0631 \u0641\u064a \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0628\u0639\u062f"));
            }
        }
    }

    /** يُعاد رسم القسم الظاهر بعد المزامنة مع الإبقاء على موضع التمرير. */
    private void refreshAfterSync() {
        // home is null when onCreate returned early for missing credentials, and nothing is drawn
        // then.
        if (isFinishing() || home == null) return;
        if (currentSection == Models.Section.HOME) {
            // The scroll offset is read before render, and the restore is posted so it runs after
            // the new shelves have been laid out.
            int scroll = homeScroll.getScrollY();
            home.render();
            homeScroll.post(() -> homeScroll.scrollTo(0, scroll));
        } else if (currentSection == Models.Section.FAVORITES || currentSection == Models.Section.CONTINUE) {
            RecyclerView list = (RecyclerView) findViewById(R.id.content);
            // The grid's layout state is saved before its items are replaced and restored on the
            // next pass, keeping the list position across the rebuild.
            Parcelable state = list.getLayoutManager() == null
                    ? null : list.getLayoutManager().onSaveInstanceState();
            if (currentSection == Models.Section.FAVORITES) {
                favoriteChanged();
            } else {
                // CONTINUE has no separate refresh, so switchSection rebuilds it; that also clears
                // the search text.
                switchSection(Models.Section.CONTINUE);
            }
            if (state != null) {
                // Posted so the restore runs after the adapter's new items have been laid out.
                list.post(() -> list.getLayoutManager().onRestoreInstanceState(state));
            }
        } else if (currentSection == Models.Section.MATCHES) {
            if (matches != null) matches.keepScroll();
        }
    }

    /**
     * Turns the focus position into backStep's inputs and applies the result.
     */
    private void handleBack() {
        View focused = getCurrentFocus();
        // Focus counts as on the rail when the focused view shares homeButton's parent, meaning it
        // is one of the section tabs.
        boolean onRail = focused != null
                && focused.getParent() == homeButton.getParent();
        // بلا تركيز أو في وضع اللمس يُعدّ المستخدم على الأزرار
        boolean inRail = onRail || focused == null || focused.isInTouchMode();
        switch (backStep(inRail, currentSection == Models.Section.HOME,
                SystemClock.uptimeMillis(), exitArmedAt)) {
            case TO_TAB:
                // Any step other than arming clears the armed press, so a new double press always
                // starts fresh.
                exitArmedAt = 0;
                activeTab().requestFocus();
                break;
            case TO_HOME:
                exitArmedAt = 0;
                switchSection(Models.Section.HOME);
                homeButton.requestFocus();
                break;
            case ARM_EXIT:
                // شاشة رئيسية: تأكيد بـ Back مرتين، إلا إن فُتحت من المشغّل
                if (cameFromLauncher) {
                    finish();
                    break;
                }
                // The armed timestamp uses uptimeMillis, the same clock handleBack passes to
                // backStep on the next press.
                exitArmedAt = SystemClock.uptimeMillis();
                Toast.makeText(this,
                        I18n.t("\u0627\u0636\u063a\u0637 \u0631\u062c\u0648\u0639 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0644\u0644\u062e\u0631\u0648\u062c"),
                        Toast.LENGTH_SHORT).show();
                break;
            // EXIT: a second Back press on home within the exit window.
            default:
                finish();
                break;
        }
    }

    /** الخطوة التالية عند ضغط الرجوع. */
    public enum BackStep { TO_TAB, TO_HOME, ARM_EXIT, EXIT }

    /** قرار الرجوع: أولاً إلى أزرار الأقسام، ثم إلى الرئيسية، ثم الخروج بضغطتين. */
    public static BackStep backStep(boolean onTabs, boolean onHome, long now, long armedAt) {
        // Order: leave the content for the tabs first, then go to home, then arm or exit. For
        // example, presses at t=10000 and t=11500 are 1500 ms apart, which is within 2000, so the
        // second one returns EXIT; at t=12500 the gap is 2500, so it arms again.
        if (!onTabs) return BackStep.TO_TAB;
        if (!onHome) return BackStep.TO_HOME;
        // armedAt of 0 means nothing is armed, so the first press on home always arms.
        return armedAt > 0 && now - armedAt <= EXIT_WINDOW_MS
                ? BackStep.EXIT : BackStep.ARM_EXIT;
    }

    /** المهلة التي يُحسب خلالها الضغط الثاني على الرجوع خروجاً. */
    static final long EXIT_WINDOW_MS = 2000;

    /**
     * Skipped in touch mode. Otherwise focus moves to the current tab only when nothing holds
     * focus or the profile button does, so a deliberately focused view is left alone.
     */
    private void focusActiveTab() {
        if (homeButton.isInTouchMode()) return;
        View focused = getCurrentFocus();
        if (focused != null && focused.getId() != R.id.profile) return;
        activeTab().requestFocus();
    }

    /**
     * The default branch covers HOME and any section without its own tab.
     */
    private Button activeTab() {
        switch (currentSection) {
            case LIVE: return liveButton;
            case GUIDE: return guideButton;
            case MATCHES: return matchesButton;
            case MOVIES: return moviesButton;
            case SERIES: return seriesButton;
            case FAVORITES: return favoritesButton;
            case CONTINUE: return continueButton;
            default: return homeButton;
        }
    }

    /**
     * The spinner is turned on here and turned off either by onCategoriesLoaded or by fail. Both
     * account paths end in onCategoriesLoaded with the section captured here.
     */
    private void loadCategories(final Models.Section section) {
        showLoading(true);
        XtreamClient.Callback<List<Models.Category>> cb =
                new XtreamClient.Callback<List<Models.Category>>() {
            @Override
            public void onSuccess(List<Models.Category> cats) {
                onCategoriesLoaded(section, cats);
            }

            @Override
            public void onError(String message) {
                if (currentSection == section) fail(message);
            }
        };
        // Errors are shown only while the requested section is still current.
        if (isXtream) client.categories(section, cb);
        else source.categories(section, new AccountSource.Callback<List<Models.Category>>() {
            @Override public void onSuccess(List<Models.Category> cats) {
                onCategoriesLoaded(section, cats);
            }
            @Override public void onError(String message) {
                if (currentSection == section) fail(message);
            }
        });
    }

    /**
     * Final list order: the all-items entry, the Arabic and foreign pseudo-categories outside
     * LIVE, the filtered categories in LayoutPrefs order, then the merged groups. The first entry
     * is then loaded.
     */
    private void onCategoriesLoaded(Models.Section section, List<Models.Category> cats) {
        if (currentSection != section) return;
        List<Models.Category> list = new ArrayList<>();
        // معرّف التصنيف قد يجمع عدة معرّفات مفصولة بفواصل، فيُسجَّل الاسم لكل جزء.
        categoryNames.clear();
        arabicCategoryIds.clear();
        // The name maps are built from the raw server list, before the Kids and parental filters,
        // so items still get names from hidden categories.
        for (Models.Category category : cats) {
            categoryNames.put(category.id, category.name);
            if (ContentClassifier.isArabicCategory(category.name)) arabicCategoryIds.add(category.id);
            // For example, a category with id 12,15 named X registers 12,15, 12 and 15 under X. If
            // a part repeats another category's id, the entry later in the list wins.
            if (category.id.indexOf(',') >= 0) {
                for (String part : category.id.split(",")) {
                    categoryNames.put(part, category.name);
                    if (ContentClassifier.isArabicCategory(category.name)) arabicCategoryIds.add(part);
                }
            }
        }
        // Kids.categories filters the category list, and then locked categories are removed while
        // parental control is enabled and still locked.
        List<Models.Category> real = Kids.categories(this, cats);
        // الرقابة الأبوية: تُحجب التصنيفات المقفلة حتى يُفتح القفل
        Set<String> lockedIds = parental.lockedRawIds(section.name());
        if (parental.enabled() && !parental.isUnlocked()) {
            List<Models.Category> open = new ArrayList<>();
            for (Models.Category category : real) {
                if (!ParentalStore.anyLocked(lockedIds, category.id)) open.add(category);
            }
            real = open;
        }
        String allFirst = I18n.t(section == Models.Section.LIVE
                ? "\u062c\u0645\u064a\u0639 \u0627\u0644\u0642\u0646\u0648\u0627\u062a"
                : section == Models.Section.MOVIES
                ? "\u062c\u0645\u064a\u0639 \u0627\u0644\u0623\u0641\u0644\u0627\u0645"
                : "\u062c\u0645\u064a\u0639 \u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a");
        // Always added first, so the list is never empty and get(0) below always exists.
        list.add(new Models.Category(ALL, allFirst));
        // LIVE has no language split; MOVIES and SERIES get the two pseudo-categories right after
        // all-items.
        if (section != Models.Section.LIVE) {
            // فئتان مجمّعتان بعد «الكل»: العربي ثم الأجنبي
            String kind = section == Models.Section.MOVIES
                    ? "\u0627\u0644\u0623\u0641\u0644\u0627\u0645"
                    : "\u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a";
            list.add(new Models.Category(ALL_ARABIC, I18n.t(kind.concat(" \u0627\u0644\u0639\u0631\u0628\u064a\u0629"))));
            list.add(new Models.Category(ALL_FOREIGN, I18n.t(kind.concat(" \u0627\u0644\u0623\u062c\u0646\u0628\u064a\u0629"))));
        }
        // إخفاء التصنيفات وترتيبها وإضافة الأقسام المدموجة
        String sec = layoutSectionKey(section);
        // Captured before LayoutPrefs hides or reorders anything, so the layout editor can still
        // offer categories the user has hidden.
        layoutAllCats = new ArrayList<>(real);
        if (sec != null) {
            // If LayoutPrefs throws, real keeps the order from the previous step.
            try {
                real = LayoutPrefs.apply(this, sec, real, category -> category.id);
            } catch (Throwable t) {
                // يبقى الترتيب الأصلي
            }
        }
        list.addAll(real);
        if (sec != null) {
            try {
                // Groups come after the categories, with ids built as GROUP_PREFIX plus the group
                // id, which loadMedia recognises.
                for (LayoutPrefs.Group g : LayoutPrefs.groups(this)) {
                    list.add(new Models.Category(GROUP_PREFIX + g.id, g.name));
                }
            } catch (Throwable t) {
                // بلا أقسام مدموجة
            }
        }
        // The spinner turns off here, although loadMedia turns it back on at once for the first
        // category.
        categoryAdapter.setItems(list);
        showLoading(false);
        // The all-items entry is always first, so a new section opens on all items.
        loadMedia(list.get(0));
    }

    /**
     * The same category list serves both screens: in the guide a choice goes to loadGuide,
     * elsewhere to loadMedia.
     */
    private void openCategory(Models.Category category) {
        if (currentSection == Models.Section.GUIDE) loadGuide(category); else loadMedia(category);
    }

    /**
     * Resolves a chosen category into a request. Merged groups and locked categories branch off
     * first; the two language pseudo-categories fetch all items and are split later in
     * onMediaLoaded.
     */
    private void loadMedia(Models.Category category) {
        final Models.Section requestedSection = currentSection;
        // Merged groups are checked before the lock test, so groups never pass through
        // parental.isLocked here.
        if (category.id.startsWith(GROUP_PREFIX)) { loadGroupMedia(requestedSection, category); return; }
        // After unlocking, the category list is rebuilt and its first entry is loaded, not the
        // category that was chosen.
        if (parental.isLocked(requestedSection.name(), category.id)) {
            // مقفل: لا يُحمَّل المحتوى قبل فتح القفل
            parental.requireUnlock(this, () -> loadCategories(requestedSection));
            return;
        }
        // Both pseudo-categories request the all-items id, and the flag tells onMediaLoaded to
        // split the result by language.
        final boolean combined = ALL_ARABIC.equals(category.id) || ALL_FOREIGN.equals(category.id);
        // «عربي/أجنبي» تعني التصنيفات كلها
        final String categoryId = combined ? ALL : category.id;
        // Only LIVE updates currentCategoryId, which playback and multi-screen read.
        if (requestedSection == Models.Section.LIVE) currentCategoryId = categoryId;
        showLoading(true);
        // The parental state is captured before the request, so the result is filtered by the lock
        // state at the moment the category was chosen.
        final Set<String> lockedItems = parental.lockedRawIds(requestedSection.name());
        final boolean guardHidden = parental.enabled() && !parental.isUnlocked();
        final boolean hideAdult = parental.hideAdult();
        if (isXtream) client.media(requestedSection, categoryId, new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override
            public void onSuccess(List<Models.MediaEntry> all) {
                onMediaLoaded(requestedSection, category, combined, lockedItems, guardHidden, hideAdult, all);
            }

            @Override
            public void onError(String message) {
                if (currentSection == requestedSection) fail(message);
            }
        });
        else source.media(requestedSection, categoryId, new AccountSource.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> all) {
                onMediaLoaded(requestedSection, category, combined, lockedItems, guardHidden, hideAdult, all);
            }
            @Override public void onError(String message) {
                if (currentSection == requestedSection) fail(message);
            }
        });
    }

    /** يجمع عناصر التصنيفات المكوّنة لمجموعة مدموجة في قائمة واحدة. */
    private void loadGroupMedia(final Models.Section section, final Models.Category groupCat) {
        // Strips the prefix, so __group_7 gives group id 7. An unknown id or a LayoutPrefs failure
        // leaves memberKeys empty, and the grid ends up empty.
        String groupId = groupCat.id.substring(GROUP_PREFIX.length());
        // مفاتيح العناصر في هذه المجموعة المدموجة
        final Set<String> memberKeys = new HashSet<>();
        // The loop stops at the first group whose id matches; later duplicates are ignored.
        try {
            for (LayoutPrefs.Group g : LayoutPrefs.groups(this)) {
                if (g.id.equals(groupId)) { memberKeys.addAll(g.keys); break; }
            }
        } catch (Throwable t) {
            // مجموعة فارغة
        }
        showLoading(true);
        // Fetches the whole section with the all-items id, then onGroupMediaLoaded keeps only the
        // members.
        if (isXtream) client.media(section, ALL, new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> items) {
                onGroupMediaLoaded(section, memberKeys, items);
            }
            @Override public void onError(String message) {
                if (currentSection == section) fail(message);
            }
        });
        else source.media(section, ALL, new AccountSource.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> all) {
                onGroupMediaLoaded(section, memberKeys, all);
            }
            @Override public void onError(String message) { if (currentSection == section) fail(message); }
        });
    }

    /**
     * Items keep the order in which the server list returns them; membership is tested by each
     * item's key(). Members pass the same adult, lock and Kids filters as a category's items.
     */
    private void onGroupMediaLoaded(Models.Section section, Set<String> memberKeys, List<Models.MediaEntry> items) {
        if (currentSection != section) return;
        showLoading(false);
        Set<String> lockedItems = parental.lockedRawIds(section.name());
        boolean guardHidden = parental.enabled() && !parental.isUnlocked();
        List<Models.MediaEntry> acc = new ArrayList<>();
        for (Models.MediaEntry it : items) {
            // Matching uses item keys, not category ids, so a group can gather individual items
            // from several categories.
            if (!memberKeys.contains(it.key())) continue;
            if (parental.hideAdult() && it.adult) continue;
            if (guardHidden && ParentalStore.anyLocked(lockedItems, it)) continue;
            String name = categoryNames.get(it.categoryId);
            it.categoryName = name == null ? "" : name;
            acc.add(it);
        }
        contentAdapter.setItems(Kids.filter(this, acc));
        refreshFilterState();
    }

    /**
     * Filter order: adult items, locked items while guarded, category-name stamping, Kids.filter,
     * and finally the Arabic or foreign split for the pseudo-categories.
     */
    private void onMediaLoaded(Models.Section requestedSection, Models.Category category,
            boolean combined, Set<String> lockedItems, boolean guardHidden,
            boolean hideAdult, List<Models.MediaEntry> all) {
        if (currentSection != requestedSection) return;
        showLoading(false);
        List<Models.MediaEntry> items = new ArrayList<>();
        for (Models.MediaEntry item : all) {
            // Adult items are dropped whenever hideAdult was on at request time; locked items only
            // while the parental lock is active.
            if (hideAdult && item.adult) continue;
            if (guardHidden && ParentalStore.anyLocked(lockedItems, item)) continue;
            items.add(item);
        }
        for (Models.MediaEntry item : items) {
            // categoryNames holds only this section's last category load. An item whose categoryId
            // is missing from it gets an empty name instead of null.
            String name = categoryNames.get(item.categoryId);
            item.categoryName = name == null ? "" : name;
        }
        // Kids.filter runs after the names are set, so it sees the stamped categoryName.
        items = Kids.filter(this, items);
        if (combined) {
            final boolean wantArabic = ALL_ARABIC.equals(category.id);
            List<Models.MediaEntry> picked = new ArrayList<>();
            for (Models.MediaEntry item : items) {
                // Each item lands in exactly one of the two pseudo-categories, because the
                // classifier result has to equal wantArabic.
                if (ContentClassifier.isArabic(item) == wantArabic) picked.add(item);
            }
            items = picked;
        }
        contentAdapter.setItems(items);
        refreshFilterState();
    }

    /** فتح عنصر من رفوف الرئيسية مع تذكّر قائمة الرف وعنوانه. */
    private void openFromShelf(Models.MediaEntry item, List<Models.MediaEntry> queue, String title) {
        // Nothing else clears these, so openItem still sees the last shelf afterwards, but it uses
        // them only while HOME is the current section.
        shelfQueue = queue;
        shelfTitle = title == null ? "" : title;
        openItem(item);
    }

    /**
     * Guide callback. Items from the favourites pseudo-category zap through favourites with no
     * category id; any other guide category zaps within that category.
     */
    private void openFavoriteItem(Models.MediaEntry item,
            List<Models.MediaEntry> queue, String categoryId) {
        playLiveItem(item, FAV_CATEGORY.equals(categoryId) ? "favorites" : "category",
                FAV_CATEGORY.equals(categoryId) ? "" : categoryId);
    }

    /**
     * Starts live playback with a given zap scope. Xtream accounts go through Launcher; other
     * accounts resolve the stream URL first and then start the player with the full set of live
     * extras.
     */
    private void playLiveItem(Models.MediaEntry item, String zapScope, String categoryId) {
        // The Xtream path returns at once, and the rest of the method is for other account types.
        if (isXtream) { Launcher.playLive(this, client, item, zapScope, categoryId); return; }
        source.streamUrl(item, new AccountSource.Callback<String>() {
            @Override public void onSuccess(String url) {
                // A URL that arrives after the activity is finishing is dropped rather than
                // starting the player.
                if (isFinishing()) return;
                Intent playIntent = new Intent(HomeActivity.this, PlayerActivity.class)
                        .putExtra("url", url)
                        .putExtra("name", item.name)
                        .putExtra("content_key", item.key())
                        .putExtra("is_live", true)
                        .putExtra("stream_id", item.id)
                        .putExtra("extension", item.extension)
                        .putExtra("zap_scope", zapScope)
                        .putExtra("category_id", categoryId == null ? "" : categoryId)
                        .putExtra("catchup", item.catchupAvailable)
                        .putExtra("catchup_days", item.catchupDays)
                        .putExtra("epg_channel_id", item.epgChannelId)
                        .putExtra("imageUrl", item.imageUrl)
                        .putExtra("item_category_id", item.categoryId);
                startActivity(playIntent);
            }
            @Override public void onError(String message) {
                if (!isFinishing()) fail(message);
            }
        });
    }

    /**
     * Series and movies open the details screen. Episodes play as non-live with their series id.
     * Anything else plays directly, with the live extras and zap scope added when the item's type
     * is live.
     */
    private void openItem(Models.MediaEntry item) {
        // Movies are matched by their type string, series and episodes through the item's own
        // checks.
        if (item.isSeries() || "movie".equals(item.type)) {
            startActivity(DetailsActivity.intentFor(this, item));
        } else if (item.isEpisode()) {
            // Xtream builds the URL synchronously from the client; the other branch waits for
            // source.streamUrl and drops the result if the activity is finishing.
            if (isXtream) {
                Intent playIntent = new Intent(this, PlayerActivity.class).putExtra("url", client.streamUrl(item))
                        .putExtra("name", item.name)
                        .putExtra("content_key", item.key())
                        .putExtra("is_live", false)
                        .putExtra("stream_id", item.id)
                        .putExtra("extension", item.extension)
                        .putExtra("type", "episode")
                        .putExtra("series_id", item.seriesId)
                        .putExtra("imageUrl", item.imageUrl)
                        .putExtra("description", item.description)
                        .putExtra("item_category_id", item.categoryId);
                startActivity(playIntent);
            } else source.streamUrl(item, new AccountSource.Callback<String>() {
                @Override public void onSuccess(String url) {
                    if (isFinishing()) return;
                    Intent playIntent = new Intent(HomeActivity.this, PlayerActivity.class).putExtra("url", url)
                        .putExtra("name", item.name)
                        .putExtra("content_key", item.key())
                        .putExtra("is_live", false)
                        .putExtra("stream_id", item.id)
                        .putExtra("extension", item.extension)
                        .putExtra("type", "episode")
                        .putExtra("series_id", item.seriesId)
                        .putExtra("imageUrl", item.imageUrl)
                        .putExtra("description", item.description)
                        .putExtra("item_category_id", item.categoryId);
                    startActivity(playIntent);
                }
                @Override public void onError(String message) { if (!isFinishing()) fail(message); }
            });
        } else if (!isXtream) source.streamUrl(item, new AccountSource.Callback<String>() {
            // Non-Xtream direct play: the extras match the Xtream branch below, but the player
            // starts only after the URL is resolved.
            @Override public void onSuccess(String url) {
                if (isFinishing()) return;
                Intent playIntent = new Intent(HomeActivity.this, PlayerActivity.class).putExtra("url", url)
                        .putExtra("name", item.name)
                        .putExtra("content_key", item.key())
                        .putExtra("is_live", "live".equals(item.type))
                        .putExtra("item_category_id", item.categoryId)
                        .putExtra("imageUrl", item.imageUrl);
                // Non-live items get only the basic extras; live items add the stream, zap and
                // catch-up data.
                if ("live".equals(item.type)) {
                    playIntent.putExtra("stream_id", item.id)
                            .putExtra("extension", item.extension)
                            .putExtra("category_id", currentCategoryId);
                    // رف «شاهدت مؤخراً» يتنقل في السجل، ورف يبدأ بمفضلة يتنقل في المفضلة
                    boolean fromHistory = currentSection == Models.Section.HOME
                            && I18n.t("\u0634\u0627\u0647\u062f\u062a \u0645\u0624\u062e\u0631\u0627\u064b").equals(shelfTitle);
                    // In HOME, a shelf whose first item is a favourite makes the player zap
                    // through favourites rather than through the item's category.
                    boolean favQueue = !fromHistory && currentSection == Models.Section.HOME
                            && shelfQueue != null && !shelfQueue.isEmpty()
                            && favorites.contains(shelfQueue.get(0));
                    // Zap scope: HOME with the history shelf gives history; HOME with a favourites
                    // queue, or the FAVORITES section, gives favorites; everything else gives
                    // category.
                    playIntent.putExtra("zap_scope", fromHistory ? "history"
                            : currentSection != Models.Section.FAVORITES && !favQueue ? "category" : "favorites");
                    // currentCategoryId belongs to LIVE, so in HOME without a favourites queue the
                    // item's own categoryId replaces it.
                    if (currentSection == Models.Section.HOME && !favQueue) {
                        playIntent.putExtra("category_id", item.categoryId);
                    }
                    playIntent.putExtra("catchup", item.catchupAvailable)
                            .putExtra("catchup_days", item.catchupDays)
                            .putExtra("epg_channel_id", item.epgChannelId);
                }
                startActivity(playIntent);
            }
            @Override public void onError(String message) { if (!isFinishing()) fail(message); }
        });
        else {
            // Xtream direct play builds the URL synchronously and applies the same live extras and
            // zap-scope rules as the branch above.
            Intent liveIntent = new Intent(this, PlayerActivity.class)
                    .putExtra("url", client.streamUrl(item))
                    .putExtra("name", item.name)
                    .putExtra("content_key", item.key())
                    .putExtra("is_live", "live".equals(item.type))
                    .putExtra("item_category_id", item.categoryId)
                    .putExtra("imageUrl", item.imageUrl);
            if ("live".equals(item.type)) {
                // The category starts as the last LIVE category and may be replaced below for
                // items opened from HOME.
                liveIntent.putExtra("stream_id", item.id)
                        .putExtra("extension", item.extension)
                        .putExtra("category_id", currentCategoryId);
                // رف «شاهدت مؤخراً» يتنقل في السجل، ورف يبدأ بمفضلة يتنقل في المفضلة
                boolean fromHistory = currentSection == Models.Section.HOME
                        && I18n.t("\u0634\u0627\u0647\u062f\u062a \u0645\u0624\u062e\u0631\u0627\u064b").equals(shelfTitle);
                // Same favourites-queue test as the other branch: HOME, not the history shelf, and
                // a non-empty queue whose first item is a favourite.
                boolean favQueue = !fromHistory && currentSection == Models.Section.HOME
                        && shelfQueue != null && !shelfQueue.isEmpty()
                        && favorites.contains(shelfQueue.get(0));
                // Same scope table as above: history shelf, then favourites queue or FAVORITES
                // section, otherwise category.
                liveIntent.putExtra("zap_scope", fromHistory ? "history"
                        : currentSection != Models.Section.FAVORITES && !favQueue ? "category" : "favorites");
                // Outside a favourites queue, HOME passes the item's own categoryId so zapping
                // stays within that item's category.
                if (currentSection == Models.Section.HOME && !favQueue) {
                    liveIntent.putExtra("category_id", item.categoryId);
                }
                liveIntent.putExtra("catchup", item.catchupAvailable)
                        .putExtra("catchup_days", item.catchupDays)
                        .putExtra("epg_channel_id", item.epgChannelId);
            }
            startActivity(liveIntent);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the header keeps its size while loading.
     */
    private void showLoading(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Updates the filter button, the favourites order button, the count in the title and the empty
     * message from the adapter's counts. For example, 45 shown of 120 gives the title plus (45 /
     * 120), all 120 shown gives (120), and no items gives the plain title.
     */
    private void refreshFilterState() {
        boolean active = contentAdapter.hasActiveFilters();
        filterButton.setText(I18n.t(active ? "\u0641\u0644\u062a\u0631 \u2022" : "\u0641\u0644\u062a\u0631"));
        filterButton.setSelected(active);
        int shown = contentAdapter.shownCount();
        int total = contentAdapter.totalCount();
        // Reordering is offered only in FAVORITES and only when there is more than one item to
        // order.
        if (favOrderButton != null) {
            favOrderButton.setVisibility(currentSection == Models.Section.FAVORITES && total > 1
                    ? View.VISIBLE : View.GONE);
        }
        String title;
        if (currentSection == Models.Section.LIVE) {
            title = I18n.t("\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0628\u0627\u0634\u0631\u0629");
        } else if (currentSection == Models.Section.MOVIES) {
            title = I18n.t("\u0627\u0644\u0623\u0641\u0644\u0627\u0645");
        } else {
            title = I18n.t(currentSection == Models.Section.SERIES
                    ? "\u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a"
                    : currentSection == Models.Section.CONTINUE
                    ? "\u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629"
                    : "\u0627\u0644\u0645\u0641\u0636\u0644\u0629");
        }
        // The count is left off the title when the section has no items at all.
        contentTitle.setText(total != 0
                ? title + "  (" + (shown == total ? String.valueOf(total) : shown + " / " + total) + ")"
                : title);
        // One message is chosen when filters hide every item of a non-empty list, and another when
        // the list itself is empty.
        empty.setText(I18n.t(shown == 0 && total > 0
                ? "\u0644\u0627 \u062a\u0648\u062c\u062f \u0646\u062a\u0627\u0626\u062c \u0645\u0637\u0627\u0628\u0642\u0629 \u0644\u0644\u0641\u0644\u062a\u0631"
                : "\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u062d\u062a\u0648\u0649 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u062a\u0635\u0646\u064a\u0641"));
        // The empty label is shown whenever nothing is visible, in either case.
        empty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog is filled from the adapter's current filter state and writes all of it back on
     * Apply. Clear-all resets the adapter, and cancel changes nothing.
     */
    private void showFilterDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_filter, null);
        I18n.localize(view);
        RadioGroup language = (RadioGroup) view.findViewById(R.id.filter_language);
        RadioGroup sort = (RadioGroup) view.findViewById(R.id.filter_sort);
        RadioGroup rating = (RadioGroup) view.findViewById(R.id.filter_rating);
        CheckBox favoritesOnly = (CheckBox) view.findViewById(R.id.filter_favorites);
        CheckBox catchupOnly = (CheckBox) view.findViewById(R.id.filter_catchup);
        EditText year = (EditText) view.findViewById(R.id.filter_year);
        // Captured once, so Apply uses the section in which the dialog was opened.
        final boolean live = currentSection == Models.Section.LIVE;
        // Rating controls appear only outside LIVE and only when at least one item in the adapter
        // has a rating.
        boolean showRating = !live && contentAdapter.hasAnyRating();
        view.findViewById(R.id.filter_rating_block).setVisibility(showRating ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sort_rating).setVisibility(showRating ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.filter_year_block).setVisibility(live ? View.GONE : View.VISIBLE);
        // الإعادة (catchup) للقنوات المباشرة فقط
        catchupOnly.setVisibility(live ? View.VISIBLE : View.GONE);
        String lang = contentAdapter.languageFilter();
        // An unrecognised language value falls back to the all radio button, and an unrecognised
        // sort mode to default.
        language.check("arabic".equals(lang) ? R.id.lang_arabic
                : "foreign".equals(lang) ? R.id.lang_foreign : R.id.lang_all);
        String mode = contentAdapter.sortMode();
        sort.check("name_asc".equals(mode) ? R.id.sort_name_asc
                : "name_desc".equals(mode) ? R.id.sort_name_desc
                : "rating".equals(mode) ? R.id.sort_rating
                : "newest".equals(mode) ? R.id.sort_newest : R.id.sort_default);
        double minRating = contentAdapter.minRating();
        // The stored minimum maps to the buttons as 8.0 or more to rating_4, 6.0 or more to
        // rating_3, otherwise any. For example, 7.0 checks rating_3, and Apply then writes back
        // 6.0.
        rating.check(minRating >= 8.0 ? R.id.rating_4 : minRating >= 6.0 ? R.id.rating_3 : R.id.rating_any);
        favoritesOnly.setChecked(contentAdapter.favoritesOnly());
        catchupOnly.setChecked(contentAdapter.catchupOnly());
        year.setText(contentAdapter.yearFilter());
        // Every control is read only when Apply is pressed; the counts and title are refreshed
        // afterwards.
        new AlertDialog.Builder(this, R.style.FilterDialog).setView(view)
                .setPositiveButton(I18n.t("\u062a\u0637\u0628\u064a\u0642"), (dialog, which) -> {
                    int langId = language.getCheckedRadioButtonId();
                    contentAdapter.setLanguageFilter(langId == R.id.lang_arabic ? "arabic"
                            : langId == R.id.lang_foreign ? "foreign" : "all");
                    int sortId = sort.getCheckedRadioButtonId();
                    contentAdapter.setSort(sortId == R.id.sort_name_asc ? "name_asc"
                            : sortId == R.id.sort_name_desc ? "name_desc"
                            : sortId == R.id.sort_rating ? "rating"
                            : sortId == R.id.sort_newest ? "newest" : "default");
                    int ratingId = rating.getCheckedRadioButtonId();
                    contentAdapter.setMinRating(ratingId == R.id.rating_4 ? 8.0
                            : ratingId == R.id.rating_3 ? 6.0 : 0.0);
                    contentAdapter.setFavoritesOnly(favoritesOnly.isChecked());
                    // Catch-up filtering is stored only when the dialog was opened in LIVE; in
                    // other sections Apply always turns it off.
                    contentAdapter.setCatchupOnly(live && catchupOnly.isChecked());
                    contentAdapter.setYearFilter(year.getText().toString());
                    refreshFilterState();
                })
                .setNegativeButton(I18n.t("\u0625\u0644\u063a\u0627\u0621"), null)
                .setNeutralButton(I18n.t("\u0645\u0633\u062d \u0627\u0644\u0643\u0644"), (dialog, which) -> {
                    contentAdapter.clearFilters();
                    refreshFilterState();
                })
                .create()
                .show();
    }

    /**
     * Returns the parent of the NestedScrollView that holds the tab column, or null for the
     * top-bar and horizontal layouts, which turns off the side-key handling.
     */
    private View railColumn() {
        // عمود الشريط الجانبي إن وُجد، وإلا لا شيء
        ViewParent col = homeButton.getParent().getParent();
        if (!(col instanceof NestedScrollView)) {
            return null;
        }
        return (View) ((View) col).getParent();
    }

    /**
     * In RTL, DPAD_RIGHT counts as moving toward the rail; in LTR, DPAD_LEFT.
     */
    public static boolean towardRail(int keyCode, boolean rtl) {
        return rtl ? keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                   : keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /**
     * For example, in LTR a move from x=800 to x=300 counts as toward because 300 < 800; RTL
     * reverses the comparison.
     */
    public static boolean movedToward(int fromX, int toX, boolean rtl) {
        return rtl ? toX > fromX : toX < fromX;
    }

    /**
     * سهم أفقي نحو الشريط الجانبي: ينقل التركيز إلى زر القسم الحالي إن لم يكن
     * في الاتجاه عنصر أقرب، ويمنع الخروج الجانبي من الشريط نفسه.
     */
    private boolean railSideKey(View from, int keyCode) {
        // Horizontal D-pad handling around the side rail. It returns true only when it consumed
        // the key.
        if (from == null || from.isInTouchMode()) return false;
        View rail = railColumn();
        // Nothing to do when there is no rail or it is not visible.
        if (rail == null || !rail.isShown()) return false;
        boolean rtl = rail.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        boolean toward = towardRail(keyCode, rtl);
        // Inside the rail, a key toward the rail edge is consumed and does nothing, while a key
        // away from it is left to normal focus search.
        if (isInside(from, rail)) {
            return toward;
        }
        // Keys away from the rail are never intercepted.
        if (!toward) return false;
        // If the default focus search finds a target outside the rail that really lies further
        // toward it, normal navigation is kept; otherwise focus jumps to the current tab.
        View next = from.focusSearch(rtl ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
        if (next != null && next != from) {
            if (isInside(next, rail)) return false;
            // Positions are compared by the horizontal centres of the two views in screen
            // coordinates.
            int[] a = new int[2]; int[] b = new int[2];
            from.getLocationOnScreen(a); next.getLocationOnScreen(b);
            int fx = a[0] + from.getWidth() / 2;
            int nx = b[0] + next.getWidth() / 2;
            if (movedToward(fx, nx, rtl)) return false;
        }
        // The jump is skipped when the current tab is not shown, so focus is never sent to a
        // hidden view.
        View tab = activeTab();
        if (!tab.isShown()) return false;
        tab.requestFocus();
        return true;
    }

    /**
     * Walks up the parent chain, and also returns true when v is the ancestor itself.
     */
    private static boolean isInside(View v, View ancestor) {
        ViewParent p = v.getParent();
        while (p != null) {
            if (p == ancestor) return true;
            p = p.getParent();
        }
        return v == ancestor;
    }

    /** سهم للأعلى يصل إلى الشريط: يذهب التركيز إلى زر القسم الحالي. */
    private boolean upToTab(View from) {
        // Touch mode and missing focus are left to the system.
        if (from == null || from.isInTouchMode()) return false;
        View tabRail = (View) homeButton.getParent();
        // From inside the tab row or the logout group, normal upward navigation is kept.
        if (isInside(from, tabRail) || isInside(from, (View) findViewById(R.id.logout).getParent())) return false;

        // Redirects only when the default upward target is in the tab row or the logout group.
        // Focus then goes to the current section's tab instead of whichever tab lies geometrically
        // above.
        View next = from.focusSearch(View.FOCUS_UP);
        if (next == null) return false;
        if (!isInside(next, tabRail) && !isInside(next, (View) findViewById(R.id.logout).getParent())) return false;
        View tab = activeTab();
        if (!tab.isShown()) return false;
        tab.requestFocus();
        return true;
    }

    private void updateKidsBadge() {
        kidsBadge.setVisibility(parental.kids() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Dispatch order: the screensaver, channel digits, D-pad up to the tabs, horizontal rail
        // keys, then the colour keys, before normal dispatch.
        if (saver != null) {
            // شاشة التوقف تبتلع المفاتيح وتستيقظ بها
            if (saver.showing()) {
                // Down and up are both consumed, but only down wakes the saver, so the key that
                // wakes it does nothing else.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    saver.wake();
                }
                return true;
            }
            // Each key that reaches the screen while the saver is hidden calls arm() before it is
            // processed.
            saver.arm();
        }
        // A value of 0 or more means the event is a digit key.
        int digit = Channels.digit(event);
        // Digits go to number entry unless an EditText has focus, so numbers can still be typed
        // into the search box. Repeats are ignored, and the up event is consumed too.
        if (digit >= 0 && numEntry != null && !(getCurrentFocus() instanceof EditText)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                numEntry.key(digit);
            }
            return true;
        }
        int keyCode = event.getKeyCode();
        // Only the down event is intercepted; the matching up event goes through normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN
                && upToTab(getCurrentFocus())) {
            return true;
        }
        // Left and right are checked against the side rail only on key down.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && event.getAction() == KeyEvent.ACTION_DOWN && railSideKey(getCurrentFocus(), keyCode)) {
            return true;
        }
        // الزران الأحمر والأصفر يفتحان قائمة العنصر كالضغط المطوّل
        if ((keyCode == KeyEvent.KEYCODE_PROG_YELLOW || keyCode == KeyEvent.KEYCODE_PROG_RED)
                && getCurrentFocus() != null) {
            // Only the first down event fires the long-press; the up event and repeats are
            // consumed without action.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                getCurrentFocus().performLongClick();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch-down that wakes the saver is consumed; when wake() returns false the touch goes
        // through.
        if (saver != null && event.getAction() == MotionEvent.ACTION_DOWN && saver.wake()) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back is handled entirely by handleBack, so the default back behaviour never runs here.
        handleBack();
    }

    /**
     * Channels.load runs the check once the channel list is available, which may be after a fetch.
     */
    private void tuneNumber(int number) {
        Channels.load(this, client, () -> tuneNumberChecked(number));
    }

    /**
     * Channel numbers are 1-based: number 5 plays list index 4, and the whole list is passed as
     * the queue.
     */
    private void tuneNumberChecked(int number) {
        if (isFinishing()) return;
        List<Models.MediaEntry> channels = Channels.list();
        // Numbers outside 1..size show a toast and play nothing, including any number when the
        // list is empty.
        if (number < 1 || number > channels.size()) {
            Toast.makeText(this,
                    I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0627\u0629 \u0628\u0627\u0644\u0631\u0642\u0645 ") + number,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Launcher.playQueue(this, client, channels, number - 1);
    }

    private void lastChannel() {
        // A null slot means there is no channel to return to, which gets a toast instead of
        // playback.
        Channels.Slot slot = Channels.target(this);
        if (slot == null) {
            Toast.makeText(this,
                    I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0627\u0629 \u0633\u0627\u0628\u0642\u0629"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Launcher.playQueue(this, client, slot.queue, slot.idx);
    }

    /**
     * Plays the channel of a fired reminder in single scope. The client check skips intents that
     * arrive before onCreate has built it.
     */
    private void handleReminderIntent(Intent intent) {
        if (intent != null && intent.hasExtra("reminder_id") && client != null) {
            Reminders.Item item = Reminders.find(this, intent.getStringExtra("reminder_id"));
            // The extra is removed before playback, so the same intent delivered again, for
            // example through getIntent after a recreate, does not play a second time.
            intent.removeExtra("reminder_id");
            // The reminder is marked fired only when it is found and has a channel.
            if (item != null && item.channel != null) {
                Reminders.markFired(this, item.id);
                Models.MediaEntry channel = item.channel;
                playLiveItem(channel, "single", channel.categoryId);
            }
        }
    }

    /** أوامر جهاز التحكم من الهاتف: نص للبحث أو مفتاح. */
    private void handleRemoteCommand(String command, String text) {
        // Commands from the phone remote arrive here on the UI thread through runOnUiThread in
        // onResume.
        if (command == null) {
            return;
        }
        // Anything other than text or text: is translated into a key code and dispatched; -1 marks
        // an unknown command and is ignored.
        if (!command.equals("text") && !command.startsWith("text:")) {
            int keyCode = Launcher.keyCodeForRemoteCmd(command);
            if (keyCode != -1) {
                Launcher.dispatchRemoteKey(this, keyCode);
            }
            return;
        }
        // For example, text:news puts news into the search box. A bare text command uses the
        // separate text argument, and setting the text triggers the section filter.
        if (command.startsWith("text:")) {
            text = command.substring(5);
        }
        if (search != null && text != null) {
            search.setText(text);
        }
    }

    /**
     * Handles ACTION_SEARCH intents by running the query on the home section and recording it.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            if (query != null && search != null) {
                // HOME is selected first because switchSection clears the search text; the query
                // is set afterwards so it survives and reaches home.search through the watcher.
                if (currentSection != Models.Section.HOME) {
                    switchSection(Models.Section.HOME);
                }
                // The cursor is moved to the end so further typing appends to the query.
                search.setText(query);
                search.setSelection(search.getText().length());
                Search.remember(this, query);
            }
        }
    }

    private static Models.Section sectionFromLauncherIntent(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_SECTION);
        if (name == null) {
            return null;
        }
        // valueOf throws for unknown names, and that is caught and returned as null so the saved
        // start section applies.
        try {
            return Models.Section.valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turning Kids mode on needs a PIN; without one the user sets it first and Kids mode is
     * applied afterwards. Turning it off locks parental control and requires the PIN before
     * applyKids(false).
     */
    private void toggleKids() {
        if (!parental.kids()) {
            // When parental control is not enabled, a toast explains the PIN step before the PIN
            // dialog opens.
            if (!parental.enabled()) {
                Toast.makeText(this,
                        I18n.t("\u0639\u064a\u0651\u0646 \u0631\u0645\u0632 PIN \u0623\u0648\u0644\u0627\u064b \u0644\u062a\u0641\u0639\u064a\u0644 \u0648\u0636\u0639 \u0627\u0644\u0623\u0637\u0641\u0627\u0644"),
                        Toast.LENGTH_LONG).show();
                promptSetPin(() -> applyKids(true));
            } else applyKids(true);
        } else {
            // Locking first makes requireUnlock ask for the PIN even if the session was already
            // unlocked.
            parental.lock();
            parental.requireUnlock(this, () -> applyKids(false));
        }
    }

    /**
     * Kids.canEnter can refuse entry, which shows a toast and leaves the mode unchanged. Switching
     * either way locks or clears, updates the badge and reloads HOME so the content reflects the
     * new mode.
     */
    private void applyKids(boolean on) {
        if (on && !Kids.canEnter(this)) {
            Toast.makeText(this,
                    I18n.t("\u062e\u0644\u0635 \u0648\u0642\u062a \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629 \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0629"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        parental.setKids(on);
        // Entering Kids mode also re-locks parental control, so leaving it again requires the PIN.
        if (on) parental.lock();
        updateKidsBadge();
        Toast.makeText(this, I18n.t(on
                ? "\u062a\u0645 \u062a\u0641\u0639\u064a\u0644 \u0648\u0636\u0639 \u0627\u0644\u0623\u0637\u0641\u0627\u0644"
                : "\u062a\u0645 \u0625\u064a\u0642\u0627\u0641 \u0648\u0636\u0639 \u0627\u0644\u0623\u0637\u0641\u0627\u0644"),
                Toast.LENGTH_SHORT).show();
        // Returning to HOME rebuilds the visible content under the new Kids setting.
        switchSection(Models.Section.HOME);
    }

    private void showParentalMenu() {
        // القائمة تُفتح بالرمز إن كان له رمز
        // The options menu opens only after requireUnlock succeeds, as the existing comment
        // describes for a PIN-protected menu.
        parental.requireUnlock(this, this::showParentalOptions);
    }

    /**
     * Builds the parental menu. The options vary with the state, so clicks are matched by text
     * rather than by index.
     */
    private void showParentalOptions() {
        final ArrayList<String> opts = new ArrayList<>();
        opts.add(I18n.t(parental.enabled() ? "\u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 PIN"
                : "\u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u0631\u0642\u0627\u0628\u0629 \u0627\u0644\u0623\u0628\u0648\u064a\u0629 (\u062a\u0639\u064a\u064a\u0646 PIN)"));
        if (parental.enabled()) opts.add(I18n.t("\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u0642\u0627\u0628\u0629 \u0627\u0644\u0623\u0628\u0648\u064a\u0629"));
        opts.add((parental.kids() ? "\u2713  " : "     ") + I18n.t("\u0648\u0636\u0639 \u0627\u0644\u0623\u0637\u0641\u0627\u0644"));
        // The lock-categories option appears only when parental control is enabled and a category
        // list section (LIVE, MOVIES or SERIES) is showing.
        if (parental.enabled() && currentSection != Models.Section.FAVORITES
                && currentSection != Models.Section.CONTINUE
                && currentSection != Models.Section.GUIDE && currentSection != Models.Section.MATCHES
                && currentSection != Models.Section.HOME) {
            opts.add(I18n.t("\u0642\u0641\u0644/\u0641\u062a\u062d \u062a\u0635\u0646\u064a\u0641\u0627\u062a \u0627\u0644\u0642\u0633\u0645 \u0627\u0644\u062d\u0627\u0644\u064a\u2026"));
        }
        new AlertDialog.Builder(this, R.style.FilterDialog)
                .setTitle(I18n.t("\u0627\u0644\u0631\u0642\u0627\u0628\u0629 \u0627\u0644\u0623\u0628\u0648\u064a\u0629"))
                .setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        // Matching order: an option containing PIN (set or change) first, then the
                        // exact remove text, then the Kids text, and anything left is the category
                        // lock picker.
                        String choice = opts.get(i);
                        if (choice.contains("PIN")) promptSetPin();
                        else if (choice.equals(I18n.t("\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u0642\u0627\u0628\u0629 \u0627\u0644\u0623\u0628\u0648\u064a\u0629"))) {
                            // Removing the PIN is followed by a category reload, so categories
                            // hidden by locks return.
                            parental.setPin(null);
                            Toast.makeText(HomeActivity.this,
                                    I18n.t("\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u0642\u0627\u0628\u0629 \u0627\u0644\u0623\u0628\u0648\u064a\u0629"),
                                    Toast.LENGTH_SHORT).show();
                            if (currentSection == Models.Section.GUIDE) loadGuideCategories();
                            else if (layoutSectionKey(currentSection) != null) loadCategories(currentSection);
                        }
                        else if (choice.contains(I18n.t("\u0648\u0636\u0639 \u0627\u0644\u0623\u0637\u0641\u0627\u0644"))) toggleKids();
                        else pickLockedCategories();
                    }
                })
                .show();
    }

    /**
     * No follow-up action after saving the PIN.
     */
    private void promptSetPin() {
        promptSetPin(null);
    }

    /**
     * Saves a PIN of at least four characters after trimming, verifies it at once with the same
     * value, and then runs the optional follow-up.
     */
    private void promptSetPin(final Runnable then) {
        final EditText input = new EditText(this);
        // Numeric keyboard with masked input.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(I18n.t("\u0631\u0645\u0632 PIN \u0645\u0646 4 \u0623\u0631\u0642\u0627\u0645 \u0623\u0648 \u0623\u0643\u062b\u0631"));
        input.setTextColor(ThemeColors.FG);
        input.setHintTextColor(ThemeColors.MUTED);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this, R.style.FilterDialog)
                .setTitle(I18n.t("\u062a\u0639\u064a\u064a\u0646 \u0631\u0645\u0632 PIN"))
                .setView(input)
                .setPositiveButton(I18n.t("\u062d\u0641\u0638"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        String pin = input.getText().toString().trim();
                        // For example, 123 is rejected with a toast and the follow-up never runs;
                        // 1234 is accepted.
                        if (pin.length() < 4) {
                            Toast.makeText(HomeActivity.this,
                                    I18n.t("\u0627\u0644\u0631\u0645\u0632 \u0642\u0635\u064a\u0631 \u062c\u062f\u064b\u0627"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // verify is called right after setPin with the same value.
                        parental.setPin(pin);
                        parental.verify(pin);
                        Toast.makeText(HomeActivity.this, I18n.t("\u062a\u0645 \u062d\u0641\u0638 \u0631\u0645\u0632 PIN"),
                                Toast.LENGTH_SHORT).show();
                        if (then != null) then.run();
                    }
                })
                .setNegativeButton(I18n.t("\u0625\u0644\u063a\u0627\u0621"), null)
                .show();
    }

    /**
     * Lets the user tick which of the shown categories are locked for the current section. Each
     * tick is written to the store at once, and Done re-locks parental control and reloads the
     * category list.
     */
    private void pickLockedCategories() {
        // التصنيفات الافتراضية («الكل/عربي/أجنبي» والمجموعات) لا تُقفل
        List<Models.Category> shown = categoryAdapter.items();
        final ArrayList<Models.Category> cats = new ArrayList<>();
        for (Models.Category category : shown) {
            // Checks whether the id has any non-whitespace code point. Ids that are empty or all
            // whitespace are skipped, and synthetic ids starting with two underscores are left out
            // as well.
            for (int i = 0; i < category.id.length();) {
                int codePoint = category.id.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    if (!category.id.startsWith("__")) cats.add(category);
                    break;
                }
                i += Character.charCount(codePoint);
            }
        }
        String[] names = new String[cats.size()];
        boolean[] checked = new boolean[cats.size()];
        // The initial ticks come from the stored locked set for this section, compared by exact
        // category id.
        Set<String> locked = parental.lockedCategories(currentSection.name());
        for (int i = 0; i < cats.size(); i++) {
            names[i] = cats.get(i).name;
            checked[i] = locked.contains(cats.get(i).id);
        }
        new AlertDialog.Builder(this, R.style.FilterDialog)
                .setTitle(I18n.t("\u0627\u0644\u062a\u0635\u0646\u064a\u0641\u0627\u062a \u0627\u0644\u0645\u0642\u0641\u0648\u0644\u0629"))
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which, boolean isChecked) {
                        // Each tick toggles the stored lock immediately, so closing the dialog
                        // without Done keeps the changes; Done also locks and reloads.
                        parental.toggleCategory(currentSection.name(), cats.get(which).id);
                    }
                })
                .setPositiveButton(I18n.t("\u062a\u0645"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Locking before the reload makes the new lock set take effect at once and
                        // hides the locked categories.
                        parental.lock();
                        loadCategories(currentSection);
                    }
                })
                .show();
    }

    /**
     * The menu lists the profiles first, then five fixed entries, and a click is decoded by index.
     * With three profiles, indexes 0 to 2 are profiles, 3 adds an account, 4 renames, 5 opens
     * parental, 6 opens history and 7 the guide source.
     */
    private void showProfileMenu() {
        final List<SessionStore.Profile> profiles = store.profiles();
        ArrayList<String> items = new ArrayList<>();
        final String current = store.activeId();
        for (SessionStore.Profile p : profiles) {
            // The active profile is marked with a tick prefix, and the others get spaces so the
            // labels line up.
            items.add((p.id.equals(current) ? "\u2713  " : "     ") + I18n.label(p.label));
        }
        items.add(I18n.t("+  \u0625\u0636\u0627\u0641\u0629 \u062d\u0633\u0627\u0628 \u062c\u062f\u064a\u062f"));
        items.add(I18n.t("\u0625\u0639\u0627\u062f\u0629 \u062a\u0633\u0645\u064a\u0629 \u0627\u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u062d\u0627\u0644\u064a"));
        items.add(I18n.t("\u0627\u0644\u0631\u0642\u0627\u0628\u0629 \u0627\u0644\u0623\u0628\u0648\u064a\u0629 (PIN)"));
        items.add(I18n.t("\u0633\u062c\u0644 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629"));
        // مصدر دليل البرامج: من المزوّد أو رابط مخصص
        items.add(I18n.t("\u062f\u0644\u064a\u0644 \u0627\u0644\u0628\u0631\u0627\u0645\u062c (XMLTV)") + "  \u00b7  "
                + I18n.t(store.epgUrl().isEmpty() ? "\u0645\u0646 \u0645\u0632\u0648\u0651\u062f\u0643"
                : "\u0631\u0627\u0628\u0637 \u0645\u062e\u0635\u0651\u0635"));
        new AlertDialog.Builder(this, R.style.FilterDialog)
                .setTitle(I18n.t("\u0627\u0644\u062d\u0633\u0627\u0628\u0627\u062a"))
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Choosing the active profile again does nothing; any other profile is
                        // made active and the activity recreated.
                        if (index < profiles.size()) {
                            // التبديل إلى حساب آخر
                            if (!profiles.get(index).id.equals(current)) {
                                // recreate rebuilds the screen with the new profile's client,
                                // source and stores.
                                store.setActive(profiles.get(index).id);
                                recreate();
                            }
                        } else if (index == profiles.size()) {
                            // إضافة حساب جديد
                            startActivity(new Intent(HomeActivity.this, LoginActivity.class)
                                    .putExtra("add_profile", true));
                        } else if (index == profiles.size() + 1) {
                            promptRename();
                        } else if (index == profiles.size() + 2) {
                            showParentalMenu();
                        } else if (index == profiles.size() + 3) {
                            AppDialogs.history(HomeActivity.this, client, () -> {
                                if (currentSection == Models.Section.HOME) home.render();
                            });
                        } else {
                            GuideView.linkDialog(HomeActivity.this, () -> {
                                if (currentSection == Models.Section.GUIDE)
                                    switchSection(Models.Section.GUIDE);
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Pre-fills the current profile label. On save the trimmed text is stored under the active id
     * and the header label is refreshed.
     */
    private void promptRename() {
        final EditText input = new EditText(this);
        input.setText(profileLabel());
        input.setTextColor(ThemeColors.FG);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this, R.style.FilterDialog)
                .setTitle(I18n.t("\u0627\u0633\u0645 \u0627\u0644\u062d\u0633\u0627\u0628"))
                .setView(input)
                .setPositiveButton(I18n.t("\u062d\u0641\u0638"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // The active id is read again at save time instead of being captured
                        // earlier.
                        store.rename(store.activeId(), input.getText().toString().trim());
                        ((TextView) findViewById(R.id.profile_name)).setText(profileLabel());
                    }
                })
                .setNegativeButton(I18n.t("\u0625\u0644\u063a\u0627\u0621"), null)
                .show();
    }

    /**
     * Returns an empty label when there is no active profile.
     */
    private String profileLabel() {
        SessionStore.Profile p = store.active();
        return p == null ? "" : I18n.label(p.label);
    }

    /**
     * store is null-checked because this can be reached early in onCreate. The session is cleared
     * before the login screen opens, and this activity finishes.
     */
    private void logout() {
        if (store != null) store.clear();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Every load error ends here: the spinner is hidden and the message shown as a long toast.
     */
    private void fail(String message) {
        showLoading(false);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses this instance for launcher, reminder and search intents.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, and the reminder-extra removal, act on the new
        // intent.
        setIntent(intent);
        Models.Section section = sectionFromLauncherIntent(intent);
        // cameFromLauncher changes only when the new intent names a section; otherwise the earlier
        // value stays.
        if (section != null) {
            switchSection(section);
            cameFromLauncher = intent.getBooleanExtra(EXTRA_FROM_LAUNCHER, false);
        }
        handleReminderIntent(intent);
        handleSearchIntent(intent);
    }

    /**
     * The recreate checks come first and return early, so listeners are not registered on an
     * instance that is about to be replaced.
     */
    @Override
    public void onResume() {
        super.onResume();
        UpdateInstaller.resume(this);
        // تغيّر الحساب النشط أو مقياس الواجهة: إعادة بناء الشاشة
        if (store != null && !store.activeId().equals(activeProfileId)) {
            recreate();
            return;
        }
        // The flag is reset before recreate, so the new instance does not recreate itself again.
        if (UiScale.changed) {
            UiScale.changed = false;
            recreate();
            return;
        }
        // Registers this activity's sync listener. onPause removes it only while it is still this
        // listener.
        Sync.onChanged = syncChanged;
        Licence.onChanged = () -> {
            if (!isFinishing() && Licence.blocked(this)) {
                Licence.show(this);
            }
        };
        // After the check, a blocked licence shows its screen and otherwise a reminder may appear;
        // both steps are skipped if the activity is finishing.
        Licence.check(this, () -> {
            if (isFinishing()) {
                return;
            }
            if (Licence.blocked(this)) {
                Licence.show(this);
            } else {
                Licence.nag(this);
            }
        });
        PushNotifications.onAppOpened(this);
        PushNotifications.registerIfReady(this);
        Update.check(this);
        // The saver is created once per instance and re-armed on every resume.
        if (saver == null) {
            saver = new Saver(this);
        }
        saver.arm();
        // A changed merge version rebuilds LIVE, GUIDE or HOME through switchSection, and the
        // per-section re-renders below are then skipped.
        int mergeVersion = AppSettings.mergeVersion;
        boolean rebuilt = false;
        if (mergeSeen != mergeVersion) {
            mergeSeen = mergeVersion;
            if (currentSection == Models.Section.LIVE || currentSection == Models.Section.GUIDE
                    || currentSection == Models.Section.HOME) {
                switchSection(currentSection);
                rebuilt = true;
            }
        }
        // Picks up preference changes made on other screens before the list is refreshed.
        if (contentAdapter != null) {
            contentAdapter.refreshPreferences(this);
        }
        // CONTINUE is rebuilt on every resume so progress saved by the player is shown.
        if (currentSection == Models.Section.CONTINUE) {
            switchSection(Models.Section.CONTINUE);
        }
        if (currentSection == Models.Section.FAVORITES) {
            favoriteChanged();
        }
        // HOME re-renders its shelves and restarts the hero, which onPause stops.
        if (currentSection == Models.Section.HOME && home != null) {
            if (!rebuilt) home.render();
            home.startHero();
        }
        // The guide is re-rendered only when its pane is actually visible.
        if (!rebuilt && currentSection == Models.Section.GUIDE && guide != null && guidePane.getVisibility() == View.VISIBLE) {
            guide.render();
        }
        if (currentSection == Models.Section.MATCHES && matches != null) {
            matches.resume();
        }
        // Any pending tick is removed before posting, so only one reminder loop runs.
        if (store != null && store.hasCredentials()) {
            ticker.removeCallbacks(reminderTick);
            ticker.post(reminderTick);
        }
        // Clearing first leaves this activity with a single remote listener. Commands are moved to
        // the UI thread because they touch views.
        PhoneRemote.clearListeners();
        PhoneRemote.onCommand((command, text) -> runOnUiThread(() -> handleRemoteCommand(command, text)));
    }

    /**
     * Undoes what onResume started: the sync listener, number entry, reminder ticks, matches
     * updates, saver, hero and remote listener.
     */
    @Override
    public void onPause() {
        // Cleared only when it still points at this activity's listener, so a listener set by
        // another screen stays.
        if (Sync.onChanged == syncChanged) {
            Sync.onChanged = null;
        }
        // Cancels any channel number still being typed.
        if (numEntry != null) {
            numEntry.cancel();
        }
        ticker.removeCallbacks(reminderTick);
        if (matches != null) {
            matches.stop();
        }
        if (saver != null) {
            saver.stop();
        }
        if (home != null) {
            home.stopHero();
        }
        // The remote listener is cleared so commands are not handled while the screen is paused.
        PhoneRemote.clearListeners();
        super.onPause();
    }

    /**
     * Detaches the focus highlight and ambient tint attached in onCreate and drops the references;
     * null checks cover the early-return case.
     */
    @Override
    public void onDestroy() {
        if (search != null) {
            search.removeCallbacks(null);
        }
        // Each helper is set to null after detaching, so a repeated call does nothing.
        if (focusHighlight != null) {
            focusHighlight.detach();
            focusHighlight = null;
        }
        if (ambientTint != null) {
            ambientTint.detach();
            ambientTint = null;
        }
        super.onDestroy();
    }
}
