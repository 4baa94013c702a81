// Stand-in for the AndroidX MediaRouter library, written for this project.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** Lists the available routes; tapping one dismisses the dialog and selects that route. */
public class MediaRouteChooserDialog extends Dialog {
    private MediaRouteButton.Routes routes;

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    void setRoutes(MediaRouteButton.Routes routes) {
        this.routes = routes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and the empty-list text are fixed strings in this stub, while the library's
        // chooser takes its texts from localized string resources.
        setTitle("Transmitir para");
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        List<String> names = routes == null ? Collections.emptyList() : routes.names();
        if (names.isEmpty()) list.addView(row(getContext(), "Nenhum dispositivo encontrado"));
        for (String name : names) {
            TextView row = row(getContext(), name);
            row.setOnClickListener(v -> {
                dismiss();
                routes.select(name);
            });
            list.addView(row);
        }
        setContentView(list);
    }

    static TextView row(Context context, String text) {
        TextView row = new TextView(context);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        row.setText(text);
        return row;
    }
}
