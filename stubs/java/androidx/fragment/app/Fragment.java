// Stand-in for the AndroidX Fragment library, written for this project.
package androidx.fragment.app;

import android.content.Context;

/** A part of an activity; its context is null while it is not added to one. */
public class Fragment {
    private FragmentActivity host;
    private String tag;

    void attach(FragmentActivity host, String tag) {
        this.host = host;
        this.tag = tag;
    }

    public Context getContext() {
        return host;
    }

    public final String getTag() {
        return tag;
    }
}
