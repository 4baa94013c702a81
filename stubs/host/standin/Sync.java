/*
 * Stand-in server for tests and the start command: the licence and device sync server
 * (https://sync.example/api/devices/sync). It always refuses: every answer carries a blocked
 * lease. It assigns device ids, reports the bans of its table and hands a managed configuration
 * from its table while that configuration's revision is newer than the acknowledged one; all
 * from stubs/data/standin/sync.tsv and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Sync {
    private static final String DATA = "sync.tsv";
    /** Device token to the id assigned to it, and to when it was first seen. */
    private static final Map<String, String> IDS = new HashMap<>();
    private static final Map<String, Long> SEEN = new HashMap<>();

    private Sync() {}

    static synchronized void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/api/devices/sync")) { StandIns.error(exchange, 404, "não encontrado"); return; }
        if (!exchange.getRequestMethod().equals("POST")) { StandIns.error(exchange, 405, "método não permitido"); return; }
        Map<String, Object> body = StandIns.jsonBody(exchange);
        String token = body == null ? "" : String.valueOf(body.get("deviceToken"));
        if (!token.matches("[a-f0-9]{32}") || !(body.get("acknowledgedRevision") instanceof Double)) { StandIns.error(exchange, 400, "pedido inválido"); return; }
        String[] device = StandIns.row(DATA, "device", token);
        String id = IDS.get(token);
        if (id == null) IDS.put(token, id = assign(device, String.valueOf(body.get("deviceId")), token));
        long now = System.currentTimeMillis(), seen = SEEN.computeIfAbsent(token, unused -> now);
        String state = device == null ? "trial" : device[3];
        boolean banned = device != null && device[4].equals("yes");
        Map<String, Object> licence = Json.obj("state", state, "blocked", true, "serverNow", now, "leaseUntil", now + 10 * 60_000L,
                "activatedAt", state.equals("expired") ? seen - 30 * 86_400_000L : 0, "expiresAt", seen);
        if (state.equals("trial")) licence.put("trialEndsAt", seen);
        Map<String, Object> reply = Json.obj("deviceId", id, "banned", banned, "license", licence);
        String[] managed = device == null || banned ? null : StandIns.row(DATA, "managed", device[5]);
        if (managed != null && Integer.parseInt(managed[2]) > ((Double) body.get("acknowledgedRevision")).intValue()) {
            reply.put("config", Json.obj("code", managed[3], "dns", managed[4], "user", managed[5], "password", managed[6]));
            reply.put("revision", Integer.parseInt(managed[2]));
        }
        StandIns.json(exchange, 200, reply);
    }

    /** The table's id; else the one the device sent while no other device holds it; else one made from the token. */
    private static String assign(String[] device, String sent, String token) throws IOException {
        if (device != null) return device[2];
        String candidate = sent.matches("[A-Z0-9]{8}") ? sent : token;
        while (!candidate.matches("[A-Z0-9]{8}") || IDS.containsValue(candidate) || taken(candidate)) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(candidate.getBytes(StandardCharsets.UTF_8));
                candidate = String.format(Locale.ROOT, "%02X%02X%02X%02X", hash[0], hash[1], hash[2], hash[3]);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        return candidate;
    }

    private static boolean taken(String id) throws IOException {
        for (String[] row : StandIns.rows(DATA, "device")) if (row[2].equals(id)) return true;
        return false;
    }
}
