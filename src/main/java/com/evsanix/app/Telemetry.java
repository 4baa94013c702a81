/*
 * Sends usage events to the panel's telemetry endpoint on a background thread while the
 * "telemetry" preference is on, which it is by default. emit reads the settings on the caller's
 * thread, then queues a job that builds a JSON body and posts it through SecureDns.PANEL; every
 * failure is ignored.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Best-effort usage metrics, sent only while the telemetry preference is enabled. */
public final class Telemetry {
    /**
     * At most one worker, which exits after 30 idle seconds; up to 64 jobs wait and further ones
     * are silently dropped.
     */
    static final ExecutorService queue = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.DiscardPolicy());

    static void emit(Context context, String eventName, long value) {
        Context appContext = context.getApplicationContext(); SharedPreferences preferences = appContext.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("telemetry", true)) return; String platform = appContext.getPackageName().equals("com.evsanix.tv") ? "android-tv" : "android";
        queue.execute(() -> {
            // The value is clamped to 0–86,400,000, and the response is closed to release its
            // connection.
            try { JSONObject body = new JSONObject().put("platform", platform).put("event", eventName).put("value", Math.max(0, Math.min(86_400_000L, value))).put("mode", preferences.getString("stream_mode", "Estabilidade")).put("version", appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName); Request request = new Request.Builder().url("https://panel.example/api/telemetry").post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build(); Response response = SecureDns.PANEL.newCall(request).execute(); if (response != null) response.close(); } catch (Exception ignored) {}
        });
    }
}
