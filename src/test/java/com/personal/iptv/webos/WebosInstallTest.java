package com.personal.iptv.webos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.personal.iptv.StandInsAccess;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/* The LG TV install against the TV stand-in in Developer Mode (key server and SSH) on 127.0.0.31. */
public class WebosInstallTest {
    static String passphrase;

    @BeforeClass public static void standIns() throws Exception {
        StandInsAccess.start();
        // Trimmed so that a trailing newline in the file does not become part of the passphrase.
        passphrase = new String(Files.readAllBytes(Paths.get("target/stubs/webos-passphrase.txt")), "UTF-8").trim();
    }

    static final class Steps implements WebosInstallManager.Listener {
        final List<String> steps = new ArrayList<>();
        String result;

        @Override public void onStep(String step) { steps.add(step); }

        @Override public void onSuccess() { result = "ok"; }

        @Override public void onError(String reason) { result = "error: " + reason; }
    }

    /**
     * The tests read the recorded result right after this returns.
     */
    static Steps run(String host, String pass) {
        Steps s = new Steps();
        WebosInstallManager.run(host, pass, s);
        return s;
    }

    @Test public void installsTheIpkWithEveryStepInOrder() throws Exception {
        Steps s = run("127.0.0.31", passphrase);
        assertEquals("ok", s.result);
        assertEquals(Arrays.asList("downloading", "fetching_key", "decrypting_key", "connecting", "pushing"),
                s.steps.subList(0, 5));
        assertEquals("pushing:100", s.steps.get(s.steps.size() - 2));
        assertEquals("installing", s.steps.get(s.steps.size() - 1));
        try (InputStream in = new URL("http://127.0.0.31:9991/state").openStream()) {
            String tv = new String(in.readAllBytes(), "UTF-8");
            // The TV's state must list the installed app id.
            assertTrue(tv, tv.contains("\"installed\": [\"com.example.hooksha\""));
        }
    }

    @Test public void wrongPassphraseAndUnreachableTvGiveTheirErrors() {
        // Picks a six-letter value that is sure to differ from the real passphrase.
        String wrong = passphrase.equals("AAAAAA") ? "BBBBBB" : "AAAAAA";
        Steps bad = run("127.0.0.31", wrong);
        assertTrue(bad.result, bad.result.contains("passphrase"));
        // The flow must stop right after the "decrypting_key" step.
        assertEquals("decrypting_key", bad.steps.get(bad.steps.size() - 1));
        Steps away = run("127.0.0.39", passphrase);
        assertTrue(away.result, away.result.contains("key server") && away.result.contains("refused"));
    }

    @Test public void finderFindsTheTvOnItsSshPort() {
        assertEquals(Collections.singletonList("127.0.0.31"), WebosTvFinder.find("127.0.0.1"));
    }
}
