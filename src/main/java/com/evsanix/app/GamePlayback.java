/*
 * Splits a game's channel text into broadcaster names and asks the user to pick one. The chosen
 * name is looked up in the store on the executor, keeping only entries the current profile allows.
 * Results are posted back through the handler, which plays a single match directly, offers a
 * second list for several, or shows a not-found message. The profile id captured at the start
 * guards against showing results after a profile switch.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class GamePlayback {
    interface Open { void play(PlaylistParser.Entry channel); }

    static void open(Activity activity, SharedPreferences preferences, CatalogStore store, ExecutorService executor, Handler handler, JSONObject game, Open open) {
        String profileId = Profiles.id(preferences);
        String title = game.optString("home") + " × " + game.optString("away");
        List<String> channels = new ArrayList<>();
        // Pieces are split on commas, semicolons, pipes, slashes, or a standalone "e" or "&"
        // (case-insensitive), with any surrounding whitespace; for example "Globo e SporTV /
        // Premiere" yields "Globo", "SporTV" and "Premiere".
        for (String channel : game.optString("channels").split("(?i)\\s*(?:,|;|\\||/|\\s+e\\s+|\\s+&\\s+)\\s*")) {
            // A piece is kept only if broadcasters returns something for it, and is deduplicated
            // by its trimmed text, so repeats of one name appear once.
            if (!GameChannels.broadcasters(channel).isEmpty() && !channels.contains(channel.trim())) channels.add(channel.trim());
        }
        // With no recognised channel, an informational dialog is shown and no lookup runs.
        if (channels.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage("Transmissão ainda não confirmada na programação deste jogo.").setPositiveButton("Fechar", null).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Escolha a transmissão • " + title)
                .setItems(channels.toArray(new String[0]), (dialog, which) -> {
                    String channel = channels.get(which);
                    // The store query runs on the executor, and every dialog or playback call is
                    // posted back through the handler.
                    executor.execute(() -> {
                        try {
                            List<PlaylistParser.Entry> matches = new ArrayList<>();
                            for (PlaylistParser.Entry entry : store.broadcastChannels(channel)) {
                                if (Profiles.allowed(preferences, entry)) matches.add(entry);
                            }
                            handler.post(() -> {
                                // Results are dropped if the activity is closing or the stored
                                // profile no longer matches the one captured when the dialog
                                // opened.
                                if (activity.isFinishing() || activity.isDestroyed() || !profileId.equals(Profiles.id(Profiles.raw(activity)))) return;
                                if (matches.size() == 1) open.play(matches.get(0));
                                else if (matches.size() > 1) {
                                    String[] names = new String[matches.size()];
                                    for (int index = 0; index < matches.size(); index++) names[index] = matches.get(index).name;
                                    // The names array runs parallel to matches, so the selected
                                    // index maps straight back to its entry.
                                    new AlertDialog.Builder(activity).setTitle(channel).setItems(names, (found, selected) -> open.play(matches.get(selected))).setNegativeButton("Voltar", null).show();
                                } else new AlertDialog.Builder(activity).setTitle(channel).setMessage("Este canal não foi encontrado na lista deste perfil.").setPositiveButton("Fechar", null).show();
                            });
                        } catch (Exception error) {
                            handler.post(() -> {
                                // The error path checks only the activity state, not the profile.
                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                new AlertDialog.Builder(activity).setTitle(channel).setMessage("Não foi possível abrir este canal. Tente novamente.").setPositiveButton("Fechar", null).show();
                            });
                        }
                    });
                })
                .setNegativeButton("Voltar", null)
                .show();
    }
}
