/*
 * Keeps a chained wakeup alive that polls a messages endpoint and posts a heads-up for each new
 * urgent message. ensure starts or stops the one-shot alarm according to the settings JSON, and
 * next schedules it 15 minutes ahead. The receiver calls next on every firing, which is what makes
 * the alarm repeat. poll fetches messages, filters them through UrgentLogic.fresh against the
 * stored seen map, then marks and alerts each one.
 */
package com.dalmero.phone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Periodic watcher for urgent messages. Alarm-chained and self-gated on the
 * "urgent" setting, so nothing is scheduled while the feature is off. Polls the
 * messages endpoint and fires a heads-up for each fresh message. Dedup ring lives in
 * SharedPreferences ("urgSeen" id->expires). Parsing and filtering live in UrgentLogic;
 * this is the transport/persistence/schedule shim only.
 */
final class Urgent {

    static final String ACTION = "com.dalmero.phone.URGENT";
    private static final int REQ = 900;
    private static final long EVERY = 15L * 60L * 1000L;  // 15 min

    /**
     * Every call uses the same request code and action, so all calls refer to one PendingIntent.
     * FLAG_NO_CREATE tests whether it exists, and FLAG_UPDATE_CURRENT creates it.
     */
    private static PendingIntent pi(Context c, int flags) {
        return PendingIntent.getBroadcast(c, REQ, new Intent(c, UrgentReceiver.class).setAction(ACTION),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Idempotent, tolerant: cancels the alarm when the feature is off, otherwise
     *  schedules it unless it is already scheduled. */
    static void ensure(Context c) {
        Context a = c.getApplicationContext(); try {
            AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
            if (!UrgentLogic.enabled(Prefs.sp(a).getString("settings", "{}"))) {
                PendingIntent x = pi(a, PendingIntent.FLAG_NO_CREATE);
                // Cancelling the PendingIntent as well as the alarm makes later FLAG_NO_CREATE
                // lookups return null, so turning the feature back on reschedules it.
                if (x != null) { am.cancel(x); x.cancel(); } return; }
            if (pi(a, PendingIntent.FLAG_NO_CREATE) != null) return;   // already scheduled
            next(a);
        } catch (Throwable ignored) {}
    }

    /**
     * Sets a one-shot wakeup EVERY ms from now that may fire in idle mode. Repetition comes only
     * from the receiver calling this again.
     */
    static void next(Context c) { try {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + EVERY, pi(c, PendingIntent.FLAG_UPDATE_CURRENT)); }
      catch (Throwable ignored) {} }

    // ---- dedup persistence -----------------------------------------------------------
    static JSONObject seen(Context c) { try {
        // Unreadable stored JSON yields an empty map, so every message then counts as unseen.
        return new JSONObject(Prefs.sp(c).getString("urgSeen", "{}")); }
      catch (Exception e) { return new JSONObject(); } }

    static void mark(Context c, String id, long expires) { try {
        if (id == null || id.length() == 0 || id.length() > 40) return;  // id is API-controlled; clamp persisted key len
        JSONObject s = seen(c); s.put(id, expires);
        // The cutoff is the current seconds minus 60, so an entry whose expiry passed more than a
        // minute ago is dropped at the next write.
        Prefs.sp(c).edit().putString("urgSeen",
            UrgentLogic.prune(s, System.currentTimeMillis() / 1000L - 60L).toString()).apply(); }
      catch (Throwable ignored) {} }

    /** Already-seen ids as a JSON array string. */
    static String seenIds(Context c) {
        org.json.JSONArray a = new org.json.JSONArray(); try {
            JSONObject s = seen(c); java.util.Iterator<String> it = s.keys();
            while (it.hasNext()) a.put(it.next()); } catch (Throwable ignored) {}
        return a.toString(); }

    // ---- poll + fire ------------------------------------------------------------------
    /** Runs on the worker thread (goAsync in the receiver). Gated on the opt-in setting. */
    static void poll(Context c) {
        String cfg = Prefs.sp(c).getString("settings", "{}");
        if (!UrgentLogic.enabled(cfg)) return;                           // pays nothing when off
        String scope = UrgentLogic.scope(cfg);
        // With urgQ set to a=1&b=2, the query becomes w=1200&a=1&b=2. An empty scope adds nothing.
        String u = "https://messages.example/app/api/tv_messages.php?w=" + UrgentLogic.WINDOW +
                   (scope.length() > 0 ? "&" + scope : "");
        HttpURLConnection conn = null; try {
            conn = (HttpURLConnection) new java.net.URL(u).openConnection();
            conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return;
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // Reading stops once 65536 or more bytes are buffered. A body cut off there will not
            // parse, and fresh then returns an empty list.
            byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) > 0 && bos.size() < 65536) bos.write(buf, 0, n);
            java.util.List<UrgentLogic.Msg> fresh = UrgentLogic.fresh(bos.toString("UTF-8"), seen(c));
            Notifier.ensureChannels(c);
            for (UrgentLogic.Msg m : fresh) {
                // Marking first means a message stays recorded even if posting its alert throws,
                // so it is not alerted again on a later poll.
                mark(c, m.id, m.expires);     // dedup before firing
                // hashCode % 100 lies in -99..99. For hashCode -257 that is -57, abs gives 57, and
                // the notification id is 157. The same message id always reuses its slot.
                Notifier.alert(c, Math.abs(m.id.hashCode() % 100) + 100,   // stable id in 100..199
                    "urgent", m.title, m.body, "home");
            }
        } catch (Throwable ignored) {} finally { if (conn != null) conn.disconnect(); }
    }
}
