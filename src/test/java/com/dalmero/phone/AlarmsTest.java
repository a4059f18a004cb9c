package com.dalmero.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Alarm delivery, the adhan service and restore after reboot, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    Application c = RuntimeEnvironment.getApplication();
    NotificationManager nm = Notifier.nm(c);
    ShadowMediaPlayer player;

    @Before public void setUp() {
        PlanTest.cache(c, PlanTest.SET);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> player = s);
    }

    void alarm(String type, String id, long at, String go) {
        c.sendBroadcast(new Intent(c, AlarmReceiver.class).setAction(Scheduler.ACTION).putExtra("type", type).putExtra("id", id)
            .putExtra("at", at).putExtra("title", "t " + id).putExtra("body", "b").putExtra("go", go));
        shadowOf(Looper.getMainLooper()).idle();
    }

    int armed() { return shadowOf((AlarmManager) c.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms().size(); }

    @Test public void iqamaAndReminderAlarmsPostTheirAlerts() throws Exception {
        alarm("iqama", "Asr", PlanTest.T0, "home");
        Notification n = shadowOf(nm).getNotification(22);
        assertEquals("iqama", n.getChannelId());
        assertEquals("t Asr", n.extras.getString(Notification.EXTRA_TITLE));
        alarm("rem", "morning", PlanTest.T0 - 9 * Plan.MIN, "adhkar");
        int id = 40 + Math.abs("morning".hashCode() % 40);
        Notification r = shadowOf(nm).getNotification(id);
        assertEquals("reminders", r.getChannelId());
        Intent open = shadowOf(r.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("adhkar", open.getStringExtra("go"));
        assertTrue(armed() > 0);
    }

    @Test public void lateAlarmPostsNothingButReArms() {
        alarm("iqama", "Asr", PlanTest.T0 - 11 * Plan.MIN, "home");
        assertNull(shadowOf(nm).getNotification(22));
        assertEquals(Plan.upcoming(Prefs.model(c), PlanTest.T0, 48).size(), armed());
        assertNotNull(shadowOf(nm).getNotification(10));
    }

    ServiceController<AdhanService> adhan() {
        Intent it = shadowOf(c).getNextStartedService();
        assertEquals(AdhanService.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildService(AdhanService.class, it).create().startCommand(0, 1);
    }

    @Test public void adhanAlarmPlaysInTheForegroundUntilStopped() throws Exception {
        alarm("adhan", "Fajr", PlanTest.T0, "");
        ServiceController<AdhanService> s = adhan();
        Notification n = shadowOf(nm).getNotification(11);
        assertEquals("adhan_now", n.getChannelId());
        assertEquals(11, shadowOf(s.get()).getLastForegroundNotificationId());
        assertTrue(player.isReallyPlaying());
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdhanService.class.getName(), shadowOf(c).getNextStoppedService().getComponent().getClassName());
        s.destroy();
        assertNull(shadowOf(nm).getNotification(11));
        assertFalse(player.isReallyPlaying());
    }

    @Test public void adhanSoundIsTheCachedFileElseTheSystemAlarmWithVolumeAndCap() throws Exception {
        Prefs.putSettings(c, "{\"adhanUrl\":\"https://sounds.example/a.wav\",\"vol\":0}");
        AlarmReceiver.startAdhan(c, "Fajr", "t", "b");
        ServiceController<AdhanService> s = adhan();
        assertEquals("content", player.getSourceUri().getScheme());
        assertEquals(0.05f, player.getLeftVolume(), 0.001f);
        // Fajr falls back to the other cached URL.
        File f = new File(AudioStore.dir(c), AudioStore.name("https://sounds.example/a.wav"));
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[2000]); }
        AlarmReceiver.startAdhan(c, "Fajr", "t", "b");
        s.withIntent(shadowOf(c).getNextStartedService()).startCommand(0, 2);
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), player.getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(8));
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void bootRestoresAlarmsAndTheOngoingCard() {
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Plan.upcoming(Prefs.model(c), PlanTest.T0, 48).size(), armed());
        assertNotNull(shadowOf(nm).getNotification(10));
    }
}
