/*
 * Keeps a per-playlist watch history in SharedPreferences as one JSON array string, newest first
 * and capped at 100 items. save reads the whole list through all, drops any earlier item with the
 * same URL, puts the new item first and writes the list back. continuing returns only the
 * unfinished items, and clear deletes the stored list.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchHistory {
    private WatchHistory() {
    }

    /**
     * The key follows the current "playlist_url" value, so changing that preference switches every
     * method to a different list.
     */
    private static String key(SharedPreferences preferences) {
        return "watch_" + PlaybackHistory.identity(preferences.getString("playlist_url", ""));
    }

    public static List<Item> all(SharedPreferences preferences) {
        List<Item> items = new ArrayList<>();
        try {
            // A missing key parses as an empty array; a malformed element ends the loop, and only
            // the items read before it are returned.
            JSONArray array = new JSONArray(preferences.getString(key(preferences), "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject source = array.getJSONObject(i);
                PlaylistParser.Entry entry = new PlaylistParser.Entry(
                        source.getString("name"),
                        source.optString("group"),
                        source.getString("url"),
                        source.optString("logo")
                );
                items.add(new Item(
                        entry,
                        source.optLong("position"),
                        source.optLong("duration"),
                        source.optLong("time"),
                        source.optBoolean("live"),
                        source.optBoolean("completed")
                ));
            }
        } catch (JSONException ignored) {
        }
        return items;
    }

    /**
     * Only this read-modify-write is synchronized, so concurrent saves in one process cannot
     * overwrite each other's changes.
     */
    public static synchronized void save(SharedPreferences preferences, PlaylistParser.Entry entry, long position,
                                         long duration, boolean live, boolean completed) {
        if (entry == null || entry.url.isEmpty()) {
            return;
        }
        // Unless it is live or completed, a non-live entry watched for under one second is not
        // recorded.
        if (!live && position < 1000L && !completed) {
            return;
        }
        List<Item> items = all(preferences);
        // Every match is removed, so at most one item is kept per URL.
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().entry.url.equals(entry.url)) {
                iterator.remove();
            }
        }
        // Treated as finished when within the last 5% (at most 10 seconds) of the duration
        boolean finished = !live && (completed || duration > 0L
                && position >= duration - Math.min(10_000L, duration / 20L));
        // Live items always store position 0, and negative values are clamped to 0.
        items.add(0, new Item(entry, live ? 0L : Math.max(0L, position),
                Math.max(0L, duration), System.currentTimeMillis(), live, finished));
        JSONArray array = new JSONArray();
        try {
            // The new item is at index 0, so the cap drops the oldest items.
            for (int i = 0; i < Math.min(100, items.size()); i++) {
                Item item = items.get(i);
                JSONObject value = new JSONObject();
                value.put("name", item.entry.name)
                        .put("group", item.entry.group)
                        .put("url", item.entry.url)
                        .put("logo", item.entry.logo)
                        .put("position", item.position)
                        .put("duration", item.duration)
                        .put("time", item.time)
                        .put("live", item.live)
                        .put("completed", item.completed);
                array.put(value);
            }
        } catch (JSONException ignored) {
            // If serialization fails, nothing is written and the stored history stays unchanged.
            return;
        }
        preferences.edit().putString(key(preferences), array.toString()).apply();
    }

    public static List<Item> continuing(SharedPreferences preferences) {
        List<Item> items = new ArrayList<>();
        for (Item item : all(preferences)) {
            if (!item.completed) {
                items.add(item);
            }
        }
        return items;
    }

    public static void clear(SharedPreferences preferences) {
        preferences.edit().remove(key(preferences)).apply();
    }

    /**
     * Immutable snapshot of one saved item; time is the wall-clock milliseconds at save.
     */
    public static final class Item {
        public final PlaylistParser.Entry entry;
        public final long position;
        public final long duration;
        public final long time;
        public final boolean live;
        public final boolean completed;

        Item(PlaylistParser.Entry entry, long position, long duration, long time, boolean live,
             boolean completed) {
            this.entry = entry;
            this.position = position;
            this.duration = duration;
            this.time = time;
            this.live = live;
            this.completed = completed;
        }
    }
}
