// Stand-in for the androidx.media3 library: tracks of one type that carry the same content.
package androidx.media3.common;

public final class TrackGroup {
    public final int type;
    public final int length;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
