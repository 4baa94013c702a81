/*
 * Picks a featured title and a shuffled rotation from a playlist, keeping only non-live, non-adult
 * entries and one entry per identity. The TreeMap sorts by identity, so the same entries, date and
 * seed always give the same result. The date must be ISO yyyy-MM-dd, or parsing throws.
 */
package com.evsanix.app;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/** Seleção estável a partir da data e da semente informadas; ignora canais ao vivo e conteúdo adulto. */
final class DailyFeature {
    static PlaylistParser.Entry select(List<PlaylistParser.Entry> entries, String date, String seed) {
        Map<String, PlaylistParser.Entry> titles = new TreeMap<>();
        for (PlaylistParser.Entry entry : entries) {
            if (ContentKind.of(entry) != ContentKind.LIVE && !ParentalControl.adult(entry)) {
                // Um item por identidade.
                titles.putIfAbsent(Recommendations.identity(entry), entry);
            }
        }
        if (titles.isEmpty()) return null;
        ArrayList<PlaylistParser.Entry> ordered = new ArrayList<>(titles.values());

        // floorMod keeps the index non-negative even when the seed hash is negative. For example,
        // epoch day 19000 plus hash 5 over 7 titles gives 19005 mod 7, which is index 0.
        int index = Math.floorMod(LocalDate.parse(date).toEpochDay() + seed.hashCode(), ordered.size());
        return ordered.get(index);
    }

    static List<PlaylistParser.Entry> rotation(List<PlaylistParser.Entry> entries, String date, String seed, int limit) {
        Map<String, PlaylistParser.Entry> titles = new TreeMap<>();
        for (PlaylistParser.Entry entry : entries) {
            if (ContentKind.of(entry) != ContentKind.LIVE && !ParentalControl.adult(entry)) {
                titles.putIfAbsent(Recommendations.identity(entry), entry);
            }
        }
        ArrayList<PlaylistParser.Entry> ordered = new ArrayList<>(titles.values());

        // Embaralhamento determinístico pela data e pela semente.
        Collections.shuffle(ordered, new Random(LocalDate.parse(date).toEpochDay() + seed.hashCode()));
        // A negative limit yields an empty list, and a limit past the size yields all titles.
        // Copying detaches the result from the shuffled list.
        return new ArrayList<>(ordered.subList(0, Math.min(Math.max(0, limit), ordered.size())));
    }
}
