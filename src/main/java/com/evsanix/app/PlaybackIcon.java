/*
 * Drawable that paints one of a fixed set of icons with Canvas lines, arcs, paths and text, picked
 * by the `kind` string. Each `draw` maps a 24-unit grid onto the bounds and reconfigures the one
 * shared `paint` from white round stroke, and cases change it as they go. A kind not named in the
 * switch draws nothing. Alpha is applied as one layer around the whole icon instead of through the
 * paint.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Icon drawn in code on a 24x24 grid, chosen by its kind name. */

final class PlaybackIcon extends Drawable {
    /**
     * Matched exactly against the switch cases in `draw`, so any other value gives a blank icon.
     */
    final String kind;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The intrinsic size is 22dp, so unsized placements scale the grid by 22dp/24.
     */
    final int size;
    /**
     * Only stored here. `draw` applies it through `saveLayerAlpha`, so overlapping strokes fade as
     * one image rather than darkening where they overlap.
     */
    int alpha = 255;
    PlaybackIcon(Context context, String kind) { this.kind = kind; size = EvsanixUi.dp(context, 22); }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void draw(Canvas canvas) {
        // Shapes use a 24-unit grid scaled to the bounds; 66px bounds give a 2.75 scale. The final
        // restore undoes this, and draws a layer with the alpha that setAlpha stored below 255.
        Rect bounds = getBounds(); if (alpha < 255) canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha); else canvas.save(); canvas.translate(bounds.left, bounds.top); canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        // These settings are reset on every draw because earlier cases leave fill style, black
        // colour, text size or alignment on the shared paint.
        paint.setColor(Color.WHITE); paint.setStrokeWidth(1.8f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            // A filled white disc, with a black triangle for play or two black bars for pause
            // drawn on top.
            case "play": case "pause": paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,10,paint); paint.setColor(Color.BLACK); if (kind.equals("pause")) { canvas.drawRoundRect(8,7,11,17,.5f,.5f,paint); canvas.drawRoundRect(13,7,16,17,.5f,.5f,paint); } else { Path p = new Path(); p.moveTo(9,6); p.lineTo(18,12); p.lineTo(9,18); p.close(); canvas.drawPath(p,paint); } break;
            case "back": canvas.drawLine(11,4,3,12,paint); canvas.drawLine(3,12,11,20,paint); canvas.drawLine(3,12,22,12,paint); break;
            // For forward10, the arc and arrowhead are mirrored about the centre inside a nested
            // save. That save is restored before "10" is drawn, so the label is never reversed.
            case "back10": case "forward10": boolean mirrored = kind.equals("forward10"); canvas.save(); if (mirrored) canvas.scale(-1,1,12,12); canvas.drawArc(3,4,21,22,-105,300,false,paint); Path arrow = new Path(); arrow.moveTo(7,1); arrow.lineTo(3,6); arrow.lineTo(8,8); paint.setStyle(Paint.Style.FILL); canvas.drawPath(arrow,paint); canvas.restore(); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(7); canvas.drawText("10",12,16,paint); break;
            case "channels": canvas.drawCircle(12,12,9,paint); canvas.drawLine(9,7,9,16,paint); canvas.drawLine(6,10,9,7,paint); canvas.drawLine(12,10,9,7,paint); canvas.drawLine(15,8,15,17,paint); canvas.drawLine(12,14,15,17,paint); canvas.drawLine(18,14,15,17,paint); break;
            case "rotate": canvas.save(); canvas.rotate(-42,12,12); canvas.drawRoundRect(6,3,18,21,2,2,paint); canvas.restore(); canvas.drawArc(0,0,24,24,200,57,false,paint); canvas.drawArc(0,0,24,24,20,57,false,paint); break;
            case "pip": canvas.drawRoundRect(2,4,22,20,2,2,paint); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(12,8,19,13,1,1,paint); break;
            case "lock": canvas.drawRoundRect(5,10,19,22,2,2,paint); canvas.drawArc(7,1,17,14,180,180,false,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,16,1.5f,paint); break;
            case "cc": paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(2,4,22,20,2,2,paint); paint.setColor(Color.BLACK); paint.setTextSize(10); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("CC",12,16,paint); break;
            case "sparkles": star(canvas,9,12,5); star(canvas,20,4,2); star(canvas,20,19,2); break;
        }
        canvas.restore();
    }
    void star(Canvas canvas, float cx, float cy, float r) {
        // Builds an eight-point star with inner points at 0.35·r. For r=5 at (9,12), the tip is
        // (9,7) and the next inner point is (10.75,10.25). The style is set back to STROKE
        // afterwards.
        Path p = new Path(); p.moveTo(cx,cy-r); p.lineTo(cx+r*.35f,cy-r*.35f); p.lineTo(cx+r,cy); p.lineTo(cx+r*.35f,cy+r*.35f); p.lineTo(cx,cy+r); p.lineTo(cx-r*.35f,cy+r*.35f); p.lineTo(cx-r,cy); p.lineTo(cx-r*.35f,cy-r*.35f); p.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(p,paint); paint.setStyle(Paint.Style.STROKE);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    /**
     * The filter stays on the shared paint across draws, because `draw` resets only colour and
     * stroke settings.
     */
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent because the icon leaves transparent areas and may be drawn through
     * an alpha layer.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
