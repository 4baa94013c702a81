/*
 * Gives a whole-number percent: 100 only when ready, and -1 when total is not positive.
 */
package com.evsanix.app;

final class ContentProgress {
  static int percent(long done, long total, boolean ready) {
    if (ready) {
      return 100;
    }
    if (total <= 0) {
      return -1;
    }
    long safeDone = Math.max(0L, done);
    // Capped at 99 until ready, so 1000 of 1000 still gives 99.
    return (int) Math.max(0, Math.min(99, Math.floor(safeDone * 100.0 / total)));
  }
}
