// Stand-in for the androidx.media3 library: a view for a player, with its children as the controller.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

/**
 * Draws no video: its first child is an empty view standing for the video surface. The children
 * from the layout are the controller, moved into one view that shows and hides as a whole, so the
 * visibility the app gives them stays. A tap shows it, or hides it when shown; once shown it hides
 * itself after the show timeout (5 s unless set; 0 keeps it). The exo_play_pause, exo_rew and
 * exo_ffwd buttons, when the layout has them, play or pause (preparing again when idle, starting
 * over when ended), seek back and seek forward.
 */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final View surface;
    private final FrameLayout controller;
    private final Runnable hide = this::hideController;
    private Player player;
    private ControllerVisibilityListener visibilityListener;
    private boolean useController = true;
    private boolean controllerVisible = true;
    private int showTimeoutMs = 5_000;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new View(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new FrameLayout(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 2) {
            View child = getChildAt(2);
            removeViewAt(2);
            controller.addView(child);
        }
        wire(R.id.exo_play_pause, () -> {
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE) player.prepare();
            else if (state == Player.STATE_ENDED) player.seekTo(0);
            player.setPlayWhenReady(state == Player.STATE_IDLE || state == Player.STATE_ENDED || !player.getPlayWhenReady());
        });
        wire(R.id.exo_rew, () -> player.seekBack());
        wire(R.id.exo_ffwd, () -> player.seekForward());
    }

    private void wire(int id, Runnable action) {
        View button = findViewById(id);
        if (button == null) return;
        button.setOnClickListener(view -> {
            if (player != null) action.run();
            showController();
        });
    }

    public void setPlayer(Player player) { this.player = player; }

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
