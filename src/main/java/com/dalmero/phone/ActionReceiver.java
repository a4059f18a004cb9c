/*
 * Handles the notification button broadcasts. STOP_ADHAN stops AdhanService. MEDIA forwards a stop
 * or toggle command to the web page and, for stop, also ends PlaybackService.
 */
package com.dalmero.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// أزرار الإشعارات الدائمة/الأذان
public class ActionReceiver extends BroadcastReceiver {
  static final String STOP_ADHAN = "com.dalmero.phone.STOP_ADHAN";
  static final String MEDIA = "com.dalmero.phone.MEDIA";

  @Override public void onReceive(Context c, Intent it) {
    try {
      String a = it.getAction();
      if (STOP_ADHAN.equals(a)) {
        c.stopService(new Intent(c, AdhanService.class));
      } else if (MEDIA.equals(a)) {
        // Only the value "stop" maps to stop; any other value, including a missing extra, becomes
        // "toggle", so the injected script text is always one of two fixed words.
        String cmd = it.getStringExtra("cmd");
        // أرسل الأمر إلى الواجهة إن كانت مفتوحة
        Bridge.js("window.__phoneMediaCmd&&window.__phoneMediaCmd('" + ("stop".equals(cmd) ? "stop" : "toggle") + "')");
        // بديل موثوق للإيقاف: أوقف الخدمة مباشرة (يزيل الإشعار)
        if ("stop".equals(cmd)) c.stopService(new Intent(c, PlaybackService.class));
      }
    } catch (Throwable ignore) {}
  }
}
