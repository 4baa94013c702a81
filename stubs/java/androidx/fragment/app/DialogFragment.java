// Stand-in for the AndroidX Fragment library, written for this project.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

/** A fragment that shows a dialog and leaves its manager when the dialog is dismissed. */
public class DialogFragment extends Fragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext());
    }

    public void show(FragmentManager manager, String tag) {
        manager.add(this, tag);
        Dialog dialog = onCreateDialog(null);
        dialog.setOnDismissListener(closed -> manager.remove(this));
        dialog.show();
    }
}
