/*
 * Holds one DefaultLoadControl per transmission mode, all sharing a single allocator, and answers
 * buffering questions from the one picked by mode(). Lifecycle callbacks reach all three controls,
 * so whichever becomes selected later is already prepared and tracking the same tracks. selected
 * is volatile so mode() can switch policy while the player thread is reading it.
 */
package com.evsanix.app;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/** Política de buffer por modo de transmissão sobre o LoadControl nativo. */
final class TransmissionLoadControl implements LoadControl {
    /**
     * Shared so that getAllocator and every control account against the same memory pool.
     */
    private final DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
    /**
     * Arguments are min buffer, max buffer, buffer to start playback and buffer after a rebuffer,
     * in ms; index order must match the mapping in mode().
     */
    private final DefaultLoadControl[] controls = {
        control(30_000, 60_000, 1_000, 2_000), // Estabilidade
        control(1_000, 3_000, 500, 1_000),     // Antispoiler
        control(10_000, 20_000, 1_000, 2_000)  // Econômico
    };
    private volatile int selected;
    TransmissionLoadControl(String mode) { this.mode(mode); }

    void mode(String value) {
        String normalized = TransmissionPolicy.normalize(value);
        // Unknown or null values normalize to Estabilidade, index 0.
        selected = TransmissionPolicy.FAST.equals(normalized) ? 1 : TransmissionPolicy.ECONOMY.equals(normalized) ? 2 : 0;
    }

    private DefaultLoadControl control(int min, int max, int start, int rebuffer) {
        return new DefaultLoadControl.Builder().setAllocator(allocator)
            .setBufferDurationsMs(min, max, start, rebuffer).build();
    }

    @Override public Allocator getAllocator() { return allocator; }
    @Override public void onPrepared(PlayerId playerId) { for (DefaultLoadControl value : controls) value.onPrepared(playerId); }
    @Override public void onTracksSelected(Parameters parameters, TrackGroupArray groups, ExoTrackSelection[] selections) {
        for (DefaultLoadControl value : controls) value.onTracksSelected(parameters, groups, selections);
    }
    @Override public void onStopped(PlayerId playerId) { for (DefaultLoadControl value : controls) value.onStopped(playerId); }
    @Override public void onReleased(PlayerId playerId) { for (DefaultLoadControl value : controls) value.onReleased(playerId); }
    @Override public long getBackBufferDurationUs(PlayerId playerId) { return controls[selected].getBackBufferDurationUs(playerId); }
    @Override public boolean retainBackBufferFromKeyframe(PlayerId playerId) { return controls[selected].retainBackBufferFromKeyframe(playerId); }
    /**
     * Preloading is always declined.
     */
    @Override public boolean shouldContinuePreloading(Timeline timeline, MediaSource.MediaPeriodId id, long bufferedDuration) { return false; }

    /**
     * Every control is asked, not only the active one, so each sees the same sequence of calls and
     * none is stale if the mode switches; only the active answer is returned.
     */
    @Override public boolean shouldContinueLoading(Parameters parameters) {
        // Read once so a concurrent mode change mid-loop can't mix answers.
        int active = selected;
        boolean result = false;
        for (int i = 0; i < controls.length; i++) {
            boolean value = controls[i].shouldContinueLoading(parameters);
            if (i == active) result = value;
        }
        return result;
    }

    @Override public boolean shouldStartPlayback(Parameters parameters) {
        return controls[selected].shouldStartPlayback(parameters);
    }
}
