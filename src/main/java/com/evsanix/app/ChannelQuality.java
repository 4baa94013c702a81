package com.evsanix.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provider titles often advertise the same channel in several renditions. These helpers remove
 * those markers before comparing names and keep the technical marker as a small variant badge.
 */
public final class ChannelQuality {
    /**
     * Optional copy number from 1 to 99, optionally after a space, underscore or hyphen, as in
     * "HD2" or "FHD-1".
     */
    private static final String COPY = "(?:[ _-]?[1-9][0-9]?)?";
    /**
     * Lookarounds forbid a letter or digit on either side, so "HDMI" and the "HD" inside "UHD" do
     * not match as HD.
     */
    private static final Pattern QUALITY = Pattern.compile(
            "(?i)(?<![\\p{L}\\p{N}])(?:FULL[ _-]*HD|FHD|1080P|HD|720P|SD|480P|4K|UHD)" +
                    COPY + "(?![\\p{L}\\p{N}])"
    );
    private static final Pattern CODEC = Pattern.compile(
            "(?i)(?<![\\p{L}\\p{N}])(?:H[ ._-]?26[45]|HEVC|AVC)" +
                    COPY + "(?![\\p{L}\\p{N}])"
    );
    private ChannelQuality() {}

    private static String normalized(String text) {
        // NFKC folds compatibility forms such as full-width letters to plain ones before matching.
        return Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    /** Browser label: explicit quality wins over a codec; a title without either shows Original. */
    public static String label(String text) {
        String normalized = normalized(text);
        Matcher matcher = QUALITY.matcher(normalized);
        int rank = -1;
        String result = "Original";
        while (matcher.find()) {
            String token = matcher.group().toUpperCase(Locale.ROOT).replaceAll("[ _-]", "");
            String candidate;
            if (token.startsWith("FULLHD") || token.startsWith("FHD") || token.startsWith("1080P"))
                candidate = "FHD";
            else if (token.startsWith("HD") || token.startsWith("720P")) candidate = "HD";
            else if (token.startsWith("SD") || token.startsWith("480P")) candidate = "SD";
            else candidate = "4K";
            // The highest rendition wins: "Canal HD FHD" is labelled FHD.
            int value = candidate.equals("4K") ? 3 : candidate.equals("FHD") ? 2 :
                    candidate.equals("HD") ? 1 : 0;
            if (value > rank) { rank = value; result = candidate; }
        }
        if (rank >= 0) return result;
        Matcher codec = CODEC.matcher(normalized);
        // Only the first codec counts: 265 or HEVC gives H265, anything else H264.
        if (codec.find())
            return codec.group().toUpperCase(Locale.ROOT).matches(".*(?:265|HEVC).*") ? "H265" : "H264";
        return result;
    }

    /** Removes every quality/codec marker from the name; falls back to the trimmed input if nothing remains. */
    public static String name(String text) {
        String withoutQuality = QUALITY.matcher(normalized(text)).replaceAll("");
        String withoutCodec = CODEC.matcher(withoutQuality).replaceAll("");
        String tidy = withoutCodec.replaceAll("\\[\\s*\\]|\\(\\s*\\)", "")
                .replaceAll("[\\s_|-]+", " ")
                .trim();
        // A title made only of markers, such as "HD", keeps its trimmed original text.
        return tidy.isEmpty() ? text.trim() : tidy;
    }

    /** Group + cleaned case-insensitive title, used to merge channel variants. */
    public static String key(PlaylistParser.Entry entry) {
        // "ESPN HD" and "ESPN FHD2" in one group give the same key. The NUL separator keeps group
        // and name apart.
        return name(entry.group).toLowerCase(Locale.ROOT) + '\0' + name(entry.name).toLowerCase(Locale.ROOT);
    }
}
