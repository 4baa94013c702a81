/*
 * Image view that clips its drawing to an oval filling its bounds.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * The clip is undone by restoreToCount so it doesn't leak into later drawing.
 */
final class RoundAvatar extends ImageView { private final Path path = new Path(); RoundAvatar(Context context) { super(context); } @Override protected void onDraw(Canvas canvas) { int count = canvas.save(); path.reset(); path.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW); canvas.clipPath(path); super.onDraw(canvas); canvas.restoreToCount(count); } }
