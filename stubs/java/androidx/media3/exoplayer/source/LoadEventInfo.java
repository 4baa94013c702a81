// Stand-in for the androidx.media3 library: one finished load.
package androidx.media3.exoplayer.source;

public final class LoadEventInfo {
    /** From sending the request to the end of what was read. */
    public final long loadDurationMs;

    public LoadEventInfo(long loadDurationMs) { this.loadDurationMs = loadDurationMs; }
}
