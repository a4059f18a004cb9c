/*
 * Exposes methods to the web page through a WebView JavaScript interface and lets native code call
 * back into the page. JavaScript calls arrive off the UI thread, so anything touching the activity
 * or window is posted with runOnUiThread, while storage, scheduling and service work run directly.
 * Settings and schedule updates follow one path: save to Prefs, reschedule alarms, then refresh
 * the ongoing notification. The static fields outlive any one Bridge: ref is used by js, which
 * ActionReceiver calls, while playing and busy record what the page last reported.
 */
package com.dalmero.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

// الجسر بين واجهة الويب والتطبيق (الأذان والإشعارات والإعدادات).
public class Bridge {
  /**
   * Weak so the bridge does not keep a finished activity alive. It always points at the activity
   * of the most recently built Bridge.
   */
  private static WeakReference<MainActivity> ref = new WeakReference<MainActivity>(null);
  // حالة تشغيل الوسائط كما أبلغت بها الواجهة
  static volatile boolean playing = false;
  // الواجهة مشغولة (تُحدَّث عبر keepAlive)
  static volatile boolean busy = false;

  private final MainActivity act;
  Bridge(MainActivity a) { this.act = a; ref = new WeakReference<MainActivity>(a); }

  static void js(final String code) {
    // With no live activity the call is dropped silently, which is why ActionReceiver also stops
    // PlaybackService itself.
    final MainActivity a = ref.get(); if (a == null) return;
    a.runOnUiThread(new Runnable() { @Override public void run() { a.eval(code); } });
  }

  private android.content.Context ctx() { return act.getApplicationContext(); }

  @android.webkit.JavascriptInterface
  public void syncSettings(String json) {
    try {
      // Prefs is written before the model is rebuilt, so prefetch and rescheduling see the new
      // settings.
      Prefs.putSettings(ctx(), json);
      Model m = Prefs.model(ctx());
      AudioStore.prefetch(ctx(), m.adhanUrl, m.fajrUrl);
      Scheduler.rescheduleAll(ctx());
      Ongoing.refresh(ctx());
    } catch (Throwable t) {}
  }

  // مشاركة آية من الواجهة: ورقة مشاركة أندرويد الأصلية
  @android.webkit.JavascriptInterface
  public void share(final String text) {
    // Empty text and text longer than 20000 characters are ignored.
    if (text == null || text.length() == 0 || text.length() > 20000) return;
    act.runOnUiThread(new Runnable() { @Override public void run() {
      try {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, text);
        act.startActivity(Intent.createChooser(it, "مشاركة الآية"));
      } catch (Throwable ignore) {}
    }});
  }

  // إبقاء الشاشة مضاءة أثناء القراءة
  @android.webkit.JavascriptInterface
  public void keepScreenOn(final boolean on) {
    act.runOnUiThread(new Runnable() { @Override public void run() {
      try {
        if (on) act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else    act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } catch (Throwable ignore) {}
    }});
  }

  @android.webkit.JavascriptInterface
  public String urgSeen() { return Urgent.seenIds(ctx()); }

  @android.webkit.JavascriptInterface
  public void urgMark(String id, double cat) { Urgent.mark(ctx(), id, (long) cat); }

  @android.webkit.JavascriptInterface
  public void syncSchedule(String json) {
    try { Prefs.putSchedule(ctx(), json); Scheduler.rescheduleAll(ctx()); Ongoing.refresh(ctx()); }
    catch (Throwable t) {}
  }

  @android.webkit.JavascriptInterface
  public void openExternal(String url) {
    if (url == null) return;
    try {
      Uri u = Uri.parse(url);
      String s = u.getScheme();
      if (s == null) return;
      // Only http, https, geo and google.navigation URIs are opened; anything else, like a URI
      // with no scheme, is ignored.
      if (!(s.equals("http") || s.equals("https") || s.equals("geo") || s.equals("google.navigation"))) return;
      // NEW_TASK is needed because the application context, not an activity, starts it.
      Intent it = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx().startActivity(it);
    } catch (Throwable t) {}
  }

  @android.webkit.JavascriptInterface
  public void exitApp() { act.runOnUiThread(new Runnable() { @Override public void run() { act.finishAndRemoveTask(); } }); }

  @android.webkit.JavascriptInterface
  public String getVersionName() { return BuildConfig.VERSION_NAME; }

  @android.webkit.JavascriptInterface
  public void onReady() { act.runOnUiThread(new Runnable() { @Override public void run() { act.onWebReady(); } }); }

  @android.webkit.JavascriptInterface
  public void startLocation() { act.runOnUiThread(new Runnable() { @Override public void run() { act.startLocation(); } }); }

  @android.webkit.JavascriptInterface
  public boolean isUnmeteredNetwork() {
    try {
      android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      // Returns false when no connectivity service exists, but true if the query throws.
      if (cm == null) return false;
      return !cm.isActiveNetworkMetered(); // غير مقاسة = واي-فاي أو اتصال غير محدود
    } catch (Throwable t) { return true; }
  }

  // إشعار التحكم بالوسائط أثناء التشغيل
  @android.webkit.JavascriptInterface
  public void setMediaState(boolean playing, String title, String sub) {
    // The static field is qualified because the parameter shares its name.
    Bridge.playing = playing;
    try {
      Intent it = new Intent(ctx(), PlaybackService.class)
          .putExtra("title", title).putExtra("sub", sub);
      // While playing, each call starts PlaybackService again with the current title and subtitle,
      // using startForegroundService from API 26.
      if (playing) {
        if (Build.VERSION.SDK_INT >= 26) ctx().startForegroundService(it);
        else ctx().startService(it);
      } else ctx().stopService(it); // يزيل الإشعار
    } catch (Throwable t) {}
  }

  @android.webkit.JavascriptInterface
  public void keepAlive(boolean busy) { Bridge.busy = busy; }

  @android.webkit.JavascriptInterface
  public String getStatus() {
    try {
      // Reports exact alarm permission, notification state, battery optimization exemption and SDK
      // level as JSON; any failure yields "{}".
      JSONObject o = new JSONObject();
      o.put("exact", Scheduler.canExact(ctx()));
      o.put("notif", Notifier.enabled(ctx()));
      PowerManager pm = (PowerManager) ctx().getSystemService(android.content.Context.POWER_SERVICE);
      o.put("battery", pm != null && pm.isIgnoringBatteryOptimizations(ctx().getPackageName()));
      o.put("sdk", Build.VERSION.SDK_INT);
      return o.toString();
    } catch (Throwable t) { return "{}"; }
  }

  @android.webkit.JavascriptInterface
  public void openExactAlarmSettings() {
    try {
      Intent it;
      // From API 31 this opens the system page for granting exact alarms to this package; older
      // versions show the app details page.
      if (Build.VERSION.SDK_INT >= 31)
        it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + ctx().getPackageName()));
      else
        it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx().getPackageName()));
      ctx().startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable t) {}
  }

  @android.webkit.JavascriptInterface
  public void openBatterySettings() {
    try {
      Intent it = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      ctx().startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable t) {
      // Falls back to the app details page if the battery optimization list cannot be opened.
      try {
        ctx().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Throwable x) {}
    }
  }

  @android.webkit.JavascriptInterface
  public void requestNotifications() { act.runOnUiThread(new Runnable() { @Override public void run() { act.askNotifications(true); } }); }

  @android.webkit.JavascriptInterface
  public void testAdhan() {
    try {
      Notifier.ensureChannels(ctx());
      // Runs the real adhan path with id Dhuhr, so the regular sound, volume and notification are
      // exercised, not the Fajr sound.
      AlarmReceiver.startAdhan(ctx(), "Dhuhr", "تجربة الأذان", "هذا اختبار لصوت الأذان وإعداداته الحالية");
    } catch (Throwable t) {}
  }

  @android.webkit.JavascriptInterface
  public void setTheme(final String hex, final boolean light) {
    // The colour is parsed by Model.hex with 0xFF101322 as its second argument, and the bars are
    // updated on the UI thread.
    act.runOnUiThread(new Runnable() { @Override public void run() { act.setBars(Model.hex(hex, 0xFF101322), light); } });
  }

  @android.webkit.JavascriptInterface
  public int getVersionCode() { return BuildConfig.VERSION_CODE; }
}
