/*
 * Stores resume positions for played URLs in SharedPreferences. Keys are SHA-256 hashes of the URL
 * scoped to the current playlist_url, and an unscoped key is read as a fallback. save skips early
 * positions, clears near-finished ones and trims old entries by their saved time. count and clear
 * take the list of items from WatchHistory.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlaybackHistory {
    static String identity(String url) {
        return key(url);
    }

    /**
     * Each key is "progress_" plus 64 lowercase hex digits, which is the prefix save scans for.
     */
    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder("progress_");
            for (byte item : digest)
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return value.toString();
        } catch (Exception missingDigest) {
            throw new IllegalStateException(missingDigest);
        }
    }

    private static String progressKey(SharedPreferences prefs, String url) {
        // The newline separates playlist and item, so one url under two playlists gets two
        // distinct keys.
        return key(prefs.getString("playlist_url", "") + "\n" + url);
    }

    public static long position(SharedPreferences prefs, String url) {
        String scoped = progressKey(prefs, url);
        // Lookup falls back to the unscoped key, then to 0.
        return prefs.getLong(scoped, prefs.getLong(key(url), 0));
    }

    public static void save(SharedPreferences prefs, String url, long position,
                            long duration, boolean live) {
        // Live streams and positions below 1000 are never stored.
        if (live || position < 1000)
            return;
        String scoped = progressKey(prefs, url);
        SharedPreferences.Editor editor = prefs.edit();
        // Near the end counts as finished, so the saved progress is dropped.
        if (duration > 0 && position >= duration - Math.min(10_000, duration / 20)) {
            editor.remove(scoped).remove(scoped + "_time").apply();
            return;
        }
        editor.putLong(scoped, position).putLong(scoped + "_time", System.currentTimeMillis());
        // Keep only the most recent entries, evicting the oldest ones.
        List<Map.Entry<String, ?>> items = new ArrayList<>();
        // getAll shows the stored state before this editor applies, so the entry being saved is
        // counted only if it already existed.
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet())
            if (item.getKey().startsWith("progress_") && item.getKey().endsWith("_time")
                    && item.getValue() instanceof Long)
                items.add(item);
        items.sort((left, right) -> Long.compare((Long) left.getValue(),
                (Long) right.getValue()));
        // All but the newest 99 timestamps are removed, oldest first, but the current key is kept.
        // Cutting the 5-char "_time" suffix gives the matching position key.
        for (int index = 0; index < Math.max(0, items.size() - 99); index++) {
            String timeKey = items.get(index).getKey();
            if (!timeKey.equals(scoped + "_time"))
                editor.remove(timeKey).remove(timeKey.substring(0, timeKey.length() - 5));
        }
        editor.apply();
    }

    public static int count(SharedPreferences prefs) {
        return WatchHistory.continuing(prefs).size();
    }

    public static void clear(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (WatchHistory.Item item : WatchHistory.all(prefs)) {
            // Only keys for the current playlist_url and the unscoped keys are removed.
            String scoped = progressKey(prefs, item.entry.url);
            editor.remove(scoped).remove(scoped + "_time")
                    .remove(key(item.entry.url))
                    .remove(key(item.entry.url) + "_time");
        }
        editor.apply();
        // WatchHistory is cleared last, because its items were needed to find the progress keys.
        WatchHistory.clear(prefs);
    }
    private PlaybackHistory() {
    }
}
