/*
 * Packs a deferred static call and up to four arguments into a Runnable, so the work can be handed
 * to a thread or handler and later run with the right receiver and arguments. The integer kind
 * selects the target in run. Each kind expects specific types in receiver, firstArg, secondArg and
 * thirdArg, and a mismatch only shows up as a ClassCastException when run executes. The two typed
 * constructors fix kinds 4 and 10; every other kind goes through the general constructor, whose
 * argument order must match the casts in that kind's helper.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/** Runs one of several deferred calls, chosen by {@link #kind}, with the stored arguments. */
public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run; any value outside 0 to 12 falls through to checkKidsLimit.
     */
    public final int kind;
    public final Object receiver;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Kind 4 is for a subtitle search result: results go into firstArg and message into secondArg,
     * the reverse of the parameter order, matching the casts in showSubtitles.
     */
    public DispatchTask(Activity target, String message, List results, ExoPlayer player) {
        this.kind = 4;
        this.receiver = target;
        this.secondArg = message;
        this.firstArg = results;
        this.thirdArg = player;
    }

    /**
     * Kind 10 is for an Xtream request: the method string is stored as receiver and the client as
     * secondArg, matching runXtreamRequest.
     */
    public DispatchTask(XtreamClient client, String method, XtreamClient.JsonSuccess onJson, XtreamClient.CallbackError onError) {
        this.kind = 10;
        this.secondArg = client;
        this.receiver = method;
        this.firstArg = onJson;
        this.thirdArg = onError;
    }

    /**
     * Stores the arguments in the given order without checking them against kind, so callers must
     * pick the slot layout that the chosen helper casts to.
     */
    public DispatchTask(Object receiver, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                loadGuide();
                break;
            case 1:
                Licence.showActivationResult((Activity) this.receiver,
                        (String) this.firstArg,
                        (AlertDialog) this.secondArg,
                        (TextView) this.thirdArg);
                break;
            case 2:
                filterChannels();
                break;
            case 3:
                loadSection();
                break;
            case 4:
                showSubtitles();
                break;
            case 5:
                showTizenFinished();
                break;
            case 6:
                showTizenStatus();
                break;
            case 7:
                downloadUpdate();
                break;
            case 8:
                installUpdate();
                break;
            case 9:
                showWebosStatus();
                break;
            case 10:
                runXtreamRequest();
                break;
            case 11:
                loadDetails();
                break;
            case 12:
                loadPlaylist();
                break;
            // Every kind other than 0 to 12 lands here, not just one value, so an unexpected kind
            // becomes a kids-limit check and then depends on receiver being a SettingsActivity.
            default:
                checkKidsLimit();
                break;
        }
    }

    private void runXtreamRequest() {
        XtreamClient.runRequest((XtreamClient) this.secondArg,
                (String) this.receiver,
                (XtreamClient.JsonSuccess) this.firstArg,
                (XtreamClient.CallbackError) this.thirdArg);
    }

    private void loadDetails() {
        DetailsActivity.loadMetaAsync((DetailsActivity) this.receiver,
                (String) this.firstArg,
                (String) this.secondArg,
                (JSONObject) this.thirdArg);
    }

    private void loadPlaylist() {
        LoginActivity.loadM3uPlaylist((LoginActivity) this.receiver,
                (String) this.firstArg,
                (String) this.secondArg,
                (String) this.thirdArg);
    }

    private void checkKidsLimit() {
        SettingsActivity.checkKidsLimit((SettingsActivity) this.receiver,
                (int[]) this.firstArg,
                (int[]) this.secondArg,
                (RadioGroup) this.thirdArg);
    }

    private void filterChannels() {
        // The adapter is read from secondArg and the TextView from thirdArg, but the adapter goes
        // third in the call to filterChannelPicker.
        MultiScreenActivity.ChannelAdapter adapter = (MultiScreenActivity.ChannelAdapter) this.secondArg;
        MultiScreenActivity.filterChannelPicker((MultiScreenActivity) this.receiver,
                (EditText) this.firstArg,
                adapter,
                (TextView) this.thirdArg);
    }

    private void loadSection() {
        StalkerClient.mediaLoad((StalkerClient) this.receiver,
                (Models.Section) this.firstArg,
                (String) this.secondArg,
                (StalkerClient.Callback) this.thirdArg);
    }

    private void loadGuide() {
        EpgFeed.fetchGuideEntries((Context) this.receiver,
                (List) this.firstArg,
                (XtreamClient) this.secondArg,
                (EpgFeed.Result) this.thirdArg);
    }

    /**
     * Kind 8 uses the same Activity receiver and f.i_2 type as kind 7, but reads the f.i_2 from
     * firstArg here and from thirdArg in downloadUpdate.
     */
    private void installUpdate() {
        UpdateInstaller.onDownloaded((Activity) this.receiver,
                (f.i_2) this.firstArg,
                (File) this.secondArg,
                (String) this.thirdArg);
    }

    private void showWebosStatus() {
        WebosInstallSteps.showStatus((WebosInstallSteps) this.receiver,
                (TextView) this.firstArg,
                (String) this.secondArg,
                (ProgressBar) this.thirdArg);
    }

    private void showTizenFinished() {
        TizenInstallSteps.showFinished((TizenInstallSteps) this.receiver,
                (TextView) this.firstArg,
                (ProgressBar) this.secondArg,
                (Button) this.thirdArg);
    }

    private void showTizenStatus() {
        TizenInstallSteps.showStatus((TizenInstallSteps) this.receiver,
                (String) this.firstArg,
                (TextView) this.secondArg,
                (ProgressBar) this.thirdArg);
    }

    private void downloadUpdate() {
        UpdateInstaller.downloadInBackground((Activity) this.receiver,
                (String) this.firstArg,
                (TextView) this.secondArg,
                (f.i_2) this.thirdArg);
    }

    private void showSubtitles() {
        Subs.onSearchResult((Activity) this.receiver,
                (String) this.secondArg,
                (List) this.firstArg,
                (ExoPlayer) this.thirdArg);
    }
}
