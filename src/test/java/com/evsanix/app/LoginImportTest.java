/*
 * Drives login and catalog import from start to finish under Robolectric and checks the resulting
 * screen, texts and saved preferences. UI tests launch through Host, accept the licence with
 * StartTest.accept, then fill, paste or restore access details. The service tests build
 * CatalogImportService through the service helper and poll its static state with finished until
 * the worker stops. Host and CatalogImportService.state are shared across a test's steps, and
 * close resets both so that nothing carries over into the next test.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LoginImportTest {
    /**
     * Base address of the provider; tests check saved playlist addresses against this prefix.
     */
    private static final String PROVIDER = "http://127.0.0.1:8080";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the app writes; tests seed it before launch, read results from it, and
     * login clears it between attempts.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
    private Host host;

    @After public void close() {
        if (host != null) host.close();
        // The state is static, so without this a finished state from an earlier test would end the
        // next test's finished loop at once.
        CatalogImportService.state = null;
    }

    /** Starts the app behind the licence and opens the login form. */
    private void form() throws Exception {
        host = Host.launch();
        StartTest.accept();
        host.settle();
        host.tap("Entrar com login e senha");
    }

    private void login(String server, String user, String password) throws Exception {
        // A second call in one test closes the earlier launch first, which lets
        // refusedAccessReturnsToTheFormWithTheReason try three logins in a row.
        if (host != null) {
            host.close();
            prefs.edit().clear().commit(); // else the start retries the address the last try saved
        }
        form();
        host.type("URL ou código de ativação=" + server);
        host.type("Login=" + user);
        host.type("Senha=" + password);
        // Callers follow this either with profiles, when the import should succeed, or with a
        // check for the error text.
        host.tap("Conectar e carregar conteúdos");
    }

    /**
     * Expects the flow to have reached ProfileActivity once the login or the saved-list import has
     * finished.
     */
    private void profiles() throws Exception {
        StartTest.accept();
        host.settle();
        assertTrue(host.activity() instanceof ProfileActivity);
        StartTest.shows(host, "Quem está assistindo?");
    }

    @Test public void xtreamLoginImportsThenPicksProfileAndOpensHome() throws Exception {
        login(PROVIDER, "cliente", "senha123");
        profiles();
        host.tap("Principal");
        StartTest.accept();
        host.settle();
        assertTrue(host.activity() instanceof MainActivity);
        StartTest.shows(host, "Ao Vivo");
        // The saved address is the get.php form built from the typed server and user, so the
        // prefix shows that both were used.
        assertTrue(prefs.getString("playlist_url", "").startsWith(PROVIDER + "/get.php?username=cliente"));
    }

    /** A saved M3U list whose catalog is gone is read again as a playlist at the start. */
    @Test public void savedM3uListIsImportedAsPlaylist() throws Exception {
        StandIns.start();
        // Seeded with a type and address but no catalog_directory, so the start has no catalog and
        // must read the list again.
        String list = PROVIDER + "/get.php?username=cliente&password=senha123&type=m3u_plus&output=ts";
        prefs.edit().putString("playlist_url", list).putString("source_type", "Playlist M3U").commit();
        host = Host.launch();
        profiles();
        assertEquals("Playlist M3U", prefs.getString("source_type", ""));
        // catalog_directory names the directory under the app's files directory that the import
        // wrote to.
        CatalogStore.Overview overview = new CatalogStore(new File(app.getFilesDir(), prefs.getString("catalog_directory", ""))).overview();
        // The same two counts, 7 at index 1 and 16 at index 3, are expected below for this account
        // whether it is read as a playlist or through the API.
        assertEquals(7, overview.counts[1]);
        assertEquals(16, overview.counts[3]);
    }

    @Test public void accessCodeResolvesToProviderWithItsAppConfig() throws Exception {
        // An access code is typed in place of an address; the login resolves it to the provider.
        login("EVSANIX", "cliente", "senha123");
        profiles();
        assertEquals("EVSANIX", prefs.getString("access_code", ""));
        // remote_revision records which panel configuration revision was applied along with the
        // code.
        assertEquals("evsanix-4", prefs.getString("remote_revision", ""));
        // The code's own config (HLS) is in force before the provider's catalog is asked for.
        String address = prefs.getString("playlist_url", "");
        // The address is passed as the message so that a failure shows its actual value.
        assertTrue(address, address.startsWith(PROVIDER + "/get.php?username=cliente") && address.endsWith("output=hls"));
    }

    @Test public void pastedAccessLinkFillsTheForm() throws Exception {
        form();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // This text has a user and password but no portal, so the form rejects it with a message
        // and the next paste is the one that fills the form.
        clipboard.setPrimaryClip(ClipData.newPlainText("acesso", "cliente senha123"));
        host.tap("Colar link de acesso");
        StartTest.shows(host, "Cole um link Xtream com portal, usuário e senha válidos.");
        clipboard.setPrimaryClip(ClipData.newPlainText("acesso", PROVIDER + "/get.php?username=cliente&password=senha123&type=m3u_plus"));
        host.tap("Colar link de acesso");
        List<String> texts = host.texts();
        // host.texts returns each field's text in brackets, so the three values are compared in
        // that form.
        assertTrue(texts.toString(), texts.contains("[" + PROVIDER + "]") && texts.contains("[cliente]") && texts.contains("[senha123]"));
    }

    @Test public void refusedAccessReturnsToTheFormWithTheReason() throws Exception {
        // Three refusals in turn, each on a fresh launch with cleared preferences: a wrong
        // password, the expired account "vencido", and the disabled code "DESLIGADO".
        login(PROVIDER, "cliente", "errada");
        StartTest.shows(host, "Usuário ou senha não autorizado pelo servidor.");
        login(PROVIDER, "vencido", "senha123");
        StartTest.shows(host, "A conta está expirada, suspensa ou desativada no servidor.");
        login("DESLIGADO", "cliente", "senha123");
        StartTest.shows(host, "Código inexistente ou desativado. Confira com seu fornecedor.");
        StartTest.shows(host, "TENTAR NOVAMENTE");
        // A saved list that answers with something other than an M3U playlist.
        host.close();
        // A player_api address is saved as an M3U playlist, so the start reads something that is
        // not M3U and shows the error prefixed with the source type.
        prefs.edit().clear().putString("playlist_url", PROVIDER + "/player_api.php?username=cliente&password=senha123")
                .putString("source_type", "Playlist M3U").commit();
        host = Host.launch();
        StartTest.accept();
        host.settle();
        StartTest.shows(host, "Playlist M3U: O link não retornou uma playlist M3U válida.");
    }

    /**
     * CatalogImportService.start only queues an intent on the shadow application. This helper
     * takes that intent and builds the service through Robolectric with create and startCommand
     * (start id 1), then returns the live instance so tests can read its notification or send it
     * more commands. The output is fixed to "ts" and the three extra fields are left empty.
     */
    private CatalogImportService service(String address, boolean refresh) {
        CatalogImportService.start(app, address, "Xtream", "", "", "", "ts", refresh);
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(CatalogImportService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Polls for up to 30 seconds of wall time. Each round advances the main looper by 100 ms of
     * clock and sleeps 20 ms so the worker thread can progress, and a last idle delivers any
     * updates it posted. If the deadline passes it returns the state while it is still running, so
     * the caller's assertions fail instead of the test hanging. A service must have been started
     * first, because state is read without a null check.
     */
    private static CatalogImportService.State finished() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (CatalogImportService.state.running && System.currentTimeMillis() < end) {
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowMainLooper().idle();
        return CatalogImportService.state;
    }

    @Test public void importServiceRunsInForegroundAndRefreshesBeside() throws Exception {
        StandIns.start();
        String address = ConnectionConfig.xtream(PROVIDER, "cliente", "senha123");
        // The first import, with refresh off, is expected to write the "catalog" directory.
        CatalogImportService running = service(address, false);
        Notification shown = shadowOf(running).getLastForegroundNotification();
        assertEquals("Evsanix • Carregando catálogo", shown.extras.getString(Notification.EXTRA_TITLE));
        CatalogImportService.State done = finished();
        assertNull(done.error);
        assertEquals(16, done.overview.counts[3]);
        assertEquals("catalog", prefs.getString("catalog_directory", ""));
        // The background refresh fills the other directory and switches to it once complete.
        service(address, true);
        assertNull(finished().error);
        assertEquals("catalog-next", prefs.getString("catalog_directory", ""));
        assertEquals(address, prefs.getString("playlist_url", ""));
    }

    /** A server that checks the account in but has no player_api catalog is read as its M3U. */
    @Test public void serverWithoutCatalogApiIsImportedFromItsPlaylist() throws Exception {
        StandIns.start();
        // The account "lista" is the one whose server checks the login but offers no player_api
        // catalog.
        service(ConnectionConfig.xtream(PROVIDER, "lista", "senha123"), false);
        CatalogImportService.State done = finished();
        assertNull(done.error);
        assertEquals(7, done.overview.counts[1]);
        assertEquals(16, done.overview.counts[3]);
    }

    @Test public void importServiceRetriesALostSourceThenGivesUpOrCancels() throws Exception {
        List<String> statuses = new CopyOnWriteArrayList<>();
        // Records every status the service reports; the copy-on-write list lets the test read it
        // while updates are still being added.
        CatalogImportService.Listener listener = state -> statuses.add(state.status);
        CatalogImportService.observe(listener);
        // A source the import cannot reach, so it reports the reconnect status, retries and
        // finally fails.
        String lost = "http://127.0.0.1:9/get.php?username=cliente&password=senha123&type=m3u_plus&output=ts";
        StandIns.start();
        try {
            service(lost, false);
            assertEquals("Não foi possível receber o catálogo. Confira a conexão e tente novamente.", finished().error);
            assertTrue(statuses.toString(), statuses.contains("Conexão interrompida. Reconectando à fonte…"));
            statuses.clear();
            CatalogImportService running = service(lost, false);
            // Waits up to 10 seconds for the first reconnect status, so that the cancel arrives
            // while a retry is pending.
            long end = System.currentTimeMillis() + 10_000;
            while (!statuses.contains("Conexão interrompida. Reconectando à fonte…") && System.currentTimeMillis() < end) {
                shadowMainLooper().idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // Cancel is delivered as another start command on the same instance, with action
            // "cancel" and start id 2.
            running.onStartCommand(new Intent(app, CatalogImportService.class).setAction("cancel"), 0, 2);
            assertEquals("Carregamento cancelado.", finished().error);
            assertTrue(shadowOf(running).isStoppedBySelf());
            // Started again at once, while the cancelled worker still sleeps before its retry.
            CatalogImportService.start(app, ConnectionConfig.xtream(PROVIDER, "cliente", "senha123"), "Xtream", "", "", "", "ts", false);
            // The new start intent goes to the same instance as start id 3. The import is expected
            // to finish with its own catalog even though the cancelled worker has not yet woken.
            running.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            assertEquals(16, finished().overview.counts[3]);
        } finally {
            // Listeners are registered on the service class and would outlive the test, so this
            // always runs.
            CatalogImportService.detach(listener);
        }
    }
}
