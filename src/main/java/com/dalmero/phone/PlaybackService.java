/*
 * Runs Quran playback as a foreground service, with a media-category notification. Each start
 * command rebuilds the notification from the intent's title and subtitle extras. It adds two
 * broadcast actions to ActionReceiver, toggle and stop, and promotes the service at once. Any
 * failure stops the service. Destroying it removes the notification.
 */
package com.dalmero.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Foreground-service notification for Quran playback with toggle/stop actions;
 *  startForeground is called immediately on start. */
public class PlaybackService extends Service {
    @Override public int onStartCommand(Intent i, int f, int id) {
        // The intent may be null, and then both texts fall back to defaults.
        String title = i == null ? null : i.getStringExtra("title");
        String sub = i == null ? null : i.getStringExtra("sub");
        try {
            Notifier.ensureChannels(this);
            // Both PendingIntents share action and component and differ only in extras, which
            // PendingIntent matching ignores. The distinct request codes 8 and 9 keep them from
            // collapsing into one.
            PendingIntent toggle = PendingIntent.getBroadcast(this, 8,
                    new Intent(this, ActionReceiver.class).setAction(ActionReceiver.MEDIA).putExtra("cmd", "toggle"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stop = PendingIntent.getBroadcast(this, 9,
                    new Intent(this, ActionReceiver.class).setAction(ActionReceiver.MEDIA).putExtra("cmd", "stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Notifier.builder(this, "media")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(title == null || title.length() == 0 ? "تلاوة القرآن" : title)
                    .setContentText(sub == null ? "" : sub)
                    .setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_TRANSPORT)
                    .setContentIntent(Notifier.open(this, "quran", 102))
                    .addAction(new Notification.Action.Builder(0, "إيقاف/تشغيل", toggle).build())
                    .addAction(new Notification.Action.Builder(0, "إغلاق", stop).build());
            // From API 29 on, the playback type is passed explicitly. Older versions use the
            // untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(12, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(12, b.build());
        } catch (Throwable ignored) { stopSelf(); }
        return START_NOT_STICKY;   // not restarted by the system if killed
    }
    /**
     * stopForeground(true) also removes notification 12.
     */
    @Override public void onDestroy() { try { stopForeground(true); } catch (Throwable ignored) {} super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }
}
