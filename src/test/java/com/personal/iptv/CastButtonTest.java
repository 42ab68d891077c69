package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The Google Cast button: Play services are not usable under Robolectric, so attach leaves it hidden. */
@RunWith(RobolectricTestRunner.class)
public class CastButtonTest {
    @Test public void castButtonStaysHiddenWithoutPlayServices() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat);
        assertFalse(CastHelper.available(ctx));
        MediaRouteButton button = new MediaRouteButton(ctx);
        button.setVisibility(View.GONE);
        CastHelper.attach(ctx, button);
        assertEquals(View.GONE, button.getVisibility());
    }
}
