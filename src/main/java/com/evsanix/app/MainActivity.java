package com.evsanix.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
    private static final String KEY_PLAYLIST = "playlist_url", KEY_TYPE = "source_type", KEY_OUTPUT = "stream_output";
    private static final String M3U = "Playlist M3U";
    private static final int TAB_HOME = 0, TAB_MOVIES = 1, TAB_SERIES = 2;
    private static final long PAGE_SIZE = 200L;
    private static final String AUXILIARY_LISTS = "lists";
    private static final String AUXILIARY_ADVANCED = "advanced";
    private final ExecutorService worker = Executors.newSingleThreadExecutor(), kidsWorker = Executors.newSingleThreadExecutor(), searchWorker = Executors.newSingleThreadExecutor(),
            animeWorker = Executors.newSingleThreadExecutor(), gamesWorker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    private List<NoticeClient.Notice> notices = Collections.emptyList();
    private String noticeCode = "";
    private long noticeChecked;
    private boolean noticeFetching;
    private LinearLayout noticeHost;
    private TextView noticeBanner;
    private final Runnable noticePoll = new Runnable() {
        @Override
        public void run() {
            // Resetting the timestamp forces the next refresh to fetch even if one ran recently;
            // the task then reschedules itself every 30 seconds.
            noticeChecked = 0L;
            refreshNotices();
            refreshConfig();
            ui.postDelayed(this, 30_000L);
        }
    };
    private StartupSplash startupSplash;
    private ValueAnimator startupAnimator;
    private final Runnable finishStartup = this::dismissStartup;

    private FrameLayout stage;
    private LinearLayout shell;
    private LinearLayout body;
    private LinearLayout nav;
    private CatalogStore catalog;
    private CatalogStore.Overview overview;
    private PlaylistParser.Entry selectedChannel;

    private EditText serverField;
    private EditText userField;
    private EditText passwordField;
    private EditText m3uField;
    private EditText accessNameField;
    private TextView loginStatus;
    private String loginAddressDraft = "";
    private String loginUserDraft = "";
    private String loginNameDraft = "";
    private boolean serverMode = true;
    private volatile long generation;
    private boolean ready;
    private boolean loading;
    private int tab = TAB_HOME;
    private boolean resultsPending;
    private final Map<Integer, Boolean> favoriteModes = new HashMap<>();
    private int searchKind;
    private boolean searching;
    private String query = "";
    private Runnable searchWork;
    private Future<?> detailsTask;
    private Future<?> epgTask;
    private Future<?> kidsTask;
    private Future<?> resultsTask;
    private boolean appendingResults;
    private String auxiliary = "";
    private String auxBack = "home";
    private final Map<String, String> epgSummaries = new ConcurrentHashMap<>();
    private final Set<String> epgPending = ConcurrentHashMap.newKeySet();
    private final Map<String, java.util.List<WeakReference<TextView>>> epgViews = new HashMap<>();
    private String source = "";
    private String sourceType = M3U;
    private String loginMessage = "";
    private Set<String> favorites;
    private PlaylistParser.Entry detailEntry;
    private Bundle detailsOrigin;
    private Bundle pendingNavigation;
    private boolean onlyFavorites;
    private long configChecked;
    private boolean configFetching;
    private boolean configPrompted;
    private AlertDialog exitDialog;
    private int loginMethod;
    private int libraryKind = 1;
    private String streamOutput = "mpegts";
    private String collection;
    private String searchFacet;
    private String pendingCode = "", pendingUser = "", pendingPassword = "";
    private boolean restoringCache;
    private boolean refreshInBackground;
    private long appliedImport;
    private boolean observingImport;
    private NetworkClient.RequestControl importControl;
    private final Runnable slowContent = () -> {
        // Shows the overlay only if results are still pending on a ready, live activity and no
        // overlay is already up.
        if (resultsPending && ready && !isFinishing() && !isDestroyed() && this.contentLoading == null)
            showContentLoading();
    };
    private ListView channels;
    private GridView grid;
    private TextView pageLabel;
    private LinearLayout searchPagination;
    private HeroCarousel heroCarousel;
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    private CastPlayback previewCast;
    private PlaylistParser.Entry previewHistoryEntry;
    private boolean nativePreviewReady;
    private NativePreview nativePreview;
    private TextView previewTitle;
    private TextView previewMessage;
    private LinearLayout qualityOptions;
    private View readyNotice;
    private LinearLayout resultsBox;
    private TextView resultsStatus;
    private ProgressBar searchProgress;
    private long total;
    private long pageOffset;
    private long resultsStartOffset;
    private String category;
    private boolean loginVisible;
    private TextView enter;
    private TextView cancel;
    private ContentLoading contentLoading;
    private LinearLayout epgHost;
    private int restoreGridPosition = -1;
    private int restoreGridTop;
    private final CatalogImportService.Listener importListener = this::importChanged;
    private List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    private final Runnable activationPoll = new Runnable() {
        @Override
        public void run() {
            DeviceSync.poll(MainActivity.this);
            ActivationTracker.schedule(MainActivity.this);
            // Reposts itself, so it keeps running every 30 seconds until its callbacks are removed
            // from the handler.
            ui.postDelayed(this, 30_000L);
        }
    };

    private final Map<String, ProviderInfo.Details> featureDetails = new HashMap<>();
    private final Set<String> featurePending = new HashSet<>();
    private final Map<String, List<WeakReference<TextView>>> cardPlotViews = new HashMap<>();
    private String dailyHeroDay = "";
    // Rebuilds the home screen once the day changes so the daily hero rotates.
    private final Runnable dailyTick = new Runnable() {
        @Override
        public void run() {
            if (ready && !loading && tab == TAB_HOME && !searching && auxiliary.isEmpty()
                    && !dailyHeroDay.equals(HomePeriod.key())) showExplore();
            ui.postDelayed(this, 60_000L);
        }
    };
    private final Map<String, Integer> categoryScroll = new HashMap<>();
    private final ExecutorService brandWorker = Executors.newSingleThreadExecutor();
    private boolean brandFetching;
    private long brandChecked;
    private SharedPreferences prefs;
    private ProviderInfo providerInfo;
    private AppUpdater updates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { onBackPressed(); }
        });
        updates = new AppUpdater(this);
        prefs = Profiles.preferences(this);
        Telemetry.emit(this, "app_open", 0L);
        BrandAssets.useCode(this, prefs.getString("access_code", ""));
        providerInfo = new ProviderInfo(new File(getCacheDir(), "provider-info"));
        streamOutput = prefs.getString(KEY_OUTPUT, "mpegts");
        // Only "mpegts" and "hls" are accepted; any other stored value falls back to "mpegts".
        if (!"mpegts".equals(streamOutput)
                && !"hls".equals(streamOutput))
            streamOutput = "mpegts";
        // Copied because the set returned by SharedPreferences must not be modified in place.
        favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        noticeCode = prefs.getString("notice_cache_code", "");
        // A corrupt notice cache leaves the empty list in place instead of failing startup.
        try { notices = NoticeClient.parse(prefs.getString("notice_cache", "{\"notices\":[]}")); }
        catch (IOException ignored) {}
        getWindow().setStatusBarColor(EvsanixUi.BG);
        getWindow().setNavigationBarColor(EvsanixUi.BG);
        pendingNavigation = savedInstanceState == null
                ? null : savedInstanceState.getBundle("mistic_navigation");
        buildShell();
        if (getIntent().getBooleanExtra("license_login", false)) {
            // Removed so a recreated activity with the same intent does not open the license login
            // again.
            getIntent().removeExtra("license_login");
            showLicenseLogin();
            return;
        }

        // Startup order: saved catalog first, then a running import that has not failed, then the
        // stored access code, and finally the login screen.
        String savedSource = prefs.getString(KEY_PLAYLIST, "");
        if (!savedSource.isEmpty()) {
            restoreSaved(savedSource, prefs.getString(KEY_TYPE, M3U));
        } else if (CatalogImportService.state != null && CatalogImportService.state.error == null) {
            // An import is already running in the service, so only the overlay is shown here and
            // its progress is picked up later.
            loading = true;
            showContentLoading();
        } else if (!prefs.getString("access_code", "").isEmpty()) {
            resolveAndLoad(prefs.getString("access_code", ""),
                    prefs.getString("access_user", ""), prefs.getString("access_password", ""));
        } else {
            showLogin();
        }
    }

    /**
     * A pending grid position means pageOffset came from saved state and should be reused;
     * otherwise results start from the first page.
     */
    private long restoredOffset() {
        return restoreGridPosition < 0 ? 0L : pageOffset;
    }

    private void enableContinuousCatalog() {
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            // Requests the next page when the user scrolls near the end of the loaded items.
            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                // Skips callbacks at the very top and before any child is laid out, so the first
                // layout pass does not start paging.
                if (firstVisibleItem <= 0 || visibleItemCount <= 0) return;
                // Loads ahead once the visible window reaches within 9 items of the end. For
                // example, with 200 items loaded, first visible 185 and 8 visible, 193 >= 191
                // triggers the next page.
                if (firstVisibleItem + visibleItemCount < totalItemCount - 9) return;
                // Stops while a request is in flight and after the last page. For example,
                // pageOffset 200 with total 350 gives 400 >= 350, so no request is made.
                if (resultsPending || pageOffset + PAGE_SIZE >= total) return;
                requestResults(pageOffset + PAGE_SIZE);
            }
        });
    }

    private Bundle navigationState() {
        Bundle state = new Bundle();
        state.putInt("tab", tab);
        state.putInt("kind", libraryKind);
        state.putInt("searchKind", searchKind);
        state.putBoolean("searching", searching);
        state.putBoolean("favorites", onlyFavorites);
        state.putString("query", query);
        state.putString("category", category);
        state.putString("collection", collection);
        state.putString("facet", searchFacet);
        state.putString("auxiliary", auxiliary);
        state.putString("auxBack", auxBack);
        // Splits the absolute position into a page start and an index within it. For example,
        // resultsStartOffset 400 plus first visible 37 gives offset 437, saved as page 400 and
        // position 37.
        long offset = grid != null ? resultsStartOffset + grid.getFirstVisiblePosition() : pageOffset;
        state.putLong("offset", offset / PAGE_SIZE * PAGE_SIZE);
        state.putInt("position", (int) (offset % PAGE_SIZE));
        state.putInt("top", grid != null && grid.getChildCount() > 0 ? grid.getChildAt(0).getTop() : 0);
        ScrollView outer = findScroll(body);
        state.putInt("scroll", outer != null ? outer.getScrollY() : 0);
        if (detailEntry != null) {
            state.putString("detail_name", detailEntry.name);
            state.putString("detail_group", detailEntry.group);
            state.putString("detail_url", detailEntry.url);
            state.putString("detail_logo", detailEntry.logo);
            state.putBundle("origin", detailsOrigin);
        }
        return state;
    }

    /**
     * Depth-first search that returns the first ScrollView found, including the view itself, or
     * null.
     */
    private ScrollView findScroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                ScrollView found = findScroll(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void showRestoredScreen() {
        // Cleared before use, so a second call without new saved state falls back to the home
        // screen.
        Bundle state = pendingNavigation;
        pendingNavigation = null;
        if (state == null) { showExplore(); return; }
        tab = state.getInt("tab");
        libraryKind = state.getInt("kind", 1);
        searchKind = state.getInt("searchKind");
        searching = state.getBoolean("searching");
        onlyFavorites = state.getBoolean("favorites");
        query = state.getString("query", "");
        category = state.getString("category");
        collection = state.getString("collection");
        searchFacet = state.getString("facet");
        auxiliary = state.getString("auxiliary", "");
        auxBack = state.getString("auxBack", "home");
        pageOffset = state.getLong("offset");
        restoreGridPosition = state.getInt("position");
        restoreGridTop = state.getInt("top");
        detailEntry = null;
        if (state.containsKey("detail_url")) {
            // Assigned both before and after details(), so the saved origin is the value in place
            // once details() returns.
            detailsOrigin = state.getBundle("origin");
            details(new PlaylistParser.Entry(state.getString("detail_name", ""),
                    state.getString("detail_group", ""), state.getString("detail_url", ""),
                    state.getString("detail_logo", "")));
            detailsOrigin = state.getBundle("origin");
        } else if (tab == TAB_HOME) {
            if (searching) showSearch(); else showExplore();
        } else if (tab == TAB_MOVIES || tab == TAB_SERIES) showCatalog(tab == TAB_MOVIES);
        else if (auxiliary.equals(AUXILIARY_LISTS)) showLists(auxBack.equals("settings"));
        else if (auxiliary.equals(AUXILIARY_ADVANCED)) showAdvancedSettings();
        else showSettings();
        ScrollView outer = findScroll(body);
        // Posted so the scroll runs after the rebuilt screen has been laid out; scrolling earlier
        // could clamp to a shorter content height.
        if (outer != null) outer.post(() -> outer.scrollTo(0, state.getInt("scroll")));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under its own key so onCreate can rebuild the same screen, grid page and scroll
        // position after recreation.
        outState.putBundle("mistic_navigation", navigationState());
        super.onSaveInstanceState(outState);
    }

    private void restoreSaved(String playlistUrl, String type) {
        sourceType = type;
        restoringCache = true;
        loading = true;
        showContentLoading();
        contentLoading.status("Abrindo catálogo salvo no aparelho…");
        long taskGeneration = generation;
        worker.execute(() -> {
            try {
                File directory = new File(getFilesDir(), prefs.getString("catalog_directory", "catalog"));
                // The store is assigned on the worker thread, before the UI post that marks the
                // screen ready.
                catalog = new CatalogStore(directory);
                if (catalog.hasSource(playlistUrl)) {
                    CatalogStore.Overview savedOverview = catalog.overview();
                    catalog.warmHomePages();
                    GameChannelCache.warm(catalog, prefs);
                    ui.post(() -> {
                        // Generation is bumped when loading is cancelled, so a result from an
                        // older request is dropped instead of replacing newer state.
                        if (taskGeneration != generation || isDestroyed()) return;
                        overview = savedOverview;
                        source = playlistUrl;
                        rememberSource();
                        ready = true;
                        loading = false;
                        restoringCache = false;
                        if (contentLoading != null) contentLoading.complete();
                        dismissStartup();
                        importControl = null;
                        showRestoredScreen();
                        refreshNotices();
                        refreshBrand();
                        if (CatalogImportService.state != null) observeImport();
                    });
                    return;
                }
            } catch (IOException ignored) {}
            // Saved catalog is missing or unreadable: load the source again.
            ui.post(() -> {
                if (taskGeneration != generation || isDestroyed()) return;
                restoringCache = false;
                String code = prefs.getString("access_code", "");
                // The stored access code takes priority over the raw playlist URL when reloading.
                if (!code.isEmpty()) resolveAndLoad(code,
                        prefs.getString("access_user", ""),
                        prefs.getString("access_password", ""), true);
                else load(playlistUrl, type, true);
            });
        });
    }

    private void buildShell() {
        shell = EvsanixUi.column(this);
        shell.setBackgroundColor(EvsanixUi.BG);
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        stage = new FrameLayout(this);
        stage.setBackgroundColor(EvsanixUi.BG);

        LinearLayout appRoot = EvsanixUi.column(this);
        // The inset padding ends up only on appRoot, so shell is not padded a second time inside
        // it.
        shell.setOnApplyWindowInsetsListener(null);
        appRoot.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        appRoot.setBackgroundColor(EvsanixUi.BG);
        // Weight 1 with zero height lets shell fill whatever space appRoot leaves.
        appRoot.addView(shell, new LinearLayout.LayoutParams(-1, 0, 1));
        stage.addView(appRoot, new FrameLayout.LayoutParams(-1, -1));
        setContentView(stage);
    }

    private void showStartup() {
        float motionScale = Settings.Global.getFloat(
                getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // With animations turned off system-wide, the splash is skipped entirely rather than shown
        // for no visible progress.
        if (motionScale <= 0f) return;
        startupSplash = new StartupSplash(this);
        stage.addView(startupSplash, new FrameLayout.LayoutParams(-1, -1));
        startupAnimator = ValueAnimator.ofFloat(0f, 1f);
        startupAnimator.setDuration(900L);
        startupAnimator.setInterpolator(new LinearInterpolator());
        startupAnimator.addUpdateListener(animation -> {
            if (startupSplash != null) startupSplash.setProgress((float) animation.getAnimatedValue());
        });
        startupAnimator.start();
        // Dismissal is timed to the animator duration so the splash goes away even if the
        // animation is cancelled or stalls.
        ui.postDelayed(finishStartup, 900L);
    }

    private void dismissStartup() {
        // Safe to call repeatedly: the pending timer is removed and both fields are nulled, so a
        // later call does nothing.
        ui.removeCallbacks(finishStartup);
        if (startupAnimator != null) {
            startupAnimator.cancel();
            startupAnimator.removeAllUpdateListeners();
            startupAnimator = null;
        }
        if (startupSplash != null) {
            stage.removeView(startupSplash);
            startupSplash = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (LicenseGate.handleKey(this, event)) return true;
        // While the loading overlay is shown, back is always consumed and acts once on key up;
        // other keys go to the overlay.
        if (contentLoading != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) onBackPressed();
            return event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || super.dispatchKeyEvent(event);
        }
        // During the splash every key is swallowed; only back on key up ends it early.
        if (startupSplash == null) return super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) dismissStartup();
        return true;
    }

    private void showContentLoading() {
        // Keeps at most one overlay on the stage.
        dismissContentLoading();
        // The body may not exist yet on a cold start, so a screen is built before adding the
        // backdrop.
        if (body == null) resetScreen(false);
        // The placeholder backdrop is only drawn when nothing else is on screen behind the
        // overlay.
        if (body.getChildCount() == 0) showLoadingBackdrop();
        // Restoring from the local cache counts as already seen, so the first-run brand intro is
        // not shown for it.
        boolean initialBrandSeen = restoringCache
                || Profiles.raw(this).getBoolean("initial_catalog_brand_seen", false);
        contentLoading = new ContentLoading(this, this::cancelContentLoading, !initialBrandSeen);
        stage.addView(contentLoading, new FrameLayout.LayoutParams(-1, -1));
    }

    private void showLoadingBackdrop() {
        LinearLayout root = paddedColumn(12);
        body.addView(root, new LinearLayout.LayoutParams(-1, -1));
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(BrandAssets.drawable(this));
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        root.addView(logo, new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 88), EvsanixUi.dp(this, 38)));
        LinearLayout card = paddedColumn(16);
        card.setBackground(MobileStyle.gradient(this, 22));
        add(card, EvsanixUi.text(this, "Canais, filmes e séries do seu acesso.", 11,
                EvsanixUi.MUTED, false), 16);
        add(card, EvsanixUi.text(this, "Sincronizando sua fonte…", 11, EvsanixUi.ACCENT, true), 0);
        add(root, card, 22);
        // Two rows of three equal-width placeholder cards stand in for the catalog while it syncs.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = EvsanixUi.row(this);
            for (int item = 0; item < 3; item++) {
                View skeleton = new View(this);
                skeleton.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 16, false));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, EvsanixUi.dp(this, 120), 1f);
                params.rightMargin = EvsanixUi.dp(this, 8);
                line.addView(skeleton, params);
            }
            add(root, line, 12);
        }
    }

    private void cancelContentLoading() {
        // Cancels the most specific running work first: the import service, then a single request,
        // then a plain load marked stale by bumping generation.
        if (CatalogImportService.state != null && CatalogImportService.state.running) {
            CatalogImportService.cancel(this);
        } else if (importControl != null) {
            importControl.cancel();
        } else if (loading) {
            generation++;
            failed("Carregamento cancelado.");
        }
    }

    /**
     * Does nothing when no overlay is shown, so callers need not check first.
     */
    private void dismissContentLoading() {
        if (contentLoading == null) return;
        stage.removeView(contentLoading);
        contentLoading = null;
    }
}
