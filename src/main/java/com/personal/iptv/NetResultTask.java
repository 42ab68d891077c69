/*
 * Runnable that delivers a stored text to a Net.Result: mode 0 calls Net.succeed, and any other
 * mode calls Net.fail.
 */
package com.personal.iptv;

public final class NetResultTask implements Runnable {
    public final int mode;
    public final Net.Result result;
    public final String text;

    public NetResultTask(Net.Result result, String text, int mode) {
        this.mode = mode;
        this.result = result;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: Net.succeed(result, text); break;
            default: Net.fail(result, text); break;
        }
    }
}
