// Stand-in for the androidx.media3 library: a decoder track choice handed to a LoadControl.
package androidx.media3.exoplayer.trackselection;

/** The stand-in decodes nothing, so nothing implements this. */
public interface ExoTrackSelection {
}
