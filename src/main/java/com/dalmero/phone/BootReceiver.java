/*
 * After a reboot, restores notification channels, re-registers all alarms and refreshes the
 * ongoing notification, in that order; errors are swallowed.
 */
package com.dalmero.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// بعد إعادة التشغيل: نعيد الإنذارات والإشعار الدائم.
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent i) {
    try {
      Context a = ctx.getApplicationContext();
      Notifier.ensureChannels(a);
      Scheduler.rescheduleAll(a);
      Ongoing.refresh(a);
    } catch (Throwable t) {}
  }
}
