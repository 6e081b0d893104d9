// Stand-in for Play Services' argument checks, as called by the decompiled l1:
// f(String) rejects a null or empty string, a(boolean) rejects false.
package com.google.android.gms.common.internal;

public final class o {

    private o() {
    }

    public static String f(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
