/*
 * Polls a device sync endpoint in the background and applies the answer. It posts the device
 * identity, platform, model and last acknowledged revision, then stores the returned identity and
 * license data. Next it either marks the device banned or saves the managed access config, and
 * hands the outcome to the activity on the UI thread. A class-locked running flag allows one poll
 * at a time, and any error, timeout or non-200 reply is dropped silently.
 */
package com.evsanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DeviceSync {
    /**
     * A single worker thread runs polls one after another.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock, both in poll and in the worker's finally block.
     */
    private static boolean running;

    /**
     * A MainActivity applies the result itself. Any other activity is finished, after first
     * opening MainActivity unless the device is banned.
     */
    private static void deliver(Activity owner, JSONObject config, boolean banned, int revision) {
        if (owner instanceof MainActivity) {
            ((MainActivity) owner).applyManagedDevice(config, banned, revision);
            return;
        }
        if (!banned) owner.startActivity(new Intent(owner, MainActivity.class));
        owner.finish();
    }

    static String platform(Context context) {
        // The manufacturer check comes first, so that vendor's devices report this platform
        // regardless of package name.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) return "fireos";
        return context.getPackageName().equals("com.evsanix.tv") ? "androidtv" : "android";
    }

    static synchronized void poll(Activity owner) {
        // A second call while a poll is in flight returns at once instead of queuing another
        // request.
        if (running) return;
        running = true;
        Context context = owner.getApplicationContext();
        worker.execute(() -> {
            try {
                SharedPreferences prefs = context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
                JSONObject body = new JSONObject()
                        .put("deviceId", DeviceIdentity.id(context))
                        .put("deviceToken", DeviceIdentity.token(context))
                        .put("platform", platform(context))
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("acknowledgedRevision", prefs.getInt("device_revision", 0));
                HttpURLConnection http = (HttpURLConnection) new URL("https://sync.example/api/devices/sync").openConnection();
                try {
                    http.setRequestMethod("POST");
                    http.setConnectTimeout(5_000);
                    http.setReadTimeout(7_000);
                    http.setRequestProperty("Content-Type", "application/json");
                    http.setDoOutput(true);
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // A non-200 reply returns here, but the finally blocks still disconnect and
                    // clear running.
                    if (http.getResponseCode() != 200) return;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = http.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            // The response is capped at 16 KiB.
                            if (bytes.size() + n > 16_384) throw new IOException();
                            bytes.write(buffer, 0, n);
                        }
                    }
                    JSONObject response = new JSONObject(bytes.toString("UTF-8"));
                    // Identity and license updates are applied before the ban check, so they take
                    // effect even for banned devices.
                    DeviceIdentity.accept(context, response.optString("deviceId"));
                    LicenseGate.accept(context, response.optJSONObject("license"));
                    boolean ban = response.optBoolean("banned") || response.optBoolean("disabled");
                    JSONObject config = response.optJSONObject("config");
                    if (ban) {
                        prefs.edit().putBoolean("device_banned", true).apply();
                        owner.runOnUiThread(() -> {
                            // licenseOnly shows the license screen instead of the ban handling in
                            // deliver.
                            if (response.optBoolean("licenseOnly"))
                                LicenseGate.show(owner);
                            else deliver(owner, null, true, 0);
                        });
                    } else {
                        boolean wasBanned = prefs.getBoolean("device_banned", false);
                        prefs.edit().putBoolean("device_banned", false).apply();
                        if (config != null) {
                            // getString throws on a missing field, so an incomplete config stores
                            // nothing further, but device_banned has already been cleared.
                            String mac = config.getString("code"), dns = config.getString("dns"),
                                user = config.getString("user"), password = config.getString("password");
                            prefs.edit()
                                .putString("license_access_mode", "mac")
                                .putString("access_code", mac).putString("access_user", user)
                                .putString("access_password", password).putString("resolved_code", mac)
                                .putString("resolved_dns", dns).putLong("resolved_at", System.currentTimeMillis())
                                .remove("activation_proof").remove("activation_account").apply();
                            // optInt gives 0 when the response has no revision.
                            int revision = response.optInt("revision");
                            owner.runOnUiThread(() -> deliver(owner, config, false, revision));
                        } else if (wasBanned) {
                            // Without a new config, the activity is recreated only when a previous
                            // ban has just been lifted; otherwise nothing further happens.
                            owner.runOnUiThread(() -> owner.recreate());
                        }
                    }
                } finally {
                    http.disconnect();
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (DeviceSync.class) { running = false; }
            }
        });
    }
}
