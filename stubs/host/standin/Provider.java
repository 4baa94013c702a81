/*
 * Stand-in server for tests and the start command: the user's Xtream-style provider. It answers
 * under any path prefix and host: get.php (the M3U of its catalog), player_api.php (account and
 * catalog actions, details and guide), the media paths the catalog builds and the posters, all
 * computed from stubs/data/standin/provider.tsv and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes each request by its last path segment and builds every URL it hands out from the host and
 * prefix the client used. Before serving the catalog or media, it checks the credentials and an
 * expiry counted in days from StandIns.STARTED. Media is synthetic: transport streams are only
 * null packets, HLS playlists point back at ?seq= segments of this same handler, and files are
 * empty ISO media containers of 4 KiB a minute. Clients can fetch and seek them, but there is no
 * picture or sound.
 */
final class Provider {
    private static final String DATA = "provider.tsv";
    private static final int SEGMENT_SECONDS = 10;

    private Provider() {}

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandIns.query(exchange);
        // The address the client used, prefix included, is the base of every URL handed out.
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/'));
        if (path.endsWith("/get.php")) playlist(exchange, query, base);
        else if (path.endsWith("/player_api.php")) api(exchange, query, base);
        else media(exchange, path.split("/"), query);
    }

    /** The account row when user and password match, else null. */
    private static String[] account(String user, String password) throws IOException {
        String[] row = StandIns.row(DATA, "account", String.valueOf(user));
        return row != null && row[2].equals(password) ? row : null;
    }

    private static long expiry(String[] account) {
        return StandIns.STARTED / 1000 + Long.parseLong(account[4]) * 86_400L;
    }

    private static boolean active(String[] account) {
        return account[3].equals("Active") && expiry(account) > System.currentTimeMillis() / 1000;
    }

    private static String category(String type, String id) throws IOException {
        for (String[] row : StandIns.rows(DATA, "category")) if (row[1].equals(type) && row[2].equals(id)) return row[3];
        return "";
    }

    private static String poster(String base, String id) {
        return base + "/images/" + id + ".png";
    }

    private static void playlist(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
        String[] account = account(query.get("username"), query.get("password"));
        if (account == null) { StandIns.reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8)); return; }
        if (!active(account)) { StandIns.reply(exchange, 403, "text/plain", "Account expired".getBytes(StandardCharsets.UTF_8)); return; }
        String output = query.getOrDefault("output", "ts");
        if (!Arrays.asList("ts", "mpegts", "hls", "m3u8").contains(output)) { StandIns.error(exchange, 400, "output inválido"); return; }
        String live = output.equals("hls") || output.equals("m3u8") ? "m3u8" : "ts";
        String credentials = "/" + encode(account[1]) + "/" + encode(account[2]) + "/";
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] row : StandIns.rows(DATA, "live")) {
            entry(m3u, row[3], "ch" + row[1], poster(base, row[1]), category("live", row[2]), base + "/live" + credentials + row[1] + "." + live);
        }
        for (String[] row : StandIns.rows(DATA, "movie")) {
            entry(m3u, row[3], "", poster(base, row[1]), category("movie", row[2]), base + "/movie" + credentials + row[1] + "." + row[4]);
        }
        for (String[] row : StandIns.rows(DATA, "episode")) {
            String[] series = StandIns.row(DATA, "series", row[2]);
            String name = series[3] + String.format(Locale.ROOT, " S%02dE%02d", Integer.parseInt(row[3]), Integer.parseInt(row[4]));
            entry(m3u, name, "", poster(base, series[1]), category("series", series[2]), base + "/series" + credentials + row[1] + "." + row[6]);
        }
        StandIns.reply(exchange, 200, "audio/x-mpegurl; charset=utf-8", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void entry(StringBuilder m3u, String name, String epg, String logo, String group, String url) {
        m3u.append("#EXTINF:-1 tvg-id=\"").append(epg).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(group).append("\",").append(name).append('\n').append(url).append('\n');
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void api(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
        String[] account = account(query.get("username"), query.get("password"));
        String action = query.get("action");
        if (account == null || !active(account) || action == null) { StandIns.json(exchange, 200, userInfo(exchange, account)); return; }
        // An M3U-only account checks in, but its server has no player_api catalog.
        if (account.length > 5 && account[5].equals("m3u")) { StandIns.error(exchange, 404, "sem catálogo player_api"); return; }
        String filter = query.get("category_id");
        List<Object> list = new ArrayList<>();
        switch (action) {
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                String type = action.equals("get_live_categories") ? "live" : action.equals("get_vod_categories") ? "movie" : "series";
                for (String[] row : StandIns.rows(DATA, "category")) {
                    if (row[1].equals(type)) list.add(Json.obj("category_id", row[2], "category_name", row[3], "parent_id", 0));
                }
                break;
            case "get_live_streams":
                for (String[] row : StandIns.rows(DATA, "live")) {
                    if (filter == null || filter.equals(row[2])) list.add(Json.obj("num", list.size() + 1, "name", row[3], "stream_type", "live",
                            "stream_id", Long.parseLong(row[1]), "stream_icon", poster(base, row[1]), "epg_channel_id", "ch" + row[1],
                            "added", String.valueOf(StandIns.STARTED / 1000), "category_id", row[2], "tv_archive", 0));
                }
                break;
            case "get_vod_streams":
                for (String[] row : StandIns.rows(DATA, "movie")) {
                    if (filter == null || filter.equals(row[2])) list.add(Json.obj("num", list.size() + 1, "name", row[3], "stream_type", "movie",
                            "stream_id", Long.parseLong(row[1]), "stream_icon", poster(base, row[1]), "rating", row[7],
                            "added", String.valueOf(StandIns.STARTED / 1000), "category_id", row[2], "container_extension", row[4]));
                }
                break;
            case "get_series":
                for (String[] row : StandIns.rows(DATA, "series")) {
                    if (filter == null || filter.equals(row[2])) list.add(Json.obj("num", list.size() + 1, "name", row[3], "series_id", Long.parseLong(row[1]),
                            "cover", poster(base, row[1]), "plot", row[7], "genre", row[6], "releaseDate", row[4] + "-01-01",
                            "rating", row[5], "category_id", row[2]));
                }
                break;
            case "get_vod_info": movie(exchange, query.get("vod_id"), base); return;
            case "get_series_info": series(exchange, query.get("series_id"), base); return;
            case "get_short_epg": guide(exchange, query.get("stream_id"), query.getOrDefault("limit", "4")); return;
            default: StandIns.error(exchange, 400, "ação desconhecida: " + action); return;
        }
        StandIns.json(exchange, 200, list);
    }

    /** auth 0 for unknown credentials; otherwise the account's status and expiry. */
    private static Map<String, Object> userInfo(HttpExchange exchange, String[] account) {
        if (account == null) return Json.obj("user_info", Json.obj("auth", 0));
        long now = System.currentTimeMillis() / 1000;
        String[] host = exchange.getRequestHeaders().getFirst("Host").split(":");
        boolean https = exchange instanceof HttpsExchange;
        // is_trial, active_cons and max_connections are fixed, and created_at is always one year
        // before expiry, where an Xtream server reports the account's own values.
        return Json.obj(
                "user_info", Json.obj("username", account[1], "password", account[2], "message", "", "auth", 1,
                        "status", account[3], "exp_date", String.valueOf(expiry(account)), "is_trial", "0", "active_cons", "0",
                        "created_at", String.valueOf(expiry(account) - 365 * 86_400L), "max_connections", "1",
                        "allowed_output_formats", Arrays.asList("m3u8", "ts")),
                "server_info", Json.obj("url", host[0], "port", host.length > 1 ? host[1] : https ? "443" : "80", "server_protocol",
                        https ? "https" : "http", "timezone", "America/Sao_Paulo",
                        "timestamp_now", now, "time_now", String.format(Locale.ROOT, "%tF %<tT", now * 1000)));
    }

    private static void movie(HttpExchange exchange, String id, String base) throws IOException {
        String[] row = StandIns.row(DATA, "movie", String.valueOf(id));
        if (row == null) { StandIns.json(exchange, 200, new ArrayList<>()); return; }
        int minutes = Integer.parseInt(row[6]);
        StandIns.json(exchange, 200, Json.obj(
                "info", Json.obj("name", row[3], "plot", row[9], "genre", row[8], "releasedate", row[5] + "-01-01",
                        "duration", String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60), "duration_secs", minutes * 60,
                        "rating", row[7], "director", "", "cast", "", "movie_image", poster(base, row[1]), "cover_big", poster(base, row[1]),
                        "backdrop_path", List.of(poster(base, row[1]))),
                "movie_data", Json.obj("stream_id", Long.parseLong(row[1]), "name", row[3], "category_id", row[2],
                        "container_extension", row[4])));
    }

    private static void series(HttpExchange exchange, String id, String base) throws IOException {
        String[] row = StandIns.row(DATA, "series", String.valueOf(id));
        if (row == null) { StandIns.json(exchange, 200, new ArrayList<>()); return; }
        Map<String, List<Object>> episodes = new LinkedHashMap<>();
        int minutes = 0;
        for (String[] episode : StandIns.rows(DATA, "episode")) {
            if (!episode[2].equals(row[1])) continue;
            minutes = Integer.parseInt(episode[7]);
            episodes.computeIfAbsent(episode[3], season -> new ArrayList<>()).add(Json.obj("id", episode[1],
                    "episode_num", Integer.parseInt(episode[4]), "title", episode[5], "container_extension", episode[6],
                    "season", Integer.parseInt(episode[3]), "info", Json.obj("duration_secs", minutes * 60, "movie_image", poster(base, row[1]))));
        }
        List<Object> seasons = new ArrayList<>();
        for (Map.Entry<String, List<Object>> season : episodes.entrySet()) {
            seasons.add(Json.obj("season_number", Integer.parseInt(season.getKey()), "name", "Temporada " + season.getKey(),
                    "episode_count", season.getValue().size(), "cover", poster(base, row[1])));
        }
        StandIns.json(exchange, 200, Json.obj("seasons", seasons,
                "info", Json.obj("name", row[3], "cover", poster(base, row[1]), "plot", row[7], "genre", row[6],
                        "releaseDate", row[4] + "-01-01", "rating", row[5], "episode_run_time", String.valueOf(minutes),
                        "category_id", row[2], "backdrop_path", List.of(poster(base, row[1]))),
                "episodes", episodes));
    }

    /** The channel's programmes, one an hour in turn, from the current hour on. */
    private static void guide(HttpExchange exchange, String id, String limit) throws IOException {
        String[] row = StandIns.row(DATA, "live", String.valueOf(id));
        if (row == null) { StandIns.json(exchange, 200, Json.obj("epg_listings", new ArrayList<>())); return; }
        String[] titles = row[4].split("\\|");
        long hour = System.currentTimeMillis() / 3_600_000L;
        List<Object> listings = new ArrayList<>();
        Base64.Encoder base64 = Base64.getEncoder();
        for (int index = 0; index < Math.min(Integer.parseInt(limit), 48); index++) {
            long start = (hour + index) * 3600L;
            String title = titles[(int) ((hour + index) % titles.length)];
            listings.add(Json.obj("id", String.valueOf(start), "epg_id", "ch" + row[1], "channel_id", "ch" + row[1], "lang", "pt",
                    "title", base64.encodeToString(title.getBytes(StandardCharsets.UTF_8)),
                    "description", base64.encodeToString((title + " no " + row[3] + ".").getBytes(StandardCharsets.UTF_8)),
                    "start", String.format(Locale.ROOT, "%tF %<tT", start * 1000), "end", String.format(Locale.ROOT, "%tF %<tT", start * 1000 + 3_600_000L),
                    "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(start + 3600)));
        }
        StandIns.json(exchange, 200, Json.obj("epg_listings", listings));
    }

    /** .../images/ID.png, or TYPE/USER/PASSWORD/ID.EXT under live, movie or series. */
    private static void media(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
        int n = path.length;
        if (n >= 2 && path[n - 2].equals("images") && path[n - 1].matches("[0-9]+\\.png")) { image(exchange, path[n - 1].replace(".png", "")); return; }
        if (n < 5 || !Arrays.asList("live", "movie", "series").contains(path[n - 4]) || !path[n - 1].matches("[0-9]+\\.[A-Za-z0-9]+")) {
            StandIns.error(exchange, 404, "não encontrado");
            return;
        }
        String[] account = account(StandIns.decode(path[n - 3]), StandIns.decode(path[n - 2]));
        if (account == null) { StandIns.error(exchange, 401, "não autorizado"); return; }
        if (!active(account)) { StandIns.error(exchange, 403, "conta vencida"); return; }
        String type = path[n - 4], id = path[n - 1].replaceFirst("\\..*", ""), extension = path[n - 1].replaceFirst(".*\\.", "");
        String[] item = StandIns.row(DATA, type.equals("series") ? "episode" : type, id);
        if (item == null) { StandIns.error(exchange, 404, "conteúdo inexistente"); return; }
        if (extension.equals("ts") && query.containsKey("seq")) {
            StandIns.reply(exchange, 200, "video/mp2t", packets(100, Long.parseLong(query.get("seq"))));
        } else if (type.equals("live") && extension.equals("ts")) {
            // A live channel streams without a length; the stand-in ends after a few thousand packets.
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int burst = 0; burst < 20; burst++) body.write(packets(100, burst));
            }
        } else if (extension.equals("m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
            long first = type.equals("live") ? System.currentTimeMillis() / (SEGMENT_SECONDS * 1000L) - 2 : 0;
            int seconds = type.equals("live") ? 3 * SEGMENT_SECONDS : Integer.parseInt(item[type.equals("movie") ? 6 : 7]) * 60;
            if (!type.equals("live")) playlist.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
            playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long seq = first; seconds > 0; seq++, seconds -= SEGMENT_SECONDS) {
                playlist.append(String.format(Locale.ROOT, "#EXTINF:%d.000,\n%s.ts?seq=%d\n", Math.min(seconds, SEGMENT_SECONDS), id, seq));
            }
            if (!type.equals("live")) playlist.append("#EXT-X-ENDLIST\n");
            StandIns.reply(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (!type.equals("live") && extension.equals(item[type.equals("movie") ? 4 : 6])) {
            file(exchange, Integer.parseInt(item[type.equals("movie") ? 6 : 7]) * 4096, extension);
        } else {
            StandIns.error(exchange, 404, "formato indisponível");
        }
    }

    /** MPEG-TS null packets with a running continuity counter. */
    private static byte[] packets(int count, long sequence) {
        // Each packet has sync byte 0x47 and PID 0x1FFF, the MPEG-TS null PID, so the stream is
        // well formed but carries no audio or video, unlike a provider's real channels.
        byte[] data = new byte[count * 188];
        Arrays.fill(data, (byte) 0xff);
        for (int index = 0; index < count; index++) {
            data[index * 188] = 0x47;
            data[index * 188 + 1] = 0x1f;
            data[index * 188 + 3] = (byte) (0x10 | (sequence * count + index) & 0x0f);
        }
        return data;
    }

    /** A file of the title's size (4 KiB a minute) that opens with an ISO media header; honours one Range. */
    private static void file(HttpExchange exchange, int size, String extension) throws IOException {
        // Holds only a 24-byte ftyp box and one free box whose size covers the rest of the
        // zero-filled file, with no movie data, so a player can range-request it but finds no
        // tracks to play.
        byte[] data = ByteBuffer.allocate(size).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp42".getBytes(StandardCharsets.US_ASCII)).putInt(size - 24).put("free".getBytes(StandardCharsets.US_ASCII)).array();
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = extension.equals("mkv") ? "video/x-matroska" : "video/mp4";
        if (range == null || !range.matches("bytes=[0-9]+-[0-9]*")) { StandIns.reply(exchange, 200, type, data); return; }
        String[] bounds = range.substring(6).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? size - 1 : Math.min(size - 1, Integer.parseInt(bounds[1]));
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            StandIns.reply(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        StandIns.reply(exchange, 206, type, Arrays.copyOfRange(data, from, to + 1));
    }

    /** A poster or logo in a colour taken from the title. */
    private static void image(HttpExchange exchange, String id) throws IOException {
        for (String type : new String[] {"live", "movie", "series"}) {
            String[] row = StandIns.row(DATA, type, id);
            if (row != null) { StandIns.reply(exchange, 200, "image/png", StandIns.png(120, 180, StandIns.colour(row[3]))); return; }
        }
        StandIns.error(exchange, 404, "imagem inexistente");
    }
}
