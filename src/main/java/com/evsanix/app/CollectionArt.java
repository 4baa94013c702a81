/*
 * A decorative View that draws one of two illustrations, chosen by the constructor flag and scaled
 * to its current size. Coordinates are fractions of width and height, so it rescales on any
 * layout. With the flag set, it draws a rounded panel, an outlined field with a centre line, and a
 * ball with a pentagon and five spokes. Otherwise it draws two overlapping rounded rectangles with
 * a bold glyph on top. The view is hidden from accessibility services.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class CollectionArt extends View {
    private final boolean football;
    /**
     * One Paint is reused across shapes and redraws, so style, colour and stroke set for one shape
     * carry over to the next unless changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CollectionArt(Context context, boolean football) {
        super(context);
        this.football = football;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (football) {
            paint.setColor(0xff143a2d);
            canvas.drawRoundRect(
                    width * 0.08f, height * 0.12f, width * 0.92f, height * 0.88f, 12f, 12f, paint
            );
            paint.setColor(0xff519878);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawRect(width * 0.13f, height * 0.20f, width * 0.87f, height * 0.80f, paint);
            canvas.drawLine(width * 0.50f, height * 0.20f, width * 0.50f, height * 0.80f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            // For a height of 100 the radius is 29, a 58-unit ball that fits inside the field
            // outline running from 20 to 80.
            float radius = height * 0.29f;
            float centerX = width / 2f;
            float centerY = height / 2f;
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(0xff231038);
            Path pentagon = new Path();
            for (int i = 0; i < 5; i++) {
                // Starting at -π/2 puts the first vertex straight above the centre, because canvas
                // y grows downward; each step adds 2π/5, or 72°.
                double angle = -Math.PI / 2 + i * 2 * Math.PI / 5;
                float x = centerX + (float) Math.cos(angle) * radius * 0.42f;
                float y = centerY + (float) Math.sin(angle) * radius * 0.42f;
                if (i == 0) pentagon.moveTo(x, y); else pentagon.lineTo(x, y);
            }
            pentagon.close();
            canvas.drawPath(pentagon, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width grows with the ball, at 8% of the radius.
            paint.setStrokeWidth(radius * 0.08f);
            // Each spoke runs from a pentagon vertex, at 0.42 of the radius, out to the ball's
            // edge along the same angle.
            for (int i = 0; i < 5; i++) {
                double angle = -Math.PI / 2 + i * 2 * Math.PI / 5;
                float sx = centerX + (float) Math.cos(angle) * radius * 0.42f;
                float sy = centerY + (float) Math.sin(angle) * radius * 0.42f;
                float ex = centerX + (float) Math.cos(angle) * radius;
                float ey = centerY + (float) Math.sin(angle) * radius;
                canvas.drawLine(sx, sy, ex, ey, paint);
            }
            // Restores FILL so the next onDraw begins its rounded rectangle filled rather than
            // outlined.
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setColor(0xffb17aff);
            canvas.drawRoundRect(
                    width * 0.18f, height * 0.20f, width * 0.62f, height * 0.75f, 12f, 12f, paint
            );
            paint.setColor(0xff562287);
            canvas.drawRoundRect(
                    width * 0.42f, height * 0.28f, width * 0.82f, height * 0.84f, 12f, 12f, paint
            );
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(height * 0.48f);
            // With CENTER alignment, x is the glyph's horizontal centre and y is its baseline, not
            // its top.
            canvas.drawText("\u2665", width * 0.60f, height * 0.69f, paint);
        }
    }
}
