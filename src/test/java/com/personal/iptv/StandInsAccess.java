package com.personal.iptv;

/* Test helper: StandIns for tests in the subpackages. */
public final class StandInsAccess {
    private StandInsAccess() {}

    public static void start() throws Exception {
        StandIns.start();
    }
}
