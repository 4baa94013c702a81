/*
 * Hosts the whole phone interface in one activity: sign-in, catalog import, home shelves, live and
 * library grids, search, title details and the settings screens. Each screen is built in code into
 * the body column after resetScreen tears the previous one down. Startup does one of three things:
 * reopens a catalog saved in app storage, follows a running import through
 * CatalogImportService.observe and importChanged, or shows the login form. A finished import
 * either opens ProfileActivity or rebuilds the screen captured by navigationState. Catalog pages,
 * provider details, guide lines, notices, remote config and brand assets load on dedicated
 * executors and are posted back through the main-thread handler. Most replies compare a captured
 * generation, source, access code or target view with current fields and are dropped when these no
 * longer match.
 */
package com.evsanix.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    /**
     * Preference keys for the saved source address, its type label and the stream output format.
     * onCreate reads the type with M3U as the fallback when none was stored.
     */
    private static final String KEY_PLAYLIST = "playlist_url", KEY_TYPE = "source_type", KEY_OUTPUT = "stream_output";
    private static final String M3U = "Playlist M3U";
    /**
     * Indices kept in tab. The settings and lists screens set tab to 3, which has no constant
     * here, and requestResults and refreshConfig test for 3 directly.
     */
    private static final int TAB_HOME = 0, TAB_LIVE = 1, TAB_LIBRARY = 2;
    /**
     * Number of entries per catalog page. Grid offsets advance in steps of this size, and
     * navigationState rounds a saved offset down to a multiple of it.
     */
    private static final long PAGE_SIZE = 200L;
    /**
     * Values of the auxiliary field naming the lists screen and the advanced settings screen. An
     * empty auxiliary means one of the main tabs is showing.
     */
    private static final String AUXILIARY_LISTS = "lists";
    private static final String AUXILIARY_ADVANCED = "advanced";
    /**
     * Minimum gap between automatic remote config fetches. A manual sync from advanced settings
     * ignores it but still waits for a fetch already in flight.
     */
    private static final long CONFIG_REFRESH_MS = 60L * 1000L;
    /**
     * Minimum gap between notice fetches for the same access code. A new access code or a zeroed
     * noticeChecked fetches at once.
     */
    private static final long NOTICE_REFRESH_MS = 30L * 1000L;
    /**
     * Separate single-thread executors, so a kids shelf, a search page, the anime grid or a game
     * sheet never queues behind catalog work on worker. Each one runs its own tasks in submission
     * order, and onDestroy shuts all of them down with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(), kidsWorker = Executors.newSingleThreadExecutor(), searchWorker = Executors.newSingleThreadExecutor(),
            animeWorker = Executors.newSingleThreadExecutor(), gamesWorker = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper. Background tasks post every view change through it, and the
     * polls, the debounce and the delayed overlays are scheduled on it, so onDestroy can clear
     * them all at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    /**
     * Two threads for provider lookups (details, guide lines), so a slow details request does not
     * hold up guide summaries for visible channels.
     */
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    /**
     * Shared by notice and remote config fetches, so at most one of the two runs at a time.
     */
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    /**
     * Notices last fetched or restored from preferences. They are shown only while noticeCode
     * equals the current access code.
     */
    private List<NoticeClient.Notice> notices = Collections.emptyList();
    /**
     * Access code the notices in the notices field were fetched for. renderNotices shows nothing
     * when it differs from the saved code.
     */
    private String noticeCode = "";
    /**
     * Elapsed-realtime stamp of the last successful notice fetch. Zero forces the next
     * refreshNotices call to fetch.
     */
    private long noticeChecked;
    /**
     * True while a notice fetch is queued or running. It stops a second fetch from being queued
     * until the first one posts its result.
     */
    private boolean noticeFetching;
    private LinearLayout noticeHost;
    private TextView noticeBanner;
    /**
     * Runs the notice and config refreshes every 30 seconds while the activity is resumed.
     * onResume posts it and onPause removes it.
     */
    private final Runnable noticePoll = new Runnable() {
        @Override
        public void run() {
            // Zeroing the stamp makes refreshNotices fetch even inside the NOTICE_REFRESH_MS
            // window. refreshConfig still applies its own 60-second throttle.
            noticeChecked = 0L;
            refreshNotices();
            refreshConfig();
            // Reposts itself. onResume removes any pending copy before posting, so only one loop
            // runs.
            ui.postDelayed(this, 30_000L);
        }
    };
    /**
     * Startup splash and its progress animator. Both are non-null only while the splash is on
     * screen, and dispatchKeyEvent and onBackPressed test startupSplash to know it is showing.
     */
    private StartupSplash startupSplash;
    private ValueAnimator startupAnimator;
    /**
     * Held as a field so dismissStartup can remove the same delayed callback that showStartup
     * posted.
     */
    private final Runnable finishStartup = this::dismissStartup;

    /**
     * Root of the content view. It holds appRoot and takes the full-window overlays: the splash,
     * the loading screen and the ready notice.
     */
    private FrameLayout stage;
    /**
     * Column inside appRoot that resetScreen empties and refills with the notice banner, body and,
     * for main screens, the navigation dock.
     */
    private LinearLayout shell;
    /**
     * Per-screen content column. It is recreated on every resetScreen, so views found in it belong
     * to the current screen only.
     */
    private LinearLayout body;
    private LinearLayout nav;
    /**
     * Catalog store set from a finished import or from restoreSaved. Page queries run against it
     * on the worker executors.
     */
    private CatalogStore catalog;
    /**
     * Summary of the catalog (shelves, categories, counts) used for home shelves, category chips
     * and the source panel.
     */
    private CatalogStore.Overview overview;
    /**
     * Live channel chosen for preview. openCollection clears it when it does not belong to the
     * football collection.
     */
    private PlaylistParser.Entry selectedChannel;

    /**
     * Login form inputs. showPhoneLogin nulls them first and creates them only for the code or
     * portal form, so they are null on the method chooser.
     */
    private EditText serverField;
    private EditText userField;
    private EditText passwordField;
    private EditText m3uField;
    private EditText accessNameField;
    private TextView loginStatus;
    /**
     * Text typed on the login form, kept across rebuilds of the form (configuration change, error,
     * back) and cleared once an import succeeds.
     */
    private String loginAddressDraft = "";
    private String loginUserDraft = "";
    private String loginNameDraft = "";
    private boolean serverMode = true;
    /**
     * Counter bumped by resetScreen, new page requests, cancellations and sign-out. Async work
     * captures it and drops its result when it changed. It is volatile because the search task
     * reads it on searchWorker before querying.
     */
    private volatile long generation;
    /**
     * True once a catalog and overview are loaded and usable. Screens that need the catalog send
     * the user to login while it is false.
     */
    private boolean ready;
    /**
     * True while an import or a cached-catalog restore is in progress. Back presses then only show
     * a toast.
     */
    private boolean loading;
    private int tab = TAB_HOME;
    /**
     * True while a page request is in flight. The scroll listeners then skip further page
     * requests, and slowContent only shows its overlay while this holds.
     */
    private boolean resultsPending;
    /**
     * Remembers, per filter kind, whether the favorites filter was on, so navigate restores it
     * when the library tab is reopened.
     */
    private final Map<Integer, Boolean> favoriteModes = new HashMap<>();
    /**
     * Kind filter on the search screen. ContentKind.ALL together with an empty query and no facet
     * means an empty search.
     */
    private int searchKind;
    private boolean searching;
    /**
     * Current text filter. The value "anime" also routes library requests to the anime grid, and
     * buildNav uses it to highlight the anime item.
     */
    private String query = "";
    /**
     * Pending debounce task from the search field. Each keystroke removes it and posts a new one.
     */
    private Runnable searchWork;
    /**
     * Futures kept so a newer request or a screen reset can cancel the older task with an
     * interrupt.
     */
    private Future<?> detailsTask;
    private Future<?> epgTask;
    private Future<?> kidsTask;
    private Future<?> resultsTask;
    /**
     * Set when the next page result should be appended to the grid instead of replacing it.
     * showResults reads it and clears it.
     */
    private boolean appendingResults;
    /**
     * Name of the auxiliary screen shown ("lists", "advanced" or "settings"), or empty for a main
     * tab.
     */
    private String auxiliary = "";
    /**
     * Where back leads from the lists screen: "settings" when it was opened from settings,
     * otherwise "home".
     */
    private String auxBack = "home";
    /**
     * Guide summary per channel URL. Concurrent, because guide tasks write it indirectly and
     * poster cells read it on the main thread.
     */
    private final Map<String, String> epgSummaries = new ConcurrentHashMap<>();
    /**
     * Channel URLs whose guide summary is being fetched, so a channel shown in several cells is
     * fetched once.
     */
    private final Set<String> epgPending = ConcurrentHashMap.newKeySet();
    /**
     * Text views waiting for a channel's guide summary. They are held weakly so cells dropped by a
     * grid are not kept alive.
     */
    private final Map<String, java.util.List<WeakReference<TextView>>> epgViews = new HashMap<>();
    /**
     * Address of the active source, compared by background tasks to detect a source switch while
     * they ran.
     */
    private String source = "";
    /**
     * Type label of the active source, passed back to load() when the user syncs the list again.
     */
    private String sourceType = M3U;
    /**
     * Message shown on the login form. failed sets it and startImport clears it.
     */
    private String loginMessage = "";
    /**
     * URLs of favourite entries for the current profile, persisted as a copy under "favorites".
     */
    private Set<String> favorites;
    /**
     * Entry whose details screen is open, or null. requestResults does nothing while it is set.
     */
    private PlaylistParser.Entry detailEntry;
    /**
     * Navigation state of the screen details were opened from, restored by closeDetails.
     */
    private Bundle detailsOrigin;
    /**
     * Saved navigation consumed once by showRestoredScreen, from instance state, a background
     * refresh, details or a configuration change.
     */
    private Bundle pendingNavigation;
    private boolean onlyFavorites;
    /**
     * Elapsed-realtime stamp of the last applied remote config. Zero means none has been applied
     * yet.
     */
    private long configChecked;
    private boolean configFetching;
    /**
     * Set once the catalog refresh dialog has been offered, so the same activity instance asks
     * only once.
     */
    private boolean configPrompted;
    /**
     * Exit confirmation dialog, kept so a second back press does not stack another one and
     * onDestroy can dismiss it.
     */
    private AlertDialog exitDialog;
    /**
     * Login screen variant: 0 is the method chooser, 2 the portal form, and any other value the
     * access code form.
     */
    private int loginMethod;
    /**
     * Kind shown on the library tab, switched between movies and series by the navigation bar.
     */
    private int libraryKind = ContentKind.MOVIE;
    /**
     * Stream container, either "mpegts" or "hls". It is passed to imports and to playback address
     * building.
     */
    private String streamOutput = "mpegts";
    /**
     * Collection id whose catalog is open, or null. The "football" collection runs on the live
     * tab.
     */
    private String collection;
    /**
     * Search facet route such as "search-action", used in place of a collection while searching.
     */
    private String searchFacet;
    /**
     * Code and credentials of the last code-based import, used to prefill the code form. The
     * password is cleared after a successful import.
     */
    private String pendingCode = "", pendingUser = "", pendingPassword = "";
    /**
     * True while restoreSaved is opening the stored catalog. It skips the first-run brand on the
     * loading screen and keeps onStart from attaching the import observer.
     */
    private boolean restoringCache;
    /**
     * True when an import was started while a usable catalog was shown. Its failure then keeps the
     * catalog, and its success restores the current screen.
     */
    private boolean refreshInBackground;
    /**
     * Id of the last import state applied, so a state delivered again is ignored.
     */
    private long appliedImport;
    /**
     * Whether importListener is registered. It is cleared in onStop, signOut and onDestroy.
     */
    private boolean observingImport;
    /**
     * Cancellable request handle for imports. cancelContentLoading and onDestroy cancel it when
     * set.
     */
    private NetworkClient.RequestControl importControl;
    /**
     * Posted 650 ms after a page request that missed the cache. It shows the loading overlay only
     * if that request is still pending and no overlay exists, so quick answers never flash it.
     */
    private final Runnable slowContent = () -> {
        if (resultsPending && ready && !isFinishing() && !isDestroyed() && this.contentLoading == null)
            showContentLoading();
    };
    private ListView channels;
    private GridView grid;
    private TextView pageLabel;
    private LinearLayout searchPagination;
    /**
     * Home hero carousel. It is paused before being dropped and in onStop, and resumed in
     * onResume.
     */
    private HeroCarousel heroCarousel;
    /**
     * Live preview player of one of two kinds: a Media3 view with its ExoPlayer, or nativePreview.
     * releasePreview stops whichever is active.
     */
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    private CastPlayback previewCast;
    /**
     * Channel whose preview time is saved to watch history when the preview is released.
     */
    private PlaylistParser.Entry previewHistoryEntry;
    /**
     * True after the native preview reported it is prepared. It gates pausing and history saving
     * for that player.
     */
    private boolean nativePreviewReady;
    private NativePreview nativePreview;
    private TextView previewTitle;
    private TextView previewMessage;
    private LinearLayout qualityOptions;
    /**
     * Short "ready" panel shown on the stage after an import. dismissReadyNotice removes it.
     */
    private View readyNotice;
    /**
     * Container for shelves or search cards. Its presence also tells the delayed import handler
     * that a screen was already built.
     */
    private LinearLayout resultsBox;
    /**
     * Status line above a grid with counts or errors. showExplore creates one that is never
     * attached, so requestResults can write to it without a null check.
     */
    private TextView resultsStatus;
    private ProgressBar searchProgress;
    /**
     * Total matching entries reported by the last page, used to stop paging at the end.
     */
    private long total;
    /**
     * Offset of the last page loaded into the grid.
     */
    private long pageOffset;
    /**
     * Offset of the first page in the grid. navigationState adds the first visible position to it
     * to get an absolute index.
     */
    private long resultsStartOffset;
    private String category;
    /**
     * True while a login form is shown. onBackPressed and onConfigurationChanged use it to keep
     * the user on the form.
     */
    private boolean loginVisible;
    /**
     * Connect and cancel buttons of the login form. failed relabels and re-enables them.
     */
    private TextView enter;
    private TextView cancel;
    /**
     * Full-screen loading overlay, or null. dispatchKeyEvent and the slowContent check test it to
     * know the overlay is up.
     */
    private ContentLoading contentLoading;
    /**
     * Holder for the guide of the previewed channel, or null when no preview is built.
     */
    private LinearLayout epgHost;
    /**
     * Position within the restored page to scroll the grid to once results arrive. -1 means no
     * restore is pending.
     */
    private int restoreGridPosition = -1;
    private int restoreGridTop;
    /**
     * Held as a field so the same listener instance can be detached in onStop, signOut and
     * onDestroy.
     */
    private final CatalogImportService.Listener importListener = this::importChanged;
    /**
     * Entries currently in the grid, across all appended pages. showResults replaces the list
     * instead of mutating it, so the adapter's old list stays intact.
     */
    private List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    private final Runnable activationPoll = new Runnable() {
        @Override
        public void run() {
            // Calls DeviceSync.poll and ActivationTracker.schedule every 30 seconds while the
            // activity is resumed. onResume removes any pending copy before posting, and onPause
            // stops it.
            DeviceSync.poll(MainActivity.this);
            ActivationTracker.schedule(MainActivity.this);
            ui.postDelayed(this, 30_000L);
        }
    };

    private final Map<String, ProviderInfo.Details> featureDetails = new HashMap<>();
    private final Set<String> featurePending = new HashSet<>();
    private final Map<String, List<WeakReference<TextView>>> cardPlotViews = new HashMap<>();
    /**
     * Day key the home hero was built for. dailyTick compares it with HomePeriod.key() to rebuild
     * the home screen after midnight.
     */
    private String dailyHeroDay = "";
    // Rebuilds the home screen once the day changes so the daily hero rotates.
    private final Runnable dailyTick = new Runnable() {
        @Override
        public void run() {
            // Only an idle home screen is rebuilt: ready, not loading, not searching and with no
            // auxiliary screen. The tick reposts every 60 seconds while resumed.
            if (ready && !loading && tab == TAB_HOME && !searching && auxiliary.isEmpty()
                    && !dailyHeroDay.equals(HomePeriod.key())) showExplore();
            ui.postDelayed(this, 60_000L);
        }
    };
    /**
     * Horizontal scroll of each category chip rail, keyed by filter kind and collection, so
     * reopening a grid keeps the chips where they were.
     */
    private final Map<String, Integer> categoryScroll = new HashMap<>();
    private final ExecutorService brandWorker = Executors.newSingleThreadExecutor();
    /**
     * Brand refresh guard and stamp. refreshBrand fetches at most once per minute and only one
     * request at a time.
     */
    private boolean brandFetching;
    private long brandChecked;
    /**
     * Preferences of the current profile from Profiles.preferences. They are replaced when the
     * profile changes in advanced settings, while Profiles.raw holds keys shared by all profiles.
     */
    private SharedPreferences prefs;
    private ProviderInfo providerInfo;
    /**
     * Update checker driven from onResume, onPause and onDestroy, and checked on demand from
     * advanced settings.
     */
    private AppUpdater updates;

    /**
     * Builds the shell, loads profile preferences and cached notices, then picks the first screen:
     * a saved catalog, a running import, a saved access code or the login form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes system back gestures to onBackPressed, so one method decides every back action,
        // including the loading and license cases.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { onBackPressed(); }
        });
        updates = new AppUpdater(this);
        prefs = Profiles.preferences(this);
        // Emits one app_open event for each onCreate call.
        Telemetry.emit(this, "app_open", 0L);
        // The saved access code is applied to brand assets before any view is built, so the first
        // logo drawn already uses it.
        BrandAssets.useCode(this, prefs.getString("access_code", ""));
        providerInfo = new ProviderInfo(new File(getCacheDir(), "provider-info"));
        // Any stored value other than "mpegts" or "hls" falls back to "mpegts", so later code only
        // compares against "hls".
        streamOutput = prefs.getString(KEY_OUTPUT, "mpegts");
        if (!"mpegts".equals(streamOutput)
                && !"hls".equals(streamOutput))
            streamOutput = "mpegts";
        // A copy is kept because toggleFavorite mutates the set and writes back a fresh copy.
        favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        noticeCode = prefs.getString("notice_cache_code", "");
        // A stored notice list that fails to parse leaves the empty list in place. The default
        // JSON holds an empty notices array.
        try { notices = NoticeClient.parse(prefs.getString("notice_cache", "{\"notices\":[]}")); }
        catch (IOException ignored) {}
        getWindow().setStatusBarColor(EvsanixUi.BG);
        getWindow().setNavigationBarColor(EvsanixUi.BG);
        // Navigation saved before recreation, consumed by showRestoredScreen once the catalog is
        // ready.
        pendingNavigation = savedInstanceState == null
                ? null : savedInstanceState.getBundle("mistic_navigation");
        // The shell must exist before any branch below, since each of them writes into body or
        // stage.
        buildShell();
        // The extra is removed so a later recreate does not open license login again. This path
        // returns before the splash.
        if (getIntent().getBooleanExtra("license_login", false)) {
            getIntent().removeExtra("license_login");
            showLicenseLogin();
            return;
        }

        // Order of precedence: stored source, then an import still running from an earlier
        // instance, then a saved access code, then login.
        String savedSource = prefs.getString(KEY_PLAYLIST, "");
        if (!savedSource.isEmpty()) {
            restoreSaved(savedSource, prefs.getString(KEY_TYPE, M3U));
        } else if (CatalogImportService.state != null && CatalogImportService.state.error == null) {
            loading = true;
            showContentLoading();
        } else if (!prefs.getString("access_code", "").isEmpty()) {
            resolveAndLoad(prefs.getString("access_code", ""),
                    prefs.getString("access_user", ""), prefs.getString("access_password", ""));
        } else {
            showLogin();
        }
        // The splash opens a fresh start, over whichever screen began above; a restored activity
        // and a return from ProfileActivity have already shown it.
        if (savedInstanceState == null && !getIntent().getBooleanExtra("startup_shown", false)) showStartup();
    }

    /**
     * Returns the offset to request: the saved page offset while a grid position from
     * showRestoredScreen is pending, otherwise 0. Example: a restore with offset 400 and position
     * 37 returns 400 until showResults consumes the position.
     */
    private long restoredOffset() {
        return restoreGridPosition < 0 ? 0L : pageOffset;
    }

    /**
     * Installs the paging scroll listener shared by the search and catalog grids. The anime grid
     * installs an equivalent listener in showAnime.
     */
    private void enableContinuousCatalog() {
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            // Requests the next page when the user scrolls near the end of the loaded items.
            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                // The first layout reports first item 0, so the listener waits until the user has
                // scrolled. An empty visible range is ignored too.
                if (firstVisibleItem <= 0 || visibleItemCount <= 0) return;
                // Triggers within 9 items of the end. Example: 200 items loaded, first visible
                // 180, 12 visible: 192 is not below 191, so the next page is requested.
                if (firstVisibleItem + visibleItemCount < totalItemCount - 9) return;
                // Stops while a page is pending or when the next offset passes the total. Example:
                // total 450 and pageOffset 400 gives 600 >= 450, so nothing is requested.
                if (resultsPending || pageOffset + PAGE_SIZE >= total) return;
                requestResults(pageOffset + PAGE_SIZE);
            }
        });
    }

    /**
     * Captures filters, screen flags, the grid position, the outer scroll and any open details
     * entry with its origin. It is used for instance state, closing details, background refreshes
     * and configuration changes.
     */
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
        // Absolute index of the first visible item. Without a grid, the page offset stands in.
        long offset = grid != null ? resultsStartOffset + grid.getFirstVisiblePosition() : pageOffset;
        // Splits the index into a page offset and a position in that page. Example: index 437
        // saves offset 400 and position 37; on restore, 400 is requested and the grid scrolls to
        // item 37 of it.
        state.putLong("offset", offset / PAGE_SIZE * PAGE_SIZE);
        state.putInt("position", (int) (offset % PAGE_SIZE));
        // Pixel offset of the first visible child, so the restored grid lands on the same partial
        // row.
        state.putInt("top", grid != null && grid.getChildCount() > 0 ? grid.getChildAt(0).getTop() : 0);
        ScrollView outer = findScroll(body);
        // Scroll of the first ScrollView in body, for screens that scroll as a whole (home,
        // settings).
        state.putInt("scroll", outer != null ? outer.getScrollY() : 0);
        // The details entry is saved field by field with its origin nested, so details and its way
        // back both survive recreation.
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
     * Depth-first search returning the first ScrollView in child order, or null when the tree has
     * none.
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

    /**
     * Consumes pendingNavigation once and rebuilds the screen it describes. With no saved state it
     * shows the home screen.
     */
    private void showRestoredScreen() {
        Bundle state = pendingNavigation;
        pendingNavigation = null;
        if (state == null) { showExplore(); return; }
        // Fields are restored before any show method runs, because those methods read tab, query,
        // category, collection and pageOffset to decide what to build and request.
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
        // With detailEntry null, details() treats the entry as newly opened and stores
        // navigationState() of the current screen as its origin.
        detailEntry = null;
        if (state.containsKey("detail_url")) {
            detailsOrigin = state.getBundle("origin");
            details(new PlaylistParser.Entry(state.getString("detail_name", ""),
                    state.getString("detail_group", ""), state.getString("detail_url", ""),
                    state.getString("detail_logo", "")));
            // Puts the saved origin back over the one details() just recorded from the screen it
            // replaced.
            detailsOrigin = state.getBundle("origin");
        } else if (tab == TAB_HOME) {
            if (searching) showSearch(); else showExplore();
        } else if (tab == TAB_LIVE || tab == TAB_LIBRARY) showCatalog(tab == TAB_LIVE);
        else if (auxiliary.equals(AUXILIARY_LISTS)) showLists(auxBack.equals("settings"));
        else if (auxiliary.equals(AUXILIARY_ADVANCED)) showAdvancedSettings();
        else showSettings();
        ScrollView outer = findScroll(body);
        // The scroll is applied after layout, since a ScrollView measured with no content cannot
        // scroll to the saved offset yet.
        if (outer != null) outer.post(() -> outer.scrollTo(0, state.getInt("scroll")));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("mistic_navigation", navigationState());
        super.onSaveInstanceState(outState);
    }

    /**
     * Reopens the catalog already stored in app files for this source, without downloading. The
     * loading overlay stays up meanwhile, and the catalog is reloaded from the network when the
     * store is missing or unreadable.
     */
    private void restoreSaved(String playlistUrl, String type) {
        sourceType = type;
        // restoringCache hides the first-run brand on the overlay and keeps onStart from attaching
        // the import observer while the store opens.
        restoringCache = true;
        loading = true;
        showContentLoading();
        contentLoading.status("Abrindo catálogo salvo no aparelho…");
        // A reset or cancel while the store opens bumps generation, and both posted replies then
        // return without touching state.
        long taskGeneration = generation;
        worker.execute(() -> {
            try {
                // The directory name is stored in preferences, with "catalog" as the default.
                File directory = new File(getFilesDir(), prefs.getString("catalog_directory", "catalog"));
                catalog = new CatalogStore(directory);
                // hasSource confirms the store was built from this address. Otherwise control
                // falls through to the reload below.
                if (catalog.hasSource(playlistUrl)) {
                    CatalogStore.Overview savedOverview = catalog.overview();
                    // Home pages and game channels are warmed on the worker, so the first screen
                    // reads them from memory.
                    catalog.warmHomePages();
                    GameChannelCache.warm(catalog, prefs);
                    ui.post(() -> {
                        if (taskGeneration != generation || isDestroyed()) return;
                        overview = savedOverview;
                        source = playlistUrl;
                        // Records the source in the saved list so the lists screen shows it.
                        rememberSource();
                        ready = true;
                        loading = false;
                        restoringCache = false;
                        if (contentLoading != null) contentLoading.complete();
                        // The splash is dropped once the catalog is ready, even if its 900 ms have
                        // not passed.
                        dismissStartup();
                        importControl = null;
                        showRestoredScreen();
                        refreshNotices();
                        refreshBrand();
                        // An import still known to the service (for example a background refresh)
                        // is observed, so its result is applied to this catalog.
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
                // Reload path. ready is still false here, so startImport runs a foreground import
                // with the overlay even though silent is passed.
                if (!code.isEmpty()) resolveAndLoad(code,
                        prefs.getString("access_user", ""),
                        prefs.getString("access_password", ""), true);
                else load(playlistUrl, type, true);
            });
        });
    }

    /**
     * Builds the fixed tree: stage holds appRoot, which holds shell. Overlays go on stage above
     * appRoot, and resetScreen refills shell.
     */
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
        // Leaves appRoot as the only view padded by window insets. Padding both shell and appRoot
        // would apply the insets twice.
        shell.setOnApplyWindowInsetsListener(null);
        appRoot.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        appRoot.setBackgroundColor(EvsanixUi.BG);
        // Shell takes all the height left inside appRoot's inset padding.
        appRoot.addView(shell, new LinearLayout.LayoutParams(-1, 0, 1));
        stage.addView(appRoot, new FrameLayout.LayoutParams(-1, -1));
        setContentView(stage);
    }

    /**
     * Shows the splash over whatever screen onCreate started and animates it for 900 ms, unless
     * animations are disabled system-wide.
     */
    private void showStartup() {
        float motionScale = Settings.Global.getFloat(
                getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // An animator duration scale of 0 means the user turned animations off, so no splash is
        // shown at all.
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
        // The delayed dismissal removes the splash even if the animator stops updating, for
        // example when the window loses focus.
        ui.postDelayed(finishStartup, 900L);
    }

    /**
     * Removes the splash and its animator. It can be called any number of times, because each part
     * is checked and nulled.
     */
    private void dismissStartup() {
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
        // The license gate sees keys first, so its panel can take focus and keys while it covers
        // the app.
        if (LicenseGate.handleKey(this, event)) return true;
        // While the loading overlay is up, BACK is consumed and handled on key-up by
        // onBackPressed, and every other key goes to the views.
        if (contentLoading != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) onBackPressed();
            return event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || super.dispatchKeyEvent(event);
        }
        // While the splash shows, every key is consumed, and BACK on release dismisses the splash
        // early.
        if (startupSplash == null) return super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) dismissStartup();
        return true;
    }

    /**
     * Replaces any loading overlay with a new one covering the stage. Cancelling from it calls
     * cancelContentLoading.
     */
    private void showContentLoading() {
        dismissContentLoading();
        // On the first call from onCreate the body does not exist yet, so a screen without
        // navigation is built first.
        if (body == null) resetScreen(false);
        // A skeleton backdrop fills an empty body under the overlay. A body with content keeps it.
        if (body.getChildCount() == 0) showLoadingBackdrop();
        // The first-run brand shows only before the first successful import, which sets the flag
        // in shared preferences, and never during a cache restore.
        boolean initialBrandSeen = restoringCache
                || Profiles.raw(this).getBoolean("initial_catalog_brand_seen", false);
        contentLoading = new ContentLoading(this, this::cancelContentLoading, !initialBrandSeen);
        stage.addView(contentLoading, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Fills an empty body with the logo, a syncing card and two rows of three grey placeholder
     * tiles, each row of tiles sharing the width equally.
     */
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

    /**
     * Cancels whichever load is active: the import service if it runs, else the pending request
     * handle, else a cache restore, which is abandoned by bumping generation and showing the login
     * error.
     */
    private void cancelContentLoading() {
        if (CatalogImportService.state != null && CatalogImportService.state.running) {
            CatalogImportService.cancel(this);
        } else if (importControl != null) {
            importControl.cancel();
        } else if (loading) {
            // Bumping generation makes restoreSaved drop its reply when it arrives.
            generation++;
            failed("Carregamento cancelado.");
        }
    }

    /**
     * Removes the overlay if present. It can be called any number of times.
     */
    private void dismissContentLoading() {
        if (contentLoading == null) return;
        stage.removeView(contentLoading);
        contentLoading = null;
    }

  /**
   * Tears down the current screen: stops pending work tied to it, bumps generation, and rebuilds
   * shell with a fresh notice banner, an empty body and optionally the navigation dock.
   */
  private void resetScreen(boolean withNav) {
    loginVisible = false;
    dismissReadyNotice();
    if (heroCarousel != null) {
      // The carousel is paused before it is dropped so its timer stops advancing slides in a
      // detached view.
      heroCarousel.paused(true);
      heroCarousel = null;
    }
    ui.removeCallbacks(slowContent);
    dismissContentLoading();
    // Pending artwork loads for the old screen are abandoned, so images do not land in discarded
    // views.
    artwork.abandon();
    if (kidsTask != null) {
      kidsTask.cancel(true);
      kidsTask = null;
    }
    if (previewCast != null) {
      previewCast.close();
      previewCast = null;
    }
    cardPlotViews.clear();
    // Every async reply holding the old generation is now ignored, including searches and the
    // delayed import screen.
    generation++;
    if (resultsTask != null) {
      // The search task is interrupted, so a query that has not started returns early.
      resultsTask.cancel(true);
    }
    if (searchWork != null) {
      ui.removeCallbacks(searchWork);
    }
    if (body != null) {
      body.animate().cancel();
    }
    // Paging flags are cleared, so the next grid starts with a fresh request instead of appending.
    resultsPending = false;
    appendingResults = false;
    shell.removeAllViews();
    nav = null;
    // A new banner is created for every screen. renderNotices fills it only when a notice for the
    // current code is pending.
    noticeBanner = EvsanixUi.button(this, "", true);
    noticeBanner.setTextSize(13);
    noticeBanner.setMaxLines(2);
    noticeBanner.setEllipsize(TextUtils.TruncateAt.END);
    noticeBanner.setVisibility(View.GONE);
    LinearLayout.LayoutParams noticeParams =
        new LinearLayout.LayoutParams(-1, -2);
    noticeParams.setMargins(
        EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8),
        EvsanixUi.dp(this, 12), 0);
    shell.addView(noticeBanner, noticeParams);
    body = EvsanixUi.column(this);
    shell.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    // Guide and details requests for views about to vanish are interrupted.
    if (epgTask != null) {
      epgTask.cancel(true);
    }
    if (detailsTask != null) {
      detailsTask.cancel(true);
    }
    // View references are nulled, so async replies that check them, and paging code, see that
    // their screen is gone.
    epgHost = null;
    noticeHost = null;
    grid = null;
    searchPagination = null;
    channels = null;
    resultsBox = null;
    resultsStatus = null;
    searchProgress = null;
    pageLabel = null;
    previewView = null;
    nativePreview = null;
    qualityOptions = null;
    // The dock is added after body, so it sits under the content at the bottom of shell.
    if (withNav) buildNav();
    renderNotices();

    ScreenMotion.enter(body);
  }
  /**
   * Builds the bottom dock: six destination items sharing the width, and a round search button.
   * The item for the current screen is highlighted.
   */
  private void buildNav() {
    nav = EvsanixUi.row(this);
    nav.setGravity(Gravity.CENTER_VERTICAL);
    nav.setPadding(EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 4));
    nav.setBackground(EvsanixUi.round(this, 0xEF181A22, 30, true));
    String[] labels = new String[] {"Início", "Ao Vivo", "Filmes", "Séries", "Esportes", "Animes"};
    String[] icons = new String[] {"home", "live", "movie", "series", "court", "anime"};
    // Highlight choice: none while searching, 4 for the football collection, 5 when query is
    // "anime", 1 for live, 3 or 2 for series or other library kinds, else 0. Example: library tab
    // with movies gives 2.
    int active = searching ? -1 : collection != null && collection.equals("football") ? 4
        : query.equals("anime") ? 5 : tab == TAB_LIVE ? 1 : tab == TAB_LIBRARY ? libraryKind == ContentKind.SERIES ? 3 : 2 : 0;
    for (int index = 0; index < labels.length; index++) {
      LinearLayout item = EvsanixUi.column(this);
      item.setGravity(Gravity.CENTER);
      FrameLayout iconWell = new FrameLayout(this);
      if (index == active) {
        item.setBackground(MobileStyle.neutral(this, 0xff34353d, 30));
      }
      iconWell.addView(
          new EvsanixUi.Icon(this, icons[index], index == active ? EvsanixUi.WHITE : EvsanixUi.MUTED),
          new FrameLayout.LayoutParams(EvsanixUi.dp(this, 22), EvsanixUi.dp(this, 22), Gravity.CENTER));
      item.addView(iconWell, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 34), EvsanixUi.dp(this, 28)));
      TextView label = EvsanixUi.text(
          this, labels[index], 10, index == active ? EvsanixUi.WHITE : EvsanixUi.MUTED, index == active);
      label.setGravity(Gravity.CENTER);
      label.setSingleLine(true);
      label.setEllipsize(TextUtils.TruncateAt.END);
      item.addView(label);
      item.setContentDescription(labels[index]);
      item.setFocusable(true);
      final int itemIndex = index;
      // Each item clears auxiliary and search mode first, so the target screen builds as a main
      // tab.
      item.setOnClickListener(view -> {
        auxiliary = "";
        searching = false;
        if (itemIndex == 0) navigate(0);
        else if (itemIndex == 1) navigate(1);
        else if (itemIndex == 2 || itemIndex == 3) {
          libraryKind = itemIndex == 2 ? ContentKind.MOVIE : ContentKind.SERIES;
          navigate(2);
        } else if (itemIndex == 4) {
          openCollection("football");
        } else {
          releasePreview();
          detailEntry = null;
          collection = category = null;
          onlyFavorites = false;
          libraryKind = ContentKind.ALL;
          tab = TAB_LIBRARY;
          query = "anime";
          showAnime(0);
        }
      });
      nav.addView(item, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 52), 1));
    }
    FrameLayout searchButton = new FrameLayout(this);
    searchButton.setContentDescription("Busca");
    searchButton.setFocusable(true);
    searchButton.setBackground(MobileStyle.neutral(this, 0xff171921, 28));
    searchButton.addView(
        new EvsanixUi.Icon(this, "search", EvsanixUi.WHITE),
        new FrameLayout.LayoutParams(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 20), Gravity.CENTER));
    searchButton.setOnClickListener(view -> openSearch());
    LinearLayout.LayoutParams searchParams =
        new LinearLayout.LayoutParams(EvsanixUi.dp(this, 56), EvsanixUi.dp(this, 56));
    searchParams.leftMargin = EvsanixUi.dp(this, 8);
    LinearLayout dock = EvsanixUi.row(this);
    dock.setGravity(Gravity.CENTER_VERTICAL);
    dock.addView(nav, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 60), 1));
    dock.addView(searchButton, searchParams);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 6), EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 8));
    shell.addView(dock, params);
  }
  /**
   * Resets every filter to an empty, all-kinds search and shows the search screen, which then
   * shows the empty search card.
   */
  private void openSearch() {
    releasePreview();
    detailEntry = null;
    collection = category = null;
    onlyFavorites = false;
    tab = TAB_HOME;
    query = "";
    searchFacet = null;
    searchKind = ContentKind.ALL;
    searching = true;
    showSearch();
  }
  /**
   * Builds a header row: back button, title and an optional sync glyph at child index 2. showLists
   * relabels that child, so the order matters.
   */
  private LinearLayout toolbar(String title, Runnable back, Runnable refresh) {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 2), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 2));
    row.addView(backButton(back, false),
        new LinearLayout.LayoutParams(EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48)));
    row.addView(EvsanixUi.text(this, title, 17, EvsanixUi.WHITE, true),
        new LinearLayout.LayoutParams(0, -2, 1));
    if (refresh != null) {
      TextView sync = EvsanixUi.text(this, "↻", 24, EvsanixUi.WHITE, false);
      sync.setGravity(Gravity.CENTER);
      sync.setContentDescription("Sincronizar lista");
      sync.setOnClickListener(view -> refresh.run());
      row.addView(sync, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
    }
    return row;
  }
  /**
   * Builds a back button. The overlay variant gets a translucent round background and a chevron
   * icon, for use over artwork.
   */
  private FrameLayout backButton(Runnable back, boolean overlay) {
    FrameLayout button = new FrameLayout(this);
    button.setContentDescription("Voltar");
    button.setFocusable(true);
    if (overlay) {
      button.setBackground(EvsanixUi.round(this, 0x550e111b, 24, true));
    }
    button.addView(
        new EvsanixUi.Icon(this, overlay ? "chevronBack" : "back", EvsanixUi.WHITE),
        new FrameLayout.LayoutParams(EvsanixUi.dp(this, 26), EvsanixUi.dp(this, 26), Gravity.CENTER));
    button.setOnClickListener(view -> back.run());
    return button;
  }
  /**
   * Switches to a main destination with filters cleared. 0 is home, 1 live, 2 library with the
   * current libraryKind, and any other value opens settings.
   */
  private void navigate(int destination) {
    detailsOrigin = null;
    restoreGridPosition = -1;
    auxiliary = "";
    searching = false;
    detailEntry = null;
    collection = null;
    releasePreview();
    tab = destination;
    query = "";
    category = null;
    pageOffset = 0;
    onlyFavorites = false;
    if (destination == 0) showExplore();
    else if (destination == 1) showCatalog(true);
    else if (destination == 2) {
      // A library kind with no remembered choice starts with favorites off, except
      // ContentKind.ALL, which starts with favorites on.
      onlyFavorites = favoriteModes.getOrDefault(
          libraryKind, libraryKind == ContentKind.ALL);
      showCatalog(false);
    } else showSettings();
    // With a remote or keyboard (not touch mode), focus moves to the nav item for the new screen.
    // Series maps to index 3, which shares tab 2.
    if (!shell.isInTouchMode() && nav != null) {
      nav.getChildAt(destination == 2 && libraryKind == ContentKind.SERIES ? 3 : destination).requestFocus();
    }
  }
  /**
   * Vertical column with the same padding on all four sides, in dp.
   */
  private LinearLayout paddedColumn(int dp) {
    LinearLayout layout = EvsanixUi.column(this);
    layout.setPadding(
        EvsanixUi.dp(this, dp), EvsanixUi.dp(this, dp), EvsanixUi.dp(this, dp), EvsanixUi.dp(this, dp));
    return layout;
  }
  private void gap(LinearLayout parent, int height) {
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, EvsanixUi.dp(this, height)));
  }
  /**
   * Adds a child at full width and wrapped height, with a bottom margin in dp. Most screens stack
   * their sections through it.
   */
  private void add(LinearLayout parent, View child, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = EvsanixUi.dp(this, bottom);
    parent.addView(child, params);
  }
  /**
   * Adds a ScrollView filling the parent. fillViewport stretches short content to the full height.
   */
  private ScrollView scroll(LinearLayout parent) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    parent.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
    return scroll;
  }
  private LinearLayout panel() {
    LinearLayout panel = paddedColumn(18);
    panel.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 24, true));
    return panel;
  }
  /**
   * Adds the brand logo. The "brand_logo" tag lets refreshBrandNode swap the drawable when new
   * brand assets arrive.
   */
  private void brand(LinearLayout parent, boolean centered) {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(centered ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(this);
    logo.setImageDrawable(BrandAssets.drawable(this));
    logo.setTag("brand_logo");
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("MisticPlay");
    row.addView(logo,
        new LinearLayout.LayoutParams(
            EvsanixUi.dp(this, centered ? 180 : 88), EvsanixUi.dp(this, centered ? 66 : 32)));
    parent.addView(row);
  }
  /**
   * Package-private entry that allows license setup, marks the catalog unusable and shows the
   * login chooser.
   */
  void showLicenseLogin() {
    LicenseGate.allowSetup(this);
    ready = loading = false;
    releasePreview();
    showLogin();
  }
  private void showLogin() {
    showPhoneLogin();
  }
  private TextView badge(String label) {
    TextView view = EvsanixUi.text(this, label, 11, EvsanixUi.WHITE, true);
    view.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8));
    view.setBackground(EvsanixUi.round(this, 0xff181a24, 22, true));
    return view;
  }
  private void addBadge(LinearLayout parent, String label, int bottom) {
    TextView entry = badge(label);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.bottomMargin = EvsanixUi.dp(this, bottom);
    parent.addView(entry, params);
  }
  /**
   * Builds the login screen for loginMethod: the chooser between device linking and credentials
   * (0), the portal form (2), or the access code form (other values).
   */
  private void showPhoneLogin() {
    releasePreview();
    resetScreen(false);
    loginVisible = true;
    // Fields are nulled first, so the chooser leaves them null and onConfigurationChanged knows
    // there is nothing typed to keep.
    serverField = userField = passwordField = accessNameField = null;
    ScrollView scroller = scroll(body);
    LinearLayout content = paddedColumn(22);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    scroller.addView(content);
    // The form is the screen width minus 44 dp, capped at 520 dp. Example: a 360 dp screen gives a
    // 316 dp form.
    int formWidth = Math.min(
        getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 44),
        EvsanixUi.dp(this, 520));
    LinearLayout form = EvsanixUi.column(this);
    content.addView(form, new LinearLayout.LayoutParams(formWidth, -2));
    if (loginMethod == 0) {
      LinearLayout menuBrand = EvsanixUi.row(this);
      menuBrand.setGravity(Gravity.CENTER_VERTICAL);
      ImageView menuLogo = new ImageView(this);
      menuLogo.setImageDrawable(new BrandDrawable(this, true));
      menuLogo.setScaleType(ImageView.ScaleType.FIT_START);
      menuLogo.setContentDescription("MisticPlay");
      menuBrand.addView(menuLogo,
          new LinearLayout.LayoutParams(EvsanixUi.dp(this, 145), EvsanixUi.dp(this, 45)));
      add(form, menuBrand, 60);
      addBadge(form, "✦  Ativação MisticPlay", 14);
      add(form, EvsanixUi.text(this, "Como você quer entrar?", 23, EvsanixUi.MUTED, true), 8);
      add(form,
          EvsanixUi.text(this,
              "Você está a um passo da melhor experiência — com o capricho que só o MisticPlay tem.",
              14, EvsanixUi.MUTED, false),
          18);
      // The first option opens the device linking sheet. The second switches to the portal form by
      // setting loginMethod to 2 and rebuilding.
      loginOption(form, "shield", "MEU PROVEDOR VINCULA",
          "Ver código deste aparelho",
          "Mostre o código ao seu provedor. Ele vincula este aparelho e a sua lista chega sozinha.",
          this::showActivation);
      loginOption(form, "profile", "TENHO MEU PROVEDOR",
          "Entrar com login e senha",
          "Servidor, usuário e senha do seu provedor. Seu conteúdo aparece organizado em segundos.", () -> {
            loginMethod = 2;
            showLogin();
          });
      addBadge(form, "ϟ  Rápido     ◈  Seguro     ✦  Organizado", 12);
      TextView disclaimer =
          EvsanixUi.text(this,
              "Seus dados servem só para conectar seu acesso.", 12,
              EvsanixUi.MUTED, false);
      disclaimer.setGravity(Gravity.CENTER);
      add(form, disclaimer, 0);
      return;
    }
    boolean manualPortal = loginMethod == 2;
    add(form, toolbar("Entrar com login", () -> { loginMethod = 0; showLogin(); }, null), 26);
    addBadge(form, manualPortal ? "⇥  Compatível com Xtream" : "⇥  Código de acesso Evsanix", 14);
    add(form, EvsanixUi.text(this, "Entrar com login", 24, EvsanixUi.WHITE, true), 8);
    add(form, EvsanixUi.text(this, "Preencha os dados do seu acesso.", 14, EvsanixUi.MUTED, false), 18);
    LinearLayout card = paddedColumn(19);
    card.setBackground(MobileStyle.gradient(this, 26));
    add(form, card, 16);
    add(card, EvsanixUi.text(this, "Dados do acesso", 18, EvsanixUi.MUTED, true), 7);
    add(card, EvsanixUi.text(this, manualPortal
        ? "Informe portal, login e senha para conectar."
        : "Informe código, login e senha para conectar.", 14, EvsanixUi.MUTED, false), 16);
    if (manualPortal) {
      TextView pasteAccess = EvsanixUi.button(this, "▣  Colar link de acesso", false);
      pasteAccess.setMinHeight(EvsanixUi.dp(this, 48));
      pasteAccess.setOnClickListener(view -> pasteAccess());
      add(card, pasteAccess, 16);
    }
    accessNameField = EvsanixUi.input(this, "Nome do acesso (opcional)", InputType.TYPE_CLASS_TEXT);
    accessNameField.setText(loginNameDraft);
    add(card, accessNameField, 18);
    serverField = EvsanixUi.input(this,
        manualPortal ? "URL ou código de ativação" : "Código de acesso",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    serverField.setContentDescription(manualPortal ? "Portal do acesso" : "CÓDIGO DE ACESSO");
    // The portal form restores the typed draft. The code form prefers the code of the last
    // attempt, then the saved code.
    serverField.setText(manualPortal
        ? loginAddressDraft
        : pendingCode.isEmpty() ? prefs.getString("access_code", "") : pendingCode);
    add(card, serverField, 18);
    LinearLayout credentials = EvsanixUi.row(this);
    userField = EvsanixUi.input(this, "Login",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    userField.setContentDescription("USUÁRIO");
    // The user field prefers the typed draft, then the last attempted user, then the saved one.
    // The password is never prefilled.
    userField.setText(!loginUserDraft.isEmpty() ? loginUserDraft
        : pendingUser.isEmpty() ? prefs.getString("access_user", "") : pendingUser);
    passwordField = EvsanixUi.input(this, "Senha",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    passwordField.setContentDescription("SENHA");
    LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(0, -2, 1);
    userParams.rightMargin = EvsanixUi.dp(this, 12);
    credentials.addView(userField, userParams);
    credentials.addView(passwordField, new LinearLayout.LayoutParams(0, -2, 1));
    add(card, credentials, 18);
    if (manualPortal) {
      LinearLayout note = paddedColumn(14);
      note.setBackground(EvsanixUi.round(this, EvsanixUi.INPUT, 18, true));
      add(note,
          EvsanixUi.text(this,
              "ⓘ  Informe a URL do servidor ou o código de ativação da sua revenda. URLs sem http ou https são completadas automaticamente.",
              13, EvsanixUi.MUTED, false),
          0);
      add(card, note, 16);
    }
    loginStatus = EvsanixUi.text(this, loginMessage, 13, EvsanixUi.MUTED, false);
    loginStatus.setVisibility(loginMessage.isEmpty() ? View.GONE : View.VISIBLE);
    add(card, loginStatus, 10);
    enter = EvsanixUi.button(this, "⇥  Conectar e carregar conteúdos", true);
    enter.setMinHeight(EvsanixUi.dp(this, 50));
    // Connect is disabled and cancel shown while a load is running, for example when the form is
    // rebuilt during an import.
    enter.setEnabled(!loading);
    enter.setOnClickListener(view -> connect());
    add(card, enter, 0);
    cancel = EvsanixUi.button(this, "Cancelar carregamento", false);
    cancel.setVisibility(loading ? View.VISIBLE : View.GONE);
    cancel.setOnClickListener(view -> cancelContentLoading());
    add(card, cancel, 0);
  }

    /**
     * Builds a tappable option card: a gradient icon box, a chevron, a tag badge, a title and a
     * description. The icon name also picks the gradient colours.
     */
    private void loginOption(LinearLayout parent, String icon, String tag, String title, String detail, Runnable action) {
        LinearLayout option = paddedColumn(18);
        option.setBackground(MobileStyle.gradient(this, 28));
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{icon.equals("shield") ? 0xff8e5bff : 0xff8033ed, icon.equals("shield") ? 0xffb34bfa : 0xff4b3de6}));
        ((GradientDrawable) iconBox.getBackground()).setCornerRadius(EvsanixUi.dp(this, 16));
        iconBox.addView(new EvsanixUi.Icon(this, icon, EvsanixUi.WHITE), new FrameLayout.LayoutParams(EvsanixUi.dp(this, 25), EvsanixUi.dp(this, 25), Gravity.CENTER));
        LinearLayout topic = EvsanixUi.row(this);
        topic.addView(iconBox, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48)));
        topic.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        topic.addView(new EvsanixUi.Icon(this, "chevron", EvsanixUi.WHITE), new LinearLayout.LayoutParams(EvsanixUi.dp(this, 22), EvsanixUi.dp(this, 48)));
        option.addView(topic);
        gap(option, 14);
        addBadge(option, tag, 12);
        add(option, EvsanixUi.text(this, title, 18, EvsanixUi.MUTED, true), 7);
        TextView description = EvsanixUi.text(this, detail, 13, EvsanixUi.MUTED, false);
        description.setLineSpacing(EvsanixUi.dp(this, 2), 1);
        add(option, description, 0);
        option.setFocusable(true);
        option.setContentDescription(title);
        option.setOnClickListener(view -> action.run());
        add(parent, option, 12);
    }

    /**
     * Fills the portal form from a copied access link. An empty clipboard or a link
     * AccessLink.parse rejects shows the error message in the status line.
     */
    private void pasteAccess() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        try {
            ClipData data = clipboard.getPrimaryClip();
            if (data == null || data.getItemCount() == 0) {
                throw new IllegalArgumentException("Copie o link de acesso primeiro.");
            }
            // coerceToText turns a URI or intent clip into text, so a link copied from a browser
            // also works.
            CharSequence value = data.getItemAt(0).coerceToText(this);
            AccessLink access = AccessLink.parse(value == null ? "" : value.toString());
            serverField.setText(access.portal);
            userField.setText(access.user);
            passwordField.setText(access.password);
            loginStatus.setVisibility(View.GONE);
        } catch (IllegalArgumentException error) {
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.setText(error.getMessage());
        }
    }

    private EditText field(LinearLayout parent, String label, String hint, int type) {
        TextView title = EvsanixUi.text(this, label, 12, EvsanixUi.MUTED, true);
        title.setLetterSpacing(.12f);
        add(parent, title, 7);
        EditText input = EvsanixUi.input(this, hint, type);
        input.setContentDescription(label);
        add(parent, input, 12);
        return input;
    }

    /**
     * Validates the form and starts an import, either through code resolution or directly from a
     * portal address. Errors are shown in the status line.
     */
    private void connect() {
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(enter.getWindowToken(), 0);
            String address = serverField.getText().toString();
            // An address recognised as a code is normalised and goes through code resolution. Any
            // other address is treated as a portal, and code stays empty.
            String code = AccessAddress.isCode(address) ? CodeResolver.normalize(address) : "";
            // Drafts are saved before validation, so a failure that rebuilds the form keeps what
            // was typed.
            loginAddressDraft = address;
            loginUserDraft = userField.getText().toString();
            loginNameDraft = accessNameField == null ? "" : accessNameField.getText().toString().trim();
            String user = userField.getText().toString().trim();
            String password = passwordField.getText().toString();
            // Both user and password are required. The exception is caught below and its message
            // shown.
            if (user.isEmpty() || password.isEmpty()) {
                throw new IllegalArgumentException("Preencha usuário e senha.");
            }
            // The access mode is recorded and earlier activation account keys are removed before
            // the new login.
            prefs.edit().putString("license_access_mode", code.isEmpty() ? "direct" : "partner")
                    .remove("activation_account").remove("activation_attempt_account").apply();
            if (!code.isEmpty()) {
                // The password field is cleared before loading, so the form rebuilt on failure
                // starts without it.
                passwordField.setText("");
                prefs.edit().putString("pending_source_label", loginNameDraft).apply();
                resolveAndLoad(code, user, password);
            } else {
                // The portal branch builds the source URL from address, user and password, with
                // "hls" or "ts" matching the stream output.
                String api = ConnectionConfig.xtream(address, user, password, streamOutput.equals("hls") ? "hls" : "ts");
                passwordField.setText("");
                prefs.edit().putString("pending_source_label", loginNameDraft).apply();
                load(api, "Xtream", false);
            }
        } catch (IllegalArgumentException error) {
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.setText(error.getMessage());
        }
    }

    private void resolveAndLoad(String code, String user, String password) {
        resolveAndLoad(code, user, password, false);
    }

    /**
     * Stores the code and credentials as pending, applies the code to brand assets and starts an
     * import with an empty link, so the service resolves the source from the code.
     */
    private void resolveAndLoad(String code, String user, String password, boolean silent) {
        pendingCode = code;
        pendingUser = user;
        pendingPassword = password;
        BrandAssets.useCode(this, code);
        startImport("", "Servidor", code, user, password, silent);
    }

    private void load(String link, String label) {
        load(link, label, false);
    }

    private void load(String link, String label, boolean silent) {
        startImport(link, label, "", "", "", silent);
    }

    /**
     * Starts a catalog import. When silent and a catalog is already usable, it runs in the
     * background under the current screen; otherwise the screen is replaced by the loading
     * overlay.
     */
    private void startImport(String link, String label, String code, String user, String password, boolean silent) {
        if (silent && ready && catalog != null) {
            CatalogImportService.State current = CatalogImportService.state;
            // A background refresh is not started twice. A running import is simply left to
            // finish.
            if (current != null && current.running) return;
            refreshInBackground = true;
            CatalogImportService.start(this, link, label, code, user, password, streamOutput, true);
            observeImport();
            Toast.makeText(this, "Atualizando a lista em segundo plano…", Toast.LENGTH_SHORT).show();
            return;
        }
        // A foreground import drops cached guide summaries, since channel URLs may change with the
        // new source.
        epgSummaries.clear();
        sourceType = label;
        loading = true;
        ready = false;
        loginMessage = "";
        releasePreview();
        resetScreen(false);
        showContentLoading();
        CatalogImportService.start(this, link, label, code, user, password, streamOutput, silent);
        observeImport();
    }

    /**
     * Registers importListener once. Later calls replay the current service state, so a screen
     * built meanwhile sees the latest progress or result.
     */
    private void observeImport() {
        if (observingImport) {
            if (CatalogImportService.state != null) importChanged(CatalogImportService.state);
            return;
        }
        observingImport = true;
        CatalogImportService.observe(importListener);
    }

    /**
     * Applies import progress and results. Running states update the overlay; a finished state
     * either reports failure or installs the new catalog and rebuilds a screen.
     */
    private void importChanged(CatalogImportService.State state) {
        // States still arriving after onStop or signOut detached the listener are ignored.
        if (isDestroyed() || !observingImport) return;
        if (state.running) {
            // Progress of a background refresh is not shown while the current catalog is in use.
            if (ready && !loading) return;
            loading = true;
            ready = false;
            if (contentLoading == null) showContentLoading();
            contentLoading.totals(state.movies, state.series, state.channels);
            contentLoading.progress(state.received, state.expected, state.bytes, state.totalBytes);
            contentLoading.status(state.status);
            if (loginStatus != null) loginStatus.setText(state.status);
            return;
        }
        // A finished state is applied once, even though observeImport and the service can both
        // deliver it.
        if (appliedImport == state.id) return;
        // For a background refresh, the current screen is captured before the catalog changes, so
        // it can be rebuilt against the new catalog.
        Bundle restoredState = refreshInBackground && ready ? navigationState() : null;
        appliedImport = state.id;
        // The service state is cleared only if it is still this one, leaving any newer import
        // untouched.
        if (CatalogImportService.state == state) CatalogImportService.state = null;
        if (state.error != null) {
            // A foreground failure goes to login with the error. A background failure keeps the
            // saved catalog and only shows a toast.
            if (!refreshInBackground && (!ready || loading)) {
                failed(state.error);
                return;
            }
            refreshInBackground = false;
            Toast.makeText(this, "Atualização não concluída. Seu catálogo salvo foi mantido.", Toast.LENGTH_LONG).show();
            return;
        }
        refreshInBackground = false;
        streamOutput = prefs.getString("stream_output", streamOutput);
        catalog = state.catalog;
        overview = state.overview;
        // A device revision recorded by applyManagedDevice becomes current only after its import
        // succeeds.
        if (prefs.contains("pending_device_revision")) {
            prefs.edit().putInt("device_revision", prefs.getInt("pending_device_revision", 0))
                    .remove("pending_device_revision").apply();
        }
        source = state.address;
        sourceType = state.type;
        rememberSource();
        prefs.edit().putBoolean("catalog_ready_notice", true).apply();
        ready = true;
        loading = false;
        pendingPassword = "";
        loginAddressDraft = "";
        loginUserDraft = "";
        loginNameDraft = "";
        if (restoredState != null) {
            pendingNavigation = restoredState;
        } else if (pendingNavigation == null) {
            tab = TAB_HOME;
            query = "";
            category = null;
        }
        // A fresh import with no screen to restore, not started from a chosen profile, hands over
        // to ProfileActivity and finishes this activity.
        if (restoredState == null && pendingNavigation == null
                && !getIntent().getBooleanExtra("profile_selected", false)) {
            dismissContentLoading();
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
            return;
        }
        // Setup ends with the import: the licence panel covers the catalog until the licence holds.
        LicenseGate.show(this);
        if (contentLoading != null) contentLoading.complete();
        // Keep the loading screen up until its remaining time has passed.
        long delay = contentLoading == null ? 0 : contentLoading.remaining();
        Profiles.raw(this).edit().putBoolean("initial_catalog_brand_seen", true).apply();
        if (delay > 0) {
            long token = generation;
            ui.postDelayed(() -> {
                // The delayed rebuild is dropped if the user navigated, signed out or a results
                // screen was already built meanwhile.
                if (isDestroyed() || generation != token || !ready || resultsBox != null) return;
                showRestoredScreen();
                refreshNotices();
                refreshBrand();
            }, delay);
            return;
        }
        showRestoredScreen();
        refreshNotices();
        refreshBrand();
    }

    /**
     * Returns to the login form with the message, re-enabling connect as a retry and hiding
     * cancel.
     */
    private void failed(String message) {
        dismissContentLoading();
        loading = false;
        ready = false;
        restoringCache = false;
        importControl = null;
        loginMessage = message;
        // From the chooser, a failure opens the form that fits: the code form (1) when a code is
        // saved, else the portal form (2).
        if (loginMethod == 0) loginMethod = prefs.getString("access_code", "").isEmpty() ? 2 : 1;
        showLogin();
        loginStatus.setVisibility(View.VISIBLE);
        loginStatus.setText(message);
        enter.setEnabled(true);
        enter.setAlpha(1f);
        enter.setText("TENTAR NOVAMENTE");
        cancel.setVisibility(View.GONE);
    }

    /**
     * Maps an exception to user text: network and argument errors keep their own message,
     * transport errors use NetworkClient.describe, other I/O errors get a storage hint and
     * anything else a generic retry text.
     */
    private String localError(Exception error) {
        if (error instanceof NetworkClient.Failure || error instanceof IllegalArgumentException) {
            return error.getMessage();
        }
        if (error instanceof SocketException || error instanceof UnknownHostException
                || error instanceof InterruptedIOException || error instanceof SSLException) {
            return NetworkClient.describe(error);
        }
        if (error instanceof IOException) {
            return "Não foi possível receber ou salvar o catálogo. Confira a conexão e o espaço livre do aparelho.";
        }
        return "Não foi possível abrir o catálogo. Tente novamente.";
    }

    private void refreshConfig() {
        refreshConfig(false);
    }

    /**
     * Fetches remote config for the saved access code on noticeWorker and applies it. A changed
     * remote revision rebuilds home or settings, and a requested catalog refresh is then offered.
     */
    private void refreshConfig(boolean manual) {
        long now = SystemClock.elapsedRealtime();
        // Skips while a fetch runs, and for automatic calls within 60 seconds of the last one.
        // Example: the 30-second poll fetches on every second tick.
        if (configFetching || !manual && configChecked > 0 && now - configChecked < CONFIG_REFRESH_MS) return;
        configFetching = true;
        String code = prefs.getString("access_code", "");
        noticeWorker.execute(() -> {
            try {
                JSONObject payload = RemoteConfig.fetcher.fetch(code);
                ui.post(() -> {
                    configFetching = false;
                    // The result is dropped if the access code changed during the fetch, since it
                    // belongs to another account.
                    if (isDestroyed() || !code.equals(prefs.getString("access_code", ""))) return;
                    try {
                        String previous = prefs.getString("remote_revision", "");
                        RemoteConfig.apply(this, code, payload);
                        if (manual) Toast.makeText(this, "Configurações sincronizadas.", Toast.LENGTH_SHORT).show();
                        configChecked = SystemClock.elapsedRealtime();
                        streamOutput = prefs.getString("stream_output", streamOutput);
                        // A new remote revision rebuilds only the home screen (no query, not
                        // searching) or the settings screens. Grids and details keep their state.
                        if (!previous.equals(prefs.getString("remote_revision", "")) && ready && !loading) {
                            if (tab == TAB_HOME && query.isEmpty() && !searching) showExplore();
                            else if (tab == 3) {
                                if (auxiliary.equals("advanced")) showAdvancedSettings();
                                else showSettings();
                            }
                        }
                        offerCatalogRefresh();
                    } catch (IOException ignored) {
                        if (manual) Toast.makeText(this, "Não foi possível sincronizar. As opções salvas foram mantidas.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException ignored) {
                ui.post(() -> {
                    configFetching = false;
                    if (manual && !isDestroyed()) {
                        Toast.makeText(this, "Não foi possível sincronizar. Confira a conexão.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Offers once per activity instance to reload the catalog when remote config flagged a
     * refresh. Accepting clears the flag and starts a background import through the code or the
     * saved source.
     */
    private void offerCatalogRefresh() {
        if (!ready || loading || configPrompted || !prefs.getBoolean("remote_refresh_pending", false)
                || isFinishing() || isDestroyed()) return;
        configPrompted = true;
        new AlertDialog.Builder(this)
                .setTitle("Atualização do catálogo disponível")
                .setMessage("Seu administrador solicitou uma atualização da lista. Seu histórico e favoritos serão mantidos.")
                .setPositiveButton("Atualizar agora", (dialog, id) -> {
                    prefs.edit().putBoolean("remote_refresh_pending", false).apply();
                    String code = prefs.getString("access_code", "");
                    if (code.isEmpty()) load(source, sourceType, true);
                    else resolveAndLoad(code, prefs.getString("access_user", ""),
                            prefs.getString("access_password", ""), true);
                })
                .setNegativeButton("Depois", null)
                .show();
    }

    /**
     * Adds a host for notice panels to a screen and fills it at once. Later notice fetches refill
     * the same host.
     */
    private void addNotices(LinearLayout parent) {
        noticeHost = EvsanixUi.column(this);
        parent.addView(noticeHost);
        renderNotices();
    }
    /**
     * Fills the banner with the first notice not dismissed and the host with one panel per
     * undismissed notice. Both stay empty when the notices belong to another access code.
     */
    private void renderNotices() {
        String code = prefs.getString("access_code", "");
        if (noticeBanner != null) {
            noticeBanner.setVisibility(View.GONE);
            noticeBanner.setText("");
            if (code.equals(noticeCode)) for (NoticeClient.Notice notice : notices) {
                if (!notice.dismissed(prefs, code)) {
                    noticeBanner.setText("● AVISO: " + notice.title + "  ›");
                    noticeBanner.setVisibility(View.VISIBLE);
                    noticeBanner.setContentDescription("Ler aviso: " + notice.title);
                    // Tapping the banner opens the full notice. "Li e fechar" marks it dismissed
                    // for this code and re-renders, which moves the banner to the next notice.
                    noticeBanner.setOnClickListener(v -> {
                        ScrollView scroller = new ScrollView(this);
                        TextView body = EvsanixUi.text(this, notice.message, 16, EvsanixUi.WHITE, false);
                        body.setPadding(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 16), EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 16));
                        scroller.addView(body);
                        new AlertDialog.Builder(this).setTitle(notice.title).setView(scroller)
                                .setPositiveButton("Li e fechar", (dialog, id) -> { notice.dismiss(prefs, code); renderNotices(); })
                                .setNegativeButton("Ler depois", null).show();
                    });
                    break;
                }
            }
        }
        // Screens without a notice host stop after the banner.
        if (noticeHost == null) return;
        noticeHost.removeAllViews();
        if (!code.equals(noticeCode)) return;
        for (NoticeClient.Notice notice : notices) {
            if (notice.dismissed(prefs, code)) continue;
            LinearLayout row = panel();
            row.setBackground(EvsanixUi.round(this, 0xff30154e, 20, true));
            add(row, EvsanixUi.text(this, "AVISO LUMENTV", 11, EvsanixUi.ACCENT, true), 8);
            add(row, EvsanixUi.text(this, notice.title, 18, EvsanixUi.WHITE, true), 8);
            add(row, EvsanixUi.text(this, notice.message, 14, EvsanixUi.WHITE, false), 12);
            TextView close = EvsanixUi.button(this, "Li e fechar ×", true);
            close.setContentDescription("Fechar aviso: " + notice.title);
            close.setOnClickListener(v -> { notice.dismiss(prefs, code); renderNotices(); });
            row.addView(close);
            add(noticeHost, row, 18);
        }
    }
    /**
     * Fetches notices for the saved code unless the same code was checked within 30 seconds. A
     * successful result is cached in preferences and rendered; a failure leaves the old notices.
     */
    private void refreshNotices() {
        String code = prefs.getString("access_code", "");
        long now = SystemClock.elapsedRealtime();
        if (code.equals(noticeCode) && noticeChecked > 0 && now - noticeChecked < NOTICE_REFRESH_MS) return;
        if (noticeFetching) return;
        noticeFetching = true;
        noticeWorker.execute(() -> {
            try {
                List<NoticeClient.Notice> fresh = NoticeClient.fetcher.fetch(code);
                ui.post(() -> {
                    noticeFetching = false;
                    // A result for a code that changed during the fetch is discarded.
                    if (isDestroyed() || !code.equals(prefs.getString("access_code", ""))) return;
                    noticeChecked = SystemClock.elapsedRealtime();
                    notices = fresh;
                    noticeCode = code;
                    prefs.edit().putString("notice_cache_code", code).putString("notice_cache", NoticeClient.encode(fresh)).apply();
                    renderNotices();
                });
            } catch (IOException ignored) {
                ui.post(() -> noticeFetching = false);
            }
        });
    }

    /**
     * Adds the home hero: a swipeable carousel of artwork cards picked by DailyFeature.rotation
     * from the featured movies and series, with dot indicators under it.
     */
    private void addDailyHero(LinearLayout root) {
        java.util.ArrayList<PlaylistParser.Entry> eligible = new java.util.ArrayList<>(featured(ContentKind.MOVIE));
        eligible.addAll(featured(ContentKind.SERIES));
        // The rotation gets the day and a seed made of the source and profile id, with 8 as its
        // last argument.
        java.util.List<PlaylistParser.Entry> items = DailyFeature.rotation(eligible, GameChannels.day(), source + Profiles.id(prefs), 8);
        // The day key is stored even when no items qualify, so dailyTick does not rebuild home
        // every minute for nothing.
        dailyHeroDay = HomePeriod.key();
        if (items.isEmpty()) return;
        // Hero height is 1.36 times the screen width in dp, kept between 330 and 600. Example: 360
        // dp gives 490 dp, and 480 dp gives 600.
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
            TextView sub = EvsanixUi.text(this, ContentKind.of(item) == ContentKind.SERIES ? "Série" : "Filme", 11, EvsanixUi.MUTED, false);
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
            final int selected = slide;
            dot.setContentDescription("Destaque " + (slide + 1));
            dot.setOnClickListener(view -> heroCarousel.select(selected, true));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 5), EvsanixUi.dp(this, 4));
            dotParams.setMargins(EvsanixUi.dp(this, 3), 0, EvsanixUi.dp(this, 3), 0);
            dots.addView(dot, dotParams);
            indicators.add(dot);
        }
        // On each slide change the selected dot turns white and 16 dp wide, and the others grey
        // and 4 dp wide.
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
        heroCarousel.select(0, false);
    }

    private void loadFeature(PlaylistParser.Entry item, ImageView backdrop, ImageView cover, TextView plot) {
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
        if (!featurePending.add(binding)) return;
        String currentSource = source;
        infoWorker.execute(() -> {
            try {
                ProviderInfo.Details details = providerInfo.details(currentSource, item);
                ui.post(() -> {
                    featurePending.remove(binding);
                    if (isDestroyed() || !currentSource.equals(source)) return;
                    if (featureDetails.size() > 100) featureDetails.clear();
                    featureDetails.put(binding, details);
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
                ui.post(() -> featurePending.remove(binding));
            }
        });
    }

    private void cardPlot(PlaylistParser.Entry entry, LinearLayout box) {
        TextView plot = EvsanixUi.text(this, ContentKind.of(entry) == ContentKind.SERIES ? entry.group : "", 11, EvsanixUi.MUTED, false);
        plot.setMaxLines(2); plot.setEllipsize(TextUtils.TruncateAt.END);
        ProviderInfo.Details cached = featureDetails.get(source + "|" + entry.url);
        if (cached != null && !cached.plot.isEmpty()) plot.setText(cached.plot);
        if (plot.length() == 0) plot.setVisibility(View.GONE);
        add(box, plot, 7);
        cardPlotViews.computeIfAbsent(source + "|" + entry.url, ignored -> new java.util.ArrayList<>()).add(new java.lang.ref.WeakReference<>(plot));
    }

    private String origin() {
        return "Acesso conectado";
    }

    /**
     * Builds the home screen: header with profile, sync and settings buttons, notices, the daily
     * hero and the shelves in resultsBox. Without a ready catalog it shows login instead.
     */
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
        String greeting = (hour < 12 ? "Bom dia" : (hour < 18 ? "Boa tarde" : "Boa noite")) + " – o que vamos assistir hoje?";
        welcome.addView(EvsanixUi.text(this, greeting, 9, EvsanixUi.MUTED, false));
        top.addView(welcome, new LinearLayout.LayoutParams(0, -2, 1f));
        String[] tools = new String[]{"P", "↻", "⚙"};
        for (String tool : tools) {
            TextView button = EvsanixUi.text(this, tool, 20, EvsanixUi.WHITE, false);
            button.setGravity(Gravity.CENTER);
            if (tool.equals("P")) {
                String profileName = Profiles.current(prefs).optString("name", "P");
                // The profile button shows the upper-case first letter of the profile name, or "P"
                // when the name is empty.
                button.setText(profileName.isEmpty() ? "P" : profileName.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
                button.setTextSize(12);
                button.setIncludeFontPadding(false);
                button.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF813BDF, 0xFF3E42DB}));
                ((GradientDrawable) button.getBackground()).setCornerRadius(EvsanixUi.dp(this, 16));
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, tool.equals("P") ? 28 : 36), EvsanixUi.dp(this, tool.equals("P") ? 28 : 44));
            buttonParams.leftMargin = EvsanixUi.dp(this, 7);
            top.addView(button, buttonParams);
            button.setContentDescription(tool.equals("↻") ? "Sincronizar lista" : (tool.equals("P") ? "Perfis" : "Ajustes"));
            button.setOnClickListener(view -> {
                if (tool.equals("↻")) {
                    // Sync reloads the current source in the background, keeping this screen until
                    // the import finishes.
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
        // Progress and status views are created but not added, so requestResults can hide and
        // clear them on home without null checks.
        searchProgress = new LoadingIndicator(this);
        searchProgress.setVisibility(View.GONE);
        resultsStatus = EvsanixUi.text(this, "", 11, EvsanixUi.MUTED, false);
        resultsStatus.setVisibility(View.GONE);
        resultsBox = EvsanixUi.column(this);
        root.addView(resultsBox);
        renderShelves();
        // The one-time flag set by importChanged shows the ready notice after the first screen is
        // laid out.
        if (prefs.getBoolean("catalog_ready_notice", false)) {
            prefs.edit().remove("catalog_ready_notice").apply();
            ui.post(this::showReadyNotice);
        }
    }


    /**
     * Cancels the notice animation and removes the panel. It can be called any number of times.
     */
    private void dismissReadyNotice() {
        if (readyNotice != null) {
            readyNotice.animate().cancel();
            stage.removeView(readyNotice);
            readyNotice = null;
        }
    }

    /**
     * Shows a small "ready" panel in the middle of the stage with a 180 ms fade and scale in, then
     * fades it out 1.3 seconds later.
     */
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

        TextView subtitle = EvsanixUi.text(this, "Tudo certo!", 10, EvsanixUi.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        panel.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        panel.setContentDescription("Catálogo pronto");

        dismissReadyNotice();
        readyNotice = panel;
        stage.addView(panel, new FrameLayout.LayoutParams(EvsanixUi.dp(this, 156), -2, Gravity.CENTER));
        panel.setAlpha(0f);
        panel.setScaleX(0.94f);
        panel.setScaleY(0.94f);
        panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        ui.postDelayed(() -> {
            // Skips the fade-out if the panel was already removed, for example by a screen reset.
            if (panel.getParent() != stage) return;
            panel.animate().alpha(0f).setDuration(180).withEndAction(() -> stage.removeView(panel)).start();
        }, 1300L);
    }

    /**
     * Builds the search screen: field, kind and facet chips, a progress spinner, a status line and
     * a paging grid. It shows the empty card or requests results for the current filters.
     */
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
        addChip(categories, "Filmes", searchKind == ContentKind.MOVIE, () -> {
            searchKind = ContentKind.MOVIE; searchFacet = null; query = "";
            showSearch();
        });
        addChip(categories, "Séries", searchKind == ContentKind.SERIES, () -> {
            searchKind = ContentKind.SERIES; searchFacet = null; query = "";
            showSearch();
        });
        String[] facets = {"Ação", "Esportes", "Novidades"};
        for (String facet : facets) {
            // Each facet maps to a route "search-action", "search-sports" or "search-new". Picking
            // one clears the text and kind filters.
            addChip(categories, facet, ("search-"+(facet.equals("Ação") ? "action" : facet.equals("Esportes") ? "sports" : "new")).equals(searchFacet), () -> {
                searchFacet = "search-"+(facet.equals("Ação") ? "action" : facet.equals("Esportes") ? "sports" : "new");
                query = ""; searchKind = ContentKind.ALL; showSearch();
            });
        }
        // The collections chip is shown unless remote config turned it off.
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
        // With no text, kind or facet there is nothing to search, so the empty card is shown
        // instead of a request.
        if (query.trim().isEmpty() && searchKind == ContentKind.ALL && searchFacet == null) emptySearch();
        else requestResults(restoredOffset());
    }

    /**
     * Lists the known collections by title and opens the one picked.
     */
    private void chooseCollection() {
        String[] collections = new String[ContentCollection.KEYS.length];
        for (int i = 0; i < collections.length; i++) collections[i] = ContentCollection.title(ContentCollection.KEYS[i]);
        new AlertDialog.Builder(this)
                .setTitle("Coleções da minha lista")
                .setItems(collections, (dialog, which) -> openCollection(ContentCollection.KEYS[which]))
                .setNegativeButton("Voltar", null)
                .show();
    }

    /**
     * Returns the installed version name, or an empty string if the package lookup fails.
     */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /**
     * Formats a count with Brazilian Portuguese grouping. Example: 12345 becomes "12.345".
     */
    private String number(long value) {
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(value);
    }

    /**
     * Rebuilds the home shelves in order: kids rails for kids profiles, continue watching,
     * discovery, live, movies and series samples, already watched, then recommendations.
     */
    private void renderShelves() {
        // Does nothing off the home screen: without a shelf container, while searching or on an
        // auxiliary screen.
        if (resultsBox == null || searching || !auxiliary.isEmpty()) {
            return;
        }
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
        addFeatured(resultsBox, ContentKind.LIVE, "Ao vivo agora");
        addFeatured(resultsBox, ContentKind.MOVIE, HomePeriod.movies(HomePeriod.now()));
        addFeatured(resultsBox, ContentKind.SERIES, "Séries para maratonar");
        addWatchShelf(true);
        addRecommendationShelf();
    }

    /**
     * Collects up to 20 distinct entries of one kind from the overview shelves, skipping entries
     * the profile may not see and adult entries. Shelf order is kept, and duplicates collapse by
     * URL.
     */
    private java.util.List<PlaylistParser.Entry> featured(int kind) {
        Map<String, PlaylistParser.Entry> selected = new LinkedHashMap<>();
        for (CatalogStore.Shelf shelf : overview.shelves) {
            if (shelf.kind != kind) {
                continue;
            }
            for (PlaylistParser.Entry item : shelf.items) {
                if (ContentKind.of(item) == kind && Profiles.allowed(prefs, item) && !ParentalControl.adult(item) && selected.size() < 20) {
                    selected.put(item.url, item);
                }
            }
        }
        return new ArrayList<>(selected.values());
    }

    /**
     * Adds one horizontal shelf of sample posters with a "Ver tudo" link opening that kind's grid.
     * A kind with no sample adds nothing.
     */
    private void addFeatured(LinearLayout content,int kind,String label){
        List<PlaylistParser.Entry> sample=featured(kind);
        if(sample.isEmpty())return;
        LinearLayout title=EvsanixUi.row(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(EvsanixUi.text(this,label,14,EvsanixUi.WHITE,true),
                new LinearLayout.LayoutParams(0,-2,1));
        TextView more=EvsanixUi.text(this,"Ver tudo",10,EvsanixUi.MUTED,false);
        more.setPadding(EvsanixUi.dp(this,8),EvsanixUi.dp(this,12),0,EvsanixUi.dp(this,12));
        more.setOnClickListener(view->openKind(kind,null));
        title.addView(more);
        add(content,title,8);
        HorizontalScrollView cards=new HorizontalScrollView(this);
        cards.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        for(PlaylistParser.Entry entry:sample){
            int width=EvsanixUi.railWidth(this);
            // Card height depends on kind and context: 0.64 of the width for live, 1.05 on the
            // library tab outside a collection, else 1.45. Example: a 300 px rail gives 192 px for
            // live.
            int height=Math.round(width*(
                    kind==ContentKind.LIVE?.64f:(tab==TAB_LIBRARY&&collection==null?1.05f:1.45f)));
            LinearLayout card=poster(entry,width,height);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,-2);
            params.rightMargin=EvsanixUi.dp(this,8);
            row.addView(card,params);
        }
        cards.addView(row);
        add(content,cards,18);
    }
    /**
     * Opens the game sheet on its own executor. Playing goes through play(), and the live link
     * navigates to the live tab.
     */
    private void openGame(JSONObject game){
        GameSheet.open(this,prefs,catalog,gamesWorker,ui,artwork,game,
                this::play,()->navigate(1));
    }
    /**
     * Builds kids rails for live, movies and series one kind at a time on kidsWorker, advancing a
     * three-step progress bar after each kind.
     */
    private void addKidsHome(){
        // A previous kids build still running is interrupted, so two builds never fill rails at
        // once.
        if(kidsTask!=null)kidsTask.cancel(true);
        LinearLayout box=EvsanixUi.column(this);
        add(resultsBox,box,0);
        String user=Profiles.id(prefs);
        CatalogStore currentCatalog=catalog;
        TextView status=EvsanixUi.text(this,"Carregando catálogo infantil…",14,EvsanixUi.MUTED,false);
        add(box,status,8);
        ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setMax(3);
        add(box,progress,8);
        kidsTask=kidsWorker.submit(()->{
            try{
                int[]kinds={ContentKind.LIVE,ContentKind.MOVIE,ContentKind.SERIES};
                long total=0;
                for(int i=0;i<kinds.length;i++){
                    int kind=kinds[i];
                    // An interrupt between kinds (new build or screen reset) stops the loop before
                    // the next query.
                    if(Thread.currentThread().isInterrupted())return;
                    CatalogStore.Page page=currentCatalog.kidsPage(
                            null,"",null,null,0L,kind);
                    total+=page.total;
                    int finished=i+1;
                    ui.post(()->{
                        if(!currentKidsHost(box,user,currentCatalog))return;
                        progress.setProgress(finished);
                        status.setText("Catálogo infantil: "+finished+" de 3 categorias prontas");
                        // A kind with no kids entries advances the progress but adds no rail.
                        if(page.total==0)return;
                        add(box,EvsanixUi.text(this,ContentKind.title(kind)+" infantis",20,
                                EvsanixUi.WHITE,true),12);
                        HorizontalScrollView rail=new HorizontalScrollView(this);
                        LinearLayout row=EvsanixUi.row(this);
                        for(PlaylistParser.Entry entry:page.entries.subList(0,Math.min(10,
                                page.entries.size()))) {
                            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                                    EvsanixUi.railWidth(this),-2);
                            params.rightMargin=EvsanixUi.dp(this,12);
                            row.addView(poster(entry,EvsanixUi.railWidth(this),
                                    Math.round(EvsanixUi.railWidth(this)*
                                            (kind==ContentKind.LIVE?.64f:1.45f))),params);
                        }
                        rail.addView(row);
                        add(box,rail,20);
                    });
                }
                // The summary uses the sum of all three totals. Zero says no kids content was
                // found in this source.
                long finalTotal=total;
                ui.post(()->{
                    if(!currentKidsHost(box,user,currentCatalog))return;
                    progress.setVisibility(View.GONE);
                    status.setText(finalTotal==0
                            ?"Nenhum conteúdo identificado como infantil nesta fonte."
                            :"Catálogo infantil pronto");
                });
            }catch(Exception error){
                // An interrupted build posts nothing. Other errors show a retry button that
                // rebuilds all shelves.
                if(!Thread.currentThread().isInterrupted())ui.post(()->{
                    if(!currentKidsHost(box,user,currentCatalog))return;
                    progress.setVisibility(View.GONE);
                    status.setText("Não foi possível abrir o catálogo infantil. "+
                            localError(error));
                    TextView retry=EvsanixUi.button(this,"Tentar novamente",false);
                    retry.setOnClickListener(view->renderShelves());
                    add(box,retry,12);
                });
            }
        });
    }
    /**
     * A kids reply is applied only while its box is still in the shelf container, the catalog is
     * the same and the same kids profile is active.
     */
    private boolean currentKidsHost(LinearLayout box,String user,CatalogStore expectedCatalog){
        return !isDestroyed()&&box.getParent()==resultsBox&&catalog==expectedCatalog&&
                Profiles.kids(prefs)&&user.equals(Profiles.id(prefs));
    }
    /**
     * Adds a "because you watched" shelf seeded from watch history. A placeholder box is added now
     * so the shelf keeps its place, and filled when the picks arrive.
     */
    private void addRecommendationShelf(){
        Set<String>finished=new HashSet<>();
        WatchHistory.Item seedItem=null;
        for(WatchHistory.Item item:WatchHistory.all(prefs)){
            if(item.live)continue;
            if(item.completed)finished.add(Recommendations.identity(item.entry));
            // The seed is the first non-live history item that was completed or watched for at
            // least 60 seconds and is allowed for the profile. Completed items are excluded from
            // picks.
            if(seedItem==null&&(item.completed||item.position>=60_000)&&
                    Profiles.allowed(prefs,item.entry))seedItem=item;
        }
        if(seedItem==null)return;
        PlaylistParser.Entry seed=seedItem.entry;
        LinearLayout box=EvsanixUi.column(this);
        add(resultsBox,box,0);
        String expectedSource=this.source;
        worker.execute(()->{
            try{
                List<PlaylistParser.Entry> picks=Recommendations.select(seed,
                        catalog.recommendationCandidates(seed),finished,
                        providerInfo.recommendationMetadata(expectedSource),8);
                    ui.post(()->{
                        // The reply is dropped if the source changed, the box was removed by a
                        // rebuild or nothing was picked.
                        if(isDestroyed()||!expectedSource.equals(this.source)||
                                box.getParent()!=resultsBox||picks.isEmpty())return;
                    add(box,EvsanixUi.text(this,"Porque você assistiu "+
                            SeriesEpisode.of(seed.name).title,19,EvsanixUi.WHITE,true),12);
                    HorizontalScrollView rail=new HorizontalScrollView(this);
                    rail.setHorizontalScrollBarEnabled(false);
                    LinearLayout row=EvsanixUi.row(this);
                    for(PlaylistParser.Entry pick:picks){
                        // Picks are filtered by profile again, since recommendation candidates are
                        // not filtered for kids profiles.
                        if(!Profiles.allowed(prefs,pick))continue;
                        LinearLayout card=poster(pick,EvsanixUi.railWidth(this),
                                Math.round(EvsanixUi.railWidth(this)*1.45f));
                        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                                EvsanixUi.railWidth(this),-2);
                        params.rightMargin=EvsanixUi.dp(this,12);
                        row.addView(card,params);
                    }
                    rail.addView(row);
                    add(box,rail,24);
                });
            }catch(IOException ignored){}
        });
    }
    private void addCollectionShortcuts(){
        add(resultsBox,EvsanixUi.text(this,"Escolha o que assistir",19,EvsanixUi.WHITE,true),12);
        HorizontalScrollView rail=new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        for(String id:ContentCollection.KEYS){
            LinearLayout tile=paddedColumn(12);tile.setMinimumHeight(EvsanixUi.dp(this,150));
            tile.setGravity(Gravity.CENTER);
            boolean football=id.equals("football");
            tile.setBackground(EvsanixUi.round(this,football?Color.rgb(63,24,112):EvsanixUi.CARD,
                    20,true));
            FrameLayout logoFrame=new FrameLayout(this);
            logoFrame.setBackground(EvsanixUi.round(this,id.equals("disney")||
                    id.equals("hbo")?Color.rgb(245,243,250):EvsanixUi.INPUT,14,false));
            if(football||id.equals("novelas")){
                logoFrame.addView(new CollectionArt(this,football),new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                ImageView logo=new ImageView(this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setPadding(EvsanixUi.dp(this,8),EvsanixUi.dp(this,12),
                        EvsanixUi.dp(this,8),EvsanixUi.dp(this,12));
                int image=id.equals("netflix")?R.drawable.collection_netflix:
                        id.equals("globoplay")?R.drawable.collection_globoplay:
                        id.equals("disney")?R.drawable.collection_disney:
                        R.drawable.collection_hbo;
                logo.setImageResource(image);
                logoFrame.addView(logo,new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tile.addView(logoFrame,new LinearLayout.LayoutParams(-1,EvsanixUi.dp(this,76)));
            gap(tile,10);TextView title=EvsanixUi.text(this,ContentCollection.title(id),16,
                    EvsanixUi.WHITE,true);title.setGravity(Gravity.CENTER);tile.addView(title);
            if(id.equals("football")){
                TextView live=EvsanixUi.text(this,"CANAIS E JOGOS AO VIVO",9,
                        EvsanixUi.ACCENT,true);
                live.setGravity(Gravity.CENTER);add(tile,live,0);
            }
            EvsanixUi.remoteTarget(tile,20);tile.setContentDescription("Abrir "+
                    ContentCollection.title(id));
            tile.setOnClickListener(view->openCollection(id));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    EvsanixUi.dp(this,football?178:150),-2);
            params.rightMargin=EvsanixUi.dp(this,12);row.addView(tile,params);
        }
        rail.addView(row);add(resultsBox,rail,24);
    }
    /**
     * Opens a collection grid with all other filters cleared. Football runs on the live tab, and
     * every other collection on the library tab with all kinds.
     */
    private void openCollection(String id){
        searching=false;auxiliary="";releasePreview();collection=id;query="";category=null;
        pageOffset=0;onlyFavorites=false;detailEntry=null;
        if(id.equals("football")){
            // A previewed channel outside the football collection is dropped, so the preview does
            // not show a channel the grid lacks.
            if(selectedChannel!=null&&!ContentCollection.matches(id,selectedChannel))
                selectedChannel=null;
            tab=TAB_LIVE;showCatalog(true);
        } else {tab=TAB_LIBRARY;libraryKind=ContentKind.ALL;showCatalog(false);}
    }
    /**
     * Adds a history shelf of non-live, allowed entries: unfinished ones for continue watching, or
     * completed ones for already watched. Nothing is added when none match.
     */
    private void addWatchShelf(boolean completed){
        List<WatchHistory.Item> items=new ArrayList<>();
        for(WatchHistory.Item item:WatchHistory.all(prefs)){
            if(!item.live&&ContentKind.of(item.entry)!=ContentKind.LIVE&&
                    item.completed==completed&&Profiles.allowed(prefs,item.entry))items.add(item);
        }
        if(items.isEmpty())return;
        add(resultsBox,EvsanixUi.text(this,completed?"Já assistidos":"Continuar assistindo",
                19,EvsanixUi.WHITE,true),12);
        HorizontalScrollView rail=new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        for(WatchHistory.Item item:items){
            int height=Math.round(EvsanixUi.railWidth(this)*(item.live?.64f:1.45f));
            LinearLayout card=poster(item.entry,EvsanixUi.railWidth(this),height);
            String status=item.live?"Retomar canal ao vivo":item.completed?
                    "Assistido • ver novamente"
                    :"Parou em "+watchTime(item.position);
            // Unfinished items with a known duration show both times. Example: "Parou em 12:05 de
            // 1:45:00".
            if(!item.live&&!item.completed&&item.duration>0)
                status+=" de "+watchTime(item.duration);
            add(card,EvsanixUi.text(this,status,11,EvsanixUi.MUTED,false),6);
            card.setOnClickListener(view->{
                if(item.live){openKind(ContentKind.LIVE,item.entry.group);
                    selectChannel(item.entry);}
                else play(item.entry);
            });
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    EvsanixUi.railWidth(this),-2);params.rightMargin=EvsanixUi.dp(this,12);
            row.addView(card,params);
        }
        rail.addView(row);add(resultsBox,rail,24);
    }
    /**
     * Formats milliseconds as h:mm:ss from one hour up, else m:ss. Example: 3,725,000 ms gives
     * "1:02:05" and 125,000 ms gives "2:05".
     */
    private String watchTime(long milliseconds){
        long seconds=milliseconds/1000;
        if(seconds>=3600)return String.format(Locale.ROOT,"%d:%02d:%02d",
                seconds/3600,(seconds/60)%60,seconds%60);
        return String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60);
    }
    /**
     * Opens the grid of one kind with an optional category preselected, clearing other filters.
     * Live goes to the live tab, and any other kind sets libraryKind on the library tab.
     */
    private void openKind(int kind,String group){
        searching=false;auxiliary="";releasePreview();collection=null;query="";category=group;
        pageOffset=0;onlyFavorites=false;
        if(kind==ContentKind.LIVE){tab=TAB_LIVE;showCatalog(true);}
        else {tab=TAB_LIBRARY;libraryKind=kind;showCatalog(false);}
    }
    /**
     * Kind used for page queries and remembered filters: live on the live tab, libraryKind on the
     * library tab, searchKind while searching, else ALL.
     */
    private int filterKind(){return tab==TAB_LIVE?ContentKind.LIVE:tab==TAB_LIBRARY?libraryKind:
            (searching?searchKind:ContentKind.ALL);}
    /**
     * Builds a catalog grid with a toolbar, notices, optional games section, category chips,
     * status and a paging grid, then requests the first page or the restored one.
     */
    private void showCatalog(boolean live){
        // The current favorites choice is remembered for this kind, so navigate can restore it
        // next time.
        favoriteModes.put(filterKind(),onlyFavorites);
        // The anime route has its own screen unless a collection is open.
        if(query.equals("anime")&&collection==null){showAnime(restoredOffset());return;}
        auxiliary="";
        if(!ready){showLogin();return;}
        resetScreen(true);
        LinearLayout column=paddedColumn(12);
        body.addView(column,new LinearLayout.LayoutParams(-1,-1));
        // Title order: collection title (football shows as "Esportes"), then live, anime, series,
        // and movies for any other library kind.
        add(column,toolbar(collection!=null?(collection.equals("football")?"Esportes":ContentCollection.title(collection)):live?"Ao Vivo":query.equals("anime")?
                "Animes":(libraryKind==ContentKind.SERIES?"Séries":"Filmes"),()->navigate(0),
                ()->load(source,sourceType,true)),6);
        addNotices(column);
        if(collection!=null)Discovery.section(this,prefs,column,artwork,
                new Discovery.Search() {
                    @Override
                    public void open(String text,boolean global){searchDiscovery(text,global);}
                    @Override
                    public void game(JSONObject game){openGame(game);}
                },"games","Jogos de hoje","");
        // Plain grids get every category of the kind. Collections get only categories that
        // ContentCollection.category accepts for them, and no chips when none do.
        if(collection==null&&!query.equals("anime"))addCategoryChips(column,filterKind());
        else if(collection!=null){
            List<String> available=new ArrayList<>();
            for(String item:overview.categories(filterKind()))if(ContentCollection.category(
                    collection,item))available.add(item);
            if(!available.isEmpty())addCategoryChips(column,available);
        }
        searchProgress=new LoadingIndicator(this);searchProgress.setIndeterminate(true);
        searchProgress.setVisibility(View.GONE);add(column,searchProgress,2);
        resultsStatus=EvsanixUi.text(this,"Organizando catálogo…",10,EvsanixUi.MUTED,false);
        add(column,resultsStatus,4);
        grid=new GridView(this);
        // Live channels use the wider live columns only outside collections, where channel cards
        // are taller.
        grid.setNumColumns(catalogColumns(live&&collection==null));
        grid.setHorizontalSpacing(EvsanixUi.dp(this,7));grid.setVerticalSpacing(EvsanixUi.dp(this,8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setClipToPadding(false);
        grid.setPadding(0,0,0,EvsanixUi.dp(this,4));
        column.addView(grid,new LinearLayout.LayoutParams(-1,0,1));
        enableContinuousCatalog();
        requestResults(restoredOffset());
    }
    private void addCategoryChips(LinearLayout column,int kind){
        addCategoryChips(column,overview.categories(kind));
    }
    private void addCategoryChips(LinearLayout column,List<String> categories){
        HorizontalScrollView rail=new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        TextView menu=EvsanixUi.button(this,"☷ Categorias",false);
        menu.setTextSize(10);menu.setMinHeight(EvsanixUi.dp(this,30));
        menu.setContentDescription("Categorias");
        menu.setOnClickListener(view->chooseCategory(categories));
        LinearLayout.LayoutParams menuParams=new LinearLayout.LayoutParams(-2,-2);
        menuParams.rightMargin=EvsanixUi.dp(this,7);row.addView(menu,menuParams);
        addChip(row,"Todos",category==null&&!onlyFavorites,()->{
            category=null;onlyFavorites=false;showCatalog(tab==TAB_LIVE);
        });
        addChip(row,"★ Favoritos",onlyFavorites,()->{
            onlyFavorites=true;category=null;showCatalog(tab==TAB_LIVE);
        });
        for(String item:categories){
            // Kids profiles only see categories Profiles.childSafe accepts.
            if(Profiles.kids(prefs)&&!Profiles.childSafe(item))continue;
            addChip(row,item,Objects.equals(category,item),()->{
                category=item;onlyFavorites=false;showCatalog(tab==TAB_LIVE);
            });
        }
        rail.addView(row);add(column,rail,10);
        // The key combines filter kind and collection, for example "2:null", so each grid
        // remembers its own rail scroll.
        String key=filterKind()+":"+collection;
        rail.setOnScrollChangeListener((view,x,y,oldX,oldY)->categoryScroll.put(key,x));
        // Restore the saved scroll unless the selected chip would be out of view.
        rail.post(()->{
            int saved=categoryScroll.getOrDefault(key,0);
            View selected=null;
            for(int i=0;i<row.getChildCount();i++)if(row.getChildAt(i).isSelected())
                selected=row.getChildAt(i);
            // If the selected chip lies outside the saved view, the rail scrolls to 12 dp before
            // it instead. Example: saved 0, rail 400 px wide, chip at 620 to 700 px: 700 exceeds
            // 400, so it scrolls to 620 minus 12 dp.
            int desired=selected!=null&&(selected.getLeft()<saved||selected.getRight()>
                    rail.getWidth()+saved)?Math.max(0,selected.getLeft()-
                    EvsanixUi.dp(this,12)):saved;
            rail.scrollTo(desired,0);
        });
    }
    /**
     * Adds a pill chip with the given label and action. The selected state is set on the view so
     * the rail restore can find the checked chip.
     */
    private void addChip(LinearLayout row,String text,boolean checked,Runnable action){
        TextView chip=EvsanixUi.button(this,text,checked);chip.setSelected(checked);chip.setTextSize(10);
        chip.setPadding(EvsanixUi.dp(this,10),EvsanixUi.dp(this,6),EvsanixUi.dp(this,10),
                EvsanixUi.dp(this,6));
        chip.setMinHeight(EvsanixUi.dp(this,30));
        chip.setBackground(MobileStyle.neutral(this,checked?EvsanixUi.WHITE:0xFF151923,18));
        chip.setTextColor(checked?EvsanixUi.BG:EvsanixUi.MUTED);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);
        params.rightMargin=EvsanixUi.dp(this,7);row.addView(chip,params);
        chip.setOnClickListener(view->action.run());
    }
    /**
     * Opens the category sheet with the categories this profile may see, preselecting the current
     * one. Picking one turns favorites off and rebuilds the grid.
     */
    private void chooseCategory(List<String> categories){
        List<String> visible=new ArrayList<>();
        for(String item:categories) {
            if(!Profiles.kids(prefs)||Profiles.childSafe(item)) visible.add(item);
        }
        // The category sheet reuses the same scroll key; tab!=TAB_LIVE tells it the catalog is not live.
        CategorySheet.show(this,visible,category,tab!=TAB_LIVE,filterKind()+":"+collection,
                item -> {onlyFavorites=false;category=item;showCatalog(tab==TAB_LIVE);});
    }

    /**
     * Adds the search field. Typing debounces a request by 350 ms, and the keyboard search action
     * records the query and searches at once.
     */
    private void addSearch(LinearLayout parent, String hint) {
        EditText input = EvsanixUi.input(this, hint, InputType.TYPE_CLASS_TEXT);
        input.setText(query); input.setTextSize(13f);
        input.setBackground(MobileStyle.neutral(this, 0xff101116, 18));
        input.setPadding(EvsanixUi.dp(this,38),EvsanixUi.dp(this,12),EvsanixUi.dp(this,14),EvsanixUi.dp(this,12));
        FrameLayout field = new FrameLayout(this);
        field.addView(input, new FrameLayout.LayoutParams(-1, EvsanixUi.dp(this, 52)));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(EvsanixUi.dp(this,18),EvsanixUi.dp(this,18),Gravity.CENTER_VERTICAL|Gravity.START);
        iconParams.leftMargin = EvsanixUi.dp(this,12); field.addView(new EvsanixUi.Icon(this,"search",EvsanixUi.WHITE),iconParams);
        add(parent, field, 12);
        input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){
                // Each keystroke clears the facet and restarts the delay. Example: typing "abc"
                // quickly sends one request 350 ms after the "c".
                query=s.toString();
                searchFacet = null;
                if(searchWork != null) ui.removeCallbacks(searchWork);
                searchWork = () -> requestResults(0); ui.postDelayed(searchWork, 350);
            }
            public void afterTextChanged(Editable s){}});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, action, event) -> { if(action==EditorInfo.IME_ACTION_SEARCH){
            recordSearch(query); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0); requestResults(0); return true; } return false; });
    }

    /**
     * Runs a discovery search: live searches open the live grid with the query, others open the
     * search screen for all kinds.
     */
    private void searchDiscovery(String value, boolean live) {
        searchFacet = null;
        releasePreview(); detailEntry = null; selectedChannel = null;
        collection = null; category = null; onlyFavorites = false;
        query = value; tab = live ? 1 : 0; pageOffset = 0;
        if (live) showCatalog(true);
        else { searching = true; searchKind = ContentKind.ALL; showSearch(); requestResults(0); }
    }

    /**
     * Stores a non-blank query in recent searches. Adding a value already present keeps its
     * earlier place, and entries are removed from the start of iteration until at most 20 remain.
     */
    private void recordSearch(String value) {
        String text = value.trim();
        if (text.isEmpty()) return;
        Set<String> values = new LinkedHashSet<>(prefs.getStringSet("searches", Collections.<String>emptySet()));
        values.add(text);
        while (values.size() > 20) values.remove(values.iterator().next());
        prefs.edit().putStringSet("searches", values).apply();
    }

    /**
     * Loads one page for the current screen: home shelves, anime, the empty search card, a cached
     * page or a background query on searchWorker. Stale answers are discarded by generation.
     */
    private void requestResults(long offset) {
        // Library requests with the "anime" query go to the anime grid. Nothing is loaded without
        // a ready catalog.
        if (!ready || (tab == TAB_LIBRARY && !searching && query.equals("anime"))) {
            if (ready && tab == TAB_LIBRARY) showAnime(offset);
            return;
        }
        // The settings screens and an open details page have no grid to fill.
        if (tab == 3 || detailEntry != null) return;
        // An empty query outside search mode shows the shelves. Bumping the generation makes any
        // search still running discard its result, so its pending overlay goes with it.
        if (tab == TAB_HOME && query.trim().isEmpty() && !searching) {
            generation++; resultsPending = false; ui.removeCallbacks(slowContent);
            if (ready && !loading) dismissContentLoading();
            if (searchProgress != null) searchProgress.setVisibility(View.GONE);
            resultsStatus.setVisibility(View.GONE); resultsStatus.setText("");
            renderShelves();
            return;
        }
        // The previous query is interrupted before a new one starts.
        if (resultsTask != null) resultsTask.cancel(true);
        // Search mode with no text, kind or facet shows the empty search screen instead of
        // querying the whole catalog, and a search still running is dropped with its overlay.
        if (searching && query.trim().isEmpty() && searchKind == ContentKind.ALL && searchFacet == null) {
            generation++; resultsPending = false; ui.removeCallbacks(slowContent);
            if (ready && !loading) dismissContentLoading();
            emptySearch();
            return;
        }
        resultsPending = true;
        // Appending happens only for exactly the next page of the grid shown. Example: pageOffset
        // 200 and offset 400 append, while offset 0 replaces the grid.
        appendingResults = grid != null && grid.getAdapter() != null
                && offset == pageOffset + PAGE_SIZE;
        final long token=++generation;
        final String searchQuery = query;
        final String effectiveCategory = category;
        final String collectionRoute = searching ? searchFacet : collection;
        final int cacheKind = filterKind();
        // Favorites are copied, so the background query sees a fixed set even if the user toggles
        // one meanwhile.
        final Set<String> favoritesSnapshot = onlyFavorites ? new HashSet<>(favorites) : null;
        final CatalogStore.Page cached;
        // A cached page is shown synchronously, without spinner or overlay.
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
        // The overlay is scheduled rather than shown, so answers under 650 ms never show it.
        ui.postDelayed(slowContent, 650);
        resultsTask = searchWorker.submit(() -> {
            // A task superseded before it started returns without querying.
            if (token != generation) return;
            try {
                // Query choice: kids pages for kids profiles; a broadcast page for live searches
                // matching more than one broadcaster; collection or facet pages; channel pages for
                // live; otherwise the general page.
                final CatalogStore.Page page = Profiles.kids(prefs)
                        ? catalog.kidsPage(collectionRoute, searchQuery, effectiveCategory,
                        favoritesSnapshot, offset, cacheKind)
                        : cacheKind == ContentKind.LIVE
                        && GameChannels.broadcasters(searchQuery).size() > 1
                        ? catalog.broadcastPage(searchQuery, effectiveCategory, favoritesSnapshot, offset)
                        : collectionRoute != null ? catalog.collectionPage(collectionRoute, searchQuery, effectiveCategory,
                        favoritesSnapshot, offset, cacheKind)
                        : cacheKind == ContentKind.LIVE ? catalog.channelPage(searchQuery, effectiveCategory, favoritesSnapshot, offset)
                        : catalog.page(searchQuery, effectiveCategory, favoritesSnapshot, offset, cacheKind);
                ui.post(() -> {
                    // A result arriving after a newer request, a reset or sign-out is dropped.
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

    /**
     * Shows a page in the grid, appending or replacing. Kids profiles get entries filtered again,
     * and a pending scroll restore is applied on replacement.
     */
    private void showResults(CatalogStore.Page visibleResults, int cacheKind) {
        if (searchProgress != null) searchProgress.setVisibility(View.GONE);
        if (Profiles.kids(prefs)) {
            List<PlaylistParser.Entry> childSafe = new ArrayList<>();
            for (PlaylistParser.Entry item : visibleResults.entries) {
                if (Profiles.allowed(prefs, item)) childSafe.add(item);
            }
            // The total stays the unfiltered one from the store, so paging still walks every page.
            visibleResults = new CatalogStore.Page(
                    childSafe, visibleResults.total, visibleResults.offset);
        }
        final CatalogStore.Page page = visibleResults;
        ui.removeCallbacks(slowContent);
        if (ready && !loading) dismissContentLoading();
        resultsPending = false;
        // The screen may have been torn down while the page loaded. The pending flags are already
        // cleared above.
        if (resultsStatus == null || grid == null) return;
        resultsStatus.setVisibility(View.VISIBLE);
        if (appendingResults) {
            List<PlaylistParser.Entry> merged = new ArrayList<>(pageItems);
            merged.addAll(page.entries);
            pageItems = merged;
        } else {
            pageItems = new ArrayList<>(page.entries);
            resultsStartOffset = page.offset;
        }
        pageOffset = page.offset;
        total = page.total;
        // Status text picks singular or plural and hints at another search for zero. Example: 1234
        // live channels show "1.234 canais".
        resultsStatus.setText(number(total)+" "+(cacheKind == ContentKind.LIVE
                ? (total == 1 ? "canal" : "canais")
                : (total == 1 ? "resultado" : "resultados"))
                + (total == 0 ? " • tente outra busca ou categoria" : ""));
        // Appending reuses the adapter, so the grid keeps its scroll position instead of jumping
        // to the top.
        if (appendingResults && grid.getAdapter() instanceof PosterAdapter) {
            ((PosterAdapter) grid.getAdapter()).entries = pageItems;
            ((PosterAdapter) grid.getAdapter()).notifyDataSetChanged();
        } else {
            // A search result replaces the empty search card in the shelf container.
            if (tab == TAB_HOME && searching && resultsBox != null) resultsBox.removeAllViews();
            grid.setAdapter(new PosterAdapter(pageItems));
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
        resultsBox.removeAllViews(); int w=(getResources().getDisplayMetrics().widthPixels-EvsanixUi.dp(this,44))/2;
        for(int i=0;i<page.entries.size();i+=2){ LinearLayout row=EvsanixUi.row(this); for(int j=i;j<Math.min(i+2,page.entries.size());j++){ row.addView(poster(page.entries.get(j),w,Math.round(w*1.45f)),new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)row.getChildAt(row.getChildCount()-1).getLayoutParams(); lp.rightMargin=EvsanixUi.dp(this,10);} add(resultsBox,row,18); }
    }

    /**
     * Builds a fixed-height artwork frame: an icon and title placeholder under the image, or only
     * the logo for live channels that have one.
     */
    private FrameLayout artwork(PlaylistParser.Entry entry, int height) {
        FrameLayout frame = new PosterFrame(this, 12); frame.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 12, false)); frame.setClipToOutline(true);
        LinearLayout placeholder = EvsanixUi.column(this); placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12));
        int kind = ContentKind.of(entry);
        placeholder.addView(new EvsanixUi.Icon(this, kind == ContentKind.MOVIE ? "movie" : kind == ContentKind.SERIES ? "series" : "live", EvsanixUi.ACCENT),
                new LinearLayout.LayoutParams(EvsanixUi.dp(this,40),EvsanixUi.dp(this,40))); gap(placeholder,12);
        TextView name = EvsanixUi.text(this, seriesCardTitle(entry), 13, EvsanixUi.MUTED, true); name.setGravity(Gravity.CENTER); name.setMaxLines(3);
        // Frames under 80 dp show only a small live icon, since a title would not fit.
        if (height < EvsanixUi.dp(this, 80)) {
            placeholder.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4));
            placeholder.removeAllViews();
            placeholder.addView(new EvsanixUi.Icon(this, "live", EvsanixUi.ACCENT),
                    new LinearLayout.LayoutParams(EvsanixUi.dp(this, 28), EvsanixUi.dp(this, 28)));
        } else placeholder.addView(name);
        // Live channels with a logo skip the placeholder, so the logo is drawn fit-centred and
        // padded on an empty card.
        if (kind != ContentKind.LIVE || entry.logo == null || entry.logo.trim().isEmpty())
            frame.addView(placeholder, new FrameLayout.LayoutParams(-1,-1));
        ImageView image = new ImageView(this); image.setScaleType(kind == ContentKind.LIVE ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (kind == ContentKind.LIVE) image.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12));
        frame.addView(image,new FrameLayout.LayoutParams(-1,-1)); artwork.load(image, entry.logo);
        frame.setLayoutParams(new LinearLayout.LayoutParams(-1, height)); return frame;
    }

    /**
     * Series show the title SeriesEpisode extracts from the name. Other kinds keep the full name.
     */
    private String seriesCardTitle(PlaylistParser.Entry entry) {
        int kind = ContentKind.of(entry); String name = entry.name;
        return kind == ContentKind.SERIES
                ? SeriesEpisode.of(name).title : name;
    }

    /**
     * Builds a poster card: artwork, title and, for channels, a guide line. Tapping plays a
     * channel or opens details for other entries, and a long press toggles favourite.
     */
    private LinearLayout poster(PlaylistParser.Entry entry, int width, int height) {
        final boolean channel = ContentKind.of(entry) == ContentKind.LIVE;
        final boolean guideFocus = channel && collection != null;
        LinearLayout cell = EvsanixUi.column(this); cell.setClipToOutline(true);
        cell.setBackground(EvsanixUi.round(this, channel ? 0xff0e121f : 0xff0e131e,
                channel ? 18 : 16, true));
        ImageView image = new RoundedArtwork(this,channel?14:16); image.setContentDescription(seriesCardTitle(entry));
        image.setScaleType(channel ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (channel) image.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4),
                EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 4));
        artwork.load(image, entry.logo);
        // Channel artwork is 0.64 of the width, or 1.02 inside a collection. Other kinds use the
        // given height.
        cell.addView(image,new LinearLayout.LayoutParams(-1,
                channel?Math.round(width*(guideFocus?1.02f:.64f)):height));
        TextView text = EvsanixUi.text(this, channel
                ? ChannelQuality.name(entry.name) : seriesCardTitle(entry), channel ? 11 : 12, EvsanixUi.WHITE, false);
        text.setSingleLine(true);text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(EvsanixUi.dp(this,7),EvsanixUi.dp(this,6),EvsanixUi.dp(this,7),EvsanixUi.dp(this,6)); cell.addView(text);
        if (channel) {
            // The guide line starts with a cached summary or "AO VIVO" until bindEpg fills it.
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

    /**
     * Fills a channel's guide line from the cache or queues a fetch. Views waiting for the same
     * channel share one request and all get the result.
     */
    private void bindEpg(PlaylistParser.Entry channel, TextView view) {
        // The tag marks which channel the view shows. The reply writes only to views still tagged
        // with this URL.
        view.setTag(channel.url);
        if (epgSummaries.containsKey(channel.url)) {
            view.setText(epgSummaries.get(channel.url)); return;
        }
        epgViews.computeIfAbsent(channel.url, key -> new ArrayList<>()).add(new WeakReference<>(view));
        // Only the first request for a channel starts a fetch. Later views wait in epgViews.
        if (!epgPending.add(channel.url)) return;
        final String currentSource = source;
        infoWorker.execute(() -> {
            String summary = "Guia indisponível para este canal neste momento.";
            try {
                List<ProviderInfo.Programme> guide = providerInfo.epg(
                        currentSource, channel, System.currentTimeMillis());
                if (!guide.isEmpty()) {
                    ProviderInfo.Programme current = guide.get(0);
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
                    // The summary is the first programme's title, then its start and end times.
                    // Example: "Jornal\n20:00 – 21:00".
                    summary = current.title + "\n"
                            + format.format(new Date(current.start)) + " – "
                            + format.format(new Date(current.end));
                }
            } catch (IOException ignored) {}
            epgPending.remove(channel.url);
            final String resolved = summary;
            ui.post(() -> {
                // Waiting views are taken out even when the reply is stale, so the list does not
                // grow for old sources.
                List<WeakReference<TextView>> views = epgViews.remove(channel.url);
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

    private int catalogColumns(boolean live){
        float width=getResources().getDisplayMetrics().widthPixels/
                getResources().getDisplayMetrics().density;
        int minimum=live?170:(width>=600?150:110);
        // The width is in dp. For example, 360dp on a phone gives 360 / 110 = 3 columns, 320dp
        // gives 2, and live channels on 800dp give 800 / 170 = 4. The result is capped at 6
        // and never falls below 2, or below 3 on a phone of 360dp or more.
        return Math.max(live||width<360?2:3,Math.min(6,(int)(width/minimum)));
    }

    /**
     * Opens the details page after profile and parental checks: blurred header with poster, title,
     * play and favourite buttons, synopsis and provider information, plus the episode list for
     * series.
     */
    private void details(PlaylistParser.Entry item) {
        if (!Profiles.allowed(prefs, item)) return;
        if (!ParentalControl.allowed(this, item)) {
            // The parental gate runs details again for the same entry after a successful unlock.
            ParentalControl.gate(this, item, () -> details(item));
            return;
        }
        if (!Profiles.allowed(prefs, item)) return;
        // The origin is recorded only when coming from a non-details screen, so back returns to
        // the grid or shelf the user started from.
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
        // The blur needs API 31. Older devices show the unblurred artwork under the gradient.
        if (Build.VERSION.SDK_INT >= 31)
            backdrop.setRenderEffect(RenderEffect.createBlurEffect(24, 24, Shader.TileMode.CLAMP));
        header.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        View overlay = new View(this);
        overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x4405060a, 0xff05060a}));
        header.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        header.addView(backButton(this::closeDetails, true),
                new FrameLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44),
                        Gravity.START | Gravity.TOP));

        // Poster width is 46% of the screen width in dp, capped at 220, and height is 1.5 times
        // that. Example: 360 dp gives 166 by 249 dp and a 311 dp header.
        int posterWidth = Math.min(220, Math.round(
                getResources().getConfiguration().screenWidthDp * 0.46f));
        int posterHeight = Math.round(posterWidth * 1.5f);
        FrameLayout poster = artwork(item, EvsanixUi.dp(this, posterHeight));
        FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(
                EvsanixUi.dp(this, posterWidth), EvsanixUi.dp(this, posterHeight),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        posterParams.topMargin = EvsanixUi.dp(this, 40);
        header.addView(poster, posterParams);
        page.addView(header, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, posterHeight + 62)));

        SeriesEpisode episode = SeriesEpisode.of(item.name);
        String visibleTitle = ContentKind.of(item) == ContentKind.SERIES
                ? episode.title : item.name;
        TextView title = EvsanixUi.text(this, visibleTitle, 22, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        add(page, title, 8);
        TextView group = EvsanixUi.text(this, item.group.toUpperCase(Locale.ROOT), 12, EvsanixUi.MUTED, false);
        group.setGravity(Gravity.CENTER);
        add(page, group, 18);

        LinearLayout body = EvsanixUi.column(this);
        page.addView(body);
        LinearLayout actions = EvsanixUi.row(this);
        // The button says "Continuar" when playback history holds a position for this URL.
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
        // For non-live entries, artwork() adds the placeholder first and the image second, so
        // child 1 is the image that loadDetails can replace with the provider cover.
        loadDetails(item, metadata, backdrop, (ImageView) poster.getChildAt(1), people);
        if (ContentKind.of(item) == ContentKind.SERIES) {
            LinearLayout episodes = EvsanixUi.column(this);
            add(body, episodes, 16);
            add(episodes, EvsanixUi.text(this, "Carregando episódios…", 13, EvsanixUi.MUTED, false), 8);
            // Series episodes come from the provider for entries FastCatalog marks, otherwise from
            // the local catalog, on worker.
            worker.execute(() -> {
                try {
                    List<PlaylistParser.Entry> result = FastCatalog.series(item)
                            ? providerInfo.episodes(source, item)
                            : catalog.seriesEpisodes(item);
                    ui.post(() -> {
                        // The list is dropped if the user left this details page meanwhile.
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

    /**
     * Shows a loading line, then fetches provider details on infoWorker and renders the synopsis
     * and an information table. Failure shows a retry button.
     */
    private void loadDetails(PlaylistParser.Entry item, LinearLayout parent,
                             ImageView backdropTarget, ImageView posterTarget, LinearLayout people) {
        parent.removeAllViews();
        add(parent, EvsanixUi.text(this, "Buscando informações do provedor…",
                13, EvsanixUi.MUTED, false), 8);
        String server = source;
        // A details request for an earlier entry is interrupted.
        if (detailsTask != null) detailsTask.cancel(true);
        detailsTask = infoWorker.submit(() -> {
            try {
                ProviderInfo.Details details = providerInfo.details(server, item);
                ui.post(() -> {
                    // Applied only while the same entry is open on the same source.
                    if (isDestroyed() || detailEntry != item
                            || !source.equals(server)) return;
                    parent.removeAllViews();
                    TextView plot = body.findViewWithTag("detail_summary");
                    if (plot != null) plot.setText(details.plot.isEmpty()
                            ? "O provedor não disponibilizou a sinopse deste título."
                            : details.plot);
                    add(parent, EvsanixUi.text(this, "Informações", 18, EvsanixUi.WHITE, true), 14);
                    LinearLayout table = paddedColumn(14);
                    table.setBackground(MobileStyle.neutral(this, 0xff0e131e, 16));
                    add(parent, table, 0);
                    // The category row is always shown. The other rows appear only for fields the
                    // provider filled.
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
                    retry.setOnClickListener(view -> loadDetails(item, parent, backdropTarget,
                            posterTarget, people));
                });
            }
        });
    }

    private void loadEpg(PlaylistParser.Entry channel) {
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
                    DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
                    long now = System.currentTimeMillis();
                    int shown = 0;
                    for (ProviderInfo.Programme programme : programmes) {
                        if (programme.end <= now) continue;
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

    /**
     * Renders season chips and the episode list for the chosen season. When nothing is in
     * progress, the play button is pointed at the first episode.
     */
    private void renderEpisodes(LinearLayout parent, List<PlaylistParser.Entry> episodes, TextView play) {
        if (episodes.isEmpty()) return;
        // The button is relabelled to the first episode only when the series has no saved
        // position, so "Continuar" keeps its target.
        if (!play.getText().toString().contains("Continuar")) {
            play.setText("▶  Assistir T1:E1");
            play.setOnClickListener(view -> play(episodes.get(0)));
        }
        // A TreeMap sorts seasons ascending. Season 0 is labelled "Episódios", for names without a
        // season.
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
        // A one-element array holds the selected season, so the chip callbacks can change it and
        // run the render again.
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
     * Leaves details for the saved origin screen when there is one, otherwise for the current
     * tab's main screen.
     */
    private void closeDetails() {
        detailEntry = null;
        if (detailsOrigin != null) {
            pendingNavigation = detailsOrigin;
            detailsOrigin = null;
            showRestoredScreen();
            return;
        }
        if (tab == TAB_HOME) {
            if (searching) showSearch();
            else showExplore();
        } else showCatalog(tab == TAB_LIVE);
    }

    /**
     * Adds or removes a favourite, persists a copy and refreshes the home shelves or the current
     * grid page. The details page is left as is, since it updates its own button.
     */
    private void toggleFavorite(PlaylistParser.Entry item) {
        // remove returns false when the URL was absent, and only then is it added. This toggles in
        // one lookup.
        if (!favorites.remove(item.url)) favorites.add(item.url);
        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        Toast.makeText(this, favorites.contains(item.url)
                        ? "Adicionado aos favoritos" : "Removido dos favoritos",
                Toast.LENGTH_SHORT).show();
        if (detailEntry != null) return;
        if (tab == TAB_HOME && query.isEmpty()) renderShelves();
        else if (tab == TAB_HOME || tab == TAB_LIVE || tab == TAB_LIBRARY)
            requestResults(pageOffset);
    }

    /**
     * Plays an entry after the license, device ban, profile and parental checks. FastCatalog
     * series open details, the external engine option launches another app, and otherwise
     * PlayerActivity starts with the entry and its playback address.
     */
    private void play(PlaylistParser.Entry e) { if (!LicenseGate.canUse(this)) { LicenseGate.show(this); return; } if (prefs.getBoolean("device_banned", false)) { failed("Este aparelho foi bloqueado pela revenda."); return; } if (FastCatalog.series(e)) { details(e); return; } if (Profiles.allowed(prefs, e)) { if (!ParentalControl.allowed(this, e)) { ParentalControl.gate(this, e, () -> play(e)); return; } if (!Profiles.allowed(prefs, e)) { Toast.makeText(this, "Conteúdo indisponível no perfil Kids", Toast.LENGTH_SHORT).show(); return; } if (PlaybackOptions.external(prefs)) { Intent externalIntent = PlaybackOptions.externalIntent(PlaybackOptions.address(e.url, ContentKind.of(e)==3, streamOutput), PlaybackOptions.engine(prefs)); try { startActivity(PlaybackOptions.engine(prefs).equals("vlc") ? externalIntent : Intent.createChooser(externalIntent, "Reproduzir com")); } catch (ActivityNotFoundException ignored) { Toast.makeText(this, "O player selecionado não está instalado. Instale o VLC ou escolha MisticPlay nos Ajustes.", Toast.LENGTH_LONG).show(); } return; } Intent i = new Intent(this, PlayerActivity.class); i.putExtra("name", e.name); i.putExtra("group", e.group); i.putExtra("logo", e.logo); i.putExtra("url", e.url); i.putExtra("live", ContentKind.of(e)==3); i.putExtra("playback_url", PlaybackOptions.address(e.url, ContentKind.of(e)==3, streamOutput)); startActivity(i); if (ScreenMotion.enabled(this)) overridePendingTransition(R.anim.screen_enter, R.anim.screen_hold); } else Toast.makeText(this, "Conteúdo indisponível no perfil Kids", Toast.LENGTH_SHORT).show(); }
    private void addPreview(LinearLayout parent) {
        LinearLayout preview = EvsanixUi.column(this); preview.setBackground(EvsanixUi.round(this, EvsanixUi.INPUT, 20, true)); preview.setClipToOutline(true); preview.setPadding(EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4));
        int height = getResources().getConfiguration().screenHeightDp;
        FrameLayout player = new PreviewFrame(this); player.setTag("live_preview_frame"); player.setBackground(EvsanixUi.round(this, Color.BLACK, 18, false)); player.setClipToOutline(true); player.setClipChildren(true); player.setPadding(EvsanixUi.dp(this,3), EvsanixUi.dp(this,3), EvsanixUi.dp(this,3), EvsanixUi.dp(this,3));
        if (TransmissionPolicy.nativeEngine(prefs,true)) { nativePreview = new NativePreview(this); player.addView(nativePreview, new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); MediaController controls=new MediaController(this); controls.setAnchorView(player); nativePreview.setMediaController(controls); }
        else { previewView = (PlayerView) getLayoutInflater().inflate(R.layout.evsanix_preview, player, false); previewView.setClipChildren(true); previewView.setClipToOutline(true); previewView.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),EvsanixUi.dp(MainActivity.this,16)); } }); previewView.setBackground(EvsanixUi.round(this, Color.BLACK, 16, false)); player.addView(previewView, new FrameLayout.LayoutParams(-1,-1)); }
        preview.addView(player, new LinearLayout.LayoutParams(-1,-2));
        LinearLayout info = paddedColumn(10); add(info, previewTitle = EvsanixUi.text(this, selectedChannel==null ? "Escolha um canal abaixo" : selectedChannel.name, 16, EvsanixUi.WHITE, true), 4); add(info, previewMessage = EvsanixUi.text(this, "", 11, EvsanixUi.MUTED, false), 5);
        TextView favorite = EvsanixUi.button(this, "♡", false); favorite.setContentDescription("Favoritar canal selecionado"); info.addView(favorite, new LinearLayout.LayoutParams(EvsanixUi.dp(this,48),EvsanixUi.dp(this,48)));
        ImageButton full=new ImageButton(this); full.setImageResource(R.drawable.ic_fullscreen); full.setContentDescription("Tela cheia"); full.setTag("preview_fullscreen_action"); full.setFocusable(true); full.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12)); full.setBackground(EvsanixUi.round(this,0x99000000,12,false)); FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(EvsanixUi.dp(this,48),EvsanixUi.dp(this,48),Gravity.BOTTOM|Gravity.RIGHT); fp.setMargins(0,0,EvsanixUi.dp(this,5),EvsanixUi.dp(this,5)); player.addView(full, fp);
        LinearLayout castSlot = EvsanixUi.row(this); FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(EvsanixUi.dp(this,48),EvsanixUi.dp(this,48),Gravity.TOP|Gravity.RIGHT); cp.setMargins(0,EvsanixUi.dp(this,5),EvsanixUi.dp(this,5),0); player.addView(castSlot, cp); previewCast = new CastPlayback(this, castSlot, ()->selectedChannel!=null&&ParentalControl.allowed(this,selectedChannel)?selectedChannel.url:null, ()->selectedChannel==null?"MisticPlay":selectedChannel.name, ()->true, ()->0L, ()->{ if(previewPlayer!=null) previewPlayer.pause(); if(nativePreview!=null&&nativePreviewReady) nativePreview.pause(); }, true);
        qualityOptions = EvsanixUi.column(this); add(info, qualityOptions, 8);
        epgHost = EvsanixUi.column(this); add(info, epgHost, 8);
        preview.addView(info); if (parent instanceof LinearLayout && parent.getOrientation()==LinearLayout.HORIZONTAL) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,.62f); p.rightMargin=EvsanixUi.dp(this,12); parent.addView(preview,p); } else add(parent,preview,12);
        full.setOnClickListener(v->{ if(selectedChannel!=null) play(selectedChannel); else Toast.makeText(this,"Selecione um canal primeiro.",Toast.LENGTH_SHORT).show(); });
        favorite.setOnClickListener(v->{ if(selectedChannel!=null) toggleFavorite(selectedChannel); });
        if(selectedChannel!=null) { if (!PlaybackOptions.external(prefs)) preparePreview(selectedChannel); loadQualityOptions(selectedChannel); loadEpg(selectedChannel); }
    }
    private void selectChannel(PlaylistParser.Entry e) { if (!Profiles.allowed(prefs,e)) return; if (!ParentalControl.allowed(this,e)) { ParentalControl.gate(this,e,()->selectChannel(e)); return; } if (!Profiles.allowed(prefs,e)) return; selectedChannel=e; loadQualityOptions(e); loadEpg(e); if(previewTitle!=null) previewTitle.setText(e.name); if (PlaybackOptions.external(prefs)) play(e); else preparePreview(e); if(channels!=null && channels.getAdapter() instanceof BaseAdapter) ((BaseAdapter)channels.getAdapter()).notifyDataSetChanged(); }
    private void loadQualityOptions(PlaylistParser.Entry selected) { LinearLayout target=qualityOptions; if(target==null) return; target.removeAllViews(); add(target,EvsanixUi.text(this,"Carregando qualidades…",11,EvsanixUi.MUTED,false),5); worker.execute(()->{ try { List<PlaylistParser.Entry> versions=catalog.channelVariants(selected); ui.post(()->{ if(isDestroyed()||qualityOptions!=target||selectedChannel!=selected) return; target.removeAllViews(); if(versions.size()<2) return; add(target,EvsanixUi.text(this,"Qualidade do canal",11,EvsanixUi.MUTED,false),5); HorizontalScrollView scroller=new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout row=EvsanixUi.row(this); Map<String,Integer> counts=new HashMap<>(); Map<String,Integer> seen=new HashMap<>(); for(PlaylistParser.Entry version:versions){ String label=ChannelQuality.label(version.name); counts.put(label,(counts.containsKey(label)?counts.get(label):0)+1); } for(PlaylistParser.Entry version:versions){ String label=ChannelQuality.label(version.name); int number=(seen.containsKey(label)?seen.get(label):0)+1; seen.put(label,number); String chipLabel=counts.get(label)>1?label+" "+number:label; addChip(row,chipLabel,version.url.equals(selected.url),()->selectChannel(version)); } scroller.addView(row); target.addView(scroller); }); } catch (IOException ignored) { ui.post(()->{if(qualityOptions==target&&selectedChannel==selected){target.removeAllViews(); add(target,EvsanixUi.text(this,"Não foi possível carregar as qualidades. Selecione o canal para tentar novamente.",11,EvsanixUi.MUTED,false),5);}}); } }); }
    private void preparePreview(PlaylistParser.Entry e) { if(!LicenseGate.canUse(this)) { LicenseGate.show(this); return; } if (!Profiles.allowed(prefs, e)) return; if (!ParentalControl.allowed(this,e)) { ParentalControl.gate(this,e,()->preparePreview(e)); return; } releasePreview(); previewHistoryEntry=e; if(nativePreview!=null){ String source=PlaybackOptions.address(e.url,true,streamOutput); Map<String,String> preview=new HashMap<>(NetworkClient.headers(source)); preview.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"); nativePreview.setOnPreparedListener(player->{nativePreviewReady=true; if(previewMessage!=null) previewMessage.setText(""); if(prefs.getBoolean("autoplay",true)){ nativePreview.start(); WatchHistory.save(prefs,e,0,0,true,false);}}); nativePreview.setOnErrorListener((player,what,extra)->{if(previewMessage!=null) previewMessage.setText("O player Android não reproduziu este canal. Tente MisticPlay ou VLC nos Ajustes."); return true;}); nativePreview.setVideoURI(Uri.parse(source),preview); return; } if(previewView==null) return; NetworkClient.initialize(); OkHttpDataSource.Factory factory=new OkHttpDataSource.Factory(SecureDns.CLIENT).setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36").setDefaultRequestProperties(NetworkClient.headers(e.url)); previewPlayer=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(factory)).setLoadControl(new TransmissionLoadControl(TransmissionModeSheet.current(prefs))).build(); previewView.setPlayer(previewPlayer); TransmissionPolicy.applyTracks(previewPlayer, TransmissionModeSheet.current(prefs)); previewPlayer.addListener(new Player.Listener(){@Override public void onIsPlayingChanged(boolean playing){ if(playing) WatchHistory.save(prefs,e,0,0,true,false); } @Override public void onPlayerError(PlaybackException error){ if(previewMessage!=null) previewMessage.setText("Não foi possível reproduzir este canal. Toque nele para tentar novamente.");} @Override public void onPlaybackStateChanged(int state){ if(previewMessage!=null && state==Player.STATE_READY){previewMessage.setText(""); if(selectedChannel!=null && previewPlayer!=null && previewPlayer.getPlayWhenReady()) WatchHistory.save(prefs,e,0,0,true,false);} }}); previewPlayer.setMediaItem(TransmissionPolicy.mediaItem(PlaybackOptions.address(e.url,true,streamOutput),true,TransmissionModeSheet.current(prefs))); previewPlayer.prepare(); previewPlayer.setPlayWhenReady(prefs.getBoolean("autoplay",true)); }
    /**
     * Stops whichever preview is active. A channel playing at that moment is saved to watch
     * history first, and the Media3 player is detached from its view and released.
     */
    private void releasePreview() { if(nativePreview!=null) { if(nativePreviewReady&&nativePreview.isPlaying()&&previewHistoryEntry!=null)WatchHistory.save(prefs,previewHistoryEntry,0,0,true,false); nativePreview.stopPlayback(); nativePreviewReady=false; } if(previewPlayer!=null){ if(previewHistoryEntry!=null&&previewPlayer.getPlaybackState()==Player.STATE_READY&&previewPlayer.getPlayWhenReady())WatchHistory.save(prefs,previewHistoryEntry,0,0,true,false); if(previewView!=null) previewView.setPlayer(null); previewPlayer.release(); previewPlayer=null; } }
    /**
     * Builds the settings menu with a row per option and a link to advanced settings. tab 3 makes
     * requestResults and refreshConfig treat this as settings.
     */
    private void showSettings() { auxiliary="settings"; tab=3; releasePreview(); resetScreen(false); ScrollView scroll=scroll(body); LinearLayout content=paddedColumn(24); scroll.addView(content); LinearLayout header=toolbar("Ajustes", ()->navigate(0), null); add(content, header, 16); LinearLayout account=paddedColumn(14); account.setBackground(EvsanixUi.round(this,EvsanixUi.CARD,22,true)); menuRow(account,"Minhas listas","Fontes, sincronização e perfil esportivo","listcheck",()->showLists(true)); menuRow(account,"Vínculo com o provedor","Código do aparelho e status","shield",this::showActivation); menuRow(account, "Modo de transmissão ao vivo", "Estabilidade, antispoiler ou econômico", "sliders", this::showTransmissionMode); menuRow(account, "Avaliar o MisticPlay", "Sua nota ajuda o app a crescer", "rating", this::showRating); menuRow(account, "Indicar para um amigo", "Compartilhe MisticPlay em segundos", "share", () -> { Intent share=new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT,"Conheça o MisticPlay: https://download.example/android"); startActivity(Intent.createChooser(share,"Indicar MisticPlay")); }); menuRow(account,"Perfis","Espaços separados para cada pessoa da casa","home",()->Profiles.choose(this,()->navigate(0))); menuRow(account,"Controle parental","PIN para bloquear conteúdo adulto/sensível","eye",()->ParentalControl.settings(this)); menuRow(account,"Limpar histórico","Remover o continuar assistindo deste perfil","library",this::confirmClearHistory); menuRow(account,"Privacidade","Como o MisticPlay trata seus dados","settings",this::showPrivacy); add(content,account,16); ImageView logo=new ImageView(this); logo.setImageDrawable(new BrandDrawable(this,true)); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(EvsanixUi.dp(this,100),EvsanixUi.dp(this,40)); lp.gravity=Gravity.CENTER_HORIZONTAL; content.addView(logo,lp); TextView advancedLink=EvsanixUi.text(this,"Reprodução, histórico e atualização  ›",10,EvsanixUi.MUTED,false); advancedLink.setGravity(Gravity.CENTER); advancedLink.setPadding(0,EvsanixUi.dp(this,14),0,EvsanixUi.dp(this,14)); advancedLink.setOnClickListener(v->showAdvancedSettings()); add(content,advancedLink,0); }
    /**
     * Asks for confirmation before clearing this profile's playback progress.
     */
    private void confirmClearHistory() { new AlertDialog.Builder(this).setTitle("Limpar histórico?").setMessage("Remover o continuar assistindo e o progresso deste perfil nesta fonte.") .setPositiveButton("Limpar",(d,w)->{PlaybackHistory.clear(prefs);Toast.makeText(this,"Histórico limpo",Toast.LENGTH_SHORT).show();}) .setNegativeButton("Cancelar",null).show(); }

    /**
     * Adds a settings row with icon, title, subtitle and chevron, followed by a 1 dp divider.
     */
    private void menuRow(LinearLayout box, String title, String subtitle, String iconName, Runnable action) {
        LinearLayout row = EvsanixUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 14));
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(EvsanixUi.round(this, 0xff242535, 12, false));
        icon.addView(new EvsanixUi.Icon(this, iconName, 0xffb5a2e3), new FrameLayout.LayoutParams(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 20), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 38), EvsanixUi.dp(this, 38)));
        LinearLayout text = EvsanixUi.column(this);
        text.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 8), 0);
        TextView name = EvsanixUi.text(this, title, 14, 0xffb2bed2, true);
        add(text, name, 3);
        TextView detail = EvsanixUi.text(this, subtitle, 11, EvsanixUi.MUTED, false);
        detail.setMaxLines(2);
        text.addView(detail);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(EvsanixUi.text(this, "›", 18, EvsanixUi.MUTED, false));
        row.setContentDescription(title);
        row.setFocusable(true);
        row.setOnClickListener(value -> action.run());
        add(box, row, 0);
        View divider = new View(this);
        divider.setBackgroundColor(0xff202130);
        box.addView(divider, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 1)));
    }

    /**
     * Shows a privacy dialog whose window is the screen width minus 40 dp, capped at 720 dp, over
     * a 70% dim.
     */
    private void showPrivacy() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = paddedColumn(20);
        box.setBackground(EvsanixUi.round(this, 0xff171f2d, 22, false));
        add(box, EvsanixUi.text(this, "Privacidade", 20, EvsanixUi.WHITE, true), 14);
        TextView text = EvsanixUi.text(this, "Seus dados de acesso ficam nos dados privados deste aparelho e são enviados à fonte informada e ao painel MisticPlay para autenticação e ativação. Favoritos, perfis e progresso são armazenados pelo aplicativo. Consulte a política completa para conhecer o tratamento dos dados e diagnósticos.", 13, EvsanixUi.MUTED, false);
        text.setLineSpacing(EvsanixUi.dp(this, 3), 1f);
        add(box, text, 22);
        TextView link = EvsanixUi.text(this, "Política completa: app.vendor.example/privacidade", 13, EvsanixUi.MUTED, false);
        link.setOnClickListener(value -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/privacidade"))));
        add(box, link, 20);
        TextView ok = EvsanixUi.text(this, "Entendi", 13, EvsanixUi.ACCENT, true);
        ok.setGravity(Gravity.END);
        ok.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 16), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 10));
        ok.setOnClickListener(value -> dialog.dismiss());
        add(box, ok, 0);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 40), EvsanixUi.dp(this, 720)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0.7f);
        }
    }

    /**
     * Clears the grid and status and shows a hint card centred below the top. Its top margin is
     * 35% of the screen height in dp, at least 60.
     */
    private void emptySearch() {
        if (resultsBox == null) return;
        if (grid != null) grid.setAdapter(null);
        if (searchPagination != null) searchPagination.setVisibility(View.GONE);
        resultsBox.removeAllViews();
        if (resultsStatus != null) resultsStatus.setVisibility(View.GONE);
        if (searchProgress != null) searchProgress.setVisibility(View.GONE);
        LinearLayout card = EvsanixUi.row(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 14));
        card.setBackground(MobileStyle.neutral(this, 0xff131827, 20));
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(MobileStyle.gradient(this, 12));
        icon.addView(new EvsanixUi.Icon(this, "search", EvsanixUi.WHITE), new FrameLayout.LayoutParams(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), Gravity.CENTER));
        card.addView(icon, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 36), EvsanixUi.dp(this, 36)));
        TextView hint = EvsanixUi.text(this, "Digite para buscar e encontrar mais rápido.", 12, EvsanixUi.MUTED, false);
        hint.setPadding(EvsanixUi.dp(this, 12), 0, 0, 0);
        card.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 56), EvsanixUi.dp(this, 380)), -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = EvsanixUi.dp(this, Math.max(60, getResources().getConfiguration().screenHeightDp * 0.35f));
        resultsBox.addView(card, params);
    }

    /**
     * Builds the anime grid screen and requests its first page, or the restored one. Paging is
     * handled by its own scroll listener.
     */
    private void showAnime(long offset) {
        auxiliary = "";
        searching = false;
        releasePreview();
        resetScreen(true);
        LinearLayout page = paddedColumn(12);
        body.addView(page, new LinearLayout.LayoutParams(-1, -1));
        add(page, toolbar("Animes", () -> navigate(0), null), 12);
        resultsStatus = EvsanixUi.text(this, "Organizando animes…", 11, EvsanixUi.MUTED, false);
        add(page, resultsStatus, 8);
        searchProgress = new LoadingIndicator(this);
        add(page, searchProgress, 4);
        grid = new GridView(this);
        grid.setNumColumns(catalogColumns(false));
        grid.setHorizontalSpacing(EvsanixUi.dp(this, 8));
        grid.setVerticalSpacing(EvsanixUi.dp(this, 12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // Carrega a próxima página ao chegar perto do fim da grade.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                if (first <= 0 || visible <= 0 || first + visible < total - 9 || resultsPending) return;
                long next = pageOffset + PAGE_SIZE;
                // The next page is requested only while it starts before the total from the last
                // page.
                if (next < MainActivity.this.total) requestAnimeResults(next);
            }
        });
        requestAnimeResults(offset);
    }

    /**
     * Loads one anime page on animeWorker from the kids or the regular "anime" collection, with
     * the same generation and overlay handling as requestResults.
     */
    private void requestAnimeResults(long offset) {
        if (resultsTask != null) resultsTask.cancel(true);
        resultsPending = true;
        // Appending follows the same rule as requestResults: only exactly the next page is
        // appended.
        appendingResults = (grid != null && grid.getAdapter() != null && offset == pageOffset + PAGE_SIZE);
        long currentGeneration = ++generation;
        final long requestedOffset = offset;
        CatalogStore requestedCatalog = catalog;
        boolean kids = Profiles.kids(prefs);
        ui.removeCallbacks(slowContent);
        ui.postDelayed(slowContent, 650);
        resultsTask = animeWorker.submit(() -> {
            try {
                final CatalogStore.Page result = kids
                        ? requestedCatalog.kidsPage("anime", "", null, null, requestedOffset, 0)
                        : requestedCatalog.collectionPage("anime", "", null, null, requestedOffset, 0);
                ui.post(() -> { if (!isDestroyed() && generation == currentGeneration) showResults(result, ContentKind.ALL); });
            } catch (Exception error) {
                ui.post(() -> { if (!isDestroyed() && generation == currentGeneration) {
                        resultsPending = false;
                        ui.removeCallbacks(slowContent);
                        if (ready && !loading) dismissContentLoading();
                        resultsStatus.setText("Não foi possível abrir os animes. Tente novamente.");
                        searchProgress.setVisibility(View.GONE);
                        } });
            }
        });
    }

    private void animeSection(LinearLayout page, String title, List<PlaylistParser.Entry> entries) {
        add(page, EvsanixUi.text(this, title, 17, EvsanixUi.WHITE, true), 12);
        if (entries.isEmpty()) { add(page, EvsanixUi.text(this, "Nenhum conteúdo de anime desta categoria na sua lista.", 12, EvsanixUi.MUTED, false), 20); return; }
        int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 4 : getResources().getConfiguration().screenWidthDp < 360 ? 2 : 3;
        int card = (getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 24 + (columns - 1) * 8)) / columns;
        for (int start = 0; start < entries.size(); start += columns) {
            LinearLayout row = EvsanixUi.row(this);
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.rightMargin = column == columns - 1 ? 0 : EvsanixUi.dp(this, 8);
                View cell;
                if (start + column < entries.size()) {
                    cell = poster(entries.get(start + column), card, Math.round(card * 1.5f));
                } else {
                    // Célula vazia só ocupa a largura para alinhar a última linha.
                    params.height = 0;
                    cell = new View(this);
                }
                row.addView(cell, params);
            }
            add(page, row, 12);
        }
    }

    /**
     * Shows the device linking sheet with the device identifier, copy and web buttons, and polls
     * the link status once on opening.
     */
    private void showActivation() {
        LinearLayout page = paddedColumn(20);
        add(page, EvsanixUi.text(this, "Vínculo com o provedor", 19, EvsanixUi.WHITE, true), 14);
        add(page, EvsanixUi.text(this, ready ? "Status: Vinculado" : "Status: Aguardando ativação", 12, ready ? 0xff27c58b : EvsanixUi.MUTED, true), 12);
        add(page, EvsanixUi.text(this, "MAC deste aparelho", 12, EvsanixUi.MUTED, false), 6);
        TextView mac = EvsanixUi.text(this, DeviceIdentity.id(this), 21, EvsanixUi.WHITE, true);
        mac.setLetterSpacing(0.08f);
        mac.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 14));
        mac.setBackground(MobileStyle.neutral(this, EvsanixUi.INPUT, 12));
        add(page, mac, 14);
        add(page, EvsanixUi.text(this, "Mostre este MAC ao seu provedor. Ele pode vincular sua lista na página Usuários do site, e o aplicativo recebe o acesso automaticamente.", 13, EvsanixUi.MUTED, false), 16);
        TextView copy = EvsanixUi.button(this, "Copiar MAC", false);
        copy.setOnClickListener(value -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("MisticPlay", DeviceIdentity.id(this)));
            Toast.makeText(this, "MAC copiado", Toast.LENGTH_SHORT).show();
        });
        add(page, copy, 10);
        TextView open = EvsanixUi.button(this, "Ativar pelo site", true);
        open.setOnClickListener(value -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/usuarios?mac=" + Uri.encode(DeviceIdentity.id(this))))));
        add(page, open, 10);
        TextView refresh = EvsanixUi.button(this, "↻ Atualizar vínculo", false);
        refresh.setOnClickListener(value -> { DeviceSync.poll(this); Toast.makeText(this, "Consultando vínculo do aparelho…", Toast.LENGTH_SHORT).show(); });
        add(page, refresh, 0);
        MobileStyle.referenceSheet(this, page);
        DeviceSync.poll(this);
    }

    private void showTransmissionMode() {
        TransmissionModeSheet.show(this, prefs, null);
    }

    // Guarda a nota no aparelho e compartilha o texto da avaliação.
    private void showRating() {
        LinearLayout page = paddedColumn(18);
        add(page, EvsanixUi.text(this, "Curtindo o MisticPlay?", 20, EvsanixUi.WHITE, true), 12);
        add(page, EvsanixUi.text(this, "Sua avaliação ajuda o app a crescer. Leva só um minutinho.", 12, EvsanixUi.MUTED, false), 16);
        RatingBar rating = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
        rating.setIsIndicator(false); rating.setNumStars(5); rating.setStepSize(1); rating.setRating(prefs.getFloat("app_rating", 5));
        add(page, rating, 16);
        rating.getLayoutParams().width = -2; // its own five stars wide
        TextView submit = EvsanixUi.button(this, "★ Avaliar MisticPlay", true);
        submit.setOnClickListener(value -> { prefs.edit().putFloat("app_rating", rating.getRating()).apply();
            prefs.getString("remote_support_url", "");
            Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, "Minha avaliação do MisticPlay: " + (int)rating.getRating() + "/5 estrelas.");
            startActivity(Intent.createChooser(send, "Enviar avaliação")); });
        add(page, submit, 0);
        MobileStyle.sheet(this, page, 0.45f);
    }

    /**
     * Returns the saved sources list. A missing or malformed value gives an empty array.
     */
    private JSONArray sources() { try { return new JSONArray(prefs.getString("mobile_sources", "[]")); } catch (Exception ignored) { return new JSONArray(); } }
    // Atualiza a fonte informada sem substituir outras fontes já preservadas no aparelho.
    private void rememberSource() {
        // Nothing is stored without a current source.
        if (source == null || source.isEmpty()) return;
        try { JSONArray values = sources(); JSONObject selected = null;
            // An existing entry is matched by URL. A new one gets a random id and the pending
            // label, or the host name when none was typed.
            for (int index = 0; index < values.length(); index++) { JSONObject item = values.optJSONObject(index); if (item != null && source.equals(item.optString("url"))) selected = item; }
            if (selected == null) { selected = new JSONObject().put("id", UUID.randomUUID().toString()).put("label", prefs.getString("pending_source_label", "").isEmpty() ? sourceName(source) : prefs.getString("pending_source_label", "")); values.put(selected); }
            // The entry always receives the current type, code and credentials, so switching back
            // to it reloads with the same access.
            selected.put("url", source).put("type", sourceType).put("code", prefs.getString("access_code", "")).put("user", prefs.getString("access_user", "")).put("password", prefs.getString("access_password", ""));
            prefs.edit().putString("mobile_sources", values.toString()).remove("pending_source_label").apply();
        } catch (JSONException ignored) {}
    }
    /**
     * Returns the host of a source URL, or "Minha fonte" when there is none or it cannot be
     * parsed.
     */
    private String sourceName(String url) { try { String host = new URI(url).getHost(); return host == null ? "Minha fonte" : host; } catch (Exception ignored) { return "Minha fonte"; } }

    /**
     * Builds the lists screen: intro card, active source card with sync, one card per saved source
     * with activate and manage buttons, and an add button.
     */
    private void showLists(boolean fromSettings) {
        auxiliary = "lists";
        auxBack = fromSettings ? "settings" : "home";
        tab = 3;
        rememberSource();
        releasePreview();
        resetScreen(false);
        LinearLayout page = paddedColumn(22);
        body.addView(page, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout heading = toolbar("Minhas listas", () -> {
            if (fromSettings) {
                showSettings();
            } else {
                navigate(0);
            }
        }, this::addSource);
        // The toolbar's refresh slot at index 2 becomes the add button here.
        TextView add = (TextView) heading.getChildAt(2);
        add.setText("+");
        heading.getChildAt(2).setContentDescription("Adicionar lista");
        add(page, heading, 22);

        ScrollView scroll = new ScrollView(this);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout column = EvsanixUi.column(this);
        scroll.addView(column);

        LinearLayout introCard = paddedColumn(22);
        GradientDrawable introBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF241B3D, 0xFF15334A, 0xFF211735});
        introBackground.setCornerRadius(EvsanixUi.dp(this, 30));
        introBackground.setStroke(EvsanixUi.dp(this, 1), EvsanixUi.BORDER);
        introCard.setBackground(introBackground);

        addBadge(introCard, "✦  Gerenciamento de listas", 10);
        addBadge(introCard, "ϟ  MisticPlay", 16);
        add(introCard,
                EvsanixUi.text(this, "Gerencie suas fontes com praticidade e clareza.", 26,
                        EvsanixUi.MUTED, true), 14);
        TextView info = EvsanixUi.text(this,
                "Veja qual lista está ativa, sincronize quando quiser e mantenha tudo organizado com mais facilidade.",
                14, EvsanixUi.MUTED, false);
        info.setLineSpacing(EvsanixUi.dp(this, 3), 1f);
        add(introCard, info, 22);
        addBadge(introCard, sources().length() + " listas conectadas", 0);
        add(column, introCard, 30);

        LinearLayout active = EvsanixUi.row(this);
        active.setGravity(Gravity.CENTER_VERTICAL);
        active.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 20),
                EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 20));
        active.setBackground(MobileStyle.gradient(this, 28));
        FrameLayout emblem = new FrameLayout(this);
        emblem.setBackground(EvsanixUi.round(this, 0xFF8172FF, 18, false));
        emblem.addView(new EvsanixUi.Icon(this, "shield", EvsanixUi.WHITE),
                new FrameLayout.LayoutParams(EvsanixUi.dp(this, 25), EvsanixUi.dp(this, 25),
                        Gravity.CENTER));
        active.addView(emblem, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 52),
                EvsanixUi.dp(this, 52)));
        LinearLayout activeText = EvsanixUi.column(this);
        activeText.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 8), 0);
        add(activeText, EvsanixUi.text(this, "Fonte ativa", 17, EvsanixUi.MUTED, true), 5);
        TextView activeName = EvsanixUi.text(this, sourceName(source), 13, EvsanixUi.MUTED, true);
        activeName.setMaxLines(2);
        activeName.setEllipsize(TextUtils.TruncateAt.END);
        add(activeText, activeName, 5);
        // A source is labelled by whether AccessValidator.apiAddress recognises it, not by its
        // stored type.
        add(activeText,
                EvsanixUi.text(this, "Tipo: " + (AccessValidator.apiAddress(source) != null ? "Xtream" : "M3U"), 12,
                        EvsanixUi.MUTED, false), 0);
        active.addView(activeText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView syncButton = EvsanixUi.button(this, "↻ Sincronizar", false);
        syncButton.setTextSize(12f);
        syncButton.setOnClickListener(button -> load(source, sourceType, true));
        active.addView(syncButton);
        add(column, active, 14);

        JSONArray saved = sources();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            if (item == null) {
                continue;
            }
            boolean current = source.equals(item.optString("url"));
            LinearLayout card = paddedColumn(20);
            card.setBackground(MobileStyle.gradient(this, 28));
            TextView name = EvsanixUi.text(this, item.optString("label", "Minha lista"), 18,
                    EvsanixUi.MUTED, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            add(card, name, 10);
            add(card, EvsanixUi.text(this, AccessValidator.apiAddress(item.optString("url")) != null ? "Xtream"
                    : item.optString("type", "Minha lista"), 14, EvsanixUi.MUTED, false), 14);
            addBadge(card, current ? "✓  Fonte ativa" : "◈  Base estável", 14);
            LinearLayout buttons = EvsanixUi.row(this);
            TextView use = EvsanixUi.button(this, current ? "✓  Ativa" : "✓  Ativar", !current);
            use.setEnabled(!current);
            // Activating saves the current source first, then loads the chosen one through its
            // code or its URL.
            use.setOnClickListener(button -> {
                rememberSource();
                String code = item.optString("code");
                if (code.isEmpty()) {
                    load(item.optString("url"), item.optString("type"), false);
                } else {
                    resolveAndLoad(code, item.optString("user"), item.optString("password"));
                }
            });
            buttons.addView(use, new LinearLayout.LayoutParams(0, -2, 1));
            TextView manage = EvsanixUi.button(this, "Gerenciar", false);
            manage.setOnClickListener(button -> editSource(item));
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
            left.leftMargin = EvsanixUi.dp(this, 10);
            buttons.addView(manage, left);
            add(card, buttons, 0);
            add(column, card, 14);
        }

        LinearLayout foot = EvsanixUi.row(this);
        foot.setGravity(Gravity.END);
        TextView primary = EvsanixUi.button(this, "+  Adicionar lista", true);
        primary.setOnClickListener(view -> addSource());
        foot.addView(primary);
        add(page, foot, 0);
    }

    /**
     * Opens a sheet to rename or remove a saved source, matched by its id.
     */
    private void editSource(JSONObject item) {
        LinearLayout content = paddedColumn(16);
        EditText field = EvsanixUi.input(this, "Nome da lista", InputType.TYPE_CLASS_TEXT);
        field.setText(item.optString("label"));
        add(content, field, 12);
        TextView save = EvsanixUi.button(this, "Salvar", true);
        // Holder so the listeners can dismiss the sheet created at the end
        Dialog[] dialog = {null};
        save.setOnClickListener(view -> {
            try {
                JSONArray saved = sources();
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject stored = saved.optJSONObject(i);
                    if (stored != null && item.optString("id").equals(stored.optString("id"))) {
                        stored.put("label", field.getText().toString().trim());
                    }
                }
                prefs.edit().putString("mobile_sources", saved.toString()).apply();
                dialog[0].dismiss();
                showLists(auxBack.equals("settings"));
            } catch (Exception ignored) {
            }
        });
        add(content, save, 8);
        TextView remove = EvsanixUi.button(this, "Remover lista salva", false);
        remove.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Remover esta lista?")
                .setMessage("Seus favoritos e o progresso dos perfis serão mantidos.")
                .setPositiveButton("Remover", (confirm, which) -> {
                    JSONArray next = new JSONArray();
                    JSONArray old = sources();
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject stored = old.optJSONObject(i);
                        if (stored != null && !item.optString("id").equals(stored.optString("id"))) {
                            next.put(stored);
                        }
                    }
                    prefs.edit().putString("mobile_sources", next.toString()).apply();
                    // Removing the active source clears its saved access and returns to login. Any
                    // other removal just rebuilds the list.
                    if (source.equals(item.optString("url"))) {
                        prefs.edit().remove("playlist_url").remove("access_code")
                                .remove("access_user").remove("access_password").apply();
                        source = "";
                        ready = false;
                        dialog[0].dismiss();
                        auxiliary = "";
                        showLogin();
                    } else {
                        dialog[0].dismiss();
                        showLists(auxBack.equals("settings"));
                    }
                }).setNegativeButton("Voltar", null).show());
        add(content, remove, 0);
        dialog[0] = MobileStyle.sheet(this, content, 0.5f);
    }

    /**
     * Saves the current source, then shows the login chooser for a new one.
     */
    private void addSource() {
        rememberSource();
        loginMethod = 0;
        loginMessage = "";
        showLogin();
    }

    /**
     * Builds advanced settings: parental PIN, profile switch, transmission mode, switches,
     * identity, engine and format, panel sync, source info, history tools, update check, sign-out
     * and support.
     */
    private void showAdvancedSettings() {
        auxiliary = "advanced";
        resetScreen(false);
        ScrollView scroll = scroll(body);
        LinearLayout content = paddedColumn(16);
        scroll.addView(content);
        add(content, toolbar("Reprodução e histórico", this::showSettings, null), 14);

        section(content, "Controle parental");
        TextView parental = EvsanixUi.button(this, "Alterar senha parental • conteúdos 18+", false);
        add(content, parental, 12);
        parental.setOnClickListener(view -> ParentalControl.settings(this));

        LinearLayout profile = EvsanixUi.row(this);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        profile.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12));
        profile.setBackground(EvsanixUi.round(this, 0xFF211330, 16, true));
        JSONObject activeProfile = Profiles.current(prefs);
        RoundAvatar avatar = new RoundAvatar(this);
        avatar.setImageBitmap(ProfileActivity.imageFor(this, activeProfile));
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarShape = new GradientDrawable();
        avatarShape.setShape(GradientDrawable.OVAL);
        avatarShape.setColor(EvsanixUi.ACCENT);
        avatar.setBackground(avatarShape);
        avatar.setClipToOutline(true);
        profile.addView(avatar, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 64),
                EvsanixUi.dp(this, 64)));
        LinearLayout profileLabels = EvsanixUi.column(this);
        profileLabels.setPadding(EvsanixUi.dp(this, 14), 0, 0, 0);
        add(profileLabels, EvsanixUi.text(this, activeProfile.optString("name", "Principal"), 20,
                EvsanixUi.WHITE, true), 4);
        add(profileLabels, EvsanixUi.text(this, "Trocar perfil", 14, EvsanixUi.MUTED, false), 0);
        profile.addView(profileLabels, new LinearLayout.LayoutParams(0, -2, 1));
        profile.setFocusable(true);
        profile.setContentDescription("Trocar perfil. Perfil atual: "
                + activeProfile.optString("name"));
        add(content, profile, 12);
        // After a profile switch, preferences and favourites are reloaded for the new profile and
        // the remembered favorites modes are dropped before going home.
        profile.setOnClickListener(view -> Profiles.choose(this, () -> {
            releasePreview();
            selectedChannel = null;
            detailEntry = null;
            prefs = Profiles.preferences(this);
            favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
            favoriteModes.clear();
            tab = TAB_HOME;
            showExplore();
        }));

        TextView stream = EvsanixUi.button(this, "Transmissão • " +
                prefs.getString("stream_mode", "Estabilidade"), false);
        add(content, stream, 12);
        stream.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Modo de transmissão")
                .setItems(new String[]{"Estabilidade", "Antispoiler", "Econômico"},
                        (dialog, which) -> {
                            prefs.edit().putString("stream_mode",
                                    new String[]{"Estabilidade", "Antispoiler", "Econômico"}[which]).apply();
                            showAdvancedSettings();
                        }).show());
        // Switches write their key as soon as they are toggled. The defaults here must match those
        // used where the keys are read.
        settingSwitch(content, "Ajuste inteligente de imagem", "smart_image", true);
        settingSwitch(content, "Enviar diagnóstico de reprodução", "telemetry", true);

        addNotices(content);

        LinearLayout identity = panel();
        brand(identity, false);
        add(identity, EvsanixUi.text(this, "MAC / ID do app: " + DeviceIdentity.id(this), 16,
                EvsanixUi.WHITE, true), 12);
        gap(identity, 14);
        TextView credentials = EvsanixUi.button(this, "Mostrar dados do acesso", false);
        // The access data dialog opens only after the current profile passes Profiles.gate.
        credentials.setOnClickListener(button -> Profiles.gate(this, Profiles.current(Profiles.raw(this)),
                this::showAccessCredentials));
        identity.addView(credentials);
        add(content, identity, 22);

        section(content, "Reprodução");
        LinearLayout playback = panel();
        TextView engine = EvsanixUi.button(this, "Motor padrão  •  "
                + (PlaybackOptions.index(prefs) == 0 ? "MisticPlay"
                : PlaybackOptions.LABELS[PlaybackOptions.index(prefs)]), false);
        add(playback, engine, 12);
        engine.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Motor de reprodução")
                .setSingleChoiceItems(PlaybackOptions.LABELS, PlaybackOptions.index(prefs), (dialog, which) -> {
                    prefs.edit().putString("player_engine", PlaybackOptions.IDS[which]).apply();
                    dialog.dismiss();
                    showAdvancedSettings();
                }).setNegativeButton("Voltar", null).show());
        TextView format = EvsanixUi.button(this, "Formato do conteúdo  •  "
                + (streamOutput.equals("hls") ? "HLS" : "MPEG-TS"), false);
        add(playback, format, 12);
        format.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Formato do conteúdo")
                .setSingleChoiceItems(new String[]{"MPEG-TS", "HLS"},
                        streamOutput.equals("hls") ? 1 : 0, (dialog, which) -> {
                    // The format is saved and used on the next playback, without reloading the
                    // catalog.
                    streamOutput = which == 1 ? "hls" : "mpegts";
                    prefs.edit().putString("stream_output", streamOutput).apply();
                    dialog.dismiss();
                    showAdvancedSettings();
                }).setNegativeButton("Voltar", null).show());
        settingSwitch(playback, "Iniciar reprodução automaticamente", "autoplay", true);
        settingSwitch(playback, "Retomar filmes e episódios", "resume", true);
        add(playback, EvsanixUi.text(this,
                "MisticPlay e Android reproduzem no app. VLC e outros players abrem o aplicativo instalado. " +
                        "O formato se aplica a canais compatíveis na próxima reprodução, sem baixar o catálogo novamente.",
                12, EvsanixUi.MUTED, false), 0);
        add(content, playback, 22);

        TextView config = EvsanixUi.button(this, "Sincronizar configurações do painel", false);
        config.setOnClickListener(button -> refreshConfig(true));
        add(content, config, 12);
        TextView checkNotices = EvsanixUi.button(this, "Verificar avisos do painel", false);
        add(content, checkNotices, 22);
        checkNotices.setOnClickListener(button -> {
            noticeChecked = 0L;
            refreshNotices();
        });

        section(content, "Fonte");
        LinearLayout sourcePanel = panel();
        settingsRow(sourcePanel, "Tipo", prefs.getString("access_code", "").isEmpty()
                ? sourceType : "Código MisticPlay");
        if (!prefs.getString("access_code", "").isEmpty()) {
            settingsRow(sourcePanel, "Código", prefs.getString("access_code", ""));
        }
        settingsRow(sourcePanel, "Transporte", source.startsWith("https:") ? "HTTPS" : "HTTP");
        // Counts come from the overview of the loaded catalog, so this screen assumes a catalog is
        // loaded.
        settingsRow(sourcePanel, "Conteúdos únicos", number(overview.counts[0]));
        TextView refresh = EvsanixUi.button(this, "Atualizar catálogo", false);
        add(sourcePanel, refresh, 10);
        // Refresh goes through the saved code when there is one, so the service resolves the
        // source again.
        refresh.setOnClickListener(button -> {
            String code = prefs.getString("access_code", "");
            if (!code.isEmpty()) {
                resolveAndLoad(code, prefs.getString("access_user", ""),
                        prefs.getString("access_password", ""), true);
            } else {
                load(source, sourceType, true);
            }
        });
        TextView changeSource = EvsanixUi.button(this, "Alterar conexão", true);
        add(sourcePanel, changeSource, 0);
        changeSource.setOnClickListener(button -> {
            loginMessage = "";
            showLogin();
        });
        add(content, sourcePanel, 22);

        section(content, "Busca e histórico");
        LinearLayout history = panel();
        settingsRow(history, "Buscas recentes", Integer.toString(
                prefs.getStringSet("searches", Collections.emptySet()).size()));
        TextView clearSearches = EvsanixUi.button(this, "Limpar buscas recentes", false);
        add(history, clearSearches, 10);
        clearSearches.setOnClickListener(button -> {
            prefs.edit().remove("searches").apply();
            showAdvancedSettings();
        });
        settingsRow(history, "Em andamento", Integer.toString(PlaybackHistory.count(prefs)));
        TextView clearPlayback = EvsanixUi.button(this, "Limpar progresso de reprodução", false);
        add(history, clearPlayback, 10);
        clearPlayback.setOnClickListener(button -> {
            PlaybackHistory.clear(prefs);
            showAdvancedSettings();
        });
        settingsRow(history, "Favoritos", Integer.toString(favorites.size()));
        TextView clearFavorites = EvsanixUi.button(this, "Limpar favoritos", false);
        add(history, clearFavorites, 0);
        clearFavorites.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Limpar favoritos?")
                .setMessage("Remover todos os favoritos salvos neste aparelho.")
                .setPositiveButton("Limpar", (dialog, which) -> {
                    favorites.clear();
                    prefs.edit().remove("favorites").apply();
                    showAdvancedSettings();
                }).setNegativeButton("Voltar", null).show());
        add(content, history, 22);

        section(content, "Acessibilidade");
        LinearLayout accessibility = panel();
        settingsRow(accessibility, "Tamanho do texto", "Segue o sistema");
        add(accessibility, EvsanixUi.text(this,
                "Controles com área de toque ampla e descrições para o TalkBack. A navegação não usa animações.",
                13, EvsanixUi.MUTED, false), 0);
        add(content, accessibility, 22);

        section(content, "Atualização do app");
        TextView update = EvsanixUi.button(this, "Verificar atualização", false);
        add(content, update, 20);
        update.setOnClickListener(button -> updates.check(true));

        section(content, "Dados e sessão");
        LinearLayout data = panel();
        add(data,
                EvsanixUi.text(this,
                        "O acesso, os favoritos e o progresso ficam nos dados privados do MisticPlay neste aparelho.",
                        13, EvsanixUi.MUTED, false), 14);
        TextView logout = EvsanixUi.button(this, "Desconectar e apagar dados", false);
        logout.setTextColor(0xFFFF8585);
        add(data, logout, 0);
        logout.setOnClickListener(button -> signOut());
        add(content, data, 22);

        String support = prefs.getString("remote_support_url", "");
        if (!support.isEmpty()) {
            TextView button = EvsanixUi.button(this, prefs.getString("remote_support_label",
                    "Suporte"), true);
            button.setOnClickListener(view -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(support)));
                } catch (ActivityNotFoundException missing) {
                    new AlertDialog.Builder(this)
                            .setTitle("Suporte")
                            .setMessage(support)
                            .setPositiveButton("Fechar", null)
                            .show();
                }
            });
            add(content, button, 12);
        }
        TextView note = EvsanixUi.text(this, "MisticPlay • v" + appVersion(), 12,
                EvsanixUi.MUTED, false);
        note.setGravity(Gravity.CENTER);
        add(content, note, 12);
    }

    /**
     * Adds a muted section heading.
     */
    private void section(LinearLayout parent, String title) {
        add(parent, EvsanixUi.text(this, title, 16, EvsanixUi.MUTED, true), 12);
    }

    /**
     * Adds a label and value row to a panel.
     */
    private void settingsRow(LinearLayout panel, String label, String value) {
        LinearLayout row = EvsanixUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, EvsanixUi.dp(this, 12), 0, EvsanixUi.dp(this, 12));
        row.addView(EvsanixUi.text(this, label, 15, EvsanixUi.WHITE, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(EvsanixUi.text(this, value, 13, EvsanixUi.MUTED, false));
        add(panel, row, 8);
    }

    /**
     * Adds a switch bound to a boolean preference, read with the given default.
     */
    private void settingSwitch(LinearLayout page, String label, String key, boolean defaultValue) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(EvsanixUi.WHITE); toggle.setTextSize(14f);
        toggle.setMinHeight(EvsanixUi.dp(this, 54));
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(key, checked).apply());
        add(page, toggle, 10);
    }

    /**
     * Shows the saved code, user and password in a dialog. The password field is read-only and
     * masked until the eye button is tapped.
     */
    private void showAccessCredentials() {
        final LinearLayout panel = EvsanixUi.column(this); panel.setPadding(EvsanixUi.dp(this,24),EvsanixUi.dp(this,12),EvsanixUi.dp(this,24),EvsanixUi.dp(this,12));
        add(panel,EvsanixUi.text(this,"C\u00f3digo usado: "+prefs.getString("access_code","N\u00e3o dispon\u00edvel"),16,EvsanixUi.WHITE,false),12);
        add(panel,EvsanixUi.text(this,"Usu\u00e1rio: "+prefs.getString("access_user",prefs.getString("xtream_user","N\u00e3o dispon\u00edvel")),16,EvsanixUi.WHITE,false),12);
        // A null key listener makes the field read-only. The eye button only swaps the
        // transformation method; visible[0] holds the toggle state.
        LinearLayout passwordRow = EvsanixUi.row(this); final EditText password = new EditText(this); password.setSingleLine(true); password.setText(prefs.getString("access_password",prefs.getString("xtream_password",""))); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setKeyListener(null); password.setTransformationMethod(PasswordTransformationMethod.getInstance()); password.setContentDescription("Senha"); passwordRow.addView(password,new LinearLayout.LayoutParams(0,-2,1)); final FrameLayout eyeButton = new FrameLayout(this); eyeButton.setFocusable(true); eyeButton.setBackground(EvsanixUi.round(this,EvsanixUi.CARD,12,true)); eyeButton.addView(new EvsanixUi.Icon(this,"eye",EvsanixUi.WHITE),new FrameLayout.LayoutParams(EvsanixUi.dp(this,28),EvsanixUi.dp(this,28),Gravity.CENTER)); eyeButton.setLayoutParams(new LinearLayout.LayoutParams(EvsanixUi.dp(this,52),EvsanixUi.dp(this,52))); eyeButton.setContentDescription("Mostrar senha"); final boolean[] visible = {false}; eyeButton.setOnClickListener(view -> { visible[0]=!visible[0]; password.setTransformationMethod(visible[0]?null:PasswordTransformationMethod.getInstance()); eyeButton.setAlpha(visible[0]?0.6f:1f); eyeButton.setContentDescription(visible[0]?"Ocultar senha":"Mostrar senha"); }); passwordRow.addView(eyeButton); add(panel,passwordRow,12);
        // FLAG_SECURE is set on the dialog window, and dismissing clears the password text from
        // the field.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Dados do acesso").setView(panel).setPositiveButton("Fechar",null).create(); dialog.setOnDismissListener(closed -> password.setText("")); dialog.show(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Swaps the logo on every tagged view in shell and refreshes the splash and loading overlay,
     * after new brand assets were applied.
     */
    private void refreshBrandViews() { refreshBrandNode(shell); if(startupSplash!=null) startupSplash.refreshBrand(); if(contentLoading!=null) contentLoading.refreshBrand(); }

    /**
     * Walks the tree depth-first and replaces the drawable of each image view tagged "brand_logo".
     */
    private void refreshBrandNode(View node) {
        if("brand_logo".equals(node.getTag())&&node instanceof ImageView)((ImageView)node).setImageDrawable(BrandAssets.drawable(this));
        if(node instanceof ViewGroup)for(int i=0;i<((ViewGroup)node).getChildCount();i++)refreshBrandNode(((ViewGroup)node).getChildAt(i));
    }

    /**
     * Fetches brand assets for the saved code on brandWorker at most once a minute, with an
     * 8-second request limit. The result is applied only if the code is unchanged and no load is
     * running.
     */
    private void refreshBrand() {
        String code = prefs.getString("access_code", ""); long now = SystemClock.elapsedRealtime();
        if(code.isEmpty()||brandFetching||(brandChecked>0&&now-brandChecked<60_000L)) return;
        // The stamp is set before the fetch, so a failed request also waits a minute before the
        // next attempt.
        brandFetching=true; brandChecked=now; brandWorker.execute(() -> { BrandAssets.Result information=null; try(NetworkClient.RequestControl control=new NetworkClient.RequestControl(8000L)){information=BrandAssets.refresh(this,code,control);}catch(IOException ignored){} BrandAssets.Result remote=information; ui.post(() -> { brandFetching=false; if(isDestroyed()||loading||!code.equals(prefs.getString("access_code",""))||remote==null)return; BrandAssets.apply(this,remote); refreshBrandViews(); }); });
    }

    /**
     * After confirmation, stops the import, clears every profile-scoped key, the access and cache
     * keys, deletes stored catalog files and shows login.
     */
    private void signOut() {
        // Profile keys are tested without their "profile_<id>_" prefix. Example:
        // "profile_kid_favorites" is checked as "favorites" by Profiles.profileKey.
        new AlertDialog.Builder(this).setTitle("Desconectar do MisticPlay?").setMessage("O acesso salvo, favoritos, buscas e progresso ser\u00e3o apagados deste aparelho.").setPositiveButton("Desconectar",(dialog,which)->{ if(heroCarousel!=null)heroCarousel.paused(true); CatalogImportService.detach(importListener); observingImport=false; CatalogImportService.discard(this); CatalogImportService.state=null; dismissContentLoading(); loading=false; restoringCache=false; refreshInBackground=false; ParentalControl.clear(); releasePreview(); generation++; pendingCode=""; pendingUser=""; pendingPassword=""; SharedPreferences.Editor cleared=Profiles.raw(this).edit(); for(String key:Profiles.raw(this).getAll().keySet()) if(Profiles.profileKey(key.replaceFirst("^profile_[^_]+_",""))) cleared.remove(key); cleared.remove("mobile_sources").remove("playlist_url").remove("access_code").remove("source_type").remove("xtream_host").remove("xtream_user").remove("xtream_password").remove("access_user").remove("access_password").remove("notice_cache").remove("notice_cache_code").remove("remote_revision").apply(); brandChecked=0L; favorites.clear(); selectedChannel=null; source=""; ready=false; overview=null; loginMessage=""; catalog=null; worker.execute(()->{ String[] directories={"catalog","catalog-next"}; for(String name:directories){ File[] files=new File(getFilesDir(),name).listFiles(); if(files!=null)for(File file:files)file.delete(); } }); showLogin(); }).setNegativeButton("Voltar",null).show();
    }

    /** The loading screen may disappear when Android stops the Activity. */
    @Override protected void onStart() {
        // Re-attaches to an import when loading, or when the service holds a state. A cache
        // restore is left alone, since restoreSaved handles its own result.
        super.onStart();
        if (!restoringCache &&(loading||CatalogImportService.state!=null)) observeImport();
        // The overlay removed in onStop is shown again while loading continues.
        if (loading && contentLoading==null) { showContentLoading(); if(restoringCache)contentLoading.status("Abrindo cat\u00e1logo salvo no aparelho\u2026"); }
        if (prefs!=null) {
            // Favourites are reloaded, since another activity may have changed them, and the grid
            // is redrawn to show them.
            favorites=new HashSet<>(prefs.getStringSet("favorites",Collections.<String>emptySet()));
            if(ready&&!loading&&grid!=null&&grid.getAdapter() instanceof BaseAdapter)((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
        }
        // Notices, brand and a pending catalog refresh offer are checked on each return to the
        // activity.
        if(ready) {
            refreshNotices();
            refreshBrand();
            offerCatalogRefresh();
        }
        if(tab==TAB_LIVE&&ready&&selectedChannel!=null&&(previewView!=null||nativePreview!=null)&&previewPlayer==null&&!nativePreviewReady) preparePreview(selectedChannel);
    }

    /**
     * Rebuilds the visible screen for the new configuration. A login form keeps the text typed in
     * its fields, and other ready screens are rebuilt from navigationState.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration); releasePreview();
        if(loginVisible&&!loading) { String server=serverField==null?"":serverField.getText().toString(),user=userField==null?"":userField.getText().toString(),password=passwordField==null?"":passwordField.getText().toString(),name=accessNameField==null?"":accessNameField.getText().toString(); showLogin(); if (serverField!=null) { serverField.setText(server); userField.setText(user); passwordField.setText(password); accessNameField.setText(name); } } else if(ready&&!loading) { pendingNavigation=navigationState(); showRestoredScreen(); }
    }

    /**
     * Package-private entry for a managed device record. A clear request blocks the device at
     * login, and otherwise the record's portal and credentials start a silent import.
     */
    void applyManagedDevice(JSONObject device, boolean clearRequested, int revision) {
        if (isDestroyed()) return;
        if (clearRequested) {
            generation++;
            releasePreview();
            failed("Este aparelho foi bloqueado ou a lista foi desativada pela revenda.");
            return;
        }
        try {
            // No record, or an import already loading the same revision, leaves things unchanged,
            // so repeated polls do not restart it.
            if (device == null || (loading && prefs.getInt("pending_device_revision", -1) == revision)) return;
            generation++;
            releasePreview();
            String xtreamUrl = ConnectionConfig.xtream(device.getString("dns"), device.getString("user"),
                    device.getString("password"), prefs.getString("stream_output", "hls"));
            // The revision stays pending until importChanged sees the import succeed.
            prefs.edit().putInt("pending_device_revision", revision).apply();
            startImport(xtreamUrl, "Servidor", device.getString("code"),
                    device.getString("user"), device.getString("password"), true);
        } catch (Exception ignored) { }
    }

    /**
     * Starts the license gate and posts the activation, daily and notice loops, removing any
     * pending copy first so each runs once.
     */
    @Override protected void onResume() {
        super.onResume();
        LicenseGate.start(this, this::releasePreview);
        ui.removeCallbacks(activationPoll); ui.post(activationPoll);
        ui.removeCallbacks(dailyTick); ui.post(dailyTick);
        if(heroCarousel!=null)heroCarousel.paused(false);
        if(updates!=null)updates.onResume();
        ui.removeCallbacks(noticePoll); ui.post(noticePoll);
    }

    /**
     * Stops the repeating loops, so nothing polls while the activity is not in front.
     */
    @Override protected void onPause() {
        ui.removeCallbacks(activationPoll); ui.removeCallbacks(dailyTick);
        if(updates!=null)updates.onPause();
        ui.removeCallbacks(noticePoll); super.onPause();
    }

    /**
     * Detaches the import listener and drops overlays and the preview while stopped. onStart
     * attaches and shows them again.
     */
    @Override protected void onStop() {
        if(heroCarousel!=null)heroCarousel.paused(true);
        CatalogImportService.detach(importListener); observingImport=false;
        dismissContentLoading(); dismissStartup(); releasePreview(); super.onStop();
    }
    /**
     * Back order: license gate, loading toast, login form to chooser, login over a ready catalog
     * to lists, splash, details, auxiliary screens, other tabs or search to home, and finally an
     * exit dialog.
     */
    @Override public void onBackPressed() {
        if (LicenseGate.handleBack(this)) return;
        if (loading) { Toast.makeText(this,"Carregando seus conte\u00fados\u2026",Toast.LENGTH_SHORT).show(); return; }
        if (loginVisible && loginMethod!=0) { loginMethod=0; showLogin(); return; }
        if (loginVisible&&ready) { showLists(auxBack.equals("settings")); return; }
        if (startupSplash!=null) { dismissStartup(); return; }
        if (detailEntry!=null) { closeDetails(); return; }
        if (loading&&importControl!=null) { importControl.cancel(); return; }
        if (!auxiliary.isEmpty()) {
            if(auxiliary.equals("lists")&&auxBack.equals("settings"))showSettings(); else navigate(0);
            return;
        } else if (ready&&(tab !=TAB_HOME||searching)) { navigate(0); return; }
        // An exit dialog already showing is not stacked again.
        if (exitDialog!=null&&exitDialog.isShowing()) return;
        exitDialog=new AlertDialog.Builder(this).setTitle("Sair do MisticPlay?").setMessage("Seu acesso e sua posi\u00e7\u00e3o ser\u00e3o mantidos.").setNegativeButton("Continuar",null).setPositiveButton("Sair",(d,w)->finish()).show();
    }

    /**
     * Stops the license gate, closes dialogs, overlays, cast and updater, detaches the import,
     * bumps generation and shuts down every executor with interrupts.
     */
    @Override protected void onDestroy() {
        LicenseGate.stop(this);
        if(exitDialog!=null)exitDialog.dismiss(); dismissContentLoading(); dismissStartup(); if(previewCast!=null)previewCast.close(); if(heroCarousel!=null)heroCarousel.paused(true); CatalogImportService.detach(importListener); observingImport=false; if(updates!=null)updates.close();
        generation++; if(importControl!=null)importControl.cancel(); ui.removeCallbacksAndMessages(null); releasePreview(); artwork.close(); worker.shutdownNow(); searchWorker.shutdownNow(); animeWorker.shutdownNow(); gamesWorker.shutdownNow(); kidsWorker.shutdownNow(); noticeWorker.shutdownNow(); infoWorker.shutdownNow(); brandWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Grid adapter over pageItems. showResults swaps the entries list and notifies when appending,
     * so scroll position survives.
     */
    private final class PosterAdapter extends BaseAdapter {
        List<PlaylistParser.Entry> entries;
        PosterAdapter(List<PlaylistParser.Entry> entries) { this.entries = entries; }
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Card width is the grid width divided by columns minus 5 dp, and height 1.5 times
            // that on the live tab, else 1.45. Example: 1032 px and 3 columns at density 3 give
            // 329 px wide and 477 px high.
            int columns=parent instanceof GridView?((GridView)parent).getNumColumns():catalogColumns(tab==TAB_LIVE&&collection==null); int available=parent.getWidth()>0?parent.getWidth():getResources().getDisplayMetrics().widthPixels-EvsanixUi.dp(MainActivity.this,24); int width=available/columns-EvsanixUi.dp(MainActivity.this,5); return poster(entries.get(position),width,Math.round(width*(tab==TAB_LIVE?1.50f:1.45f)));
        }
    }

    private final class ChannelAdapter extends BaseAdapter {
        final List<PlaylistParser.Entry> entries;
        ChannelAdapter(List<PlaylistParser.Entry> entries){this.entries=entries;}
        @Override public int getCount(){return entries.size();}
        @Override public Object getItem(int index){return entries.get(index);}
        @Override public long getItemId(int index){return index;}
        @Override public View getView(int index,View view,ViewGroup parent){
            PlaylistParser.Entry channel=entries.get(index); LinearLayout item=EvsanixUi.column(MainActivity.this); LinearLayout row=EvsanixUi.row(MainActivity.this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(EvsanixUi.dp(MainActivity.this,12),EvsanixUi.dp(MainActivity.this,10),EvsanixUi.dp(MainActivity.this,12),EvsanixUi.dp(MainActivity.this,10)); boolean selected=selectedChannel!=null&&ChannelQuality.key(selectedChannel).equals(ChannelQuality.key(channel)); row.setBackground(EvsanixUi.round(MainActivity.this,selected?Color.rgb(67,27,105):EvsanixUi.CARD,18,true)); row.addView(artwork(channel,EvsanixUi.dp(MainActivity.this,50)),new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this,65),EvsanixUi.dp(MainActivity.this,50))); LinearLayout details=EvsanixUi.column(MainActivity.this); details.setPadding(EvsanixUi.dp(MainActivity.this,12),0,EvsanixUi.dp(MainActivity.this,8),0); TextView name=EvsanixUi.text(MainActivity.this,ChannelQuality.name(channel.name),15,EvsanixUi.WHITE,true); name.setMaxLines(2); details.addView(name); gap(details,4); details.addView(EvsanixUi.text(MainActivity.this,(favorites.contains(channel.url)?"\u2665  ":"")+"AO VIVO",10,EvsanixUi.ACCENT,true)); row.addView(details,new LinearLayout.LayoutParams(0,-2,1)); row.addView(new EvsanixUi.Icon(MainActivity.this,"play",EvsanixUi.ACCENT),new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this,25),EvsanixUi.dp(MainActivity.this,25))); item.addView(row); gap(item,7); EvsanixUi.remoteTarget(row,18); row.setContentDescription("Reproduzir "+channel.name); row.setOnClickListener(click->selectChannel(channel)); row.setOnLongClickListener(click->{toggleFavorite(channel);return true;}); return item;
        }
    }
}
