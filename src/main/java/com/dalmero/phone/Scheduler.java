/*
 * Rebuilds the full alarm set from the cached model. Plan.upcoming supplies up to 48 events from
 * now. Each one goes into a numbered slot as a broadcast alarm carrying all of its fields as
 * extras. Slots left over from a larger previous run are cancelled. The slot count is persisted
 * for the next pass, and Urgent.ensure runs last.
 */
package com.dalmero.phone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

/** Arms the next 48 alarms from Plan.upcoming, each carrying its own payload
 *  so AlarmReceiver runs with ZERO network: timing and event come from the
 *  cached schedule. Exact alarms degrade to inexact (SecurityException-safe)
 *  when not permitted. */
final class Scheduler {
    static final String ACTION = "com.dalmero.phone.ALARM";
    /**
     * Slot n uses request code BASE + n, so codes run from 1000 to 1047.
     */
    private static final int BASE = 1000, MAX = 48;

    static boolean canExact(Context c) {
        // Below API 31, exact alarms need no permission check.
        if (Build.VERSION.SDK_INT < 31) return true;
        try { return ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms(); }
        catch (Throwable t) { return false; }
    }

    static void rescheduleAll(Context ctx) {
        Context c = ctx.getApplicationContext();
        try {
            Model m = Prefs.model(c);
            List<Plan.Event> evs = Plan.upcoming(m, System.currentTimeMillis(), MAX);
            // The count from the last pass. Slots from evs.size() up to prev are cancelled. For
            // example, prev 48 and now 30 cancels slots 30 to 47.
            int prev = Prefs.sp(c).getInt("alarmCount", 0);
            // FLAG_UPDATE_CURRENT overwrites a reused slot's extras, so slot i always carries the
            // i-th earliest event.
            for (int i = 0; i < evs.size(); i++) set(c, i, evs.get(i));
            for (int i = evs.size(); i < prev; i++) cancel(c, i);
            Prefs.sp(c).edit().putInt("alarmCount", evs.size()).apply();
            Urgent.ensure(c);
        } catch (Throwable ignored) { }
    }

    private static PendingIntent pi(Context c, int slot, Plan.Event e, int flags) {
        Intent it = new Intent(c, AlarmReceiver.class).setAction(ACTION);
        if (e != null)
            it.putExtra("type", e.type).putExtra("id", e.id).putExtra("at", e.at)
                    .putExtra("title", e.title).putExtra("body", e.body).putExtra("go", e.go);
        // The request code separates the slots, because their intents differ only in extras.
        return PendingIntent.getBroadcast(c, BASE + slot, it, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    private static void set(Context c, int slot, Plan.Event e) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent op = pi(c, slot, e, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, op);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, op);
        } catch (SecurityException se) {
            // If the exact call is refused at runtime, the alarm is still set, just inexactly.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, op);
        }
    }

    private static void cancel(Context c, int slot) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when the slot has no pending intent. Extras are irrelevant
        // to matching, so a bare intent finds the slot.
        PendingIntent op = pi(c, slot, null, PendingIntent.FLAG_NO_CREATE);
        if (op != null) { am.cancel(op); op.cancel(); }
    }
}
