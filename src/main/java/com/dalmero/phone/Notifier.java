/*
 * Notification plumbing shared by every component: the channels, a builder on a channel, the
 * intent that opens the app at a page, and the plain alert used for iqama, reminders and urgent
 * messages.
 */
package com.dalmero.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class Notifier {
    static NotificationManager nm(Context c) { return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); }

    static boolean enabled(Context c) { return nm(c).areNotificationsEnabled(); }

    static void ensureChannels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager m = nm(c);
        // adhan_now is silent: AdhanService plays the sound itself.
        ch(m, "adhan_now", "الأذان", NotificationManager.IMPORTANCE_HIGH, false);
        ch(m, "adhan_fb", "تنبيه الأذان", NotificationManager.IMPORTANCE_HIGH, true);
        ch(m, "iqama", "الإقامة", NotificationManager.IMPORTANCE_HIGH, true);
        ch(m, "reminders", "التذكيرات", NotificationManager.IMPORTANCE_HIGH, true);
        ch(m, "urgent", "الرسائل العاجلة", NotificationManager.IMPORTANCE_HIGH, true);
        ch(m, "media", "تلاوة القرآن", NotificationManager.IMPORTANCE_LOW, false);
        ch(m, "ongoing", "الصلاة الحالية", NotificationManager.IMPORTANCE_LOW, false);
    }

    private static void ch(NotificationManager m, String id, String name, int imp, boolean sound) {
        NotificationChannel c = new NotificationChannel(id, name, imp);
        if (!sound) c.setSound(null, null);
        m.createNotificationChannel(c);
    }

    static Notification.Builder builder(Context c, String channel) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c);
    }

    /** Opens MainActivity, which hands go (the page to show) to the web page. */
    static PendingIntent open(Context c, String go, int requestCode) {
        Intent it = new Intent(c, MainActivity.class).putExtra("go", go);
        return PendingIntent.getActivity(c, requestCode, it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void alert(Context c, int id, String channel, String title, String body, String go) {
        // Request codes 1000 + id keep each alert's tap apart from the 100..102 of the other cards.
        Notification.Builder b = builder(c, channel).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setContentIntent(open(c, go, 1000 + id));
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        nm(c).notify(id, b.build());
    }
}
