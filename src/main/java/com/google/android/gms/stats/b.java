package com.google.android.gms.stats;

/**
 * Calls a.access$1700(owner, 0) on whichever thread runs it.
 */
final class b implements Runnable {

   private final a b;

   b(a owner) {
      this.b = owner;
   }

   @Override
   public final void run() {
      a.access$1700(this.b, 0);
   }
}
