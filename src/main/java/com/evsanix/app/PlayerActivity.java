/*
 * Full-screen player for one catalog entry. Playback uses either a Media3 ExoPlayer inside a
 * PlayerView or the platform VideoView, chosen once by TransmissionPolicy.nativeEngine; a live
 * mode change can later swap VideoView for ExoPlayer. onCreate claims the single playback slot,
 * registers the account listener and the picture-in-picture receiver, then waits for the license
 * and parental gates. openAuthorized builds the view tree, and startAuthorized creates the engine
 * once the screen is both authorized and started; onStop releases it and keeps position and play
 * for the next start. Main-thread handler timers drive history checkpoints, the credits check,
 * control refresh and reconnects, while a single-thread executor loads catalog, programme and
 * recommendation data and posts results back.
 */
package com.evsanix.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlayerActivity extends FragmentActivity {
    /**
     * Action of the broadcasts fired by the picture-in-picture buttons; pipFilter pairs it with a
     * custom data scheme, and the receiver also checks the session extra.
     */
    private static final String PIP_ACTION = "com.evsanix.app.PIP_PLAYBACK";
    /**
     * Static weak reference to the activity that currently owns playback. onCreate uses it to stop
     * an older instance, so two players do not run at once, and onDestroy clears it only while it
     * still points at this instance.
     */
    private static WeakReference<PlayerActivity> playbackOwner = new WeakReference<>(null);
    /**
     * Profile-scoped preferences from Profiles.preferences: resume, autoplay, stream_output,
     * smart_image, transmission mode and history.
     */
    private SharedPreferences prefs;
    /**
     * Account-wide preferences from Profiles.raw, holding active_profile, playlist_url and
     * catalog_directory; accountChanged watches them.
     */
    private SharedPreferences accountPrefs;
    private CastPlayback cast;

    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout videoArea;
    private TextView message;
    private TextView retry;
    private TextView modeButton;
    private LinearLayout top;
    private LinearLayout bottom;

    /**
     * Entry address from the intent; it keys the resume history, feeds the request headers and is
     * validated before playback.
     */
    private String url;
    /**
     * Address the engine actually loads: the intent's playback_url when present, otherwise the one
     * PlaybackOptions.address derives from url.
     */
    private String playbackUrl;
    /**
     * Profile id and playlist address captured when the screen opened; accountChanged closes the
     * player once either one differs from the current account values.
     */
    private String playbackProfile;
    private String playbackSource;
    private PlaylistParser.Entry historyEntry;
    /**
     * Resume point in milliseconds and the wish to play. Both are written on stop, on instance
     * save and on an engine switch, and read whenever an engine is started.
     */
    private long position;
    private boolean play;
    private boolean live;
    private boolean activityStarted;
    /**
     * Set only inside the parental gate's approval callback. Until then onStart does not start
     * playback and touch gestures stay off.
     */
    private boolean parentalReady;
    /**
     * Elapsed-real-time stamp taken when playback was authorized. The first READY state reports
     * startup_ms and zeroes it, so later READY states report buffer_ms from bufferAt instead.
     */
    private long startedAt;
    private long bufferAt;

    /**
     * Automatic live reconnects made since the last READY state; onPlayerError stops reconnecting
     * at three.
     */
    private int reconnectAttempts;
    private VideoView nativePlayer;
    private FrameLayout nativeOverlay;
    /**
     * MediaPlayer handed to VideoView's prepared callback; showNativeTracks lists and selects its
     * tracks. It is null before preparation and after release.
     */
    private MediaPlayer preparedMedia;
    private boolean nativeReady;
    /**
     * True while the user drags the native time bar, so the 500 ms refresh does not move the bar
     * under the finger.
     */
    private boolean nativeScrubbing;
    private boolean pipReceiverRegistered;
    private FrameLayout playerRoot;
    private LinearLayout preparing;
    private View recommendationsPanel;
    private TextView unlock;
    private boolean controlsLocked;
    /**
     * Display width divided by height, 16:9 until the engine reports a size. positionLoading uses
     * it to place the loading pill, and pipParameters uses it for the window ratio.
     */
    private float videoAspect = 16f / 9f;
    private boolean chromeVisible;
    /**
     * pipActive mirrors the picture-in-picture state; chromeBeforePip remembers whether the bars
     * were visible on entry, so leaving can restore them.
     */
    private boolean pipActive;
    private boolean chromeBeforePip;
    private PictureInPictureParams lastPipParams;
    private TransmissionLoadControl transmissionLoadControl;
    /**
     * Native scaling mode set from the image menu as option minus one: 0 fits, 1 scales the
     * VideoView up until it covers the video area, 2 applies a fixed 1.2 zoom.
     */
    private int nativeImageMode;
    /**
     * State of one vertical swipe: start point, the level it started from, and whether it adjusts
     * volume or brightness.
     */
    private boolean gestureCandidate;
    private boolean gestureVolume;
    private float gestureX;
    private float gestureY;
    private float initialLevel;
    private AudioManager gestureAudio;
    private GestureMeter gestureMeter;

    /**
     * Intercepts touches at activity level, before any view sees them, to turn vertical swipes
     * into volume changes on the right half and brightness changes on the left half; all other
     * touches go on to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int gestureAction = event.getActionMasked();
        // A new finger resets the swipe. A swipe may start only after authorization, while
        // unlocked, outside picture-in-picture, with no recommendations panel shown and with a
        // single pointer.
        if (gestureAction == MotionEvent.ACTION_DOWN) {
            gestureActive = false;
            gestureX = event.getX();
            gestureY = event.getY();
            gestureCandidate = parentalReady
                    && playerRoot != null
                    && !controlsLocked
                    && !pipActive
                    && recommendationsPanel == null
                    && event.getPointerCount() == 1;
            // Raw screen y is turned into playerRoot coordinates, and the top 64 dp and bottom 100
            // dp are excluded where the bars sit. For example, with a root 1000 px tall at density
            // 2, only y between 128 and 800 qualifies.
            int[] rootLocation = new int[2];
            if (playerRoot != null) playerRoot.getLocationOnScreen(rootLocation);
            float localDownY = event.getY() - rootLocation[1];
            int rootHeight = playerRoot == null ? 0 : playerRoot.getHeight();
            gestureCandidate &= localDownY > EvsanixUi.dp(this, 64)
                    && localDownY < rootHeight - EvsanixUi.dp(this, 100);
            gestureVolume = playerRoot != null && event.getX() > playerRoot.getWidth() / 2f;
            gestureAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (gestureCandidate) {
                if (gestureVolume) {
                    // Volume is stored as a fraction of the music stream maximum, e.g. 7 of 15
                    // gives 0.467; Math.max(1, ...) avoids dividing by zero.
                    initialLevel = gestureAudio.getStreamVolume(AudioManager.STREAM_MUSIC)
                            / (float) Math.max(1, gestureAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                } else {
                    // A negative window brightness means the window follows the system value, so
                    // the system setting (0 to 255, 128 if unreadable) is read and scaled to 0..1.
                    initialLevel = getWindow().getAttributes().screenBrightness;
                    if (initialLevel < 0f) initialLevel = Settings.System.getInt(
                            getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                }
            }
        }
        if (gestureCandidate && gestureAction == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX() - gestureX;
            float deltaY = event.getY() - gestureY;
            // A mostly horizontal move past 18 dp drops the candidacy, so horizontal drags such as
            // time-bar scrubbing reach the views untouched.
            if (!gestureActive && Math.abs(deltaX) > EvsanixUi.dp(this, 18)
                    && Math.abs(deltaX) > Math.abs(deltaY)) {
                gestureCandidate = false;
            } else if (!gestureActive && Math.abs(deltaY) > EvsanixUi.dp(this, 18)
                    && Math.abs(deltaY) > Math.abs(deltaX) * 1.2f) {
                // Once a vertical drag wins, which needs more than 18 dp and 1.2 times the
                // horizontal distance, a CANCEL copy goes to the view tree. Views that saw the
                // DOWN then drop their pending press and do not fire a click.
                gestureActive = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (gestureActive) {
                // Dragging up lowers deltaY and raises the level. The divisor is the larger of 160
                // dp and 65% of the root height: with a 1000 px root it is 650 px, so a 130 px
                // upward drag from 0.5 gives 0.7.
                float level = initialLevel - deltaY / Math.max(EvsanixUi.dp(this, 160), playerRoot.getHeight() * 0.65f);
                // Volume may reach 0, while brightness is floored at 0.01; both are capped at 1.
                level = Math.max(gestureVolume ? 0f : 0.01f, Math.min(1f, level));
                if (gestureVolume) {
                    int maximum = gestureAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Volume moves in whole stream steps, so the level is read back after setting
                    // it. With a maximum of 15, a level of 0.7 becomes 10.5, rounds to 11, and the
                    // meter shows 73%.
                    gestureAudio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(level * maximum), 0);
                    level = gestureAudio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) Math.max(1, maximum);
                } else {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.screenBrightness = level;
                    getWindow().setAttributes(attributes);
                }
                showGesture(gestureVolume, Math.round(level * 100f));
                // While a swipe is active the move is consumed, so no view scrolls or scrubs at
                // the same time.
                return true;
            }
        }
        // The swipe state is cleared on every UP or CANCEL. If a swipe happened, the meter fades
        // out 700 ms later and the lifting finger is also consumed.
        if (gestureAction == MotionEvent.ACTION_UP || gestureAction == MotionEvent.ACTION_CANCEL) {
            boolean gesture = gestureActive;
            gestureCandidate = false;
            gestureActive = false;
            if (gesture) {
                historyHandler.removeCallbacks(hideGesture);
                historyHandler.postDelayed(hideGesture, 700);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * True from the moment a vertical drag is recognised until the finger lifts.
     */
    private boolean gestureActive;

    /**
     * Creates the meter on first use and adds it to playerRoot once. It is pinned to the right
     * edge for volume and the left edge for brightness, and any pending hide is cancelled so the
     * meter stays while the finger moves.
     */
    private void showGesture(boolean volume, int percent) {
        if (gestureMeter == null) {
            gestureMeter = new GestureMeter(this);
            playerRoot.addView(gestureMeter);
        }
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                EvsanixUi.dp(this, 56), EvsanixUi.dp(this, 180),
                (volume ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        parameters.setMargins(EvsanixUi.dp(this, 22), 0, EvsanixUi.dp(this, 22), 0);
        gestureMeter.setLayoutParams(parameters);
        gestureMeter.level(volume, percent);
        gestureMeter.setVisibility(View.VISIBLE);
        gestureMeter.bringToFront();
        historyHandler.removeCallbacks(hideGesture);
    }

    /**
     * Main-thread handler for every UI timer and for results posted from the worker; onDestroy
     * clears all of its callbacks.
     */
    private final Handler historyHandler = new Handler(Looper.getMainLooper());
    /**
     * Separate handler for the DeviceSync poll, so onPause can stop that poll without touching the
     * playback timers.
     */
    private final Handler managedHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls DeviceSync right away and then again every 30 s until onPause removes it.
     */
    private final Runnable managedPoll = new Runnable() { @Override public void run() { DeviceSync.poll(PlayerActivity.this); managedHandler.postDelayed(this, 30000); } };
    private final Runnable hideGesture = () -> { if (gestureMeter != null) gestureMeter.setVisibility(View.GONE); };
    /**
     * Saves progress every 10 s and reschedules itself; onStop and onDestroy are the places that
     * stop it.
     */
    private final Runnable checkpoint = new Runnable() { @Override public void run() { saveHistory(false); historyHandler.postDelayed(this, 10000); } };
    /**
     * Runs after a reconnect delay; it re-prepares only if the player still exists and the screen
     * is still started.
     */
    private final Runnable reconnect = () -> {
        if (player != null && activityStarted) { player.prepare(); player.setPlayWhenReady(true); }
    };
    private final Runnable hideChrome = () -> showChrome(false);
    /**
     * Dialogs opened by this screen, kept so picture-in-picture entry and onDestroy can dismiss
     * them.
     */
    private final List<Dialog> ownedDialogs = new ArrayList<>();

    /**
     * Only a change of active_profile or playlist_url to a value that differs from the snapshot
     * closes the player; rewriting the same value does nothing. Progress is saved before the
     * engine is released, because saveHistory reads the engine position.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener accountChanged = (changed, key) -> {
        if (("active_profile".equals(key) || "playlist_url".equals(key))
                && accountPrefs != null
                && (!Objects.equals(playbackProfile, Profiles.id(accountPrefs))
                || !Objects.equals(playbackSource, accountPrefs.getString("playlist_url", "")))) {
            saveHistory(false);
            releaseEngine();
            finish();
        }
    };
    /**
     * One PendingIntent per picture-in-picture command, built once and reused, then cancelled in
     * onDestroy.
     */
    private final Map<String, PendingIntent> pipIntents = new HashMap<>();
    /**
     * Random id for this instance. It goes into both the data URI and an extra of every
     * picture-in-picture intent, and the receiver ignores broadcasts that carry another instance's
     * id.
     */
    private final String pipSession = UUID.randomUUID().toString();
    private final BroadcastReceiver pipReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!pipSession.equals(intent.getStringExtra("session"))) return;
            String command = intent.getStringExtra("command");
            if ("toggle".equals(command)) togglePlayback();
            else if ("back".equals(command)) seekRelative(-10_000L);
            else if ("forward".equals(command)) seekRelative(10_000L);
        }
    };
    /**
     * Refreshes the native controls every 500 ms while started; it stops rescheduling itself once
     * activityStarted turns false.
     */
    private final Runnable nativeControlsTick = new Runnable() {
        @Override public void run() { refreshNativeControls(); if (activityStarted) historyHandler.postDelayed(this, 500); }
    };

    /**
     * Routes the back gesture through onBackPressed so the license gate and control lock get it
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { onBackPressed(); }
        });
        prefs = Profiles.preferences(this);
        // An older player instance saves its progress and then finishes, and its engine is
        // released. Saving has to come first because it needs the live engine position.
        PlayerActivity previous = playbackOwner.get();
        if (previous != null && previous != this) {
            previous.saveHistory(false);
            previous.finish();
            previous.releaseEngine();
        }
        playbackOwner = new WeakReference<>(this);
        accountPrefs = Profiles.raw(this);
        playbackProfile = Profiles.id(accountPrefs);
        playbackSource = accountPrefs.getString("playlist_url", "");
        // Registered before the gates, so a profile switch during the gates also closes the
        // screen; onDestroy unregisters it.
        accountPrefs.registerOnSharedPreferenceChangeListener(accountChanged);
        // The receiver is registered unexported, only where picture-in-picture exists, and the
        // flag lets onDestroy unregister it exactly once.
        if (pipSupported()) {
            ContextCompat.registerReceiver(this, pipReceiver,
                    pipFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            pipReceiverRegistered = true;
        }
        url = getIntent().getStringExtra("url");
        // Missing name, group and logo fall back to a default title and empty strings, so the
        // history entry never holds nulls.
        historyEntry = new PlaylistParser.Entry(getIntent().getStringExtra("name") == null ? "Conteúdo" : getIntent().getStringExtra("name"), getIntent().getStringExtra("group") == null ? "" : getIntent().getStringExtra("group"), url == null ? "" : url, getIntent().getStringExtra("logo") == null ? "" : getIntent().getStringExtra("logo"));
        live = getIntent().getBooleanExtra("live", false);
        // The profile filter runs before the gates; a disallowed entry finishes immediately and
        // nothing is built.
        if (!Profiles.allowed(prefs, historyEntry)) { finish(); return; }
        // The license gate wraps the parental gate. On approval the view tree is built, and
        // playback starts at once only if onStart has already run, because onStart returned early
        // without it. A parental refusal finishes the screen.
        LicenseGate.whenAllowed(this, () -> ParentalControl.gate(this, historyEntry, () -> {
            parentalReady = true;
            openAuthorized(savedInstanceState);
            if (activityStarted) startAuthorized();
        }, this::finish));
    }

    private void openAuthorized(Bundle savedInstanceState) {
        startedAt = SystemClock.elapsedRealtime();
        Telemetry.emit(this, "play_start", 0);
        playbackUrl = getIntent().getStringExtra("playback_url");
        // Without an explicit playback_url, the address is derived from url, the live flag and the
        // stream_output preference, which defaults to "mpegts".
        if (playbackUrl == null) playbackUrl = PlaybackOptions.address(url, live,
                prefs.getString("stream_output", "mpegts"));
        // Resume position, in order of priority: a saved instance state; then 0 for live, a
        // missing url or resume turned off; otherwise the stored history position for url.
        position = savedInstanceState != null ? savedInstanceState.getLong("position") : (live || url == null || !prefs.getBoolean("resume", true) ? 0 : PlaybackHistory.position(prefs, url));
        play = savedInstanceState != null ? savedInstanceState.getBoolean("play", true) : prefs.getBoolean("autoplay", true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams window = getWindow().getAttributes();
            // From API 28 the window draws into the short-edge cutout area, so the video can use
            // the full screen.
            window.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(window);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int spaceColour = EvsanixUi.BG;
        getWindow().setStatusBarColor(spaceColour);
        getWindow().setNavigationBarColor(spaceColour);
        FrameLayout root = new FrameLayout(this);
        playerRoot = root;
        root.setBackgroundColor(0xff000000);
        // Root padding is forced to zero so video spans the whole window. The insets are applied
        // to the top and bottom bars instead, keeping buttons out from under system bars and
        // cutouts.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, 0, 0, 0);
            if (top != null) top.setPadding(EvsanixUi.dp(this, 12) + insets.getSystemWindowInsetLeft(),
                    EvsanixUi.dp(this, 10) + insets.getSystemWindowInsetTop(), EvsanixUi.dp(this, 12) + insets.getSystemWindowInsetRight(), EvsanixUi.dp(this, 10));
            if (bottom != null) bottom.setPadding(EvsanixUi.dp(this, 12) + insets.getSystemWindowInsetLeft(), 0,
                    EvsanixUi.dp(this, 12) + insets.getSystemWindowInsetRight(), EvsanixUi.dp(this, 8) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        top = EvsanixUi.row(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 10));
        TextView back = iconButton("back", "Voltar ao catálogo", this::finish);
        top.addView(back, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48)));
        TextView title = EvsanixUi.text(this, getIntent().getStringExtra("name"), 14, EvsanixUi.WHITE, false); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(EvsanixUi.dp(this, 6), 0, EvsanixUi.dp(this, 6), 0); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        videoArea = new FrameLayout(this); videoArea.setTag("fullscreen_video_area");
        videoArea.setBackgroundColor(0xff000000); root.addView(videoArea, new FrameLayout.LayoutParams(-1, -1));
        // The engine kind is fixed here. Only applyTransmissionMode can later replace the
        // VideoView with a PlayerView, for live streams.
        if (TransmissionPolicy.nativeEngine(prefs, live)) {
            nativePlayer = new VideoView(this); videoArea.addView(nativePlayer, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // The native engine reuses the Media3 control layout ids inside a custom overlay;
            // wireNativeControls attaches the handlers.
            nativeOverlay = (FrameLayout) getLayoutInflater().inflate(R.layout.reference_player_controls, videoArea, false);
            videoArea.addView(nativeOverlay, new FrameLayout.LayoutParams(-1, -1));
            wireNativeControls();
        } else {
            playerView = (PlayerView) getLayoutInflater().inflate(R.layout.reference_player_view, videoArea, false);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            videoArea.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        }

        bottom = EvsanixUi.column(this); bottom.setPadding(EvsanixUi.dp(this, 12), 0, EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8)); bottom.setBackgroundColor(0);
        message = EvsanixUi.text(this, "", 12, EvsanixUi.MUTED, false);
        bottom.addView(message);
        // The retry button starts hidden; error handlers reveal it and a READY state hides it
        // again.
        retry = EvsanixUi.button(this, "Tentar novamente", true); retry.setVisibility(View.GONE); bottom.addView(retry, new LinearLayout.LayoutParams(-2, EvsanixUi.dp(this, 44)));
        TextView liveBadge = EvsanixUi.text(this, "AO VIVO", 10, 0xfff45b60, true);
        liveBadge.setLetterSpacing(0.16f); liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams bannerParameters = new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 27));
        bannerParameters.bottomMargin = EvsanixUi.dp(this, 3);
        bottom.addView(liveBadge, bannerParameters);
        LinearLayout controls = EvsanixUi.row(this); controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bottom.addView(controls, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 48)));
        // The mode pill shows the current transmission mode; like the channel button, it is
        // visible only for live streams.
        modeButton = new PlaybackModePill(this); modeButton.setGravity(Gravity.CENTER); modeButton.setSingleLine(true); modeButton.setIncludeFontPadding(false); modeButton.setEllipsize(TextUtils.TruncateAt.END); modeButton.setPadding(EvsanixUi.dp(this, 9), 0, EvsanixUi.dp(this, 9), 0);
        GradientDrawable modeBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff3b2e58, 0xff243c50});
        modeBackground.setCornerRadius(EvsanixUi.dp(this, 25)); modeBackground.setStroke(EvsanixUi.dp(this, 1), 0xff786e94);
        modeButton.setBackground(modeBackground);
        modeButton.setContentDescription("Modo de transmissão");
        // Choosing a mode in the sheet calls applyTransmissionMode, which may rebuild the engine;
        // the sheet is tracked so picture-in-picture can dismiss it.
        modeButton.setOnClickListener(v -> trackDialog(TransmissionModeSheet.show(this, prefs, mode -> applyTransmissionMode())));
        modeButton.setVisibility(live ? View.VISIBLE : View.GONE); controls.addView(modeButton, new LinearLayout.LayoutParams(modeWidth(), EvsanixUi.dp(this, 36)));
        updateModeLabel();
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView channels = iconButton("channels", "Trocar canal", this::showChannels); channels.setVisibility(live ? View.VISIBLE : View.GONE);
        controls.addView(channels, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        // A tap opens audio and subtitle tracks; a long press opens video quality or channel
        // variants.
        TextView tracks = iconButton("cc", "Áudio e legendas", this::showTracks); tracks.setOnLongClickListener(v -> { showVideoQuality(); return true; }); controls.addView(tracks, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        // Rotate toggles between portrait and sensor landscape from the current orientation; this
        // replaces the full-sensor request made earlier.
        controls.addView(iconButton("rotate", "Alternar orientação", () -> setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)), new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        controls.addView(iconButton("sparkles", "Ajuste inteligente de imagem", this::showImageOptions), new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        top.setBackgroundColor(0);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        LinearLayout castHost = EvsanixUi.row(this);
        top.addView(castHost, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        // The cast helper gets playbackUrl only while the parental check still passes (null
        // otherwise). Its last callback pauses both local engines and clears play when casting
        // takes over.
        cast = new CastPlayback(this, castHost,
                () -> ParentalControl.allowed(this, historyEntry) ? playbackUrl : null,
                () -> historyEntry.name, () -> live, this::currentPosition, () -> {
            if (player != null) player.pause();
            if (nativePlayer != null && nativeReady) nativePlayer.pause();
            play = false;
            syncPip();
        }, true);
        TextView pip = iconButton("pip", "Picture in Picture", this::enterMiniPlayer);
        pip.setVisibility(pipSupported() ? View.VISIBLE : View.GONE);
        top.addView(pip, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        top.addView(iconButton("lock", "Bloquear controles", () -> lockControls(true)), new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
        // The unlock button lives on the root, outside the hidden top bar, so it stays reachable
        // while controls are locked.
        unlock = iconButton("lock", "Desbloquear controles", () -> lockControls(false)); unlock.setVisibility(View.GONE);
        FrameLayout.LayoutParams unlockParameters = new FrameLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44), Gravity.TOP | Gravity.RIGHT);
        unlockParameters.setMargins(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 12), 0);
        root.addView(unlock, unlockParameters);
        // With the native engine, a tap on the video area toggles the bars and schedules a hide 3
        // s later, and the touch is consumed. With Media3 it returns false, so PlayerView handles
        // taps with its own controller.
        videoArea.setOnTouchListener((view, motion) -> {
            if (controlsLocked) return true;
            if (motion.getAction() == MotionEvent.ACTION_UP && nativePlayer != null) {
                showChrome(!chromeVisible);
                if (chromeVisible) historyHandler.postDelayed(hideChrome, 3000);
            }
            return nativePlayer != null;
        });
        // VideoView would otherwise take taps itself, so it gets the same tap-to-toggle handler
        // and consumes every touch.
        if (nativePlayer != null) nativePlayer.setOnTouchListener((view, motion) -> {
            if (controlsLocked) return true;
            if (motion.getAction() == MotionEvent.ACTION_UP) {
                showChrome(!chromeVisible);
                if (chromeVisible) historyHandler.postDelayed(hideChrome, 3000);
            }
            return true;
        });
        // Runs after the bars exist, because the controller listener calls showChrome, which reads
        // them.
        configureMedia3Controls();
        showChrome(false);
        // Retry restarts preparation of the current engine: startNative for VideoView, or clearing
        // the error and re-preparing ExoPlayer.
        retry.setOnClickListener(v -> { if (nativePlayer != null) startNative(); else if (player != null) { message.setText(""); retry.setVisibility(View.GONE); if (preparing != null) preparing.setVisibility(View.VISIBLE); showChrome(false); player.prepare(); player.setPlayWhenReady(true); }});
        preparing = EvsanixUi.row(this);
        preparing.setGravity(Gravity.CENTER);
        preparing.setPadding(EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 5),
                EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 5));
        preparing.setBackground(MobileStyle.neutral(this, 0xe6080b12, 16));
        ImageView brand = new ImageView(this);
        brand.setImageDrawable(new BrandDrawable(this, true));
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.setContentDescription("MisticPlay carregando");
        LinearLayout.LayoutParams brandParameters = new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 78), EvsanixUi.dp(this, 24));
        brandParameters.rightMargin = EvsanixUi.dp(this, 8);
        preparing.addView(brand, brandParameters);
        LoadingIndicator loader = new LoadingIndicator(this);
        preparing.addView(loader, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 14),
                EvsanixUi.dp(this, 14)));
        TextView loadingText = EvsanixUi.text(this, "Carregando…", 10, EvsanixUi.WHITE, false);
        LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(-2, -2);
        textParameters.leftMargin = EvsanixUi.dp(this, 6);
        preparing.addView(loadingText, textParameters);
        preparing.setContentDescription("Carregando vídeo");
        FrameLayout.LayoutParams loadingParameters = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.addView(preparing, loadingParameters);
        // Every layout change re-places the loading pill, refreshes the picture-in-picture source
        // rectangle and reapplies native scaling, since all three depend on view sizes.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            positionLoading();
            syncPip();
            applyNativeScale();
        });
        setContentView(root);
        immerse();
    }

    /**
     * Does nothing for the native engine. The Media3 timeline is hidden for live, the controller
     * only appears on touch and hides after 3 s, and its visibility drives the app's own bars.
     */
    private void configureMedia3Controls() {
        if (playerView == null) return;
        View timeline = playerView.findViewById(R.id.reference_timeline);
        if (timeline != null) timeline.setVisibility(live ? View.GONE : View.VISIBLE);
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(3_000);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility ->
                showChrome(visibility == View.VISIBLE));
        playerView.hideController();
    }

    /**
     * Places the loading pill in the band above the fitted video. It does nothing before the first
     * layout, when the root height is 0.
     */
    private void positionLoading() {
        if (preparing == null || playerRoot == null || playerRoot.getHeight() == 0) return;
        int contentWidth = playerRoot.getWidth() - playerRoot.getPaddingLeft() - playerRoot.getPaddingRight();
        int contentHeight = playerRoot.getHeight() - playerRoot.getPaddingTop() - playerRoot.getPaddingBottom();
        // Fitted video height is the smaller of the available height and width divided by the
        // aspect. Portrait 1080x1920 at 16:9 gives 608 px and an offset of (1920-608)/2 minus 30
        // dp; landscape 1920x1080 gives 1080 px, so the offset falls to the 12 dp minimum.
        int videoHeight = Math.min(contentHeight, Math.round(contentWidth / videoAspect));
        FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) preparing.getLayoutParams();
        // Mantém a mensagem acima do centro do vídeo.
        int offset = Math.max(EvsanixUi.dp(this, 12),
                ((contentHeight - videoHeight) / 2) - EvsanixUi.dp(this, 30));
        // The margin is written only when it changes, since this runs from a layout listener and
        // each write requests another layout.
        if (parameters.topMargin != offset) {
            parameters.topMargin = offset;
            preparing.setLayoutParams(parameters);
        }
    }

    /**
     * Locking disables the Media3 controller, hides the bars and shows the unlock button;
     * unlocking reverses this and lets the bars fade after 3 s.
     */
    private void lockControls(boolean locked) {
        controlsLocked = locked;
        if (playerView != null) {
            playerView.setUseController(!locked);
            if (locked) playerView.hideController();
        }
        if (unlock != null) unlock.setVisibility(locked ? View.VISIBLE : View.GONE);
        showChrome(!locked);
        if (!locked) historyHandler.postDelayed(hideChrome, 3000);
    }

    private static final String pipExtra = "session";
    /**
     * The intents carry a data URI, so the filter must declare the same scheme or they would not
     * match it.
     */
    private IntentFilter pipFilter() {
        IntentFilter filter = new IntentFilter(PIP_ACTION);
        filter.addDataScheme("misticplay-pip");
        return filter;
    }

    /**
     * Picture-in-picture needs API 26 and the platform feature; every picture-in-picture path
     * checks this first.
     */
    private boolean pipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Native reports actual playback. Media3 counts the wish to play in any state except ENDED and
     * IDLE, so buffering still counts as playing for the picture-in-picture button and auto-enter.
     */
    private boolean playingIntent() {
        if (nativePlayer != null) return nativeReady && nativePlayer.isPlaying();
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE;
    }

    /**
     * Falls back to the stored position when no engine exists, for example while casting or
     * between stop and start.
     */
    private long currentPosition() {
        if (nativePlayer != null) return nativePlayer.getCurrentPosition();
        if (player == null) return position;
        return player.getCurrentPosition();
    }

    /**
     * In Media3 an ended stream restarts from 0, and a failed, idle stream is prepared again
     * instead of just flipping play-when-ready. In both branches play mirrors the result.
     */
    private void togglePlayback() {
        if (nativePlayer != null && nativeReady) {
            if (nativePlayer.isPlaying()) nativePlayer.pause(); else nativePlayer.start();
            play = nativePlayer.isPlaying();
        } else if (player != null) {
            if (player.getPlaybackState() == Player.STATE_ENDED) { player.seekTo(0); player.setPlayWhenReady(true); }
            else if (player.getPlaybackState() == Player.STATE_IDLE && player.getPlayerError() != null) { player.prepare(); player.setPlayWhenReady(true); }
            else player.setPlayWhenReady(!player.getPlayWhenReady());
            play = player.getPlayWhenReady();
        }
        refreshNativeControls();
        syncPip();
    }

    /**
     * Live streams ignore seeks. The target is clamped to 0 and, when a positive duration is
     * known, to the duration: at 5 s, back 10 s gives 0; at 95 s of 100 s, forward 10 s gives 100
     * s.
     */
    private void seekRelative(long delta) {
        if (live) return;
        long target = Math.max(0, currentPosition() + delta);
        if (nativePlayer != null && nativeReady) {
            int duration = nativePlayer.getDuration();
            if (duration > 0) target = Math.min(duration, target);
            nativePlayer.seekTo((int) Math.min(Integer.MAX_VALUE, target));
        } else if (player != null && player.isCurrentMediaItemSeekable()) {
            long duration = player.getDuration();
            if (duration > 0) target = Math.min(duration, target);
            player.seekTo(target);
        }
        refreshNativeControls();
        syncPip();
    }

    /**
     * Each command gets its own data URI and a request code from the command hash, so the three
     * PendingIntents stay distinct. FLAG_UPDATE_CURRENT refreshes the extras, and the cache
     * returns the first instance on later calls.
     */
    private RemoteAction pipAction(String command, String title, int icon, boolean enabled) {
        Intent intent = new Intent(PIP_ACTION).setPackage(getPackageName())
                .setData(Uri.parse("misticplay-pip://" + pipSession + "/" + command))
                .putExtra(pipExtra, pipSession).putExtra("command", command);
        PendingIntent pending = pipIntents.get(command);
        if (pending == null) {
            pending = PendingIntent.getBroadcast(this, command.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pipIntents.put(command, pending);
        }
        RemoteAction action = new RemoteAction(Icon.createWithResource(this, icon), title, title, pending);
        action.setEnabled(enabled);
        return action;
    }

    private PictureInPictureParams pipParameters() {
        // PiP do Android aceita proporções entre 1 / 2,39 e 2,39 / 1.
        float requested = Float.isNaN(videoAspect) || Float.isInfinite(videoAspect)
                ? 16f / 9f : videoAspect;
        // The lower bound is 1/2.39. A NaN or infinite aspect falls back to 16:9, which becomes
        // the rational 1778/1000.
        requested = Math.max(0.41841003f, Math.min(2.39f, requested));
        PictureInPictureParams.Builder parameters = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(Math.round(requested * 1_000f), 1_000));
        Rect source = new Rect();
        // When the video surface is visible, its on-screen rectangle is given as the source hint
        // for the enter animation.
        View videoView = playerView != null ? playerView.getVideoSurfaceView() : nativePlayer;
        if (videoView != null && videoView.getGlobalVisibleRect(source)
                && source.width() > 0 && source.height() > 0) parameters.setSourceRectHint(source);
        boolean playing = playingIntent();
        parameters.setActions(Arrays.asList(
                pipAction("back", "Voltar 10 segundos", android.R.drawable.ic_media_rew, !live),
                pipAction("toggle", playing ? "Pausar" : "Reproduzir", playing
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, true),
                pipAction("forward", "Avançar 10 segundos", android.R.drawable.ic_media_ff, !live)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the system enters picture-in-picture by itself, but only while started,
            // playing and not finishing. Below that, onUserLeaveHint does the entering.
            parameters.setAutoEnterEnabled(activityStarted && playing && !isFinishing()).setSeamlessResizeEnabled(true);
        }
        return parameters.build();
    }

    private void syncPip() {
        // Exceptions thrown by the platform while setting parameters are swallowed, so a rejected
        // ratio or a finished window does not crash playback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pipSupported() || isFinishing()) return;
        try {
            lastPipParams = pipParameters();
            setPictureInPictureParams(lastPipParams);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
        }
    }

    private void enterMiniPlayer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pipSupported()) return;
        try {
            lastPipParams = pipParameters();
            // A false result means the user has turned picture-in-picture off for the app, so a
            // hint is shown and the bars stay.
            if (!enterPictureInPictureMode(lastPipParams)) {
                Toast.makeText(this, "Ative Picture in Picture nas configurações do Android para usar a janela flutuante.", Toast.LENGTH_LONG).show();
                return;
            }
            showChrome(false);
        } catch (IllegalStateException | IllegalArgumentException error) {
            Toast.makeText(this, "Picture in Picture indisponível neste aparelho.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only API 26 to 30 enter by hand when the user leaves while playing; API 31 and later rely on
     * the auto-enter flag set in pipParameters.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && playingIntent() && !isFinishing()) enterMiniPlayer();
    }

    /**
     * On entry, open dialogs are dismissed, the bar state is remembered, and every overlay and the
     * controller are hidden. On exit the controller follows the lock, and the bars come back if
     * they were shown before or an error message is pending.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration);
        if (active) {
            dismissPlayerDialogs();
            chromeBeforePip = chromeVisible;
            pipActive = true;
            applyNativeScale();
            showChrome(false);
            if (playerView != null) { playerView.hideController(); playerView.setUseController(false); }
            if (unlock != null) unlock.setVisibility(View.GONE);
            if (preparing != null) preparing.setVisibility(View.GONE);
        } else {
            pipActive = false;
            applyNativeScale();
            if (playerView != null) playerView.setUseController(!controlsLocked);
            if (unlock != null) unlock.setVisibility(controlsLocked ? View.VISIBLE : View.GONE);
            showChrome(chromeBeforePip || (message != null && message.length() > 0));
            if (chromeBeforePip) historyHandler.postDelayed(hideChrome, 3000);
        }
        syncPip();
    }

    /**
     * Order matters: the license screen handles back first, then a lock is released instead of
     * leaving, and only then the player closes.
     */
    @Override public void onBackPressed() {
        if (LicenseGate.handleBack(this)) return;
        if (controlsLocked) {
            lockControls(false);
            return;
        }
        finish();
    }

    /**
     * Icon-only, focusable button with a round ripple; the description is its only text, for
     * accessibility.
     */
    private TextView iconButton(String iconName, String description, Runnable action) {
        TextView button = EvsanixUi.text(this, "", 12, EvsanixUi.WHITE, false);
        button.setGravity(Gravity.CENTER); button.setPadding(EvsanixUi.dp(this, 11), EvsanixUi.dp(this, 11), EvsanixUi.dp(this, 11), EvsanixUi.dp(this, 11));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(new PlaybackIcon(this, iconName), null, null, null);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), null, EvsanixUi.round(this, EvsanixUi.WHITE, 22, false)));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Before adding, drops dialogs that are no longer showing, so the list does not grow across
     * repeated openings.
     */
    void trackDialog(Dialog dialog) {
        Iterator<Dialog> existing = ownedDialogs.iterator();
        while (existing.hasNext()) if (!existing.next().isShowing()) existing.remove();
        ownedDialogs.add(dialog);
    }

    /**
     * Iterates over a copy, then empties the list.
     */
    private void dismissPlayerDialogs() {
        for (Dialog dialog : new ArrayList<>(ownedDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        ownedDialogs.clear();
    }

    /**
     * Screen width minus 200 dp, clamped between 72 and 128 dp: a 360 dp wide screen gives 128 dp,
     * a 250 dp wide one gives 72 dp.
     */
    private int modeWidth() {
        return Math.min(EvsanixUi.dp(this, 128), Math.max(EvsanixUi.dp(this, 72),
                getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 200)));
    }

    private void updateModeLabel() {
        if (modeButton instanceof PlaybackModePill) {
            ((PlaybackModePill) modeButton).mode(TransmissionModeSheet.current(prefs));
        }
    }

    /**
     * Applies the mode chosen in the sheet. For VOD only the label changes.
     */
    private void applyTransmissionMode() {
        updateModeLabel();
        if (!live) return;
        String mode = TransmissionModeSheet.current(prefs);
        // On live with the native engine, any mode other than "Estabilidade" replaces VideoView
        // with a PlayerView. play and position are captured first, and startAuthorized then builds
        // ExoPlayer with them.
        if (nativePlayer != null && !"Estabilidade".equals(mode) && live) {
            play = nativePlayer.isPlaying();
            position = nativePlayer.getCurrentPosition();
            nativePlayer.stopPlayback(); nativeReady = false; nativePlayer = null;
            preparedMedia = null;
            videoArea.removeAllViews(); nativeOverlay = null;
            playerView = (PlayerView) getLayoutInflater().inflate(R.layout.reference_player_view, videoArea, false);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            videoArea.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            configureMedia3Controls();
            startAuthorized(); return;
        }
        if (player == null) return;
        // With ExoPlayer, the mode updates buffering, track selection and the live configuration
        // of the current item in place, without a new preparation call here.
        if (transmissionLoadControl != null) transmissionLoadControl.mode(mode);
        TransmissionPolicy.applyTracks(player, mode);
        MediaItem current = player.getCurrentMediaItem();
        if (live && current != null) {
            player.replaceMediaItem(player.getCurrentMediaItemIndex(),
                    current.buildUpon().setLiveConfiguration(TransmissionPolicy.liveConfiguration(mode)).build());
        }
        // In "Antispoiler" mode, a live stream playing more than 4 s behind the live edge jumps to
        // the default live position.
        if (live && "Antispoiler".equals(mode) && player.getPlayWhenReady()
                && player.isCurrentMediaItemLive() && player.isCurrentMediaItemSeekable()
                && player.getCurrentLiveOffset() > 4_000) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Scales the VideoView itself, since it has no resize modes. Picture-in-picture and mode 0 use
     * 1. Mode 1 covers the area: a 1440x1080 view in a 1920x1080 area gives max(1.333, 1) = 1.333.
     */
    private void applyNativeScale() {
        if (nativePlayer == null || videoArea == null) return;
        float scale = 1f;
        if (!pipActive && nativeImageMode > 0 && nativePlayer.getWidth() > 0
                && nativePlayer.getHeight() > 0) {
            scale = nativeImageMode == 2 ? 1.2f : Math.max(1f, Math.max(
                    videoArea.getWidth() / (float) nativePlayer.getWidth(),
                    videoArea.getHeight() / (float) nativePlayer.getHeight()));
        }
        nativePlayer.setScaleX(scale);
        nativePlayer.setScaleY(scale);
    }

    /**
     * The reused Media3 control ids are wired to this class's own toggle and 10 s seek handlers.
     */
    private void wireNativeControls() {
        nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_play_pause)
                .setOnClickListener(view -> togglePlayback());
        nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_rew).setOnClickListener(view -> seekRelative(-10_000));
        nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_ffwd).setOnClickListener(view -> seekRelative(10_000));
        DefaultTimeBar progress = nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_progress);
        progress.addListener(new TimeBar.OnScrubListener() {
            @Override public void onScrubStart(TimeBar timeBar, long position) { nativeScrubbing = true; }
            @Override public void onScrubMove(TimeBar timeBar, long position) { }
            @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                nativeScrubbing = false;
                // The seek happens only when scrubbing ends without cancellation, on a prepared
                // non-live stream; moves along the way are ignored.
                if (!canceled && nativeReady && !live) nativePlayer.seekTo((int) Math.min(Integer.MAX_VALUE, position));
                refreshNativeControls();
            }
        });
    }

    /**
     * Two passes: index 0 sets the rewind button and index 1 the forward button; both are hidden
     * on live streams.
     */
    private void updateSeekIcons(View controls) {
        for (int index = 0; index < 2; index++) {
            ImageButton button = controls.findViewById(index == 0
                    ? androidx.media3.ui.R.id.exo_rew : androidx.media3.ui.R.id.exo_ffwd);
            if (button == null) continue;
            button.setImageDrawable(new PlaybackIcon(this, index == 0 ? "back10" : "forward10"));
            button.setVisibility(live ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows pause while ExoPlayer wants to play and has not ended, otherwise play; this also
     * refreshes the seek buttons inside PlayerView.
     */
    private void updatePlayIcon() {
        if (playerView == null) return;
        ImageButton button = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        if (button != null) {
            // Remove o tom automático aplicado ao ImageButton por alguns temas.
            button.setImageTintList(null);
            button.setImageDrawable(new PlaybackIcon(this,
                    player != null && player.getPlayWhenReady()
                            && player.getPlaybackState() != Player.STATE_ENDED ? "pause" : "play"));
        }
        updateSeekIcons(playerView);
    }

    /**
     * Negative times show as zero. 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; hours
     * appear only from 3600 s.
     */
    private String clock(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Does nothing without the native overlay. Icons are refreshed even before preparation; times
     * and the bar only once VideoView is prepared.
     */
    private void refreshNativeControls() {
        if (nativeOverlay == null) return;
        ImageButton play = nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        play.setImageDrawable(new PlaybackIcon(this,
                nativeReady && nativePlayer.isPlaying() ? "pause" : "play"));
        play.setImageTintList(null);
        updateSeekIcons(nativeOverlay);
        nativeOverlay.findViewById(R.id.reference_timeline).setVisibility(live ? View.GONE : View.VISIBLE);
        if (!nativeReady) return;
        long position = nativePlayer.getCurrentPosition();
        long duration = Math.max(0, nativePlayer.getDuration());
        ((TextView) nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_position)).setText(clock(position));
        ((TextView) nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_duration)).setText(clock(duration));
        DefaultTimeBar progress = nativeOverlay.findViewById(androidx.media3.ui.R.id.exo_progress);
        progress.setDuration(duration);
        // The bar is disabled for live and when the duration is unknown or zero, which Math.max
        // turns into 0.
        progress.setEnabled(!live && duration > 0);
        if (!nativeScrubbing) progress.setPosition(position);
    }

    /**
     * Menu indexes: 0 toggles smart image, 1 to 3 pick fit, fill or zoom, and 4 opens quality.
     */
    private void showImageOptions() {
        new PlaybackDialogBuilder(this).setTitle("Ajuste de imagem")
                .setItems(new String[]{
                        prefs.getBoolean("smart_image", true) ? "✓ Ajuste inteligente de imagem"
                                : "Ajuste inteligente de imagem",
                        "Automático • proporção original", "Preencher", "Zoom", "Qualidade de vídeo"},
                (dialog, option) -> {
                    if (option == 4) { showVideoQuality(); return; }
                    if (option == 0) {
                        boolean smart = prefs.getBoolean("smart_image", true);
                        prefs.edit().putBoolean("smart_image", !smart).apply();
                        // smart holds the old value, so this branch runs when smart image is being
                        // switched on and resets the picture to fit. While it is on, each video
                        // size change also forces fit.
                        if (!smart && playerView != null) {
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        }
                        if (!smart && nativePlayer != null) {
                            nativeImageMode = 0; applyNativeScale();
                        }
                        return;
                    }
                    if (playerView != null) {
                        int mode = option == 1 ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                                : option == 2 ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                        playerView.setResizeMode(mode);
                    } else if (nativePlayer != null) {
                        // Options 1 to 3 map to native modes 0 to 2.
                        nativeImageMode = option - 1; applyNativeScale();
                    }
                }).setNegativeButton("Fechar", null).show();
    }

    /**
     * Bottom-left channel switcher with search, categories and pages. The data comes from the
     * catalog store on the worker thread, and results are filtered by the profile.
     */
    private void showChannels() {
        Dialog dialog = new Dialog(this);
        LinearLayout page = EvsanixUi.column(this);
        page.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 14),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12));
        page.setBackground(MobileStyle.neutral(this, 0xff171b2c, 20));
        LinearLayout header = EvsanixUi.row(this);
        header.addView(EvsanixUi.text(this, "Trocar de canal", 16, EvsanixUi.WHITE, true),
                new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 36), 1));
        header.addView(iconButton("back", "Fechar canais", dialog::dismiss),
                new LinearLayout.LayoutParams(EvsanixUi.dp(this, 40), EvsanixUi.dp(this, 36)));
        page.addView(header);
        EditText search = EvsanixUi.input(this, "Buscar canal", 1);
        page.addView(search, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 44)));
        LinearLayout browser = EvsanixUi.row(this);
        ListView categories = new ListView(this);
        ListView channels = new ListView(this);
        categories.setDividerHeight(0); channels.setDividerHeight(0);
        browser.addView(categories, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 105), -1));
        browser.addView(channels, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams browserParameters = new LinearLayout.LayoutParams(-1, 0, 1);
        browserParameters.topMargin = EvsanixUi.dp(this, 10);
        page.addView(browser, browserParameters);
        TextView status = EvsanixUi.text(this, "Carregando canais…", 11, EvsanixUi.MUTED, false);
        page.addView(status);
        LinearLayout pagination = EvsanixUi.row(this);
        TextView previous = EvsanixUi.button(this, "Anterior", false);
        TextView next = EvsanixUi.button(this, "Próxima", false);
        pagination.addView(previous, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 40), 1));
        pagination.addView(next, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 40), 1));
        page.addView(pagination);
        TextView quality = EvsanixUi.button(this, "Qualidade do canal", false);
        quality.setOnClickListener(v -> { dialog.dismiss(); showVideoQuality(); });
        page.addView(quality);
        TextView programme = EvsanixUi.button(this, "Programação", false);
        programme.setOnClickListener(v -> { dialog.dismiss(); showProgramme(); });
        page.addView(programme);
        dialog.setContentView(page); dialog.show(); trackDialog(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            window.setLayout(Math.min(EvsanixUi.dp(this, 420), (int) (getResources().getDisplayMetrics().widthPixels * 0.88f)),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.72f));
            window.setDimAmount(0.20f);
        }
        // One-element arrays act as mutable state the lambdas can change: the selected category,
        // the page offset and the latest request number.
        String[] category = {null};
        long[] offset = {0};
        long[] request = {0};
        List<PlaylistParser.Entry> shown = new ArrayList<>();
        Runnable[] load = new Runnable[1];
        load[0] = () -> {
            // Each load bumps the request number and reads its inputs on the main thread; a result
            // is applied only if no newer load started meanwhile.
            long current = ++request[0];
            String query = search.getText().toString();
            String selectedCategory = category[0];
            long requestedOffset = offset[0];
            recommendationsWorker.execute(() -> {
                // The worker skips the query if the dialog has closed.
                if (!dialog.isShowing()) return;
                try {
                    CatalogStore store = new CatalogStore(new File(getFilesDir(),
                            Profiles.raw(this).getString("catalog_directory", "catalog")));
                    CatalogStore.Page loaded = store.channelPage(query, selectedCategory, null, requestedOffset);
                    List<String> loadedCategories = store.overview().categories(ContentKind.LIVE);
                    historyHandler.post(() -> {
                        if (!dialog.isShowing()) return;
                        if (current != request[0] || isDestroyed()) return;
                        shown.clear();
                        // Filtering happens after paging, so a page can show fewer rows than
                        // PAGE_SIZE while the status still reports the store's total.
                        for (PlaylistParser.Entry entry : loaded.entries) if (Profiles.allowed(prefs, entry)) shown.add(entry);
                        List<String> names = new ArrayList<>();
                        for (PlaylistParser.Entry entry : shown) names.add(entry.name);
                        channels.setAdapter(channelAdapter(names));
                        List<String> categoryNames = new ArrayList<>();
                        categoryNames.add("Todas"); categoryNames.addAll(loadedCategories);
                        categories.setAdapter(channelAdapter(categoryNames));
                        categories.setOnItemClickListener((parent, view, index, id) -> {
                            // Row 0, "Todas", clears the category filter; any category change goes
                            // back to the first page.
                            category[0] = index == 0 ? null : categoryNames.get(index); offset[0] = 0; load[0].run();
                        });
                        channels.setOnItemClickListener((parent, view, index, id) -> {
                            // Picking a channel saves progress and opens a new live player. That
                            // instance's onCreate finds this one through playbackOwner, and this
                            // one finishes.
                            PlaylistParser.Entry entry = shown.get(index);
                            dialog.dismiss(); saveHistory(false);
                            startActivity(new Intent(this, PlayerActivity.class).putExtra("url", entry.url).putExtra("name", entry.name)
                                    .putExtra("group", entry.group).putExtra("logo", entry.logo).putExtra("live", true));
                            finish();
                        });
                        previous.setEnabled(requestedOffset > 0);
                        // Next is enabled while another page exists: with offset 0 and a total
                        // equal to PAGE_SIZE it stays disabled.
                        next.setEnabled(requestedOffset + CatalogStore.PAGE_SIZE < loaded.total);
                        status.setText(loaded.total + " canais");
                    });
                } catch (IOException error) {
                    historyHandler.post(() -> {
                        if (!dialog.isShowing() || current != request[0]) return;
                        status.setText("Não foi possível abrir os canais desta lista.");
                    });
                }
            });
        };
        previous.setOnClickListener(v -> { offset[0] = Math.max(0, offset[0] - CatalogStore.PAGE_SIZE); load[0].run(); });
        next.setOnClickListener(v -> { offset[0] += CatalogStore.PAGE_SIZE; load[0].run(); });
        // Typing resets to the first page and delays the load by 200 ms, restarting the wait on
        // every keystroke.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                offset[0] = 0; historyHandler.removeCallbacks(load[0]); historyHandler.postDelayed(load[0], 200);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Closing bumps the request number so in-flight results are dropped, and cancels any
        // pending delayed search.
        dialog.setOnDismissListener(ignored -> { request[0]++; historyHandler.removeCallbacks(load[0]); });
        load[0].run();
    }

    /**
     * Plain list rows restyled for the dark sheet, allowing up to two lines per name.
     */
    private ArrayAdapter<String> channelAdapter(List<String> values) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convert, parent);
                row.setTextColor(EvsanixUi.WHITE); row.setTextSize(11); row.setSingleLine(false); row.setMaxLines(2);
                row.setPadding(EvsanixUi.dp(PlayerActivity.this, 8), EvsanixUi.dp(PlayerActivity.this, 9), EvsanixUi.dp(PlayerActivity.this, 8), EvsanixUi.dp(PlayerActivity.this, 9));
                return row;
            }
        };
    }

    /**
     * Guide sheet for the current channel. ProviderInfo is asked on the worker thread for
     * programmes from now on, and the list is filled only while the screen and the sheet are still
     * open.
     */
    private void showProgramme() {
        Dialog dialog = new Dialog(this);
        LinearLayout page = EvsanixUi.column(this); page.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18));
        page.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 24, true));
        LinearLayout header = EvsanixUi.row(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(EvsanixUi.text(this, "Programação", 20, EvsanixUi.WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = EvsanixUi.button(this, "Fechar", false); header.addView(close); close.setOnClickListener(v -> dialog.dismiss());
        add(page, header, 12);
        ScrollView scroll = new ScrollView(this); LinearLayout list = EvsanixUi.column(this); scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView loading = EvsanixUi.text(this, "Consultando programação…", 14, EvsanixUi.MUTED, false); add(list, loading, 12);
        dialog.setContentView(page); dialog.show(); trackDialog(dialog);
        Window window = dialog.getWindow();
        // Height is 65% of the screen height, converted from dp to pixels.
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.BOTTOM); window.setLayout(-1, EvsanixUi.dp(this, getResources().getConfiguration().screenHeightDp * 0.65f)); }
        String source = Profiles.raw(this).getString("playlist_url", "");
        recommendationsWorker.execute(() -> {
            try {
                List<ProviderInfo.Programme> programmes = new ProviderInfo(new File(getCacheDir(), "provider-info")).epg(source, historyEntry, System.currentTimeMillis());
                historyHandler.post(() -> {
                    if (isDestroyed() || isFinishing() || !dialog.isShowing()) return;
                    list.removeAllViews();
                    // An empty result shows a notice; otherwise each programme shows start and end
                    // times in the device locale, plus a description when one is present.
                    if (programmes.isEmpty()) add(list, EvsanixUi.text(this, "O provedor não disponibilizou programação para este canal.", 14, EvsanixUi.MUTED, false), 12);
                    else { DateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault()); for (ProviderInfo.Programme programme : programmes) { add(list, EvsanixUi.text(this, formatter.format(new Date(programme.start)) + " – " + formatter.format(new Date(programme.end)) + " • " + programme.title, 15, EvsanixUi.WHITE, true), 8); if (!programme.description.isEmpty()) add(list, EvsanixUi.text(this, programme.description, 12, EvsanixUi.MUTED, false), 16); } }
                });
            } catch (IOException error) { historyHandler.post(() -> { if (!isDestroyed() && dialog.isShowing()) loading.setText("Não foi possível consultar a programação. Tente novamente."); }); }
        });
    }

    /**
     * VOD goes straight to the engine's video tracks. Live first looks up other catalog entries
     * for the same channel, which the profile must allow.
     */
    private void showVideoQuality() {
        if (!live) { showVideoTracks(); return; }
        // Confirma que a tela ainda está ativa antes de exibir o resultado da consulta.
        recommendationsWorker.execute(() -> {
            // A lookup failure falls back to the track list on the main thread.
            try {
                CatalogStore store = new CatalogStore(new File(getFilesDir(),
                        Profiles.raw(this).getString("catalog_directory", "catalog")));
                List<PlaylistParser.Entry> variants = new ArrayList<>();
                for (PlaylistParser.Entry entry : store.channelVariants(historyEntry))
                    if (Profiles.allowed(prefs, entry)) variants.add(entry);
                historyHandler.post(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    // Only with two or more variants is a chooser shown; picking one opens it as a
                    // new live player. A single variant or none falls back to engine tracks.
                    if (variants.size() > 1) {
                        String[] labels = new String[variants.size()];
                        for (int i = 0; i < variants.size(); i++)
                            labels[i] = ChannelQuality.label(variants.get(i).name) + " • " + variants.get(i).name;
                        new PlaybackDialogBuilder(this).setTitle("Resolução do canal")
                                .setItems(labels, (dialog, which) -> {
                                    PlaylistParser.Entry entry = variants.get(which);
                                    saveHistory(false);
                                    startActivity(new Intent(this, PlayerActivity.class)
                                            .putExtra("url", entry.url).putExtra("name", entry.name)
                                            .putExtra("group", entry.group).putExtra("logo", entry.logo)
                                            .putExtra("live", true));
                                    if (ScreenMotion.enabled(this))
                                        overridePendingTransition(R.anim.screen_enter, R.anim.screen_hold);
                                    finish();
                                }).show();
                    } else showVideoTracks();
                });
            } catch (IOException error) { historyHandler.post(this::showVideoTracks); }
        });
    }

    /**
     * Works only with ExoPlayer and silently does nothing on the native engine. The three parallel
     * lists keep the label, group and track index of each row at the same position.
     */
    private void showVideoTracks() {
        if (player == null) return;
        List<Tracks.Group> groups = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Row 0, "Automática", removes any video override so the track selector chooses again.
        labels.add("Automática"); groups.add(null); indexes.add(-1);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int track = 0; track < group.length; track++) {
                // Tracks the device cannot decode are skipped; rows use the height as "720p", or
                // "Original" when the height is unknown.
                if (!group.isTrackSupported(track)) continue;
                Format format = group.getTrackFormat(track);
                labels.add(format.height > 0 ? format.height + "p" : "Original");
                groups.add(group); indexes.add(track);
            }
        }
        new PlaybackDialogBuilder(this).setTitle("Qualidade disponível na fonte")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    Tracks.Group group = groups.get(which);
                    if (group == null) player.setTrackSelectionParameters(
                            player.getTrackSelectionParameters().buildUpon()
                                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
                    else player.setTrackSelectionParameters(
                            player.getTrackSelectionParameters().buildUpon().setOverrideForType(
                                    new TrackSelectionOverride(group.getMediaTrackGroup(), indexes.get(which))).build());
                }).show();
    }

    /**
     * Audio and subtitle chooser built from ExoPlayer's current tracks; without ExoPlayer it
     * switches to the native list.
     */
    private void showTracks() {
        if (player == null) { showNativeTracks(); return; }
        List<Tracks.Group> groups = new ArrayList<>(); List<Integer> indexes = new ArrayList<>(); List<String> labels = new ArrayList<>();
        labels.add("Legendas desativadas"); groups.add(null); indexes.add(-1);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO && group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int track = 0; track < group.length; track++) {
                if (!group.isTrackSupported(track)) continue;
                Format format = group.getTrackFormat(track);
                // Labels fall back from the track label to its language to its 1-based number
                // within the group.
                labels.add((group.getType() == C.TRACK_TYPE_AUDIO ? "Áudio" : "Legenda") + " • " + (format.label != null ? format.label : format.language != null ? format.language : Integer.toString(track + 1)));
                groups.add(group); indexes.add(track);
            }
        }
        new PlaybackDialogBuilder(this).setTitle("Áudio e legendas")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    Tracks.Group group = groups.get(which);
                    // Row 0 disables subtitles. Any other row re-enables that track type and
                    // overrides it with the chosen track.
                    if (group == null) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                    else player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(group.getType(), false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), indexes.get(which))).build());
                }).show();
    }

    /**
     * Native track list read from the prepared MediaPlayer. Before preparation only the "off" row
     * exists, and a state error leaves the list as it is.
     */
    private void showNativeTracks() {
        List<Integer> indexes = new ArrayList<>(); List<String> labels = new ArrayList<>(); labels.add("Legendas desativadas"); indexes.add(-1);
        if (preparedMedia != null) {
            try {
                MediaPlayer.TrackInfo[] tracks = preparedMedia.getTrackInfo();
                for (int track = 0; tracks != null && track < tracks.length; track++) {
                    int type = tracks[track].getTrackType();
                    if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) { indexes.add(track); labels.add((type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? "Áudio" : "Legenda") + " • " + tracks[track].getLanguage()); }
                }
            } catch (IllegalStateException ignored) { }
        }
        new PlaybackDialogBuilder(this).setTitle("Áudio e legendas").setItems(labels.toArray(new String[0]), (dialog, which) -> {
            if (preparedMedia == null) return;
            try {
                // A track index selects that track; the "off" row deselects every timed-text and
                // subtitle track. State or argument errors from MediaPlayer are ignored.
                if (indexes.get(which) >= 0) preparedMedia.selectTrack(indexes.get(which));
                else { MediaPlayer.TrackInfo[] tracks = preparedMedia.getTrackInfo(); for (int track = 0; tracks != null && track < tracks.length; track++) if (tracks[track].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || tracks[track].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) preparedMedia.deselectTrack(track); }
            } catch (IllegalStateException | IllegalArgumentException ignored) { }
        }).setNegativeButton("Fechar", null).show();
    }

    /**
     * Also refreshes the play icon. Lock and picture-in-picture force the bars hidden, the message
     * shows only when it has text, and any pending auto-hide is cancelled, so callers re-post
     * hideChrome if they want one.
     */
    private void showChrome(boolean visible) {
        updatePlayIcon();
        if (controlsLocked || pipActive) visible = false;
        chromeVisible = visible;
        if (nativeOverlay != null) nativeOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (message != null) message.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
        if (top != null) top.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (bottom != null) bottom.setVisibility(visible ? View.VISIBLE : View.GONE);
        historyHandler.removeCallbacks(hideChrome);
    }

    /**
     * Hides the status and navigation bars with sticky immersive mode; onWindowFocusChanged and
     * onConfigurationChanged reapply it.
     */
    private void immerse() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immerse(); }
    /**
     * After rotation or resize the mode pill width is recomputed, both engines relayout, and the
     * picture-in-picture parameters are refreshed.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (modeButton != null) {
            LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) modeButton.getLayoutParams();
            parameters.width = modeWidth(); modeButton.setLayoutParams(parameters);
        }
        immerse();
        if (playerView != null) playerView.requestLayout();
        syncPip();
        if (nativePlayer != null) nativePlayer.requestLayout();
    }
    /**
     * The license screen gets keys first. A lock lets only back and volume keys through, and on
     * live the channel keys zap to the adjacent channel.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (LicenseGate.handleKey(this, event)) return true;
        if (controlsLocked && event.getKeyCode() != KeyEvent.KEYCODE_BACK && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN) return true;
        if (live && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN)) { zap(event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1); return true; }
        // Center, enter, up and down reveal the bars for 3 s and are still passed on, so focus
        // navigation keeps working.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
            showChrome(true); historyHandler.postDelayed(hideChrome, 3000);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Starting resumes playback only after the gates approved; otherwise the gate callback starts
     * it later.
     */
    @Override protected void onStart() { super.onStart(); activityStarted = true; if (!parentalReady) return; startAuthorized(); }

    /**
     * Nothing happens if an engine is already running, apart from refreshing picture-in-picture. A
     * url that ConnectionConfig rejects stops here with a message.
     */
    private void startAuthorized() {
        if (player != null) { syncPip(); return; }
        if (nativePlayer != null && nativeReady) { syncPip(); return; }
        try {
            ConnectionConfig.playlist(url == null ? "" : url);
        } catch (IllegalArgumentException invalidAddress) {
            message.setText("Link inválido."); showChrome(true); return;
        }
        if (nativePlayer != null) { startNative(); return; }
        NetworkClient.initialize();
        // Requests go through OkHttp with the shared client, a desktop-browser user agent and the
        // headers NetworkClient derives from url.
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(SecureDns.CLIENT)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
                .setDefaultRequestProperties(NetworkClient.headers(url));
        // Live buffering follows the chosen mode; VOD always uses "Estabilidade".
        transmissionLoadControl = new TransmissionLoadControl(live
                ? TransmissionModeSheet.current(prefs) : "Estabilidade");
        player = new ExoPlayer.Builder(this)
                .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
                .setLoadControl(transmissionLoadControl)
                .build();
        playerView.setPlayer(player);
        playerView.setShowSubtitleButton(false);
        // Called after the player exists, so it takes the ExoPlayer path. No media item is set
        // yet, so only buffering and tracks are configured.
        applyTransmissionMode();
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                Telemetry.emit(PlayerActivity.this, "dropped_frames", droppedFrames);
            }
            @Override public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                Telemetry.emit(PlayerActivity.this, "download_ms", loadEventInfo.loadDurationMs);
            }
        });
        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                if (videoSize.height > 0 && videoSize.width > 0) {
                    // The aspect includes the pixel ratio: a 1440x1080 frame with ratio 1.333
                    // gives about 1.778.
                    videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
                    positionLoading();
                    syncPip();
                }
                Telemetry.emit(PlayerActivity.this, "video_height", videoSize.height);
                if (prefs.getBoolean("smart_image", true)) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Progress is saved each time playback actually starts.
                if (isPlaying) saveHistory(false);
                updatePlayIcon();
                syncPip();
            }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                play = playWhenReady;
                updatePlayIcon();
                syncPip();
            }
            // Any I/O cause counts as retryable, but HTTP status failures count only for 408, 429
            // and 5xx: a 404 goes straight to the error message, a 503 may reconnect.
            @Override public void onPlayerError(PlaybackException error) {
                if (preparing != null) preparing.setVisibility(View.GONE);
                Throwable cause = error.getCause();
                boolean retryable = cause instanceof IOException;
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    retryable = code == 408 || code == 429 || code >= 500;
                }
                if (retryable && live && reconnectAttempts < 3) {
                    // Live streams get up to three automatic reconnects after retryable failures,
                    // spaced 1000 << attempt ms: 1 s, 2 s, then 4 s. After that the error falls
                    // through to the retry button and message. Playing again (READY) starts the
                    // count over.
                    int delay = 1000 << reconnectAttempts++; historyHandler.removeCallbacks(reconnect); historyHandler.postDelayed(reconnect, delay);
                    // Reconnects apply only to live. VOD failures and the fourth live failure
                    // report play_error and show the retry button.
                    message.setText("Reconectando…"); showChrome(true); return;
                }
                Telemetry.emit(PlayerActivity.this, "play_error", error.errorCode);
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    message.setText("O servidor recusou o vídeo (HTTP " + ((HttpDataSource.InvalidResponseCodeException) cause).responseCode + "). Confira o acesso.");
                } else {
                    message.setText("Não foi possível reproduzir. Confira a conexão, o acesso e o formato do vídeo.");
                }
                // The retry button and bars stay visible until a READY state clears them.
                retry.setVisibility(View.VISIBLE); showChrome(true);
            }
            @Override public void onPlaybackStateChanged(int state) {
                // The loading pill appears on buffering except in picture-in-picture, and the
                // buffering start time is recorded.
                if (state == Player.STATE_BUFFERING) {
                    bufferAt = SystemClock.elapsedRealtime();
                    if (preparing != null && !pipActive) preparing.setVisibility(View.VISIBLE);
                }
                if (state == Player.STATE_READY) {
                    if (preparing != null) preparing.setVisibility(View.GONE);
                    // The first READY after authorization reports startup time; later ones after
                    // buffering report buffer time. Then the reconnect budget, message and retry
                    // button are reset.
                    if (startedAt > 0) {
                        Telemetry.emit(PlayerActivity.this, "startup_ms", SystemClock.elapsedRealtime() - startedAt);
                        startedAt = 0;
                    } else if (bufferAt > 0) {
                        Telemetry.emit(PlayerActivity.this, "buffer_ms", SystemClock.elapsedRealtime() - bufferAt);
                    }
                    bufferAt = 0; reconnectAttempts = 0;
                    message.setText("");
                    retry.setVisibility(View.GONE);
                    showChrome(false);
                    if (player.getPlayWhenReady()) saveHistory(false);
                }
                updatePlayIcon();
                syncPip();
                // On end, the completed entry is saved and the resume point is set to the larger
                // of 5 s and the duration, so the next open does not resume mid-way; then
                // suggestions are shown.
                if (state == Player.STATE_ENDED) {
                    saveHistory(true);
                    PlaybackHistory.save(prefs, url, Math.max(5_000L, player.getDuration()), player.getDuration(), live);
                    showRecommendations();
                }
            }
        });
        player.setMediaItem(TransmissionPolicy.mediaItem(playbackUrl, live,
                TransmissionModeSheet.current(prefs)));
        // Live streams start at their default position; VOD seeks to the resume point first. Then
        // playback is prepared with the stored play wish.
        if (!live) player.seekTo(position); player.prepare(); player.setPlayWhenReady(play);
        // Starts the 10 s history checkpoint and the 1 s credits check.
        historyHandler.postDelayed(checkpoint, 10000); historyHandler.removeCallbacks(creditsCheck); historyHandler.postDelayed(creditsCheck, 1000);
    }

    /**
     * Looks up the channel next to this one in the catalog on the worker thread, step +1 or -1. No
     * neighbour, a failure, or a neighbour the profile forbids leaves playback unchanged.
     */
    private void zap(int step) {
        recommendationsWorker.execute(() -> {
            try {
                PlaylistParser.Entry target = new CatalogStore(new File(getFilesDir(),
                        Profiles.raw(this).getString("catalog_directory", "catalog")))
                        .adjacentChannel(historyEntry, step);
                if (target != null) historyHandler.post(() -> {
                    if (isFinishing() || !Profiles.allowed(prefs, target)) return;
                    Telemetry.emit(this, "zap", 0);
                    saveHistory(false);
                    startActivity(new Intent(this, PlayerActivity.class).putExtra("url", target.url).putExtra("name", target.name).putExtra("group", target.group).putExtra("logo", target.logo).putExtra("live", true));
                    if (ScreenMotion.enabled(this)) overridePendingTransition(R.anim.screen_enter, R.anim.screen_hold);
                    finish();
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Prepares VideoView for playbackUrl. Ready, error and completion callbacks are set before the
     * URI, and the loading pill shows until preparation finishes.
     */
    private void startNative() {
        nativeReady = false;
        if (preparing != null) preparing.setVisibility(View.VISIBLE);
        message.setText("Carregando…"); retry.setVisibility(View.GONE); showChrome(false);
        nativePlayer.setOnPreparedListener(media -> {
            nativeReady = true;
            if (preparing != null) preparing.setVisibility(View.GONE);
            message.setText("");
            retry.setVisibility(View.GONE);
            showChrome(false);
            // The resume point is applied before start so playback does not begin from 0;
            // VideoView takes an int, so it is capped at Integer.MAX_VALUE.
            if (!live && position > 0) nativePlayer.seekTo((int) Math.min(Integer.MAX_VALUE, position));
            if (play) nativePlayer.start();
            // Kept for the native track menus.
            preparedMedia = media;
            int width = media.getVideoWidth();
            int height = media.getVideoHeight();
            if (width > 0 && height > 0) {
                videoAspect = width / (float) height;
                positionLoading();
            }
            // Scaling is posted so it runs after VideoView has remeasured for the new video size.
            nativePlayer.post(this::applyNativeScale);
            refreshNativeControls();
            syncPip();
        });
        nativePlayer.setOnErrorListener((media, what, extra) -> {
            if (preparing != null) preparing.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
            showChrome(true);
            message.setText("O player Android não conseguiu reproduzir. Tente MisticPlay ou VLC nos Ajustes.");
            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            return true;
        });
        nativePlayer.setOnCompletionListener(media -> { play = false; syncPip(); saveHistory(true); showRecommendations(); });
        // Copied into a mutable map because the user agent is overwritten to match the ExoPlayer
        // path.
        Map<String,String> nativeHeaders = new HashMap<>(NetworkClient.headers(playbackUrl));
        nativeHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
        nativePlayer.setVideoURI(Uri.parse(playbackUrl), nativeHeaders);
        // The three timers are removed and then posted again, so restarting via retry does not
        // leave duplicate copies.
        historyHandler.removeCallbacks(nativeControlsTick); historyHandler.post(nativeControlsTick);
        historyHandler.removeCallbacks(checkpoint); historyHandler.postDelayed(checkpoint, 10_000);
        historyHandler.removeCallbacks(creditsCheck); historyHandler.postDelayed(creditsCheck, 1000);
    }

    /**
     * Writes watch history and, for VOD, the resume point. Native saves only once prepared. Media3
     * saves only when completed or READY, and live saves only while it wants to play, so a stalled
     * or paused live stream is not recorded.
     */
    private void saveHistory(boolean completed) {
        if (completed) Telemetry.emit(this, "play_end", 0);
        long currentPosition; long duration;
        if (nativePlayer != null) {
            if (!nativeReady) return;
            currentPosition = nativePlayer.getCurrentPosition(); duration = nativePlayer.getDuration();
            WatchHistory.save(prefs, historyEntry, currentPosition, duration, live, completed);
            // A native completion stores the larger of 5 s and the duration as the resume point;
            // otherwise it stores the current position.
            if (!live) PlaybackHistory.save(prefs, url, completed ? Math.max(5_000L, duration) : currentPosition, duration, false);
        } else if (player != null && (completed || player.getPlaybackState() == Player.STATE_READY) && (!live || player.getPlayWhenReady())) {
            currentPosition = player.getCurrentPosition(); duration = player.getDuration();
            WatchHistory.save(prefs, historyEntry, currentPosition, duration, live, completed);
            if (!live) PlaybackHistory.save(prefs, url, currentPosition, duration, false);
        }
    }

    /**
     * Adds a full-width child with a bottom margin in dp.
     */
    private void add(LinearLayout parent, View child, int bottomDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = EvsanixUi.dp(this, bottomDp); parent.addView(child, params); }

    /**
     * Latch so suggestions appear at most once per screen, whether triggered by the credits check
     * or by the end of playback.
     */
    private boolean recommendationsShown;

    /**
     * Runs every second until onStop or onDestroy removes it.
     */
    private final Runnable creditsCheck = new Runnable() { @Override public void run() { checkCredits(); historyHandler.postDelayed(this, 1000); } };

    /**
     * VOD only: CreditsTiming decides from position, duration, playing state and content kind
     * whether the credits have started. Without a prepared engine, zeros are passed.
     */
    private void checkCredits() {
        if (live || recommendationsShown) return;
        long currentPosition = 0; long duration = 0; boolean playing = false;
        if (nativePlayer != null && nativeReady) {
            currentPosition = nativePlayer.getCurrentPosition();
            duration = nativePlayer.getDuration();
            playing = nativePlayer.isPlaying();
        } else if (player != null) {
            currentPosition = player.getCurrentPosition();
            duration = player.getDuration();
            playing = player.isPlaying();
        }
        if (!CreditsTiming.eligible(currentPosition, duration, live, playing, ContentKind.of(historyEntry))) return;
        showRecommendations();
    }

    /**
     * One worker thread runs catalog, programme, zap and suggestion tasks in submission order;
     * onDestroy shuts it down.
     */
    private final ExecutorService recommendationsWorker = Executors.newSingleThreadExecutor();
    /**
     * Builds the "watch next" panel. The latch is set before the background work, so an empty or
     * failed lookup is not retried.
     */
    private void showRecommendations() {
        if (live || recommendationsShown) return;
        recommendationsShown = true;
        String source = prefs.getString("playlist_url", "");
        // Completed titles are excluded from suggestions by their Recommendations identity.
        Set<String> viewed = new HashSet<>();
        for (WatchHistory.Item item : WatchHistory.all(prefs)) if (item.completed) viewed.add(Recommendations.identity(item.entry));
        recommendationsWorker.execute(() -> {
            try {
                CatalogStore store = new CatalogStore(new File(getFilesDir(), Profiles.raw(this).getString("catalog_directory", "catalog")));
                // No panel appears when the catalog store does not hold the current playlist.
                if (!store.hasSource(source)) return;
                List<PlaylistParser.Entry> picks = new ArrayList<>();
                ProviderInfo info = new ProviderInfo(new File(getCacheDir(), "provider-info"));
                // The next-episode pick is looked up only when ContentKind.of returns 2, and it is
                // placed first. A player_api catalog holds only the series' own entry: its
                // episodes come from the provider, as on the details page.
                List<PlaylistParser.Entry> episodes = ContentKind.of(historyEntry) == ContentKind.SERIES ? store.seriesEpisodes(historyEntry) : new ArrayList<>();
                // A series lookup that yields only the series' own entry is expanded through the
                // provider's episode list.
                if (episodes.size() == 1 && FastCatalog.series(episodes.get(0))) episodes = info.episodes(source, episodes.get(0));
                PlaylistParser.Entry nextEpisode = Recommendations.nextEpisode(historyEntry, episodes);
                if (nextEpisode != null) picks.add(nextEpisode);
                for (PlaylistParser.Entry pick : Recommendations.select(historyEntry, store.recommendationCandidates(historyEntry),
                        viewed, info.recommendationMetadata(source), 6)) {
                    // A series is opened at its first episode, not at its own address.
                    List<PlaylistParser.Entry> first = FastCatalog.series(pick) ? info.episodes(source, pick) : Collections.singletonList(pick);
                    // Up to 6 selected candidates are added after the next episode, if any; a
                    // series without episodes is skipped.
                    if (!first.isEmpty()) picks.add(first.get(0));
                }
                if (picks.isEmpty()) return;
                historyHandler.post(() -> {
                    // The panel is not shown if the screen is closing or lacks window focus, for
                    // example behind an open dialog.
                    if (isFinishing() || isDestroyed() || !hasWindowFocus()) return;
                    LinearLayout panel = EvsanixUi.column(this); panel.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8));
                    panel.setBackground(EvsanixUi.round(this, 0xee150a29, 16, true));
                    LinearLayout header = EvsanixUi.row(this); header.setGravity(Gravity.CENTER_VERTICAL);
                    header.addView(EvsanixUi.text(this, "Escolha o que assistir a seguir", 16, EvsanixUi.WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
                    TextView close = EvsanixUi.button(this, "×", false); close.setContentDescription("Fechar sugestões e continuar assistindo");
                    header.addView(close, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 36), EvsanixUi.dp(this, 36)));
                    add(panel, header, 6);
                    HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false);
                    LinearLayout line = EvsanixUi.row(this);
                    for (PlaylistParser.Entry pick : picks) {
                        // The profile filter is applied once more, in case it changed while the
                        // worker ran.
                        if (!Profiles.allowed(prefs, pick)) continue;
                        // The next episode is found by reference identity and gets the highlighted
                        // style and its own label.
                        TextView option = EvsanixUi.button(this, (pick == nextEpisode ? "▶ Próximo episódio: " : "▶ ") + pick.name, pick == nextEpisode);
                        option.setTextSize(13); option.setMaxLines(2); option.setEllipsize(TextUtils.TruncateAt.END);
                        option.setContentDescription((pick == nextEpisode ? "Próximo episódio: " : "Assistir: ") + pick.name);
                        LinearLayout.LayoutParams optionParameters = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 220), EvsanixUi.dp(this, 58));
                        optionParameters.rightMargin = EvsanixUi.dp(this, 8);
                        line.addView(option, optionParameters);
                        // A choice saves progress and opens the pick as a VOD player, then this
                        // screen finishes.
                        option.setOnClickListener(v -> {
                            saveHistory(false);
                            Intent next = new Intent(this, PlayerActivity.class);
                            next.putExtra("name", pick.name).putExtra("group", pick.group)
                                    .putExtra("logo", pick.logo).putExtra("url", pick.url).putExtra("live", false);
                            startActivity(next);
                            if (ScreenMotion.enabled(this)) overridePendingTransition(R.anim.screen_enter, R.anim.screen_hold);
                            finish();
                        });
                    }
                    scroller.addView(line); add(panel, scroller, 0);
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.min(EvsanixUi.dp(this, 560), (int) (metrics.widthPixels * .90f)), -2, Gravity.CENTER);
                    layout.setMargins(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12));
                    // While the panel is open, dispatchTouchEvent ignores swipes; closing it
                    // clears the field and enables them again.
                    recommendationsPanel = panel;
                    playerRoot.addView(panel, layout);
                    close.setOnClickListener(v -> { playerRoot.removeView(panel); recommendationsPanel = null; });
                });
            } catch (IOException ignored) { }
        });
    }

    /**
     * The license gate runs each time the screen resumes.
     */
    @Override protected void onResume() {
        super.onResume();
        // If the license check fails, both engines are stopped and a pending live reconnect is
        // dropped.
        LicenseGate.start(this, () -> {
            // If the license check fails, playback stops.
            historyHandler.removeCallbacks(reconnect);
            if (player != null) player.stop();
            if (nativePlayer != null) nativePlayer.stopPlayback();
        });
        // Consulta periódica a cada 30 s enquanto o player está em primeiro plano.
        managedHandler.removeCallbacks(managedPoll);
        // Posted right away, so the first poll runs on resume rather than after 30 s.
        managedHandler.post(managedPoll);
    }

    @Override protected void onPause() {
        managedHandler.removeCallbacks(managedPoll);
        super.onPause();
    }

    /**
     * The exit animation runs only when ScreenMotion is enabled.
     */
    @Override
    public void finish() {
        super.finish();
        if (ScreenMotion.enabled(this)) overridePendingTransition(R.anim.screen_hold, R.anim.screen_exit);
    }

    /**
     * Teardown order: the license gate stops, the poll ends, dialogs close, listeners and the
     * receiver unregister, PendingIntents are cancelled, the owner slot is released if it is still
     * this instance, engines are released, timers are cleared, casting closes and the worker
     * stops.
     */
    @Override protected void onDestroy() {
        LicenseGate.stop(this);
        managedHandler.removeCallbacksAndMessages(null);
        dismissPlayerDialogs();
        if (accountPrefs != null) accountPrefs.unregisterOnSharedPreferenceChangeListener(accountChanged);
        for (PendingIntent pending : pipIntents.values()) pending.cancel();
        pipIntents.clear();
        if (pipReceiverRegistered) { unregisterReceiver(pipReceiver); pipReceiverRegistered = false; }
        if (playbackOwner.get() == this) playbackOwner.clear();
        releaseEngine();
        historyHandler.removeCallbacksAndMessages(null);
        if (cast != null) cast.close();
        recommendationsWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Saves history, then stores the live engine's position and play wish in the bundle; without
     * an engine the values from the last stop are kept.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        saveHistory(false);
        if (nativePlayer != null && nativeReady) {
            position = nativePlayer.getCurrentPosition(); play = nativePlayer.isPlaying();
        } else if (player != null) { position = player.getCurrentPosition(); play = player.getPlayWhenReady(); }
        outState.putLong("position", position); outState.putBoolean("play", play); super.onSaveInstanceState(outState);
    }

    /**
     * VideoView is stopped but stays in the layout. ExoPlayer is detached from its view before
     * release, and the field is nulled so startAuthorized would build a new one.
     */
    private void releaseEngine() {
        if (nativePlayer != null) {
            nativePlayer.stopPlayback();
            nativeReady = false;
            preparedMedia = null;
        }
        if (player != null) {
            if (playerView != null) playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * Stopping cancels the timers and saves history while the engines still exist, then captures
     * position and play. After that VideoView is stopped and ExoPlayer released, so the next
     * onStart restarts from these values.
     */
    @Override protected void onStop() {
        activityStarted = false;
        historyHandler.removeCallbacks(nativeControlsTick); historyHandler.removeCallbacks(reconnect); historyHandler.removeCallbacks(checkpoint); historyHandler.removeCallbacks(creditsCheck); historyHandler.removeCallbacks(hideChrome);
        saveHistory(false);
        if (nativePlayer != null) {
            if (nativeReady) { position = nativePlayer.getCurrentPosition(); play = nativePlayer.isPlaying(); }
            nativePlayer.stopPlayback(); nativeReady = false;
        }
        if (player != null) { position = player.getCurrentPosition(); play = player.getPlayWhenReady(); PlaybackHistory.save(prefs, url, position, player.getDuration(), live); playerView.setPlayer(null); player.release(); player = null; }
        super.onStop();
    }
}
