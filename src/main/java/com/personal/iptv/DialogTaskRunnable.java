/*
 * Packs the arguments of seven different deferred calls into untyped fields and casts them back in
 * run according to kind. The calls cover licence activation, finishing a subtitle download, and TV
 * search and install results for the Tizen and webOS install screens. Field names don't describe
 * every kind; for kind 2, for example, file holds a ProgressBar and owner holds a Button.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import base.ActivityHolder;

import java.io.File;
import java.util.List;

// The same five fields are shared by every constructor; kind decides how run() casts them.
public final class DialogTaskRunnable implements Runnable {
    public final int kind;
    public final Object file;
    public final Object text;
    public final Object owner;
    public final Object result;
    public final Object player;

    /**
     * Sets kind 0. The Context goes in file, the AlertDialog in player and the TextView in result,
     * matching the casts for Licence.activateKey.
     */
    public DialogTaskRunnable(Context file, String text, Activity owner, AlertDialog player, TextView result) {
        this.kind = 0;
        this.file = file;
        this.text = text;
        this.owner = owner;
        this.player = player;
        this.result = result;
    }

    /**
     * Sets kind 1 for Subs.finishDownload, storing the ExoPlayer in player and the Subs.Result in
     * result.
     */
    public DialogTaskRunnable(Activity owner, File file, String text, ExoPlayer player, Subs.Result result) {
        this.kind = 1;
        this.owner = owner;
        this.file = file;
        this.text = text;
        this.player = player;
        this.result = result;
    }

    /**
     * Sets kind 2 for TizenInstallActivity.showInstallResult, with the ProgressBar in file and the
     * two Buttons in owner and player.
     */
    public DialogTaskRunnable(TextView result, String text, ProgressBar file, Button owner, Button player) {
        this.kind = 2;
        this.result = result;
        this.text = text;
        this.file = file;
        this.owner = owner;
        this.player = player;
    }

    /**
     * The only constructor that takes kind from the caller, and run expects 3 or higher with it.
     * For 3 and 5, p2 must be a Button and p3 a List; for 4, and for any value above 5, p2 must be
     * a String and p3 a Button. holder is cast to TizenInstallActivity for 3 and 4 and to
     * WebosInstallActivity otherwise, so it must be the matching screen.
     */
    public DialogTaskRunnable(ActivityHolder holder, Object p2, Object p3, TextView status, EditText ipInput, int kind) {
        this.kind = kind;
        this.file = holder;
        this.text = p2;
        this.owner = p3;
        this.result = status;
        this.player = ipInput;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: Licence.activateKey((Context) file, (String) text, (Activity) owner, (AlertDialog) player, (TextView) result); break;
            case 1: Subs.finishDownload((Activity) owner, (File) file, (String) text, (ExoPlayer) player, (Subs.Result) result); break;
            case 2: TizenInstallActivity.showInstallResult((TextView) result, (String) text, (ProgressBar) file, (Button) owner, (Button) player); break;
            case 3: TizenInstallActivity.showTvList((TizenInstallActivity) file, (Button) text, (List) owner, (TextView) result, (EditText) player); break;
            case 4: TizenInstallActivity.findTvsInBackground((TizenInstallActivity) file, (String) text, (Button) owner, (TextView) result, (EditText) player); break;
            case 5: WebosInstallActivity.onTvsFound((WebosInstallActivity) file, (Button) text, (List) owner, (TextView) result, (EditText) player); break;
            default: WebosInstallActivity.findTvs((WebosInstallActivity) file, (String) text, (Button) owner, (TextView) result, (EditText) player); break;
        }
    }
}
