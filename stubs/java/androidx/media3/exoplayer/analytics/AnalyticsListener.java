// Stand-in for the androidx.media3 library: playback events for statistics.
package androidx.media3.exoplayer.analytics;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

/** Every callback runs on the main looper. */
public interface AnalyticsListener {
    /** When an event happened, in SystemClock.elapsedRealtime milliseconds. */
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) { this.realtimeMs = realtimeMs; }
    }

    /** The stand-in decodes nothing, so it never drops a frame and never calls this. */
    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}

    default void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}
}
