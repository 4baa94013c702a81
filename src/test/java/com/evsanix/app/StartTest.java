/*
 * Checks what each kind of start shows: the licence panel until a licence is granted, the splash
 * view on top of a freshly built main activity, and a stored access code that imports straight to
 * the profile picker. After that first import, a later launch opens the main screen directly. Each
 * test closes its Host and clears the import service's static state.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartTest {
    private Host host;

    /** The test's own licence, as the sync server would grant it; the app's polls may lock it again. */
    static void accept() throws Exception {
        long now = System.currentTimeMillis();
        // A 24-hour lease from now, by the same clock it reports as the server's.
        LicenseGate.accept(RuntimeEnvironment.getApplication(), new JSONObject().put("blocked", false)
                .put("serverNow", now).put("leaseUntil", now + 86_400_000L));
    }

    static void shows(Host host, String text) {
        assertTrue(text + " not on " + host.texts(), host.texts().contains(text));
    }

    @After public void close() {
        if (host != null) host.close();
        // The static state would otherwise carry into the next test in the same process.
        CatalogImportService.state = null;
    }

    @Test public void plainStartShowsTheLicencePanelAndBehindItTheLogin() throws Exception {
        host = Host.launch();
        // Before any licence the panel is on screen and hides the login.
        shows(host, "Entrar com código parceiro");
        accept();
        host.settle();
        shows(host, "Como você quer entrar?");
        shows(host, "Entrar com login e senha");
    }

    @Test public void freshStartOpensWithTheSplash() throws Exception {
        accept();
        // Built directly, without Host's settling, so the looper has not yet run past the splash.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ViewGroup stage = (ViewGroup) ((ViewGroup) start.get().findViewById(android.R.id.content)).getChildAt(0);
        // The last child is drawn last, so it is the view on top.
        View top = stage.getChildAt(stage.getChildCount() - 1);
        assertTrue(top instanceof StartupSplash);
        assertEquals("Abrindo MisticPlay", top.getContentDescription());
        start.visible(); // the looper runs through the splash's 900 ms
        assertTrue(stage.indexOfChild(top) < 0);
        start.pause().stop().destroy();
    }

    /** A stored code imports without the login; once imported, the next start opens the saved catalog. */
    @Test public void storedCodeThenSavedCatalogSkipTheLogin() throws Exception {
        // The access stored before launch is what lets the app import without showing the login.
        RuntimeEnvironment.getApplication().getSharedPreferences("evsanix", Context.MODE_PRIVATE).edit()
                .putString("access_code", "SALA-TV").putString("access_user", "cliente")
                .putString("access_password", "senha123").commit();
        host = Host.launch();
        accept();
        host.settle();
        assertTrue(host.activity() instanceof ProfileActivity);
        shows(host, "Quem está assistindo?");
        host.close();
        host = Host.launch();
        accept();
        host.settle();
        // The second launch finds the catalog the first one imported and opens the main activity.
        assertTrue(host.activity() instanceof MainActivity);
        shows(host, "Ao Vivo");
    }
}
