package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* The "show on TV" sheet behind its licence gate (open() stops while the licence refuses): it lists the renderer
   stand-in, plays on it and shows the remote, or shows the code's error when the renderer fails Play. */
@RunWith(RobolectricTestRunner.class)
public class CastSheetTest {
    @BeforeClass public static void standIns() throws Exception {
        StandIns.start();
        System.setProperty("dlna.ssdp.target", "127.0.0.41:1900");
    }

    private static Dialog show(String url) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Method show = CastSheet.class.getDeclaredMethod("show", Activity.class, String.class, String.class, String.class, boolean.class);
        show.setAccessible(true);
        show.invoke(new CastSheet(), activity, url, "Movie", "mp4", false);
        return ShadowDialog.getLatestDialog();
    }

    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static Button row(Dialog d) throws Exception {
        Button[] found = new Button[1];
        TvInstallScreens.until(() -> {
            for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>())) {
                if (t instanceof Button && t.getText().toString().endsWith("Living Room TV")) found[0] = (Button) t;
            }
            return found[0] != null;
        }, 15);
        return found[0];
    }

    private static boolean shows(Dialog d, String text) {
        for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>())) {
            if (t.getText().toString().equals(text)) return true;
        }
        return false;
    }

    @Test public void playsOnTheFoundTvAndShowsTheRemote() throws Exception {
        Dialog sheet = show(MediaUpstream.start() + "/movie/9");
        row(sheet).performClick();
        String now = I18n.t("يُعرض الآن على") + " Living Room TV";
        TvInstallScreens.until(() -> shows(sheet, now), 30);
        assertTrue(shows(sheet, I18n.t("مستوى الصوت")));
        sheet.dismiss();
    }

    @Test public void aFailedPlayShowsTheErrorAndListsTheTvAgain() throws Exception {
        Dialog sheet = show("http://127.0.0.1:9/gone");
        row(sheet).performClick();
        String error = I18n.t("تعذر تشغيل البث على هذا التلفزيون");
        TvInstallScreens.until(() -> error.equals(ShadowToast.getTextOfLatestToast()), 40);
        assertTrue(shows(sheet, I18n.t("اختر التلفزيون")));
        assertEquals(true, row(sheet) != null);
        sheet.dismiss();
    }
}
