/*
 * Tests the licence gate and the device sync. LicenseGate.accept stores a server reply, canUse
 * decides from what is stored, and the launched app shows an activation panel whenever the gate is
 * shut. The sync server used here refuses by default, so a plain launch ends at the expired-trial
 * panel. token() picks a device record that instead imports a managed configuration or bans the
 * device. PanelTest.licence opens the gate directly, and SettingsTest.home reaches the home screen
 * with a provider configured.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evsanix.app.PanelTest.assertShown;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Host;

/** Jobs 24 and 25: the licence gate and the device sync, against the refusing sync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenseSyncTest {
    /**
     * One day in milliseconds, used for leases and trial ends.
     */
    private static final long DAY = 86_400_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("evsanix", 0);

    /** Device tokens of stubs/data/standin/sync.tsv. */
    static void token(Context context, char last) {
        // The tokens differ only in their last character, so 'a' and 'b' pick different device
        // records on the sync server.
        context.getSharedPreferences("evsanix_device", 0).edit().putString("token", "0000000000000000000000000000000" + last).commit();
    }

    @Test public void panelRefreshesAndLeadsToPartnerLogin() throws Exception {
        Host host = Host.launch();
        assertShown(host, "Seu teste gratuito acabou.", DeviceIdentity.id(app));
        // serverNow is recorded before the refresh and the test sleeps a few milliseconds, so a
        // fresh reply must carry a strictly larger timestamp.
        long asked = LicenseGate.state(app).getLong("serverNow");
        Thread.sleep(5);
        host.tap("Atualizar ativação");
        assertShown(host, "Consultando sua ativação. Confira também a conexão com a internet.");
        // The sync server answered again, and its refusal keeps the gate shut.
        assertTrue(LicenseGate.state(app).getLong("serverNow") > asked);
        assertFalse(LicenseGate.canUse(app));
        host.tap("Entrar com código parceiro");
        assertShown(host, "Como você quer entrar?");
        host.close();
    }

    @Config(qualifiers = "w400dp-h4000dp") // SettingsTest's screen
    @Test public void partnerLoginWhileInUseEndsBehindThePanel() throws Exception {
        // The licence runs out while the home is on screen, and the user signs in with a code.
        Host host = SettingsTest.home(SettingsTest.provider());
        host.settle();
        host.tap("Entrar com código parceiro");
        host.tap("Entrar com login e senha");
        host.type("URL ou código de ativação=SALA-TV");
        host.type("Login=cliente");
        host.type("Senha=senha123");
        host.tap("Conectar e carregar conteúdos");
        // The code login is saved as access_code even though the gate stays shut, so the app ends
        // on the expired-trial panel rather than the home screen.
        assertEquals("SALA-TV", prefs.getString("access_code", ""));
        assertFalse(LicenseGate.canUse(app));
        assertShown(host, "Seu teste gratuito acabou.");
        host.close();
    }

    @Test public void lastTrialDayBannerOpensTheTrialPanel() throws Exception {
        Host host = Host.launch();
        long now = System.currentTimeMillis();
        // trialEndsAt half a day ahead leaves less than a day, which the banner shows as the last
        // day, while the lease itself still runs a full day.
        LicenseGate.accept(app, new JSONObject().put("state", "trial").put("blocked", false)
                .put("serverNow", now).put("leaseUntil", now + DAY).put("trialEndsAt", now + DAY / 2));
        host.settle();
        host.tap("Resta apenas 1 dia de teste gratuito · Ativar");
        assertShown(host, "Resta apenas 1 dia de teste gratuito.", "Continuar meu teste");
        host.tap("Continuar meu teste");
        // Continuing dismisses the panel, and the open lease still lets the app be used.
        assertFalse(host.texts().contains("Continuar meu teste"));
        assertTrue(LicenseGate.canUse(app));
        host.close();
    }

    @Test public void onlyAnOpenLeaseOnTheTrustedClockPassesTheGate() throws Exception {
        long now = System.currentTimeMillis();
        PanelTest.licence(app);
        assertTrue(LicenseGate.canUse(app));
        // A reply without its lease cannot replace the stored one.
        LicenseGate.accept(app, new JSONObject().put("blocked", true).put("serverNow", now));
        assertTrue(LicenseGate.canUse(app));
        // A lease ending one millisecond before serverNow is already closed, so even an unblocked
        // reply shuts the gate.
        LicenseGate.accept(app, new JSONObject().put("blocked", false).put("serverNow", now).put("leaseUntil", now - 1));
        assertFalse(LicenseGate.canUse(app));
        PanelTest.licence(app);
        // After a reboot the elapsed clock no longer measures from the receipt.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        assertFalse(LicenseGate.canUse(app));
    }

    @Test public void managedDeviceConfigurationIsImported() throws Exception {
        token(app, 'a');
        PanelTest.licence(app);
        Host host = Host.launch();
        assertEquals("TVSALA01", DeviceIdentity.id(app));
        // Token 'a' replaces the device id and fills the access code and user from the managed
        // configuration.
        assertEquals("EVSANIX", prefs.getString("access_code", ""));
        assertEquals("cliente", prefs.getString("access_user", ""));
        // The revision is acknowledged once its import has finished; the profile picker follows.
        assertEquals(3, prefs.getInt("device_revision", 0));
        assertTrue(host.activity() instanceof ProfileActivity);
        assertShown(host, "Sua ativação venceu.", "TVSALA01");
        host.close();
    }

    @Test public void acknowledgedRevisionIsNotHandedAgain() throws Exception {
        token(app, 'a');
        // Storing revision 3 beforehand marks that revision as acknowledged. The device id still
        // changes, but no access code is set and the app stays on MainActivity.
        prefs.edit().putInt("device_revision", 3).commit();
        Host host = Host.launch();
        assertEquals("TVSALA01", DeviceIdentity.id(app));
        assertEquals("", prefs.getString("access_code", ""));
        assertTrue(host.activity() instanceof MainActivity);
        host.close();
    }

    @Test public void bannedDeviceStaysLockedEvenWithAnOpenLease() throws Exception {
        token(app, 'b');
        Host host = Host.launch();
        // Token 'b' marks the device as banned. Accepting an open lease afterwards does not lift
        // the ban, and the disabled-access panel stays on screen.
        assertTrue(prefs.getBoolean("device_banned", false));
        assertShown(host, "Este acesso está desativado.", "BANIDO01");
        PanelTest.licence(app);
        host.settle();
        assertFalse(LicenseGate.canUse(app));
        assertShown(host, "Este acesso está desativado.");
        host.close();
    }
}
