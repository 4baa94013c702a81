// Stand-in for the androidx.media3 library: the default source of buffer memory.
package androidx.media3.exoplayer.upstream;

/** The stand-in buffers no media, so both arguments are accepted and nothing is allocated. */
public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {}
}
