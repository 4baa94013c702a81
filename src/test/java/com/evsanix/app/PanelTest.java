/*
 * Tests the app's exchanges with the remote panel: device activation, activation tracking, remote
 * configuration, notices, brand logo, telemetry and update offers. Screen tests reach their screen
 * through Host, using home and advanced, and give the licence again before each tap with tap. The
 * other tests call RemoteConfig, NoticeClient, BrandAssets, Telemetry and ActivationTracker
 * directly and check the preferences they write. await and noted poll for, or scan, results
 * produced by background work.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.Panel;
import standin.StandIns;

/** Jobs 26-31 and 35: the app's dealings with the panel and its neighbours. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi") // the start command's phone screen
public class PanelTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the same file the login tests use.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("evsanix", 0);

    /** The test's own licence: the sync stand-in refuses, and its later polls lock the gate again. */
    static void licence(Context context) throws Exception {
        long now = System.currentTimeMillis();
        // serverNow is set to the local clock, so the gate sees no skew and the lease runs one
        // day, 86,400,000 ms, from now.
        LicenseGate.accept(context, new JSONObject().put("blocked", false).put("serverNow", now).put("leaseUntil", now + 86_400_000L));
    }

    /** Taps behind a licence given again first. */
    private void tap(Host host, String text) throws Exception {
        // Accepting again just before settle and tap keeps the gate open for this tap even if a
        // poll has locked it in the meantime.
        licence(app);
        host.settle();
        host.tap(text);
    }

    /** Starts on the stored panel code EVSANIX and its account, picks the profile and reaches home. */
    private Host home() throws Exception {
        // With a code and account already stored, the launch skips the login form and opens on the
        // profile choice.
        prefs.edit().putString("access_code", "EVSANIX").putString("access_user", "cliente").putString("access_password", "senha123").commit();
        licence(app);
        Host host = Host.launch();
        tap(host, "Principal");
        // Given again after the profile tap so that the home screen settles with the gate open.
        licence(app);
        host.settle();
        return host;
    }

    /** Scrolls the screen until the text shows, as the user does, and taps it. */
    private void scrollAndTap(Host host, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // Looks up views by their visible text. The text must already be somewhere in the window,
        // or get(0) below throws.
        host.activity().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Asks the first match to bring its whole bounds on screen, which scrolls any scrolling
        // parent before the tap.
        found.get(0).requestRectangleOnScreen(new Rect(0, 0, found.get(0).getWidth(), found.get(0).getHeight()), true);
        tap(host, text);
    }

    private void advanced(Host host) throws Exception {
        // The gear opens the settings, and the second tap opens the advanced section.
        tap(host, "⚙");
        tap(host, "Reprodução, histórico e atualização");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 checks 100 ms apart, about 20 seconds; the final assertion turns a timeout
        // into a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    private static boolean noted(List<String> notes, String part) {
        // Matches on a substring because a note carries more text around the link it records.
        for (String note : notes) if (note.contains(part)) return true;
        return false;
    }

    static void assertShown(Host host, String... texts) {
        // The full list of texts is the failure message, so a miss shows what was on screen.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(texts)));
    }

    @Test public void activationSheetShowsCopiesAndOpensTheDeviceId() throws Exception {
        LicenseSyncTest.token(app, 'c');
        Host host = Host.launch();
        host.tap("Entrar com código parceiro");
        host.tap("Ver código deste aparelho");
        // QUARTO01 is the device id this test expects everywhere: on the sheet, in the clipboard
        // and from DeviceIdentity.
        assertShown(host, "Vínculo com o provedor", "Status: Aguardando ativação", "QUARTO01");
        // Read once here so that the checks below see only notes from the taps that follow.
        host.notes();
        host.tap("Copiar MAC");
        assertEquals("QUARTO01", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertTrue(host.notes().contains("toast: MAC copiado"));
        host.tap("Ativar pelo site");
        assertTrue(noted(host.notes(), "https://app.vendor.example/"));
        // A different id is written to the device preferences before the refresh. The test still
        // expects DeviceIdentity.id to give QUARTO01, so the stored value does not replace it.
        app.getSharedPreferences("evsanix_device", 0).edit().putString("id", "ANTIGO01").commit();
        host.tap("Atualizar vínculo");
        assertTrue(host.notes().contains("toast: Consultando vínculo do aparelho…"));
        assertEquals("QUARTO01", DeviceIdentity.id(app));
        host.close();
    }

    @Test public void activationRegistersCodeAndCredentials() throws Exception {
        StandIns.start();
        prefs.edit().putString("access_code", "EVSANIX").putString("access_user", "cliente").putString("access_password", "senha123").commit();
        ActivationTracker.schedule(app);
        await(() -> prefs.contains("activation_success"));
        // The proof is expected as 32 lowercase hex digits.
        assertTrue(prefs.getString("activation_proof", "").matches("[0-9a-f]{32}"));
        // The "?" default tells a missing key apart from one written as empty: the key must exist
        // and be empty for a working account.
        assertEquals("", prefs.getString("activation_disabled_account", "?"));
    }

    @Test public void expiredAccountIsRegisteredDisabledAndNotSentAgain() throws Exception {
        StandIns.start();
        prefs.edit().putString("access_code", "EVSANIX").putString("access_user", "vencido").putString("access_password", "senha123").commit();
        ActivationTracker.schedule(app);
        // The expired account is expected to be recorded under activation_disabled_account rather
        // than as a success.
        await(() -> !prefs.getString("activation_disabled_account", "").isEmpty());
        Thread.sleep(300); // the worker lets go of its request
        // Clearing success and attempt would normally let a new attempt be scheduled.
        prefs.edit().remove("activation_success").remove("activation_attempt").commit();
        ActivationTracker.schedule(app);
        // No attempt is recorded, because the account is already noted as disabled.
        assertFalse(prefs.contains("activation_attempt"));
    }

    @Test public void manualSyncAppliesPanelSettingsAndOffersCatalogRefresh() throws Exception {
        Host host = home();
        // Settings of an older panel revision, under an older catalog.
        prefs.edit().putString("remote_revision", "evsanix-3").putString("remote_catalog_revision", "catalogo-6").putString("stream_output", "mpegts").commit();
        advanced(host);
        host.notes();
        scrollAndTap(host, "Sincronizar configurações do painel");
        assertTrue(host.notes().contains("toast: Configurações sincronizadas."));
        assertEquals("hls", prefs.getString("stream_output", ""));
        assertEquals("evsanix-4", prefs.getString("remote_revision", ""));
        assertShown(host, "Atualização do catálogo disponível");
        host.tap("Atualizar agora");
        // The default true means a missing key would also fail, so the flag must be written false.
        assertFalse(prefs.getBoolean("remote_refresh_pending", true));
        assertTrue(host.notes().contains("toast: Atualizando a lista em segundo plano…"));
        host.settle();
        host.close();
    }

    @Test public void remoteConfigRejectsWholeAndKeepsScope() throws Exception {
        // A complete set of valid settings, shared by every apply call below through copies of
        // config.
        JSONObject settings = new JSONObject().put("streamOutput", "hls").put("playerEngine", "vlc").put("supportLabel", "S")
                .put("supportUrl", "https://suporte.example").put("updateNotes", "").put("splashSeconds", 3).put("autoplay", true)
                .put("resume", true).put("showContinueWatching", true).put("showCollections", true).put("checkUpdates", true);
        JSONObject config = new JSONObject().put("revision", "r1").put("catalogRevision", "c1").put("settings", settings);
        // The first configuration seen under a code asks for no refresh.
        assertFalse(RemoteConfig.apply(app, "EVSANIX", config));
        // A newer catalog under the same code asks for a refresh; the same revision changes nothing.
        assertTrue(RemoteConfig.apply(app, "EVSANIX", new JSONObject(config.toString()).put("revision", "r2").put("catalogRevision", "c2")));
        // The revision is still r2, so this config is not applied: no refresh is asked for and the
        // catalog revision stays c2 rather than c3.
        assertFalse(RemoteConfig.apply(app, "EVSANIX", new JSONObject(config.toString()).put("revision", "r2").put("catalogRevision", "c3")));
        assertEquals("c2", prefs.getString("remote_catalog_revision", ""));
        // Another code starts over: no refresh is asked for.
        assertFalse(RemoteConfig.apply(app, "SALA-TV", new JSONObject(config.toString()).put("revision", "r2").put("catalogRevision", "c9")));
        // Switching to SALA-TV starts over: its first config asks for no refresh and clears the
        // pending flag.
        assertFalse(prefs.getBoolean("remote_refresh_pending", true));
        // One field out of range rejects the whole configuration.
        JSONObject bad = new JSONObject(config.toString()).put("revision", "r3");
        // Two settings are set out of range; apply must throw IOException and write none of the
        // configuration.
        bad.getJSONObject("settings").put("streamOutput", "mpegts").put("supportUrl", "http://suporte.example");
        try { RemoteConfig.apply(app, "SALA-TV", bad); fail(); } catch (IOException expected) { }
        // The revision and output from the last accepted config are still in place.
        assertEquals("r2", prefs.getString("remote_revision", ""));
        assertEquals("hls", prefs.getString("stream_output", ""));
    }

    @Test public void noticeBannerOpensAndDismissesTheNotice() throws Exception {
        Host host = Host.launch();
        host.tap("Entrar com código parceiro");
        // The banner's full text, including the bullet and the arrow, is used as the tap target.
        host.tap("● AVISO: Manutenção programada  ›");
        assertShown(host, "Manutenção programada", "O serviço pode oscilar no domingo entre 2h e 4h.");
        host.tap("Li e fechar");
        assertFalse(host.texts().toString().contains("AVISO"));
        // The dismissal is stored under a key that holds the notice id and revision.
        assertTrue(prefs.getBoolean("notice-read::manutencao:2", false));
        host.close();
    }

    @Test public void noticeListsAreTakenWholeAndDismissalsHeldPerCodeAndRevision() throws Exception {
        String notice = "{\"id\":\"a\",\"revision\":\"1\",\"title\":\"T\",\"message\":\"M\"}";
        // Two lists that must each be rejected as a whole: three identical notices, and a valid
        // notice beside one with an empty title.
        for (String bad : new String[] {"[" + notice + "," + notice + "," + notice + "]", "[" + notice + ",{\"id\":\"b\",\"revision\":\"1\",\"title\":\"\",\"message\":\"M\"}]"}) {
            try { NoticeClient.parse("{\"notices\":" + bad + "}"); fail(bad); } catch (IOException expected) { }
        }
        NoticeClient.Notice read = NoticeClient.parse("{\"notices\":[" + notice + "]}").get(0);
        // Dismissed under the empty code; the notice then counts as dismissed only for that code
        // and that revision.
        read.dismiss(prefs, "");
        assertTrue(read.dismissed(prefs, ""));
        assertFalse(read.dismissed(prefs, "EVSANIX"));
        // The same id with revision 2 counts as a new notice and is shown again.
        assertFalse(NoticeClient.parse("{\"notices\":[" + notice.replace("\"1\"", "\"2\"") + "]}").get(0).dismissed(prefs, ""));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    @Test public void codeLogoIsFetchedAndShown() throws Exception {
        Host host = home();
        advanced(host);
        // The logo view is found by its tag rather than by text.
        ImageView logo = host.activity().getWindow().getDecorView().findViewWithTag("brand_logo");
        BrandDrawable shown = (BrandDrawable) logo.getDrawable();
        // The panel's logo for EVSANIX is a 360 x 130 image, unlike the bundled one.
        assertTrue(shown.isCustom());
        assertEquals(360, shown.getIntrinsicWidth());
        assertEquals(130, shown.getIntrinsicHeight());
        host.close();
    }

    @Test public void logoOfAnotherHostOrDisabledCodeIsRefused() throws Exception {
        StandIns.start();
        // One control with an 8-second limit serves all three requests and is closed at the end.
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(8_000L)) {
            // The image URL points to a host other than the branding base, so the fetch fails with
            // this message.
            try { BrandAssets.fetch(app, "https://branding.example", "EVSANIX", new JSONObject().put("revision", "r1").put("url", "https://photos.example/api/branding/image"), control); fail(); }
            catch (IOException expected) { assertEquals("Endereço da logo inválido.", expected.getMessage()); }
            // The disabled code is refused with an IOException.
            try { BrandAssets.refresh(app, "DESLIGADO", control); fail(); } catch (IOException expected) { }
            // A code typed in small letters is asked for, and echoed, in capitals.
            assertEquals("EVSANIX", BrandAssets.refresh(app, " evsanix", control).code);
        }
    }

    @Test public void appOpenIsPosted() throws Exception {
        StandIns.start();
        Panel.TELEMETRY.clear();
        Host host = Host.launch();
        // The recorded events are the failure message; launch is expected to post app_open with
        // value 0.
        assertTrue(Panel.TELEMETRY.toString(), Panel.TELEMETRY.contains("app_open=0"));
        host.close();
    }

    @Test public void telemetryOffSendsNothingAndValuesAreClamped() throws Exception {
        StandIns.start();
        Panel.TELEMETRY.clear();
        prefs.edit().putBoolean("telemetry", false).commit();
        // Sent while telemetry is off, so it must never reach the panel.
        Telemetry.emit(app, "app_open", 0);
        prefs.edit().putBoolean("telemetry", true).commit();
        // A negative value is expected to arrive as 0.
        Telemetry.emit(app, "zap", -5);
        // 90,000,000,000 is expected to be clamped to 86,400,000, as the exact list below shows.
        Telemetry.emit(app, "buffer_ms", 90_000_000_000L);
        // One worker sends in order: the last event arriving means the first was never queued.
        await(() -> Panel.TELEMETRY.size() >= 2);
        // The short wait lets any unexpected extra event arrive before the exact list is compared.
        Thread.sleep(200);
        assertEquals(Arrays.asList("zap=0", "buffer_ms=86400000"), Panel.TELEMETRY);
    }

    @Test public void updateAnnouncedByThePanelIsOfferedOnResume() throws Exception {
        // Panel settings already synced (no code: revision base-1), announcing a newer version.
        prefs.edit().putString("remote_revision", "base-1").putBoolean("remote_check_updates", true)
                .putString("remote_update_notes", "Versão 1.2.0: novo guia de canais.").commit();
        licence(app);
        Host host = Host.launch();
        host.settle(4_000);
        assertShown(host, "Atualização disponível: v1.2.0", "Versão 1.2.0: novo guia de canais.");
        host.notes();
        host.tap("Baixar");
        assertTrue(noted(host.notes(), "https://download.example/"));
        host.close();
    }

    @Test public void manualUpdateCheckAlwaysAnswers() throws Exception {
        Host host = home();
        // The EVSANIX panel settings turn automatic checks off and name no version.
        assertFalse(prefs.getBoolean("remote_check_updates", true));
        advanced(host);
        host.notes();
        scrollAndTap(host, "Verificar atualização");
        assertTrue(host.notes().contains("toast: Você já está usando a versão mais recente (v1.0)."));
        host.close();
    }
}
