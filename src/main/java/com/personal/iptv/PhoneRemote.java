/*
 * Lets a phone drive the TV through a remote relay service. start() opens a session on the network
 * executor, records it as the single static current session and reports the pairing code. From
 * then on poll() and fetchCommands() alternate between the main handler and the executor once a
 * second, and handleCommands() delivers new commands on the main thread and re-arms a 30-minute
 * idle timer. Every step checks that its session is still current and not stopped, so stop(), a
 * replacement, the idle timer or the app leaving the foreground ends the loop at its next tick.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone-as-remote over a plain HTTP relay: the TV opens a session, shows a
 * pairing code and polls the relay for commands sent from the phone.
 * Commands go to registered CommandListeners or, when there are none, are
 * dispatched as keys to the currently resumed activity.
 */
final class PhoneRemote {

    private static final String API_BASE = "https://tv-relay.example/api/v1/remote/";
    /**
     * Delay between the end of one poll and the start of the next, so the real interval is one
     * second plus the request time.
     */
    private static final long POLL_MS = 1000;
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    private static final long IDLE_MS = 30 * 60_000L;

    public interface Listener {
        void onStarted(String code, String url);
        void onError(String message);
    }

    /** Consumers that bypass the dispatchRemoteKey path register here instead. */
    public interface CommandListener { void onCommand(String cmd, String arg); }

    public static final class Cmd {
        /**
         * Relay-assigned id; handleCommands keeps the largest one seen as the poll cursor.
         */
        final long id;
        final String cmd, arg;
        public Cmd(long id, String cmd, String arg) { this.id = id; this.cmd = cmd; this.arg = arg; }
    }

    /** One open relay session; its poll loop ends once it is stopped or replaced. */
    public static final class Session {
        final String token;
        /**
         * Highest command id handled so far, sent as the after parameter so the relay returns only
         * newer commands; starts at 0.
         */
        volatile long after = 0;
        /**
         * Once set it is never cleared; start() always builds a new Session instead of reusing
         * one.
         */
        volatile boolean stopped = false;
        final Runnable idleRunnable; // ends the session after 30 minutes without commands
        public Session(String token) {
            this.token = token;
            // The identity check keeps an old session's idle timer from stopping a newer session.
            this.idleRunnable = () -> stopIfCurrent(this);
        }
        static void stopIfCurrent(Session s) { if (PhoneRemote.session == s) PhoneRemote.stop(); }
    }

    private static final Handler MAIN = Net.MAIN;
    /**
     * Written from the executor in start() and read on both the main and executor threads.
     */
    private static volatile Session session;
    /** Guards session and generation while an open request decides whether it may become current. */
    private static final Object LOCK = new Object();
    /** Bumped by every stop(), so an open request begun before it is not made current. */
    private static int generation = 0;
    /**
     * Not synchronized; notifyCommand iterates a copy, so a listener may add or clear listeners
     * during dispatch.
     */
    private static final List<CommandListener> LISTENERS = new ArrayList<>();

    // Resumed activity and started-activity count, tracked for key dispatch
    // and for stopping the session when the app goes to the background.
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    /**
     * Started minus stopped activities; zero means no activity of the app is visible.
     */
    private static int startedActivities = 0;
    private static boolean inited = false;

    private PhoneRemote() {}

    /** Idempotent; registers a lifecycle callback so backgrounding the whole
     *  app tears the session down instead of leaving the poll loop alive. */
    public static void init(final Application app) {
        // Without this flag repeated calls would register duplicate callbacks and double-count
        // starts.
        if (inited) return;
        inited = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { resumed = new WeakReference<>(a); }
            // Clears the reference only if the paused activity is the one recorded, so a late
            // pause of an older activity does not drop a newer one.
            @Override public void onActivityPaused(Activity a) { if (resumed.get() == a) resumed = new WeakReference<>(null); }
            @Override public void onActivityStarted(Activity a) { startedActivities++; }
            @Override public void onActivityStopped(Activity a) {
                startedActivities = Math.max(0, startedActivities - 1);
                // Skips the stop during configuration changes such as rotation, where the activity
                // is recreated and started again.
                if (startedActivities == 0 && !a.isChangingConfigurations()) stop();
            }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** True while a session is open. */
    public static boolean running() { Session s = session; return s != null && !s.stopped; }

    public static void onCommand(CommandListener l) { if (l != null) LISTENERS.add(l); }
    public static void clearListeners() { LISTENERS.clear(); }

    /** Tears down any existing session first, so two poll loops never run
     *  concurrently; always creates a fresh token. */
    public static void start(final Listener listener) {
        // Done synchronously before the request, so the old loop sees stopped at its next check.
        stop();
        final int gen;
        synchronized (LOCK) { gen = generation; }
        Net.EXECUTOR.execute(() -> {
            try {
                String body = Net.request(API_BASE + "open", "");
                JSONObject j = new JSONObject(body);
                String code = j.getString("code");
                String token = j.getString("token");
                Session s = new Session(token);
                // The session becomes current only after a successful open, and only if no stop()
                // ran meanwhile; until then running() is false.
                synchronized (LOCK) {
                    if (generation != gen) return;
                    session = s;
                }
                armIdle(s);
                // Listener callbacks always run on the main handler.
                MAIN.post(() -> notifyStarted(listener, code));
                MAIN.postDelayed(() -> poll(s), POLL_MS);
            } catch (Exception e) {
                // Falls back to a fixed key when the exception has no message.
                String msg = e.getMessage() == null ? "remote_open_failed" : e.getMessage();
                MAIN.post(() -> notifyError(listener, msg));
            }
        });
    }

    public static void stop() {
        synchronized (LOCK) {
            generation++;
            Session s = session;
            if (s != null) {
                s.stopped = true;
                MAIN.removeCallbacks(s.idleRunnable);
            }
            // After this running() is false, and any pending poll, fetch or batch of the old session
            // returns at its check.
            session = null;
        }
    }

    static void notifyStarted(Listener listener, String code) {
        if (listener != null) listener.onStarted(code, "https://tv-relay.example/r/" + code);
    }

    static void notifyError(Listener listener, String message) {
        if (listener != null) listener.onError(message);
    }

    private static void armIdle(final Session s) {
        // Removing first keeps exactly one pending timer, so each batch pushes the timeout a full
        // 30 minutes forward.
        MAIN.removeCallbacks(s.idleRunnable);
        MAIN.postDelayed(s.idleRunnable, IDLE_MS);
    }

    /**
     * Never throws: malformed JSON or a missing cmds array yields an empty list.
     */
    public static List<Cmd> parsePoll(String response) {
        List<Cmd> out = new ArrayList<>();
        try {
            JSONArray cmds = new JSONObject(response).optJSONArray("cmds");
            if (cmds == null) return out;
            for (int i = 0; i < cmds.length(); i++) {
                JSONObject c = cmds.optJSONObject(i);
                if (c == null) continue;
                long id = c.optLong("id", -1);
                String cmd = c.optString("cmd", null);
                // Entries without a non-negative id or a cmd string are skipped while the rest
                // still load.
                if (id < 0 || cmd == null) continue;
                // A missing or JSON-null arg becomes Java null rather than the string "null".
                String arg = c.has("arg") && !c.isNull("arg") ? c.optString("arg", null) : null;
                out.add(new Cmd(id, cmd, arg));
            }
        } catch (Exception ignored) { }
        return out;
    }

    private static void poll(final Session s) {
        // Runs on the main handler and hands the network call to the executor.
        if (s.stopped || session != s) return;
        Net.EXECUTOR.execute(() -> fetchCommands(s));
    }

    static void fetchCommands(final Session s) {
        if (s.stopped || session != s) return;
        try {
            // The token is URL-encoded for the path, and after carries the cursor so handled
            // commands are not fetched again.
            String body = Net.request(API_BASE + urlEncode(s.token) + "/poll?after=" + s.after, null);
            final List<Cmd> cmds = parsePoll(body);
            if (!cmds.isEmpty()) MAIN.post(() -> handleCommands(s, cmds));
        } catch (Exception ignored) {
            // failed poll: retried on the next tick
        } finally {
            // Rescheduled in finally, so failed or empty replies keep polling; the next poll's
            // check ends the chain once the session is stopped or replaced.
            MAIN.postDelayed(() -> poll(s), POLL_MS);
        }
    }

    /** Re-checks the session on MAIN, since stop() may have landed after the
     *  batch was fetched on the executor. */
    static void handleCommands(Session s, List<Cmd> cmds) {
        if (s.stopped || session != s) return;
        for (Cmd c : cmds) {
            // Example: ids 5, 8, 6 in one batch leave after at 8.
            if (c.id > s.after) s.after = c.id;
            notifyCommand(c.cmd, c.arg);
        }
        // Only non-empty batches get here, so only received commands reset the idle timer.
        armIdle(s);
    }

    private static void notifyCommand(String cmd, String arg) {
        // Example: cmd "digit" with arg "3" becomes "digit:3" with no arg; longer args pass
        // through unchanged.
        if ("digit".equals(cmd) && arg != null && arg.length() == 1) {
            cmd = "digit:" + arg;
            arg = null;
        }
        // Listeners take precedence: while any are registered, no key reaches the activity.
        if (!LISTENERS.isEmpty()) {
            // Each listener's exception is swallowed so one failing listener does not stop the
            // rest.
            for (CommandListener l : new ArrayList<>(LISTENERS)) { try { l.onCommand(cmd, arg); } catch (Exception ignored) { } }
            return;
        }
        Activity act = resumed.get();
        if (act == null || act.isFinishing()) return; // no activity resumed
        // -1 marks a command with no key mapping, and such commands are dropped.
        int code = Launcher.keyCodeForRemoteCmd(cmd);
        if (code != -1) Launcher.dispatchRemoteKey(act, code);
    }

    private static String urlEncode(String s) {
        // On an encoding exception the raw token is used.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
