package com.dalmero.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The urgent watcher and the sound cache against the stand-in server, and UrgentLogic's rules. */
@RunWith(RobolectricTestRunner.class)
public class UrgentTest {
    Application c = RuntimeEnvironment.getApplication();
    NotificationManager nm = Notifier.nm(c);

    @Before public void setUp() throws Exception { MessagesServer.start(); PlanTest.cache(c, "{}"); }

    @Test public void pollAlertsEachFreshMessageOnce() throws Exception {
        Runnable poll = () -> c.sendBroadcast(new Intent(c, UrgentReceiver.class).setAction(Urgent.ACTION));
        Device.settle(poll);
        // stubs/messages.json: m1 and m2 are live, "old" has expired.
        assertEquals(2, nm.getActiveNotifications().length);
        assertEquals("urgent", shadowOf(nm).getNotification(100 + Math.abs("m1".hashCode() % 100)).getChannelId());
        assertEquals("[\"m1\",\"m2\"]", Urgent.seenIds(c));
        nm.cancelAll();
        Device.settle(poll);
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(1, shadowOf((android.app.AlarmManager) c.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test public void prefetchKeepsOnlyTheNamedHttpsSounds() throws Exception {
        String u = "https://sounds.example/adhan.wav";
        File old = new File(AudioStore.dir(c), "old.snd");
        assertTrue(old.createNewFile());
        Device.settle(() -> AudioStore.prefetch(c, u, "http://sounds.example/adhan.wav", null));
        assertEquals(new File("stubs/files/adhan.wav").length(), AudioStore.local(c, u).length());
        assertFalse(old.exists());
        assertNull(AudioStore.local(c, "http://sounds.example/adhan.wav"));
        Device.settle(() -> AudioStore.prefetch(c, "https://sounds.example/missing.wav"));
        assertNull(AudioStore.local(c, u));
        assertEquals(0, AudioStore.dir(c).list().length);
    }

    @Test public void settingsGateAndScope() {
        assertTrue(UrgentLogic.enabled(null)); assertTrue(UrgentLogic.enabled("{}"));
        assertFalse(UrgentLogic.enabled("{\"urgent\":false}")); assertFalse(UrgentLogic.enabled("{bad"));
        assertEquals("a=1&b=2", UrgentLogic.scope("{\"urgQ\":\"a=1&b=2\"}"));
        assertEquals("", UrgentLogic.scope("{\"urgQ\":\"tag=a b\"}"));
        assertEquals("", UrgentLogic.scope("{\"urgQ\":\"" + new String(new char[601]).replace('\0', 'a') + "\"}"));
    }

    @Test public void freshFiltersAndPruneTrims() throws Exception {
        String msgs = "{\"ok\":true,\"now\":1000,\"messages\":["
            + "{\"id\":\"gone\",\"title\":\"t\",\"body\":\"b\",\"expires\":1000},{\"id\":\"seen\",\"title\":\"t\",\"body\":\"b\",\"expires\":2000},"
            + "{\"id\":\"blank\",\"title\":\" \",\"body\":\"b\",\"expires\":2000},"
            + "{\"id\":\"1\",\"title\":\"t\",\"body\":\"b\",\"expires\":1001},{\"id\":\"2\",\"title\":\"t\",\"body\":\"b\",\"expires\":2000},"
            + "{\"id\":\"3\",\"title\":\"t\",\"body\":\"b\",\"expires\":2000},{\"id\":\"4\",\"title\":\"t\",\"body\":\"b\",\"expires\":2000},"
            + "{\"id\":\"5\",\"title\":\"t\",\"body\":\"b\",\"expires\":2000}]}";
        List<UrgentLogic.Msg> f = UrgentLogic.fresh(msgs, new JSONObject("{\"seen\":1}"));
        assertEquals(4, f.size());
        assertEquals("1", f.get(0).id); assertEquals("4", f.get(3).id);
        assertTrue(UrgentLogic.fresh(msgs.replace("\"ok\":true", "\"ok\":false"), null).isEmpty());
        assertTrue(UrgentLogic.fresh(msgs.replace("\"now\":1000", "\"now\":0"), null).isEmpty());
        JSONObject seen = new JSONObject("{\"a\":5,\"b\":50,\"c\":\"x\"}");
        assertEquals("{\"b\":50}", UrgentLogic.prune(seen, 10).toString());
        for (int i = 0; i < 130; i++) seen.put("k" + i, 100);
        assertEquals(100, UrgentLogic.prune(seen, 10).length());
    }
}
