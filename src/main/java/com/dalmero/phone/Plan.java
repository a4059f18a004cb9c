/*
 * Turns the cached Model into timed events and into the live readout. upcoming() walks every
 * cached day and collects adhân, iqama, reminder and refresh-tick events. It then sorts them by
 * time and cuts the list to the requested count, which is what Scheduler arms. current() scans the
 * same days for the latest adhân at or before now and the earliest one after now, then picks what
 * the ongoing card shows. Times are formatted in the model's time zone, with optional 12-hour
 * style and Arabic-Indic digits.
 */
package com.dalmero.phone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The single source of truth for "what fires when". Built from the CACHED data,
 *  so fire-times are computed on-device at the moment they are set.           */
final class Plan {
    /** One scheduled event. type: adhan | iqama | tick(ongoing refresh) | rem(reminder) */
    static final class Event {
        /**
         * For rem events the id is distinct per reminder, so "mid30" and "mid0" are separate
         * events.
         */
        final String type, id;     // id = prayer key, or reminder name, or "p" for ticks
        final long at;
        /**
         * These stay empty for ticks, which carry no user-facing text.
         */
        String title = "", body = "", go = "";
        Event(String type, String id, long at) { this.type = type; this.id = id; this.at = at; }
    }

    /**
     * Index k here matches Model.KEYS[k], d.prayer(k) and d.iq[k] throughout this class.
     */
    static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    static final long MIN = 60_000L;

    /**
     * The day of week is taken in the given zone, so a prayer shortly after local midnight counts
     * toward the local date, not the device's.
     */
    static boolean isFriday(long at, String tz) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz)); c.setTimeInMillis(at);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
    }
    /** The second prayer (index 1) is الجمعة on Fridays; otherwise the normal name. */
    static String prayerName(int i, long at, String tz) { return (i == 1 && isFriday(at, tz)) ? "الجمعة" : NAMES[i]; }

    /**
     * Shifts ASCII '0' to '9' by 0x0660 into U+0660 to U+0669 and leaves every other character as
     * it is. For example, "12:05" keeps its colon.
     */
    static String digits(String s, boolean ar) {
        if (!ar) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i);
            sb.append(ch >= '0' && ch <= '9' ? (char) (ch - '0' + 0x0660) : ch); }
        return sb.toString();
    }

    /**
     * In 24-hour mode the hour is zero-padded, giving "07:05". In 12-hour mode, hour 0 becomes 12
     * and 13 becomes 1 with the afternoon suffix, so 13:07 gives "1:07 م".
     */
    static String clock(long at, String tz, boolean h12, boolean ar) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));
        c.setTimeInMillis(at);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        String mm = (m < 10 ? "0" : "") + m;
        String out;
        if (h12) { String ampm = h >= 12 ? "م" : "ص"; int h12v = h % 12; if (h12v == 0) h12v = 12;
            out = h12v + ":" + mm + " " + ampm; }
        else { out = (h < 10 ? "0" : "") + h + ":" + mm; }
        return digits(out, ar);
    }

    /** Local-calendar-day key (yyyy-MM-dd) of a moment in the given time zone. */
    static String localKey(long at, String tz) {
        // Locale.US keeps ASCII digits, so the key compares equal to Day.key strings.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(tz));
        return f.format(new Date(at));
    }

    /** Next up-to-`max` events after `afterMs`: per-prayer adhân + iqama, wird,
     *  daily reminders (morning/evening/duha/third/midnight), and ONGOING refresh
     *  ticks (at each prayer time, sunrise, iqama and just after the start of each
     *  local day) so the ongoing notification updates even with the app closed. */
    static List<Event> upcoming(Model m, long afterMs, int max) {
        List<Event> out = new ArrayList<>();
        // The area is preferred, with a fall back to the governorate when the area is empty.
        String place = m.area.length() > 0 ? m.area : m.gov;
        for (int i = 0; i < m.days.size(); i++) {
            Model.Day d = m.days.get(i);
            // The following day's fajr bounds the night. The last cached day has no successor, so
            // it gets no third-of-night or midnight reminders.
            Model.Day next = i + 1 < m.days.size() ? m.days.get(i + 1) : null;

            for (int k = 0; k < 5; k++) {
                long at = d.prayer(k);
                String pn = prayerName(k, at, m.tz);
                // An adhân needs both the global switch and its own per-prayer flag. A strict >
                // drops an event at exactly afterMs.
                if (m.adhanOn && m.adhan[k] && at > afterMs) {
                    Event e = new Event("adhan", Model.KEYS[k], at);
                    e.title = "حان وقت أذان " + pn;
                    e.body = clock(at, m.tz, m.hour12, m.arDigits) + (place.length() > 0 ? " · " + place : "");
                    out.add(e);
                }
                // Iqama alerts have only the global switch, with no per-prayer flag.
                long iq = d.iq[k];
                if (m.iqamaAlert && iq > afterMs) {
                    Event e = new Event("iqama", Model.KEYS[k], iq);
                    e.title = "إقامة صلاة " + pn;
                    e.body = m.mosque.length() > 0 ? "في " + m.mosque + " · " + clock(iq, m.tz, m.hour12, m.arDigits)
                                                   : "الإقامة " + clock(iq, m.tz, m.hour12, m.arDigits);
                    out.add(e);
                }
            }

            // Wird — a set number of minutes after the chosen prayer's adhân.
            if (m.khatma) {
                // The cast to long comes before the multiply. For example, khatmaAfter 15 gives
                // 900000 ms after the chosen adhân.
                long at = d.prayer(m.khatmaPrayer) + (long) m.khatmaAfter * MIN;
                if (at > afterMs) out.add(rem("khatma", at, "ورد الختمة",
                        "حان وقت وردك من القرآن بعد صلاة " + NAMES[m.khatmaPrayer] + ".", "quran"));
            }

            if (m.rem[0] && d.fajr > afterMs)
                out.add(rem("morning", d.fajr, "أذكار الصباح", "بدأ وقت أذكار الصباح، ابدأ يومك بذكر الله.", "adhkar"));
            if (m.rem[1] && d.asr > afterMs)
                out.add(rem("evening", d.asr, "أذكار المساء", "بدأ وقت أذكار المساء.", "adhkar"));
            // Duha is fixed at 20 minutes after sunrise.
            long duha = d.sunrise + 20 * MIN;
            if (m.rem[2] && duha > afterMs)
                out.add(rem("duha", duha, "صلاة الضحى", "دخل وقت صلاة الضحى.", "home"));
            // Night reminders are skipped when the next fajr is not after this maghrib.
            if (next != null && next.fajr > d.maghrib) {
                long night = next.fajr - d.maghrib;
                // Example: maghrib 18:00 and next fajr 04:30 give a night of 10.5 h. That puts the
                // last third at 01:00 and the midpoint at 23:15.
                long third = d.maghrib + (night * 2) / 3, mid = d.maghrib + night / 2;
                if (m.rem[3] && third > afterMs)
                    out.add(rem("third", third, "الثلث الأخير من الليل", "بدأ الثلث الأخير؛ وقت الدعاء والاستغفار.", "home"));
                if (m.rem[4]) {
                    // This yields reminders at 30, 20 and 10 minutes before the midpoint and at
                    // the midpoint itself, each with its own id.
                    int[] offs = {30, 20, 10, 0};
                    for (int off : offs) {
                        long at = mid - off * MIN;
                        if (at > afterMs) out.add(rem("mid" + off, at,
                                off == 0 ? "منتصف الليل" : "اقتراب منتصف الليل",
                                off == 0 ? "انتصف الليل." : "بقي " + digits(String.valueOf(off), m.arDigits) + " دقيقة على منتصف الليل.", "home"));
                    }
                }
            }

            // Ongoing refresh ticks — only scheduled while the live notification is on.
            if (m.ongoing) {
                // A day start that fails to parse gives 0 + 5000, which is never after afterMs, so
                // that tick is simply dropped.
                long[] ticks = {d.fajr, d.sunrise, d.dhuhr, d.asr, d.maghrib, d.isha,
                        Plan.dayStart(d.key, m.tz) + 5 * 1000L /*safety*/};
                for (long t : ticks) if (t > afterMs) out.add(new Event("tick", "p", t));
                // iqama times that come after their adhân also switch the readout
                for (int k = 0; k < 5; k++) if (d.iq[k] > afterMs && d.iq[k] > d.prayer(k))
                    out.add(new Event("tick", "p", d.iq[k]));
            }
        }
        // Events are ordered by time. Ties fall back to type string order (adhan < iqama < rem <
        // tick), so a tick fires after the alerts sharing its moment.
        Collections.sort(out, new Comparator<Event>() {
            public int compare(Event a, Event b) { return a.at != b.at ? (a.at < b.at ? -1 : 1) : a.type.compareTo(b.type); }
        });
        // Keeps the earliest max events. Copying detaches the result from the larger list's
        // subList view.
        if (out.size() > max) out = new ArrayList<>(out.subList(0, max));
        return out;
    }

    private static Event rem(String id, long at, String title, String body, String go) {
        Event e = new Event("rem", id, at); e.title = title; e.body = body; e.go = go; return e;
    }

    /** Start-of-day (00:00 local) millis for a key; 0 if it cannot be parsed. */
    static long dayStart(String key, String tz) {
        // The key is parsed as local midnight in tz. Any parse failure returns 0 instead of
        // throwing.
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(tz)); Date d = f.parse(key); return d == null ? 0 : d.getTime();
        } catch (Exception e) { return 0; }
    }

    /** Current situation for the ongoing notification. */
    static final class Cur {
        /**
         * place is kept apart from line1, which adds the hijri date.
         */
        String name = "", clock = "", line1 = "", place = "";   // name e.g. "أذان العشاء:"
        long at; boolean countdown;
    }

    static Cur current(Model m, long now) {
        // A value of 0 in bestT and nextT means not yet found. The indices start at -1 for the
        // same purpose.
        int bestI = -1; long bestT = 0, nextT = 0; int nextI = -1; long bestIq = 0;
        for (int i = 0; i < m.days.size(); i++) {
            Model.Day d = m.days.get(i);
            for (int k = 0; k < 5; k++) {
                long at = d.prayer(k);
                // Using >= means that on equal times the later-scanned entry wins. bestIq always
                // belongs to the chosen latest adhân.
                if (at <= now && at >= bestT) { bestT = at; bestI = k; bestIq = d.iq[k]; }
                if (at > now && (nextT == 0 || at < nextT)) { nextT = at; nextI = k; }
            }
        }
        Cur c = new Cur();
        // Only the day whose key equals today's local key supplies the hijri date. It stays empty
        // when no cached day matches.
        String todKey = Plan.localKey(now, m.tz), hd = "";
        for (int i = 0; i < m.days.size(); i++) if (todKey.equals(m.days.get(i).key)) hd = m.days.get(i).hijri;
        String place = m.area.length() > 0 ? m.area : m.gov;
        c.place = place;
        c.line1 = place + (hd.length() > 0 ? " | " + digits(hd, m.arDigits) : "");
        // After an adhân the readout counts down to its IQAMA when one is still ahead,
        // otherwise it counts down to the NEXT adhân; with no adhân ahead it counts
        // up since the last one.
        if (bestI >= 0 && bestIq > now && bestIq > bestT) {
            // Example: dhuhr at 12:00, iqama at 12:15, now 12:05. This branch counts down to
            // 12:15. At 12:15 the next branch takes over, targeting asr.
            c.name = "إقامة " + prayerName(bestI, bestT, m.tz) + ":";
            c.clock = clock(bestIq, m.tz, m.hour12, m.arDigits);
            c.at = bestIq; c.countdown = true;
        } else if (nextI >= 0) {
            c.name = "أذان " + prayerName(nextI, nextT, m.tz) + ":";
            c.clock = clock(nextT, m.tz, m.hour12, m.arDigits);
            c.at = nextT; c.countdown = true;
        } else if (bestI >= 0) {
            // This is reached only when no adhân lies ahead in the cached days, that is, once the
            // schedule has run out.
            c.name = "أذان " + prayerName(bestI, bestT, m.tz) + ":";
            c.clock = clock(bestT, m.tz, m.hour12, m.arDigits);
            c.at = bestT; c.countdown = false;   // counts up since the last adhân
        } else return null;
        return c;
    }

}
