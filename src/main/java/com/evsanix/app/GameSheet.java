/*
 * Builds a bottom-anchored dialog that shows where a match can be watched, then fills its channel
 * list from the catalog store. The header and an empty scroll area appear at once. A loader
 * collects entries for the game's broadcaster names and drops those the current profile disallows
 * or that are adult. When nothing remains it falls back to a fixed broadcaster list, then removes
 * duplicate URLs. The loader runs inline when both lookups are already cached and otherwise on the
 * background executor, and its result is applied on the main thread, guarded by the profile id
 * captured when the sheet opened.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class GameSheet {
    static void open(
            Activity activity,
            SharedPreferences settings,
            CatalogStore store,
            ExecutorService backgroundExecutor,
            Handler mainHandler,
            PosterLoader loader,
            JSONObject game,
            GamePlayback.Open open,
            Runnable allChannels
    ) {
        // Profile captured at open; the result step and each row tap compare against it, so
        // results and taps are dropped after a profile switch.
        String profile = Profiles.id(settings);
        Dialog sheet = new Dialog(activity);
        LinearLayout content = EvsanixUi.column(activity);
        content.setPadding(EvsanixUi.dp(activity, 14), EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 14), EvsanixUi.dp(activity, 14));
        content.setBackground(MobileStyle.gradient(activity, 24));
        View handle = new View(activity);
        handle.setBackground(EvsanixUi.round(activity, 0xffa78cdd, 4, false));
        LinearLayout.LayoutParams handleParam = new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 34), EvsanixUi.dp(activity, 4));
        handleParam.gravity = Gravity.CENTER_HORIZONTAL;
        handleParam.bottomMargin = EvsanixUi.dp(activity, 16);
        content.addView(handle, handleParam);
        content.addView(EvsanixUi.text(activity, "⚽ Onde assistir", 15, EvsanixUi.WHITE, true));
        TextView matchup = EvsanixUi.text(activity, game.optString("home") + " × " + game.optString("away"), 21, EvsanixUi.WHITE, true);
        matchup.setMaxLines(2);
        matchup.setPadding(0, EvsanixUi.dp(activity, 8), 0, EvsanixUi.dp(activity, 4));
        content.addView(matchup);
        content.addView(EvsanixUi.text(activity, game.optString("competition") + " · " + game.optString("time"), 12, EvsanixUi.MUTED, false));
        // Status line doubles as the section title once loading ends: it is replaced with one of
        // two headings depending on whether the game's own channels matched.
        TextView lookup = EvsanixUi.text(activity, "Consultando canais da sua lista…", 12, EvsanixUi.MUTED, true);
        lookup.setPadding(0, EvsanixUi.dp(activity, 16), 0, EvsanixUi.dp(activity, 8));
        content.addView(lookup);
        // Hidden until the result arrives, then explains how sure the match is.
        TextView confidence = EvsanixUi.text(activity, "", 12, EvsanixUi.MUTED, false);
        confidence.setVisibility(View.GONE);
        confidence.setPadding(EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 10), EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 10));
        confidence.setBackground(EvsanixUi.round(activity, 0xff342253, 14, true));
        content.addView(confidence);
        ScrollView scroller = new ScrollView(activity);
        LinearLayout stations = EvsanixUi.column(activity);
        scroller.addView(stations);
        // Width match_parent, height 0 with weight 1, so the scroll area takes whatever height is
        // left between the header and the full-guide button.
        LinearLayout.LayoutParams scrollerParam = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollerParam.topMargin = EvsanixUi.dp(activity, 10);
        content.addView(scroller, scrollerParam);
        TextView fullGuide = EvsanixUi.button(activity, "▣ Ver todos os canais ao vivo", false);
        fullGuide.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Closes this sheet before handing off to the full live-channel view.
        fullGuide.setOnClickListener(v -> {
            sheet.dismiss();
            allChannels.run();
        });
        content.addView(fullGuide);
        sheet.setContentView(content);
        sheet.show();
        // Window settings are applied after show(); if the dialog has no window the sheet keeps
        // its default styling.
        Window frame = sheet.getWindow();
        if (frame != null) {
            frame.setBackgroundDrawableResource(android.R.color.transparent);
            frame.setGravity(Gravity.BOTTOM);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Width is the screen width minus 24dp, capped at 760dp, and height is 82% of the
            // screen; at 1080x2400 px and density 3 this gives 1008 x 1968 px.
            frame.setLayout(
                    Math.min(metrics.widthPixels - EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 760)),
                    Math.round(metrics.heightPixels * .82f)
            );
            frame.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            frame.setDimAmount(.55f);
        }
        Runnable load = () -> {
            List<PlaylistParser.Entry> received = new ArrayList<>();
            boolean exact = false;
            try {
                // An empty channels field skips the game-specific lookup and goes straight to the
                // fallback.
                if (!game.optString("channels").isEmpty()) {
                    received.addAll(store.broadcastChannels(game.optString("channels")));
                }
                // Filtering happens before exact is decided, so a game whose channels are all
                // hidden or adult is treated as unmatched.
                received.removeIf(item -> !Profiles.allowed(settings, item) || ParentalControl.adult(item));
                exact = !received.isEmpty();
                if (received.isEmpty()) {
                    // The fallback list is filtered by the same two rules, and rows built from it
                    // are labelled as guesses.
                    received.addAll(store.broadcastChannels("Cazé TV, Premiere, Globo, SporTV, ESPN, TNT, Band, SBT"));
                    received.removeIf(item -> !Profiles.allowed(settings, item) || ParentalControl.adult(item));
                }
                // Keyed by URL with putIfAbsent, so the first entry for each stream wins and list
                // order is kept; two entries sharing a URL under different names show once, with
                // the earlier name.
                LinkedHashMap<String, PlaylistParser.Entry> unique = new LinkedHashMap<>();
                for (PlaylistParser.Entry item : received) {
                    unique.putIfAbsent(item.url, item);
                }
                received = new ArrayList<>(unique.values());
            } catch (Exception ignored) {
                // A list the filter did not finish with is not shown.
                received.clear();
            }
            // Effectively final copies so the apply lambda can capture them.
            boolean matched = exact;
            List<PlaylistParser.Entry> result = received;
            Runnable apply = () -> {
                // The load may finish after the user closed the sheet, after the activity ended or
                // after the profile changed in stored settings; in any of those cases the result
                // is discarded and the sheet dismissed.
                if (!sheet.isShowing()
                        || activity.isDestroyed()
                        || activity.isFinishing()
                        || !profile.equals(Profiles.id(Profiles.raw(activity)))) {
                    sheet.dismiss();
                    return;
                }
                confidence.setVisibility(View.VISIBLE);
                lookup.setText(matched ? "CANAIS DA TRANSMISSÃO" : "PODE SER UM DESTES");
                confidence.setText(matched
                        ? "Canais encontrados na sua lista para as emissoras informadas na programação. A transmissão pode sofrer alterações."
                        : "Não confirmamos o canal exato deste jogo na sua lista. Pode ser um destes — ou o provedor mudou a transmissão. Se não for, abra os canais ao vivo e escolha.");
                // An empty result, including one cleared by the exception handler, shows a single
                // notice instead of rows.
                if (result.isEmpty()) {
                    stations.addView(EvsanixUi.text(activity, "Nenhum canal compatível encontrado nesta lista.", 14, EvsanixUi.MUTED, false));
                }
                // At most 64 rows are built; a list of 100 entries shows its first 64.
                for (PlaylistParser.Entry item : result.subList(0, Math.min(64, result.size()))) {
                    LinearLayout row = EvsanixUi.row(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 12));
                    row.setBackground(MobileStyle.gradient(activity, 16));
                    View icon;
                    LinearLayout.LayoutParams iconParam;
                    // The logo view is created and loaded for every entry, but when the entry has
                    // no logo URL a "?" tile takes its place in the row.
                    ImageView logo = new ImageView(activity);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    loader.load(logo, item.logo);
                    icon = logo;
                    if (item.logo.isEmpty()) {
                        TextView fallback = EvsanixUi.text(activity, "?", 20, EvsanixUi.WHITE, true);
                        fallback.setGravity(Gravity.CENTER);
                        fallback.setBackground(EvsanixUi.round(activity, 0xff583b84, 10, false));
                        icon = fallback;
                    }
                    iconParam = new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 34), EvsanixUi.dp(activity, 34));
                    row.addView(icon, iconParam);
                    LinearLayout names = EvsanixUi.column(activity);
                    names.setPadding(EvsanixUi.dp(activity, 10), 0, EvsanixUi.dp(activity, 8), 0);
                    TextView station = EvsanixUi.text(activity, item.name, 14, EvsanixUi.WHITE, true);
                    station.setMaxLines(2);
                    names.addView(station);
                    // The prefix marks each row as a confirmed channel or a guess, matching the
                    // heading above.
                    TextView group = EvsanixUi.text(activity, (matched ? "Canal · " : "Palpite · ") + item.group, 11, EvsanixUi.MUTED, false);
                    group.setMaxLines(1);
                    group.setEllipsize(TextUtils.TruncateAt.END);
                    names.addView(group);
                    // Zero width with weight 1 lets the name column absorb the space between the
                    // icon and the play glyph.
                    row.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
                    row.addView(new EvsanixUi.Icon(activity, "play", EvsanixUi.WHITE), new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 20), EvsanixUi.dp(activity, 20)));
                    row.setContentDescription("Assistir " + item.name);
                    row.setOnClickListener(v -> {
                        // Re-read from settings at tap time: a row tapped after a profile switch
                        // does nothing and the sheet stays open.
                        if (!Profiles.id(settings).equals(profile)) {
                            return;
                        }
                        sheet.dismiss();
                        open.play(item);
                    });
                    EvsanixUi.remoteTarget(row, 16);
                    LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(-1, -2);
                    rowParam.bottomMargin = EvsanixUi.dp(activity, 8);
                    stations.addView(row, rowParam);
                }
            };
            // On the cached path load runs on the caller's thread; if that is the main looper
            // apply runs directly, otherwise it is posted through mainHandler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                apply.run();
            } else {
                mainHandler.post(apply);
            }
        };
        // Runs inline only when both the game's lookup and the fallback lookup are already cached,
        // since either may be needed; otherwise the work goes to the background executor.
        if (store.cachedBroadcastChannels(game.optString("channels")) != null
                && store.cachedBroadcastChannels("Cazé TV, Premiere, Globo, SporTV, ESPN, TNT, Band, SBT") != null) {
            load.run();
        } else {
            backgroundExecutor.execute(load);
        }
    }
}
