// Stand-in for the AndroidX MediaRouter library, written for this project.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/** Names the connected route and offers to stop it. */
public class MediaRouteControllerDialog extends Dialog {
    private MediaRouteButton.Routes routes;

    public MediaRouteControllerDialog(Context context) {
        super(context);
    }

    void setRoutes(MediaRouteButton.Routes routes) {
        this.routes = routes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String selected = routes == null ? null : routes.selected();
        setTitle(selected == null ? "Transmissão" : selected);
        // This stub offers only a stop row, where the library's controller dialog also shows
        // volume and media controls.
        TextView stop = MediaRouteChooserDialog.row(getContext(), "Parar transmissão");
        stop.setOnClickListener(v -> {
            dismiss();
            if (routes != null) routes.unselect();
        });
        setContentView(stop);
    }
}
