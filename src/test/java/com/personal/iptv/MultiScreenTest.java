package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/* Multi-screen, opened from Home's live section against the IPTV stand-in. No licence block is recorded:
   the plain Application skips the start-up check, and Home is not resumed (its resume runs the check, whose
   refusal would close the screen, as DetailsTest shows). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiScreenTest {
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    private static Player player(View cell) { return ((PlayerView) cell.findViewById(R.id.slot_player)).getPlayer(); }

    /** Picks the channel at position in the open picker; answers its id. */
    private static int pick(int position) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pick_list);
        H5.until(() -> list.getAdapter().getCount() == 4);
        int id = ((Models.MediaEntry) list.getAdapter().getItem(position)).id;
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();   // the picker's dismiss listener runs, as before any next key or tap
        return id;
    }

    @Test public void fourCellsSoundLayoutFullscreenAndClear() {
        H5.signIn();
        // three live favourites from other categories join the sports category's channel (HD and SD merged)
        FavoriteStore favs = new FavoriteStore(H5.app());
        favs.toggle(H5.find(H5.media(Models.Section.LIVE, "1"), 101));
        favs.toggle(H5.find(H5.media(Models.Section.LIVE, "3"), 104));
        favs.toggle(H5.find(H5.media(Models.Section.LIVE, "4"), 105));
        Intent live = new Intent(H5.app(), HomeActivity.class).putExtra(HomeActivity.EXTRA_SECTION, "LIVE");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, live).create().start().visible().get();
        View cats = home.findViewById(R.id.categories);
        H5.until(() -> find(cats, "Sports | EN") != null);
        View sports = find(cats, "Sports | EN");
        while (!sports.isClickable()) sports = (View) sports.getParent();
        sports.performClick();
        home.findViewById(R.id.multiscreen).performClick();
        Intent open = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("2", open.getStringExtra("category_id"));

        ActivityController<MultiScreenActivity> c = Robolectric.buildActivity(MultiScreenActivity.class, open).setup();
        MultiScreenActivity m = c.get();
        ViewGroup grid = m.findViewById(R.id.multiscreen_grid);
        View[] cells = new View[4];
        for (int i = 0; i < 4; i++) cells[i] = ((ViewGroup) grid.getChildAt(i / 2)).getChildAt(i % 2);
        // a tap on the active empty cell opens the picker; the others are activated, then the pick button
        cells[0].performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        int[] ids = new int[4];
        ids[0] = pick(0);
        for (int i = 1; i < 4; i++) {
            cells[i].performClick();
            m.findViewById(R.id.pick_channel).performClick();
            ids[i] = pick(i);
        }
        assertEquals(102, ids[3]);   // the category's own channel comes after the favourites
        for (int i = 0; i < 4; i++) {
            assertEquals(StandIns.IPTV + "/live/demo/demo/" + ids[i] + ".ts",
                    player(cells[i]).getCurrentMediaItem().localConfiguration.uri.toString());
            assertEquals(i == 3 ? 1f : 0f, player(cells[i]).getVolume(), 0f);
        }
        H5.until(() -> player(cells[0]).getPlaybackState() == Player.STATE_READY);
        assertEquals(View.VISIBLE, cells[3].findViewById(R.id.slot_audio).getVisibility());

        // the sound follows the tapped cell
        cells[1].performClick();
        assertEquals(1f, player(cells[1]).getVolume(), 0f);
        assertEquals(0f, player(cells[3]).getVolume(), 0f);
        assertEquals(View.GONE, cells[3].findViewById(R.id.slot_audio).getVisibility());

        // two cells: one row, the hidden cells stop, and a stop/start does not restart them
        m.findViewById(R.id.toggle_layout).performClick();
        assertEquals(1, grid.getChildCount());
        assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(Player.STATE_IDLE, player(cells[2]).getPlaybackState());
        c.pause().stop().restart().resume();
        assertNull(player(cells[2]));
        assertNotNull(player(cells[0]));
        // big + three: the active cell is the big one, and the hidden cells play again
        m.findViewById(R.id.toggle_layout).performClick();
        assertSame(cells[1], ((ViewGroup) grid.getChildAt(0)).getChildAt(0));
        assertNotNull(player(cells[2]));

        // fullscreen shows the active cell alone; Back returns to the grid
        m.findViewById(R.id.toggle_fullscreen).performClick();
        assertEquals(1, grid.getChildCount());
        assertSame(cells[1], grid.getChildAt(0));
        assertEquals(View.GONE, m.findViewById(R.id.multiscreen_actions).getVisibility());
        m.onBackPressed();
        assertEquals(View.VISIBLE, m.findViewById(R.id.multiscreen_actions).getVisibility());

        // clearing the active cell empties it, and an empty cell cannot go fullscreen
        m.findViewById(R.id.clear_slot).performClick();
        assertEquals(View.VISIBLE, cells[1].findViewById(R.id.slot_placeholder).getVisibility());
        assertEquals(View.GONE, cells[1].findViewById(R.id.slot_label).getVisibility());
        assertEquals(Player.STATE_IDLE, player(cells[1]).getPlaybackState());
        m.findViewById(R.id.toggle_fullscreen).performClick();
        assertEquals(I18n.t("اختر قناة أولًا لملء الشاشة"), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }
}
