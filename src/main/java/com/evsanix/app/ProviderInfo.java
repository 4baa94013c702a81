package com.evsanix.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Details, guide and episodes from the provider behind the saved playlist. The source is an Xtream
 * get.php address, and every request goes to the player_api.php that AccessValidator.apiAddress
 * derives from it, with "&action=..." appended as FastCatalog does. Answers are kept under cacheDir,
 * one file per request. A source without player_api, or an entry whose URL has no Xtream id, gets
 * empty details, an empty guide and no episodes.
 *
 * ID below is the all-digit last path segment of the entry URL, without its extension.
 * - Movies (a "/movie/" URL): action=get_vod_info&vod_id=ID
 * - Series marked by FastCatalog.series: action=get_series_info&series_id=ID
 * - Channels: action=get_short_epg&stream_id=ID&limit=10
 * JSON fields read:
 * - get_vod_info and get_series_info: object "info" with plot (else description), genre,
 *   releasedate (else releaseDate), duration (else episode_run_time, in minutes), rating, director,
 *   cast (else actors), backdrop_path (array of URLs, or one URL), cover_big (else movie_image,
 *   else cover).
 * - get_series_info: object "episodes", season number to an array of objects with id,
 *   episode_num and container_extension.
 * - get_short_epg: array "epg_listings" of objects with title and description, both base64, and
 *   start_timestamp and stop_timestamp in epoch seconds.
 */
public final class ProviderInfo {
    private static final long DETAILS_MS = 24L * 60L * 60L * 1000L;
    private static final long GUIDE_MS = 10L * 60L * 1000L;
    /**
     * Guards the genre files, which every instance in the process may rewrite.
     */
    private static final Object GENRES = new Object();
    private final File directory;

    public ProviderInfo(File cacheDir) {
        directory = cacheDir;
    }

    /** Every field is non-null; the provider's missing values are "". */
    public static final class Details {
        public final String plot;
        public final String genre;
        public final String date;
        public final String duration;
        public final String rating;
        public final String director;
        public final String cast;
        public final String backdrop;
        public final String cover;

        Details(JSONObject info) {
            if (info == null) info = new JSONObject();
            plot = text(info, "plot", "description");
            genre = text(info, "genre");
            date = text(info, "releasedate", "releaseDate");
            String length = text(info, "duration", "episode_run_time");
            // Series give their episode length in plain minutes.
            duration = length.matches("[0-9]+") ? length + " min" : length;
            rating = text(info, "rating");
            director = text(info, "director");
            cast = text(info, "cast", "actors");
            JSONArray backdrops = info.optJSONArray("backdrop_path");
            backdrop = backdrops != null ? backdrops.optString(0, "") : text(info, "backdrop_path");
            cover = text(info, "cover_big", "movie_image", "cover");
        }
    }

    /** start and end are epoch milliseconds. */
    public static final class Programme {
        public final String title;
        public final String description;
        public final long start;
        public final long end;

        Programme(String title, String description, long start, long end) {
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
        }
    }

    public Details details(String source, PlaylistParser.Entry entry) throws IOException {
        String id = id(entry);
        String action = id == null ? null : FastCatalog.series(entry) ? "get_series_info&series_id=" + id
                : entry.url.contains("/movie/") ? "get_vod_info&vod_id=" + id : null;
        JSONObject answer = action == null ? null : api(source, action, DETAILS_MS);
        Details details = new Details(answer == null ? null : answer.optJSONObject("info"));
        if (!details.genre.isEmpty()) remember(source, entry, details.genre);
        return details;
    }

    /**
     * Programmes still on air or to come at nowMs, ordered by start, so the current one is first.
     */
    public List<Programme> epg(String source, PlaylistParser.Entry channel, long nowMs) throws IOException {
        List<Programme> result = new ArrayList<>();
        String id = id(channel);
        JSONObject answer = id == null ? null
                : api(source, "get_short_epg&stream_id=" + id + "&limit=10", GUIDE_MS);
        JSONArray listings = answer == null ? null : answer.optJSONArray("epg_listings");
        if (listings == null) return result;
        for (int index = 0; index < listings.length(); index++) {
            JSONObject item = listings.optJSONObject(index);
            if (item == null) continue;
            long start = item.optLong("start_timestamp") * 1000L;
            long end = item.optLong("stop_timestamp") * 1000L;
            if (end <= nowMs || end <= start) continue;
            result.add(new Programme(decoded(item.optString("title")),
                    decoded(item.optString("description")), start, end));
        }
        Collections.sort(result, (left, right) -> Long.compare(left.start, right.start));
        return result;
    }

    /**
     * Named "Title S01E02" from the series name, so SeriesEpisode reads their season and number,
     * and sorted by season, then episode, by CatalogStore.sortEpisodes.
     */
    public List<PlaylistParser.Entry> episodes(String source, PlaylistParser.Entry series) throws IOException {
        List<PlaylistParser.Entry> result = new ArrayList<>();
        String id = FastCatalog.series(series) ? id(series) : null;
        JSONObject answer = id == null ? null : api(source, "get_series_info&series_id=" + id, DETAILS_MS);
        JSONObject seasons = answer == null ? null : answer.optJSONObject("episodes");
        if (seasons == null) return result;
        // Episodes are served beside the series: only the last URL segment and the marker change.
        String base = series.url.substring(0, series.url.lastIndexOf('/', series.url.indexOf('?')) + 1);
        for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray list = seasons.optJSONArray(key);
            if (list == null) continue;
            int season = key.matches("[0-9]{1,3}") ? Integer.parseInt(key) : 0;
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index);
                if (item == null || !item.optString("id").matches("[0-9]+")) continue;
                String extension = item.optString("container_extension", "mp4");
                if (!extension.matches("[A-Za-z0-9]{2,5}")) extension = "mp4";
                result.add(new PlaylistParser.Entry(series.name + String.format(Locale.ROOT, " S%02dE%02d",
                        season, item.optInt("episode_num")), series.group,
                        base + item.optString("id") + "." + extension, series.logo));
            }
        }
        return CatalogStore.sortEpisodes(result);
    }

    /**
     * Provider genres by Recommendations.identity, for the titles of this source whose details
     * have been fetched. Empty when none are known.
     */
    public Map<String, String> recommendationMetadata(String source) {
        Map<String, String> result = new HashMap<>();
        synchronized (GENRES) {
            JSONObject genres = stored(new File(directory, "genres-" + hash(source) + ".json"));
            for (Iterator<String> keys = genres.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, genres.optString(key));
            }
        }
        return result;
    }

    /** A genre that cannot be saved is only missing from later recommendations. */
    private void remember(String source, PlaylistParser.Entry entry, String genre) {
        synchronized (GENRES) {
            File file = new File(directory, "genres-" + hash(source) + ".json");
            JSONObject genres = stored(file);
            String identity = Recommendations.identity(entry);
            if (genre.equals(genres.optString(identity))) return;
            try {
                write(file, genres.put(identity, genre).toString());
            } catch (IOException | JSONException ignored) {
            }
        }
    }

    /** A missing or unreadable file reads as an empty object. */
    private static JSONObject stored(File file) {
        try {
            return new JSONObject(read(file));
        } catch (IOException | JSONException missing) {
            return new JSONObject();
        }
    }

    /**
     * The object player_api answers to action, from cacheDir while the saved answer is younger
     * than maxAgeMs. Null for a source without player_api, and for an answer that is not an
     * object, such as the "[]" Xtream servers give for an unknown id. An answer that is not JSON
     * fails and is not saved.
     */
    private JSONObject api(String source, String action, long maxAgeMs) throws IOException {
        String api = AccessValidator.apiAddress(source);
        if (api == null) return null;
        String address = api + "&action=" + action;
        File cached = new File(directory, hash(address) + ".json");
        String text = null;
        if (System.currentTimeMillis() - cached.lastModified() < maxAgeMs) {
            try {
                text = read(cached);
            } catch (IOException removed) {
                // Fetched again below.
            }
        }
        boolean fetched = text == null;
        if (fetched) {
            try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(20_000L,
                    "O provedor demorou para responder. Tente novamente.")) {
                text = NetworkClient.readNative(address, 16L * 1024L * 1024L, control,
                        (stream, type, length) -> new String(bytes(stream), StandardCharsets.UTF_8));
            }
        }
        Object value;
        try {
            value = new JSONTokener(text).nextValue();
        } catch (JSONException invalid) {
            throw new IOException("O provedor respondeu em um formato inválido.", invalid);
        }
        if (fetched) write(cached, text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The first of the names with a value other than blank or "null", trimmed; else "". */
    private static String text(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!value.isEmpty() && !value.equals("null")) return value;
        }
        return "";
    }

    /** Xtream guides send base64; a value that is not base64 is kept as sent. */
    private static String decoded(String value) {
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException plain) {
            return value.trim();
        }
    }

    /** Null when the URL's last path segment, less its extension, is not all digits. */
    private static String id(PlaylistParser.Entry entry) {
        String path;
        try {
            path = URI.create(entry.url).getPath();
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        if (path == null) return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.indexOf('.') >= 0) name = name.substring(0, name.indexOf('.'));
        return name.matches("[0-9]+") ? name : null;
    }

    /** File names are SHA-256 hex, so no address or credential shows in the cache. */
    private static String hash(String value) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return name.toString();
        } catch (Exception missingDigest) {
            throw new IllegalStateException(missingDigest);
        }
    }

    private static byte[] bytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    private static String read(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return new String(bytes(input), StandardCharsets.UTF_8);
        }
    }

    /** Written to a staging file and renamed, so a reader never sees half an answer. */
    private void write(File file, String text) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not create " + directory);
        File staging = new File(directory, "temp-" + UUID.randomUUID());
        try {
            try (FileOutputStream output = new FileOutputStream(staging)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!staging.renameTo(file)) throw new IOException("Could not save provider answer");
        } finally {
            staging.delete();
        }
    }
}
