/*
 * Tests PlayerActivity against the provider under Robolectric. Each test launches the app in
 * launch, then opens the player with play, which waits for the licence panel to cover the player,
 * accepts again and presses play. Tests then tap views found by text, description or hint, swipe,
 * send keys, or read the private ExoPlayer and PiP parameters through reflection. The main looper
 * only moves when a helper moves it: waitFor advances its clock while the provider answers on real
 * threads, and settle drains it without moving time. Tests that need the channel list or episodes
 * first import a catalog with importCatalog.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The profile's preferences, where watch history and resume positions are read from.
     */
    private final SharedPreferences prefs = Profiles.preferences(app);
    private Host host;
    private String provider;

    /** The app as launched, on its licence panel; the player is started over it. */
    @Before public void launch() throws Exception {
        host = Host.launch();
        // Read after the launch so each test builds its stream addresses on the running provider.
        provider = standin.StandIns.provider();
    }

    @After public void close() { host.close(); }

    // ---- one test a job ----

    @Test public void playsTheChannelAndKeepsItInHistory() throws Exception {
        PlayerActivity player = play("Premiere Clube HD", "Esportes", provider + "/live/cliente/senha123/101.m3u8");
        // No retry button means playback did not fail.
        assertNull(find(player, "Tentar novamente"));
        // The newest entry comes first.
        WatchHistory.Item last = WatchHistory.all(prefs).get(0);
        assertEquals(provider + "/live/cliente/senha123/101.m3u8", last.entry.url);
        assertTrue(last.live);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the mode pill is checked on screen
    @Test public void controlsLockRotateImageQualityAndTransmissionMode() throws Exception {
        // Imported through the server API so that the channel list and the channel's other
        // versions are available to the player.
        importCatalog(xtream(), true);
        PlayerActivity player = play("Premiere Clube HD", "Esportes", provider + "/live/cliente/senha123/101.m3u8");
        controls(player);
        // A live channel has no timeline, also while the controls show.
        assertEquals(View.GONE, player.findViewById(R.id.reference_timeline).getVisibility());
        // The mode pill's label is painted on the pill.
        View decor = player.getWindow().getDecorView(), pill = find(player, "Modo de transmissão");
        // Draws the whole window into a bitmap and counts pixels inside the pill's bounds with
        // luminance above 0.8 on the 0 to 1 scale; more than 50 bright pixels means the label is
        // painted.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        int[] at = new int[2];
        pill.getLocationInWindow(at);
        int light = 0;
        for (int x = at[0]; x < at[0] + pill.getWidth(); x++)
            for (int y = at[1]; y < at[1] + pill.getHeight(); y++) if (Color.luminance(screen.getPixel(x, y)) > 0.8f) light++;
        assertTrue(light > 50);
        tap(player, "Bloquear controles");
        assertNull(find(player, "Trocar canal"));
        assertNotNull(find(player, "Desbloquear controles"));
        // With the controls locked, back only hides the unlock control and does not finish the
        // player.
        player.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(player.isFinishing());
        assertNull(find(player, "Desbloquear controles"));
        controls(player);
        tap(player, "Alternar orientação");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        controls(player);
        tap(player, "Ajuste inteligente de imagem");
        // When the option is on, its label starts with a check mark; tapping it turns the option
        // off.
        tap(player, "✓ Ajuste inteligente de imagem");
        assertFalse(prefs.getBoolean("smart_image", true));
        controls(player);
        tap(player, "Modo de transmissão");
        tap(player, "Econômico");
        assertEquals("Econômico", ((TextView) find(player, "Modo de transmissão")).getText().toString());
        controls(player);
        tap(player, "Áudio e legendas");
        tap(player, "Legendas desativadas");
        controls(player);
        // A long press on audio and subtitles lists the channel's other versions; picking the FHD
        // one starts the player on stream 102.
        find(player, "Áudio e legendas").performLongClick();
        waitFor(() -> find(player, "FHD • Premiere Clube FHD") != null);
        tap(player, "FHD • Premiere Clube FHD");
        assertEquals(provider + "/live/cliente/senha123/102.m3u8", shadowOf(player).getNextStartedActivity().getStringExtra("url"));
    }

    @Test public void channelSwitcherListsSearchesAndShowsTheGuide() throws Exception {
        importCatalog(xtream(), true);
        PlayerActivity player = play("Premiere Clube HD", "Esportes", provider + "/live/cliente/senha123/101.m3u8");
        controls(player);
        tap(player, "Trocar canal");
        // The switcher's header counts the 15 channels of the group.
        waitFor(() -> find(player, "15 canais") != null);
        tap(player, "Programação");
        waitFor(() -> find(player, "• Brasileirão ao vivo") != null);
        tap(player, "Fechar");
        controls(player);
        tap(player, "Trocar canal");
        ((TextView) find(player, "Buscar canal")).setText("sportv 2");
        waitFor(() -> find(player, "1 canais") != null);
        tap(player, "SporTV 2 FHD");
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(provider + "/live/cliente/senha123/104.m3u8", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("live", false));
        // Choosing a channel starts a new player and finishes this one.
        assertTrue(player.isFinishing());
    }

    @Test public void nextUpOffersTheNextEpisodeAtTheEnd() throws Exception {
        // An M3U catalog lists every episode; a player_api one only the series, whose episodes the
        // provider gives.
        String url = provider + "/series/cliente/senha123/3011.mp4";
        // The M3U source lists every episode, while the API source lists only the series, so
        // importCatalog's server flag is true only for xtream().
        for (String source : new String[] {provider + "/get.php?username=cliente&password=senha123&type=m3u_plus&output=mpegts", xtream()}) {
            importCatalog(source, source.equals(xtream()));
            PlayerActivity player = play("Fronteira Norte S01E01", "Séries | Drama", url);
            // The user drags the time bar close to the end.
            controls(player);
            View bar = player.findViewById(androidx.media3.ui.R.id.exo_progress);
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            // A drag with zero height at 99% of the bar's width seeks close to the end.
            swipe(player, at[0] + bar.getWidth() * 0.99f, at[1] + bar.getHeight() / 2f, 0);
            waitFor(() -> find(player, "Escolha o que assistir a seguir") != null);
            tap(player, "Assistir: Herdeiros do Vale S01E01");
            // Only the form of the path is checked for the other series' episode; the offer stays
            // open for the next tap.
            assertTrue(shadowOf(player).getNextStartedActivity().getStringExtra("url").matches(".*/series/cliente/senha123/[0-9]+\\.mp4"));
            tap(player, "Próximo episódio: Fronteira Norte S01E02");
            Intent next = shadowOf(player).getNextStartedActivity();
            assertEquals(provider + "/series/cliente/senha123/3012.mp4", next.getStringExtra("url"));
            assertEquals("Fronteira Norte S01E02", next.getStringExtra("name"));
        }
    }

    @Test public void pictureInPictureActionsPauseAndSeek() throws Exception {
        String url = provider + "/movie/cliente/senha123/201.m3u8";
        PlayerActivity player = play("Resgate na Montanha", "Filmes | Ação", url);
        controls(player);
        tap(player, "Picture in Picture");
        assertTrue(player.isInPictureInPictureMode());
        // The mode change is delivered by hand so that the activity builds its PiP actions.
        player.onPictureInPictureModeChanged(true, player.getResources().getConfiguration());
        // Index 1 is play/pause; its title flips from "Pausar" to "Reproduzir" after it is sent.
        assertEquals("Pausar", pipAction(player, 1).getTitle());
        pipAction(player, 1).getActionIntent().send();
        shadowMainLooper().idle();
        assertEquals("Reproduzir", pipAction(player, 1).getTitle());
        pipAction(player, 2).getActionIntent().send();
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        leave(player);
        // Only 5 seconds of clock passed, so a saved position of at least 10 seconds shows that
        // the forward action at index 2 also moved ahead.
        assertTrue(PlaybackHistory.position(prefs, url) >= 10_000);
    }

    @Test public void verticalSwipesSetVolumeAndBrightness() throws Exception {
        PlayerActivity player = play("Resgate na Montanha", "Filmes | Ação", provider + "/movie/cliente/senha123/201.m3u8");
        AudioManager audio = (AudioManager) app.getSystemService(Activity.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View root = player.findViewById(android.R.id.content);
        // The right quarter of the width adjusts volume and the left quarter brightness; 60% of
        // the height keeps the touch clear of the top bar.
        float right = root.getWidth() * 0.75f, left = root.getWidth() * 0.25f, middle = root.getHeight() * 0.6f;
        // An upward drag (negative dy) raises the volume; the downward drag on the left then
        // lowers brightness below 0.45.
        swipe(player, right, middle, -120);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        swipe(player, left, middle, 80);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0f && brightness < 0.45f);
    }

    // ---- rules the jobs rest on ----

    @Test public void resumePositionIsSavedOnStopAndUsedOnTheNextStart() throws Exception {
        String url = provider + "/movie/cliente/senha123/201.mp4";
        PlayerActivity first = play("Resgate na Montanha", "Filmes | Ação", url);
        // 20 seconds of clock are played before leaving, so the saved position should be at least
        // 20,000 ms.
        shadowMainLooper().idleFor(Duration.ofSeconds(20));
        leave(first);
        long saved = PlaybackHistory.position(prefs, url);
        assertTrue(saved >= 20_000);
        assertEquals(url, WatchHistory.continuing(prefs).get(0).entry.url);
        PlayerActivity second = play("Resgate na Montanha", "Filmes | Ação", url);
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        leave(second);
        // The second start resumes from the saved position, so 5 more seconds must be added on top
        // of it.
        assertTrue(PlaybackHistory.position(prefs, url) >= saved + 5_000);
    }

    @Test public void nextUpWaitsForTheCreditsWindow() throws Exception {
        importCatalog(provider + "/get.php?username=cliente&password=senha123&type=m3u_plus&output=mpegts", false);
        String url = provider + "/series/cliente/senha123/3011.m3u8";
        long duration = 48 * 60_000L;
        // A 48-minute episode is saved 75 seconds before its end. After 5 seconds, with 70 seconds
        // left, no offer shows; after 12 more seconds, with at most 58 left, the offer must
        // appear.
        PlaybackHistory.save(prefs, url, duration - 75_000, duration, false);
        PlayerActivity player = play("Fronteira Norte S01E01", "Séries | Drama", url);
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        settle();
        assertNull(find(player, "Escolha o que assistir a seguir"));
        shadowMainLooper().idleFor(Duration.ofSeconds(12));
        waitFor(() -> find(player, "Escolha o que assistir a seguir") != null);
    }

    @Test public void liveControlsPauseAndPlayAgain() throws Exception {
        PlayerActivity player = play("Premiere Clube HD", "Esportes", provider + "/live/cliente/senha123/101.m3u8");
        controls(player);
        // A live channel shows no seek-back or seek-forward buttons.
        assertNull(find(player, "Voltar"));
        assertNull(find(player, "Avançar"));
        // The player field is private, so it is read through reflection to check the play state
        // directly.
        Field field = PlayerActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        ExoPlayer exo = (ExoPlayer) field.get(player);
        // The same "Reproduzir" control toggles play: the first tap pauses and the second resumes.
        tap(player, "Reproduzir");
        assertFalse(exo.getPlayWhenReady());
        tap(player, "Reproduzir");
        assertTrue(exo.getPlayWhenReady());
    }

    @Test public void channelKeysStepThroughTheGroupAndWrapAround() throws Exception {
        importCatalog(xtream(), true);
        PlayerActivity player = play("Premiere Clube HD", "Esportes", provider + "/live/cliente/senha123/101.m3u8");
        // 101 is the first channel of its group, so channel down wraps around to the last channel,
        // 108.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(provider + "/live/cliente/senha123/108.m3u8", next.getStringExtra("url"));
        assertTrue(player.isFinishing());
    }

    @Test public void gesturesStayOffInTheTopBarAndWhileLocked() throws Exception {
        PlayerActivity player = play("Resgate na Montanha", "Filmes | Ação", provider + "/movie/cliente/senha123/201.m3u8");
        AudioManager audio = (AudioManager) app.getSystemService(Activity.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View root = player.findViewById(android.R.id.content);
        // Starts at y = 40, inside the top bar, where a swipe must not change the volume.
        swipe(player, root.getWidth() * 0.75f, 40, 120);
        controls(player);
        tap(player, "Bloquear controles");
        swipe(player, root.getWidth() * 0.75f, root.getHeight() * 0.6f, -120);
        // Neither the swipe in the top bar nor the swipe made while locked may change the volume
        // from 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test public void serverRefusalShowsTheErrorAndRetryWithoutReconnecting() throws Exception {
        PlayerActivity movie = play("Inexistente", "Filmes | Ação", provider + "/movie/cliente/senha123/999.mp4");
        assertNotNull(find(movie, "O servidor recusou o vídeo (HTTP 404). Confira o acesso."));
        // Retry clears the error and tries again, and the same 404 message comes back.
        find(movie, "Tentar novamente").performClick();
        assertNull(find(movie, "Tentar novamente"));
        waitFor(() -> find(movie, "Tentar novamente") != null);
        assertNotNull(find(movie, "O servidor recusou o vídeo (HTTP 404). Confira o acesso."));
        // An expired account is refused at once on live too: no automatic reconnect.
        PlayerActivity channel = play("Premiere Clube HD", "Esportes", provider + "/live/vencido/senha123/101.m3u8");
        assertNotNull(find(channel, "O servidor recusou o vídeo (HTTP 403). Confira o acesso."));
        assertNotNull(find(channel, "Tentar novamente"));
    }

    @Test public void liveReconnectsThreeTimesBeforeGivingUp() throws Exception {
        // Port 1 on the local host is expected to refuse connections, so the player shows
        // reconnecting and then gives up with the retry button.
        PlayerActivity player = play("Premiere Clube HD", "Esportes", "http://127.0.0.1:1/live/cliente/senha123/101.m3u8");
        assertNotNull(find(player, "Reconectando…"));
        waitFor(() -> find(player, "Tentar novamente") != null);
        assertNotNull(find(player, "Não foi possível reproduzir. Confira a conexão, o acesso e o formato do vídeo."));
    }

    @Test public void liveReconnectsAgainAfterPlayingOnceMore() throws Exception {
        // The channel refuses while down; else it sends the player on to the provider.
        boolean[] down = {true};
        HttpServer channel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        channel.createContext("/", exchange -> {
            if (!down[0]) exchange.getResponseHeaders().add("Location", provider + exchange.getRequestURI());
            // While down, the server answers 503; otherwise it answers 302 pointing to the same
            // path on the provider. A length of -1 sends no body.
            exchange.sendResponseHeaders(down[0] ? 503 : 302, -1);
            exchange.close();
        });
        channel.start();
        try {
            PlayerActivity player = play("Premiere Clube HD", "Esportes", "http://127.0.0.1:" + channel.getAddress().getPort() + "/live/cliente/senha123/101.m3u8");
            waitFor(() -> find(player, "Tentar novamente") != null);
            down[0] = false;
            tap(player, "Tentar novamente");
            Field field = PlayerActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            ExoPlayer exo = (ExoPlayer) field.get(player);
            // Playback must be ready again after the retry before the channel is taken down a
            // second time.
            waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
            // The channel drops again while the player is stopped behind the licence panel.
            down[0] = true;
            long now = System.currentTimeMillis();
            // A blocked licence whose lease ends now brings the panel over the player and stops
            // playback; unblock then accepts and presses play.
            LicenseGate.accept(app, new JSONObject().put("blocked", true).put("serverNow", now).put("leaseUntil", now));
            unblock(player);
            waitFor(() -> find(player, "Reconectando…") != null || find(player, "Tentar novamente") != null);
            // After that new start the player is expected to reconnect again rather than give up
            // at once.
            assertNotNull(find(player, "Reconectando…"));
        } finally {
            channel.stop(0);
        }
    }

    @Test public void revokedLicenceDropsThePendingReconnect() throws Exception {
        PlayerActivity player = play("Premiere Clube HD", "Esportes", "http://127.0.0.1:1/live/cliente/senha123/101.m3u8");
        assertNotNull(find(player, "Reconectando…"));
        long now = System.currentTimeMillis();
        LicenseGate.accept(app, new JSONObject().put("blocked", true).put("serverNow", now).put("leaseUntil", now));
        // Lets the block take effect before the clock moves.
        shadowMainLooper().idle();
        // Ten seconds of clock are advanced one second at a time, each followed by a settle, so
        // any pending reconnect would have its chance to run.
        for (int second = 0; second < 10; second++) {
            shadowMainLooper().idleFor(Duration.ofSeconds(1));
            settle();
        }
        // No attempt follows behind the panel: three more would end at the retry button.
        assertNull(find(player, "Tentar novamente"));
    }

    // ---- helpers ----

    /**
     * Starts the player from the app, as MainActivity.play does, behind the licence gate. The sync
     * stand-in refuses the licence on resume, which covers the player with the panel and stops
     * playback; the test accepts again and the user presses play.
     */
    private PlayerActivity play(String name, String group, String url) throws Exception {
        // Whether the stream is live is derived from the same entry kind the catalog uses, and
        // playback_url is built from it with mpegts output.
        boolean live = ContentKind.of(new PlaylistParser.Entry(name, group, url, "")) == ContentKind.LIVE;
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("name", name).putExtra("group", group)
                .putExtra("logo", "").putExtra("url", url).putExtra("live", live)
                .putExtra("playback_url", PlaybackOptions.address(url, live, "mpegts"));
        // Accepted before the start so the player can open.
        accept();
        host.activity().startActivity(intent);
        host.settle();
        PlayerActivity player = (PlayerActivity) host.activity();
        unblock(player);
        // Returns only after the loading text is gone, so callers see a loaded or failed player.
        waitFor(() -> find(player, "Carregando vídeo") == null);
        return player;
    }

    /** Waits for the licence panel over the player, accepts again and presses play. */
    private void unblock(PlayerActivity player) throws Exception {
        View content = player.findViewById(android.R.id.content);
        waitFor(() -> content.findViewWithTag("license_block_screen") != null);
        accept();
        waitFor(() -> content.findViewWithTag("license_block_screen") == null);
        // Playback was stopped behind the panel, so play is pressed as a user would.
        player.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
    }

    /** Leaves the player, which keeps the position on stop. */
    private void leave(PlayerActivity player) {
        player.finish();
        host.settle();
    }

    private void accept() throws Exception {
        long now = System.currentTimeMillis();
        LicenseGate.accept(app, new JSONObject().put("blocked", false).put("serverNow", now).put("leaseUntil", now + 86_400_000L));
    }

    private String xtream() {
        return ConnectionConfig.xtream(provider, "cliente", "senha123", "mpegts");
    }

    /** Imports the source as CatalogImportService does and makes it the active list. */
    private void importCatalog(String source, boolean server) throws Exception {
        // Always writes the "catalog" directory, and the import gets up to 300 seconds.
        CatalogStore store = new CatalogStore(new File(app.getFilesDir(), "catalog"));
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(300_000)) {
            store.importCatalog(source, consumer -> server ? CatalogLoader.readServer(source, consumer, control)
                    : CatalogLoader.readPlaylist(source, consumer, control));
        }
        // The address is written to the raw preferences rather than the profile's preferences.
        Profiles.raw(app).edit().putString("playlist_url", source).commit();
    }

    /** Runs the main looper until done, while the stand-ins answer in real time. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Ten seconds of wall time; each round moves the clock 20 ms and sleeps 5 ms so background
        // answers can arrive.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowMainLooper().idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Lets background work that the main looper waits for come in, without moving the clock. */
    private static void settle() throws Exception {
        // 30 rounds of idle with 10 ms sleeps, about 300 ms of wall time, without moving the
        // clock.
        for (int step = 0; step < 30; step++) {
            shadowMainLooper().idle();
            Thread.sleep(10);
        }
    }

    /** Taps on the video until the bars show: the first may only hide the video's own controller. */
    private static void controls(Activity activity) {
        // At most two taps; it stops as soon as "Voltar ao catálogo" is on screen.
        for (int tap = 0; tap < 2 && find(activity, "Voltar ao catálogo") == null; tap++) {
            ((ViewGroup) activity.getWindow().getDecorView().findViewWithTag("fullscreen_video_area")).getChildAt(0).performClick();
            shadowMainLooper().idle();
        }
    }

    private static void tap(Activity activity, String label) {
        View view = find(activity, label);
        assertNotNull(label, view);
        // Rows of a list are clicked through performItemClick so the adapter's item listener
        // fires; any other view is clicked through its nearest clickable ancestor.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
        }
        shadowMainLooper().idle();
    }

    /** The shown view whose text ends with label, or whose description or hint is label: dialogs first. */
    private static View find(Activity activity, String label) {
        List<View> roots = new ArrayList<>();
        // Each showing dialog is put at the front, so the most recently shown dialog is searched
        // first and the activity last.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, label);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String label) {
        // An invisible view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Text matches by suffix, so "Ajuste inteligente de imagem" also matches "✓ Ajuste
        // inteligente de imagem"; the first match in tree order wins.
        if (label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView
                && (((TextView) view).getText().toString().endsWith(label) || label.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void swipe(Activity activity, float x, float y, float dy) {
        // Four events 50 ms apart at a fixed x: down, two moves to half of dy and then all of it,
        // and up; a dy of 0 gives a press and release in place.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The PiP window's actions, as last handed to the system: back, play/pause, forward. */
    private static RemoteAction pipAction(PlayerActivity player, int index) throws Exception {
        // The PiP parameters are kept in a private field, so they are read through reflection.
        Field params = PlayerActivity.class.getDeclaredField("lastPipParams");
        params.setAccessible(true);
        return ((PictureInPictureParams) params.get(player)).getActions().get(index);
    }
}
