// Stand-in for the AndroidX MediaRouter library, written for this project.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Shows the controller for the route its button is connected to. */
public class MediaRouteControllerDialogFragment extends DialogFragment {
    private MediaRouteButton.Routes routes;

    void setRoutes(MediaRouteButton.Routes routes) {
        this.routes = routes;
    }

    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteControllerDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MediaRouteControllerDialog dialog = onCreateControllerDialog(getContext(), savedInstanceState);
        dialog.setRoutes(routes);
        return dialog;
    }
}
