// Stand-in for the AndroidX MediaRouter library, written for this project.
package androidx.mediarouter.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * A cast icon that opens the route chooser when clicked, or the controller while a route is
 * connected.
 */
public class MediaRouteButton extends View {
    /** The routes a button offers, supplied by whoever provides them (the Cast framework here). */
    public interface Routes {
        List<String> names();
        /** Name of the connected route, or null. */
        String selected();
        void select(String name);
        void unselect();
    }

    private static final String CHOOSER_TAG = "androidx.mediarouter:chooser";
    private static final String CONTROLLER_TAG = "androidx.mediarouter:controller";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MediaRouteDialogFactory factory = new MediaRouteDialogFactory();
    private Routes routes;

    public MediaRouteButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        this.factory = factory;
    }

    public void setRoutes(Routes routes) {
        this.routes = routes;
    }

    /** The stand-in always offers its routes, so the button never hides for lack of them. */
    public void setAlwaysVisible(boolean alwaysVisible) {}

    /** Returns false when one of the button's dialogs is already showing. */
    public boolean showDialog() {
        FragmentManager manager = activity().getSupportFragmentManager();
        if (manager.findFragmentByTag(CHOOSER_TAG) != null
                || manager.findFragmentByTag(CONTROLLER_TAG) != null) return false;
        if (routes != null && routes.selected() != null) {
            MediaRouteControllerDialogFragment fragment = factory.onCreateControllerDialogFragment();
            fragment.setRoutes(routes);
            fragment.show(manager, CONTROLLER_TAG);
        } else {
            MediaRouteChooserDialogFragment fragment = factory.onCreateChooserDialogFragment();
            fragment.setRoutes(routes);
            fragment.show(manager, CHOOSER_TAG);
        }
        return true;
    }

    private FragmentActivity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("The MediaRouteButton's context is not a FragmentActivity");
    }

    @Override
    public boolean performClick() {
        super.performClick();
        showDialog();
        return true;
    }

    /** A screen outline with broadcast arcs in its lower left corner. */
    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) * 0.5f;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f, bottom = top + size * 0.8f;
        paint.setStrokeWidth(size / 12f);
        canvas.drawRoundRect(left, top, left + size, bottom, size / 10f, size / 10f, paint);
        for (int arc = 1; arc <= 3; arc++) {
            float radius = size * 0.2f * arc;
            canvas.drawArc(left - radius, bottom - radius, left + radius, bottom + radius, 270, 90, false, paint);
        }
    }
}
