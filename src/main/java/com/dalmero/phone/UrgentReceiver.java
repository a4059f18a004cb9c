/*
 * Alarm target that re-arms the next wakeup and then runs one poll on a new thread.
 */
package com.dalmero.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Wakeup for the urgent watcher: re-arm the alarm, then poll off the main thread (goAsync). */
public class UrgentReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        final Context app = ctx.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns, until the worker thread calls
        // finish after poll.
        final PendingResult pr = goAsync();
        try { Urgent.next(app); } catch (Throwable ignored) {}   // re-arm before polling
        new Thread(new Runnable() { public void run() {
            try { Urgent.poll(app); } catch (Throwable ignored) {}
            pr.finish(); } }).start();
    }
}
