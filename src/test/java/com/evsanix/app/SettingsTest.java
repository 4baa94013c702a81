/*
 * Drives the app's screens under Robolectric through Host and checks the settings rows, history
 * clearing, saved lists, advanced settings and sign out, mostly by reading the app's shared
 * preferences and the host's notes after each step. The helpers build on each other: login and
 * home chain go calls, go and back call see first, and see settles the app, grants the licence
 * afresh and runs what that posts. Every input therefore lands on a settled screen with a current
 * licence. Each test keeps its Host in one field so close can end it after the test, even a failed
 * one.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

/** Settings, saved lists, advanced settings and sign out, driven through the screen (jobs 32, 33, 34, 39). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class SettingsTest {
    private Host host;

    /**
     * Null when a test failed before it launched the app; closing ends the activities and services
     * so the next test starts from a fresh launch.
     */
    @After public void close() { if (host != null) host.close(); }

    /** The test's own licence, given again before each step, as the sync stand-in keeps refusing. */
    static void accept() throws Exception {
        // The lease runs 86_400_000 ms, that is 24 hours, past the current time given as the
        // server's clock.
        long now = System.currentTimeMillis();
        LicenseGate.accept(RuntimeEnvironment.getApplication(), new JSONObject().put("blocked", false)
                .put("serverNow", now).put("leaseUntil", now + 86_400_000L));
    }

    /**
     * Lets the app settle, then gives the licence again and runs only what that posts, so no
     * refusal from the sync server can slip in before the next input.
     */
    static List<String> see(Host host) throws Exception {
        host.settle();
        accept();
        // idle runs only tasks already due without moving the virtual clock, so delayed polls stay
        // queued until the next settle.
        shadowMainLooper().idle();
        return host.texts();
    }

    /**
     * The grant in see comes right before the tap, so the tap reaches the screen and not a licence
     * lock.
     */
    static void go(Host host, String text) throws Exception { see(host); host.tap(text); }

    /**
     * Settles first so the back key goes to the screen the last step opened.
     */
    static void back(Host host) throws Exception { see(host); host.back(); }

    static void shows(Host host, String... texts) throws Exception {
        // Joined with newlines, so an expectation such as "Em andamento\n1" matches a label
        // directly followed by the next visible text.
        String screen = String.join("\n", see(host));
        for (String text : texts) assertTrue(text + " not on " + screen, screen.contains(text));
    }

    /** Launches the app and logs in to the provider (an address or an access code): the profile picker. */
    static Host login(String address) throws Exception {
        // Granted before launch so the first screen is the sign-in choice rather than the licence
        // panel.
        accept();
        Host host = Host.launch();
        go(host, "Entrar com login e senha");
        // The text before "=" picks the field by its hint; the rest is typed into it.
        host.type("URL ou código de ativação=" + address);
        host.type("Login=cliente");
        host.type("Senha=senha123");
        go(host, "Conectar e carregar conteúdos");
        return host;
    }

    /** Logs in and enters the main profile: the home screen. */
    static Host home(String address) throws Exception {
        Host host = login(address);
        go(host, "Principal");
        return host;
    }

    static String provider() throws Exception { return standin.StandIns.start(); }

    /**
     * The preferences the assertions read stored choices from, such as app_rating, playlist_url
     * and mobile_sources.
     */
    static SharedPreferences prefs() { return Profiles.raw(RuntimeEnvironment.getApplication()); }

    @Test public void settingsRowsOpenTheirScreens() throws Exception {
        host = home(provider());
        go(host, "⚙");
        // Each pair is a settings row and a text only its screen shows; after back that text must
        // be gone again.
        String[][] rows = {{"Vínculo com o provedor", "Status: Vinculado"},
                {"Modo de transmissão ao vivo", "Estabilidade é o padrão recomendado"},
                {"Avaliar o MisticPlay", "Curtindo o MisticPlay?"},
                {"Controle parental", "Protege categorias adultas/sensíveis com um PIN."},
                {"Limpar histórico", "Limpar histórico?"},
                {"Privacidade", "Política completa"}};
        for (String[] row : rows) {
            go(host, row[0]);
            shows(host, row[1]);
            back(host);
            assertFalse(String.join("\n", see(host)).contains(row[1]));
        }
        // The third of the five stars rates 3.
        go(host, "Avaliar o MisticPlay");
        RatingBar stars = null;
        // The last showing dialog wins; stars stays null and the next line throws if no dialog
        // holds a RatingBar.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) stars = find(dialog.getWindow().getDecorView(), RatingBar.class);
        // A five-star small bar measured with no limits gives the width the stars take,
        // independent of how the dialog laid out this one.
        RatingBar sample = new RatingBar(stars.getContext(), null, android.R.attr.ratingBarStyleSmall);
        sample.setNumStars(5);
        sample.measure(0, 0);
        // Half of the third of five stars: with 80 px of stars and 4 px left padding, x = 4 + 80 ×
        // 2.5 / 5 = 44, the middle of the 32–48 px third star.
        float x = stars.getPaddingLeft() + (sample.getMeasuredWidth() - sample.getPaddingLeft() - sample.getPaddingRight()) * 2.5f / 5;
        // A down then an up 10 ms later at the same point is a tap the bar turns into a rating.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, stars.getHeight() / 2f, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, stars.getHeight() / 2f, 0));
        go(host, "★ Avaliar MisticPlay");
        assertEquals(3f, prefs().getFloat("app_rating", 0), 0f);
        back(host);
        go(host, "Indicar para um amigo");
        // Sharing leaves the app as a chooser intent, which the host records in its notes instead
        // of starting it.
        assertTrue(host.notes().toString().contains("outside the app: Intent { act=android.intent.action.CHOOSER"));
        go(host, "Perfis");
        // The profiles row switches to another activity, not to a screen inside the main one.
        assertTrue(host.activity() instanceof ProfileActivity);
        shows(host, "Quem está assistindo?");
    }

    @Test public void clearHistoryRemovesProgressOfTheProfile() throws Exception {
        host = home(provider());
        // What the player leaves after half a minute of a film.
        WatchHistory.save(Profiles.preferences(host.activity()), new PlaylistParser.Entry("Espadas de Outono", "Filmes | Ação",
                provider() + "/movie/cliente/senha123/201.mp4", ""), 30_000, 600_000, false, false);
        go(host, "⚙");
        go(host, "Reprodução, histórico");
        // The film saved at 30 of 600 seconds counts as one title in progress.
        shows(host, "Em andamento\n1");
        go(host, "Voltar");
        go(host, "Limpar histórico");
        go(host, "Limpar");
        // notes empties the list, so this sees only toasts since the previous notes call.
        assertTrue(host.notes().contains("toast: Histórico limpo"));
        go(host, "Reprodução, histórico");
        shows(host, "Em andamento\n0");
    }

    @Test public void myListsRenameAddActivateRemove() throws Exception {
        host = home(provider());
        go(host, "⚙");
        go(host, "Minhas listas");
        shows(host, "1 listas conectadas", "✓  Fonte ativa");
        go(host, "Gerenciar");
        host.type("Casa ");
        go(host, "Salvar");
        shows(host, "Casa 127.0.0.1");
        go(host, "+  Adicionar lista");
        go(host, "Entrar com login e senha");
        host.type("URL ou código de ativação=EVSANIX");
        host.type("Login=cliente");
        host.type("Senha=senha123");
        go(host, "Conectar e carregar conteúdos");
        // Signing in with a code keeps the code as the current access.
        assertEquals("EVSANIX", prefs().getString("access_code", ""));
        go(host, "⚙");
        go(host, "Minhas listas");
        shows(host, "2 listas conectadas", "Casa 127.0.0.1\nXtream\n◈  Base estável");
        go(host, "✓  Ativar");
        shows(host, "Boa ");
        // Activating the first list, which was added by address, leaves no access code stored.
        assertEquals("", prefs().getString("access_code", ""));
        go(host, "⚙");
        go(host, "Minhas listas");
        shows(host, "Casa 127.0.0.1\nXtream\n✓  Fonte ativa");
        go(host, "↻ Sincronizar");
        assertTrue(host.notes().contains("toast: Atualizando a lista em segundo plano…"));
        go(host, "Gerenciar");
        go(host, "Remover lista salva");
        go(host, "Remover");
        // The active list is gone: its access is forgotten and the login opens.
        shows(host, "Conectar e carregar conteúdos");
        assertEquals("", prefs().getString("playlist_url", ""));
        // Removing the active list still keeps the other saved entry in the JSON array.
        assertEquals(1, new JSONArray(prefs().getString("mobile_sources", "")).length());
    }

    @Test public void advancedSettingsApplyTheirChoices() throws Exception {
        // A code instead of an address, so the access screen reports a code login.
        host = home("EVSANIX");
        go(host, "⚙");
        go(host, "Reprodução, histórico");
        shows(host, "Tipo\nCódigo MisticPlay", "Código\nEVSANIX", "Formato do conteúdo  •  HLS");
        go(host, "Ajuste inteligente de imagem");
        // The row flips the stored choice; it was on, since the default given here would also read
        // true.
        assertFalse(prefs().getBoolean("smart_image", true));
        go(host, "Motor padrão");
        go(host, "VLC instalado");
        assertEquals("vlc", prefs().getString("player_engine", ""));
        go(host, "Formato do conteúdo");
        go(host, "MPEG-TS");
        assertEquals("mpegts", prefs().getString("stream_output", ""));
        shows(host, "Motor padrão  •  VLC instalado", "Formato do conteúdo  •  MPEG-TS");
        go(host, "Mostrar dados do acesso");
        shows(host, "Código usado: EVSANIX", "Usuário: cliente");
        go(host, "Fechar");
        go(host, "Sincronizar configurações do painel");
        assertTrue(host.notes().contains("toast: Configurações sincronizadas."));
        go(host, "Atualizar catálogo");
        assertTrue(host.notes().contains("toast: Atualizando a lista em segundo plano…"));
        go(host, "Suporte Evsanix");
        // Support opens a web address outside the app as a VIEW intent.
        assertTrue(host.notes().toString().contains("act=android.intent.action.VIEW dat=https://app.vendor.example/"));
    }

    /** The first view of that class in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth first and in child order, checking each view before its children; a plain view
        // skips the loop and gives null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void signOutClearsAccessAndCatalog() throws Exception {
        host = home(provider());
        // Another profile of the device has a favourite.
        prefs().edit().putStringSet("profile_7b2c_favorites", Collections.singleton(provider() + "/movie/cliente/senha123/201.mp4")).commit();
        assertTrue(prefs().contains("mobile_sources"));
        go(host, "⚙");
        go(host, "Reprodução, histórico");
        go(host, "Desconectar e apagar dados");
        go(host, "Desconectar");
        shows(host, "Como você quer entrar?");
        assertEquals("", prefs().getString("playlist_url", ""));
        assertFalse(prefs().contains("mobile_sources"));
        assertFalse(prefs().contains("profile_7b2c_favorites"));
        // listFiles gives null when the folder no longer exists, which counts as empty too.
        File[] catalog = new File(host.activity().getFilesDir(), "catalog").listFiles();
        assertTrue(catalog == null || catalog.length == 0);
        // A new start lands on the login, not on a saved catalog.
        host.close();
        // A second launch with nothing stored must not reopen a catalog.
        host = Host.launch();
        shows(host, "Como você quer entrar?");
    }
}
