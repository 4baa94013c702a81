package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offers a newer app version when the admin panel announces one. The panel's update notes, which
 * RemoteConfig keeps as remote_update_notes, name the release: the first dotted number in them,
 * such as 1.4.2 in "Versão 1.4.2: melhorias", is compared with the installed versionName. A newer
 * one is shown with the notes and a button to the app's download address. Automatic checks run
 * only while the panel's checkUpdates setting (remote_check_updates) is on; a manual check always
 * answers.
 */
final class AppUpdater {
    private static final String DOWNLOAD = "https://download.example/android";
    private static final Pattern VERSION = Pattern.compile("\\d{1,9}(?:\\.\\d{1,9})+");
    /**
     * While the activity is resumed the notes are checked again at this interval, since the panel
     * settings are refreshed in the background.
     */
    private static final long INTERVAL_MS = 30L * 60L * 1000L;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            check(false);
            handler.postDelayed(this, INTERVAL_MS);
        }
    };
    private AlertDialog dialog;
    /**
     * The version the automatic check last offered; it is offered once per activity.
     */
    private String offered = "";

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    void check(boolean manual) {
        SharedPreferences preferences = Profiles.raw(activity);
        if (!manual && !preferences.getBoolean("remote_check_updates", false)) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String notes = preferences.getString("remote_update_notes", "").trim();
        String latest = version(notes);
        String installed = installed();
        if (!newer(latest, installed)) {
            if (manual) Toast.makeText(activity, "Você já está usando a versão mais recente"
                    + (installed.isEmpty() ? "." : " (v" + installed + ")."), Toast.LENGTH_LONG).show();
            return;
        }
        if (!manual && latest.equals(offered)) return;
        offered = latest;
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle("Atualização disponível: v" + latest)
                .setMessage(notes)
                .setPositiveButton("Baixar", (view, which) -> download())
                .setNegativeButton("Depois", null)
                .show();
    }

    /** The first automatic check waits for the startup splash to finish. */
    void onResume() {
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, RemoteConfig.splashDuration(Profiles.raw(activity)));
    }

    void onPause() {
        handler.removeCallbacks(poll);
    }

    void close() {
        handler.removeCallbacks(poll);
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    private void download() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD)));
        } catch (ActivityNotFoundException noBrowser) {
            Toast.makeText(activity, "Abra " + DOWNLOAD + " em um navegador para baixar a atualização.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private String installed() {
        try {
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return version(name == null ? "" : name);
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /** The first dotted number in text, or "". */
    private static String version(String text) {
        Matcher matcher = VERSION.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Compares part by part, so 1.10 is newer than 1.9 and 1.2.0 equals 1.2. No announced version
     * is never newer; an unknown installed one counts as 0.
     */
    private static boolean newer(String latest, String installed) {
        if (latest.isEmpty()) return false;
        String[] announced = latest.split("\\.");
        String[] current = installed.isEmpty() ? new String[0] : installed.split("\\.");
        for (int index = 0; index < Math.max(announced.length, current.length); index++) {
            long left = index < announced.length ? Long.parseLong(announced[index]) : 0;
            long right = index < current.length ? Long.parseLong(current[index]) : 0;
            if (left != right) return left > right;
        }
        return false;
    }
}
