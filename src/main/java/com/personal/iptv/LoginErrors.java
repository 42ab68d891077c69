/*
 * Turns low-level failures into user-facing results, each pairing a cause and next step in Arabic
 * and English with an optional guide anchor. forException, forHttpStatus and forLicenseKey always
 * return an Info. forPlaylist and forXtreamUserInfo return null when nothing is wrong.
 * forNetFailure is a second pass that takes an already-classified Info plus the device's online
 * state and rewrites only network-family keys. isNetwork is a separate yes/no check over a
 * throwable's cause chain. Because Info keeps both languages and picks one when read, a result can
 * be stored and shown again after the language changes.
 */
package com.personal.iptv;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * One bilingual taxonomy of **login / connection** failures so every screen tells the user the
 * same clear, actionable thing.
 *
 * <p>Each result carries a plain cause in the user's language and one concrete next step that
 * opens the matching {@code /guides/<anchor>} page.
 *
 * <p>It holds no state. Every {@link Info} carries an Arabic line and an English line;
 * {@link Info#line()} picks by the app-language toggle ({@link I18n#en()}) so the same result
 * re-renders when the user flips the language.
 */
final class LoginErrors {

    /** Base URL of the guide pages. */
    static final String GUIDE_BASE = "https://app.example/guides/";

    /** Offline notice — identical wording everywhere we know the device has no route out. */
    static final String OFFLINE_AR = "الجهاز غير متصل بالإنترنت — تحقق من الواي فاي أو كابل الشبكة ثم حاول مرة أخرى.";
    /**
     * forNetFailure builds every "offline" Info from this pair, so changing either string changes
     * the offline message shown by every caller.
     */
    static final String OFFLINE_EN = "This device is not connected to the internet — check the Wi-Fi or network cable, then try again.";

    /** A classified, bilingual failure with one concrete next step. */
    public static final class Info {
        /** Stable key for the code (never shown to the user raw). */
        final String key;
        /**
         * Both translations are kept, and line() chooses between them each time it is called, so
         * neither string is ever pre-selected.
         */
        final String ar;
        final String en;
        /** URL fragment under {@link #GUIDE_BASE}, e.g. {@code "troubleshooting#bad-url"}; "" for none. */
        final String anchor;

        /**
         * Nothing here checks for null. Every factory in this class passes a non-null key and
         * anchor, and that matters: helpUrl and lineWithAction call anchor.isEmpty(), and
         * forNetFailure calls key.equals.
         */
        public Info(String key, String ar, String en, String anchor) {
            this.key = key;
            this.ar = ar;
            this.en = en;
            this.anchor = anchor;
        }

        /** The exact guide page this result deep-links to ("" if it has none). */
        public String helpUrl() {
            // For example, the anchor "troubleshooting#bad-url" yields GUIDE_BASE followed by that
            // fragment. An empty anchor yields "" rather than the bare base URL.
            return anchor.isEmpty() ? "" : GUIDE_BASE + anchor;
        }

        /** The line in the active app language — Arabic by default, English in English mode. */
        public String line() {
            // The toggle is read on every call instead of being captured at construction, which is
            // what lets a stored Info change language when the user flips it.
            return I18n.en() ? en : ar;
        }

        /** The line plus a labelled "see the guide" URL, or the bare line when there is no guide. */
        public String lineWithAction() {
            String l = line();
            if (anchor.isEmpty()) {
                return l;
            }
            // The language is checked again for the label, so the label and the cause line always
            // match. The result has two lines: the cause, then the label, an arrow and the full
            // guide URL.
            return l + "\n" + (I18n.en() ? "See the guide" : "شوف الشرح") + " → " + helpUrl();
        }
    }

    /**
     * The private constructor blocks instantiation, since everything here is static.
     */
    private LoginErrors() {}

    // ─── Plain-exception classifier ───────────────────────────────────────────────────────────────

    /**
     * Map an exception's class name + message to a network {@link Info}: DNS/unknown host, timeout,
     * SSL, malformed URL, connect-refused/unreachable, or a generic network failure.
     */
    public static Info forException(String className, String message) {
        // Null inputs are normalised to "" so the contains and matches calls below cannot throw.
        // With both inputs null, no branch matches and the generic "net" result is returned.
        String m = message == null ? "" : message;
        String c = className == null ? "" : className;
        // Branches are tried in order, and the first match wins. Each regex is wrapped in .*
        // because String.matches must match the whole message, and (?i) makes it case-insensitive.
        // The class test is a substring test, so a fully qualified name such as
        // java.net.UnknownHostException also matches.
        if (c.contains("UnknownHostException") || m.matches("(?i).*(unknown host|no address associated|nodename nor servname|unresolved address).*")) {
            return new Info("dns",
                    "تعذر العثور على عنوان السيرفر — تأكد من كتابة الرابط صحيحاً ومن اتصال الجهاز بالإنترنت.",
                    "Could not find the server address — check the link is typed correctly and that the device is online.",
                    "troubleshooting#no-internet");
        }
        // Because this check comes before the connect check, class "java.net.ConnectException"
        // with the message "connect timed out" is classified as "timeout", not "no_internet". The
        // pattern accepts "timeout", "time out" and "timed out".
        if (c.contains("SocketTimeoutException") || m.matches("(?i).*(timed? ?out).*")) {
            return new Info("timeout",
                    "السيرفر لا يستجيب (انتهت مهلة الاتصال) — جرّب مرة أخرى أو تأكد من اتصالك بالإنترنت.",
                    "The server is not responding (connection timed out) — try again, or check your internet.",
                    "troubleshooting#no-internet");
        }
        // Any message containing "ssl", "certificate" or "handshake" in any case lands here, even
        // if the class name points elsewhere, unless an earlier branch already matched.
        if (c.contains("SSLException") || c.contains("CertificateException") || m.matches("(?i).*(ssl|certificate|handshake).*")) {
            return new Info("ssl",
                    "تعذر تأمين الاتصال بالسيرفر (مشكلة SSL/الشهادة) — تحقق من الرابط (http:// أو https://).",
                    "Could not secure the connection to the server (SSL/certificate problem) — check the link (http:// or https://).",
                    "troubleshooting#bad-url");
        }
        if (c.contains("MalformedURLException") || m.matches("(?i).*(malformed|no protocol|illegal character|failed to parse url).*")) {
            return new Info("bad_url",
                    "رابط السيرفر غير صحيح — تأكد أنه يبدأ بـ http:// أو https:// وبدون مسافات.",
                    "The server URL is not valid — make sure it starts with http:// or https:// and has no spaces.",
                    "troubleshooting#bad-url");
        }
        // A ConnectException whose message names none of the earlier patterns ends up here as
        // "no_internet", which forNetFailure later treats as a network failure.
        if (c.contains("ConnectException") || m.matches("(?i).*(connection refused|network is unreachable|no route to host|econnrefused|enetunreach).*")) {
            return new Info("no_internet",
                    "تعذر الوصول إلى الإنترنت أو السيرفر — تحقق من اتصال الجهاز بالإنترنت.",
                    "Could not reach the internet or the server — check your device's internet connection.",
                    "troubleshooting#no-internet");
        }
        // The fallback key "net" belongs to the network family, so forNetFailure can still refine
        // it once the online state is known.
        return new Info("net",
                "تعذر الاتصال بالسيرفر.",
                "Could not reach the server.",
                "troubleshooting#no-internet");
    }

    // ─── HTTP status classifier ──────────────────────────────────────────────────────────────────

    /** Map an HTTP error status from the server (401/403/404/5xx). */
    public static Info forHttpStatus(int status) {
        // 401 and 403 get the same result, so the user is always told the credentials are wrong.
        if (status == 401 || status == 403) {
            return new Info("wrong_login", "اسم المستخدم أو كلمة المرور غير صحيحة.", "Wrong username or password.", "troubleshooting#wrong-login");
        }
        if (status == 404) {
            return new Info("not_found", "رابط السيرفر غير موجود (404) — تأكد من الرابط مع مزوّدك.",
                    "The server URL was not found (404) — confirm the address with your provider.", "troubleshooting#bad-url");
        }
        // Every status from 500 upward, with no upper bound, maps to a single server-side message.
        if (status >= 500) {
            return new Info("server_error", "السيرفر لا يستجيب الآن (خطأ من جهة السيرفر) — جرّب بعد قليل.",
                    "The server is not responding right now (a server-side error) — try again shortly.", "troubleshooting#no-internet");
        }
        // Any other status, including non-error codes below 400, gets a generic result whose key
        // embeds the number. For example, 400 gives the key "http_400" and the text "Server error:
        // HTTP 400".
        return new Info("http_" + status, "خطأ من السيرفر: HTTP " + status, "Server error: HTTP " + status, "troubleshooting#no-internet");
    }

    // ─── Licence reason mapper ───────────────────────────────────────────────────────────────────

    /** Map the licence server's {@code reason} code to a bilingual {@link Info}. */
    public static Info forLicenseKey(String reason) {
        // A null reason becomes "" and falls to the default branch, which reports the key
        // "unknown".
        String r = reason == null ? "" : reason;
        // The known branches reuse the reason itself as the Info key, so those keys match the
        // licence server's codes one-to-one.
        switch (r) {
            case "max_devices":
                return new Info(r, "الكود مفعّل على كل الأجهزة المسموحة. أزل جهازاً قديماً من «صفحة اشتراكي» أو زوّد عدد الأجهزة.",
                        "The code is already active on every device it allows. Remove an old device from \"My subscription\", or increase the device count.", "family#device-limit");
            case "expired_code":
                return new Info(r, "انتهت صلاحية هذا الكود.", "This code has expired.", "family#code-expired");
            case "code_redeem_expired":
                return new Info(r, "انتهت فترة تفعيل هذا الكود قبل استخدامه لأول مرة — اطلب كوداً جديداً.",
                        "This code's activation window ended before it was ever used — request a new code.", "family#code-redeem-expired");
            case "banned":
                // An empty anchor makes helpUrl return "" and lineWithAction show only the line,
                // with no guide link.
                return new Info(r, "تم إيقاف هذا الجهاز. تواصل مع الدعم.", "This device has been suspended. Contact support.", "");
            case "rate_limited":
                return new Info(r, "محاولات كثيرة، حاول بعد دقيقة.", "Too many attempts, try again in a minute.", "");
            // Because the key here is "net", passing this result through forNetFailure turns it
            // into the offline or the unreachable-server message.
            case "net":
                return new Info(r, "تعذر الاتصال بخادم الاشتراك.", "Could not reach the licence server.", "troubleshooting#no-internet");
            case "bad_code":
                return new Info(r, "الكود غير صحيح — تأكد من كتابته كما استلمته (12 حرفاً ورقماً).",
                        "The code is not correct — check it matches exactly what you received (12 letters/digits).", "family#bad-code");
            default:
                // An unrecognised non-empty reason keeps its own text as the key, but the user
                // sees only the generic line.
                return new Info(r.isEmpty() ? "unknown" : r, "تعذر التفعيل.", "Could not activate.", "");
        }
    }

    // ─── Offline re-classifier ───────────────────────────────────────────────────────────────────

    /**
     * Re-classify network-family failures by whether the device is online. When the device is
     * definitely offline, they collapse to a single offline line. When it is online, the message
     * points at the link/port/server instead of the internet. Non-network results pass through
     * untouched.
     *
     * <p>{@code online}: {@code true} = reachable, {@code false} = definitely offline, {@code null} =
     * unknown — then the underlying classification is left alone.
     */
    public static Info forNetFailure(Info info, Boolean online) {
        // When the online state is unknown, the input is returned as-is, including a null info.
        if (info == null || online == null) {
            return info;
        }
        String k = info.key;
        // Only these five keys are rewritten. "offline" is included so that a result already
        // marked offline can be re-classified once the device is known to be online. The keys
        // produced below, such as "refused", are not in the list, so running this method a second
        // time leaves them alone.
        boolean netFamily = k.equals("dns") || k.equals("timeout") || k.equals("no_internet")
                || k.equals("net") || k.equals("offline");
        if (!netFamily) {
            return info; // not a network failure — keep the original message
        }
        // Unboxing the Boolean is only reached after the null check above.
        if (!online) {
            return new Info("offline", OFFLINE_AR, OFFLINE_EN, "troubleshooting#no-internet");
        }
        // The internet works, but this server can't be reached — point at the link/port/server.
        switch (k) {
            case "timeout":
                // server too slow
                return new Info("timeout_online",
                        "الإنترنت يعمل، لكن سيرفر مزوّدك لم يرد في الوقت المحدد — جرّب بعد قليل، أو تأكد من الرابط.",
                        "The internet works, but your provider's server did not answer in time — try again shortly, or check the link.",
                        "troubleshooting#no-internet");
            case "dns":
                // host name doesn't resolve
                return new Info("dns_online",
                        "الإنترنت يعمل، لكن عنوان السيرفر غير موجود على شبكتك — تأكد من كتابة الرابط، أو اسأل مزوّدك إن كان غيّره، وقد يكون محجوباً لدى شركة الإنترنت.",
                        "The internet works, but the server address does not exist on your network — check the link, ask your provider if it changed, or it may be blocked by your internet company.",
                        "troubleshooting#bad-url");
            case "no_internet":
                // connection refused / no route to host
                return new Info("refused",
                        "الإنترنت يعمل، لكن السيرفر رفض الاتصال — تأكد من رقم المنفذ (port) في الرابط، أو أن سيرفر مزوّدك يعمل.",
                        "The internet works, but the server refused the connection — check the port number in the link, or whether your provider's server is up.",
                        "troubleshooting#bad-url");
            // This branch covers "net" and "offline", the two keys that carry no more specific
            // cause.
            default: // "net" / "offline"
                return new Info("unreachable_online",
                        "الإنترنت يعمل، لكن سيرفر مزوّدك لا يرد على هذا الجهاز — تأكد من الرابط ورقم المنفذ، وقد يكون السيرفر متوقفاً أو محجوباً على شبكتك.",
                        "The internet works, but your provider's server does not answer this device — check the link and port; the server may be down or blocked on your network.",
                        "troubleshooting#bad-url");
        }
    }

    // ─── Playlist-content verdict ────────────────────────────────────────────────────────────────

    /**
     * Verdict on a fetched playlist: a web page instead of an M3U, or an empty list.
     * Returns {@code null} when the playlist is usable.
     */
    public static Info forPlaylist(int channelCount, boolean looksLikeHtml) {
        // The HTML check runs first, so a web page that yields zero channels is reported as
        // invalid content, not as an empty playlist.
        if (looksLikeHtml) {
            return new Info("invalid_content", "الرابط لا يرجع قائمة M3U (رجع صفحة ويب) — تأكد من الرابط مع مزوّدك.",
                    "The link did not return an M3U playlist (it returned a web page) — confirm the link with your provider.",
                    "troubleshooting#bad-url");
        }
        // A negative count is treated the same as zero.
        if (channelCount <= 0) {
            return new Info("empty_playlist", "القائمة فارغة ولا تحتوي على أي قناة — تأكد من الرابط مع مزوّدك.",
                    "The playlist is empty — it has no channels. Confirm the link with your provider.",
                    "troubleshooting#empty-playlist");
        }
        // A null result means the playlist is usable, so callers must check for null before
        // calling line().
        return null;
    }

    // ─── Xtream account verdict ──────────────────────────────────────────────────────────────────

    /**
     * Verdict for Xtream account info ({@code auth}, {@code status}, active and maximum
     * connections). {@code authRaw} is the raw {@code auth} value ("1" or {@code true} = ok).
     * Returns {@code null} when the account is healthy.
     */
    public static Info forXtreamUserInfo(Object authRaw, String status, int activeCons, int maxConnections) {
        // Three values count as a good login: the string "1", any value whose String.valueOf is
        // "1" (such as the integer 1), and Boolean.TRUE. The string "true" fails both tests and is
        // reported as a wrong login.
        boolean authOk = authRaw != null
                && ("1".equals(String.valueOf(authRaw)) || Boolean.TRUE.equals(authRaw));
        if (!authOk) {
            return new Info("wrong_login", "بيانات الدخول غير صحيحة — تأكد من اسم المستخدم وكلمة المرور كما أرسلها المزوّد.",
                    "Wrong login details — check the username and password exactly as your provider sent them.", "troubleshooting#wrong-login");
        }
        // The status is trimmed and compared without regard to case, so " expired " still matches.
        // A null status never matches.
        String s = status == null ? "" : status.trim();
        if (s.equalsIgnoreCase("Expired") || s.equalsIgnoreCase("Disabled") || s.equalsIgnoreCase("Banned")) {
            return new Info("provider_expired", "اشتراكك عند المزوّد منتهي أو موقوف — تواصل مع مزوّد الاشتراك (نحن لا نبيع محتوى).",
                    "Your subscription with the provider has expired or is disabled — contact your subscription provider (we do not sell content).", "troubleshooting#provider-expired");
        }
        // A maxConnections of zero or less skips this check entirely. With 2 active and a maximum
        // of 2, the limit is reported as reached, because the comparison is >=.
        if (maxConnections > 0 && activeCons >= maxConnections) {
            return new Info("max_connections", "عدد الاتصالات المسموح بها عند مزوّدك مستخدم بالكامل — أغلق جهازاً آخر يستخدم نفس الاشتراك ثم أعد المحاولة.",
                    "Your provider's allowed connections are all in use — close another device using the same subscription, then try again.", "troubleshooting#max-connections");
        }
        return null;
    }

    /** Is this throwable (or any of its causes) a network/connectivity failure? */
    public static boolean isNetwork(Throwable t) {
        // The loop walks the getCause chain, so an outer exception wrapping a
        // SocketTimeoutException still returns true. It returns false once the chain ends without
        // any of the listed types.
        Throwable c = t;
        while (c != null) {
            if (c instanceof UnknownHostException || c instanceof SocketTimeoutException
                    || c instanceof ConnectException || c instanceof NoRouteToHostException
                    || c instanceof SSLException
                    || c instanceof MalformedURLException) {
                return true;
            }
            c = c.getCause();
        }
        return false;
    }
}
