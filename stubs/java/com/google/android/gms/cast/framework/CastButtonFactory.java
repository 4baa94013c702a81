// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

/** Gives a route button the cast receivers to choose from. */
public final class CastButtonFactory {
    private CastButtonFactory() {}

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRoutes(CastContext.getSharedInstance(context).routes);
    }
}
