/*
 * Stand-in servers for tests and the start command: the app's panel (https://panel.example) and
 * the notices, branding, discovery and photos servers it names. Answers are computed from
 * stubs/data/standin/panel.tsv, the provider's catalog (provider.tsv) and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the app's panel routes from the standin data rows, keeping state only in memory.
 * Activation proofs map to the code and user they were issued for, and photo pairings are dropped
 * 30 minutes after they are made. Each accepted telemetry event is appended to TELEMETRY so tests
 * can read it. Match status and scores come from the São Paulo clock and a hash of the day and
 * team, not from any live results feed.
 */
public final class Panel {
    private static final String DATA = "panel.tsv";
    private static final ZoneId BRASILIA = ZoneId.of("America/Sao_Paulo");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Events received by /api/telemetry, in order, as "event=value". */
    public static final List<String> TELEMETRY = Collections.synchronizedList(new ArrayList<>());
    /** Activation proof to "code|user" of the account it was issued for. */
    private static final Map<String, String> PROOFS = new ConcurrentHashMap<>();
    private static final Map<String, Photo> PHOTOS = new ConcurrentHashMap<>();

    private Panel() {}

    private static final class Photo {
        final String secret = hex(16);
        final long created = System.currentTimeMillis();
        volatile byte[] image;
        volatile String type;
        volatile String token;
    }

    private static String hex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte item : data) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }

    /** The code's row while it is active, else null. */
    private static String[] code(String code) throws IOException {
        String[] row = StandIns.row(DATA, "code", String.valueOf(code));
        return row != null && row[2].equals("active") ? row : null;
    }

    private static boolean method(HttpExchange exchange, String expected) throws IOException {
        if (exchange.getRequestMethod().equals(expected)) return true;
        StandIns.error(exchange, 405, "método não permitido");
        return false;
    }

    static void panel(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath()) {
            case "/api/resolve": if (method(exchange, "GET")) resolve(exchange); break;
            case "/api/app-config": if (method(exchange, "GET")) appConfig(exchange); break;
            case "/api/activations/client": if (method(exchange, "POST")) activation(exchange); break;
            case "/api/telemetry": if (method(exchange, "POST")) telemetry(exchange); break;
            default: StandIns.error(exchange, 404, "não encontrado");
        }
    }

    private static void resolve(HttpExchange exchange) throws IOException {
        String requested = StandIns.query(exchange).get("code");
        String[] row = code(requested);
        if (row == null) { StandIns.error(exchange, 404, "código inexistente ou desativado"); return; }
        StandIns.json(exchange, 200, Json.obj("code", row[1], "dns", row[3], "logo", logo(row), "appConfig", config(row[1])));
    }

    private static Map<String, Object> logo(String[] row) {
        return row[4].isEmpty() ? null : Json.obj("revision", row[5], "url", "/api/branding/image?code=" + row[1] + "&revision=" + row[5]);
    }

    /** The code's own configuration row, else the "*" row. */
    private static Map<String, Object> config(String code) throws IOException {
        String[] row = StandIns.row(DATA, "config", code);
        if (row == null) row = StandIns.row(DATA, "config", "*");
        return Json.obj("revision", row[2], "catalogRevision", row[3], "settings", Json.obj(
                "streamOutput", row[4], "playerEngine", row[5], "supportLabel", row[6], "supportUrl", row[7], "updateNotes", row[8],
                "splashSeconds", Double.valueOf(row[9]), "autoplay", Boolean.valueOf(row[10]), "resume", Boolean.valueOf(row[11]),
                "showContinueWatching", Boolean.valueOf(row[12]), "showCollections", Boolean.valueOf(row[13]),
                "checkUpdates", Boolean.valueOf(row[14])));
    }

    private static void appConfig(HttpExchange exchange) throws IOException {
        String requested = StandIns.query(exchange).get("code");
        if (requested != null && code(requested) == null) { StandIns.error(exchange, 404, "código inexistente ou desativado"); return; }
        StandIns.json(exchange, 200, config(requested == null ? "*" : requested));
    }

    /**
     * Registers an account under a code. A proof it issued stands for the account; otherwise user
     * and password must be an account of the provider. An account that is no longer active comes
     * back disabled.
     */
    private static void activation(HttpExchange exchange) throws IOException {
        Map<String, Object> body = StandIns.jsonBody(exchange);
        if (body == null || !(body.get("code") instanceof String) || !(body.get("platform") instanceof String)) { StandIns.error(exchange, 400, "pedido inválido"); return; }
        String code = (String) body.get("code");
        if (StandIns.row(DATA, "code", code) == null) { StandIns.error(exchange, 404, "código inexistente"); return; }
        String user;
        if (body.get("proof") instanceof String) {
            String owner = PROOFS.get(body.get("proof"));
            if (owner == null || !owner.startsWith(code + "|")) { StandIns.error(exchange, 401, "prova inválida"); return; }
            user = owner.substring(code.length() + 1);
        } else {
            String[] account = StandIns.row("provider.tsv", "account", String.valueOf(body.get("user")));
            if (account == null || !account[2].equals(body.get("password"))) { StandIns.error(exchange, 401, "usuário ou senha inválidos"); return; }
            user = account[1];
        }
        String[] account = StandIns.row("provider.tsv", "account", user);
        boolean disabled = code(code) == null || !account[3].equals("Active")
                || StandIns.STARTED / 1000 + Long.parseLong(account[4]) * 86_400L <= System.currentTimeMillis() / 1000;
        String proof = hex(16);
        PROOFS.put(proof, code + "|" + user);
        Map<String, Object> reply = Json.obj("proof", proof, "disabled", disabled);
        if (body.get("deviceId") instanceof String && ((String) body.get("deviceId")).matches("[A-Z0-9]{8}")) reply.put("deviceId", body.get("deviceId"));
        StandIns.json(exchange, 200, reply);
    }

    private static void telemetry(HttpExchange exchange) throws IOException {
        Map<String, Object> body = StandIns.jsonBody(exchange);
        if (body == null || !String.valueOf(body.get("event")).matches("[a-z_]{1,40}") || !(body.get("value") instanceof Double)
                || !String.valueOf(body.get("platform")).matches("android|android-tv")) { StandIns.error(exchange, 400, "evento inválido"); return; }
        TELEMETRY.add(body.get("event") + "=" + ((Double) body.get("value")).longValue());
        StandIns.reply(exchange, 204, "application/json", new byte[0]);
    }

    /** At most two notices: those of every code first, then the code's own. */
    static void notices(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/notices")) { StandIns.error(exchange, 404, "não encontrado"); return; }
        String requested = StandIns.query(exchange).get("code");
        if (requested != null && code(requested) == null) { StandIns.error(exchange, 404, "código inexistente ou desativado"); return; }
        List<Object> notices = new ArrayList<>();
        for (String[] row : StandIns.rows(DATA, "notice")) {
            if (notices.size() < 2 && (row[1].equals("*") || row[1].equals(requested))) {
                notices.add(Json.obj("id", row[2], "revision", row[3], "title", row[4], "message", row[5]));
            }
        }
        StandIns.json(exchange, 200, Json.obj("notices", notices));
    }

    static void branding(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String requested = StandIns.query(exchange).get("code");
        String[] row = code(requested);
        if (row == null || !path.equals("/api/branding") && !path.equals("/api/branding/image")) { StandIns.error(exchange, 404, "não encontrado"); return; }
        if (path.equals("/api/branding")) StandIns.json(exchange, 200, Json.obj("code", requested, "logo", logo(row)));
        else if (row[4].isEmpty()) StandIns.error(exchange, 404, "código sem logo");
        else StandIns.reply(exchange, 200, "image/png", StandIns.png(360, 130, Integer.parseInt(row[4], 16)));
    }

    static void discovery(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath()) {
            case "/api/discover/games": games(exchange); break;
            case "/api/discover/trending": trending(exchange); break;
            default: StandIns.error(exchange, 404, "não encontrado");
        }
    }

    /**
     * Today's fixtures in São Paulo time. Status and score follow the clock: scheduled before the
     * kick-off, in progress or half time for 105 minutes, then final.
     */
    private static void games(HttpExchange exchange) throws IOException {
        ZonedDateTime now = ZonedDateTime.now(BRASILIA);
        LocalDate today = now.toLocalDate();
        List<Object> games = new ArrayList<>();
        for (String[] row : StandIns.rows(DATA, "fixture")) {
            long minute = ChronoUnit.MINUTES.between(ZonedDateTime.of(today, LocalTime.parse(row[1]), BRASILIA), now);
            String status = minute < 0 ? "STATUS_SCHEDULED" : minute >= 105 ? "STATUS_FINAL" : minute >= 45 && minute < 60 ? "STATUS_HALFTIME" : "STATUS_IN_PROGRESS";
            long played = Math.max(0, Math.min(90, minute >= 60 ? minute - 15 : Math.min(minute, 45)));
            Map<String, Object> game = Json.obj("id", today + "-" + games.size(), "competition", row[2], "home", row[3], "away", row[4],
                    "time", row[1], "status", status, "channels", row[5]);
            if (minute >= 0) {
                // Each side's final goals come from the day and the team; they arrive evenly over 90 minutes.
                game.put("homeScore", String.valueOf(Math.floorMod((today + row[3]).hashCode(), 4) * played / 90));
                game.put("awayScore", String.valueOf(Math.floorMod((today + row[4]).hashCode(), 3) * played / 90));
            }
            games.add(game);
        }
        StandIns.json(exchange, 200, Json.obj("date", today.toString(), "games", games));
    }

    /** The provider's best-rated movies and series, with its posters. */
    private static void trending(HttpExchange exchange) throws IOException {
        List<String[]> titles = new ArrayList<>();
        for (String[] row : StandIns.rows("provider.tsv", "movie")) titles.add(new String[] {row[1], row[2], row[3], row[7], row[9], "movie"});
        for (String[] row : StandIns.rows("provider.tsv", "series")) titles.add(new String[] {row[1], row[2], row[3], row[5], row[7], "series"});
        titles.sort((left, right) -> Double.compare(Double.parseDouble(right[3]), Double.parseDouble(left[3])));
        List<Object> results = new ArrayList<>();
        for (String[] title : titles.subList(0, Math.min(8, titles.size()))) {
            boolean kids = false;
            for (String[] category : StandIns.rows("provider.tsv", "category")) {
                if (category[1].equals(title[5]) && category[2].equals(title[1])) kids = category[4].equals("1");
            }
            results.add(Json.obj("id", title[0], "type", title[5].equals("movie") ? "movie" : "tv", "title", title[2], "overview", title[4],
                    "rating", Double.valueOf(title[3]), "poster", StandIns.provider() + "/images/" + title[0] + ".png", "kids", kids));
        }
        StandIns.json(exchange, 200, Json.obj("results", results));
    }

    /**
     * Pairing (POST with a JSON access code), the phone's upload (POST ?code= with an image), the
     * TV's poll (GET ?code=&secret=) and the image (GET ?image=). A pairing lasts 30 minutes.
     */
    static void photos(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/profile-photo")) { StandIns.error(exchange, 404, "não encontrado"); return; }
        Map<String, String> query = StandIns.query(exchange);
        PHOTOS.values().removeIf(photo -> System.currentTimeMillis() - photo.created > 30 * 60_000L);
        Photo photo = PHOTOS.get(String.valueOf(query.get("code")));
        if (exchange.getRequestMethod().equals("POST") && !query.containsKey("code")) {
            Map<String, Object> body = StandIns.jsonBody(exchange);
            if (body == null || code(String.valueOf(body.get("code"))) == null) { StandIns.error(exchange, 404, "código inexistente ou desativado"); return; }
            String pairing;
            do pairing = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)); while (PHOTOS.putIfAbsent(pairing, photo = new Photo()) != null);
            StandIns.json(exchange, 200, Json.obj("code", pairing, "secret", photo.secret, "expiresIn", 1800));
        } else if (exchange.getRequestMethod().equals("POST")) {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (photo == null) { StandIns.error(exchange, 404, "pareamento inexistente ou vencido"); return; }
            if (!type.matches("image/(jpeg|png)")) { StandIns.error(exchange, 415, "envie uma imagem JPEG ou PNG"); return; }
            byte[] image = StandIns.body(exchange, 512 * 1024);
            photo.type = type;
            photo.image = image;
            photo.token = hex(16);
            StandIns.json(exchange, 200, Json.obj("ready", true));
        } else if (query.containsKey("image")) {
            for (Photo stored : PHOTOS.values()) {
                if (query.get("image").equals(stored.token)) { StandIns.reply(exchange, 200, stored.type, stored.image); return; }
            }
            StandIns.error(exchange, 404, "imagem inexistente");
        } else if (photo == null || !photo.secret.equals(query.get("secret"))) {
            StandIns.error(exchange, 404, "pareamento inexistente ou vencido");
        } else {
            Map<String, Object> status = Json.obj("ready", photo.image != null);
            if (photo.image != null) status.put("url", "https://photos.example/api/profile-photo?image=" + photo.token);
            StandIns.json(exchange, 200, status);
        }
    }
}
