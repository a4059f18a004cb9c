/*
 * Pure functions over JSON strings that decide whether the watcher runs, which query scope it
 * sends, which server messages to alert on, and how the seen map is trimmed.
 */
package com.dalmero.phone;

import org.json.JSONObject;

/** Android-free core of the urgent watcher: settings gating, scope validation,
 *  message filtering and dedup pruning. */
final class UrgentLogic {

    static final int WINDOW = 1200;            // window parameter sent to the messages endpoint

    /** Missing "urgent" key => enabled; only an explicit urgent:false opts out.
     *  Malformed settings JSON => OFF (fail-closed). */
    static boolean enabled(String json) { try {
        // Null or empty input is read as {}, so the default is on. {"urgent":false} turns it off,
        // and text that is not JSON also returns false.
        JSONObject o = new JSONObject((json == null || json.length() == 0) ? "{}" : json);
        return o.optBoolean("urgent", true); } catch (Exception e) { return false; } }

    /** Validated query scope from "urgQ": returned only if it is at most 600 characters
     *  of URL-safe query characters, otherwise empty. */
    static String scope(String json) { try {
        JSONObject o = new JSONObject((json == null || json.length() == 0) ? "{}" : json);
        String q = o.optString("urgQ", "");
        // The character class excludes spaces, '+', '#' and '/', so a value like tag=a b is
        // rejected whole and the empty string is returned.
        if (q.length() <= 600 && q.matches("[A-Za-z0-9%_=&.~\\-]*")) return q;
    } catch (Exception ignored) {} return ""; }

    /**
     * Fields start as empty strings and zero. fresh only returns instances that passed all of its
     * checks.
     */
    static final class Msg { String id = "", title = "", body = ""; long expires; }

    /** Fresh, non-expired messages with an id, title and body that haven't been
     *  alerted on yet; at most 4 per poll. */
    static java.util.List<Msg> fresh(String json, JSONObject seen) {
        java.util.List<Msg> out = new java.util.ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            // Unless the body has ok:true, a positive now and a messages array, nothing is
            // returned.
            if (!root.optBoolean("ok", false)) return out;
            long now = root.optLong("now", 0);
            org.json.JSONArray arr = root.optJSONArray("messages");
            if (arr == null || now <= 0) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                if (j == null) continue;
                Msg m = new Msg();
                m.id = j.optString("id", "");
                // trim at parse so blank/whitespace-only items FAIL the non-empty gate
                // instead of alerting with an empty heads-up.
                m.title = j.optString("title", "").trim(); m.body = j.optString("body", "").trim();
                m.expires = j.optLong("expires", 0);
                if (m.id.length() == 0 || m.id.length() > 40 || m.title.length() == 0 || m.body.length() == 0) continue;   // id is API-controlled; bound before it's persisted/notified
                // Both times come from the server: with now at 1000, expires 1000 is skipped and
                // 1001 is kept.
                if (m.expires <= now) continue;            // already past server clock
                if (seen != null && seen.has(m.id)) continue;
                out.add(m);
                // Skipped or already-seen entries do not count toward the four.
                if (out.size() >= 4) break;        // at most 4 alerts per poll
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Dedup pruning: keep only entries whose stored expires > cutoff, capped to the
     *  last 100 kept entries. */
    static JSONObject prune(JSONObject seen, long cutoff) {
        JSONObject out = new JSONObject(); if (seen == null) return out; try {
            java.util.List<String> keep = new java.util.ArrayList<>();
            java.util.Iterator<String> it = seen.keys();
            while (it.hasNext()) { String id = it.next();
                // Entries with a missing or non-numeric expiry read as 0 and are dropped for any
                // positive cutoff.
                if (seen.optLong(id, 0) > cutoff) keep.add(id); }
            // With 130 kept entries, start is 30, which keeps the last 100 in key iteration order.
            int start = Math.max(0, keep.size() - 100);   // cap to prevent unbounded growth
            for (int i = start; i < keep.size(); i++) out.put(keep.get(i), seen.optLong(keep.get(i), 0));
        } catch (Exception ignored) {} return out; }
}
