/*
 * Turns a pasted Xtream-style link into a portal base URL, user name and password. The link must
 * be http or https, have a host and no user info or fragment, and its path must end in get.php or
 * player_api.php. Any failure along the way, including runtime exceptions, comes out as one
 * IllegalArgumentException with a fixed message.
 */
package com.evsanix.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class AccessLink {
    public final String portal;
    public final String user;
    public final String password;

    private AccessLink(String portal, String user, String password) {
        this.portal = portal;
        this.user = user;
        this.password = password;
    }

    /**
     * Precondition: link must be non-null; a null link reaches the catch below and surfaces as the
     * same IllegalArgumentException.
     */
    public static AccessLink parse(String link) {
        try {
            URI uri = new URI(link.trim());
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            String path = uri.getRawPath();
            if (!path.endsWith("/get.php") && !path.endsWith("/player_api.php")) {
                throw new IllegalArgumentException();
            }
            Map<String, String> values = new HashMap<>();
            // A link with no query makes getRawQuery return null, which throws here and ends up as
            // the generic error.
            for (String part : uri.getRawQuery().split("&")) {
                String[] pieces = part.split("=", 2);
                String key = URLDecoder.decode(pieces[0], "UTF-8");
                String value = pieces.length == 2 ? URLDecoder.decode(pieces[1], "UTF-8") : "";
                // A key that appears twice, for example two password parameters, rejects the link
                // rather than picking one value.
                if (values.containsKey(key)) throw new IllegalArgumentException();
                values.put(key, value);
            }
            String user = values.get("username");
            String password = values.get("password");
            // The user name must contain a non-blank character, but the password only has to be
            // non-empty, so a password of spaces passes.
            if (user == null || user.trim().isEmpty() || password == null || password.isEmpty()) throw new IllegalArgumentException();
            String portal = uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, path.lastIndexOf('/'));
            // The return value is ignored; any exception from this call turns into the same error
            // through the catch.
            ConnectionConfig.xtream(portal, user, password);
            return new AccessLink(portal, user, password);
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Cole um link Xtream com portal, usuário e senha válidos.");
        }
    }
}
