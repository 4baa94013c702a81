// Stand-in for the androidx.media3 library: a view for a player, with its children as the controller.
package androidx.media3.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import java.util.Locale;

/**
 * Draws no video: its first child is an empty view standing for the video surface. The layout
 * named by controller_layout_id is the controller, inflated into one view that shows and hides as
 * a whole, so the visibility the app gives its parts stays. A tap shows it, or hides it when
 * shown; once shown it hides itself after the show timeout (5 s unless set; 0 keeps it). The
 * exo_play_pause, exo_rew and exo_ffwd buttons, when the layout has them, play or pause (preparing
 * again when idle, starting over when ended), seek back and seek forward. While it shows,
 * exo_position and exo_duration show the player's position and duration, each second, and
 * exo_progress follows the position and seeks the player where a scrub stops.
 */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final View surface;
    private final FrameLayout controller;
    private final Runnable hide = this::hideController;
    private final Runnable progress = this::updateProgress;
    private Player player;
    private ControllerVisibilityListener visibilityListener;
    private boolean useController = true;
    private boolean controllerVisible = true;
    private int showTimeoutMs = 5_000;
    private boolean scrubbing;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new View(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new FrameLayout(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PlayerView);
        int layout = attributes.getResourceId(R.styleable.PlayerView_controller_layout_id, 0);
        attributes.recycle();
        if (layout != 0) LayoutInflater.from(context).inflate(layout, controller);
        wire(R.id.exo_play_pause, () -> {
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE) player.prepare();
            else if (state == Player.STATE_ENDED) player.seekTo(0);
            player.setPlayWhenReady(state == Player.STATE_IDLE || state == Player.STATE_ENDED || !player.getPlayWhenReady());
        });
        wire(R.id.exo_rew, () -> player.seekBack());
        wire(R.id.exo_ffwd, () -> player.seekForward());
        TimeBar bar = findViewById(R.id.exo_progress);
        if (bar != null) bar.addListener(new TimeBar.OnScrubListener() {
            @Override public void onScrubStart(TimeBar timeBar, long position) { scrubbing = true; removeCallbacks(hide); }
            @Override public void onScrubMove(TimeBar timeBar, long position) { }
            @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                scrubbing = false;
                if (!canceled && player != null) player.seekTo(position);
                showController();
            }
        });
    }

    private void wire(int id, Runnable action) {
        View button = findViewById(id);
        if (button == null) return;
        button.setOnClickListener(view -> {
            if (player != null) action.run();
            showController();
        });
    }

    public void setPlayer(Player player) {
        this.player = player;
        updateProgress();
    }

    private void updateProgress() {
        removeCallbacks(progress);
        if (player == null || !controllerVisible) return;
        long duration = player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration();
        long position = player.getCurrentPosition();
        TextView positionView = findViewById(R.id.exo_position);
        TextView durationView = findViewById(R.id.exo_duration);
        DefaultTimeBar bar = findViewById(R.id.exo_progress);
        if (positionView != null) positionView.setText(clock(position));
        if (durationView != null) durationView.setText(clock(duration));
        if (bar != null) {
            bar.setDuration(duration);
            if (!scrubbing) bar.setPosition(position);
        }
        postDelayed(progress, 1_000);
    }

    private static String clock(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public View getVideoSurfaceView() { return surface; }

    /** Nothing is drawn, so the resize mode changes nothing on screen. */
    public void setResizeMode(int resizeMode) { }

    /** The stand-in has no buffering spinner, so it never shows one. */
    public void setShowBuffering(int showBuffering) { }

    /** The stand-in's controller has no subtitle button. */
    public void setShowSubtitleButton(boolean show) { }

    /** The stand-in shows the controller only when tapped or a button is used, never by itself. */
    public void setControllerAutoShow(boolean autoShow) { }

    public void setControllerShowTimeoutMs(int timeoutMs) { showTimeoutMs = timeoutMs; }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) { visibilityListener = listener; }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public void showController() {
        if (!useController) return;
        removeCallbacks(hide);
        setControllerVisible(true);
        if (showTimeoutMs > 0) postDelayed(hide, showTimeoutMs);
    }

    public void hideController() {
        removeCallbacks(hide);
        setControllerVisible(false);
    }

    private void setControllerVisible(boolean visible) {
        if (visible == controllerVisible) return;
        controllerVisible = visible;
        int visibility = visible ? VISIBLE : GONE;
        controller.setVisibility(visibility);
        updateProgress();
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(visibility);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!useController) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        if (controllerVisible) hideController(); else showController();
        return true;
    }
}
