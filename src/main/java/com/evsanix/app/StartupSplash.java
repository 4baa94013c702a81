/*
 * Full-screen opening view that fills with the app background and draws the wordmark centred at
 * 62% of the view width, capped at 260 dp, keeping its 1536:559 proportion. Being clickable, it
 * consumes touches, so views underneath don't receive them. The progress and brand setters ignore
 * their argument and only request a redraw.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Tela de abertura que desenha a marca centralizada. */
public final class StartupSplash extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public static final long DURATION_MS = 900;

    public StartupSplash(Context context) {
        super(context);
        setBackgroundColor(EvsanixUi.BG);
        setClickable(true);
        setContentDescription("Abrindo MisticPlay");
    }

    public void setProgress(float value) { invalidate(); }
    public void setContentProgress(float value) { invalidate(); }
    public void refreshBrand() { invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = Math.min(getWidth() * .62f, EvsanixUi.dp(getContext(), 260));
        // Example: a 1080 px wide view with 260 dp = 780 px gives width min(669.6, 780) = 669.6
        // and height about 243.7.
        float height = width * (559f / 1536f);
        OriginalBrand.fit(canvas, OriginalBrand.wordmark(getContext()), new RectF((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f), paint);
    }
}
