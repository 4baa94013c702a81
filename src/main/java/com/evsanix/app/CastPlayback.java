/*
 * Adds a cast row to a given vertical layout and sends the screen's current item to a Cast
 * receiver. A tap on the send view runs connectOrSend, which loads media at once when a session is
 * connected and otherwise opens the device picker. A session started from that picker reaches
 * onConnected through the Google endpoint's listener, which then loads the same way. transmit
 * reads the suppliers at send time, blocks overlapping loads with the loading flag and, on
 * success, pauses local playback through the pause callback. close marks the object closed, so
 * later taps and callbacks do nothing, and unregisters the session listener.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Chromecast sender for the playback screen.
 *
 * <p>The visible action stays on the app UI. Device discovery is delegated to
 * Google's MediaRouteButton when Google Cast is available; an endpoint can also
 * be injected instead.
 */
final class CastPlayback {

    /**
     * Transport seam: connected reports a live session, choose opens device selection, load sends
     * a request and reports success through the consumer, and close releases what the endpoint
     * registered.
     */
    interface Endpoint {
        boolean connected();
        void choose();
        void load(MediaLoadRequestData request, Consumer<Boolean> result);
        void close();
    }

    private final Activity activity;
    private final boolean compact;
    /**
     * These suppliers are read on each send, not at construction, so a request always reflects the
     * item, title, live flag and position the screen holds when it is built.
     */
    private final Supplier<String> url;
    private final Supplier<String> name;
    private final Supplier<Boolean> live;
    private final Supplier<Long> position;
    private final Runnable pause;
    private final TextView send;
    /**
     * Stays null when Google Cast setup threw, or when null was injected; connectOrSend then shows
     * an explanatory dialog instead of a picker.
     */
    private Endpoint endpoint;
    /**
     * True from the start of a load until its result callback, or a synchronous exception, clears
     * it; while true, transmit returns at once, so repeated taps cannot queue duplicate loads.
     */
    private boolean loading;
    /**
     * Set only by close and never reset.
     */
    private boolean closed;

    CastPlayback(Activity activity, LinearLayout stack, Supplier<String> url, Supplier<String> name,
                 Supplier<Boolean> live, Supplier<Long> position, Runnable pause) {
        // Default setup: Google endpoint with the full, labelled layout.
        this(activity, stack, url, name, live, position, pause, null, false);
    }

    /** Overload that selects the compact (icon-only) layout. */
    CastPlayback(Activity activity, LinearLayout stack, Supplier<String> url, Supplier<String> name,
                 Supplier<Boolean> live, Supplier<Long> position, Runnable pause, boolean compact) {
        this(activity, stack, url, name, live, position, pause, null, false, compact);
    }

    /** Overload with an injected endpoint; when injected, the Google device picker is not created. */
    CastPlayback(Activity activity, LinearLayout stack, Supplier<String> url, Supplier<String> name,
                 Supplier<Boolean> live, Supplier<Long> position, Runnable pause,
                 Endpoint testEndpoint, boolean injected) {
        // The injected flag, not a null check, picks the path, so injecting null skips the Google
        // picker and leads to the unavailable dialog.
        this(activity, stack, url, name, live, position, pause, testEndpoint, injected, false);
    }

    CastPlayback(Activity activity, LinearLayout stack, Supplier<String> url, Supplier<String> name,
                 Supplier<Boolean> live, Supplier<Long> position, Runnable pause,
                 Endpoint testEndpoint, boolean injected, boolean compact) {
        this.activity = activity;
        this.compact = compact;
        this.url = url;
        this.name = name;
        this.live = live;
        this.position = position;
        this.pause = pause;
        LinearLayout row = EvsanixUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(EvsanixUi.round(activity, EvsanixUi.CARD, 18, true));
        // The direct Chromecast sender is always visible; the MediaRouteButton is a
        // secondary picker next to it.
        send = EvsanixUi.button(activity, "Transmitir via Chromecast", false);
        send.setTag("chromecast_action");
        send.setTextSize(14);
        // Zero width with weight 1 lets the send view fill whatever the 48 dp picker leaves in the
        // row.
        row.addView(send, new LinearLayout.LayoutParams(0, -2, 1f));

        // Compact mode turns the labelled button into a 48 dp cast icon on a translucent dark
        // rounded square; setLabel then only changes the content description.
        if (compact) {
            row.setBackgroundColor(Color.TRANSPARENT);
            send.setText("");
            send.setContentDescription("Transmitir via Chromecast");
            send.setGravity(Gravity.CENTER);
            int iconPad = EvsanixUi.dp(activity, 12);
            send.setPadding(iconPad, iconPad, iconPad, iconPad);
            send.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cast, 0, 0, 0);
            send.setBackground(EvsanixUi.round(activity, 0x99000000, 12, false));
            // Replaces the weighted layout params set when the view was added.
            send.setLayoutParams(new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 48), EvsanixUi.dp(activity, 48)));
        }

        stack.addView(row, new LinearLayout.LayoutParams(-1, -2));
        // The injected path creates neither a MediaRouteButton nor a CastContext.
        if (injected) {
            endpoint = testEndpoint;
        } else {
            // If the button or GoogleEndpoint constructor throws, the button is never added to the
            // row, because addView runs after both succeed.
            try {
                MediaRouteButton button = routeButton(activity);
                button.setContentDescription("Selecionar dispositivo Chromecast");
                button.setAlwaysVisible(true);
                button.setMinimumWidth(EvsanixUi.dp(activity, 48));
                endpoint = new GoogleEndpoint(activity, button);
                row.addView(button, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 48), EvsanixUi.dp(activity, 48)));
                // The picker is hidden in the compact layout.
                button.setVisibility(compact ? View.GONE : View.VISIBLE);
            } catch (RuntimeException optional) {
                endpoint = null;
            }
        }
        // Set last, so taps only arrive once endpoint has been decided.
        send.setOnClickListener(v -> connectOrSend());
    }


    void setLabel(String label) {
        send.setContentDescription(label);
        // In compact mode the text stays empty to keep the icon-only look.
        if (!compact) send.setText(label);
    }

    /**
     * Decides in order: nothing after close, a toast for a blank source, the unavailable dialog
     * without an endpoint, a direct send when connected, else a hint plus the picker, whose result
     * comes back through onConnected.
     */
    void connectOrSend() {
        if (closed) return;
        String source = url.get();
        if (source == null || source.trim().isEmpty()) {
            message("Selecione um canal, filme ou episódio primeiro.");
            return;
        }
        if (endpoint == null) {
            // Google Cast is unavailable: explain instead of opening a picker.
            new AlertDialog.Builder(activity)
                    .setTitle("Chromecast indisponível neste aparelho")
                    .setMessage("O Google Cast precisa dos serviços Google Play atualizados. "
                            + "Use o celular e um Chromecast na mesma rede Wi-Fi.")
                    .setPositiveButton("Entendi", null)
                    .show();
            return;
        }
        try {
            if (endpoint.connected()) {
                transmit();
            } else {
                message("Escolha uma TV com Google Cast na mesma rede Wi-Fi.");
                endpoint.choose();
            }
        } catch (RuntimeException failure) {
            // Also catches exceptions thrown while transmit builds the request, since that step
            // sits outside transmit's own try.
            message("Não foi possível abrir o Chromecast. Verifique os serviços Google Play e a rede Wi-Fi.");
        }
    }

    /**
     * Called when a Cast session starts, so choosing a device sends the current item without a
     * second tap.
     */
    void onConnected() {
        if (!closed) transmit();
    }

    void transmit() {
        if (closed || loading || endpoint == null) return;
        String source = url.get();
        if (source == null || source.trim().isEmpty()) {
            message("Selecione um conteúdo para transmitir.");
            return;
        }
        // Built before loading is set, so a failure here leaves the flag false.
        MediaLoadRequestData request = request(source, name.get(), live.get(), position.get());
        loading = true;
        setLabel("Conectando à TV…");
        try {
            endpoint.load(request, ok -> {
                // The result may arrive after close or activity teardown; returning here skips
                // every UI call, and loading is left as it was.
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                loading = false;
                if (ok) {
                    setLabel("Transmitir outro conteúdo");
                    // Local playback is paused only once the receiver has accepted the load.
                    pause.run();
                    Telemetry.emit(activity, "cast", 0L);
                    message("Conteúdo enviado para o Chromecast.");
                } else {
                    setLabel("Transmitir via Chromecast");
                    message("A TV não conseguiu abrir este conteúdo. Confira o formato e o acesso do provedor.");
                }
            });
        } catch (RuntimeException failure) {
            // A synchronous throw from load resets the flag and label so the user can retry.
            loading = false;
            setLabel("Transmitir via Chromecast");
            message("Não foi possível enviar o conteúdo para a TV.");
        }
    }

    /**
     * The themed context and dialog factory give the chooser and controller dialogs
     * CastDialogTheme.
     */
    static MediaRouteButton routeButton(Activity activity) {
        // Themed context so the Cast dialogs use the app's Cast dialog theme.
        MediaRouteButton button = new MediaRouteButton(
                new ContextThemeWrapper(activity, R.style.CastDialogTheme));
        button.setDialogFactory(CastRouteDialogs.FACTORY);
        return button;
    }

    /**
     * MIME is chosen from the path of the address returned by PlaybackOptions.address, lowercased,
     * with the query excluded; for example a path ending ".M3U8" gives application/x-mpegURL,
     * while no path or an unknown extension falls back to video/mp4.
     */
    static MediaLoadRequestData request(String url, String title, boolean live, long positionMs) {
        String mediaUrl = PlaybackOptions.address(url, live, "hls");
        String path = Uri.parse(mediaUrl).getPath();
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        String mime = lower.endsWith(".m3u8") ? "application/x-mpegURL"
                : lower.endsWith(".mpd") ? "application/dash+xml"
                : lower.endsWith(".ts") ? "video/mp2t"
                : lower.endsWith(".mkv") ? "video/x-matroska" : "video/mp4";
        // Metadata type is movie for every item, live ones included.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // A null title is replaced by "Evsanix".
        metadata.putString(MediaMetadata.KEY_TITLE, title == null ? "Evsanix" : title);
        MediaInfo media = new MediaInfo.Builder(mediaUrl)
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime)
                .setMetadata(metadata)
                .build();
        // Live streams always start at 0; others start at the given milliseconds, with negatives
        // clamped, so -500 becomes 0 and 90000 stays 90000, and playback begins automatically.
        return new MediaLoadRequestData.Builder()
                .setMediaInfo(media)
                .setCurrentTime(live ? 0L : Math.max(0L, positionMs))
                .setAutoplay(true)
                .build();
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    void close() {
        // Repeated calls do nothing, so the endpoint is closed at most once.
        if (closed) return;
        closed = true;
        if (endpoint != null) endpoint.close();
    }

    /**
     * As an inner class, its listener calls the outer onConnected, setLabel and message and sees
     * the outer closed flag.
     */
    private final class GoogleEndpoint implements Endpoint {
        final MediaRouteButton route;
        final CastContext context;
        final SessionManagerListener<CastSession> listener;

        GoogleEndpoint(Activity activity, MediaRouteButton route) {
            this.route = route;
            // An exception here reaches the outer constructor's catch, leaving the playback object
            // without an endpoint.
            context = CastContext.getSharedInstance(activity);
            CastButtonFactory.setUpMediaRouteButton(activity, route);
            listener = new SessionManagerListener<CastSession>() {
                // A new session triggers a send at once; a resumed session only relabels the
                // button, so resuming never resends content.
                @Override public void onSessionStarted(CastSession session, String sessionId) { onConnected(); }
                @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
                    if (!closed) setLabel("Transmitir para a TV conectada");
                }
                @Override public void onSessionStartFailed(CastSession session, int error) {
                    message("Não foi possível conectar ao Chromecast. Verifique a rede Wi-Fi.");
                }
                @Override public void onSessionEnded(CastSession session, int error) {
                    if (!closed) setLabel("Transmitir via Chromecast");
                }
                @Override public void onSessionResumeFailed(CastSession session, int error) {
                    message("Não foi possível reconectar à TV.");
                }
                @Override public void onSessionResuming(CastSession session, String sessionId) {}
                @Override public void onSessionSuspended(CastSession session, int reason) {}
                @Override public void onSessionStarting(CastSession session) {}
                @Override public void onSessionEnding(CastSession session) {}
            };
            // Stays registered until close removes it.
            context.getSessionManager().addSessionManagerListener(listener, CastSession.class);
        }

        @Override public boolean connected() {
            // The session is looked up on every call, never cached.
            CastSession session = context.getSessionManager().getCurrentCastSession();
            return session != null && session.isConnected();
        }

        @Override public void choose() {
            // showDialog returns false when no dialog was shown, and the user gets a hint instead.
            if (!route.showDialog()) {
                message("A lista de dispositivos já está aberta. Confira se a TV e o celular estão na mesma rede.");
            }
        }

        @Override public void load(MediaLoadRequestData request, Consumer<Boolean> result) {
            CastSession session = context.getSessionManager().getCurrentCastSession();
            // Without a usable session the result is reported synchronously as false, so transmit
            // clears loading and restores its label before load returns.
            if (session == null || !session.isConnected() || session.getRemoteMediaClient() == null) {
                result.accept(false);
                return;
            }
            PendingResult<RemoteMediaClient.MediaChannelResult> pending =
                    session.getRemoteMediaClient().load(request);
            // Success means the media channel result reported a successful status.
            pending.setResultCallback(value -> result.accept(value.getStatus().isSuccess()));
        }

        @Override public void close() {
            // After this, session events no longer reach the playback object.
            context.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        }
    }

}
