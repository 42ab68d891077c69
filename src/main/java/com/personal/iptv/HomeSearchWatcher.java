/*
 * Text watcher for the search box that waits briefly after each change and then sends the text to
 * whichever view matches the current section. Only the newest pending search runs, because each
 * change removes the one posted before it. The posted CallbackTask reaches applySearch through
 * searchText.
 */
package com.personal.iptv;

import android.text.Editable;
import android.text.TextWatcher;

// Debounced search box watcher.
class HomeSearchWatcher implements TextWatcher {
    final HomeActivity home;
    final Runnable[] pendingSearch;

    public HomeSearchWatcher(HomeActivity home) {
        this.home = home;
        pendingSearch = new Runnable[] { null };
    }

    @Override
    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onTextChanged(CharSequence s, int a, int b, int c) {
        // Removing the previous task means typing faster than 180 ms per key runs a single search,
        // for the last text.
        if (pendingSearch[0] != null) HomeActivity.getSearch(home).removeCallbacks(pendingSearch[0]);
        final String t = s.toString();
        pendingSearch[0] = new CallbackTask(this, 3, t);
        // Empty text runs at once, with a delay of 0, so clearing the box restores the full list
        // immediately.
        HomeActivity.getSearch(home).postDelayed(pendingSearch[0], t.isEmpty() ? 0L : 180L);
    }

    public static void searchText(HomeSearchWatcher t, String text) {
        t.applySearch(text);
    }

    private void applySearch(String text) {
        // A search delivered after the activity starts finishing is dropped.
        if (home.isFinishing() || home.isDestroyed()) return;
        if (HomeActivity.getCurrentSection(home) == Models.Section.HOME) {
            HomeActivity.getHome(home).search(text);
        } else if (HomeActivity.getCurrentSection(home) == Models.Section.MATCHES) {
            HomeActivity.getMatches(home).search(text);
        } else if (HomeActivity.getCurrentSection(home) == Models.Section.GUIDE) {
            HomeActivity.getGuide(home).search(text);
        } else {
            // Every section other than HOME, MATCHES and GUIDE filters the content adapter.
            HomeActivity.getContentAdapter(home).filter(text);
        }
    }
}
