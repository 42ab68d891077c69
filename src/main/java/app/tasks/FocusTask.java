/*
 * Runs one of three deferred actions, chosen by kind, each handing the stored change value onward.
 * Kinds 0 and 1 pass it to a callback reached through target. Any other kind treats target as a
 * FocusListener and turns the value, as an audio focus change code, into a focus state on its
 * AudioFocusManager, telling the session's player first when a session exists.
 */
package app.tasks;

import audio.AudioFocusManager;
import audio.AudioPlayer;
import audio.FocusListener;
import audio.FocusSession;
import core.Container;
import logging.LogHelper;

/**
 * Holds its three values from construction, so run reads fixed inputs whenever it executes.
 */
public final class FocusTask implements Runnable {  public FocusTask(int change, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.change = change;
    }
    @Override
    public final void run(){
        switch(this.kind)
        {
            case 0:
                                // A target of another type throws ClassCastException here; a null
                                // callback makes the task do nothing.
                                IntCallback listener = ((CallbackHolder) ((Container) ((androidx.emoji2.text.n_2) target).f).content).callback;
                if (listener != null) {
                    listener.onPrimary(this.change);
                }
                return;
            case 1:
                                IntCallback listener2 = ((CallbackHolder) ((Container) ((androidx.emoji2.text.n_2) target).f).content).callback;
                if (listener2 != null) {
                    listener2.onSecondary(this.change);
                }
                return;
            default:
                                AudioFocusManager manager = ((FocusListener) target).manager;
                // Calling getClass throws NullPointerException on a null manager before any state
                // changes.
                manager.getClass();
                int change = this.change;
                // Audio focus change codes: 1 gain, -1 loss, -2 transient loss, -3 transient loss with ducking.
                if (change == -3 || change == -2) {
                    // Code -3 only sets state 4 and leaves playback alone; -2 updates the player
                    // with (0, 1) before setting state 3.
                    if (change != -2) {
                        manager.setFocusState(4);
                        return;
                    }
                    FocusSession session = manager.session;
                    if (session != null) {
                        AudioPlayer player = session.player;
                        player.updatePlayback(0, 1, player.getPlaybackState());
                    }
                    manager.setFocusState(3);
                    return;
                }
                if (change != -1) {
                    // Codes other than 1, -1, -2 and -3 are only logged and change no state.
                    if (change != 1) {
                        LogHelper.logWithValue(this.change, "Unknown focus change type: ", "AudioFocusManager");
                        return;
                    } else {
                        manager.setFocusState(2);
                        FocusSession session2 = manager.session;
                        if (session2 != null) {
                            AudioPlayer player2 = session2.player;
                            player2.updatePlayback(1, 1, player2.getPlaybackState());
                            return;
                        }
                        return;
                    }
                }
                // For -1, the player is updated with (-1, 2) before focus is abandoned, and state
                // 1 is set last.
                FocusSession session3 = manager.session;
                if (session3 != null) {
                    AudioPlayer player3 = session3.player;
                    player3.updatePlayback(-1, 2, player3.getPlaybackState());
                }
                manager.abandonFocus();
                manager.setFocusState(1);
                return;
        }
    }
    public final int kind;
    public final Object target;
    public final int change;




}
