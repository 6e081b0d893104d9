// Stand-in for the Play Services owner that the decompiled l1 reads: its SharedPreferences
// (field d, where l1 keeps its sample) and its clock (b0(), whose a() is the time in millis).
package com.google.android.gms.internal.gtm;

import android.content.SharedPreferences;

public class j1 {

    // A clock in milliseconds; production code passes System::currentTimeMillis.
    public interface Clock {
        long a();
    }

    final SharedPreferences d;
    private final Clock clock;

    public j1(SharedPreferences prefs, Clock clock) {
        this.d = prefs;
        this.clock = clock;
    }

    public Clock b0() {
        return clock;
    }
}
