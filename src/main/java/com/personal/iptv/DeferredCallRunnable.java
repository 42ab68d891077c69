/*
 * Implements one Runnable that carries two references and a kind number, and on run() forwards
 * them to one of twenty-five static handlers spread across the app. Each kind fixes both the
 * target method and the types that first and second must have. A type mismatch only surfaces as a
 * ClassCastException when run() executes, not when the object is built. Kind 24, and any value not
 * listed, runs the default branch.
 */
package com.personal.iptv;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class DeferredCallRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * The constructor takes its arguments in the order first, kind, second, unlike
     * ActionClickListener, which takes kind last.
     */
    public DeferredCallRunnable(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Most branches pass first and then second; kind 2 is the exception and passes second
        // before first to Fixtures.finishLoad.
        switch (this.kind) {
        case 0:
            EpgFeed.deliverResult((EpgFeed.Result) this.first, (HashMap) this.second);
            break;
        case 1:
            FavoriteOrderDialog.scrollToView((View) this.first, (ScrollView) this.second);
            break;
        case 2:
            Fixtures.finishLoad((String) this.second, (List) this.first);
            break;
        case 3:
            HomeSearchWatcher.searchText((HomeSearchWatcher) this.first, (String) this.second);
            break;
        case 4:
            M3uAccountSource.reportRefreshError((AccountSource.Callback) this.first, (Exception) this.second);
            break;
        case 5:
            M3uAccountSource.refreshInBackground((M3uAccountSource) this.first, (AccountSource.Callback) this.second);
            break;
        case 6:
            Motion.finishFlip((View) this.first, (Runnable) this.second);
            break;
        case 7:
            MultiScreenActivity.handleSlotTap((MultiScreenActivity) this.first,
                    (MultiScreenActivity.Slot) this.second);
            break;
        case 8:
            PhoneRemote.handleCommands((PhoneRemote.Session) this.first, (List) this.second);
            break;
        case 9:
            PlayerActivity.onZapTarget((PlayerActivity) this.first, (Models.MediaEntry) this.second);
            break;
        case 10:
            SplashActivity.openSectionFromLambda((SplashActivity) this.first, (Models.Section) this.second);
            break;
        case 11:
            StalkerClient.detailsSuccess((StalkerClient.Callback) this.first, (JSONObject) this.second);
            break;
        case 12:
            StalkerClient.episodesSuccess((StalkerClient.Callback) this.first, (ArrayList) this.second);
            break;
        case 13:
            StalkerClient.validateLoad((StalkerClient) this.first, (StalkerClient.Callback) this.second);
            break;
        case 14:
            StalkerClient.streamUrlSuccess((StalkerClient.Callback) this.first, (String) this.second);
            break;
        case 15:
            WatchNext.removeSafely((Context) this.first, (String) this.second);
            break;
        case 16:
            XtreamClient.deliverError((XtreamClient.CallbackError) this.first, (String) this.second);
            break;
        case 17:
            HomeActivity.onTopBarMeasured((HomeActivity) this.first, (ViewGroup) this.second);
            break;
        case 18:
            HomeActivity.restoreLayoutState((RecyclerView) this.first, (Parcelable) this.second);
            break;
        case 19:
            LauncherActivity.scrollTabIntoView((LauncherActivity) this.first, (TextView) this.second);
            break;
        case 20:
            LoginActivity.failM3uLoad((LoginActivity) this.first, (String) this.second);
            break;
        case 21:
            SettingsActivity.updateAboutText((SettingsActivity) this.first, (TextView) this.second);
            break;
        case 22:
            // The argument here is another DeferredCallRunnable, so deferred calls can be nested
            // one inside another.
            SettingsActivity.runIfAlive((SettingsActivity) this.first, (DeferredCallRunnable) this.second);
            break;
        case 23:
            SplashActivity.finishWithClass((SplashActivity) this.first, (Class) this.second);
            break;
        // This branch handles kind 24 and every unlisted value; for example, a kind of 99 would
        // also reach TizenInstallActivity.openBrowserUrl.
        default:
            TizenInstallActivity.openBrowserUrl((TizenInstallActivity) this.first, (String) this.second);
        }
    }
}
