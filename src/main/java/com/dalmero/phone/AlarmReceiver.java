/*
 * Handles scheduled alarm broadcasts. Depending on the type extra, it starts the adhan service or
 * posts an iqama or reminder alert. It then always reschedules all alarms and refreshes the
 * ongoing notification, even if handling failed.
 */
package com.dalmero.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// يستقبل إنذارات الأذان/الإقامة/التذكيرات، يرفع إشعارها، ثم يعيد الجدولة.
public class AlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent it) {
    Context a = ctx.getApplicationContext();
    try {
      String type = it.getStringExtra("type");
      String id = it.getStringExtra("id");
      String title = it.getStringExtra("title");
      String body = it.getStringExtra("body");
      String go = it.getStringExtra("go");
      long at = it.getLongExtra("at", 0);
      Notifier.ensureChannels(a);
      // إنذار متأخر أكثر من 10 دقائق لا يُنبَّه به
      boolean tooOld = (at > 0) && (System.currentTimeMillis() - at > 10L*60*1000);
      // at is the scheduled time. When it is 0, nothing counts as stale; otherwise a delivery more
      // than ten minutes late is dropped silently.
      if ("adhan".equals(type) && !tooOld) {
        startAdhan(a, id, title, body);
      } else if ("iqama".equals(type) && !tooOld) {
        Notifier.alert(a, 20 + idx(id), "iqama", title, body, "home");
      } else if ("rem".equals(type) && !tooOld) {
        // Reminder ids lie in 40..79. The remainder is in -39..39, its absolute value is added to
        // 40, and a null id gives 40.
        int nid = 40 + (Math.abs((id == null ? 0 : id.hashCode()) % 40));
        Notifier.alert(a, nid, "reminders", title, body, go);
      }
    } catch (Throwable ignore) {}
    try { Scheduler.rescheduleAll(a); Ongoing.refresh(a); } catch (Throwable ignore) {}
  }

  static int idx(String key) {
    for (int i = 0; i < Model.KEYS.length; i++) if (Model.KEYS[i].equals(key)) return i;
    return 0;
  }

  static void startAdhan(Context ctx, String id, String title, String body) {
    Intent svc = new Intent(ctx, AdhanService.class)
      .putExtra("id", id).putExtra("title", title).putExtra("body", body);
    try {
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
      else ctx.startService(svc);
    } catch (Throwable t) {
      // If the service cannot start, a plain alert with the same id 11 takes its place.
      Notifier.alert(ctx, 11, "adhan_fb", title, body, "home");
    }
  }
}
