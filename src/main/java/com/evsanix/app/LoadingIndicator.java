/*
 * Circular loading indicator drawn in place of Android's horizontal progress bar. One Ring serves
 * as the progress drawable, filling an arc from its level, and a spinning Ring serves
 * indeterminate mode, which is on from construction. The spinning ring animates by rescheduling
 * its own invalidation while running.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ProgressBar;

final class LoadingIndicator extends ProgressBar {
    LoadingIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100); setProgressDrawable(new Ring(false));
        setIndeterminateDrawable(new Ring(true)); setIndeterminate(true);
        setContentDescription("Carregando");
    }

    static final class Ring extends Drawable implements Animatable, Runnable {
        private final boolean spinning; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF(); private boolean running; private int alpha = 255;
        Ring(boolean indeterminate) {
            spinning = indeterminate; paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Stroke is 9.5% of the shorter side, at least 1.5px: a 48px box gives 4.56px.
            float stroke = Math.max(1.5f, Math.min(bounds.width(), bounds.height()) * .095f);
            paint.setStrokeWidth(stroke);
            arc.set(bounds.left + stroke, bounds.top + stroke, bounds.right - stroke, bounds.bottom - stroke);
            // Each colour's own alpha is scaled by the alpha that setAlpha stored.
            paint.setColor(0x33FFFFFF); paint.setAlpha(0x33 * alpha / 255); canvas.drawArc(arc, 0, 360, false, paint);
            paint.setColor(0xFFF3F3FA); paint.setAlpha(alpha);
            // The head turns 0.45° per ms, one full turn every 800 ms, from the top at -90°, with
            // a fixed 265° sweep.
            float start = spinning ? (SystemClock.uptimeMillis() % 800) * 0.45f - 90 : -90;
            // Determinate sweep follows the level out of 10000: level 5000 draws 180°.
            float sweep = spinning ? 265 : Math.max(0, getLevel() / 10000f * 360f);
            canvas.drawArc(arc, start, sweep, false, paint);
        }
        @Override protected boolean onLevelChange(int level) { invalidateSelf(); return true; }
        @Override public void start() { if (!running && spinning) { running = true; run(); } }
        @Override public void stop() { running = false; unscheduleSelf(this); }
        @Override public boolean isRunning() { return running; }
        /**
         * Redraws about every 32 ms, roughly 31 frames a second, until stop clears running and
         * unschedules it.
         */
        @Override public void run() { if (!running) return; invalidateSelf(); scheduleSelf(this, SystemClock.uptimeMillis() + 32); }
        /**
         * Hiding always stops the animation; showing restarts it only for the spinning ring and
         * only when a restart is asked for.
         */
        @Override public boolean setVisible(boolean visible, boolean restart) {
            boolean changed = super.setVisible(visible, restart);
            if (!visible) stop();
            else if (spinning && restart) start();
            return changed;
        }
        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
