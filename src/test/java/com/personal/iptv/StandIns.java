package com.personal.iptv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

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
}
