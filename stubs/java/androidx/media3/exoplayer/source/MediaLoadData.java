// Stand-in for the androidx.media3 library: what a load carried.
package androidx.media3.exoplayer.source;

/** The stand-in loads only whole playlists and media headers, so there is nothing more to say. */
public final class MediaLoadData {
}
