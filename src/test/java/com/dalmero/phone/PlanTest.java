package com.dalmero.phone;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schedule job and the ongoing readout, through Prefs → Model → Plan. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    static final String TZ = "Asia/Riyadh";
    static final String SCHED = "{\"tz\":\"Asia/Riyadh\",\"days\":["
        + "{\"key\":\"2026-12-16\",\"hijri\":\"26\",\"fajr\":\"05:12\",\"sunrise\":\"06:35\",\"dhuhr\":\"11:50\",\"asr\":\"14:48\",\"maghrib\":\"17:10\",\"isha\":\"18:40\",\"iq\":[\"05:35\",\"12:10\",\"15:05\",\"17:20\",\"19:00\"]},"
        + "{\"key\":\"2026-12-17\",\"hijri\":\"27\",\"fajr\":\"05:13\",\"sunrise\":\"06:36\",\"dhuhr\":\"11:51\",\"asr\":\"14:48\",\"maghrib\":\"17:11\",\"isha\":\"18:41\",\"iq\":[\"05:36\",\"12:11\",\"15:05\",\"17:21\",\"19:01\"]}]}";
    static final String SET = "{\"adhanOn\":true,\"adhan\":[true,false,true,false,false],\"iqamaAlert\":true,\"ongoing\":true,"
        + "\"khatma\":true,\"khatmaPrayer\":0,\"khatmaAfter\":20,\"rem\":[true,false,false,true,false],\"area\":\"الرياض\",\"urgent\":false}";
    /** 2026-12-16 04:50 in Riyadh. */
    static final long T0 = 1797385800000L;

    Context c = RuntimeEnvironment.getApplication();

    /** Epoch ms of "HH:mm" on 2026-12-16 (day 0) or 2026-12-17 (day 1) in Riyadh. */
    static long at(int day, String hm) {
        return T0 - (4 * 60 + 50) * Plan.MIN + day * 1440 * Plan.MIN
            + (Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3))) * Plan.MIN;
    }

    static void cache(Context c, String settings) {
        Prefs.putSettings(c, settings); Prefs.putSchedule(c, SCHED);
        SystemClock.setCurrentTimeMillis(T0);
    }

    @Before public void setUp() { cache(c, SET); }

    @Test public void upcomingGivesTheDaysEventsInOrderUpToMax() {
        StringBuilder sb = new StringBuilder();
        for (Plan.Event e : Plan.upcoming(Prefs.model(c), at(0, "18:00"), 10))
            sb.append(e.type).append(' ').append(e.id).append(' ').append(Plan.clock(e.at, TZ, false, false)).append(", ");
        // Isha has no adhan (its flag is off); the third of the night runs from day 0's maghrib to
        // day 1's fajr; the cap cuts the iqama tick at 05:36.
        assertEquals("tick p 18:40, iqama Isha 19:00, tick p 19:00, tick p 00:00, rem third 01:12, adhan Fajr 05:13, "
            + "rem morning 05:13, tick p 05:13, rem khatma 05:33, iqama Fajr 05:36, ", sb.toString());
    }

    @Test public void currentCountsToIqamaThenNextAdhanThenUpFromTheLast() {
        Model m = Prefs.model(c);
        Plan.Cur a = Plan.current(m, at(0, "05:20"));
        assertEquals("إقامة الفجر:", a.name); assertEquals(at(0, "05:35"), a.at); assertTrue(a.countdown);
        assertEquals("الرياض | 26", a.line1);
        Plan.Cur b = Plan.current(m, at(0, "05:40"));
        assertEquals("أذان الظهر:", b.name); assertEquals("11:50", b.clock); assertTrue(b.countdown);
        Plan.Cur d = Plan.current(m, at(1, "20:00"));
        assertEquals("أذان العشاء:", d.name); assertEquals(at(1, "18:41"), d.at); assertFalse(d.countdown);
        assertNull(Plan.current(Model.parse("{}", "{}"), T0));
    }

    @Test public void parseKeepsDefaultsForMissingBlankAndBadValues() {
        Model m = Model.parse("not json", "{\"days\":[{\"key\":\"2026-12-16\",\"fajr\":\" \",\"dhuhr\":\"xx\",\"asr\":\"14:48\"}]}");
        assertEquals(100, m.vol); assertFalse(m.adhanOn); assertEquals(java.util.TimeZone.getDefault().getID(), m.tz);
        assertNotEquals(0, m.tx); assertNotEquals(0, m.ac);
        Model.Day d = m.days.get(0);
        assertEquals(0, d.fajr); assertEquals(0, d.dhuhr); assertEquals(0, d.isha); assertEquals(0, d.iq[0]);
        assertEquals(d.asr, d.prayer(2)); assertTrue(d.asr > 0);
        assertEquals(0xFF0A0B0C, Model.hex("#0a0B0c", 1));
        assertEquals(7, Model.hex("#12345", 7)); assertEquals(7, Model.hex("red", 7)); assertEquals(7, Model.hex(null, 7));
        Model s = Model.parse("{\"tx\":\"bad\",\"adhan\":[true],\"vol\":40}", "{}");
        assertEquals(40, s.vol); assertTrue(s.adhan[0]); assertFalse(s.adhan[1]); assertEquals(Model.parse("{}", "{}").tx, s.tx);
        assertTrue(s.days.isEmpty());
    }
}
