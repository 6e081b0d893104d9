// Stand-in for Play Services' wake lock, as released by the decompiled b: a held-count only,
// no system wake lock. acquire() adds one hold; access$1700(owner, n) releases holds down to
// n (the count becomes min(count, n), never below 0), so b's call with 0 releases them all.
package com.google.android.gms.stats;

public class a {

    private int held;

    public synchronized void acquire() {
        held++;
    }

    static void access$1700(a owner, int remaining) {
        synchronized (owner) {
            owner.held = Math.max(0, Math.min(owner.held, remaining));
        }
    }
}
