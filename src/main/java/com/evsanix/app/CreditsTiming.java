package com.evsanix.app;

public final class CreditsTiming {
  /**
   * True only in the last 5% of a run of at least 60 s. That window is capped at 120 s, or 60 s
   * for a series: 40 min gives the last 2 min, 10 min the last 30 s.
   */
  public static boolean eligible(long positionMs, long durationMs, boolean live,
                                 boolean playing, int type) {
    if (live || !playing) {
      return false;
    }
    if (durationMs >= 60_000 && positionMs >= 0 && positionMs < durationMs) {
      long maximumWindow = type != ContentKind.SERIES ? 120_000 : 60_000;
      long window = Math.min(maximumWindow, durationMs / 20);
      return positionMs >= durationMs - window;
    }
    return false;
  }

  private CreditsTiming() {}
}
