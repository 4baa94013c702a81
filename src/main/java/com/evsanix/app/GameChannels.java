/*
 * Turns broadcaster names into comparison keys, matches guide channel names against stream names,
 * and picks a requested game from today's schedule. key strips accents, punctuation, country
 * prefixes and suffixes and folds spelling variants; broadcasters splits a listing into unique
 * keys; matchesKeys applies exact, numbered-feed and prefix rules. Dates use the São Paulo time
 * zone.
 */
package com.evsanix.app;

import java.util.TimeZone;

import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameChannels {

    /**
     * Matches numbered feeds of one broadcaster key, with or without "canal" before the number.
     */
    private static final Pattern CAZE = Pattern.compile("caze tv (?:canal ?)?[0-9]+");

    /**
     * Spin-off channels are rejected before the prefix rule in matchesKeys, so they never count as
     * the parent broadcaster.
     */
    private static final Pattern OFFSHOOT = Pattern.compile("(?:globo|record|band) (?:news|sports?|esportes?)(?: .*)?");

    static String day() {

        // Uses the São Paulo zone so "today" does not roll over at UTC midnight; current compares
        // against this value.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));

        return format.format(new Date());

    }

    static String key(String raw) {

        // For "Ação BR": accents are removed, it is lower-cased to "acao br", and the country
        // suffix is stripped, giving "acao". The digit split runs again at the end because a
        // country prefix stops the first pass from matching the whole string.
        String key = Normalizer.normalize(ChannelQuality.name(raw), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("^(espn|sportv|sport tv)([0-9]+)$", "$1 $2")
                .replaceAll("^(?:br|brasil|brazil) +", "")
                .replaceAll(" +(?:br|brasil|brazil|ao vivo)$", "")
                .trim()
                .replaceAll("^(espn|sportv|sport tv)([0-9]+)$", "$1 $2");

        if (key.equals("tv record") || key.equals("record tv") || key.equals("recordtv")) return "record";

        if (key.equals("cazetv") || key.equals("caze tv") || key.equals("youtube cazetv") || key.equals("youtube caze tv")) return "caze tv";

        if (key.equals("sport tv") || key.equals("sportv 1") || key.equals("sport tv 1")) return "sportv";

        if (key.equals("espn 1")) return "espn";

        if (key.equals("tnt sports") || key.equals("tntsports")) return "tnt";

        if (key.equals("premiere clube") || key.equals("premiereclub")) return "premiere";

        return key;

    }

    static List<String> broadcasters(String raw) {

        LinkedHashSet<String> values = new LinkedHashSet<>();

        // Splits on comma, semicolon, pipe, slash, " e " and " & ", ignoring case; the set drops
        // duplicate keys, keeps first-seen order and skips placeholders meaning to be confirmed or
        // no broadcast.
        for (String value : raw.split("(?i)\\s*(?:,|;|\\||/|\\s+e\\s+|\\s+&\\s+)\\s*")) {

            String key = key(value);

            if (!key.isEmpty() && !key.contains("confirmar") && !key.contains("sem transmissao")) values.add(key);

        }

        return new ArrayList<>(values);

    }

    static boolean matches(String guideName, String streamName) {

        return matchesKeys(key(guideName), key(streamName));

    }

    static boolean matchesKeys(String guide, String stream) {

        // An empty guide key never matches, even an empty stream key.
        if (guide.isEmpty()) return false;

        if (stream.equals(guide)) return true;

        if (guide.equals("caze tv") && CAZE.matcher(stream).matches()) return true;

        if (OFFSHOOT.matcher(stream).matches()) return false;

        // Only these five keys match by prefix: a key followed by a space and any suffix matches,
        // unless the stream fits the spin-off pattern.
        return (guide.equals("globo") || guide.equals("record") || guide.equals("sbt")

                || guide.equals("band") || guide.equals("premiere")) && stream.startsWith(guide + " ");

    }

    static JSONObject current(JSONObject schedule, JSONObject requested) throws Exception {

        // The schedule must be dated today in São Paulo time, or it is rejected before any game is
        // searched.
        if (!day().equals(schedule.optString("date"))) throw new IOException(

                "A programação recebida não é de hoje. Atualize os destaques.");

        JSONArray games = schedule.optJSONArray("games");

        if (games != null) for (int index = 0; index < games.length(); index++) {

            JSONObject game = games.optJSONObject(index);

            // A request with an empty id never matches; the first game with the same id is
            // returned.
            if (game != null && !requested.optString("id").isEmpty()

                    && requested.optString("id").equals(game.optString("id"))) return game;

        }

        throw new IOException("Este jogo não está mais na programação de hoje. Atualize os destaques.");

    }

}
