// Stand-in for the androidx.media3 library: a LoadControl driven by four buffer durations.
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * Loads while the buffer is below the minimum and stops once it reaches the maximum; in between it
 * keeps doing what it did last. Playback starts once the buffer holds the start duration, or the
 * rebuffer duration after a stall. No back buffer is kept and nothing is preloaded.
 */
public final class DefaultLoadControl implements LoadControl {
    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long startBufferUs;
    private final long rebufferUs;
    private boolean loading;

    private DefaultLoadControl(Builder builder) {
        allocator = builder.allocator;
        minBufferUs = builder.minBufferMs * 1000L;
        maxBufferUs = builder.maxBufferMs * 1000L;
        startBufferUs = builder.startBufferMs * 1000L;
        rebufferUs = builder.rebufferMs * 1000L;
    }

    @Override public Allocator getAllocator() { return allocator; }
    @Override public void onPrepared(PlayerId playerId) { loading = false; }
    /** Buffer sizes here are durations, so the chosen tracks change nothing. */
    @Override public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) { }
    @Override public void onStopped(PlayerId playerId) { loading = false; }
    @Override public void onReleased(PlayerId playerId) { loading = false; }
    @Override public long getBackBufferDurationUs(PlayerId playerId) { return 0; }
    @Override public boolean retainBackBufferFromKeyframe(PlayerId playerId) { return false; }
    @Override public boolean shouldContinuePreloading(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs) { return false; }

    @Override public boolean shouldContinueLoading(Parameters parameters) {
        if (parameters.bufferedDurationUs < minBufferUs) loading = true;
        else if (parameters.bufferedDurationUs >= maxBufferUs) loading = false;
        return loading;
    }

    @Override public boolean shouldStartPlayback(Parameters parameters) {
        return parameters.bufferedDurationUs >= (parameters.rebuffering ? rebufferUs : startBufferUs);
    }

    public static final class Builder {
        private DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        private int minBufferMs = 50_000;
        private int maxBufferMs = 50_000;
        private int startBufferMs = 2_500;
        private int rebufferMs = 5_000;

        public Builder setAllocator(DefaultAllocator allocator) { this.allocator = allocator; return this; }

        /** Minimum and maximum buffer, buffer to start playback and buffer to resume after a stall, in ms. */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            startBufferMs = bufferForPlaybackMs;
            rebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(this); }
    }
}
