/*
 * Decodes brand bitmaps from drawable resources on first request, caches them in static fields,
 * and supplies geometry for drawing them. The accessors are synchronized, so concurrent first
 * calls decode a resource only once. loadingBounds and fit are pure size calculations that take
 * any bitmap.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

final class OriginalBrand {
    private static Bitmap header, wordmark, letter, loading, landscape;
    private static Rect headerBounds;
    static synchronized Bitmap wordmark(Context context) {
        // The cache is filled only once the decode returns non-null, so a failed decode is retried
        // on the next call.
        if (wordmark == null) wordmark = read(context, R.drawable.misticplay_wordmark);
        return wordmark;
    }
    static synchronized Bitmap loading(Context context) {
        if (loading == null) loading = read(context, R.drawable.evsanix_loading_original);
        return loading;
    }
    /**
     * Scales to cover the target and centres the result, cropping the overflow. For example, a
     * 1000x500 source in an 800x800 target gives scale max(0.8, 1.6) = 1.6, a 1600x800 image and
     * the rect (-400, 0, 1200, 800).
     */
    static RectF loadingBounds(Bitmap source, int width, int height) {
        float scale = Math.max(width / (float) source.getWidth(),
            height / (float) source.getHeight());
        float w = source.getWidth() * scale;
        float h = source.getHeight() * scale;
        return new RectF((width - w) / 2f, (height - h) / 2f,
            (width + w) / 2f, (height + h) / 2f);
    }
    static synchronized Bitmap loading(Context context, int width, int height) {
        // Square and portrait targets reuse the portrait image; only width > height loads the
        // landscape resource.
        if (width <= height) return loading(context);
        if (landscape == null)
            landscape = read(context, R.drawable.evsanix_loading_landscape);
        return landscape;
    }
    static synchronized Bitmap header(Context context) {
        if (header == null)
            header = read(context, R.drawable.misticplay_wordmark);
        return header;
    }
    static synchronized Bitmap letter(Context context) {
        if (letter == null) letter = read(context, R.drawable.misticplay_app_icon);
        return letter;
    }
    /**
     * Scans every pixel once for alpha above 16 and caches the tight box around the visible
     * artwork. A fully transparent image falls back to the full bitmap size.
     */
    static synchronized Rect headerBounds(Context context) {
        if (headerBounds == null) {
            Bitmap source = header(context);
            final int w = source.getWidth(), h = source.getHeight();
            int left = w, top = h, right = 0, bottom = 0;
            int[] pixels = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
                if (Color.alpha(pixels[y * w + x]) > 16) {
                    left = Math.min(left, x); top = Math.min(top, y);
                    right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
                }
            headerBounds = right > left && bottom > top
                ? new Rect(left, top, right, bottom) : new Rect(0, 0, w, h);
        }
        // Returns a copy, so callers can offset or inset the rect without changing the cached
        // bounds.
        return new Rect(headerBounds);
    }
    private static Bitmap read(Context context, int resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling decodes the bitmap at its stored pixel size, so width and
        // height match the file on every screen density.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resource, options);
    }
    // Clears a visible near-white pixel and appends its index to the queue; returns the new queue size.
    private static int enqueue(int[] pixels, int[] queue, int size, int index) {
        int color = pixels[index];
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        int min = Math.min(red, Math.min(green, blue));
        if (Color.alpha(color) != 0 && min >= 240 && Math.max(red, Math.max(green, blue)) - min < 15) {
            pixels[index] = 0;
            queue[size] = index;
            return size + 1;
        }
        return size;
    }
    /**
     * Scales to fit entirely inside the box, keeping aspect ratio, and centres it. A 400x400
     * source in a 200x100 box gives scale min(0.5, 0.25) = 0.25, so it is drawn 100x100 in the
     * middle.
     */
    static void fit(Canvas canvas, Bitmap source, RectF box, Paint paint) {
        float scale = Math.min(box.width() / source.getWidth(), box.height() / source.getHeight());
        float w = source.getWidth() * scale, h = source.getHeight() * scale;
        canvas.drawBitmap(source, null, new RectF(box.centerX() - w / 2f, box.centerY() - h / 2f,
            box.centerX() + w / 2f, box.centerY() + h / 2f), paint);
    }
}
