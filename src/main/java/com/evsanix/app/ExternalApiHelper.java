/*
 * Thin wrappers that construct or call platform types for notification channels,
 * picture-in-picture and display-cutout layout. Each method hands its arguments straight to the
 * platform constructor, method or field, with no checks of its own. noOp does nothing.
 */
package com.evsanix.app;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;
import android.view.WindowManager;

public final class ExternalApiHelper {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction newRemoteAction(Icon icon, CharSequence title, CharSequence description,
                                               PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }

    public static void setPictureInPictureParams(PlayerActivity activity, PictureInPictureParams params) {
        // Passes the params to the activity's Activity.setPictureInPictureParams.
        activity.setPictureInPictureParams(params);
    }

    public static boolean enterPictureInPictureMode(PlayerActivity activity, PictureInPictureParams params) {
        // Returns the platform result, which is true when the activity entered picture-in-picture
        // mode.
        return activity.enterPictureInPictureMode(params);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        // Writes the field directly; the change takes effect only when the params are applied to a
        // window.
        params.layoutInDisplayCutoutMode = mode;
    }

    public static void noOp() {}
}
