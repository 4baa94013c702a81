/*
 * Fetches up to two short notices for a code, checks them, and records in SharedPreferences which
 * notice revisions were dismissed under each code. fetchAt builds the request and reads the whole
 * body, then parse either returns checked Notice objects or throws IOException. encode writes the
 * same JSON shape back out. The static fetcher wraps fetchAt with the default server.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeClient {
    public static final class Notice {
        public final String id;
        public final String revision;
        public final String title;
        public final String message;

        Notice(String id, String revision, String title, String message) {
            this.id = id;
            this.revision = revision;
            this.title = title;
            this.message = message;
        }

        /**
         * Code "abc", id "n1" and revision "2" give the key "notice-read:abc:n1:2", so a new
         * revision makes a new key and the notice counts as unread again.
         */
        String key(String code) {
            return "notice-read:" + code + ":" + id + ":" + revision;
        }

        boolean dismissed(SharedPreferences p, String code) {
            return p.getBoolean(key(code), false);
        }

        void dismiss(SharedPreferences p, String code) {
            p.edit().putBoolean(key(code), true).apply();
        }
    }

    interface Fetcher {
        List<Notice> fetch(String code) throws IOException;
    }

    /**
     * The field is not final, so assigning another Fetcher changes the source of every later
     * fetch.
     */
    static Fetcher fetcher = code -> fetchAt("https://notices.example", code);

    static String encode(List<Notice> notices) {
        try {
            JSONArray array = new JSONArray();
            for (Notice notice : notices)
                array.put(new JSONObject()
                        .put("id", notice.id)
                        .put("revision", notice.revision)
                        .put("title", notice.title)
                        .put("message", notice.message));
            // The output is {"notices":[...]} with four string fields per notice, the same shape
            // parse reads.
            return new JSONObject().put("notices", array).toString();
        } catch (JSONException error) {
            return "{\"notices\":[]}";
        }
    }

    static List<Notice> parse(String text) throws IOException {
        try {
            JSONArray array = new JSONObject(text).getJSONArray("notices");
            // More than two notices rejects the whole response, not just the extras.
            if (array.length() > 2)
                throw new IOException("Avisos inválidos.");
            List<Notice> notices = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.getJSONObject(i);
                String id = value.getString("id");
                String revision = value.getString("revision");
                String title = value.getString("title");
                String message = value.getString("message");
                // Lengths are in chars: id at most 32 (empty is allowed), revision 1 to 64, title
                // 1 to 120, message 1 to 2000. One bad notice fails the whole list.
                if (id.length() > 32 || revision.isEmpty() || revision.length() > 64
                        || title.isEmpty() || title.length() > 120
                        || message.isEmpty() || message.length() > 2000)
                    throw new IOException("Avisos inválidos.");
                notices.add(new Notice(id, revision, title, message));
            }
            return notices;
        } catch (JSONException error) {
            // Malformed JSON, missing fields and wrong types all end as the same IOException, with
            // the JSON error kept as the cause.
            throw new IOException("Avisos inválidos.", error);
        }
    }

    static List<Notice> fetchAt(String base, String code) throws IOException {
        // An empty code sends no query string at all.
        String query = code.isEmpty() ? "" : "?code=" + CodeResolver.normalize(code);
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(20_000L)) {
            return NetworkClient.readNative(base + "/api/notices" + query,
                    32_768L, control, (input, type, charset) -> {
                        ByteArrayOutputStream raw = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int read;
                        while ((read = input.read(buffer)) != -1) raw.write(buffer, 0, read);
                        // The body is fully buffered and decoded as UTF-8, whatever type and
                        // charset are passed in.
                        return parse(raw.toString(StandardCharsets.UTF_8.name()));
                    });
        }
    }
}
