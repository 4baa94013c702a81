package com.evsanix.app;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import j$.util.Objects;
import j$.util.concurrent.ConcurrentHashMap;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private CatalogStore catalog;
    private SharedPreferences prefs;
    private ProviderInfo providerInfo;
    private volatile long generation;
    private Future<?> resultsTask;
    private Set<String> favorites;
    private boolean ready;
    private boolean resultsPending;
    private boolean loading;
    private boolean searching;
    private int tab;

    private String query = "", source = "";
    private String category, collection, searchFacet;
    private PlaylistParser.Entry detailEntry, selectedChannel;
    private GridView grid;
    private LinearLayout resultsBox;
    private TextView resultsStatus;
    private ProgressBar searchProgress;
    private boolean onlyFavorites, appendingResults;
    private Runnable searchWork;
    private int searchKind;
    private final Map<String, String> epgSummaries = new ConcurrentHashMap<>();
    private final Set<String> epgPending = ConcurrentHashMap.newKeySet();
    private final Map<String, List<WeakReference<TextView>>> epgViews = new HashMap<>();
    // Shows the loading overlay only when a search is still running after a short delay.
    private final Runnable slowContent = () -> {
        // The overlay is shown only if a result is still pending and no overlay is already up.
        if (resultsPending && ready && !isFinishing() && !isDestroyed()
                && contentLoading == null) showContentLoading();
    };
    private long total, pageOffset, resultsStartOffset;
    private int restoreGridPosition = -1, restoreGridTop;
    private List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    private void addSearch(LinearLayout parent, String hint) {
        EditText input = EvsanixUi.input(this, hint, InputType.TYPE_CLASS_TEXT);
        input.setText(query); input.setTextSize(13f);
        input.setBackground(MobileStyle.neutral(this, 0xff101116, 18));
        input.setPadding(EvsanixUi.dp(this,38),EvsanixUi.dp(this,12),EvsanixUi.dp(this,14),EvsanixUi.dp(this,12));
        FrameLayout field = new FrameLayout(this);
        field.addView(input, new FrameLayout.LayoutParams(-1, EvsanixUi.dp(this, 52)));
        FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(EvsanixUi.dp(this,18),EvsanixUi.dp(this,18),Gravity.CENTER_VERTICAL|Gravity.START);
        icon.leftMargin = EvsanixUi.dp(this,12); field.addView(new EvsanixUi.Icon(this,"search",EvsanixUi.WHITE),icon);
        add(parent, field, 12);
        input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){
                query=s.toString();
                searchFacet = null;
                if(searchWork != null) ui.removeCallbacks(searchWork);
                // This debounces typing. Each keystroke cancels the pending search, so a search
                // runs only 350 ms after the last change.
                searchWork = () -> requestResults(0); ui.postDelayed(searchWork, 350);
            }
            public void afterTextChanged(Editable s){}});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, action, event) -> { if(action==EditorInfo.IME_ACTION_SEARCH){
            // Only an explicit search action is saved to history, not every debounced keystroke.
            recordSearch(query); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0); requestResults(0); return true; } return false; });
    }

    private void searchDiscovery(String value, boolean live) {
        searchFacet = null;
        releasePreview(); detailEntry = null; selectedChannel = null;
        collection = null; category = null; onlyFavorites = false;
        query = value; tab = live ? 1 : 0; pageOffset = 0;
        if (live) showCatalog(true);
        else { searching = true; searchKind = 0; showSearch(); requestResults(0); }
    }

    private void recordSearch(String value) {
        String text = value.trim();
        if (text.isEmpty()) return;
        // This copies into a new set rather than editing the one prefs returns, and a new set is
        // then written back.
        Set<String> values = new LinkedHashSet<>(prefs.getStringSet("searches", Collections.<String>emptySet()));
        values.add(text);
        while (values.size() > 20) values.remove(values.iterator().next());
        prefs.edit().putStringSet("searches", values).apply();
    }

    private void requestResults(long offset) {
        // The anime shelf on tab 2 is shown by showAnime rather than by a catalog search.
        if (!ready || (tab == 2 && !searching && query.equals("anime"))) {
            if (ready && tab == 2) showAnime(offset);
            return;
        }
        if (tab == 3 || detailEntry != null) return;
        // An empty query outside search mode shows the shelves. Bumping the generation makes any
        // search still running discard its result.
        if (tab == 0 && query.trim().isEmpty() && !searching) {
            generation++;
            if (searchProgress != null) searchProgress.setVisibility(View.GONE);
            resultsStatus.setVisibility(View.GONE); resultsStatus.setText("");
            renderShelves();
            return;
        }
        if (resultsTask != null) resultsTask.cancel(true);
        // Search mode with no text, kind or facet shows the empty search screen instead of
        // querying the whole catalog.
        if (searching && query.trim().isEmpty() && searchKind == 0 && searchFacet == null) {
            emptySearch();
            return;
        }
        resultsPending = true;
        // Appends only when the requested offset is exactly the next 200-entry block after the
        // page shown. For example, pageOffset 400 and offset 600 append, while any other offset
        // replaces the grid.
        appendingResults = grid != null && grid.getAdapter() != null
                && offset == pageOffset + 200L;
        // Each request takes a new generation number. The worker and the UI callback compare it
        // with the field and drop their result once a newer request, or the shelves path above,
        // has bumped it. This keeps a slow old search from overwriting a newer one.
        final long token=++generation;
        // These fields are copied into finals because the UI thread may change them before the
        // worker runs.
        final String searchQuery = query;
        final String effectiveCategory = category;
        final String collectionRoute = searching ? searchFacet : collection;
        final int cacheKind = filterKind();
        // The favorites are copied so that later toggles on the UI thread don't change the set the
        // worker is filtering with.
        final Set<String> favoritesSnapshot = onlyFavorites ? new HashSet<>(favorites) : null;
        final CatalogStore.Page cached;
        if (Profiles.kids(prefs)) {
            cached = catalog.cachedKidsPage(collectionRoute, searchQuery, effectiveCategory,
                    favoritesSnapshot, offset, cacheKind);
        } else {
            cached = collectionRoute == null
                    ? catalog.cachedPage(searchQuery, effectiveCategory, favoritesSnapshot, offset, cacheKind)
                    : catalog.cachedCollectionPage(collectionRoute, searchQuery, effectiveCategory,
                    favoritesSnapshot, offset, cacheKind);
        }
        if (cached != null) {
            showResults(cached, cacheKind);
            return;
        }
        resultsStatus.setVisibility(View.VISIBLE); resultsStatus.setText("Pesquisando no catálogo…");
        if (searchProgress != null) searchProgress.setVisibility(View.VISIBLE);
        ui.removeCallbacks(slowContent);
        // The overlay appears only if the search is still running after 650 ms. Cached pages
        // return above before this is posted.
        ui.postDelayed(slowContent, 650);
        resultsTask = searchWorker.submit(() -> {
            // Skips the catalog query entirely if another request started while this task was
            // still queued.
            if (token != generation) return;
            try {
                final CatalogStore.Page page = Profiles.kids(prefs)
                        ? catalog.kidsPage(collectionRoute, searchQuery, effectiveCategory,
                        favoritesSnapshot, offset, cacheKind)
                        : cacheKind == 3
                        && GameChannels.broadcasters(searchQuery).size() > 1
                        ? catalog.broadcastPage(searchQuery, effectiveCategory, favoritesSnapshot, offset)
                        : collectionRoute != null ? catalog.collectionPage(collectionRoute, searchQuery, effectiveCategory,
                        favoritesSnapshot, offset, cacheKind)
                        : cacheKind == 3 ? catalog.channelPage(searchQuery, effectiveCategory, favoritesSnapshot, offset)
                        : catalog.page(searchQuery, effectiveCategory, favoritesSnapshot, offset, cacheKind);
                ui.post(() -> {
                    // Checked again on the main thread, because a newer request may have started
                    // while this page was being built.
                    if (token != generation || isDestroyed() || !ready) return;
                    showResults(page, cacheKind);
                });
            } catch (final Exception exception) {
                final String message = localError(exception);
                ui.post(() -> {
                    if (token != generation || isDestroyed()) return;
                    resultsPending = false;
                    ui.removeCallbacks(slowContent);
                    if (ready && !loading) dismissContentLoading();
                    if (resultsStatus != null) resultsStatus.setText(message);
                    if (searchProgress != null) searchProgress.setVisibility(View.GONE);
                });
            }
        });
    }

    private void showResults(CatalogStore.Page visibleResults, int cacheKind) {
        if (searchProgress != null) searchProgress.setVisibility(View.GONE);
        // The kids filter runs after fetching, so entries may be fewer than 200 while total keeps
        // the catalog's unfiltered count.
        if (Profiles.kids(prefs)) {
            List<PlaylistParser.Entry> childSafe = new ArrayList<>();
            for (PlaylistParser.Entry item : visibleResults.entries) {
                if (Profiles.allowed(prefs, item)) childSafe.add(item);
            }
            visibleResults = new CatalogStore.Page(
                    childSafe, visibleResults.total, visibleResults.offset);
        }
        final CatalogStore.Page page = visibleResults;
        ui.removeCallbacks(slowContent);
        if (ready && !loading) dismissContentLoading();
        resultsPending = false;
        if (resultsStatus == null || grid == null) return;
        resultsStatus.setVisibility(View.VISIBLE);
        if (appendingResults) {
            List<PlaylistParser.Entry> merged = new ArrayList<>(pageItems);
            merged.addAll(page.entries);
            pageItems = merged;
        } else {
            pageItems = new ArrayList<>(page.entries);
            // The start offset is set only on a fresh page, so it stays at the first block loaded
            // while later blocks are appended.
            resultsStartOffset = page.offset;
        }
        pageOffset = page.offset;
        total = page.total;
        resultsStatus.setText(number(total)+" "+(cacheKind == 3
                ? (total == 1 ? "canal" : "canais")
                : (total == 1 ? "resultado" : "resultados"))
                + (total == 0 ? " • tente outra busca ou categoria" : ""));
        if (appendingResults && grid.getAdapter() instanceof PosterAdapter) {
            ((PosterAdapter) grid.getAdapter()).entries = pageItems;
            ((PosterAdapter) grid.getAdapter()).notifyDataSetChanged();
        } else {
            if (tab == 0 && searching && resultsBox != null) resultsBox.removeAllViews();
            grid.setAdapter(new PosterAdapter(pageItems));
            // A saved scroll position is used once and then cleared. Without one, the grid returns
            // to the top.
            if (restoreGridPosition >= 0) {
                int position = restoreGridPosition;
                int inset = restoreGridTop;
                restoreGridPosition = -1;
                grid.setSelectionFromTop(position, inset);
            } else grid.setSelection(0);
        }
        appendingResults = false;
    }

    private void renderGlobalResults(CatalogStore.Page page) {
        // This makes two columns with 44dp of side space. For example, 1080 px at density 3 gives
        // (1080 − 132) / 2 = 474 px wide and 687 px tall posters.
        resultsBox.removeAllViews(); int w=(getResources().getDisplayMetrics().widthPixels-EvsanixUi.dp(this,44))/2;
        for(int i=0;i<page.entries.size();i+=2){ LinearLayout row=EvsanixUi.row(this); for(int j=i;j<Math.min(i+2,page.entries.size());j++){ row.addView(poster(page.entries.get(j),w,Math.round(w*1.45f)),new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)((View)row.getChildAt(row.getChildCount()-1)).getLayoutParams(); lp.rightMargin=EvsanixUi.dp(this,10);} add(resultsBox,row,18); }
    }

    private FrameLayout artwork(PlaylistParser.Entry entry, int height) {
        FrameLayout frame = new PosterFrame(this, 12); frame.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 12, false)); frame.setClipToOutline(true);
        LinearLayout placeholder = EvsanixUi.column(this); placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12));
        int kind = ContentKind.of(entry);
        placeholder.addView(new EvsanixUi.Icon(this, kind == 1 ? "movie" : kind == 2 ? "series" : "live", EvsanixUi.ACCENT),
                new LinearLayout.LayoutParams(EvsanixUi.dp(this,40),EvsanixUi.dp(this,40))); gap(placeholder,12);
        TextView name = EvsanixUi.text(this, seriesCardTitle(entry), 13, EvsanixUi.MUTED, true); name.setGravity(Gravity.CENTER); name.setMaxLines(3);
        // Below 80dp there is no room for the title, so only a small live icon is kept.
        if (height < EvsanixUi.dp(this, 80)) {
            placeholder.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4));
            placeholder.removeAllViews();
            placeholder.addView(new EvsanixUi.Icon(this, "live", EvsanixUi.ACCENT),
                    new LinearLayout.LayoutParams(EvsanixUi.dp(this, 28), EvsanixUi.dp(this, 28)));
        } else placeholder.addView(name);
        // The placeholder is added only when a channel has no logo. The image is still stacked on
        // top.
        if (kind != 3 || entry.logo == null || entry.logo.trim().isEmpty())
            frame.addView(placeholder, new FrameLayout.LayoutParams(-1,-1));
        ImageView image = new ImageView(this); image.setScaleType(kind == 3 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (kind == 3) image.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12));
        frame.addView(image,new FrameLayout.LayoutParams(-1,-1)); artwork.load(image, entry.logo);
        frame.setLayoutParams(new LinearLayout.LayoutParams(-1, height)); return frame;
    }

    private String seriesCardTitle(PlaylistParser.Entry entry) {
        int kind = ContentKind.of(entry); String name = entry.name;
        return kind == 2
                ? SeriesEpisode.of(name).title : name;
    }

    private LinearLayout poster(PlaylistParser.Entry entry, int width, int height) {
        final boolean channel = ContentKind.of(entry) == 3;
        final boolean guideFocus = channel && collection != null;
        LinearLayout cell = EvsanixUi.column(this); cell.setClipToOutline(true);
        cell.setBackground(EvsanixUi.round(this, channel ? 0xff0e121f : 0xff0e131e,
                channel ? 18 : 16, true));
        ImageView image = new RoundedArtwork(this,channel?14:16); image.setContentDescription(seriesCardTitle(entry));
        image.setScaleType(channel ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (channel) image.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4),
                EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4));
        artwork.load(image, entry.logo);
        cell.addView(image,new LinearLayout.LayoutParams(-1,
                channel?Math.round(width*(guideFocus?1.02f:.64f)):height));
        TextView text = EvsanixUi.text(this, channel
                ? ChannelQuality.name(entry.name) : seriesCardTitle(entry), channel ? 11 : 12, EvsanixUi.WHITE, false);
        text.setSingleLine(true);text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(EvsanixUi.dp(this,7),EvsanixUi.dp(this,6),EvsanixUi.dp(this,7),EvsanixUi.dp(this,6)); cell.addView(text);
        if (channel) {
            TextView epg = EvsanixUi.text(this, epgSummaries.getOrDefault(entry.url, "AO VIVO"),
                    10, guideFocus ? 0xff68b7ff : EvsanixUi.MUTED, false);
            epg.setSingleLine(true); epg.setEllipsize(TextUtils.TruncateAt.END);
            epg.setPadding(EvsanixUi.dp(this, 7), 0, EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 7));
            cell.addView(epg); bindEpg(entry, epg);
        }
        cell.setFocusable(true);
        cell.setContentDescription(seriesCardTitle(entry) +", "+ContentKind.label(ContentKind.of(entry)));
        cell.setOnClickListener(v -> { if(channel) play(entry); else details(entry); });
        cell.setOnLongClickListener(v -> { toggleFavorite(entry); return true; });
        return cell;
    }

    private void bindEpg(PlaylistParser.Entry channel, TextView view) {
        // The tag marks which channel the view currently shows. A reused view whose tag has
        // changed is not overwritten with another channel's guide.
        view.setTag(channel.url);
        if (epgSummaries.containsKey(channel.url)) {
            view.setText(epgSummaries.get(channel.url)); return;
        }
        // The view is registered even when a fetch for this url is already running, so that one
        // result fills every card showing the channel.
        epgViews.computeIfAbsent(channel.url, key -> new ArrayList<>()).add(new WeakReference<>(view));
        // add returns false while a fetch for this url is in flight, so each url is fetched at
        // most once at a time.
        if (!epgPending.add(channel.url)) return;
        final String currentSource = source;
        infoWorker.execute(() -> {
            String summary = "Guia indisponível para este canal neste momento.";
            try {
                List<ProviderInfo.Programme> guide = providerInfo.epg(
                        currentSource, channel, System.currentTimeMillis());
                if (!guide.isEmpty()) {
                    ProviderInfo.Programme current = guide.get(0);
                    // A new formatter is made per task because the pool runs two tasks at once. It
                    // uses the device's default time zone.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
                    summary = current.title + "\n"
                            + format.format(new Date(current.start)) + " – "
                            + format.format(new Date(current.end));
                }
            } catch (IOException ignored) {}
            epgPending.remove(channel.url);
            final String resolved = summary;
            ui.post(() -> {
                // The waiting views are removed before the checks below, so the list is dropped
                // even when the result is discarded.
                List<WeakReference<TextView>> views = epgViews.remove(channel.url);
                // A guide fetched for a previous source is discarded rather than cached under this
                // url.
                if (isDestroyed() || !currentSource.equals(source)) return;
                epgSummaries.put(channel.url, resolved);
                if (views != null) for (WeakReference<TextView> reference : views) {
                    TextView target = reference.get();
                    if (target != null && Objects.equals(target.getTag(), channel.url)) {
                        target.setText(resolved);
                    }
                }
            });
        });
    }

    private int catalogColumns(boolean tablet){
        float width=getResources().getDisplayMetrics().widthPixels/
                getResources().getDisplayMetrics().density;
        int minimum=tablet?170:(width>=600?150:110);
        // The width is in dp. For example, 360dp on a phone gives 360 / 110 = 3 columns, 320dp
        // gives 2, and an 800dp tablet gives 800 / 170 = 4. The result is capped at 6 and never
        // falls below 2, or below 3 on a phone of 360dp or more.
        return Math.max(tablet||width<360?2:3,Math.min(6,(int)(width/minimum)));
    }
}
