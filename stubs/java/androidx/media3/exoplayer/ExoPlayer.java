// Stand-in for the androidx.media3 library: a player that opens its media over HTTP and decodes nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * prepare() goes to STATE_BUFFERING and opens the media item (see MediaSource) on a background
 * thread. The outcome comes back on the main looper: STATE_READY, or STATE_IDLE with a
 * PlaybackException whose cause is the failure (HttpDataSource.InvalidResponseCodeException for an
 * HTTP status). Time runs on SystemClock.uptimeMillis while READY with playWhenReady; a known
 * duration ends in STATE_ENDED. A live stream starts at its live configuration's target offset
 * behind the live edge (at the edge when unset); the edge moves on from the playlist's window as
 * time passes, and within the configured playback speeds the position drifts back to the target.
 * Call it on the main thread, like the app does.
 */
public final class ExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExoPlayer loader");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final PlayerId playerId = new PlayerId();
    private final Runnable end = () -> setState(STATE_ENDED);
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final LoadControl loadControl;
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters.Builder().build();
    private MediaItem mediaItem;
    private MediaSource source;
    private PlaybackException error;
    private VideoSize videoSize;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean released;
    private boolean seekRequested;
    /** Counts prepare, stop and release, so results of an older load are dropped. */
    private int generation;
    /** The position at anchorMs; while playing, time since anchorMs is added. */
    private long positionMs;
    private long anchorMs;
    private long loadedAtMs;

    private ExoPlayer(Builder builder) {
        seekBackIncrementMs = builder.seekBackIncrementMs;
        seekForwardIncrementMs = builder.seekForwardIncrementMs;
        mediaSourceFactory = builder.mediaSourceFactory;
        loadControl = builder.loadControl;
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    /** Meant before prepare; a prepared player is stopped first. */
    public void setMediaItem(MediaItem item) {
        if (state != STATE_IDLE) stop();
        mediaItem = item;
        source = null;
        positionMs = 0;
        seekRequested = false;
    }

    /** Keeps the opened media and takes the new item's settings, such as its live configuration. */
    public void replaceMediaItem(int index, MediaItem item) {
        anchor();
        mediaItem = item;
        scheduleEnd();
    }

    public MediaItem getCurrentMediaItem() { return mediaItem; }

    public int getCurrentMediaItemIndex() { return 0; }

    @Override public void prepare() {
        if (released || mediaItem == null || state != STATE_IDLE) return;
        error = null;
        int current = ++generation;
        MediaSource pending = mediaSourceFactory.createMediaSource(mediaItem);
        loadControl.onPrepared(playerId);
        setState(STATE_BUFFERING);
        loader.execute(() -> {
            Exception failure = null;
            try {
                pending.load();
            } catch (Exception e) {
                failure = e;
            }
            Exception result = failure;
            handler.post(() -> { if (current == generation) loaded(pending, result); });
        });
    }

    private void loaded(MediaSource loaded, Exception failure) {
        for (LoadEventInfo info : loaded.loads) {
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadCompleted(new AnalyticsListener.EventTime(SystemClock.elapsedRealtime()), info, new MediaLoadData());
            }
        }
        if (failure != null) {
            error = new PlaybackException("Source error: " + failure.getMessage(), failure, errorCode(failure));
            setState(STATE_IDLE);
            for (Player.Listener listener : listeners) listener.onPlayerError(error);
            return;
        }
        source = loaded;
        loadedAtMs = SystemClock.uptimeMillis();
        anchor();
        positionMs = seekRequested ? clamp(positionMs) : defaultPositionMs();
        selectVideo();
        setState(STATE_READY);
    }

    private static int errorCode(Exception failure) {
        if (failure instanceof HttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        if (failure instanceof ConnectException || failure instanceof UnknownHostException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        if (failure instanceof IOException) return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        return PlaybackException.ERROR_CODE_UNSPECIFIED;
    }

    @Override public void setPlayWhenReady(boolean value) {
        if (released || value == playWhenReady) return;
        playWhenReady = value;
        for (Player.Listener listener : listeners) listener.onPlayWhenReadyChanged(value, 1); // 1: asked by the user
        updatePlaying();
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    public void pause() { setPlayWhenReady(false); }

    public boolean isPlaying() { return playing; }

    @Override public int getPlaybackState() { return state; }

    public PlaybackException getPlayerError() { return error; }

    @Override public void seekTo(long target) {
        if (released) return;
        anchor();
        seekRequested = true;
        positionMs = clamp(target);
        if (state == STATE_ENDED && positionMs < getDuration()) setState(STATE_READY);
        scheduleEnd();
    }

    @Override public void seekBack() { seekTo(getCurrentPosition() - seekBackIncrementMs); }

    @Override public void seekForward() { seekTo(getCurrentPosition() + seekForwardIncrementMs); }

    public void seekToDefaultPosition() { seekTo(defaultPositionMs()); }

    public void stop() {
        if (released) return;
        generation++;
        error = null;
        loadControl.onStopped(playerId);
        setState(STATE_IDLE);
    }

    public void release() {
        if (released) return;
        generation++;
        handler.removeCallbacks(end);
        anchor();
        playing = false;
        state = STATE_IDLE;
        released = true;
        listeners.clear();
        analyticsListeners.clear();
        loadControl.onReleased(playerId);
        loader.shutdownNow();
    }

    public long getCurrentPosition() {
        if (!playing) return positionMs;
        long elapsed = SystemClock.uptimeMillis() - anchorMs;
        return clamp(positionMs + elapsed + liveCorrectionMs(elapsed));
    }

    /** C.TIME_UNSET for live streams and for media of unknown length. */
    public long getDuration() { return source == null || source.live ? C.TIME_UNSET : source.durationMs; }

    public boolean isCurrentMediaItemLive() { return source != null && source.live; }

    public boolean isCurrentMediaItemSeekable() {
        return source != null && (source.live ? source.durationMs > 0 : source.durationMs != C.TIME_UNSET);
    }

    /** How far the position is behind the live edge; C.TIME_UNSET when not live. */
    public long getCurrentLiveOffset() { return isCurrentMediaItemLive() ? liveEdgeMs() - getCurrentPosition() : C.TIME_UNSET; }

    public Tracks getCurrentTracks() { return source == null ? Tracks.EMPTY : source.tracks; }

    public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        selectVideo();
    }

    /**
     * Picks the video variant: the override for video when there is one, else the highest bitrate
     * within the size and bitrate caps, or the lowest with forceLowestBitrate. Its resolution is
     * reported as the video size.
     */
    private void selectVideo() {
        Format chosen = null;
        TrackSelectionOverride override = trackSelectionParameters.overrides.get(C.TRACK_TYPE_VIDEO);
        for (Tracks.Group group : getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            if (override != null && override.mediaTrackGroup == group.getMediaTrackGroup()) {
                chosen = group.getTrackFormat(override.trackIndex);
                break;
            }
            for (int track = 0; track < group.length; track++) {
                Format format = group.getTrackFormat(track);
                if (format.width > trackSelectionParameters.maxVideoWidth || format.height > trackSelectionParameters.maxVideoHeight
                        || format.bitrate > trackSelectionParameters.maxVideoBitrate) continue;
                if (chosen == null || (trackSelectionParameters.forceLowestBitrate
                        ? format.bitrate < chosen.bitrate : format.bitrate > chosen.bitrate)) chosen = format;
            }
        }
        if (chosen == null || chosen.width <= 0 || chosen.height <= 0) return;
        if (videoSize != null && videoSize.width == chosen.width && videoSize.height == chosen.height) return;
        videoSize = new VideoSize(chosen.width, chosen.height);
        for (Player.Listener listener : listeners) listener.onVideoSizeChanged(videoSize);
    }

    private void setState(int value) {
        if (state == value) return;
        anchor();
        state = value;
        for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(value);
        updatePlaying();
    }

    private void updatePlaying() {
        boolean value = state == STATE_READY && playWhenReady;
        if (value != playing) {
            anchor();
            playing = value;
            for (Player.Listener listener : listeners) listener.onIsPlayingChanged(value);
        }
        scheduleEnd();
    }

    /** Fixes the current position as positionMs, from now on. */
    private void anchor() {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        long duration = getDuration();
        if (playing && duration != C.TIME_UNSET) handler.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
    }

    private long clamp(long position) {
        long duration = getDuration();
        if (duration != C.TIME_UNSET) position = Math.min(position, duration);
        if (isCurrentMediaItemLive()) position = Math.min(position, liveEdgeMs() - offsetOrZero(mediaItem.liveConfiguration.minOffsetMs));
        return Math.max(0, position);
    }

    private long liveEdgeMs() { return source.durationMs + SystemClock.uptimeMillis() - loadedAtMs; }

    private long defaultPositionMs() {
        return isCurrentMediaItemLive() ? Math.max(0, liveEdgeMs() - offsetOrZero(mediaItem.liveConfiguration.targetOffsetMs)) : 0;
    }

    /**
     * While live and playing, the edge moves at speed 1 and the position at up to maxPlaybackSpeed
     * or down to minPlaybackSpeed, until the offset reaches the target.
     */
    private long liveCorrectionMs(long elapsed) {
        if (!isCurrentMediaItemLive()) return 0;
        MediaItem.LiveConfiguration live = mediaItem.liveConfiguration;
        if (live.targetOffsetMs == C.TIME_UNSET) return 0;
        long offset = liveEdgeMs() - elapsed - positionMs;
        if (offset > live.targetOffsetMs && live.maxPlaybackSpeed > 1f) {
            return Math.min(Math.round((live.maxPlaybackSpeed - 1f) * elapsed), offset - live.targetOffsetMs);
        }
        if (offset < live.targetOffsetMs && live.minPlaybackSpeed < 1f) {
            return -Math.min(Math.round((1f - live.minPlaybackSpeed) * elapsed), live.targetOffsetMs - offset);
        }
        return 0;
    }

    private static long offsetOrZero(long value) { return value == C.TIME_UNSET ? 0 : value; }

    public static final class Builder {
        private long seekBackIncrementMs = 5_000;
        private long seekForwardIncrementMs = 15_000;
        private DefaultMediaSourceFactory mediaSourceFactory;
        private LoadControl loadControl = new DefaultLoadControl.Builder().build();

        public Builder(Context context) { mediaSourceFactory = new DefaultMediaSourceFactory(context); }

        public Builder setSeekBackIncrementMs(long value) { seekBackIncrementMs = value; return this; }
        public Builder setSeekForwardIncrementMs(long value) { seekForwardIncrementMs = value; return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        public Builder setLoadControl(LoadControl control) { loadControl = control; return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }
}
