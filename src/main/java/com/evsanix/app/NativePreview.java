/*
 * Plays a URI with request headers through a MediaPlayer that renders onto this TextureView, and
 * exposes MediaPlayerControl so a MediaController can drive it. A player is created only once both
 * an address and a surface texture exist: setVideoURI or onSurfaceTextureAvailable, whichever
 * comes second, triggers open. The wantsPlay flag remembers a start request made before
 * preparation, and prepared gates every call into the player. The player and surface are released
 * on stop, detach or surface destruction.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.util.Map;

public final class NativePreview
        extends TextureView
        implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

    private MediaPlayer player;
    private Surface surface;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private Uri address;
    private Map<String, String> headers;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set by start and cleared by pause or stopPlayback; it is applied when preparation finishes.
     */
    private boolean wantsPlay;
    /**
     * True only between the current player's onPrepared and the next error or release; it keeps
     * control calls from reaching an unprepared player.
     */
    private boolean prepared;

    public NativePreview(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public void setMediaController(MediaController controller) {
        controller.setMediaPlayer(this);
        setOnClickListener(view -> controller.show());
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setVideoURI(Uri uri, Map<String, String> requestHeaders) {
        // This also clears wantsPlay, so start must be called again after setting a new URI.
        stopPlayback();
        address = uri;
        headers = requestHeaders;
        // If no texture exists yet, onSurfaceTextureAvailable opens the player later.
        if (isAvailable()) open();
    }

    private void open() {
        if (address == null || getSurfaceTexture() == null) return;
        release();
        try {
            surface = new Surface(getSurfaceTexture());
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(getContext(), address, headers);
            player.setOnVideoSizeChangedListener((media, width, height) -> {
                videoWidth = width;
                videoHeight = height;
                fit();
            });
            player.setOnPreparedListener(media -> {
                // Ignores prepare callbacks from a player that is no longer the current one.
                if (player == media) {
                    prepared = true;
                    videoWidth = media.getVideoWidth();
                    videoHeight = media.getVideoHeight();
                    fit();
                    if (preparedListener != null) preparedListener.onPrepared(media);
                    if (wantsPlay) media.start();
                }
            });
            player.setOnErrorListener((media, what, extra) -> {
                prepared = false;
                // With no listener, the error counts as handled because true is returned.
                return errorListener == null || errorListener.onError(media, what, extra);
            });
            player.prepareAsync();
        } catch (Exception error) {
            // The player may still be null here if the Surface constructor threw.
            if (errorListener != null) errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            release();
        }
    }

    private void fit() {
        // Zero sizes are skipped to avoid dividing by zero before the video or the view has been
        // measured.
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        // TextureView stretches its content to fill the view, so each axis is rescaled to fit. For
        // a 1000x1000 view and 1920x1080 video, scale is 0.5208, giving factors 1.0 and 0.5625
        // around the centre, which leaves bars above and below.
        matrix.setScale(scale * videoWidth / getWidth(), scale * videoHeight / getHeight(),
                getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture ignored, int width, int height) {
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture ignored, int width, int height) {
        fit();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture ignored) {
        release();
        // Returning true lets the TextureView release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture ignored) {}

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public void stopPlayback() {
        wantsPlay = false;
        address = null;
        release();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override public void start() {
        wantsPlay = true;
        if (prepared && player != null) player.start();
    }

    @Override public void pause() {
        wantsPlay = false;
        if (prepared && player != null) player.pause();
    }

    @Override public int getDuration() { return prepared && player != null ? player.getDuration() : 0; }

    @Override public int getCurrentPosition() {
        return prepared && player != null ? player.getCurrentPosition() : 0;
    }

    @Override public void seekTo(int position) {
        if (prepared && player != null) player.seekTo(position);
    }

    @Override public boolean isPlaying() {
        return prepared && player != null && player.isPlaying();
    }

    /**
     * Buffering is reported as 0 and seeking as unavailable, so the controller offers only play
     * and pause.
     */
    @Override public int getBufferPercentage() { return 0; }

    @Override public int getAudioSessionId() { return player == null ? 0 : player.getAudioSessionId(); }

    @Override public boolean canPause() { return true; }

    @Override public boolean canSeekBackward() { return false; }

    @Override public boolean canSeekForward() { return false; }
}
