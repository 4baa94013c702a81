/*
 * Supplies the chooser and controller dialog fragments that MediaRouteButton shows, each building
 * its dialog on a context wrapped in CastDialogTheme. routeButton installs FACTORY, which returns
 * a new fragment on every request.
 */
package com.evsanix.app;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

/** Cast route dialogs supplied explicitly, wrapped in the Cast dialog theme. */
public final class CastRouteDialogs {
    private CastRouteDialogs() {}

    /**
     * A new wrapper is made on every call; nothing is cached.
     */
    private static Context themed(Context context) {
        return new ContextThemeWrapper(context, R.style.CastDialogTheme);
    }

    /** Controller dialog fragment using the themed context. */
    public static final class Controller extends MediaRouteControllerDialogFragment {
        @Override
        public Context getContext() {
            // A null context passes through unwrapped, so a detached fragment still reports no
            // context.
            Context context = super.getContext();
            return context == null ? null : themed(context);
        }

        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstance) {
            // The argument is wrapped again here because it is not assumed to be themed already.
            return new MediaRouteControllerDialog(themed(context));
        }
    }

    /** Chooser dialog fragment with the same theme used by the button dialog. */
    public static final class Chooser extends MediaRouteChooserDialogFragment {
        @Override
        public Context getContext() {
            Context context = super.getContext();
            return context == null ? null : themed(context);
        }

        @Override
        public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstance) {
            return new MediaRouteChooserDialog(themed(context));
        }
    }

    /**
     * Each request creates a new fragment instance rather than sharing one.
     */
    static final MediaRouteDialogFactory FACTORY = new MediaRouteDialogFactory() {
        @Override
        public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
            return new Chooser();
        }

        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            return new Controller();
        }
    };
}
