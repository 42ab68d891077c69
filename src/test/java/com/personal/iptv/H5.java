/*
 * Helpers shared by the details and guide tests. until is the waiting primitive the others build
 * on: it polls a condition while idling the Robolectric main looper, so that results posted back
 * by background work actually run. media loads a section through XtreamClient and blocks on until;
 * find and the view helpers turn missing data into assertion failures.
 */
package com.personal.iptv;

import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/* Test helper for the details and guide tests: signs in to the IPTV stand-in, waits for the app's background
   work while running the main looper, and loads a section the way Home does. */
final class H5 {
    private H5() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SessionStore signIn() {
        // Checked exceptions from Accounts.xtream are rethrown unchecked, so callers need no
        // throws clause.
        try { return Accounts.xtream(app()); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Fails after 20 s of wall time. Each turn idles the main looper and sleeps 20 ms so
     * background threads can progress. The final idle runs even when ok is true at once, which is
     * why until(() -> true) drains posted work.
     */
    static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the demo account directly; onError fails the test, and a callback that never arrives
     * ends in until's timeout.
     */
    static List<Models.MediaEntry> media(Models.Section section, String category) {
        List<Models.MediaEntry> out = new ArrayList<>();
        boolean[] done = {false};
        new XtreamClient(StandIns.IPTV, "demo", "demo").media(section, category, new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> v) { out.addAll(v); done[0] = true; }
            @Override public void onError(String e) { fail(e); }
        });
        until(() -> done[0]);
        return out;
    }

    static Models.MediaEntry find(List<Models.MediaEntry> list, int id) {
        for (Models.MediaEntry e : list) if (e.id == id) return e;
        throw new AssertionError("no entry " + id);
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Checks only this view's own visibility, not whether its parents are hidden.
     */
    static boolean shown(View root, int id) { return root.findViewById(id).getVisibility() == View.VISIBLE; }
}
