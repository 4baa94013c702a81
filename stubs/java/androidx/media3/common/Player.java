// Stand-in for the androidx.media3 library: player states, listener and the calls PlayerView makes.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int getPlaybackState();
    boolean getPlayWhenReady();
    void setPlayWhenReady(boolean playWhenReady);
    void prepare();
    void seekTo(long positionMs);
    void seekBack();
    void seekForward();
    long getCurrentPosition();
    long getDuration();

    /** Every callback runs on the main looper. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPlayerError(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
    }
}
