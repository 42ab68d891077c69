/*
 * Keeps parental-control settings in a private preferences file: a hashed PIN, a kids flag and,
 * per tab, a set of locked category strings, each of which may be a comma-separated union of raw
 * ids. Lock checks flatten those unions and match any raw id of an item against them. The unlocked
 * flag is static, so one correct PIN through verify() or the requireUnlock() dialog opens content
 * for every instance until lock() or PIN removal. The dialog path goes through verify(), and the
 * callback runs only after it succeeds or when no PIN is set.
 */
package com.personal.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Per-category parental controls. The PIN is stored as a salted SHA-256 hash
 * (the PIN string itself is never on disk); a correct entry unlocks all
 * locked content for the rest of the process, or until lock().
 */
final class ParentalStore {

    /** Context-free callback run once access has been granted. */
    public interface Unlocked { void run(); }

    /**
     * Prepended to the PIN before hashing, so the stored digest depends on both; changing it makes
     * every stored PIN stop matching.
     */
    private static final String SALT = "hooksha-parental-v1";
    /**
     * Static and held only in memory, so it is shared by all instances and gone when the process
     * ends; an unlock never survives a restart.
     */
    private static boolean unlockedThisSession;

    private final SharedPreferences prefs;

    public ParentalStore(Context context) {
        prefs = context.getSharedPreferences("parental", Context.MODE_PRIVATE);
    }

    public boolean enabled() {
        // Parental control counts as on exactly when a non-blank PIN hash is stored; setPin
        // removes the key for a blank PIN.
        return !prefs.getString("pin", "").isBlank();
    }

    public boolean hideAdult() {
        return true; // adult content is always hidden
    }

    public boolean kids() {
        return prefs.getBoolean("kids", false);
    }

    public void setKids(boolean on) {
        prefs.edit().putBoolean("kids", on).apply();
    }

    /** Lock state of a comma-separated union of raw category ids in a tab. */
    public boolean isLocked(String tab, String raw) {
        // All three must hold: with no PIN nothing is locked, and after a correct PIN nothing is
        // locked either, whatever the locked sets contain.
        return enabled() && !unlockedThisSession
                && anyLocked(lockedRawIds(tab), raw);
    }

    public Set<String> lockedCategories(String tab) {
        // Copied into a new set so callers, including toggleCategory, can change it without
        // touching the set the preferences returned.
        return new HashSet<>(prefs.getStringSet("locked_" + tab, new HashSet<>()));
    }

    /** Every locked raw id in a tab, flattened across comma-separated unions. */
    public Set<String> lockedRawIds(String tab) {
        Set<String> out = new HashSet<>();
        // Example: stored {"3,7", "9"} flattens to {"3", "7", "9"}, so a single id matches even
        // when it was locked as part of a union.
        for (String raw : lockedCategories(tab))
            for (String r : raw.split(",")) out.add(r);
        return out;
    }

    public static boolean anyLocked(Set<String> locked, String rawUnion) {
        // A null union counts as unlocked. Example: locked {"3", "7", "9"} and union "5,7" returns
        // true at "7".
        if (rawUnion == null) return false;
        for (String r : rawUnion.split(",")) if (locked.contains(r)) return true;
        return false;
    }

    /** True when any raw category of the entry is locked. */
    public static boolean anyLocked(Set<String> locked, Models.MediaEntry entry) {
        for (String r : entry.rawCategories()) if (locked.contains(r)) return true;
        return false;
    }

    public void toggleCategory(String tab, String raw) {
        Set<String> locked = lockedCategories(tab);
        // remove() returns false when the string was absent, so one call flips the state. The
        // string is matched whole, so "3,7" and "7,3" are separate entries.
        if (!locked.remove(raw)) locked.add(raw);
        prefs.edit().putStringSet("locked_" + tab, locked).apply();
    }

    public void setPin(String pin) {
        if (pin == null || pin.isBlank()) {
            prefs.edit().remove("pin").apply();
            unlockedThisSession = false; // PIN removed -> lock no longer applies
        } else {
            // Only the salted hash is written; verify() recomputes the same hash and compares the
            // strings.
            prefs.edit().putString("pin", hash(pin)).apply();
        }
    }

    /** A correct PIN unlocks locked content until lock() is called. */
    public boolean verify(String pin) {
        // A null PIN fails outright; a wrong PIN leaves the session flag as it was instead of
        // clearing it.
        boolean ok = pin != null && hash(pin).equals(prefs.getString("pin", ""));
        if (ok) unlockedThisSession = true;
        return ok;
    }

    public boolean isUnlocked() { return !enabled() || unlockedThisSession; }

    /** Reset the session unlock so content must be re-entered via verify(). */
    public void lock() { unlockedThisSession = false; }

    /** Run {@code unlocked} now if access is granted, else a PIN dialog first.
     *  Wrong PIN toasts; cancel just dismisses. */
    public void requireUnlock(Context context, Unlocked unlocked) {
        requireUnlock(context, unlocked, null);
    }

    /** requireUnlock plus onFail: cancel or a wrong PIN both run onFail. */
    public void requireUnlock(Context context, Unlocked unlocked, Runnable onFail) {
        // When access is already granted the callback runs synchronously and no dialog is built.
        if (isUnlocked()) { unlocked.run(); return; }
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(I18n.t("أدخل رمز PIN"));
        input.setTextColor(ThemeColors.FG);
        input.setHintTextColor(ThemeColors.MUTED);
        // 20 dp converted to pixels, e.g. 40 px at density 2.0.
        int p = (int) (20 * context.getResources().getDisplayMetrics().density);
        input.setPadding(p, p, p, p);
        // This method returns at once; the callback or onFail runs later from a button, and back
        // or an outside tap cancels into onFail just like the negative button.
        new AlertDialog.Builder(context, R.style.FilterDialog)
                .setTitle(I18n.t("محتوى محمي")).setView(input)
                .setPositiveButton(I18n.t("فتح"), (d, w) -> {
                    // On success verify() sets the static flag, so later calls in this process
                    // skip the dialog.
                    if (verify(input.getText().toString())) unlocked.run();
                    else {
                        Toast.makeText(context, I18n.t("رمز PIN غير صحيح"), Toast.LENGTH_SHORT).show();
                        if (onFail != null) onFail.run();
                    }
                })
                .setNegativeButton(I18n.t("إلغاء"), (d, w) -> { if (onFail != null) onFail.run(); })
                .setOnCancelListener(d -> { if (onFail != null) onFail.run(); })
                .show();
    }

    private static String hash(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest((SALT + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for
            // SHA-256's 32 bytes.
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
