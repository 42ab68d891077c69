package com.personal.iptv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/*
 * The start command (build/start.sh): the stand-ins, then the app as its host starts it — the Application from
 * the manifest, then the launcher activity — following each screen that opens and printing what it shows.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stops after six screens or when a screen starts nothing more, so two screens that open
        // each other cannot loop forever.
        for (int screen = 0; next != null && screen < 6; screen++) {
            // asSubclass throws ClassCastException if the launched component is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Cleared so the wait below can tell whether this screen started a new one.
            next = null;
            // Up to 100 rounds of about 100 ms idling plus a 20 ms sleep, roughly 12 seconds, for
            // background work to post its start.
            for (int i = 0; i < 100 && next == null; i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                // The Application's shadow is checked first because starts made from the
                // application context are recorded there, not on the activity.
                next = Shadows.shadowOf(app).getNextStartedActivity();
                if (next == null) next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("== " + cls.getSimpleName());
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only ids in the app's own package (top byte 0x7f) get a name, which leaves out framework
        // ids and generated ids.
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() == 0 && v instanceof EditText) text = "[" + ((EditText) v).getHint() + "]";
            // A text view is printed if it has text, or if it is focusable and has a named id, so
            // empty controls still show.
            if (text.length() > 0 || (v.isFocusable() && id != null)) {
                System.out.println("  " + text + (v.isFocusable() && id != null ? "   #" + id : ""));
            }
        } else if (v.isFocusable() && id != null) {
            System.out.println("  #" + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
