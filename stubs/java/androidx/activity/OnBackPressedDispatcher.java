// Stand-in for the AndroidX Activity library, written for this project.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a Back press to the most recently added enabled callback, or to the fallback when none is
 * enabled.
 */
public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The dispatcher lives and dies with its activity, so the owner needs no tracking here. */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int index = callbacks.size() - 1; index >= 0; index--) {
            OnBackPressedCallback callback = callbacks.get(index);
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
