/*
 * Stores the settings and schedule JSON strings in one private preferences file and rebuilds a
 * Model from them on each read.
 */
package com.dalmero.phone;

import android.content.Context;
import android.content.SharedPreferences;

/** Cached settings + schedule and a Model view over them — the data every
 *  native component reads offline. */
final class Prefs {
    private static final String FILE = "dalmero";
    static SharedPreferences sp(Context c) {
        // The application context makes every caller's context resolve to the same file.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
    static Model model(Context c) {
        SharedPreferences p = sp(c);
        // The "{}" defaults let Model.parse run before anything has been cached.
        return Model.parse(p.getString("settings", "{}"), p.getString("schedule", "{}"));
    }
    static void putSettings(Context c, String json) { sp(c).edit().putString("settings", json).apply(); }
    static void putSchedule(Context c, String json) { sp(c).edit().putString("schedule", json).apply(); }
}
