/*
 * Tests search, category filters, the game broadcaster sheet and broadcaster-to-channel matching.
 * The UI tests start from BrowseTest's home helper, tap labels and assert on result counts, cards
 * and texts. The static import state in CatalogImportService is cleared before each test, so a run
 * in the same JVM starts without an earlier import. The last test skips the UI: it builds a store
 * from a generated M3U playlist and calls broadcastChannels directly.
 */
package com.evsanix.app;

import static com.evsanix.app.BrowseTest.card;
import static com.evsanix.app.BrowseTest.find;
import static com.evsanix.app.BrowseTest.home;
import static com.evsanix.app.BrowseTest.tap;
import static com.evsanix.app.BrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SearchTest {
    private Host host;

    /** A new process: no import left over from an earlier test in this JVM. */
    @Before public void freshProcess() { CatalogImportService.state = null; }

    @After public void close() { if (host != null) host.close(); }

    /**
     * Depth-first search for the first EditText in a view tree. It returns the view itself if it
     * is one, otherwise it recurses into each child in order, and returns null when nothing is
     * found.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The instanceof test in the loop condition makes a non-group view skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void searchByTextKindFacetAndCollection() throws Exception {
        host = home();
        tap(host, "Busca");
        assertTrue(texts(host).contains("Digite para buscar e encontrar mais rápido."));
        host.type("resgate");
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("1 resultado"));
        card(host, "Resgate na Montanha");
        // The keyboard's search key keeps the query in the history.
        field(host.activity().getWindow().getDecorView()).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        // The history is a string set stored under searches in the profile preferences; a single
        // entry shows the query was kept exactly once.
        assertEquals(Collections.singleton("resgate"),
                Profiles.preferences(RuntimeEnvironment.getApplication()).getStringSet("searches", null));
        tap(host, "Séries");
        // Each tab changes the counted results: Séries gives 4, Ação 3 and Esportes 7, each
        // checked together with a card expected on screen.
        assertTrue(texts(host).contains("4 resultados"));
        tap(host, "Ação");
        texts = texts(host);
        assertTrue(texts.toString(), texts.contains("3 resultados"));
        card(host, "Cidade em Chamas");
        tap(host, "Esportes");
        texts = texts(host);
        assertTrue(texts.toString(), texts.contains("7 resultados"));
        card(host, "ESPN HD");
        tap(host, "Novidades");
        // Novidades has no matches here, so the empty-result hint must appear.
        assertTrue(texts(host).contains("0 resultados • tente outra busca ou categoria"));
        tap(host, "Coleções");
        assertTrue(texts(host).contains("Coleções da minha lista"));
        tap(host, "Futebol");
        texts = texts(host);
        // The Futebol collection must show both the games heading and its channel count.
        assertTrue(texts.toString(), texts.contains("Jogos de hoje") && texts.contains("7 canais"));
    }

    @Test public void todaysGameSheetListsItsBroadcasters() throws Exception {
        host = home();
        tap(host, "Esportes");
        // The game row is located by this exact text and clicked directly.
        find(host.activity().getWindow().getDecorView(), "Arsenal × Chelsea, Onde assistir").performClick();
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("⚽ Onde assistir", "CANAIS DA TRANSMISSÃO", "ESPN HD")));
        // Only the matching broadcaster channel is listed; the similar ESPN 2 HD must not be.
        assertFalse(texts.contains("ESPN 2 HD"));
        tap(host, "Assistir ESPN HD");
        assertTrue(host.activity() instanceof PlayerActivity);
        // The player is started with the chosen channel's name in the name extra.
        assertEquals("ESPN HD", host.activity().getIntent().getStringExtra("name"));
    }

    @Test public void animeScreen() throws Exception {
        host = home();
        tap(host, "Animes");
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("3 resultados"));
        card(host, "Animes 24h HD");
        card(host, "Espadas de Outono");
        card(host, "Lâminas do Amanhecer");
    }

    // Rules the search and the game sheet rest on.

    @Test public void blankUnmatchedAndAccentlessQueries() throws Exception {
        host = home();
        tap(host, "Busca");
        host.type("zzzz");
        assertTrue(texts(host).contains("0 resultados • tente outra busca ou categoria"));
        EditText field = field(host.activity().getWindow().getDecorView());
        // An empty field submitted with the search key must return to the prompt and store no
        // history, so the searches set stays absent rather than empty.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("Digite para buscar e encontrar mais rápido."));
        assertEquals(null, Profiles.preferences(RuntimeEnvironment.getApplication()).getStringSet("searches", null));
        // Upper case without the accent still finds Lâminas, so matching ignores both case and
        // accents.
        host.type("LAMINAS");
        assertTrue(texts(host).contains("1 resultado"));
        card(host, "Lâminas do Amanhecer");
    }

    @Test public void gameWithoutKnownBroadcastersOffersGuesses() throws Exception {
        host = home();
        tap(host, "Esportes");
        find(host.activity().getWindow().getDecorView(), "Santos × Sport, Onde assistir").performClick();
        List<String> texts = texts(host);
        // With no known broadcaster the sheet offers guessed groups under this heading.
        assertTrue(texts.toString(), texts.contains("PODE SER UM DESTES"));
        assertTrue(texts.toString(), texts.contains("Palpite · Abertos") && texts.contains("Palpite · Esportes"));
    }

    @Test public void broadcastersMatchTheirOwnChannelsOnly() throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        String[] names = {"ESPN HD", "ESPN 2 HD", "Premiere Clube FHD", "Globo SP HD", "Globo News", "SporTV 2 FHD"};
        // Each channel goes into the Canais group with its own stream path ending in its index.
        for (int i = 0; i < names.length; i++) BrowseTest.add(m3u, "Canais", names[i], "live/u/p/" + i + ".ts");
        CatalogStore store = BrowseTest.imported(m3u.toString());
        // ESPN matches only the channel named ESPN HD, not ESPN 2 HD.
        assertEquals(Collections.singletonList("ESPN HD"), names(store.broadcastChannels("ESPN")));
        // Globo matches Globo SP HD but not Globo News.
        assertEquals(Collections.singletonList("Globo SP HD"), names(store.broadcastChannels("Globo")));
        // A name that joins two broadcasters with 'e' yields one channel for each, in the asserted
        // order.
        assertEquals(Arrays.asList("Premiere Clube FHD", "SporTV 2 FHD"), names(store.broadcastChannels("Premiere e SporTV 2")));
        // A placeholder naming no broadcaster yields an empty list.
        assertTrue(store.broadcastChannels("A confirmar").isEmpty());
    }

    /**
     * Keeps the entries' names in order so a result can be compared with an expected list.
     */
    private static List<String> names(List<PlaylistParser.Entry> entries) {
        List<String> out = new ArrayList<>();
        for (PlaylistParser.Entry entry : entries) out.add(entry.name);
        return out;
    }
}
