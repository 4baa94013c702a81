/*
 * Measures a frame whose height is 16:9 of its content width plus padding, capped in landscape at
 * 48% of the screen height, and falls back to normal measuring when the width is zero or
 * unspecified.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

final class PreviewFrame extends FrameLayout {
    PreviewFrame(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int contentWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
            // For example, 1080 px wide with no padding gives round(607.5) = 608 px.
            int height = Math.round(contentWidth * 9f / 16f) + getPaddingTop() + getPaddingBottom();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Multiplying screenHeightDp by density gives pixels, so 400 dp at density 2.625
                // caps the height at 504 px.
                int cap = Math.round(getResources().getConfiguration().screenHeightDp
                    * getResources().getDisplayMetrics().density * 0.48f);
                if (cap > 0) height = Math.min(height, cap);
            }
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
