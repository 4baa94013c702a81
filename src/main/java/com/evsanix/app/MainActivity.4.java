package com.evsanix.app;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    /**
     * Detail fetches run on two background threads. Results are handed back to the main thread
     * through ui.
     */
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private SharedPreferences prefs;
    private ProviderInfo providerInfo;
    private boolean ready;
    private boolean searching;

    private LinearLayout body;
    private FrameLayout stage;
    private LinearLayout resultsBox;
    private View readyNotice;
    private GridView grid;
    private HeroCarousel heroCarousel;
    private ProgressBar searchProgress;
    private TextView resultsStatus;
    private int searchKind = 0;
    private String searchFacet = null;

    private String auxiliary = "";
    private String query = "";
    private String source = "";
    private String sourceType = "Playlist M3U";

    private CatalogStore.Overview overview;
    private final Map<String, ProviderInfo.Details> featureDetails = new HashMap<>();
    /**
     * Bindings with a fetch in flight. This is touched only on the main thread.
     */
    private final Set<String> featurePending = new HashSet<>();
    /**
     * Card plot views waiting for a fetched plot, keyed the same way as featureDetails.
     */
    private final Map<String, java.util.List<java.lang.ref.WeakReference<TextView>>> cardPlotViews = new HashMap<>();
    private String dailyHeroDay = "";

    private void addDailyHero(LinearLayout root) {
        java.util.ArrayList<PlaylistParser.Entry> eligible = new java.util.ArrayList<>(featured(1));
        eligible.addAll(featured(2));
        // Movies (kind 1) come before series (kind 2) in the eligible list. The rotation receives
        // the day, a key made of source plus profile id, and a limit of 8.
        java.util.List<PlaylistParser.Entry> items = DailyFeature.rotation(eligible, GameChannels.day(), source + Profiles.id(prefs), 8);
        // The day key is stored even when no items qualify, before the early return.
        dailyHeroDay = HomePeriod.key();
        if (items.isEmpty()) return;
        // The height is the screen width times 1.36, clamped to 330..600 dp. For example, 360 dp
        // gives 489.6, which rounds to 490; 200 dp gives 272, which is raised to 330; 500 dp gives
        // 680, which is capped at 600.
        int heroDp = Math.min(600, Math.max(330, Math.round(getResources().getConfiguration().screenWidthDp * 1.36f)));
        heroCarousel = new HeroCarousel(this);
        heroCarousel.setTag("home_carousel");

        LinearLayout dots = EvsanixUi.row(this);
        dots.setGravity(Gravity.CENTER);
        java.util.List<View> indicators = new java.util.ArrayList<>();
        for (int slide = 0; slide < items.size(); slide++) {
            PlaylistParser.Entry item = items.get(slide);
            FrameLayout card = new FrameLayout(this);
            card.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 12, false));
            card.setClipToOutline(true);

            ImageView backdrop = new RoundedArtwork(this, 12);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artwork.loadBackdrop(backdrop, item.logo);
            card.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

            View shade = new View(this);
            // Three evenly spaced stops keep the top half fully transparent, then darken to opaque
            // over the bottom half, behind the white title and buttons.
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x0005060A, 0x0005060A, 0xFF05060A}));
            card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout text = paddedColumn(10);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            card.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            TextView kicker = EvsanixUi.text(this, "ESCOLHIDO PARA VOCÊ", 9, EvsanixUi.MUTED, true);
            kicker.setLetterSpacing(0.15f); kicker.setGravity(Gravity.CENTER); add(text, kicker, 5);
            TextView title = EvsanixUi.text(this, seriesCardTitle(item), 21, EvsanixUi.WHITE, true);
            title.setGravity(Gravity.CENTER); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); add(text, title, 5);
            TextView sub = EvsanixUi.text(this, ContentKind.of(item) == 2 ? "Série" : "Filme", 11, EvsanixUi.MUTED, false);
            sub.setGravity(Gravity.CENTER); add(text, sub, 12);

            // Action row: watch and details buttons.
            LinearLayout actions = EvsanixUi.row(this);
            TextView watch = EvsanixUi.button(this, "▶  Assistir", false);
            watch.setTextColor(EvsanixUi.BG);
            watch.setBackground(EvsanixUi.round(this, EvsanixUi.WHITE, 24, false));
            watch.setOnClickListener(view -> play(item));
            actions.addView(watch, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 42), 1f));
            TextView info = EvsanixUi.button(this, "ⓘ  Detalhes", false);
            info.setBackground(MobileStyle.neutral(this, 0xAA25262D, 24));
            info.setOnClickListener(view -> details(item));
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 42), 1f);
            detailsParams.leftMargin = EvsanixUi.dp(this, 8);
            actions.addView(info, detailsParams);

            add(text, actions, 0);
            heroCarousel.addSlide(card);

            View dot = new View(this);
            // A per-iteration final copy is needed for the click lambda to capture.
            final int selected = slide;
            dot.setContentDescription("Destaque " + (slide + 1));
            dot.setOnClickListener(view -> heroCarousel.select(selected, true));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 5), EvsanixUi.dp(this, 4));
            dotParams.setMargins(EvsanixUi.dp(this, 3), 0, EvsanixUi.dp(this, 3), 0);
            dots.addView(dot, dotParams);
            indicators.add(dot);
        }
        // The selected dot becomes 16 dp wide and white. All the others become 4 dp wide and grey.
        // Before the first callback, dots keep their initial 5 dp width and no background.
        heroCarousel.listener(index -> {
            for (int i = 0; i < indicators.size(); i++) {
                View dot = indicators.get(i);
                dot.setBackground(EvsanixUi.round(this, i == index ? EvsanixUi.WHITE : 0xFF34353E, 3, false));
                LinearLayout.LayoutParams dotParams = (LinearLayout.LayoutParams) dot.getLayoutParams();
                dotParams.width = EvsanixUi.dp(this, i == index ? 16 : 4);
                dot.setLayoutParams(dotParams);
            }
        });
        root.addView(heroCarousel, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, heroDp)));
        root.addView(dots, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 22)));
        // This is called only after the listener and the dot row are attached.
        heroCarousel.select(0, false);
    }

    private void loadFeature(PlaylistParser.Entry item, ImageView backdrop, ImageView cover, TextView plot) {
        // The key is the source and the URL joined by "|". cardPlot builds the same key, so both
        // share the cache and the plot updates.
        String binding = source + "|" + item.url;
        backdrop.setId(R.id.daily_backdrop); cover.setId(R.id.daily_cover);
        plot.setId(R.id.daily_summary); backdrop.setTag(R.id.daily_feature_binding, binding);
        cover.setTag(R.id.daily_feature_binding, binding); plot.setTag(R.id.daily_feature_binding, binding);
        ProviderInfo.Details cached = featureDetails.get(binding);
        if (cached != null) {
            if (!cached.backdrop.isEmpty()) artwork.loadBackdrop(backdrop, cached.backdrop);
            if (!cached.cover.isEmpty()) artwork.load(cover, cached.cover);
            if (!cached.plot.isEmpty()) plot.setText(cached.plot);
            return;
        }
        // Only one fetch per binding runs at a time. A second call while a fetch is in flight
        // returns here, and the first fetch's result also updates the views of the later call.
        if (!featurePending.add(binding)) return;
        // The source is captured now so that a result arriving after the user switched sources can
        // be recognized and dropped.
        String currentSource = source;
        infoWorker.execute(() -> {
            try {
                ProviderInfo.Details details = providerInfo.details(currentSource, item);
                ui.post(() -> {
                    // The pending mark is cleared before the destroyed/source check, so a dropped
                    // result never blocks a later retry for the same binding.
                    featurePending.remove(binding);
                    if (isDestroyed() || !currentSource.equals(source)) return;
                    // The cache is bounded by wiping it whole once it holds more than 100 entries.
                    // It is not evicted per entry, so any binding may have to be fetched again.
                    if (featureDetails.size() > 100) featureDetails.clear();
                    featureDetails.put(binding, details);
                    // Views are looked up again by id at delivery time because the screen may have
                    // been rebuilt since the request. The tag comparison makes sure the view found
                    // still shows this item.
                    ImageView liveBackdrop = body.findViewById(R.id.daily_backdrop);
                    ImageView liveCover = body.findViewById(R.id.daily_cover);
                    TextView livePlot = body.findViewById(R.id.daily_summary);
                    if (liveBackdrop != null && binding.equals(liveBackdrop.getTag(R.id.daily_feature_binding)) && !details.backdrop.isEmpty()) artwork.loadBackdrop(liveBackdrop, details.backdrop);
                    if (liveCover != null && binding.equals(liveCover.getTag(R.id.daily_feature_binding)) && !details.cover.isEmpty()) artwork.load(liveCover, details.cover);
                    if (livePlot != null && binding.equals(livePlot.getTag(R.id.daily_feature_binding)) && !details.plot.isEmpty()) livePlot.setText(details.plot);
                    java.util.List<java.lang.ref.WeakReference<TextView>> cardPlots = cardPlotViews.get(binding);
                    if (cardPlots != null) for (java.lang.ref.WeakReference<TextView> ref : cardPlots) {
                        TextView cardPlot = ref.get();
                        if (cardPlot != null && !details.plot.isEmpty()) {
                            cardPlot.setText(details.plot);
                            cardPlot.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (Exception ignored) {
                // On failure nothing is cached, so the next call for this binding fetches again.
                ui.post(() -> featurePending.remove(binding));
            }
        });
    }

    private void cardPlot(PlaylistParser.Entry entry, LinearLayout box) {
        // A series card shows its group until a plot is known. A movie card starts empty.
        TextView plot = EvsanixUi.text(this, ContentKind.of(entry) == 2 ? entry.group : "", 11, EvsanixUi.MUTED, false);
        plot.setMaxLines(2); plot.setEllipsize(TextUtils.TruncateAt.END);
        ProviderInfo.Details cached = featureDetails.get(source + "|" + entry.url);
        if (cached != null && !cached.plot.isEmpty()) plot.setText(cached.plot);
        // An empty card plot is hidden. loadFeature makes it visible again once a non-empty plot
        // arrives.
        if (plot.length() == 0) plot.setVisibility(View.GONE);
        add(box, plot, 7);
        // Weak references let discarded card views be collected. loadFeature fills in every card
        // still alive for this key when its fetch returns.
        cardPlotViews.computeIfAbsent(source + "|" + entry.url, ignored -> new java.util.ArrayList<>()).add(new java.lang.ref.WeakReference<>(plot));
    }

    private String origin() {
        return "Acesso conectado";
    }

    private void showExplore() {
        auxiliary = "";
        searching = false;
        if (!ready) {
            showLogin();
            return;
        }
        resetScreen(true);
        ScrollView scroll = scroll(body);
        LinearLayout root = paddedColumn(12);
        scroll.addView(root);

        LinearLayout top = EvsanixUi.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout welcome = EvsanixUi.column(this);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.evsanix_header_clean);
        brand.setTag("evsanix_header");
        brand.setScaleType(ImageView.ScaleType.FIT_START);
        brand.setContentDescription("MisticPlay");
        welcome.addView(brand, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 98), EvsanixUi.dp(this, 37)));
        int hour = HomePeriod.now().getHour();
        // Before 12 h is morning, 12–17 h is afternoon, and 18 h on is evening.
        String greeting = (hour < 12 ? "Bom dia" : (hour < 18 ? "Boa tarde" : "Boa noite")) + " – o que vamos assistir hoje?";
        welcome.addView(EvsanixUi.text(this, greeting, 9, EvsanixUi.MUTED, false));
        top.addView(welcome, new LinearLayout.LayoutParams(0, -2, 1f));
        String[] tools = new String[]{"P", "↻", "⚙"};
        for (String tool : tools) {
            TextView button = EvsanixUi.text(this, tool, 20, EvsanixUi.WHITE, false);
            button.setGravity(Gravity.CENTER);
            if (tool.equals("P")) {
                String profileName = Profiles.current(prefs).optString("name", "P");
                // The first character of the profile name is upper-cased. An empty name falls back
                // to "P".
                button.setText(profileName.isEmpty() ? "P" : profileName.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
                button.setTextSize(12);
                button.setIncludeFontPadding(false);
                button.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF813BDF, 0xFF3E42DB}));
                ((GradientDrawable) button.getBackground()).setCornerRadius(EvsanixUi.dp(this, 16));
            }
            // The profile badge is a 28 dp square. The other tools are 36 by 44 dp.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, tool.equals("P") ? 28 : 36), EvsanixUi.dp(this, tool.equals("P") ? 28 : 44));
            buttonParams.leftMargin = EvsanixUi.dp(this, 7);
            top.addView(button, buttonParams);
            button.setContentDescription(tool.equals("↻") ? "Sincronizar lista" : (tool.equals("P") ? "Perfis" : "Ajustes"));
            button.setOnClickListener(view -> {
                if (tool.equals("↻")) {
                    // The third argument asks load to run again for the current source, syncing
                    // the list.
                    load(source, sourceType, true);
                } else if (tool.equals("P")) {
                    Profiles.choose(this, () -> navigate(0));
                } else {
                    showSettings();
                }
            });
        }
        add(root, top, 12);
        addNotices(root);

        addDailyHero(root);
        searchProgress = new LoadingIndicator(this);
        searchProgress.setVisibility(View.GONE);
        resultsStatus = EvsanixUi.text(this, "", 11, EvsanixUi.MUTED, false);
        resultsStatus.setVisibility(View.GONE);
        resultsBox = EvsanixUi.column(this);
        root.addView(resultsBox);
        renderShelves();
        // The notice is one-shot. The flag is removed before posting, so a rebuild of this screen
        // does not show it again.
        if (prefs.getBoolean("catalog_ready_notice", false)) {
            prefs.edit().remove("catalog_ready_notice").apply();
            // The notice is posted rather than shown directly, so it is added after the current
            // screen setup finishes.
            ui.post(this::showReadyNotice);
        }
    }


    private void dismissReadyNotice() {
        if (readyNotice != null) {
            readyNotice.animate().cancel();
            stage.removeView(readyNotice);
            readyNotice = null;
        }
    }

    private void showReadyNotice() {
        if (isDestroyed() || !ready || stage == null) return;
        LinearLayout panel = paddedColumn(18);
        panel.setGravity(Gravity.CENTER);
        panel.setBackground(MobileStyle.neutral(this, 0xEE151820, 18));
        TextView check = EvsanixUi.text(this, "✓", 26, EvsanixUi.WHITE, true);
        check.setGravity(Gravity.CENTER);
        check.setBackground(EvsanixUi.round(this, 0xFF28BE7C, 30, false));
        panel.addView(check, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48)));

        TextView title = EvsanixUi.text(this, "Tudo pronto", 13, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = EvsanixUi.dp(this, 12);
        panel.addView(title, titleParams);

        String subtitleText = "Tudo certo!";
        TextView subtitle = EvsanixUi.text(this, subtitleText, 10, EvsanixUi.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        panel.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        panel.setContentDescription("Catálogo pronto");

        // Any previous notice is removed first, so at most one notice is on the stage.
        dismissReadyNotice();
        readyNotice = panel;
        stage.addView(panel, new FrameLayout.LayoutParams(EvsanixUi.dp(this, 156), -2, Gravity.CENTER));
        panel.setAlpha(0f);
        panel.setScaleX(0.94f);
        panel.setScaleY(0.94f);
        panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        ui.postDelayed(() -> {
            // If the panel was already dismissed or replaced, its fade-out is skipped.
            if (panel.getParent() != stage) return;
            panel.animate().alpha(0f).setDuration(180).withEndAction(() -> stage.removeView(panel)).start();
        }, 1300L);
    }

    private void showSearch() {
        auxiliary = "";
        if (!ready) {
            showLogin();
            return;
        }
        resetScreen(true);

        LinearLayout root = paddedColumn(12);
        body.addView(root, new LinearLayout.LayoutParams(-1, -1));

        TextView heading = EvsanixUi.text(this, "Busca", 19, EvsanixUi.WHITE, true);
        add(root, heading, 18);
        addSearch(root, "Buscar por título, categoria ou lista…");

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout categories = EvsanixUi.row(this);
        scroll.addView(categories);
        // Picking a category clears the query and the facet, then rebuilds the whole search
        // screen.
        addChip(categories, "Filmes", searchKind == 1, () -> {
            searchKind = 1; searchFacet = null; query = "";
            showSearch();
        });
        addChip(categories, "Séries", searchKind == 2, () -> {
            searchKind = 2; searchFacet = null; query = "";
            showSearch();
        });
        String[] facets = {"Ação", "Esportes", "Novidades"};
        for (String facet : facets) {
            // The label-to-key mapping here must stay identical to the one assigned below, or the
            // chip will never show as selected.
            addChip(categories, facet, ("search-"+(facet.equals("Ação") ? "action" : facet.equals("Esportes") ? "sports" : "new")).equals(searchFacet), () -> {
                searchFacet = "search-"+(facet.equals("Ação") ? "action" : facet.equals("Esportes") ? "sports" : "new");
                query = ""; searchKind = 0; showSearch();
            });
        }
        if (prefs.getBoolean("remote_show_collections", true)) addChip(categories, "Coleções", false, this::chooseCollection);
        add(root, scroll, 16);

        searchProgress = new LoadingIndicator(this);
        searchProgress.setIndeterminate(true);
        searchProgress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.bottomMargin = EvsanixUi.dp(this, 4);
        root.addView(searchProgress, progressParams);
        resultsStatus = EvsanixUi.text(this, "", 11, EvsanixUi.MUTED, false);
        resultsStatus.setVisibility(View.GONE);
        add(root, resultsStatus, 8);

        resultsBox = EvsanixUi.column(this);
        root.addView(resultsBox);
        grid = new GridView(this);
        grid.setNumColumns(catalogColumns(false));
        grid.setHorizontalSpacing(EvsanixUi.dp(this, 8));
        grid.setVerticalSpacing(EvsanixUi.dp(this, 12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        enableContinuousCatalog();
        // The empty state appears only when there is no query, no kind and no facet. Otherwise
        // results are requested from the restored offset.
        if (query.trim().isEmpty() && searchKind == 0 && searchFacet == null) emptySearch();
        else requestResults(restoredOffset());
    }

    private void chooseCollection() {
        String[] collections = new String[ContentCollection.KEYS.length];
        for (int i = 0; i < collections.length; i++) collections[i] = ContentCollection.title(ContentCollection.KEYS[i]);
        new AlertDialog.Builder(this)
                .setTitle("Coleções da minha lista")
                .setItems(collections, (dialog, which) -> openCollection(ContentCollection.KEYS[which]))
                .setNegativeButton("Voltar", null)
                .show();
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // An empty string is returned if the package lookup fails.
            return "";
        }
    }

    private String number(long value) {
        // Brazilian Portuguese grouping, e.g. 1234567 becomes "1.234.567".
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(value);
    }

    private void renderShelves() {
        // Shelves are not drawn while a search is active or an auxiliary view is shown, since
        // resultsBox then belongs to those screens.
        if (resultsBox == null || searching || !auxiliary.isEmpty()) {
            return;
        }
        // Shelves are rebuilt from scratch on every call. The order of the calls below is the
        // on-screen order.
        resultsBox.removeAllViews();
        if (Profiles.kids(prefs)) {
            addKidsHome();
        }
        if (prefs.getBoolean("remote_show_continue", true)) addWatchShelf(false);
        Discovery.mount(this, prefs, resultsBox, artwork, new Discovery.Search() {
            @Override
            public void game(JSONObject game) {
                MainActivity.this.openGame(game);
            }

            @Override
            public void open(String title, boolean search) {
                MainActivity.this.searchDiscovery(title, search);
            }
        });
        addFeatured(resultsBox, 3, "Ao vivo agora");
        addFeatured(resultsBox, 1, HomePeriod.movies(HomePeriod.now()));
        addFeatured(resultsBox, 2, "Séries para maratonar");
        addWatchShelf(true);
        addRecommendationShelf();
    }

    private java.util.List<PlaylistParser.Entry> featured(int kind) {
        // Keying by URL drops duplicate entries while keeping first-seen order. The size check
        // caps the list at 20 items across all matching shelves.
        Map<String, PlaylistParser.Entry> selected = new LinkedHashMap<>();
        for (CatalogStore.Shelf shelf : overview.shelves) {
            if (shelf.kind != kind) {
                continue;
            }
            for (PlaylistParser.Entry item : shelf.items) {
                // The entry's own kind must match as well as the shelf's. Profile restrictions and
                // the adult filter are applied here, so the hero and these lists never include
                // blocked items.
                if (ContentKind.of(item) == kind && Profiles.allowed(prefs, item) && !ParentalControl.adult(item) && selected.size() < 20) {
                    selected.put(item.url, item);
                }
            }
        }
        return new ArrayList<>(selected.values());
    }

}
