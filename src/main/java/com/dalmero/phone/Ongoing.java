/*
 * Shows or updates a single status notification for the current prayer, built from the cached
 * model on each call. It asks Plan for the current situation and fills a custom RemoteViews layout
 * with it. A chronometer in that layout counts down to the next iqama or adhân, or counts up from
 * the last adhân. The user's text and accent colors are applied only when they pass a contrast
 * test against an assumed light or dark shade background. Any failure is swallowed, so a refresh
 * never throws to its caller.
 */
package com.dalmero.phone;

import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

/** One compact notification for the CURRENT prayer (count-down to the next
 *  iqama/adhân, or count-up "مضى …" since the last one). The user's color picks
 *  are applied only where they pass a contrast check against the notification
 *  background. */
final class Ongoing {
    static void refresh(Context ctx) {
        try {
            Model m = Prefs.model(ctx);
            // If the setting is off or notifications are disabled, notification 10 is cancelled
            // first, so switching the feature off also clears a card already shown.
            if (!m.ongoing || !Notifier.enabled(ctx)) { Notifier.nm(ctx).cancel(10); return; }
            long now = System.currentTimeMillis();
            Plan.Cur c = Plan.current(m, now);
            // Null means no adhân exists in the cached days, either past or ahead. Any
            // notification already posted is left as it is.
            if (c == null) return;
            Notifier.ensureChannels(ctx);
            // The night-mode bits choose which background luminance readable() tests against.
            boolean dark = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;

            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notif_ongoing);
            rv.setTextViewText(R.id.l1, c.line1);
            rv.setTextViewText(R.id.name, c.name);
            rv.setTextViewText(R.id.cdl, c.countdown ? "المتبقي:" : "مضى:");
            rv.setTextViewText(R.id.time, c.clock);
            // Text lines take the user's text color only when it stays readable.
            if (readable(m.tx, dark)) {
                rv.setTextColor(R.id.l1, m.tx); rv.setTextColor(R.id.name, m.tx);
                rv.setTextColor(R.id.time, m.tx); rv.setTextColor(R.id.cdl, m.tx);
            }
            // Chronometer follows the same contrast rule (accent, else body color if accent is unreadable).
            if (readable(m.ac, dark)) rv.setTextColor(R.id.cd, m.ac);
            else if (readable(m.tx, dark)) rv.setTextColor(R.id.cd, m.tx);
            // Converts the wall-clock target into the elapsedRealtime timebase the chronometer
            // uses. For example, an iqama 90 s ahead gives base = elapsed + 90000, which shows
            // 1:30 counting down. An adhân 10 min past gives base = elapsed − 600000, which shows
            // 10:00 counting up.
            long base = c.countdown
                    ? SystemClock.elapsedRealtime() + (c.at - now)
                    : SystemClock.elapsedRealtime() - (now - c.at);
            rv.setChronometerCountDown(R.id.cd, c.countdown);
            // The "%s" format shows the bare elapsed time, and true starts it running, so the view
            // ticks on its own between refreshes.
            rv.setChronometer(R.id.cd, base, "%s", true);

            // The same views serve the collapsed and expanded forms. setOnlyAlertOnce stops
            // repeated refreshes from alerting again.
            Notification.Builder b = Notifier.builder(ctx, "ongoing")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setCustomContentView(rv).setCustomBigContentView(rv)
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(Notifier.open(ctx, "home", 100));
            // Before API 26 the builder's priority decides importance. From API 26 on, the channel
            // decides it.
            if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
            // Reusing id 10 replaces the previous card instead of stacking a new one.
            Notifier.nm(ctx).notify(10, b.build());
        } catch (Throwable ignored) { }
    }

    /** Text reads against an assumed notification-shade background luminance
     *  (dark or light): contrast >= 3:1. */
    static boolean readable(int c, boolean dark) {
        // Worked example: white text has l = 1. On dark it gives (1.05)/(0.08) ≈ 13.1 and passes.
        // On light it gives 1.05/0.90 ≈ 1.17 and fails, so the layout's own color stays.
        double l = lum(c), bg = dark ? 0.03 : 0.85;
        double hi = Math.max(l, bg), lo = Math.min(l, bg);
        return (hi + 0.05) / (lo + 0.05) >= 3.0;
    }
    /**
     * Relative luminance is a weighted sum of the linearized channels. Green weighs most, so a
     * pure green scores far higher than a pure blue.
     */
    static double lum(int c) {
        return 0.2126 * lin(Color.red(c)) + 0.7152 * lin(Color.green(c)) + 0.0722 * lin(Color.blue(c));
    }
    /**
     * Linearizes one sRGB channel from 0 to 255. For example, 128 → 0.502 →
     * ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
     */
    static double lin(int v) {
        double x = v / 255.0;
        return x <= 0.03928 ? x / 12.92 : Math.pow((x + 0.055) / 1.055, 2.4);
    }
}
