// Stand-in for the AndroidX MediaRouter library, written for this project.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Shows the route chooser for the routes its button was given. */
public class MediaRouteChooserDialogFragment extends DialogFragment {
    private MediaRouteButton.Routes routes;

    void setRoutes(MediaRouteButton.Routes routes) {
        this.routes = routes;
    }

    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MediaRouteChooserDialog dialog = onCreateChooserDialog(getContext(), savedInstanceState);
        dialog.setRoutes(routes);
        return dialog;
    }
}
