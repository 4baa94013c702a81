/*
 * Drives the app end to end through a Host that launches it, taps labels, types into fields and
 * settles pending work. The tests cover series details, live playback, casting, external players
 * and the parental PIN. home() opens the licence, logs in to the provider and picks the Principal
 * profile, and licensed() renews the licence after each step that lets the app's sync poll run.
 * Cards are opened by content description through open() and find(). player() checks that the last
 * step reached PlayerActivity and returns its intent for the URL and live-flag assertions.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

/** Jobs 14 (details), 16 (play), 23 (cast) and 38 (parental control), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DetailsPlayTest {
    /**
     * Base of every live stream URL built for the cliente/senha123 account; the tests append a
     * channel id and .ts.
     */
    private static final String LIVE = "http://127.0.0.1:8080/live/cliente/senha123/";

    @Before public void noUnlocks() {
        // PIN grants live in a static map of the app; a test must not inherit another's unlock.
        ParentalControl.clear();
    }

    /** The test's own licence: the licence server (sync stand-in) always refuses. */
    private static void licence(boolean blocked) throws Exception {
        long now = System.currentTimeMillis();
        // The lease runs one day past serverNow, which is the current wall clock, so an unblocked
        // reply lets canUse pass as soon as it is accepted.
        LicenseGate.accept(RuntimeEnvironment.getApplication(), new JSONObject().put("blocked", blocked)
                .put("serverNow", now).put("leaseUntil", now + 86_400_000L));
    }

    /** Licensed again after the app's own sync poll re-locked the gate, and settled. */
    private static void licensed(Host host) throws Exception {
        licence(false);
        host.settle();
    }

    /** Launch behind the licence, log in to the provider with cliente/senha123, pick the profile. */
    private static Host home() throws Exception {
        licence(false);
        Host host = Host.launch();
        licensed(host);
        // type is given strings of the form "field label=value", one field per call.
        host.tap("Entrar com login e senha");
        host.type("URL ou código de ativação=http://127.0.0.1:8080");
        host.type("Login=cliente");
        host.type("Senha=senha123");
        host.tap("Conectar e carregar conteúdos");
        // The licence is renewed after each step that settles the app, before the next tap needs
        // an open gate.
        licensed(host);
        host.tap("Principal");
        licensed(host);
        return host;
    }

    /**
     * Taps a card (or an icon-only button) by the description the app gives it. Host.tap hands a
     * grid cell to the grid's item click, which this app does not use: its cells take the click.
     */
    private static void open(Host host, String description, boolean settle) {
        View view = find(host.activity().getWindow().getDecorView(), description);
        // The failure message lists every text on screen, so a missing or renamed card is easy to
        // spot.
        if (view == null) throw new AssertionError("no \"" + description + "\" on " + host.texts());
        view.performClick();
        if (settle) host.settle();
    }

    private static View find(View view, String description) {
        CharSequence text = view.getContentDescription();
        // Matching by prefix lets a caller pass just the title when the description has more after
        // it. The first clickable match in depth-first order wins, so a short prefix can hit an
        // earlier card.
        if (view.isClickable() && text != null && text.toString().startsWith(description)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    private static void pin(Host host, String digits) {
        // Each digit is tapped as its own key label, so "0000" is four taps on the 0 key.
        for (char digit : digits.toCharArray()) host.tap(String.valueOf(digit));
    }

    private static Intent player(Host host) throws Exception {
        licensed(host);
        // The message carries the screen's texts, so a failed navigation shows where the app
        // stopped.
        assertTrue(host.texts().toString(), host.activity() instanceof PlayerActivity);
        return host.activity().getIntent();
    }

    private static void adultChannel(Host host) throws Exception {
        host.tap("Ao Vivo");
        host.tap("Adultos XXX");
        // Opening the category loads its channels and gives the sync poll a turn, so the gate is
        // renewed before the card is tapped.
        licensed(host);
        open(host, "Canal Adulto XXX", true);
    }

    @Test public void detailsShowProviderInformationSeasonsAndPlayAnEpisode() throws Exception {
        Host host = home();
        host.tap("Séries");
        open(host, "Fronteira Norte", true);
        // Synopsis, release date and running time come from the provider's get_series_info.
        String shown = host.texts().toString();
        for (String text : new String[] {"Famílias rivais disputam terras na fronteira.", "Informações",
                "Lançamento, 2022-01-01", "Duração, 49 min", "Avaliação, 7.7", "Temporada 1, Temporada 2"})
            assertTrue(shown, shown.contains(text));
        // Both images, the one inside PosterFrame and the first child of its parent, must have a
        // drawable set before the poster counts as loaded.
        View poster = find(host.activity().getWindow().getDecorView(), PosterFrame.class);
        assertNotNull(((ImageView) ((FrameLayout) poster).getChildAt(1)).getDrawable());
        assertNotNull(((ImageView) ((ViewGroup) poster.getParent()).getChildAt(0)).getDrawable());

        host.tap("Temporada 2");
        licensed(host);
        open(host, "Fronteira Norte S02E01", true);
        Intent episode = player(host);
        // The second season's first episode plays by its own id and container extension.
        assertEquals("http://127.0.0.1:8080/series/cliente/senha123/3021.mkv", episode.getStringExtra("url"));
        // The default of true means a missing live extra fails this check, so the player must be
        // told explicitly that an episode is not live.
        assertFalse(episode.getBooleanExtra("live", true));
    }

    /**
     * Same depth-first walk as the description search, but it returns the first view of the given
     * class, clickable or not.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void playOpensTheLiveChannelInThePlayer() throws Exception {
        Host host = home();
        host.tap("Ao Vivo");
        licensed(host);
        open(host, "SporTV HD", true);
        Intent channel = player(host);
        assertEquals("SporTV HD", channel.getStringExtra("name"));
        // The default of false makes a missing extra fail here, so the live flag must be set for
        // channels.
        assertTrue(channel.getBooleanExtra("live", false));
        // Live channels are handed over as playback_url: the base URL plus channel id 103 and .ts.
        assertEquals(LIVE + "103.ts", channel.getStringExtra("playback_url"));
    }

    @Test public void castSendsThePlayingTitleToTheChosenReceiver() throws Exception {
        Host host = home();
        host.tap("Filmes");
        open(host, "Resgate na Montanha", true);
        licensed(host);
        host.tap("Assistir");
        player(host);
        // The cast button shows only a content description and no text, so it is opened through
        // open() rather than tap().
        open(host, "Transmitir via Chromecast", true);
        assertTrue(host.texts().contains("Receptor de teste"));
        host.tap("Receptor de teste");
        assertTrue(host.notes().contains("toast: Conteúdo enviado para o Chromecast."));
        // The load request kept by the session's remote media client shows exactly what reached
        // the receiver: the movie URL, a buffered (not live) stream type, and the title in the
        // metadata.
        MediaLoadRequestData loaded = CastContext.getSharedInstance(host.activity()).getSessionManager()
                .getCurrentCastSession().getRemoteMediaClient().getLoadedRequest();
        MediaInfo media = loaded.getMediaInfo();
        assertEquals("http://127.0.0.1:8080/movie/cliente/senha123/201.mp4", media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("Resgate na Montanha", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test public void parentalSettingsTurnedOffWithThePinLetAdultContentPlay() throws Exception {
        Host host = home();
        host.tap("⚙");
        host.tap("Controle parental");
        // Turning the setting off first asks for the current PIN, and 0000 is accepted here. The
        // two back presses then leave the settings screens.
        host.tap("Desativar");
        assertTrue(host.texts().contains("Digite seu PIN atual"));
        pin(host, "0000");
        host.back();
        host.back();
        licensed(host);
        // With the setting off, the adult channel goes straight into the player without a PIN pad.
        adultChannel(host);
        assertEquals("Canal Adulto XXX", player(host).getStringExtra("name"));
    }

    @Test public void adultChannelPlaysOnlyWithTheRightPin() throws Exception {
        Host host = home();
        adultChannel(host);
        assertTrue(host.texts().contains("Digite seu PIN"));
        // A wrong PIN shows the lockout message and keeps the app on MainActivity. The correct PIN
        // entered next is still accepted and opens channel 116.
        pin(host, "1234");
        assertTrue(host.texts().contains("PIN incorreto ou tentativas bloqueadas por 30 segundos"));
        assertTrue(host.activity() instanceof MainActivity);
        pin(host, "0000");
        assertEquals(LIVE + "116.ts", player(host).getStringExtra("playback_url"));
    }

    @Test public void playKeepsTheLicenceGateAndHandsExternalPlayersTheStream() throws Exception {
        Host host = home();
        host.tap("Ao Vivo");
        licensed(host);
        // The licence server's answer: a blocked lease. The tap comes before the gate redraws.
        licence(true);
        open(host, "SporTV HD", true);
        // The blocked lease keeps the player from opening: the app stays on MainActivity and shows
        // the licence panel with its partner-code entry.
        assertTrue(host.activity() instanceof MainActivity);
        assertTrue(host.texts().toString(), host.texts().contains("Entrar com código parceiro"));

        licensed(host);
        Context app = RuntimeEnvironment.getApplication();
        // player_engine in the raw profile preferences chooses how playback is handed off.
        // commit() writes at once, so the next tap already sees the new value.
        Profiles.raw(app).edit().putString("player_engine", "vlc").commit();
        // No settle here, because the started activity is read from the shadow's queue right after
        // the click.
        open(host, "SporTV HD", false);
        Intent vlc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vlc.getAction());
        assertEquals(LIVE + "103.ts", vlc.getDataString());
        assertEquals("video/*", vlc.getType());
        // The VIEW intent is pinned to one package and carries the stream as its data, with a
        // generic video type.
        assertEquals("org.videolan.vlc", vlc.getPackage());

        Profiles.raw(app).edit().putString("player_engine", "external").commit();
        open(host, "SporTV HD", false);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The external engine wraps the same VIEW intent in a chooser with no package, so the user
        // picks the player, and the app itself stays on MainActivity afterwards.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent any = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(LIVE + "103.ts", any.getDataString());
        assertNull(any.getPackage());
        host.settle();
        assertTrue(host.activity() instanceof MainActivity);
    }

    @Test public void kidsProfileRefusesAdultContentWhateverTheParentalSetting() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The only stored profile is a kids profile and it is made active, while parental control
        // is switched off in its own preferences file.
        Profiles.raw(app).edit().putString("profiles", "[{\"id\":\"k\",\"name\":\"Kids\",\"kids\":true}]")
                .putString("active_profile", "k").commit();
        app.getSharedPreferences("evsanix_parental", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        PlaylistParser.Entry adult = new PlaylistParser.Entry("Canal Adulto XXX", "Adultos XXX", LIVE + "116.ts");
        PlaylistParser.Entry cartoon = new PlaylistParser.Entry("Cartoon Network HD", "Infantil", LIVE + "113.ts");
        // The adult entry is refused even though the setting is off, while the children's channel
        // passes.
        assertFalse(ParentalControl.allowed(app, adult));
        assertTrue(ParentalControl.allowed(app, cartoon));
        // No PIN pad is offered: the profile rule comes before the PIN.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ran = new boolean[2];
        // ran[0] marks the first callback and ran[1] the second. Only the second fires for the
        // refused entry, and the absence of any dialog shows that no PIN pad was offered.
        ParentalControl.gate(activity, adult, () -> ran[0] = true, () -> ran[1] = true);
        assertFalse(ran[0]);
        assertTrue(ran[1]);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
