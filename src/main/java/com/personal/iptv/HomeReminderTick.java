/*
 * Runnable that checks reminders and then posts itself again on the ticker handler, so the check
 * repeats every 30 seconds; openFromReminder lets other code open a reminded live channel through
 * it.
 */
package com.personal.iptv;

// Periodic reminder check, rescheduled every 30 seconds.
class HomeReminderTick implements Runnable {
    final HomeActivity home;

    public HomeReminderTick(HomeActivity home) { this.home = home; }

    @Override
    public void run() {
        Reminders.check(home, new MultiCallback(this, 5));
        // Each run schedules the next one.
        HomeActivity.getTicker(home).postDelayed(this, 30000L);
    }

    /**
     * Static entry point that lets callers reach the private openEntry.
     */
    public static void openFromReminder(HomeReminderTick t, Models.MediaEntry item) {
        t.openEntry(item);
    }

    private void openEntry(Models.MediaEntry item) {
        HomeActivity.playSingleLive(home, item, item.categoryId);
    }
}
