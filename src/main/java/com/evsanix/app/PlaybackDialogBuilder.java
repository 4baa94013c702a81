/*
 * AlertDialog builder whose `show` restyles the created dialog as a rounded sheet across the
 * screen bottom. When the activity is a PlayerActivity, the dialog is also passed to its
 * `trackDialog`.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/** Bottom-sheet styled AlertDialog builder; dialogs shown from a PlayerActivity are tracked by it. */

final class PlaybackDialogBuilder extends AlertDialog.Builder {
    private final Activity activity;
    PlaybackDialogBuilder(Activity activity) { super(activity, R.style.ReferencePlaybackDialog); this.activity = activity; }
    @Override public AlertDialog show() {
        AlertDialog created = super.show();
        if (activity instanceof PlayerActivity) ((PlayerActivity) activity).trackDialog(created);
        Window window = created.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(MobileStyle.neutral(activity, 0xFF20232C, 24));
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.ReferenceSheetAnimation);
            window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(activity, 24), WindowManager.LayoutParams.WRAP_CONTENT);
            // With bottom gravity, `y` lifts the sheet 12dp off the bottom edge, matching the 12dp
            // side gaps left by the width above.
            WindowManager.LayoutParams attr = window.getAttributes(); attr.y = EvsanixUi.dp(activity, 12); window.setAttributes(attr);
        }
        return created;
    }
}
