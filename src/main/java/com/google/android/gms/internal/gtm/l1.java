/*
 * Keeps one sampled string per key over a time window, stored as three preference entries whose
 * names are the key plus a suffix. a() counts each recorded value and keeps one chosen uniformly
 * among them. c() returns that sample and count once a full window has passed, then starts a new
 * window.
 */
package com.google.android.gms.internal.gtm;

import android.content.SharedPreferences;
import android.util.Pair;

import java.util.UUID;

public final class l1 {
  private final String key;
  private final long windowMillis;

  private final j1 owner;

  l1(j1 owner, String key, long windowMillis) {
    this.owner = owner;
    com.google.android.gms.common.internal.o.f(key);
    // windowMillis must be positive, so in c() an unstarted window (elapsed 0) always returns
    // null.
    com.google.android.gms.common.internal.o.a(windowMillis > 0L);
    this.key = key;
    this.windowMillis = windowMillis;
  }

  private final void startWindow() {
    long now = owner.b0().a();
    SharedPreferences.Editor editor = owner.d.edit();
    editor.remove(countKey());
    editor.remove(valueKey());
    editor.putLong(startKey(), now);
    editor.commit();
  }

  private final long windowStart() {
    return owner.d.getLong(startKey(), 0L);
  }

  private final String startKey() {
    return String.valueOf(key).concat(":start");
  }

  private final String countKey() {
    return String.valueOf(key).concat(":count");
  }

  private final String valueKey() {
    return String.valueOf(key).concat(":value");
  }

  public final void a(String value) {
    long start = windowStart();
    // A stored start of 0 means no window has begun, so the first recorded value opens one.
    if (start == 0L) startWindow();
    if (value == null) value = "";
    // Count is read and rewritten while this object's lock is held, so two a() calls on one
    // instance cannot both read the same count.
    synchronized (this) {
      long count = owner.d.getLong(countKey(), 0L);
      if (count <= 0L) {
        SharedPreferences.Editor editor = owner.d.edit();
        editor.putString(valueKey(), value);
        editor.putLong(countKey(), 1L);
        editor.apply();
        return;
      }
      // Keep the new value with probability 1 / (count + 1) so the stored one is a uniform sample
      long random = UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE;
      // Example: with count 3 the threshold is Long.MAX_VALUE / 4, so about one draw in four
      // replaces the stored value.
      boolean replace = random < Long.MAX_VALUE / (count + 1L);
      SharedPreferences.Editor editor = owner.d.edit();
      if (replace) editor.putString(valueKey(), value);
      editor.putLong(countKey(), count + 1L);
      editor.apply();
    }
  }

  public final Pair<String, Long> c() {
    long start = windowStart();
    long elapsed = 0L;
    if (start != 0L) elapsed = Math.abs(start - owner.b0().a());
    if (elapsed < windowMillis) return null;
    // Too old: discard the sample and start a new window
    if (elapsed > (windowMillis << 1)) {
      startWindow();
      return null;
    }
    // Reached only when elapsed is between windowMillis and twice it, inclusive. With 1000 ms, an
    // elapsed of 1500 or 2000 returns the sample and 2500 discards it.
    String sample = owner.d.getString(valueKey(), null);
    long count = owner.d.getLong(countKey(), 0L);
    startWindow();
    if (sample != null && count > 0L) {
      return new Pair<>(sample, count);
    }
    return null;
  }
}
