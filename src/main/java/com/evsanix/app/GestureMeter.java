/*
 * Draws a compact level meter: level() chooses between a speaker icon and a rayed circle, clamps
 * the value and requests a redraw, and onDraw paints a rounded panel, that icon, a bar filled from
 * the bottom and the number underneath.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class GestureMeter extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean volume;
    private int percent;

    GestureMeter(Context context) {
        super(context);
        // Purely visual, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void level(boolean volumeMeter, int percent) {
        volume = volumeMeter;
        // Clamped to 0–100, so 130 draws as 100 and -5 as 0.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float center = width / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xee0e131f);
        // Inset by one pixel so the outline drawn next is not clipped; the corner radius is 28% of
        // the width.
        canvas.drawRoundRect(1, 1, width - 1, height - 1, width * .28f, width * .28f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(EvsanixUi.dp(getContext(), 1));
        paint.setColor(0xff414651);
        canvas.drawRoundRect(1, 1, width - 1, height - 1, width * .28f, width * .28f, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(EvsanixUi.dp(getContext(), 2));
        // The icon sits at 13% of the height, with a size unit of 10% of the width.
        float iconY = height * .13f;
        float icon = width * .10f;
        if (volume) {
            Path speaker = new Path();
            speaker.moveTo(center - icon, iconY - icon * .6f);
            speaker.lineTo(center, iconY - icon * .6f);
            speaker.lineTo(center + icon, iconY - icon * 1.4f);
            speaker.lineTo(center + icon, iconY + icon * 1.4f);
            speaker.lineTo(center, iconY + icon * .6f);
            speaker.lineTo(center - icon, iconY + icon * .6f);
            speaker.close();
            canvas.drawPath(speaker, paint);
            canvas.drawArc(center, iconY - icon * 2, center + icon * 3, iconY + icon * 2, -60, 120, false, paint);
        } else {
            canvas.drawCircle(center, iconY, icon, paint);
            // Eight rays at 45° steps, each running from 1.5 to 2.1 times the circle radius.
            for (int index = 0; index < 8; index++) {
                double angle = index * Math.PI / 4;
                canvas.drawLine(
                        center + (float) Math.cos(angle) * icon * 1.5f,
                        iconY + (float) Math.sin(angle) * icon * 1.5f,
                        center + (float) Math.cos(angle) * icon * 2.1f,
                        iconY + (float) Math.sin(angle) * icon * 2.1f,
                        paint
                );
            }
        }

        float top = height * .25f;
        float bottom = height * .80f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff3c404c);
        canvas.drawRect(center - width * .045f, top, center + width * .045f, bottom, paint);
        paint.setColor(EvsanixUi.ACCENT);
        // The fill rises from the bottom of the track in proportion to percent: with height 200
        // the track spans 50 to 160, and 50% fills from 105 to 160.
        canvas.drawRect(center - width * .045f, bottom - (bottom - top) * percent / 100f, center + width * .045f, bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(EvsanixUi.dp(getContext(), 14));
        canvas.drawText(Integer.toString(percent), center, height * .92f, paint);
    }
}
