// Stand-in for the androidx.media3 library: the size of the video picture.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;
    /** Playlists give no pixel shape, so pixels are square. */
    public final float pixelWidthHeightRatio = 1f;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
