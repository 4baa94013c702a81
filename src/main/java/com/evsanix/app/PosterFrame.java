/*
 * Each time the children are drawn, the canvas is saved, clipped to a rounded rectangle of the
 * frame's current size, and restored, so drawing outside dispatchDraw is not clipped.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

/**
 * Clips the children the caller adds to the frame's rectangle with corners of radiusDp.
 */
final class PosterFrame extends FrameLayout {
    private final Path path = new Path();
    private final float radius;

    PosterFrame(Context context, int radiusDp) {
        super(context);
        radius = EvsanixUi.dp(context, radiusDp);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = canvas.save();
        path.reset();
        // The path is rebuilt on every draw so a resized frame is clipped to its new bounds.
        path.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
