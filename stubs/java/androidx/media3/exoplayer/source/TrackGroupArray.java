// Stand-in for the androidx.media3 library: the track groups handed to a LoadControl.
package androidx.media3.exoplayer.source;

/** The stand-in selects no decoder tracks, so it never builds one. */
public final class TrackGroupArray {
    private TrackGroupArray() {}
}
