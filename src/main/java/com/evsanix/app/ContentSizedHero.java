/*
 * Frame layout whose height follows its third child while the first two children are stretched to
 * exactly that size. With fewer than three children it measures like a plain frame layout.
 */
package com.evsanix.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

final class ContentSizedHero extends FrameLayout {
    ContentSizedHero(Context context) { super(context); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (getChildCount() < 3) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // A altura segue o terceiro filho; os dois primeiros preenchem o tamanho medido.
        View content = getChildAt(2);
        measureChildWithMargins(content, widthSpec, 0,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        // Content measured at 200px tall with 10px top and bottom padding gives 220px, which
        // resolveSize cuts to 180px under an at-most 180px spec.
        int height = content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                resolveSize(height, heightSpec));
        // These are measured after setMeasuredDimension so the first two children get the final
        // exact size.
        for (int index = 0; index < 2; index++) {
            getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }
}
