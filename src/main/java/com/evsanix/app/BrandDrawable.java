/*
 * Wraps one bitmap as a Drawable whose bitmap comes from the bundled resource, from
 * OriginalBrand's wordmark or letter, or from a decoded custom logo. Only the last constructor
 * marks the drawable as custom. Alpha and colour filter changes go to the shared Paint and ask for
 * a redraw.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap's viewport, the whole bitmap unless trimmed, stretched to the drawable's bounds.
 * Intrinsic size is the viewport's pixel size.
 */
public final class BrandDrawable extends Drawable {
    /**
     * Bitmap filtering smooths the image when the viewport is stretched to bounds of a different
     * size.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect viewport = new Rect();
    private final Bitmap original;
    /**
     * Lets callers tell a downloaded logo from the built-in ones.
     */
    private boolean custom;

    public BrandDrawable(Resources resources) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Turning off density scaling keeps the intrinsic size equal to the resource's own pixel
        // size on every screen.
        original = BitmapFactory.decodeResource(resources, R.drawable.evsanix_brand, options);
        viewport.set(0, 0, original.getWidth(), original.getHeight());
    }

    /**
     * The app's own brand: the wordmark trimmed to its visible pixels, or the square letter icon.
     */
    public BrandDrawable(Context context, boolean wordmark) {
        original = wordmark ? OriginalBrand.header(context) : OriginalBrand.letter(context);
        viewport.set(wordmark ? OriginalBrand.headerBounds(context) : new Rect(0, 0, original.getWidth(), original.getHeight()));
    }

    public BrandDrawable(Bitmap decoded) {
        original = decoded;
        custom = true;
        viewport.set(0, 0, decoded.getWidth(), decoded.getHeight());
    }

    public boolean isCustom() { return custom; }

    public void screenBlend() {}

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(original, viewport, getBounds(), paint);
    }

    @Override public int getIntrinsicWidth() { return viewport.width(); }
    @Override public int getIntrinsicHeight() { return viewport.height(); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
    /**
     * Reported as translucent whatever the alpha, since a logo may contain transparent pixels.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
