package com.personal.iptv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/* Test helper: starts the stand-ins of stubs/ (stubs/run.py) once per test JVM, on loopback, and stops them at exit. */
final class StandIns {
    static final String IPTV = "http://127.0.0.1:8090";
    private static Process proc;

    static synchronized void start() throws Exception {
        // Robolectric's sandboxes load this class once each: a run.py that one of them started is kept.
        if (proc != null || running()) return;
        proc = new ProcessBuilder("python3", "stubs/run.py").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proc::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) System.out.println("stubs: " + line);
        if (line == null) throw new IllegalStateException("stand-ins did not start");
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
    }

    private static boolean running() {
        try {
            long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get("target/stubs/run.pid")), "UTF-8").trim());
            return ProcessHandle.of(pid).map(p -> p.isAlive()
                    && p.info().commandLine().orElse("").contains("stubs/run.py")).orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    /* Run before each test's application starts (listed in META-INF/services): no Home of an earlier test still hears
       licence answers, and the background work that earlier tests left, their app-start licence checks among it, has
       answered, so its posts go with the main looper's queue, which Robolectric empties next, and not into this test. */
    public static final class Settle implements TestEnvironmentLifecyclePlugin {
        @Override public void onSetupApplicationState() {
            if (android.os.Looper.getMainLooper() == null) return;  // this sandbox's first test: nothing came before
            Licence.onChanged = null;
            // Once every thread of Net.EXECUTOR runs one of these, all that was queued before them has finished.
            int threads = ((ThreadPoolExecutor) Net.EXECUTOR).getMaximumPoolSize();
            CyclicBarrier all = new CyclicBarrier(threads + 1);
            for (int i = 0; i < threads; i++) Net.EXECUTOR.execute(() -> { try { all.await(); } catch (Exception ignored) { } });
            try { all.await(30, TimeUnit.SECONDS); } catch (Exception ignored) { }
        }
    }
}
