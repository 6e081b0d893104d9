package com.google.android.gms.internal.gtm;

import android.content.SharedPreferences;
import android.util.Pair;

import java.util.UUID;

/**
 * Keeps one sampled value per time window in the owner's preferences, under the keys
 * "<key>:start", "<key>:count" and "<key>:value".
 */
public final class l1 {
  private final String a;
  private final long b;

  private final j1 c;

  l1(j1 owner, String key, long windowMillis) {
    c = owner;
    com.google.android.gms.common.internal.o.f(key);
    boolean positive = true;
    if (windowMillis <= 0L) positive = false;
    // windowMillis of zero or less passes false here.
    com.google.android.gms.common.internal.o.a(positive);
    a = key;
    b = windowMillis;
  }

  /**
   * Starts a new window: drops the count and value and stamps the current time. commit() writes
   * synchronously, so the new start is visible before returning.
   */
  private final void b() {
    long now = c.b0().a();
    SharedPreferences.Editor editor = c.d.edit();
    editor.remove(f());
    editor.remove(g());
    editor.putLong(e(), now);
    editor.commit();
  }

  private final long d() {
    return c.d.getLong(e(), 0L);
  }

  private final String e() {
    return String.valueOf(a).concat(":start");
  }

  private final String f() {
    return String.valueOf(a).concat(":count");
  }

  private final String g() {
    return String.valueOf(a).concat(":value");
  }

  public final void a(String value) {
    long start = d();
    // A zero start means no window is open yet, so the first value opens one.
    if (start == 0L) b();
    if (value == null) value = "";
    synchronized (this) {
      long count = c.d.getLong(f(), 0L);
      if (count <= 0L) {
        SharedPreferences.Editor editor = c.d.edit();
        editor.putString(g(), value);
        editor.putLong(f(), 1L);
        editor.apply();
        return;
      }
      // Keep the new value with probability 1 / (count + 1) so the stored one is a uniform sample
      long random = UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE;
      boolean replace;
      if (random < Long.MAX_VALUE / (count + 1L)) {
        replace = true;
      } else {
        replace = false;
      }
      SharedPreferences.Editor editor = c.d.edit();
      if (replace) editor.putString(g(), value);
      editor.putLong(f(), count + 1L);
      editor.apply();
      return;
    }
  }

  public final Pair<String, Long> c() {
    long start = d();
    long elapsed = 0L;
    // abs() keeps the elapsed time positive if the clock moved backwards.
    if (start != 0L) elapsed = Math.abs(start - c.b0().a());
    // Inside the window nothing is reset, so sampling goes on.
    if (elapsed < b) return null;
    // Too old: discard the sample and start a new window
    if (elapsed > (b << 1)) {
      b();
      return null;
    }
    String sample = c.d.getString(g(), null);
    long count = c.d.getLong(f(), 0L);
    // Reset after reading so each window's sample is reported at most once.
    b();
    if (sample != null && count > 0L) {
      return new Pair<>(sample, count);
    }
    return null;
  }
}
