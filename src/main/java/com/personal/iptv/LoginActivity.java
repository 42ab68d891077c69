/*
 * Runs the sign-in screen for adding an IPTV account of one of three kinds: Xtream (server, user,
 * password), M3U (a URL or a picked device file, plus an EPG URL) or Stalker (portal plus MAC).
 * onCreate sends already signed-in users straight on, otherwise builds the card and wires the
 * tabs. selectType keeps activeType, pane visibility and D-pad links in step. signIn dispatches on
 * activeType to a validator, and each validator saves a profile through SessionStore only on
 * success before finishLogin either returns a result (add mode) or opens the start screen. M3U
 * loading runs on Net.EXECUTOR and posts its outcome back through Net.MAIN.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * شاشة الدخول: بطاقة مع شريط تاب XTREAM/M3U/STALKER،
 * ثم حقول السيرفر/المستخدم/كلمة السر أو (البورتال + MAC) أو (رابط/ملف M3U + EPG).
 */
public final class LoginActivity extends AppCompatActivity {

    /**
     * These strings are also passed to SessionStore as the profile type for M3U and Stalker
     * accounts, while the Xtream path uses the four-argument addProfile.
     */
    private static final String TYPE_XTREAM = "xtream";
    private static final String TYPE_M3U = "m3u";
    private static final String TYPE_MAC = "stalker";

    private SessionStore store;
    /** true عند إضافة حساب جديد — نرجع بعد الدخول بدل فتح الصفحة الرئيسية. */
    private boolean addProfile;
    /** الملف المختار من الجهاز (file picker) — المصدر الثاني لـ M3U إلى جانب الرابط. */
    private Uri pickedFileUri;
    private ActivityResultLauncher<String[]> filePicker;
    private String activeType = TYPE_XTREAM;

    private EditText accountLabel;
    private Button tabXtream;
    private Button tabM3u;
    private Button tabMac;
    private View paneXtream;
    private View paneM3u;
    private View paneMac;
    private EditText server;
    private EditText username;
    private EditText password;
    private EditText m3uUrl;
    private EditText m3uEpg;
    private TextView m3uFileName;
    private Button m3uPick;
    private EditText macPortal;
    private EditText macAddress;
    private Button login;
    private ProgressBar progress;
    private TextView error;

    /**
     * The base context is wrapped before attaching, so every resource lookup of this activity goes
     * through the wrapped context.
     */
    @Override public void attachBaseContext(Context newBase) {
        super.attachBaseContext(I18n.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SessionStore(this);
        // The extra decides both whether an existing session is skipped here and how finishLogin
        // ends the screen.
        addProfile = getIntent().getBooleanExtra("add_profile", false);
        // مستخدم مسجّل وليس في وضع الإضافة → الصفحة الرئيسية مباشرة.
        if (store.hasCredentials() && !addProfile) {
            openHome();
            return;
        }
        // Registration happens only after the early return above, so a user sent straight to the
        // start screen never gets a launcher; the chosen Uri arrives in onFilePicked.
        filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                this::onFilePicked);
        Brand.applyTheme(this);
        setContentView(AppResources.layout.activity_login);
        Brand.localizeBrandWord(findViewById(android.R.id.content));
        // البطاقة بعرض ثابت في الوسط إذا كانت داخل FrameLayout والشاشة أعرض منها.
        final View loginCard = findViewById(AppResources.id.login_card);
        // For example, at density 2 the card is 960 px and the margin is 64 px, so the width is
        // fixed only on screens wider than 1024 px; narrower screens keep the layout's own width.
        int cardPx = (int) (480 * getResources().getDisplayMetrics().density);
        if (loginCard.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int sw = getResources().getDisplayMetrics().widthPixels;
            int pad = (int) (32 * getResources().getDisplayMetrics().density);
            if (sw > cardPx + pad) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loginCard.getLayoutParams();
                lp.width = cardPx;
                lp.gravity = Gravity.CENTER;
                loginCard.setLayoutParams(lp);
            }
        }
        I18n.localize(this);
        EdgeInsets.apply(this);
        bindViews();
        // وضع الإضافة: زر الدخول يصبح «إضافة الحساب».
        if (addProfile) login.setText(I18n.t("إضافة الحساب"));
        // These listeners need bindViews to have run first, since the fields are null until then.
        login.setOnClickListener(v -> signIn());
        tabXtream.setOnClickListener(v -> selectType(TYPE_XTREAM));
        tabM3u.setOnClickListener(v -> selectType(TYPE_M3U));
        tabMac.setOnClickListener(v -> selectType(TYPE_MAC));
        m3uPick.setOnClickListener(v -> filePicker.launch(new String[] { "*/*" }));
        // Selecting Xtream here also sets the first D-pad links and clears the error text, so the
        // screen starts in a consistent state.
        selectType(TYPE_XTREAM);

        playCardMotion(loginCard);
    }

    private void bindViews() {
        login = findViewById(AppResources.id.login);
        progress = findViewById(AppResources.id.progress);
        error = findViewById(AppResources.id.error);
        accountLabel = findViewById(AppResources.id.account_label);
        tabXtream = findViewById(AppResources.id.tab_xtream);
        tabM3u = findViewById(AppResources.id.tab_m3u);
        tabMac = findViewById(AppResources.id.tab_mac);
        paneXtream = findViewById(AppResources.id.pane_xtream);
        paneM3u = findViewById(AppResources.id.pane_m3u);
        paneMac = findViewById(AppResources.id.pane_mac);
        server = findViewById(AppResources.id.server);
        username = findViewById(AppResources.id.username);
        password = findViewById(AppResources.id.password);
        m3uUrl = findViewById(AppResources.id.m3u_url);
        m3uEpg = findViewById(AppResources.id.m3u_epg);
        m3uFileName = findViewById(AppResources.id.m3u_file_name);
        m3uPick = findViewById(AppResources.id.m3u_pick);
        macPortal = findViewById(AppResources.id.mac_portal);
        macAddress = findViewById(AppResources.id.mac_address);
    }

    /**
     * يُدخل البطاقة عند الافتتاح حسب مستوى الحركة:
     * كامل = ظهور تدريجي + تدوير، خفيف = ظهور تدريجي فقط، إيقاف = ظهور فوري.
     */
    private void playCardMotion(View card) {
        Motion.Level level = Motion.level(this);
        if (level == Motion.Level.OFF) {
            card.setAlpha(1f);
            return;
        }
        if (level == Motion.Level.LITE) {
            // ظهور تدريجي فقط بلا تدوير.
            card.setAlpha(0f);
            card.animate().alpha(1f).setDuration(260)
                    .start();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // A camera distance scaled by density keeps the 90-degree Y rotation from being drawn with
        // heavy perspective on dense screens.
        card.setCameraDistance(8000f * density);
        card.setRotationY(-90f);
        card.setAlpha(0f);
        card.animate().alpha(1f)
                .rotationY(0f)
                .setDuration(620)
                .setInterpolator(Motion.EASE_OUT)
                .start();
    }

    /** بدّل لوحة الإدخال حسب التاب: نُظهر حقولها ونُخفي الباقي، ونضبط ربط الأسهم. */
    private void selectType(String type) {
        // activeType must be set before bridgeDpad runs, because bridgeDpad reads it to decide
        // whether to link the Xtream fields.
        activeType = type;
        paneXtream.setVisibility(TYPE_XTREAM.equals(type) ? View.VISIBLE : View.GONE);
        paneM3u.setVisibility(TYPE_M3U.equals(type) ? View.VISIBLE : View.GONE);
        paneMac.setVisibility(TYPE_MAC.equals(type) ? View.VISIBLE : View.GONE);
        styleTab(tabXtream, TYPE_XTREAM.equals(type));
        styleTab(tabM3u, TYPE_M3U.equals(type));
        styleTab(tabMac, TYPE_MAC.equals(type));
        error.setText("");
        bridgeDpad(lastFieldOf(type));
    }

    /** الحقل الأخير في لوحة النوع المختار. */
    private View lastFieldOf(String type) {
        // Returns the last field of each pane: the EPG field for M3U, the MAC field for Stalker,
        // and the password for any other value, so an unknown type falls back to the Xtream pane.
        return TYPE_M3U.equals(type) ? m3uEpg : (TYPE_MAC.equals(type) ? findViewById(AppResources.id.mac_address) : password);
    }

    /**
     * يربط الأسهم بين حقول Xtream، ويجعل السهم الأعلى من حقل تسمية الحساب يعود إلى الحقل الأخير الظاهر.
     */
    private void bridgeDpad(View last) {
        View labelField = findViewById(AppResources.id.account_label);
        if (TYPE_XTREAM.equals(activeType)) {
            username.setNextFocusDownId(AppResources.id.password);
            password.setNextFocusUpId(AppResources.id.username);
            // These Xtream links are set only while Xtream is active, but nothing here removes
            // them afterwards, so they stay in place after switching tabs.
            password.setNextFocusDownId(AppResources.id.account_label);
        }
        // Pointing the label's up-arrow at the visible pane's last field keeps D-pad focus from
        // jumping into a pane that is GONE.
        if (labelField != null && last != null) labelField.setNextFocusUpId(last.getId());
    }

    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Disabling the button while a request runs stops a second submission from starting
        // another validation in parallel.
        login.setEnabled(!loading);
        error.setText("");
    }

    /** يكتب الخطأ ويحوّل الروابط فيه إلى روابط قابلة للنقر. */
    private void showError(String message) {
        error.setText(message);
        // Linkify only marks web URLs in the text, and the movement method is what makes those
        // spans respond to clicks.
        android.text.util.Linkify.addLinks(error, android.text.util.Linkify.WEB_URLS);
        error.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    /** تسمية الحساب اختيارية من المستخدم — null عند الفراغ. */
    private String label() {
        String t = accountLabel.getText().toString().trim();
        return t.isEmpty() ? null : t;
    }

    /** إغلاق شاشة الدخول بعد نجاح إضافة الحساب: setResult+finish عند الإضافة، وإلا فتح الواجهة. */
    private void finishLogin() {
        if (addProfile) {
            // The caller that launched with add_profile receives RESULT_OK, and no new start
            // screen is opened on top of it.
            setResult(android.app.Activity.RESULT_OK);
            finish();
        } else {
            openHome();
        }
    }

    /** هل الجهاز تلفاز (leanback)؟ يحدّ عدد عناصر M3U بـ M3uClient.DEFAULT_TV_LIMIT. */
    private boolean isTv() {
        try {
            return getPackageManager().hasSystemFeature("android.software.leanback");
        } catch (Exception e) {
            // Any failure of the feature query is treated as not a TV.
            return false;
        }
    }

    private void signIn() {
        if (TYPE_M3U.equals(activeType)) signInM3u();
        else if (TYPE_MAC.equals(activeType)) signInMac();
        else signInXtream();
    }

    /** يتحقق من بيانات Xtream عبر السيرفر ثم يحفظ الحساب. */
    private void signInXtream() {
        String serverUrl = server.getText().toString().trim();
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        // server and user were trimmed, but String.trim removes only characters up to U+0020. A
        // server made only of em spaces survives trim and is still rejected here. The password is
        // not trimmed, so " a " is kept with its spaces while "   " is rejected.
        if (hasAnyNonWhitespace(serverUrl)
                && hasAnyNonWhitespace(user)
                && hasAnyNonWhitespace(pass)) {
            setLoading(true);
            new XtreamClient(serverUrl, user, pass).validate(new XtreamClient.Callback<Boolean>() {
                @Override public void onSuccess(Boolean v) {
                    // The Boolean passed to onSuccess is not examined; reaching onSuccess is
                    // enough to save the profile.
                    store.addProfile(label(), serverUrl, user, pass);
                    finishLogin();
                }

                @Override public void onError(String message) {
                    setLoading(false);
                    showError(message);
                }
            });
        } else {
            error.setText(I18n.t("أدخل رابط السيرفر واسم المستخدم وكلمة المرور"));
        }
    }

    /** هل يحتوي النص على محرف واحد على الأقل غير المسافات البيضاء؟ */
    private static boolean hasAnyNonWhitespace(String text) {
        int length = text.length();
        // The loop advances by code points, so a surrogate pair is tested as one character. An
        // empty string returns false.
        for (int i = 0; i < length; ) {
            int codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return true;
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * يحمّل قائمة M3U من الملف المختار أو من الرابط في الخلفية، ويتأكد أنها غير فارغة قبل حفظ الحساب.
     */
    private void signInM3u() {
        String url = m3uUrl.getText().toString().trim();
        String epgUrl = m3uEpg.getText().toString().trim();
        if (url.isEmpty() && pickedFileUri == null) {
            error.setText(I18n.t("أدخل رابط M3U أو اختر ملفاً من الجهاز"));
            return;
        }
        setLoading(true);
        // A picked file takes precedence over the typed URL, and the same choice decides what gets
        // stored as the source.
        String source = pickedFileUri != null ? pickedFileUri.toString() : url;
        Net.EXECUTOR.execute(() -> {
            try {
                // The entry limit is M3uClient.DEFAULT_TV_LIMIT on a TV and 0 otherwise, and it
                // goes to either the file parser or the URL loader.
                int limit = isTv() ? M3uClient.DEFAULT_TV_LIMIT : 0;
                // The field is read once into a local, so the null check and the parse use the
                // same Uri.
                Uri picked = pickedFileUri;
                M3uClient.Result result = picked != null ? parseFile(picked, limit)
                        : M3uClient.load(url, limit);
                // A list with no live, movie or series entries counts as a failure. It is thrown
                // as an IOException so it reaches the same catch block and its message is shown.
                if (result.live.size()
                        + result.movies.size()
                        + result.series.size()
                        <= 0) {
                    throw new IOException(
                            LoginErrors.forPlaylist(0, false).lineWithAction());
                }
                // Without a typed EPG link, the playlist's own url-tvg is taken.
                Net.MAIN.post(() -> m3uLoadSucceeded(source, epgUrl.isEmpty() ? result.epgUrl : epgUrl));
            } catch (Exception e) {
                // Network errors get a message built from the exception's simple class name, its
                // message and whether the internet is up. Any other error shows its own message,
                // or a generic one when that message is null.
                String raw =
                        LoginErrors.isNetwork(e)
                                ? LoginErrors.forNetFailure(
                                        LoginErrors.forException(e.getClass().getSimpleName(), e.getMessage()),
                                        Net.internetUp()).lineWithAction()
                                : e.getMessage() == null
                                        ? I18n.t("تعذر تحميل قائمة M3U")
                                        : e.getMessage();
                // Both outcomes are posted to the main thread because they touch views and finish
                // the activity.
                Net.MAIN.post(() -> m3uLoadFailed(raw));
            }
        });
    }

    /** يحفظ المصدر (ملف مختار أو رابط) مع رابط EPG مفصولين بـ «|» ثم يُكمل الدخول. */
    private void m3uLoadSucceeded(String playlistUrl, String epgUrl) {
        // An M3U profile keeps playlist and EPG in one field with empty user and password; a
        // playlist "list.m3u" with no EPG is stored as "list.m3u|".
        store.addProfile(label(), playlistUrl + "|" + epgUrl, "", "", TYPE_M3U);
        // The guide reads the link per profile (SessionStore.epgUrl), so it is stored there too.
        store.setEpgUrl(epgUrl);
        finishLogin();
    }

    private void onFilePicked(Uri uri) {
        if (uri == null) return;
        try {
            // A persisted read grant lets the content Uri stored in the profile be reopened later.
            // If granting fails, the error is ignored and the Uri is still used for this sign-in.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) { }
        pickedFileUri = uri;
        String name = uri.getLastPathSegment();
        // The last path segment is only a display name; the full Uri is what gets parsed and
        // saved.
        m3uFileName.setText(name != null ? name : uri.toString());
    }

    /** يفتح الواجهة حسب القسم المختار للبدء: المشغّل (LauncherActivity) أو الرئيسية (HomeActivity). */
    private void openHome() {
        Sync.soon();
        // The start section setting picks the target, LauncherActivity for LAUNCHER and
        // HomeActivity for everything else. Finishing afterwards removes the login screen from the
        // back stack.
        Class<?> target = new AppSettings(this).startSection() == Models.Section.LAUNCHER ? LauncherActivity.class : HomeActivity.class;
        startActivity(new Intent(this, target));
        finish();
    }

    private M3uClient.Result parseFile(Uri uri, int limit) throws IOException {
        // try-with-resources closes the stream after parsing, even when parse throws.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(I18n.t("تعذر فتح ملف M3U — أعد اختياره"));
            return M3uClient.parse(in, limit);
        }
    }

    /** فشل تحميل قائمة M3U: نوقف التحميل ونعرض الرسالة. */
    private void m3uLoadFailed(String message) {
        setLoading(false);
        showError(message);
    }

    private void signInMac() {
        String portal = macPortal.getText().toString().trim();
        String mac = macAddress.getText().toString().trim();
        if (portal.isEmpty() || mac.isEmpty()) {
            error.setText(I18n.t("أدخل رابط البورتال وعنوان MAC"));
            return;
        }
        setLoading(true);
        // The client gets the portal, the MAC, the TV flag, two nulls and Net.MAIN::post, the same
        // main-thread posting used by the M3U path.
        StalkerClient client =
                new StalkerClient(
                        portal,
                        mac,
                        null,
                        isTv(),
                        null,
                        Net.MAIN::post);
        client.validate(
                new StalkerClient.Callback<Boolean>() {
                    @Override public void onSuccess(Boolean value) {
                        // The MAC is saved in its normalized form, while the portal is saved as
                        // typed after trimming.
                        store.addProfile(label(), portal, StalkerClient.normalizeMac(mac), "", TYPE_MAC);
                        finishLogin();
                    }

                    @Override public void onError(String message) {
                        setLoading(false);
                        // An empty or null error from the client is replaced by a fixed hint about
                        // the portal URL and MAC.
                        showError(
                                message == null || message.isEmpty()
                                        ? I18n.t("تعذر الاتصال بالبورتال — تحقق من الرابط وعنوان MAC")
                                        : message);
                    }
                });
    }

    private void styleTab(Button tab, boolean selected) {
        tab.setBackgroundResource(
                selected ? AppResources.drawable.primary_button : AppResources.drawable.secondary_button);
        // The selected tab takes the primary button background with accent text, and the others
        // take the secondary look.
        tab.setTextColor(selected ? ThemeColors.ACCENT_INK : ThemeColors.FG);
    }

}
