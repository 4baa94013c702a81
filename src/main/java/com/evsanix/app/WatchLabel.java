/*
 * Single-line label that, after normal measurement, squeezes the horizontal text scale so the
 * whole text fits the available width, never stretching it above 1.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

/** Rótulo em linha única que reduz a escala horizontal do texto para caber na largura. */
final class WatchLabel extends TextView {
    WatchLabel(Context context) {
        super(context);
        setText("✦ Assistir agora");
        setTextSize(11f);
        setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        setTextColor(EvsanixUi.WHITE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        int available = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) return;
        // A copy at scale 1 measures the text's natural width, unaffected by an earlier squeeze.
        Paint p = new Paint(getPaint());
        p.setTextScaleX(1f);
        float width = p.measureText(getText().toString());
        // Example: 90 px available and 120 px of text give 0.75; empty text keeps 1.
        float ratio = width > 0 ? Math.min(1f, available / width) : 1f;
        // Measurement is redone only when the scale changes by more than .001, so repeated layout
        // passes settle instead of looping.
        if (Math.abs(getTextScaleX() - ratio) > .001f) {
            setTextScaleX(ratio);
            super.onMeasure(wSpec, hSpec);
        }
    }
}
