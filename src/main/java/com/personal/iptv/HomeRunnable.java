/*
 * Runnable that calls one no-argument static HomeActivity action chosen by selector, so the
 * activity can post or schedule all of those actions through a single class. It holds a strong
 * reference to the activity for as long as the runnable is kept.
 */
package com.personal.iptv;

public final class HomeRunnable implements Runnable {
    public final int selector;
    public final HomeActivity activity;

    public HomeRunnable(HomeActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Selectors 0 to 15 map to one action each; 16 and any other value fall through to
        // focusActiveTab. The same instance can be posted repeatedly, and each run repeats the
        // same action.
        switch (selector) {
            case 0: HomeActivity.playLastChannel(activity); break;
            case 1: HomeActivity.notifyContentChanged(activity); break;
            case 2: HomeActivity.showProfileIfOpen(activity); break;
            case 3: HomeActivity.enableKids(activity); break;
            case 4: HomeActivity.focusSearchField(activity); break;
            case 5: HomeActivity.maybeShowWhatsNew(activity); break;
            case 6: HomeActivity.refreshFavorites(activity); break;
            case 7: HomeActivity.showLoadingOverlay(activity); break;
            case 8: HomeActivity.hideLoading(activity); break;
            case 9: HomeActivity.showParentalOptions(activity); break;
            case 10: HomeActivity.reloadCurrentCategories(activity); break;
            case 11: HomeActivity.checkLicenceBlock(activity); break;
            case 12: HomeActivity.checkLicence(activity); break;
            case 13: HomeActivity.refreshCurrentSection(activity); break;
            case 14: HomeActivity.renderHomeIfShown(activity); break;
            case 15: HomeActivity.returnToGuide(activity); break;
            default: HomeActivity.focusActiveTab(activity); break;
        }
    }
}
