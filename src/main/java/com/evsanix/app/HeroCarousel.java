/*
 * Horizontal pager that shows one full-width slide at a time and advances automatically. onMeasure
 * sizes every slide to the carousel's width, so page n lives at scroll offset n times the width.
 * One advance runnable on a main-thread handler moves to the next page every five seconds,
 * wrapping to the first, and is only queued while canAdvance() holds. Touch, pause, detach and
 * focus loss remove it. On release a swipe moves one page and anything else snaps back, and every
 * selection is reported to the listener.
 */
package com.evsanix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

final class HeroCarousel extends HorizontalScrollView {
    interface Listener { void changed(int position); }

    static final long INTERVAL_MS = 5_000;

    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Wraps around: with three slides, page 2 advances to 0. It reschedules itself, so one post
     * keeps the cycle going.
     */
    private final Runnable advance = () -> {
        if (!canAdvance()) return;
        select((this.page + 1) % this.slides.getChildCount(), true);
        schedule();
    };

    private LinearLayout slides;
    private Listener listener;
    private int page;
    private boolean touching;
    private boolean paused;
    private float downX;
    private float downY;

    HeroCarousel(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        slides = new LinearLayout(context);
        addView(slides, new FrameLayout.LayoutParams(-2, -1));
        setContentDescription("Destaques, deslize para ver o próximo título");
    }

    void addSlide(View slide) {
        // Width 1 is a placeholder; onMeasure replaces it with the carousel's width.
        slides.addView(slide, new LinearLayout.LayoutParams(1, -1));
    }

    void listener(Listener listener) { this.listener = listener; }
    int page() { return page; }

    void paused(boolean value) {
        paused = value;
        // Any pending advance is dropped first, so resuming restarts the full five-second wait.
        clock.removeCallbacks(advance);
        if (!value) schedule();
    }

    void select(int position, boolean smooth) {
        if (slides.getChildCount() == 0) return;
        // Clamped, not wrapped: a swipe back from page 0 asks for -1 and stays at 0.
        page = Math.max(0, Math.min(slides.getChildCount() - 1, position));
        // With system animations turned off (scale 0) the carousel jumps instead of scrolling.
        if (smooth
                && Settings.Global.getFloat(
                        getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0f) {
            smoothScrollTo(page * getWidth(), 0);
        } else {
            scrollTo(page * getWidth(), 0);
        }
        if (listener != null) listener.changed(page);
    }

    private boolean canAdvance() {
        return isAttachedToWindow()
                && isShown()
                && hasWindowFocus()
                && !touching
                && !paused
                && slides.getChildCount() > 1
                && getWidth() > 0;
    }

    private void schedule() {
        // Removing first keeps at most one advance pending.
        clock.removeCallbacks(advance);
        if (canAdvance()) clock.postDelayed(advance, INTERVAL_MS);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int index = 0; index < slides.getChildCount(); index++) {
            ViewGroup.LayoutParams params = slides.getChildAt(index).getLayoutParams();
            if (params.width != width) {
                params.width = width;
                slides.getChildAt(index).setLayoutParams(params);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Posted so the re-scroll to the current page uses the new width after layout.
        post(() -> select(page, false));
        schedule();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            downX = event.getX();
            downY = event.getY();
            clock.removeCallbacks(advance);
        }
        boolean result = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            float deltaX = event.getX() - downX;
            float deltaY = event.getY() - downY;
            int target = page;
            // A swipe counts only if its horizontal travel exceeds both the larger of 32dp and 12%
            // of the width and the vertical travel. At width 1080 and density 3 that needs over
            // 129.6 px, and moving the finger left goes to the next page. A cancel always snaps
            // back.
            if (action == MotionEvent.ACTION_UP
                    && Math.abs(deltaX) > Math.max(
                            EvsanixUi.dp(getContext(), 32), getWidth() * .12f)
                    && Math.abs(deltaX) > Math.abs(deltaY)) {
                target += deltaX < 0 ? 1 : -1;
            }
            int finalTarget = target;
            post(() -> select(finalTarget, true));
            schedule();
        }
        return result;
    }

    @Override public void fling(int velocityX) {
        // Flinging is disabled so that a swipe moves exactly one slide.
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override protected void onDetachedFromWindow() {
        clock.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) schedule();
        else clock.removeCallbacks(advance);
    }
}
