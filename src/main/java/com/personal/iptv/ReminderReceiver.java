/*
 * Receives the alarm that Reminders.schedule sets about a minute before a programme or match. It
 * looks the reminder up by its id, posts the notification through Reminders.notify and marks the
 * reminder fired, so that rescheduleAll does not arm it again. A reminder that was cancelled,
 * pruned or already fired is ignored.
 */
package com.personal.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.personal.iptv.REMINDER".equals(intent.getAction())) return;
        String id = intent.getStringExtra(Reminders.EXTRA_ID);
        if (id == null) return;
        Reminders.Item it = Reminders.find(context, id);
        if (it == null || it.fired) return;
        Reminders.notify(context, it);
        Reminders.markFired(context, it.id);
    }
}
