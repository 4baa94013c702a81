package com.evsanix.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts SxxEyy or 1x02 identifiers from ordinary provider names. */
public final class SeriesEpisode {
    private static final Pattern CODE = Pattern.compile("(?i)(?<![a-z0-9])(?:S(\\d{1,3})[ ._-]*E(\\d{1,5})|(\\d{1,3})x(\\d{1,5}))(?!\\d)");
    private static final Pattern TRAILING = Pattern.compile("[\\s_-]+$");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    public final String title; public final int season; public final int episode; public final boolean identified;
    private SeriesEpisode(String title, int season, int episode, boolean identified) { this.title = title; this.season = season; this.episode = episode; this.identified = identified; }
    public static SeriesEpisode of(String name) {
        Matcher matcher = CODE.matcher(name); if (!matcher.find()) return new SeriesEpisode(name, 0, 0, false);
        String prefix = TRAILING.matcher(name.substring(0, matcher.start())).replaceAll("").trim(); if (prefix.isEmpty()) return new SeriesEpisode(name, 0, 0, false);
        boolean classic = matcher.group(1) != null;
        int season = Integer.parseInt(classic ? matcher.group(1) : matcher.group(3));
        int episode = Integer.parseInt(matcher.group(classic ? 2 : 4));
        return new SeriesEpisode(prefix, season, episode, true);
    }
    public static String titleKey(PlaylistParser.Entry entry) { return titleKey(of(entry.name)); }
    static String titleKey(SeriesEpisode episode) { return SPACES.matcher(java.text.Normalizer.normalize(episode.title, java.text.Normalizer.Form.NFKC).trim()).replaceAll(" ").toLowerCase(java.util.Locale.ROOT); }
    static String key(PlaylistParser.Entry entry, SeriesEpisode episode) { return entry.group.toLowerCase(java.util.Locale.ROOT) + "\u0000" + (episode.identified ? episode.title : entry.name).toLowerCase(java.util.Locale.ROOT); }
    public static String key(PlaylistParser.Entry entry) { SeriesEpisode episode = of(entry.name); return entry.group.toLowerCase(java.util.Locale.ROOT) + "\u0000" + (episode.identified ? episode.title : entry.name).toLowerCase(java.util.Locale.ROOT); }
}
