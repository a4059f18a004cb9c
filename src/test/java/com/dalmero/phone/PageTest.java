package com.dalmero.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's start and the page's calls on the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    Application c = RuntimeEnvironment.getApplication();
    NotificationManager nm = Notifier.nm(c);
    ActivityController<MainActivity> act;
    WebView wv;
    Bridge b;

    @Before public void setUp() { SystemClock.setCurrentTimeMillis(PlanTest.T0); open(new Intent(c, MainActivity.class)); }

    void open(Intent it) {
        act = Robolectric.buildActivity(MainActivity.class, it).setup();
        wv = (WebView) ((ViewGroup) act.get().findViewById(android.R.id.content)).getChildAt(0);
        b = (Bridge) shadowOf(wv).getJavascriptInterface("Android");
    }

    String js() { return shadowOf(wv).getLastEvaluatedJavascript(); }

    @Test public void opensTheSiteAndHandsANotificationsPageOnAfterReady() {
        open(new Intent(c, MainActivity.class).putExtra("go", "quran"));
        assertEquals(BuildConfig.SITE_URL, shadowOf(wv).getLastLoadedUrl());
        assertNull(js());
        b.onReady();
        assertEquals("window.__phoneGo&&window.__phoneGo(\"quran\")", js());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act.get()).getLastRequestedPermission().requestedPermissions[0]);
        act.newIntent(new Intent(c, MainActivity.class).putExtra("go", "adhkar"));
        assertEquals("window.__phoneGo&&window.__phoneGo(\"adhkar\")", js());
        b.exitApp();
        assertTrue(act.get().isFinishing());
    }

    @Test public void syncArmsPlansAlarmsAndCancelsLeftoverSlots() {
        Prefs.putSchedule(c, "{}");
        b.syncSchedule(PlanTest.SCHED);
        b.syncSettings(PlanTest.SET);
        AlarmManager am = (AlarmManager) c.getSystemService(Application.ALARM_SERVICE);
        List<Long> want = new ArrayList<>(), got = new ArrayList<>();
        for (Plan.Event e : Plan.upcoming(Prefs.model(c), PlanTest.T0, 48)) want.add(e.at);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) got.add(a.triggerAtTime);
        assertEquals(want, got);
        // One day instead of two: its slots beyond the new count are cancelled.
        b.syncSchedule(PlanTest.SCHED.replaceAll(",\\{\"key\":\"2026-12-17\".*]}$", "]}"));
        int n = Plan.upcoming(Prefs.model(c), PlanTest.T0, 48).size();
        assertTrue(n < want.size());
        assertEquals(n, shadowOf(am).getScheduledAlarms().size());
        assertNotNull(shadowOf(nm).getNotification(10));
    }

    @Test public void mediaStateShowsControlsThatReachThePage() throws Exception {
        b.setMediaState(true, "الكهف", "10");
        Intent it = shadowOf(c).getNextStartedService();
        ServiceController<PlaybackService> s = Robolectric.buildService(PlaybackService.class, it).create().startCommand(0, 1);
        Notification n = shadowOf(nm).getNotification(12);
        assertEquals("الكهف", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.actions.length);
        act.pause();
        assertFalse(shadowOf(wv).wasOnPauseCalled());
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__phoneMediaCmd&&window.__phoneMediaCmd('stop')", js());
        assertEquals(PlaybackService.class.getName(), shadowOf(c).getNextStoppedService().getComponent().getClassName());
        s.destroy();
        assertNull(shadowOf(nm).getNotification(12));
        b.setMediaState(false, "", "");
        act.resume().pause();
        assertTrue(shadowOf(wv).wasOnPauseCalled());
    }

    @Test public void pageHelpers() throws Exception {
        b.share(""); b.openExternal("ftp://x/"); b.openExternal("nothing");
        assertNull(shadowOf(c).getNextStartedActivity());
        b.share("آية");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c).getNextStartedActivity().getAction());
        b.openExternal("geo:24.7,46.7");
        assertEquals("geo:24.7,46.7", shadowOf(c).getNextStartedActivity().getDataString());
        b.openExactAlarmSettings();
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(c).getNextStartedActivity().getAction());
        b.keepScreenOn(true);
        assertTrue((act.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        JSONObject st = new JSONObject(b.getStatus());
        assertEquals(35, st.getInt("sdk")); assertTrue(st.getBoolean("notif")); assertTrue(st.has("exact"));
        assertEquals("1.0.12", b.getVersionName()); assertEquals(13, b.getVersionCode());
        b.keepAlive(true);
        act.pause();
        assertFalse(shadowOf(wv).wasOnPauseCalled());
        b.keepAlive(false);
    }

    @Test public void themeColoursTheBars() {
        b.setTheme("#F5F1E8", true);
        assertEquals(0xFFF5F1E8, act.get().getWindow().getStatusBarColor());
        assertEquals(0xFFF5F1E8, act.get().getWindow().getNavigationBarColor());
        assertTrue((act.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        b.setTheme("oops", false);
        assertEquals(0xFF101322, act.get().getWindow().getStatusBarColor());
        assertEquals(0, act.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test public void locationAsksForPermissionThenHandsTheFixToThePage() {
        b.startLocation();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(act.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(js());
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(24.5); l.setLongitude(46.25);
        shadowOf((LocationManager) c.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        b.startLocation();
        assertEquals("window.__phoneLocation&&window.__phoneLocation(24.5,46.25)", js());
    }
}
