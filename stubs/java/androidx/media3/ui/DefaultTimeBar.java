// Stand-in for the androidx.media3 library: a plain drawn time bar.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thin track with the played part in white. Touching it while enabled with a known duration
 * scrubs: the position follows the finger, and lifting it stops the scrub, a cancel stops it as
 * canceled at the last position.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private final List<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint();
    private long duration;
    private long position;
    private boolean scrubbing;

    /**
     * Styled attributes go only to View in this stub, while the library's DefaultTimeBar also
     * reads its colors and sizes from them.
     */
    public DefaultTimeBar(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override public void addListener(OnScrubListener listener) { listeners.add(listener); }

    public void setDuration(long duration) { this.duration = duration; invalidate(); }

    public void setPosition(long position) { this.position = position; invalidate(); }

    /**
     * Only the track and the played part are drawn here, where the library also draws the buffered
     * part, ad markers and a scrubber handle.
     */
    @Override protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float thickness = getResources().getDisplayMetrics().density * 2;
        float played = duration > 0 ? getWidth() * Math.max(0f, Math.min(1f, position / (float) duration)) : 0;
        paint.setColor(0x66FFFFFF);
        canvas.drawRect(0, middle - thickness, getWidth(), middle + thickness, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, middle - thickness, played, middle + thickness, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || duration <= 0) return false;
        long at = Math.max(0, Math.min(duration, (long) (duration * (double) event.getX() / Math.max(1, getWidth()))));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                position = at;
                for (OnScrubListener listener : listeners) listener.onScrubStart(this, at);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrubbing) break;
                position = at;
                for (OnScrubListener listener : listeners) listener.onScrubMove(this, at);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!scrubbing) break;
                scrubbing = false;
                boolean canceled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                if (!canceled) position = at;
                for (OnScrubListener listener : listeners) listener.onScrubStop(this, position, canceled);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
