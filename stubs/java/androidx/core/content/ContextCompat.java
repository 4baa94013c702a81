// Stand-in for the AndroidX Core library, written for this project.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

/** Platform calls that differ between API levels. */
public final class ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Export flags exist from API 26; older platforms register without them. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return Build.VERSION.SDK_INT >= 26 ? context.registerReceiver(receiver, filter, flags)
                : context.registerReceiver(receiver, filter);
    }
}
