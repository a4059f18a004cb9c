/*
 * Stand-in for the phone and the web page: the app's start. Under Robolectric it opens MainActivity,
 * starts MessagesServer and plays the page script named by -Dpage (stubs/page.txt by default).
 * A line is a call the page makes on the Bridge ("NAME args", several args split by " | "), or a
 * phone action:
 *   clock yyyy-MM-dd HH:mm [zone]   set the clock (forward only), and the phone's zone
 *   alarm                           move the clock to the next armed alarm and fire all due then
 *   tap ID [BUTTON]                 tap notification ID, or its button number BUTTON (from 0)
 *   location LAT LNG                grant location and give the phone that last-known fix
 *   reboot                          drop alarms, notifications and services, then BOOT_COMPLETED
 * After each line it prints what changed. Run: mvn -q test -Dtest=Device -Dpage=stubs/page.txt
 */
package com.dalmero.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private Application app;
    private ActivityController<MainActivity> act;
    private WebView wv;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Map<Integer, String> shown = new TreeMap<>();
    private String js, alarms = "";
    private boolean closed;

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric reports each broadcast to manifest receivers on stderr; the report below says it plainer.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override public PrintStream format(String f, Object... a) { return f.startsWith("Intent = ") ? this : super.format(f, a); }
        });
        MessagesServer.start();
        // Every sound "plays" for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        act = Robolectric.buildActivity(MainActivity.class).setup();
        wv = (WebView) ((ViewGroup) act.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("opened " + shadowOf(wv).getLastLoadedUrl());
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("page", "stubs/page.txt")))) {
            String line = raw.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            System.out.println("> " + line);
            settle(() -> { try { line(line); } catch (Exception e) { System.out.println("  ! " + e); } });
            report();
        }
    }

    /** Runs r, then waits for the app's own worker threads that it started (sound download, urgent poll). */
    static void settle(Runnable r) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        r.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && !(t instanceof HandlerThread)) t.join(20000);
    }

    private void line(String line) throws Exception {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        switch (w[0]) {
            case "clock": {
                String[] a = rest.split(" ");
                if (a.length > 2) TimeZone.setDefault(TimeZone.getTimeZone(a[2]));
                clock(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(a[0] + " " + a[1]).getTime());
                return;
            }
            case "alarm": {
                ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
                if (a == null) { System.out.println("  no alarm armed"); return; }
                long t = a.triggerAtTime;
                clock(t);
                // Alarms due at the same moment go off together, as the phone sends them in one batch,
                // each with a copy of its intent as it stood then.
                for (; a != null && a.triggerAtTime == t; a = shadowOf(am).peekNextScheduledAlarm()) {
                    System.out.println("  fires " + alarm(a));
                    am.cancel(a.operation);
                    app.sendBroadcast(new Intent(shadowOf(a.operation).getSavedIntent()));
                }
                return;
            }
            case "tap": {
                String[] a = rest.split(" ");
                int id = Integer.parseInt(a[0]);
                Notification n = shadowOf(Notifier.nm(app)).getNotification(id);
                if (n == null) { System.out.println("  no notification " + id); return; }
                if (a.length > 1) { n.actions[Integer.parseInt(a[1])].actionIntent.send(); return; }
                n.contentIntent.send();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) Notifier.nm(app).cancel(id);
                return;
            }
            case "location": {
                String[] a = rest.split(" ");
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(a[0])); l.setLongitude(Double.parseDouble(a[1])); l.setTime(ShadowSystemClock.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
                return;
            }
            case "reboot": {
                for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) { am.cancel(a.operation); a.operation.cancel(); }
                for (ServiceController<? extends Service> s : services.values()) s.destroy();
                services.clear();
                Notifier.nm(app).cancelAll();
                report();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                return;
            }
        }
        // A call the page makes on the Bridge.
        Object bridge = shadowOf(wv).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(w[0]) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] t = m.getParameterTypes();
            String[] a = t.length > 1 ? rest.split(" \\| ") : new String[]{rest};
            Object[] v = new Object[t.length];
            for (int k = 0; k < t.length; k++)
                v[k] = t[k] == boolean.class ? Boolean.valueOf(a[k]) : t[k] == double.class ? Double.valueOf(a[k]) : a[k];
            Object r = m.invoke(bridge, v);
            if (m.getReturnType() != void.class) System.out.println("  = " + r);
            return;
        }
        System.out.println("  ! no such call or action");
    }

    private void clock(long at) {
        if (at > ShadowSystemClock.currentTimeMillis()) SystemClock.setCurrentTimeMillis(at);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part until nothing moves, then prints what changed. */
    private void report() {
        boolean moved = true;
        while (moved) {
            moved = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                moved = true;
                System.out.println("  activity" + (i.getComponent() != null ? " " + i.getComponent().getShortClassName() : "") + (i.getAction() != null ? " " + i.getAction() : "")
                        + (i.getData() != null ? " " + i.getData() : "") + (i.getExtras() != null ? " " + i.getExtras() : ""));
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) act.newIntent(i);
                // The permission dialog is dismissed unanswered; the "location" action grants location.
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) shadowOf(act.get()).receiveResult(i, Activity.RESULT_CANCELED, null);
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                moved = true;
                String c = i.getComponent().getClassName();
                ServiceController<? extends Service> s = services.get(c);
                if (s == null) {
                    System.out.println("  service started " + i.getComponent().getShortClassName());
                    try { s = Robolectric.buildService(Class.forName(c).asSubclass(Service.class), i).create(); }
                    catch (ClassNotFoundException e) { throw new RuntimeException(e); }
                    services.put(c, s);
                }
                s.withIntent(i).startCommand(0, 1);
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                moved = true;
                stop(i.getComponent().getClassName());
            }
            for (String c : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(c).get()).isStoppedBySelf()) { moved = true; stop(c); }
        }
        Map<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification s : Notifier.nm(app).getActiveNotifications()) now.put(s.getId(), describe(s.getNotification()));
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) System.out.println("  notification " + id + " removed");
        for (Map.Entry<Integer, String> e : now.entrySet())
            if (!e.getValue().equals(shown.get(e.getKey()))) System.out.println("  notification " + e.getKey() + " " + e.getValue());
        shown = now;
        String j = shadowOf(wv).getLastEvaluatedJavascript();
        // Each script is a new string, so identity tells a new run from the one already printed.
        if (j != null && j != js) System.out.println("  page runs " + j);
        js = j;
        if (act.get().isFinishing() && !closed) System.out.println("  app closed");
        closed = act.get().isFinishing();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        String a = am.getScheduledAlarms().size() + " armed" + (am.peekNextScheduledAlarm() == null ? "" : ", next " + alarm(am.peekNextScheduledAlarm()));
        if (!a.equals(alarms)) System.out.println("  alarms " + a);
        alarms = a;
    }

    private void stop(String c) {
        ServiceController<? extends Service> s = services.remove(c);
        if (s == null) return;
        s.destroy();
        System.out.println("  service stopped " + c.substring(c.lastIndexOf('.') + 1));
    }

    private static String alarm(ShadowAlarmManager.ScheduledAlarm a) {
        Intent i = shadowOf(a.operation).getSavedIntent();
        String what = i.hasExtra("type") ? i.getStringExtra("type") + " " + i.getStringExtra("id") + " " + i.getStringExtra("title") : i.getAction();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(a.triggerAtTime)) + " " + what;
    }

    /** Channel, title and text, the custom view's texts for the ongoing card, and the buttons. */
    private String describe(Notification n) {
        StringBuilder sb = new StringBuilder("[" + n.getChannelId() + "] ");
        if (n.contentView != null) texts(n.contentView.apply(app, null), sb);
        else sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null) for (int k = 0; k < n.actions.length; k++) sb.append(" {").append(k).append(": ").append(n.actions[k].title).append("}");
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && !(v instanceof Chronometer)) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), sb);
    }
}
