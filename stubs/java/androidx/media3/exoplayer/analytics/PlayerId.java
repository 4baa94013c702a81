// Stand-in for the androidx.media3 library: names the player a LoadControl call is about.
package androidx.media3.exoplayer.analytics;

public final class PlayerId {
}
