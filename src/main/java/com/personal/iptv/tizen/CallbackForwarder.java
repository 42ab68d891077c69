/*
 * Adapts one target object to three callback interfaces and casts it at each call. Step and
 * progress events go to TizenInstallManager's static notify helpers with the target as its
 * Listener. open goes to the target as a TizenPhoneInstaller.Browser, so a wrong target fails only
 * when that callback fires.
 */
package com.personal.iptv.tizen;

/** Listener-forwarding shims: let one object act as TizenCertManager.Listener/BrowserOpener/SdbStream.Progress. */
public final class CallbackForwarder implements TizenCertManager.Listener, SdbStream.Progress, TizenCertManager.BrowserOpener {
    public final Object target;

    public CallbackForwarder(Object target) { this.target = target; }

    @Override public void onStep(String step) { TizenInstallManager.notifyStep((TizenInstallManager.Listener) target, step); }
    @Override public void on(int total) { TizenInstallManager.notifyPushing((TizenInstallManager.Listener) target, total); }
    @Override public void open(String url) { ((TizenPhoneInstaller.Browser) target).open(url); }
}
