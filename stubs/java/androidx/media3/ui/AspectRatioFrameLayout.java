// Stand-in for the androidx.media3 library: the resize modes PlayerView takes.
package androidx.media3.ui;

public final class AspectRatioFrameLayout {
    /** Whole picture inside the view, keeping its shape. */
    public static final int RESIZE_MODE_FIT = 0;
    /** Picture stretched to the view. */
    public static final int RESIZE_MODE_FILL = 3;
    /** Picture covering the view, keeping its shape and cropping the rest. */
    public static final int RESIZE_MODE_ZOOM = 4;

    private AspectRatioFrameLayout() {}
}
