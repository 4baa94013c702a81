package com.evsanix.app;

import android.content.SharedPreferences;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
    private SharedPreferences prefs;
    private ProviderInfo providerInfo;
    private CatalogStore catalog;
    private Set<String> favorites;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    /**
     * Two threads let the details and programme-guide requests run at the same time. Episode lists
     * go through the single worker.
     */
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private LinearLayout epgHost;
    private LinearLayout body;
    private int tab;
    private String query = "", source = "";
    private long pageOffset;
    private boolean searching;
    private PlaylistParser.Entry detailEntry, selectedChannel;
    private Bundle detailsOrigin, pendingNavigation;
    private Future<?> detailsTask, epgTask;

    private void details(PlaylistParser.Entry item) {
        if (!Profiles.allowed(prefs, item)) return;
        if (!ParentalControl.allowed(this, item)) {
            // Once unlocked, the gate re-enters details, so both checks run again before anything
            // is built.
            ParentalControl.gate(this, item, () -> details(item));
            return;
        }
        if (!Profiles.allowed(prefs, item)) return;
        // The origin is captured only when entering details from another screen. Opening details
        // from details keeps the first screen as the place to return to.
        if (detailEntry == null) detailsOrigin = navigationState();
        releasePreview();
        resetScreen(true);
        detailEntry = item;

        ScrollView scroll = new ScrollView(this);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout page = paddedColumn(18);
        scroll.addView(page);

        FrameLayout header = new FrameLayout(this);
        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.load(backdrop, item.logo);
        // RenderEffect exists only from API 31. Older devices show the backdrop unblurred.
        if (Build.VERSION.SDK_INT >= 31)
            backdrop.setRenderEffect(RenderEffect.createBlurEffect(24, 24, Shader.TileMode.CLAMP));
        header.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        View overlay = new View(this);
        // This scrim fades from a translucent dark tint at the top to opaque at the bottom, so the
        // title below reads against any artwork.
        overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x4405060a, 0xff05060a}));
        header.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        header.addView(backButton(this::closeDetails, true),
                new FrameLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44),
                        Gravity.START | Gravity.TOP));

        // Poster width is 46% of the screen width, capped at 220dp. For example, a 360dp screen
        // gives 166dp wide and 249dp tall.
        int posterWidth = Math.min(220, Math.round(
                getResources().getConfiguration().screenWidthDp * 0.46f));
        int posterHeight = Math.round(posterWidth * 1.5f);
        FrameLayout poster = artwork(item, EvsanixUi.dp(this, posterHeight));
        FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(
                EvsanixUi.dp(this, posterWidth), EvsanixUi.dp(this, posterHeight),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        posterParams.topMargin = EvsanixUi.dp(this, 40);
        header.addView(poster, posterParams);
        // The header is the poster height plus 62dp, so the poster (40dp top margin) overlaps the
        // bottom of the header by 22dp.
        page.addView(header, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, posterHeight + 62)));

        SeriesEpisode episode = SeriesEpisode.of(item.name);
        // For series, the title comes from the parsed episode name rather than the raw entry name.
        String visibleTitle = ContentKind.of(item) == 2
                ? episode.title : item.name;
        TextView title = EvsanixUi.text(this, visibleTitle, 22, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        add(page, title, 8);
        TextView group = EvsanixUi.text(this, item.group.toUpperCase(Locale.ROOT), 12, EvsanixUi.MUTED, false);
        group.setGravity(Gravity.CENTER);
        add(page, group, 18);

        // This local shadows the body field. loadDetails searches the field body for the summary
        // tag, and that field holds this whole page, so the plot is still found.
        LinearLayout body = EvsanixUi.column(this);
        page.addView(body);
        LinearLayout actions = EvsanixUi.row(this);
        // The "Continuar" label also acts as a flag. renderEpisodes reads this text and keeps the
        // resume action when a saved position exists.
        TextView play = EvsanixUi.button(this, PlaybackHistory.position(prefs, item.url) > 0
                ? "▶  Continuar" : "▶  Assistir", false);
        play.setBackground(EvsanixUi.round(this, EvsanixUi.WHITE, 25, false));
        play.setTextColor(EvsanixUi.BG);
        play.setOnClickListener(view -> play(item));
        actions.addView(play, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 48), 1));
        TextView favorite = EvsanixUi.button(this, favorites.contains(item.url) ? "♥" : "♡", false);
        favorite.setTextSize(26);
        favorite.setBackground(MobileStyle.neutral(this, EvsanixUi.BG, 25));
        favorite.setContentDescription("Favoritar conteúdo");
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48));
        favoriteParams.leftMargin = EvsanixUi.dp(this, 10);
        actions.addView(favorite, favoriteParams);
        favorite.setOnClickListener(view -> {
            toggleFavorite(item);
            favorite.setText(favorites.contains(item.url) ? "♥" : "♡");
        });
        add(body, actions, 22);

        // Filled in by loadDetails once the provider answers.
        TextView plot = EvsanixUi.text(this, "", 14, EvsanixUi.MUTED, false);
        plot.setLineSpacing(EvsanixUi.dp(this, 3), 1);
        // This tag is the only link to loadDetails, which looks the view up by the same string to
        // fill in the synopsis.
        plot.setTag("detail_summary");
        plot.setMaxLines(4);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        add(body, plot, 6);
        TextView more = EvsanixUi.text(this, "mais", 12, 0xffcebbfa, true);
        more.setOnClickListener(view -> {
            plot.setMaxLines(Integer.MAX_VALUE);
            more.setVisibility(View.GONE);
        });
        add(body, more, 24);
        LinearLayout metadata = EvsanixUi.column(this);
        LinearLayout people = EvsanixUi.row(this);
        add(body, metadata, 24);
        // The cast assumes the frame returned by artwork has an ImageView at child index 1.
        // Provider cover art is loaded into that view later.
        loadDetails(item, metadata, backdrop, (ImageView) poster.getChildAt(1), people);
        if (ContentKind.of(item) == 2) {
            LinearLayout episodes = EvsanixUi.column(this);
            add(body, episodes, 16);
            add(episodes, EvsanixUi.text(this, "Carregando episódios…", 13, EvsanixUi.MUTED, false), 8);
            worker.execute(() -> {
                try {
                    List<PlaylistParser.Entry> result = FastCatalog.series(item)
                            ? providerInfo.episodes(source, item)
                            : catalog.seriesEpisodes(item);
                    ui.post(() -> {
                        // Episode loads are never cancelled. A result for a title that is no
                        // longer open is dropped by the identity check on detailEntry.
                        if (detailEntry != item || isDestroyed()) return;
                        episodes.removeAllViews();
                        renderEpisodes(episodes, result, play);
                    });
                } catch (IOException unavailable) {
                    ui.post(() -> {
                        if (detailEntry != item) return;
                        episodes.removeAllViews();
                        add(episodes, EvsanixUi.text(this, "Não foi possível carregar os episódios.",
                                13, EvsanixUi.MUTED, false), 8);
                    });
                }
            });
        }
    }

    private void informationRow(LinearLayout parent, String label, String value) {
        LinearLayout line = EvsanixUi.row(this);
        line.addView(EvsanixUi.text(this, label, 12, EvsanixUi.MUTED, true), new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 94), -2));
        line.addView(EvsanixUi.text(this, value, 12, EvsanixUi.WHITE, false), new LinearLayout.LayoutParams(
                0, -2, 1));
        add(parent, line, 8);
    }

    private void loadDetails(PlaylistParser.Entry item, LinearLayout parent,
                             ImageView backdropTarget, ImageView posterTarget, LinearLayout people) {
        parent.removeAllViews();
        add(parent, EvsanixUi.text(this, "Buscando informações do provedor…",
                13, EvsanixUi.MUTED, false), 8);
        // The source is captured so that a reply for a server the user has since switched away
        // from is discarded.
        String server = source;
        // Cancelling interrupts the earlier request, but its reply can still be posted. The checks
        // inside ui.post are what actually drop stale results.
        if (detailsTask != null) detailsTask.cancel(true);
        detailsTask = infoWorker.submit(() -> {
            try {
                ProviderInfo.Details details = providerInfo.details(server, item);
                ui.post(() -> {
                    if (isDestroyed() || detailEntry != item
                            || !source.equals(server)) return;
                    parent.removeAllViews();
                    TextView plot = body.findViewWithTag("detail_summary");
                    // An empty plot from the provider is replaced with an explanatory sentence
                    // rather than left blank.
                    if (plot != null) plot.setText(details.plot.isEmpty()
                            ? "O provedor não disponibilizou a sinopse deste título."
                            : details.plot);
                    add(parent, EvsanixUi.text(this, "Informações", 18, EvsanixUi.WHITE, true), 14);
                    LinearLayout table = paddedColumn(14);
                    table.setBackground(MobileStyle.neutral(this, 0xff0e131e, 16));
                    add(parent, table, 0);
                    // Category is always shown. The other rows appear only when the provider
                    // returned a non-empty value.
                    informationRow(table, "Categoria", item.group);
                    if (!details.genre.isEmpty()) informationRow(table, "Gênero", details.genre);
                    if (!details.date.isEmpty()) informationRow(table, "Lançamento", details.date);
                    if (!details.duration.isEmpty())
                        informationRow(table, "Duração", details.duration);
                    if (!details.rating.isEmpty()) informationRow(table, "Avaliação", details.rating);
                    if (!details.director.isEmpty())
                        informationRow(table, "Direção", details.director);
                    if (!details.cast.isEmpty()) informationRow(table, "Elenco", details.cast);
                    if (!details.backdrop.isEmpty()) artwork.load(backdropTarget, details.backdrop);
                    if (!details.cover.isEmpty()) artwork.load(posterTarget, details.cover);
                });
            } catch (IOException unavailable) {
                ui.post(() -> {
                    if (detailEntry != item || !source.equals(server) || isDestroyed()) return;
                    parent.removeAllViews();
                    add(parent, EvsanixUi.text(this, "Não foi possível consultar os detalhes no provedor. O conteúdo continua disponível para reprodução.",
                            13, EvsanixUi.MUTED, false), 10);
                    TextView retry = EvsanixUi.button(this, "Tentar informações novamente", false);
                    add(parent, retry, 8);
                    // Retrying reuses the same containers and image targets. The stale checks then
                    // apply to the new request in the same way.
                    retry.setOnClickListener(view -> loadDetails(item, parent, backdropTarget,
                            posterTarget, people));
                });
            }
        });
    }

    private void loadEpg(PlaylistParser.Entry channel) {
        // The host is captured so that a reply for a screen rebuilt in the meantime, with a new
        // epgHost, is ignored.
        LinearLayout target = epgHost;
        if (target == null) return;
        String server = source;
        target.removeAllViews();
        add(target, EvsanixUi.text(this, "PROGRAMAÇÃO", 12, EvsanixUi.ACCENT, true), 6);
        add(target, EvsanixUi.text(this, "Buscando programação…", 12, EvsanixUi.MUTED, false), 6);
        if (epgTask != null) epgTask.cancel(true);
        epgTask = infoWorker.submit(() -> {
            try {
                List<ProviderInfo.Programme> programmes = providerInfo.epg(
                        server, channel, System.currentTimeMillis());
                ui.post(() -> {
                    if (isDestroyed() || epgHost != target || selectedChannel != channel
                            || !source.equals(server)) return;
                    target.removeAllViews();
                    add(target, EvsanixUi.text(this, "PROGRAMAÇÃO", 12, EvsanixUi.ACCENT, true), 6);
                    if (programmes.isEmpty()) {
                        add(target, EvsanixUi.text(this, "O provedor não disponibilizou programação para este canal.",
                                12, EvsanixUi.MUTED, false), 6);
                    }
                    // This follows the device's 12- or 24-hour setting.
                    DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
                    long now = System.currentTimeMillis();
                    int shown = 0;
                    for (ProviderInfo.Programme programme : programmes) {
                        // Programmes that have already ended are skipped. If all of them have
                        // ended, only the heading is left.
                        if (programme.end <= now) continue;
                        // At most 4 programmes are shown. Only the first shown gets a description,
                        // and it is labelled "Agora" once it has started.
                        if (++shown > 4) break;
                        String when = (programme.start <= now ? "Agora" : "A seguir") + " • "
                                + time.format(new Date(programme.start)) + "–"
                                + time.format(new Date(programme.end)) + " • " + programme.title;
                        add(target, EvsanixUi.text(this, when, 13, EvsanixUi.WHITE, true), 5);
                        if (shown == 1 && !programme.description.isEmpty()) {
                            TextView description = EvsanixUi.text(this, programme.description, 12,
                                    EvsanixUi.MUTED, false);
                            description.setMaxLines(3);
                            description.setEllipsize(TextUtils.TruncateAt.END);
                            add(target, description, 8);
                        }
                    }
                });
            } catch (IOException unavailable) {
                ui.post(() -> {
                    if (isDestroyed() || epgHost != target || selectedChannel != channel
                            || !source.equals(server)) return;
                    target.removeAllViews();
                    add(target, EvsanixUi.text(this, "Não foi possível consultar a programação no provedor.",
                            12, EvsanixUi.MUTED, false), 6);
                    TextView retry = EvsanixUi.button(this, "Tentar programação novamente", false);
                    add(target, retry, 6);
                    retry.setOnClickListener(view -> loadEpg(channel));
                });
            }
        });
    }

    private void renderEpisodes(LinearLayout parent, List<PlaylistParser.Entry> episodes, TextView play) {
        // On an empty list, nothing is drawn. The caller has already removed the loading text, so
        // the section stays blank.
        if (episodes.isEmpty()) return;
        // The first-episode shortcut replaces the play action only when there is no resume
        // position. It plays the first entry in list order, whatever its actual numbering.
        if (!play.getText().toString().contains("Continuar")) {
            play.setText("▶  Assistir T1:E1");
            play.setOnClickListener(view -> play(episodes.get(0)));
        }
        // TreeMap keeps the seasons in ascending order. Season 0 is listed as "Episódios".
        TreeMap<Integer, List<PlaylistParser.Entry>> seasons = new TreeMap<>();
        for (PlaylistParser.Entry episode : episodes) {
            int season = SeriesEpisode.of(episode.name).season;
            if (!seasons.containsKey(season)) seasons.put(season, new ArrayList<>());
            seasons.get(season).add(episode);
        }
        add(parent, EvsanixUi.text(this, "Temporadas", 14, EvsanixUi.WHITE, true), 12);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = EvsanixUi.row(this);
        LinearLayout list = EvsanixUi.column(this);
        scroller.addView(chips);
        add(parent, scroller, 14);
        parent.addView(list);
        // A one-element array lets the anonymous Runnable change the selected season. firstKey is
        // safe because the list was checked to be non-empty.
        int[] season = {seasons.firstKey()};
        Runnable render = new Runnable() {
            @Override public void run() {
                chips.removeAllViews();
                list.removeAllViews();
                for (Integer option : seasons.keySet()) {
                    addChip(chips, option == 0 ? "Episódios" : "Temporada " + option,
                            option == season[0], () -> { season[0] = option; run(); });
                }
                add(list, EvsanixUi.text(MainActivity.this, "Episódios", 14, EvsanixUi.WHITE, true), 12);
                // The displayed number is the position within the season in list order, not a
                // parsed episode number.
                int index = 0;
                for (PlaylistParser.Entry episode : seasons.get(season[0])) {
                    LinearLayout card = EvsanixUi.row(MainActivity.this);
                    card.setGravity(Gravity.CENTER_VERTICAL);
                    card.setPadding(EvsanixUi.dp(MainActivity.this, 10), EvsanixUi.dp(MainActivity.this, 12),
                            EvsanixUi.dp(MainActivity.this, 10), EvsanixUi.dp(MainActivity.this, 12));
                    card.setBackground(EvsanixUi.round(MainActivity.this, EvsanixUi.CARD, 16, true));
                    TextView number = EvsanixUi.text(MainActivity.this, Integer.toString(++index),
                            14, EvsanixUi.ACCENT, true);
                    number.setGravity(Gravity.CENTER);
                    number.setBackground(MobileStyle.gradient(MainActivity.this, 10));
                    card.addView(number, new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 30),
                            EvsanixUi.dp(MainActivity.this, 38)));
                    LinearLayout details = EvsanixUi.column(MainActivity.this);
                    details.setPadding(EvsanixUi.dp(MainActivity.this, 10), 0, EvsanixUi.dp(MainActivity.this, 6), 0);
                    add(details, EvsanixUi.text(MainActivity.this, episode.name, 11, EvsanixUi.WHITE, true), 4);
                    long position = PlaybackHistory.position(prefs, episode.url);
                    add(details, EvsanixUi.text(MainActivity.this, "Temporada " + season[0]
                            + " • " + (position > 0 ? "Continuar em " + watchTime(position)
                            : "Episódio " + index), 10, EvsanixUi.MUTED, false), 0);
                    card.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                    EvsanixUi.Icon playIcon = new EvsanixUi.Icon(
                            MainActivity.this, "play", EvsanixUi.WHITE);
                    card.addView(playIcon, new LinearLayout.LayoutParams(
                            EvsanixUi.dp(MainActivity.this, 20), EvsanixUi.dp(MainActivity.this, 20)));
                    card.setContentDescription(episode.name + ", assistir episódio");
                    card.setOnClickListener(view -> play(episode));
                    add(list, card, 8);
                }
            }
        };
        render.run();
    }

    /**
     * Clearing detailEntry first makes any pending detail or episode callbacks discard their
     * results.
     */
    private void closeDetails() {
        detailEntry = null;
        // The saved origin takes priority. Otherwise the current tab decides the screen: search or
        // explore on tab 0, otherwise the catalog.
        if (detailsOrigin != null) {
            pendingNavigation = detailsOrigin;
            detailsOrigin = null;
            showRestoredScreen();
            return;
        }
        if (tab == 0) {
            if (searching) showSearch();
            else showExplore();
        } else showCatalog(tab == 1);
    }

    private void toggleFavorite(PlaylistParser.Entry item) {
        // Set.remove returns false when the URL was absent, so that case adds it instead. This
        // toggles with a single lookup.
        if (!favorites.remove(item.url)) favorites.add(item.url);
        // A copy is stored so that later edits to favorites do not alter the set handed to the
        // preferences editor.
        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        Toast.makeText(this, favorites.contains(item.url)
                        ? "Adicionado aos favoritos" : "Removido dos favoritos",
                Toast.LENGTH_SHORT).show();
        // While details are open, the heart button updates itself, so no list is refreshed.
        if (detailEntry != null) return;
        // The Explore tab with no query redraws the shelves. Tabs 0 to 2 otherwise re-request the
        // current page at the same offset, and other tabs are not refreshed.
        if (tab == 0 && query.isEmpty()) renderShelves();
        else if (tab == 0 || tab == 1 || tab == 2)
            requestResults(pageOffset);
    }

}
