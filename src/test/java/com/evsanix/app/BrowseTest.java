/*
 * Drives the app's catalog screens through Host, which launches the app, types into labelled
 * fields, taps shown texts and lets the screen settle, and also checks CatalogStore rules directly
 * on small imported M3U playlists. Every UI step first calls unlock, because the licence can be
 * withdrawn between steps; login and home build the common starting screens. Tests share static
 * state: CatalogImportService.state is cleared before each test and the host is closed after it.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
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
public class BrowseTest {
    /**
     * Set by each UI test; the store-only tests leave it null, which close() allows for.
     */
    private Host host;

    /** A new process: no import left over from an earlier test in this JVM. */
    @Before public void freshProcess() { CatalogImportService.state = null; }

    @After public void close() { if (host != null) host.close(); }

    static void accept() throws Exception {
        long now = System.currentTimeMillis();
        // The lease ends 86,400,000 ms, one day, after the current time.
        LicenseGate.accept(RuntimeEnvironment.getApplication(), new JSONObject().put("blocked", false)
                .put("serverNow", now).put("leaseUntil", now + 86_400_000L));
    }

    /** Accepts the licence until it holds after the screen settles. */
    static void unlock(Host host) throws Exception {
        // At most five rounds; if the licence still does not hold, the method returns quietly and
        // the next assertion fails instead.
        for (int i = 0; i < 5; i++) {
            accept();
            host.settle();
            // Checked after settle, since a poll run while settling can undo the acceptance just
            // made.
            if (LicenseGate.canUse(RuntimeEnvironment.getApplication())) return;
        }
    }

    /**
     * Launches the app, logs in to the provider through the login form and stops at the profile
     * picker. The sync stand-in answers every poll with a blocked lease, so the licence is
     * accepted again before each step.
     */
    static Host login() throws Exception {
        Host host = Host.launch();
        tap(host, "Entrar com login e senha");
        // The field is named before '=' and its value follows; the provider address comes from the
        // standin.provider system property.
        host.type("URL ou código de ativação=" + System.getProperty("standin.provider"));
        host.type("Login=cliente");
        host.type("Senha=senha123");
        tap(host, "Conectar e carregar conteúdos");
        // Leaves the caller at the profile picker with the licence accepted.
        unlock(host);
        return host;
    }

    static Host home() throws Exception {
        Host host = login();
        // Enters the profile shown as Principal on the picker that login stops at.
        tap(host, "Principal");
        return host;
    }

    static void tap(Host host, String text) throws Exception {
        // tap, texts, see and card all unlock first, so every step starts from an accepted
        // licence.
        unlock(host);
        host.tap(text);
    }

    static List<String> texts(Host host) throws Exception {
        unlock(host);
        return host.texts();
    }

    /** Scrolls the screen to the view showing text (a swipe), and checks that it is now seen. */
    static View see(Host host, String text) throws Exception {
        unlock(host);
        View view = find(host.activity().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + host.texts());
        // With immediate set to true, scrolling parents jump to bring the whole view on screen,
        // without animating.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        host.settle();
        // Confirms through the host's own text list that the view now counts as shown.
        assertTrue(text + " in " + host.texts(), host.texts().contains(text));
        return view;
    }

    /** The first view showing text, or described by it, in drawing order. */
    static View find(View view, String text) {
        // A TextView matches by its text, any other view by its content description; isShown also
        // requires every ancestor to be visible.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && shown.toString().equals(text) && view.isShown()) return view;
        // Depth first in child order, so the earliest match in drawing order wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static PlaylistParser.Entry movie(String name, String group, int id) {
        String base = System.getProperty("standin.provider");
        // Uses the same credentials as login; id 201 gives base/movie/cliente/senha123/201.mp4 and
        // the poster base/images/201.png.
        return new PlaylistParser.Entry(name, group, base + "/movie/cliente/senha123/" + id + ".mp4", base + "/images/" + id + ".png");
    }

    @Test public void homeShowsHeroShelvesHistoryAndReadyNotice() throws Exception {
        // A one-element array, so the lambda below can set it.
        boolean[] notice = {false};
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                View decor = activity.getWindow().getDecorView();
                decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    // The flag is only ever ORed, so it stays true once the notice was seen in
                    // MainActivity, even after it goes away.
                    notice[0] |= activity instanceof MainActivity && find(decor, "Tudo pronto") != null;
                });
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        host = home();
        assertTrue(notice[0]);
        // The hero moves on by itself while its window has the focus.
        HeroCarousel hero = (HeroCarousel) find(host.activity().getWindow().getDecorView(), "Destaques, deslize para ver o próximo título");
        // Settling for one interval advances the carousel from page 0 to page 1.
        host.settle(HeroCarousel.INTERVAL_MS);
        assertEquals(1, hero.page());
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("ESCOLHIDO PARA VOCÊ") && !texts.contains("Tudo pronto"));
        see(host, "Ao vivo agora");
        see(host, "Séries para maratonar");

        // What the player leaves behind: one film stopped after two minutes, one watched to the end.
        SharedPreferences prefs = Profiles.preferences(app);
        // The first film is saved with position equal to duration, 5,040,000 ms (1:24:00), so it
        // counts as watched.
        WatchHistory.save(prefs, movie("A Turma do Pomar", "Filmes | Infantil", 211), 5_040_000, 5_040_000, false, true);
        // 120,000 ms is 2:00 and 6,720,000 ms is 1:52:00, the figures the home screen shows below.
        WatchHistory.save(prefs, movie("Resgate na Montanha", "Filmes | Ação", 201), 120_000, 6_720_000, false, false);
        // Going back to Início shows the shelves again with the saved history.
        tap(host, "Início");
        see(host, "Continuar assistindo");
        see(host, "Parou em 2:00 de 1:52:00");
        see(host, "Já assistidos");
        see(host, "Assistido • ver novamente");
        // The stopped film seeds the recommendation shelf.
        see(host, "Porque você assistiu Resgate na Montanha");
    }

    /** The card of a catalog item, described by its title and kind. */
    static View card(Host host, String title) throws Exception {
        unlock(host);
        View decor = host.activity().getWindow().getDecorView(), view = null;
        // Cards are described as "title, KIND"; the kinds are tried in this order until one
        // matches.
        for (String kind : new String[] {"AO VIVO", "FILME", "SÉRIE"})
            if (view == null) view = find(decor, title + ", " + kind);
        if (view == null) throw new AssertionError("no card " + title + " on " + host.texts());
        return view;
    }

    @Test public void liveChannelsFilterByChipAndSheet() throws Exception {
        host = home();
        tap(host, "Ao Vivo");
        // Counts come from the provider catalog: 15 channels in all, 4 under the Abertos chip.
        assertTrue(texts(host).contains("15 canais"));
        card(host, "Premiere Clube HD");
        tap(host, "Abertos");
        assertTrue(texts(host).contains("4 canais"));
        card(host, "Globo SP HD");
        tap(host, "☷ Categorias");
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("Todas as categorias"));
        host.tap("Infantil");
        texts = texts(host);
        // The category sheet closes once a category is chosen.
        assertFalse(texts.toString(), texts.contains("Todas as categorias"));
        assertTrue(texts.toString(), texts.contains("2 canais"));
        card(host, "Cartoon Network HD");
    }

    @Test public void moviesAndSeriesLibraries() throws Exception {
        host = home();
        tap(host, "Filmes");
        assertTrue(texts(host).contains("7 resultados"));
        tap(host, "Filmes | Ação");
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("3 resultados"));
        assertTrue(texts.containsAll(Arrays.asList("Resgate na Montanha", "Cidade em Chamas", "O Último Voo")));
        // Five episodes of Fronteira Norte make one series card.
        tap(host, "Séries");
        texts = texts(host);
        assertTrue(texts.toString(), texts.contains("4 resultados"));
        // Five episodes collapse into one card, so the title appears once.
        assertEquals(1, Collections.frequency(texts, "Fronteira Norte"));
        card(host, "Fronteira Norte");
    }

    @Test public void favouritesToggleByLongPressAndFilter() throws Exception {
        host = home();
        tap(host, "Ao Vivo");
        // A long press toggles the favourite; host.notes() returns the toasts shown.
        card(host, "SporTV HD").performLongClick();
        host.settle();
        assertEquals(Collections.singletonList("toast: Adicionado aos favoritos"), host.notes());
        tap(host, "★ Favoritos");
        assertTrue(texts(host).contains("1 canal"));
        card(host, "SporTV HD").performLongClick();
        host.settle();
        assertEquals(Collections.singletonList("toast: Removido dos favoritos"), host.notes());
        // After removal the favourites filter shows no channel and the saved set is left empty.
        assertTrue(texts(host).contains("0 canais • tente outra busca ou categoria"));
        assertTrue(Profiles.preferences(RuntimeEnvironment.getApplication()).getStringSet("favorites", null).isEmpty());
    }

    @Test public void discoveryTrendingShelfOpensASearch() throws Exception {
        host = home();
        // The parent of the attribution text is the shelf, so the title is looked up inside the
        // shelf rather than anywhere on screen.
        View shelf = (View) see(host, "Fonte: TMDB • não endossado ou certificado pelo TMDB").getParent();
        assertTrue(texts(host).contains("Lâminas do Amanhecer"));
        // performClick skips tap's unlock, so the licence is accepted here by hand.
        accept();
        find(shelf, "Lâminas do Amanhecer").performClick();
        List<String> texts = texts(host);
        // The click opens a search for the title, shown in brackets, with one match.
        assertTrue(texts.toString(), texts.contains("[Lâminas do Amanhecer]") && texts.contains("1 resultado"));
        card(host, "Lâminas do Amanhecer");
    }

    @Test public void kidsProfileHomeAndFilteredCatalog() throws Exception {
        host = login();
        tap(host, "Adicionar");
        host.type("Nome do perfil=Pequenos");
        tap(host, "Perfil Kids • conteúdo infantil");
        // A Kids profile needs a PIN; 1234 is then asked for again when entering it.
        host.type("PIN de 4 a 8 números (obrigatório para Kids)=1234");
        tap(host, "Salvar");
        tap(host, "Pequenos");
        host.type("PIN de Pequenos=1234");
        tap(host, "Entrar");
        see(host, "Canais infantis");
        see(host, "Filmes infantis");
        see(host, "Séries infantis");
        see(host, "Catálogo infantil pronto");
        tap(host, "Filmes");
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains("2 resultados"));
        assertTrue(texts.containsAll(Arrays.asList("Filmes | Infantil", "A Turma do Pomar", "Aventura no Fundo do Mar")));
        // Adult and non-children groups do not show in the kids catalog.
        assertFalse(texts.contains("Adultos XXX") || texts.contains("Filmes | Ação"));
    }

    // Rules the catalog screens rest on.

    static CatalogStore imported(String m3u) throws Exception {
        String source = "http://127.0.0.1/regras.m3u";
        // Each call imports into the same files/catalog directory, under one fixed source address.
        CatalogStore store = new CatalogStore(new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalog"));
        // The M3U text is parsed entry by entry and handed to the store as it is read.
        store.importCatalog(source, consumer -> PlaylistParser.parseEach(new StringReader(m3u), source, consumer));
        return store;
    }

    static void add(StringBuilder m3u, String group, String name, String path) {
        m3u.append("#EXTINF:-1 group-title=\"").append(group).append("\",").append(name).append("\nhttp://127.0.0.1/").append(path).append('\n');
    }

    @Test public void pagesClampPastTheEndAndRefuseNegativeOffsets() throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        // Zero-padded names sort in numeric order, from Canal 000 to Canal 399.
        for (int i = 0; i < 400; i++) add(m3u, "Canais", String.format("Canal %03d", i), "live/u/p/" + i + ".ts");
        for (int i = 0; i < 250; i++) add(m3u, "Filmes | Animes", String.format("Anime %03d", i), "movie/u/p/" + (1000 + i) + ".mp4");
        CatalogStore store = imported(m3u.toString());
        // A null favourites set means no filter; offset 200 starts the second page, whose first
        // entry is Canal 200, so a page holds 200 entries.
        CatalogStore.Page second = store.channelPage("", null, null, 200);
        assertEquals(400, second.total);
        assertEquals(200, second.offset);
        assertEquals("Canal 200", second.entries.get(0).name);
        // Exactly two full pages: an offset past the end gives the last full page, not an empty one.
        CatalogStore.Page past = store.channelPage("", null, null, 400);
        assertEquals(200, past.offset);
        assertEquals(200, past.entries.size());
        // The same clamp on a typed filter and on the anime view.
        assertEquals(200, store.page("canal", null, null, 1000, 3).offset);
        // 250 anime titles at offset 600 are pulled back to 200, which leaves 50 entries.
        CatalogStore.Page anime = store.collectionPage("anime", "", null, null, 600, 0);
        assertEquals(250, anime.total);
        assertEquals(50, anime.entries.size());
        try {
            // A negative offset is refused outright instead of being clamped.
            store.channelPage("", null, null, -1);
            throw new AssertionError("negative offset accepted");
        } catch (IllegalArgumentException expected) {}
    }

    @Test public void kidsCatalogKeepsOnlyChildSafeEntries() throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        add(m3u, "Filmes | Infantil", "Peppa Pig O Filme", "movie/u/p/1.mp4");
        add(m3u, "Filmes | Infantil", "Desenho XXX", "movie/u/p/2.mp4");
        add(m3u, "Adultos XXX", "Noite Proibida", "movie/u/p/3.mp4");
        add(m3u, "Filmes | Ação", "Resgate na Montanha", "movie/u/p/4.mp4");
        add(m3u, "Séries | Kids", "Patrulha do Quintal S01E01", "series/u/p/5.mp4");
        add(m3u, "Séries | Kids", "Patrulha do Quintal S01E02", "series/u/p/6.mp4");
        CatalogStore store = imported(m3u.toString());
        List<String> names = new ArrayList<>();
        for (PlaylistParser.Entry entry : store.kidsPage(null, "", null, null, 0, 0).entries) names.add(entry.name);
        // Deny wins over allow, adult and non-children groups stay out, episodes make one series.
        assertEquals(Arrays.asList("Peppa Pig O Filme", "Patrulha do Quintal S01E01"), names);
        // The typed filter finds only the collapsed series.
        assertEquals(1, store.kidsPage(null, "patrulha", null, null, 0, 2).total);
    }

    @Test public void favouritePagesCollapseSeriesAndKeepTheirKind() throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        add(m3u, "Séries | Drama", "Fronteira Norte S01E01", "series/u/p/1.mp4");
        add(m3u, "Séries | Drama", "Fronteira Norte S01E02", "series/u/p/2.mp4");
        add(m3u, "Filmes | Ação", "Resgate na Montanha", "movie/u/p/3.mp4");
        add(m3u, "Esportes", "ESPN HD", "live/u/p/4.ts");
        CatalogStore store = imported(m3u.toString());
        Set<String> favourites = new HashSet<>();
        for (String path : new String[] {"series/u/p/1.mp4", "series/u/p/2.mp4", "movie/u/p/3.mp4", "live/u/p/4.ts"})
            favourites.add("http://127.0.0.1/" + path);
        // Four favourite URLs give 3 results, since the two episodes count as one series.
        assertEquals(3, store.page("", null, favourites, 0, 0).total);
        // The last argument narrows the favourites to a single one of the three kinds.
        assertEquals(1, store.page("", null, favourites, 0, 2).total);
        // Only ESPN HD is both a channel and a favourite.
        assertEquals(1, store.channelPage("", null, favourites, 0).total);
        assertEquals(1, store.page("resgate", null, favourites, 0, 0).total);
        // An empty set filters out everything, unlike null, which applies no filter.
        assertEquals(0, store.page("", null, Collections.emptySet(), 0, 0).total);
    }
}
