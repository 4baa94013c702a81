package com.evsanix.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Picks titles related to one the profile watched, and the episode that follows another. */
final class Recommendations {
    private Recommendations() {}

    /**
     * The key CatalogStore collapses titles by: every episode of a series shares "series:" plus
     * its title key, the renditions of a channel share "live:" plus the channel key, and anything
     * else stands for itself by URL.
     */
    static String identity(PlaylistParser.Entry entry) {
        int kind = ContentKind.of(entry);
        return kind == ContentKind.SERIES ? "series:" + SeriesEpisode.titleKey(entry)
                : kind == ContentKind.LIVE ? "live:" + ChannelQuality.key(entry) : entry.url;
    }

    /**
     * Candidates related to the seed, best first, one per identity and at most limit of them.
     * Each shared genre word (genres maps identities to the provider's genre text) counts 2 and the
     * seed's group counts 1; an unrelated candidate is never picked. Same-kind candidates go
     * first among equals, then the candidate order is kept. The seed, excluded identities and live
     * channels are left out, and adult titles follow an adult seed only.
     */
    static List<PlaylistParser.Entry> select(PlaylistParser.Entry seed, List<PlaylistParser.Entry> candidates,
            Set<String> excluded, Map<String, String> genres, int limit) {
        String seedIdentity = identity(seed);
        Set<String> seedGenres = words(genres.get(seedIdentity));
        boolean adult = ParentalControl.adult(seed);
        Set<String> seen = new HashSet<>();
        Map<PlaylistParser.Entry, Integer> scores = new HashMap<>();
        List<PlaylistParser.Entry> picks = new ArrayList<>();
        for (PlaylistParser.Entry candidate : candidates) {
            String identity = identity(candidate);
            if (ContentKind.of(candidate) == ContentKind.LIVE || identity.equals(seedIdentity)
                    || excluded.contains(identity) || !adult && ParentalControl.adult(candidate)
                    || !seen.add(identity)) continue;
            Set<String> shared = words(genres.get(identity));
            shared.retainAll(seedGenres);
            int relevance = 2 * shared.size() + (candidate.group.equals(seed.group) ? 1 : 0);
            if (relevance == 0) continue;
            picks.add(candidate);
            scores.put(candidate, 2 * relevance + (ContentKind.of(candidate) == ContentKind.of(seed) ? 1 : 0));
        }
        // List.sort is stable, so equal scores keep the candidates' order.
        picks.sort((left, right) -> Integer.compare(scores.get(right), scores.get(left)));
        return new ArrayList<>(picks.subList(0, Math.min(Math.max(0, limit), picks.size())));
    }

    /** Folded genre words of three or more letters; "Ação, Drama" gives acao and drama. */
    private static Set<String> words(String genre) {
        Set<String> result = new HashSet<>();
        for (String word : SearchText.key(genre).split("[^a-z0-9]+")) if (word.length() >= 3) result.add(word);
        return result;
    }

    /**
     * The first episode numbered after current in a list sorted by season and episode, so a second
     * rendition of current is skipped. An unnumbered current is found by URL instead. Null when
     * nothing follows.
     */
    static PlaylistParser.Entry nextEpisode(PlaylistParser.Entry current, List<PlaylistParser.Entry> sortedEpisodes) {
        SeriesEpisode now = SeriesEpisode.of(current.name);
        boolean passed = false;
        for (PlaylistParser.Entry episode : sortedEpisodes) {
            if (now.identified) {
                SeriesEpisode candidate = SeriesEpisode.of(episode.name);
                if (candidate.season > now.season || candidate.season == now.season && candidate.episode > now.episode)
                    return episode;
            } else if (passed) {
                return episode;
            } else {
                passed = episode.url.equals(current.url);
            }
        }
        return null;
    }
}
