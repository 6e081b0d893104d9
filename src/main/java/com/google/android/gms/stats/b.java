/*
 * Runnable that calls a.access$1700 with the a it was built with and 0.
 */
package com.google.android.gms.stats;

final class b implements Runnable {

   private final a owner;

   b(a owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      a.access$1700(this.owner, 0);
   }
}
