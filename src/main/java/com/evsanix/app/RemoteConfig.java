/*
 * Fetches a JSON configuration from the admin panel and copies its checked settings into the
 * "evsanix" preferences. apply checks the revision and code scope, validates every field before
 * any write, stores all keys through one editor, and reports whether the catalog revision changed
 * within the same scope. splashDuration reads the stored splash value back within fixed limits.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Defaults managed by the admin panel, stored in the local preferences. */
final class RemoteConfig {
    /**
     * Defaults to the network fetch below; assigning another Fetcher changes what every caller of
     * this field receives.
     */
    static Fetcher fetcher = RemoteConfig::fetch;

    interface Fetcher { JSONObject fetch(String code) throws IOException; }

    private static JSONObject fetch(String code) throws IOException {
        String url = "https://panel.example/api/app-config" + (code.isEmpty() ? "" : "?code=" + CodeResolver.normalize(code));
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(5_000)) {
            return NetworkClient.readNative(url, 16_384, control, (stream, type, headers) -> {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[2048]; int read; while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
                // Parse errors are rethrown as IOException, so callers handle network and content
                // failures as one exception type.
                try { return new JSONObject(output.toString(StandardCharsets.UTF_8.name())); } catch (JSONException error) { throw new IOException("Configuração inválida", error); }
            });
        }
    }

    /**
     * Clamps the stored milliseconds to 2,000–8,000 and uses 3,200 when unset: a stored 10,000
     * yields 8,000 and 500 yields 2,000.
     */
    static long splashDuration(SharedPreferences preferences) { return Math.max(2_000, Math.min(8_000, preferences.getLong("remote_splash_ms", 3_200))); }

    /**
     * Returns true only when the catalog revision moved within the same code scope; missing or
     * invalid fields throw IOException, and nothing is written then because the editor is applied
     * last.
     */
    static boolean apply(Context context, String code, JSONObject remote) throws IOException {
        if (remote == null) return false;
        SharedPreferences preferences = context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
        try {
            String revision = remote.getString("revision"); if (revision.isEmpty() || revision.length() > 200) throw new IOException("Configuração inválida");
            // The same revision and scope as stored mean nothing changed, so the preferences stay
            // untouched.
            if (revision.equals(preferences.getString("remote_revision", "")) && code.equals(preferences.getString("remote_scope", ""))) return false;
            JSONObject settings = remote.getJSONObject("settings");
            String output = settings.getString("streamOutput"); String engine = settings.getString("playerEngine"); String label = settings.getString("supportLabel"); String supportUrl = settings.getString("supportUrl"); String notes = settings.getString("updateNotes"); double splashSeconds = settings.getDouble("splashSeconds");
            // Every value is checked before any write, so one bad field rejects the whole config;
            // splashSeconds must be finite and within 2–8.
            if (!(output.equals("mpegts") || output.equals("hls")) || !(engine.equals("evsanix") || engine.equals("android") || engine.equals("vlc") || engine.equals("external")) || !Double.isFinite(splashSeconds) || splashSeconds < 2 || splashSeconds > 8 || label.length() > 60 || supportUrl.length() > 500 || notes.length() > 1_000) throw new IOException("Configuração inválida");
            // An empty support URL is allowed; otherwise it must be https, have a host and carry
            // no user info, and a URI.create failure is wrapped below.
            if (!supportUrl.isEmpty()) { URI parsed = URI.create(supportUrl); if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null || parsed.getRawUserInfo() != null) throw new IOException("Suporte inválido"); }
            // ":" is the default when absent, and its length of 1 keeps it from counting as a
            // change below.
            String catalogRevision = remote.optString("catalogRevision", ":");
            String knownCatalog = preferences.getString("remote_catalog_revision", "");
            // Needs a stored revision, a different real one and an unchanged scope: stored "a1",
            // received "a2" with the same code gives true.
            boolean catalogChanged = !knownCatalog.isEmpty() && !knownCatalog.equals(catalogRevision) && catalogRevision.length() > 1 && code.equals(preferences.getString("remote_scope", ""));
            SharedPreferences.Editor editor = preferences.edit()
                    .putString("remote_scope", code).putString("remote_revision", revision).putString("remote_catalog_revision", catalogRevision)
                    .putString("stream_output", output).putString("player_engine", engine)
                    .putString("remote_support_label", label).putString("remote_support_url", supportUrl).putString("remote_update_notes", notes)
                    .putLong("remote_splash_ms", Math.round(splashSeconds * 1_000))
                    .putBoolean("autoplay", settings.getBoolean("autoplay")).putBoolean("resume", settings.getBoolean("resume"))
                    .putBoolean("remote_show_continue", settings.getBoolean("showContinueWatching"))
                    .putBoolean("remote_show_collections", settings.getBoolean("showCollections"))
                    .putBoolean("remote_check_updates", settings.getBoolean("checkUpdates"));
            // Read before apply, so this compares against the old scope; switching codes clears
            // any pending refresh.
            if (!code.equals(preferences.getString("remote_scope", ""))) editor.putBoolean("remote_refresh_pending", false);
            if (catalogChanged) editor.putBoolean("remote_refresh_pending", true);
            editor.apply();
            return catalogChanged;
        } catch (JSONException | IllegalArgumentException error) { throw new IOException("Configuração inválida", error); }
    }
}
