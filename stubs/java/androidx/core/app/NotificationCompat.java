// Stand-in for the AndroidX Core library, written for this project.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Notification building that hands on to the platform builder. */
public final class NotificationCompat {
    private NotificationCompat() {}

    public static class Builder {
        private final Notification.Builder platform;

        /** The channel applies from API 26; older platforms have none. */
        public Builder(Context context, String channelId) {
            platform = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        /**
         * The title here, and the text below, are handed on at full length in this stub, unlike
         * AndroidX, which cuts either one to 5120 characters.
         */
        public Builder setContentTitle(CharSequence title) {
            platform.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            platform.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            platform.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            platform.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return platform.build();
        }
    }
}
