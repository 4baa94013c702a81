package com.evsanix.app;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

/**
 * Screen motion follows the system's animator duration scale: at 0, screens change without any
 * animation.
 */
final class ScreenMotion {
    private ScreenMotion() {}

    static boolean enabled(Context context) {
        return Settings.Global.getFloat(
            context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /**
     * Fades the screen in while it slides 24dp from the right, like screen_enter. A reused view
     * may still be mid-animation, so its alpha and offset are always set again first.
     */
    static void enter(View view) {
        boolean moving = enabled(view.getContext());
        view.animate().cancel();
        view.setAlpha(moving ? 0f : 1f);
        view.setTranslationX(moving ? EvsanixUi.dp(view.getContext(), 24) : 0f);
        if (moving) view.animate().alpha(1f).translationX(0f).setDuration(220L);
    }
}
