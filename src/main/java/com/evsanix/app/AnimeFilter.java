package com.evsanix.app;

import java.util.regex.Pattern;

final class AnimeFilter {
    /**
     * Words count only as whole tokens, so "animes" matches but "animation" does not.
     */
    private static final Pattern ANIME = Pattern.compile("(?:^|[^a-z0-9])(animes?|crunchyroll|funimation|toonami|otaku)(?:$|[^a-z0-9])");

    static boolean metadata(String value) { return ANIME.matcher(SearchText.key(value)).find(); }

    /**
     * The group is always tested. The name is tested only when ContentKind.of returns LIVE.
     */
    static boolean matches(PlaylistParser.Entry item) {
        return ANIME.matcher(SearchText.key(item.group)).find()
                || ContentKind.of(item) == ContentKind.LIVE && ANIME.matcher(SearchText.key(item.name)).find();
    }
}
