/*
 * Turns a user-entered code into a playlist URL, plus optional logo and app-config JSON, by asking
 * the panel's resolve endpoint. normalize checks the code first. resolveDetailsAt fetches and
 * parses the response through NetworkClient.readNative, checks it, and turns 404, 403 and
 * unknown-host errors into user-facing Failures. The Context overload puts a SharedPreferences
 * cache in front of that fetch. The cache holds a single code at a time: it returns an entry
 * younger than 15 minutes, otherwise fetches and overwrites it. If the fetch hits a transient
 * error, it falls back to the stale entry.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

public final class CodeResolver {
    public static final String PANEL =
            "https://panel.example";
    /**
     * Preferences file used by load, save and the freshness check; all CACHE_* keys describe one
     * cached code at a time.
     */
    private static final String PREFS = "evsanix";
    private static final String CACHE_CODE = "resolved_code";
    private static final String CACHE_DNS = "resolved_dns";
    private static final String CACHE_LOGO = "resolved_logo";
    private static final String CACHE_CONFIG = "resolved_config";
    private static final String CACHE_AT = "resolved_at";
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long CACHE_TTL = 15 * 60 * 1000L;

    /**
     * Immutable resolve result; logo and appConfig are null when the payload or cache has no such
     * object.
     */
    public static final class Resolved {
        public final String code;
        public final String dns;
        public final org.json.JSONObject logo;
        public final org.json.JSONObject appConfig;

        /**
         * Leaves appConfig null.
         */
        Resolved(String code, String dns, org.json.JSONObject logo) {
            this(code, dns, logo, null);
        }

        Resolved(
                String code,
                String dns,
                org.json.JSONObject logo,
                org.json.JSONObject appConfig
        ) {
            this.code = code;
            this.dns = dns;
            this.logo = logo;
            this.appConfig = appConfig;
        }
    }

    private CodeResolver() {}

    /**
     * Trims, then upper-cases with Locale.ROOT so the result does not depend on the device
     * language. For example, " abc-1 " becomes "ABC-1", while "ab" (too short) or "a b c" (space)
     * throws. A null value fails at trim.
     */
    public static String normalize(String value) {
        String code = value.trim().toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z0-9_-]{3,32}")) {
            throw new IllegalArgumentException(
                    "Informe um código de 3 a 32 letras, números, hífen ou sublinhado."
            );
        }
        return code;
    }

    public static String resolve(String code, NetworkClient.RequestControl control)
            throws IOException {
        // Returns only the playlist URL, dropping logo and appConfig.
        return resolveAt(PANEL, code, control);
    }

    static String resolveAt(
            String panel,
            String code,
            NetworkClient.RequestControl control
    ) throws IOException {
        // Takes the panel base as a parameter, so a caller in this package can query a base other
        // than PANEL.
        return resolveDetailsAt(panel, code, control).dns;
    }

    public static Resolved resolveDetails(String code, NetworkClient.RequestControl control)
            throws IOException {
        return resolveDetailsAt(PANEL, code, control);
    }

    public static Resolved resolveDetails(
            Context context,
            String code,
            NetworkClient.RequestControl control
    ) throws IOException {
        // Normalizing before load makes the cache key match what save stored, since save writes
        // the normalized code from resolveDetailsAt.
        String normalized = normalize(code);
        Resolved cached = load(context, normalized);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the entry counts as stale. The check is inclusive: an
        // entry saved at T is still fresh at T+900000 ms and stale at T+900001.
        boolean fresh = cached != null
                && System.currentTimeMillis() - preferences.getLong(CACHE_AT, 0) <= CACHE_TTL;
        if (fresh) return cached;

        try {
            Resolved resolved = resolveDetailsAt(PANEL, normalized, control);
            // Only a successful fetch reaches save, so a failed one never replaces the cached
            // entry.
            save(context, resolved);
            return resolved;
        } catch (IOException error) {
            // Stale cache is used unless the request was cancelled or the panel rejected the code.
            boolean definitiveCodeError = error instanceof NetworkClient.Failure
                    && (((NetworkClient.Failure) error).code == 404
                    || ((NetworkClient.Failure) error).code == 403);
            // A stale entry is returned only when one exists, the request was not cancelled, and
            // the failure was not a 404 or 403. Cases like a timeout or a 500 therefore fall back
            // to the cache.
            if (cached != null && !control.isCancelled() && !definitiveCodeError) {
                return cached;
            }
            throw error;
        }
    }

    /**
     * Returns null, treated as a cache miss, when the stored code differs or the DNS is empty. It
     * also returns null on any exception, such as malformed stored JSON or a DNS that no longer
     * passes ConnectionConfig.playlist.
     */
    private static Resolved load(Context context, String code) {
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!code.equals(preferences.getString(CACHE_CODE, ""))) return null;
            String dns = preferences.getString(CACHE_DNS, "");
            if (dns.isEmpty()) return null;
            String rawLogo = preferences.getString(CACHE_LOGO, "");
            org.json.JSONObject logo = rawLogo.isEmpty()
                    ? null : new org.json.JSONObject(rawLogo);
            String rawConfig = preferences.getString(CACHE_CONFIG, "");
            org.json.JSONObject appConfig = rawConfig.isEmpty()
                    ? null : new org.json.JSONObject(rawConfig);
            return new Resolved(code, ConnectionConfig.playlist(dns), logo, appConfig);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes code, DNS and timestamp together. It removes the logo and config keys when they are
     * null, so a previous code's values cannot be loaded with the new one. apply commits
     * asynchronously.
     */
    private static void save(Context context, Resolved resolved) {
        android.content.SharedPreferences.Editor edit = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(CACHE_CODE, resolved.code)
                .putString(CACHE_DNS, resolved.dns)
                .putLong(CACHE_AT, System.currentTimeMillis());
        if (resolved.logo == null) edit.remove(CACHE_LOGO);
        else edit.putString(CACHE_LOGO, resolved.logo.toString());
        if (resolved.appConfig == null) edit.remove(CACHE_CONFIG);
        else edit.putString(CACHE_CONFIG, resolved.appConfig.toString());
        edit.apply();
    }

    static Resolved resolveDetailsAt(
            String panel,
            String code,
            NetworkClient.RequestControl control
    ) throws IOException {
        // The regex in normalize allows only A-Z, 0-9, hyphen and underscore, so the code can go
        // into the query string without encoding.
        String normalized = normalize(code);
        try {
            // Passes 16 * 1024 = 16384 and a lambda that receives the response stream and builds
            // the Resolved value.
            return NetworkClient.readNative(
                    panel + "/api/resolve?code=" + normalized,
                    16 * 1024,
                    control,
                    (input, contentType, length) -> {
                        // Buffers the whole body before parsing, because JSONObject needs the
                        // complete text.
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int read;
                        while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
                        try {
                            org.json.JSONObject payload =
                                    new org.json.JSONObject(out.toString("UTF-8"));
                            // optString yields an empty string when "code" is absent, so a missing
                            // code also fails this check.
                            if (!normalized.equals(payload.optString("code"))) {
                                throw new IOException(
                                        "O painel retornou um código diferente. Tente novamente."
                                );
                            }
                            // getString throws JSONException when "dns" is absent, and playlist
                            // throws IllegalArgumentException for a bad URL. The catch below turns
                            // both into the invalid-response IOException.
                            String dns = ConnectionConfig.playlist(payload.getString("dns"));
                            URI uri = URI.create(dns);
                            // The DNS must be a bare base with no query string.
                            if (uri.getRawQuery() != null || uri.getRawUserInfo() != null) {
                                throw new IOException("DNS inválido no painel.");
                            }
                            return new Resolved(
                                    normalized,
                                    dns,
                                    payload.optJSONObject("logo"),
                                    payload.optJSONObject("appConfig")
                            );
                        } catch (org.json.JSONException | IllegalArgumentException error) {
                            // URI.create also throws IllegalArgumentException, so an unparseable
                            // DNS lands here too.
                            throw new IOException("O painel retornou uma resposta inválida.");
                        }
                    }
            );
        } catch (java.net.UnknownHostException error) {
            throw new NetworkClient.Failure(
                    "Não foi possível localizar o painel Evsanix na rede deste aparelho. "
                            + "Confira a conexão e o DNS da TV."
            );
        } catch (NetworkClient.Failure error) {
            // The message is replaced but the status is kept, which lets resolveDetails(Context)
            // recognise 404 and 403 as definitive and skip the stale cache.
            if (error.code == 404) {
                throw new NetworkClient.Failure(
                        "Código inexistente ou desativado. Confira com seu fornecedor.",
                        404
                );
            }
            if (error.code == 403) {
                throw new NetworkClient.Failure(
                        "A consulta ao painel foi recusada. Tente novamente mais tarde.",
                        403
                );
            }
            // Other failures pass through unchanged.
            throw error;
        }
    }
}
