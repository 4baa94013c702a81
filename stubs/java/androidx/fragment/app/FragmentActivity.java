// Stand-in for the AndroidX Fragment library, written for this project.
package androidx.fragment.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;

/** An Activity that hosts fragments and routes Back through its dispatcher. */
public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);
    private final OnBackPressedDispatcher backDispatcher =
            new OnBackPressedDispatcher(() -> super.onBackPressed());

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    /** Registered callbacks come first; the platform default (finish) runs when none is enabled. */
    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }
}
