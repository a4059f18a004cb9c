/*
 * Plays the adhan as a foreground service. onStartCommand posts a notification whose tap, swipe
 * and stop button all broadcast STOP_ADHAN; play then chooses a sound and starts it, and an
 * eight-minute timer calls stopSelf. Every exit path ends in onDestroy: completion, a playback
 * error, a setup failure, the timer or a stop from outside. onDestroy cancels the timer, releases
 * the player and audio focus, and removes the notification. A new start replaces any sound already
 * playing.
 */
package com.dalmero.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

// تشغيل الأذان كخدمة أمامية مع زر إيقاف في الإشعار ومهلة قصوى 8 دقائق.
public class AdhanService extends Service {
  private MediaPlayer mp; private AudioManager am; private AudioFocusRequest focus;
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Hard cap on playback. It is posted from onStartCommand and removed in onDestroy, so it never
   * fires after the service is destroyed.
   */
  private final Runnable cap = new Runnable() { @Override public void run() { stopSelf(); } };

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent it, int f, int startId) {
    String id = it == null ? null : it.getStringExtra("id");
    String title = it == null ? null : it.getStringExtra("title");
    String body  = it == null ? null : it.getStringExtra("body");
    if (title == null) title = "الأذان"; if (body == null) body = "";
    try {
      Notifier.ensureChannels(this);
      // The same PendingIntent serves as content, delete and action intent. Tapping, dismissing or
      // pressing stop all reach ActionReceiver, which stops this service.
      PendingIntent stop = PendingIntent.getBroadcast(this, 7,
        new Intent(this, ActionReceiver.class).setAction(ActionReceiver.STOP_ADHAN),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder nb = Notifier.builder(this, "adhan_now")
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title)
        .setContentText(body.length() > 0 ? body + " · المس الإشعار لإيقاف الأذان" : "المس الإشعار لإيقاف الأذان")
        .setOngoing(false).setAutoCancel(true)
        .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC)
        .setContentIntent(stop).setDeleteIntent(stop)
        .addAction(new Notification.Action.Builder(0, "⏹ إيقاف الأذان", stop).build())
        .addAction(new Notification.Action.Builder(0, "فتح التطبيق", Notifier.open(this, "home", 101)).build());
      if (Build.VERSION.SDK_INT < 26) nb.setPriority(Notification.PRIORITY_HIGH);
      if (Build.VERSION.SDK_INT >= 29)
        startForeground(11, nb.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      else
        startForeground(11, nb.build());
    } catch (Throwable t) { stopSelf(); return START_NOT_STICKY; }

    // Only the id "Fajr" selects the Fajr sound; every other prayer, including the test started
    // from Bridge with "Dhuhr", uses the regular adhan.
    boolean fajr = "Fajr".equals(id);
    play(fajr);
    // Removing first means a repeated start restarts the eight-minute window, rather than leaving
    // an earlier timer that would cut the new adhan short.
    h.removeCallbacks(cap);
    h.postDelayed(cap, 8 * 60 * 1000L);
    return START_NOT_STICKY;
  }

  private void play(boolean fajr) {
    release();
    Model m = Prefs.model(this);
    am = (AudioManager) getSystemService(AUDIO_SERVICE);
    try {
      mp = new MediaPlayer();
      AudioAttributes aa = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
      mp.setAudioAttributes(aa);
      boolean ok = false;
      // Source order: the cached file for the preferred URL, then the cached file of the other
      // URL, then the bundled raw resource adhan_default, and finally the system default alarm
      // sound.
      File f = AudioStore.local(this, fajr ? m.fajrUrl : m.adhanUrl);
      if (f == null) f = AudioStore.local(this, fajr ? m.adhanUrl : m.fajrUrl);
      if (f != null) {
        mp.setDataSource(f.getAbsolutePath()); ok = true;
      }
      if (!ok) {
        int rid = getResources().getIdentifier("adhan_default", "raw", getPackageName());
        if (rid != 0) {
          AssetFileDescriptor afd = getResources().openRawResourceFd(rid);
          mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          afd.close(); ok = true;
        }
      }
      if (!ok) mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
      // m.vol is treated as a percentage, so 60 gives a gain of 0.6. The floor of 0.05 means a
      // setting of 0 still plays faintly rather than silently.
      float vol = Math.max(0.05f, m.vol / 100f);
      mp.setVolume(vol, vol);
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer m2) { stopSelf(); } });
      mp.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer m2, int w, int e) { stopSelf(); return true; } });
      requestFocus(aa);
      mp.prepare(); mp.start();
    } catch (Throwable t) { stopSelf(); }
  }

  private void requestFocus(AudioAttributes aa) {
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAudioAttributes(aa).build();
        am.requestAudioFocus(focus);
      } else {
        am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
      }
    } catch (Throwable ignore) {}
  }

  /**
   * Each step has its own try, so a failed stop does not skip release or abandoning focus. Fields
   * are nulled, so a second call does nothing.
   */
  private void release() {
    try { if (mp != null) mp.stop(); } catch (Throwable ignore) {}
    try { if (mp != null) mp.release(); } catch (Throwable ignore) {}
    mp = null;
    try {
      if (am != null) {
        if (Build.VERSION.SDK_INT >= 26 && focus != null) am.abandonAudioFocusRequest(focus);
        else if (Build.VERSION.SDK_INT < 26) am.abandonAudioFocus(null);
      }
    } catch (Throwable ignore) {}
    focus = null;
  }

  @Override public void onDestroy() {
    h.removeCallbacks(cap);
    release();
    try { stopForeground(true); }
    catch (Throwable ignore) {}
    super.onDestroy();
  }
}
