// Stand-in for the AndroidX Fragment library, written for this project.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/** Keeps the fragments added to one activity, found again by tag. */
public class FragmentManager {
    private final FragmentActivity host;
    private final List<Fragment> added = new ArrayList<>();

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment fragment : added) {
            if (tag != null && tag.equals(fragment.getTag())) return fragment;
        }
        return null;
    }

    void add(Fragment fragment, String tag) {
        fragment.attach(host, tag);
        added.add(fragment);
    }

    void remove(Fragment fragment) {
        added.remove(fragment);
        fragment.attach(null, null);
    }
}
