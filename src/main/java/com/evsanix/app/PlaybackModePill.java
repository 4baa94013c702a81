/*
 * TextView that shows a transmission-mode label normalised by TransmissionPolicy and paints it
 * itself. `mode` stores the label, sets it as the text and as the accessibility state, and
 * requests a redraw. `onDraw` never calls the TextView drawing, and instead paints the label
 * shrunk to fit plus a chevron on the right.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;

/** Custom painted pill showing the transmission mode, with a chevron on its right edge. */
final class PlaybackModePill extends android.widget.TextView {
    private final android.graphics.Paint labelPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private String label = "Estabilidade";
    PlaybackModePill(Context context) {
        super(context);
        // Ensures `onDraw` is invoked so the custom painting runs.
        setWillNotDraw(false);
        setTextSize(12);
        setTextColor(EvsanixUi.WHITE);
        setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        mode(label);
    }
    void mode(String value) {
        label = TransmissionPolicy.normalize(value);
        setText(label);
        setContentDescription("Modo de transmissão");
        if (android.os.Build.VERSION.SDK_INT >= 30) setStateDescription(label);
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        // The canvas comes moved by the view's scroll, which a single-line ellipsized TextView
        // sets far to the side; the label and chevron are painted where the view is.
        canvas.save();
        canvas.translate(getScrollX(), getScrollY());
        float d = getResources().getDisplayMetrics().density;
        labelPaint.reset();
        labelPaint.setAntiAlias(true); labelPaint.setColor(EvsanixUi.WHITE); labelPaint.setStyle(android.graphics.Paint.Style.FILL);
        labelPaint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Reserves 32dp for padding and the chevron, with at least 1px left. A label measuring
        // 120px in 90px of space has its size scaled by 0.75.
        float available = Math.max(1, getWidth() - 32 * d);
        float width = labelPaint.measureText(label);
        if (width > available) labelPaint.setTextSize(labelPaint.getTextSize() * available / width);
        android.graphics.Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        // Places the baseline so the text's ascent-to-descent box is centred vertically.
        float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2f;
        // Centres the label in the width left after the 12dp kept for the chevron.
        canvas.drawText(label, (getWidth() - 12 * d - labelPaint.measureText(label)) / 2f, baseline, labelPaint);
        labelPaint.setStyle(android.graphics.Paint.Style.STROKE); labelPaint.setStrokeWidth(1.5f * d); labelPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        // The chevron is a 6dp-wide, 3dp-tall V whose point sits 13dp from the right edge, just
        // below mid-height.
        float x = getWidth() - 13 * d, y = getHeight() / 2f;
        canvas.drawLine(x - 3 * d, y - 2 * d, x, y + 1 * d, labelPaint); canvas.drawLine(x, y + 1 * d, x + 3 * d, y - 2 * d, labelPaint);
        canvas.restore();
    }
}
