// Stand-in for the AndroidX MediaRouter library, written for this project.
package androidx.mediarouter.app;

/** Creates the dialog fragments a MediaRouteButton shows. */
public class MediaRouteDialogFactory {
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
