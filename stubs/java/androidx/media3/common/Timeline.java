// Stand-in for the androidx.media3 library: the type a LoadControl is asked about when preloading.
package androidx.media3.common;

/** This stand-in never preloads, so no timeline is ever built. */
public abstract class Timeline {
}
