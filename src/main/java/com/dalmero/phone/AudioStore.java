/*
 * Keeps downloaded adhan sounds in an "adhan" folder under app storage, each file named by a hash
 * of its URL. prefetch runs on a background thread, downloads missing https URLs and deletes every
 * other file. local returns a cached file only when it is large enough to be complete. The shared
 * lock keeps two prefetch runs from overlapping.
 */
package com.dalmero.phone;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;

// تحميل أصوات الأذان وتخزينها مؤقتًا ومسح القديم/غير المستخدم
final class AudioStore {
  private static final long MAX_BYTES = 25L * 1024 * 1024;
  private static final Object LOCK = new Object();

  static File dir(Context c) {
    File d = new File(c.getFilesDir(), "adhan");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  static String name(String url) {
    try {
      // The name is the first 10 bytes of the SHA-1 digest in hex: 20 characters plus ".snd". If
      // hashing fails, the String hashCode is used instead.
      byte[] b = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 10; i++) sb.append(String.format("%02x", b[i]));
      return sb.append(".snd").toString();
    } catch (Exception e) { return Integer.toHexString(url.hashCode()) + ".snd"; }
  }

  static File local(Context c, String url) {
    if (url == null || url.length() == 0) return null;
    File f = new File(dir(c), name(url));
    return (f.isFile() && f.length() > 1000) ? f : null;
  }

  static void prefetch(final Context c, final String... urls) {
    final Context a = c.getApplicationContext();
    new Thread(new Runnable() { public void run() {
      synchronized (LOCK) {
        try {
          HashSet<String> keep = new HashSet<String>();
          for (String u : urls) {
            if (u == null || !u.startsWith("https://")) continue;
            keep.add(name(u));
            if (local(a, u) == null) download(a, u);
          }
          File[] all = dir(a).listFiles();
          // Anything not named in keep is removed, including leftover .part files and sounds for
          // URLs no longer set. If every URL is null or not https, the folder is emptied.
          if (all != null) for (File f : all) if (!keep.contains(f.getName())) f.delete();
        } catch (Throwable ignore) {}
      }
    }}, "dalmero-audio").start();
  }

  private static void download(Context a, String u) {
    // Data goes to a .part file that is renamed only after a full read of more than 1000 bytes, so
    // local never picks up a partial download.
    File out = new File(dir(a), name(u) + ".part");
    HttpURLConnection con = null; InputStream in = null; FileOutputStream fo = null;
    try {
      con = (HttpURLConnection) new URL(u).openConnection();
      con.setConnectTimeout(15000); con.setReadTimeout(30000);
      if (con.getResponseCode() != 200) return;
      in = con.getInputStream(); fo = new FileOutputStream(out);
      byte[] buf = new byte[16384]; long total = 0; int n;
      while ((n = in.read(buf)) > 0) {
        total += n;
        if (total > MAX_BYTES) { fo.close(); out.delete(); return; }
        fo.write(buf, 0, n);
      }
      fo.close(); in.close();
      if (total > 1000) out.renameTo(new File(dir(a), name(u)));
      else out.delete();
    } catch (Throwable t) {
      try { if (fo != null) fo.close(); } catch (Throwable ignore) {}
      try { if (in != null) in.close(); } catch (Throwable ignore) {}
      out.delete();
    } finally {
      if (con != null) con.disconnect();
    }
  }
}
