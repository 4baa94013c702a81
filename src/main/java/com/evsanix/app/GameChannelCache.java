/*
 * Warms the catalogue's broadcast-channel lookups: first the fallback list as a whole string, then
 * the empty string, then each fallback name. After that it warms the channel string of each game
 * saved under "discover_visual_games". Saved data that is not valid JSON is ignored, leaving only
 * the fallback lookups done.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameChannelCache {

    static final String FALLBACK = "Cazé TV, Premiere, Globo, SporTV, ESPN, TNT, Band, SBT";

    static void warm(CatalogStore catalog, SharedPreferences preferences) throws IOException {

        catalog.broadcastChannels(FALLBACK);

        catalog.broadcastChannels("");

        for (String channel : FALLBACK.split(",")) catalog.broadcastChannels(channel.trim());

        try {

            JSONArray games = new JSONObject(preferences.getString("discover_visual_games", "{}")).optJSONArray("games");

            // Without a "games" array only the fallback lookups are warmed.
            if (games == null) return;

            for (int index = 0; index < games.length(); index++) {

                JSONObject game = games.optJSONObject(index);

                if (game != null) catalog.broadcastChannels(game.optString("channels"));

            }

        } catch (JSONException ignored) {

            // The fallback channels have already been warmed.

        }

    }

}
