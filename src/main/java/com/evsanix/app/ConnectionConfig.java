/*
 * Builds and checks playlist URLs from user input, throwing IllegalArgumentException with a
 * user-facing message on bad input. playlist only trims and validates a full URL. xtream assembles
 * a get.php URL from a server, credentials and output format. Both go through validate, which
 * accepts only HTTP/HTTPS URLs with a host and a sensible port.
 */
package com.evsanix.app;

import java.net.URI;

public final class ConnectionConfig {
    private ConnectionConfig() {}

    /**
     * Returns the trimmed URL unchanged when it passes validate.
     */
    public static String playlist(String value) {
        String url = value.trim();
        validate(url);
        return url;
    }

    public static String xtream(String server, String username, String password) {
        return xtream(server, username, password, "ts");
    }

    public static String xtream(
            String server,
            String username,
            String password,
            String format
    ) {
        // The match is case-sensitive, so "HLS" is rejected.
        if (!format.equals("ts") && !format.equals("mpegts")
                && !format.equals("hls")) {
            throw new IllegalArgumentException("Escolha MPEG-TS ou HLS.");
        }
        String base = server.trim();
        if (!base.contains("://")) base = "https://" + base;
        URI uri = validate(base);
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException(
                    "Informe só o servidor/DNS e a porta, sem parâmetros de login."
            );
        }
        String user = username.trim();
        // Only the username is trimmed; spaces in the password are kept and encoded.
        if (user.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Preencha usuário e senha.");
        }
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.endsWith("/get.php")) base = base.substring(0, base.length() - 8);
        else if (base.endsWith("/player_api.php")) base = base.substring(0, base.length() - 15);
        return base
                + "/get.php?username=" + encode(user)
                + "&password=" + encode(password)
                + "&type=m3u_plus&output=" + format;
    }

    private static String encode(String value) {
        try {
            // URLEncoder emits "+" for spaces, while a literal "+" becomes "%2B" first. This
            // replace therefore changes only spaces, turning them into %20.
            return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * getPort returns -1 when no port is given, so that case passes the range checks. A
     * URISyntaxException and every rejected case are rethrown as the same
     * IllegalArgumentException.
     */
    private static URI validate(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() > 65535
                    || uri.getPort() == 0
                    || uri.getRawFragment() != null) {
                throw new Exception();
            }
            return uri;
        } catch (Exception error) {
            throw new IllegalArgumentException(
                    "Informe um endereço HTTP ou HTTPS válido, incluindo a porta se necessária."
            );
        }
    }
}
