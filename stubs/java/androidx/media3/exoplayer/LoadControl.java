// Stand-in for the androidx.media3 library: decides how much media a player buffers.
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

public interface LoadControl {
    /** The buffer state a loading or start decision is made on. */
    final class Parameters {
        public final long bufferedDurationUs;
        /** True when playback stalled and waits for the buffer to fill again. */
        public final boolean rebuffering;

        public Parameters(long bufferedDurationUs, boolean rebuffering) {
            this.bufferedDurationUs = bufferedDurationUs;
            this.rebuffering = rebuffering;
        }
    }

    Allocator getAllocator();
    void onPrepared(PlayerId playerId);
    void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections);
    void onStopped(PlayerId playerId);
    void onReleased(PlayerId playerId);
    long getBackBufferDurationUs(PlayerId playerId);
    boolean retainBackBufferFromKeyframe(PlayerId playerId);
    boolean shouldContinuePreloading(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs);
    boolean shouldContinueLoading(Parameters parameters);
    boolean shouldStartPlayback(Parameters parameters);
}
