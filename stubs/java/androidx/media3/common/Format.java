// Stand-in for the androidx.media3 library: what a playlist says about one track.
package androidx.media3.common;

/** Unknown numbers are -1 and unknown texts null. */
public final class Format {
    public final String label;
    public final String language;
    public final int width;
    public final int height;
    public final int bitrate;

    public Format(String label, String language, int width, int height, int bitrate) {
        this.label = label;
        this.language = language;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
