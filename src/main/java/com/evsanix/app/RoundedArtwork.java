package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Clips the image to the view's rectangle with corners of radiusDp, the same way RoundAvatar clips
 * to an oval.
 */
final class RoundedArtwork extends ImageView {
    private final Path path = new Path();
    private final float radius;

    RoundedArtwork(Context context, int radiusDp) {
        super(context);
        radius = EvsanixUi.dp(context, radiusDp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        path.reset();
        path.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
