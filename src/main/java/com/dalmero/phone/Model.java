/*
 * The settings and schedule the page last sent, read into plain fields. Schedule times arrive as
 * "HH:mm" in the schedule's time zone on each day's key and become epoch ms here, on the device.
 * parse never throws: a missing key keeps its default, a missing or blank time is 0.
 */
package com.dalmero.phone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Model {
    /** Prayer keys; index k matches Plan.NAMES[k], Day.prayer(k) and Day.iq[k]. */
    static final String[] KEYS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    static final class Day {
        String key = "", hijri = "";
        long fajr, sunrise, dhuhr, asr, maghrib, isha;
        final long[] iq = new long[5];
        long prayer(int k) { return k == 0 ? fajr : k == 1 ? dhuhr : k == 2 ? asr : k == 3 ? maghrib : isha; }
    }

    boolean adhanOn, iqamaAlert, ongoing, hour12, arDigits, khatma;
    final boolean[] adhan = new boolean[5], rem = new boolean[5];
    String adhanUrl = "", fajrUrl = "", area = "", gov = "", mosque = "", tz = TimeZone.getDefault().getID();
    int vol = 100, tx = 0xFFFFFFFF, ac = 0xFFE8B840, khatmaPrayer, khatmaAfter;
    final List<Day> days = new ArrayList<>();

    static Model parse(String settings, String schedule) {
        Model m = new Model();
        try {
            JSONObject o = new JSONObject(settings);
            m.adhanOn = o.optBoolean("adhanOn"); m.iqamaAlert = o.optBoolean("iqamaAlert");
            m.ongoing = o.optBoolean("ongoing"); m.hour12 = o.optBoolean("hour12");
            m.arDigits = o.optBoolean("arDigits"); m.khatma = o.optBoolean("khatma");
            flags(o.optJSONArray("adhan"), m.adhan); flags(o.optJSONArray("rem"), m.rem);
            m.adhanUrl = o.optString("adhanUrl"); m.fajrUrl = o.optString("fajrUrl");
            m.area = o.optString("area"); m.gov = o.optString("gov"); m.mosque = o.optString("mosque");
            m.vol = o.optInt("vol", 100); m.khatmaPrayer = o.optInt("khatmaPrayer"); m.khatmaAfter = o.optInt("khatmaAfter");
            m.tx = hex(o.optString("tx"), m.tx); m.ac = hex(o.optString("ac"), m.ac);
        } catch (Exception ignored) {}
        try {
            JSONObject o = new JSONObject(schedule);
            m.tz = o.optString("tz", m.tz);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(m.tz));
            JSONArray a = o.optJSONArray("days");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Day d = new Day();
                d.key = j.optString("key"); d.hijri = j.optString("hijri");
                d.fajr = at(f, d.key, j.optString("fajr")); d.sunrise = at(f, d.key, j.optString("sunrise"));
                d.dhuhr = at(f, d.key, j.optString("dhuhr")); d.asr = at(f, d.key, j.optString("asr"));
                d.maghrib = at(f, d.key, j.optString("maghrib")); d.isha = at(f, d.key, j.optString("isha"));
                JSONArray iq = j.optJSONArray("iq");
                for (int k = 0; iq != null && k < 5; k++) d.iq[k] = at(f, d.key, iq.optString(k));
                m.days.add(d);
            }
        } catch (Exception ignored) {}
        return m;
    }

    private static void flags(JSONArray a, boolean[] out) {
        for (int k = 0; a != null && k < out.length; k++) out[k] = a.optBoolean(k);
    }

    /** Epoch ms of "HH:mm" on the day key in the formatter's zone; 0 when blank or unreadable. */
    private static long at(SimpleDateFormat f, String key, String hm) {
        if (hm.trim().length() == 0) return 0;
        try { return f.parse(key + " " + hm.trim()).getTime(); } catch (Exception e) { return 0; }
    }

    /** "#RRGGBB" as an opaque colour, or def. */
    static int hex(String s, int def) {
        if (s == null || !s.matches("#[0-9a-fA-F]{6}")) return def;
        return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
    }
}
