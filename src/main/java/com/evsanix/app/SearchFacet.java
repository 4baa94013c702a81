package com.evsanix.app;

import java.util.regex.Pattern;

/** The search screen's quick facets and how entries are matched to them. */
final class SearchFacet {
    private static final Pattern ACTION = Pattern.compile("\\b(acao|action|aventura|adventure)\\b");
    /**
     * Reads group keys and, for live channels, name keys, so "ESPN 2 HD" counts as sports.
     */
    private static final Pattern SPORTS = Pattern.compile("\\b(esportes?|sports?|sportv|espn|"
            + "premiere|bandsports|tnt sports|dazn|cazetv|futebol|football|soccer|ufc|nba|combate)\\b");
    private static final Pattern NEW = Pattern.compile(
            "\\b(lancamentos?|novidades?|estreias?|recentes?|new releases?|new)\\b");

    static final String[] KEYS = {"search-action", "search-sports", "search-new"};

    private SearchFacet() {}

    /** value is already folded by SearchText.key. Unknown keys never match. */
    static boolean category(String key, String value) {
        switch (key) {
            case "search-action":
                return ACTION.matcher(value).find();
            case "search-sports":
                return SPORTS.matcher(value).find();
            case "search-new":
                return NEW.matcher(value).find();
            default:
                return false;
        }
    }

    /** The group decides for every kind; sports also accepts a live channel by its name. */
    static boolean matches(String key, PlaylistParser.Entry entry) {
        return category(key, SearchText.key(entry.group))
                || key.equals("search-sports") && ContentKind.of(entry) == ContentKind.LIVE
                && category(key, SearchText.key(entry.name));
    }
}
