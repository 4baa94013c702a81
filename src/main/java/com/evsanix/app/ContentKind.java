/*
 * Classifies a playlist entry as movie, series or live by checking live hints in the group first,
 * then URL path segments, then series words or episode tags, then movie words or video file
 * extensions, and otherwise live. The result is stored on the entry, so later calls skip the URL
 * parsing and regex work.
 */
package com.evsanix.app;

import java.net.URI;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Identifica o tipo do conteúdo pelo caminho da URL, pelo grupo e pelo nome. */
public final class ContentKind {
    private ContentKind() {}

    public static final int ALL = 0;
    public static final int MOVIE = 1;
    public static final int SERIES = 2;
    public static final int LIVE = 3;

    /**
     * Matches episode tags such as S01E02, T2 E10 or 1x05, case-insensitively.
     */
    private static final Pattern EPISODE = Pattern.compile(
            "(?i)(?:\\bS\\d{1,3}\\s*E\\d{1,4}\\b|\\bT\\d{1,3}\\s*E\\d{1,4}\\b|\\b\\d{1,3}x\\d{1,4}\\b)");

    /** Calculado uma única vez para cada item. */
    public static int of(PlaylistParser.Entry entry) {
        // ALL is zero, which detect never returns, so a nonzero cached value means the entry was
        // already classified.
        if (entry.cachedKind != ALL) return entry.cachedKind;
        return entry.cachedKind = detect(entry);
    }

    private static int detect(PlaylistParser.Entry entry) {
        String raw = "";
        // A malformed URL leaves the path empty, so only the group and name rules can apply.
        try {
            String path = URI.create(entry.url).getPath();
            raw = path == null ? "" : path.toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {}
        // NFD splits accented letters into a base letter plus a mark, and removing the marks turns
        // "séries" into "series" before the substring tests.
        String group = Normalizer.normalize(entry.group, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);

        // Live signals in the group take precedence over every path rule, so a /movie/ URL in a
        // "24h" group is still live.
        if (raw.contains("/live/") || group.matches(".*(?:\\b24\\s*(?:h|horas)\\b|\\bcanais?\\b|\\bao vivo\\b|\\blive\\b).*")) {
            return LIVE;
        }
        if (raw.contains("/series/")) return SERIES;
        if (raw.contains("/movie/")) return MOVIE;
        if (raw.contains("/live/")) return LIVE;
        if (group.contains("serie") || group.contains("novela") || group.contains("temporada")
                || EPISODE.matcher(entry.name).find()) {
            return SERIES;
        }
        if (group.contains("filme") || group.contains("movie") || group.contains("cinema")
                || group.contains("vod") || raw.endsWith(".mp4") || raw.endsWith(".mkv")
                || raw.endsWith(".avi")) {
            return MOVIE;
        }
        return LIVE;
    }

    public static String label(int kind) {
        if (kind == MOVIE) return "FILME";
        if (kind == SERIES) return "SÉRIE";
        return "AO VIVO";
    }

    public static String title(int kind) {
        if (kind == MOVIE) return "Filmes";
        if (kind == SERIES) return "Séries";
        if (kind == LIVE) return "Canais";
        return "Tudo";
    }
}
