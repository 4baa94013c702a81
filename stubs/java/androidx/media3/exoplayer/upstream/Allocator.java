// Stand-in for the androidx.media3 library: the source of buffer memory.
package androidx.media3.exoplayer.upstream;

/** The stand-in buffers no media, so it asks for no memory. */
public interface Allocator {
}
