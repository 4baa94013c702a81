/*
 * Drives the app under Robolectric to check three things: creating and entering profiles, screens
 * surviving activity recreation, and the chain of back-key steps. Each test builds its own host
 * through the shared login or home helpers, moves between screens by tapping labelled items, and
 * then checks visible text. It also checks profile JSON read back through Profiles.list and the
 * active_profile preference. The host field is shared between a test and the @After method, which
 * closes it.
 */
package com.evsanix.app;

import static com.evsanix.app.SettingsTest.back;
import static com.evsanix.app.SettingsTest.go;
import static com.evsanix.app.SettingsTest.home;
import static com.evsanix.app.SettingsTest.login;
import static com.evsanix.app.SettingsTest.prefs;
import static com.evsanix.app.SettingsTest.provider;
import static com.evsanix.app.SettingsTest.see;
import static com.evsanix.app.SettingsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/** Profiles, navigation state across recreation, and the back chain (jobs 36, 40, 41). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class ProfileNavigationTest {
    /**
     * Set by each test and closed after it; stays null if a test fails before creating one, which
     * close checks for.
     */
    private Host host;

    /**
     * Runs after every test, pass or fail, so an opened host is released even when an assertion
     * stops the test early.
     */
    @After public void close() { if (host != null) host.close(); }

    /**
     * Finds a stored profile by display name by scanning the JSON array that Profiles.list reads
     * from the shared preferences. It returns the first match, or null when no profile has that
     * name.
     */
    private static JSONObject profile(String name) {
        JSONArray all = Profiles.list(prefs());
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("name").equals(name)) return all.optJSONObject(i);
        return null;
    }

    /**
     * Encodes a blank 64 by 48 RGB image as PNG bytes in memory, giving a small valid picture for
     * both the phone upload and the device-file pick.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    @Test public void profileCreatedWithPhonePhotoAndEntered() throws Exception {
        host = login("EVSANIX");
        go(host, "Adicionar");
        shows(host, "Criar seu perfil");
        host.type("Nome do perfil=Ana");
        go(host, "Escolher avatar");
        go(host, "Avatar 3");
        go(host, "Enviar foto pelo celular");
        // Searches all visible texts joined by newlines; group 1 holds only the digits after the
        // label, and they become the code query parameter of the upload.
        Matcher pairing = Pattern.compile("Código: (\\d+)").matcher(String.join("\n", see(host)));
        assertTrue(pairing.find());
        // The phone sends its picture to the pairing code.
        try (Response sent = new OkHttpClient().newCall(new Request.Builder()
                .url("https://photos.example/api/profile-photo?code=" + pairing.group(1))
                .post(RequestBody.create(png(), MediaType.parse("image/png"))).build()).execute()) {
            // The upload must be accepted before the photo is checked, since the saved profile
            // later has to hold a photo file.
            assertEquals(200, sent.code());
        }
        go(host, "Conferir foto");
        go(host, "Salvar");
        shows(host, "Quem está assistindo?", "Ana");
        JSONObject ana = profile("Ana");
        // Avatar labels count from one while the stored index counts from zero, so picking Avatar
        // 3 saves avatar 2.
        assertEquals(2, ana.optInt("avatar"));
        // The photo field holds a file name resolved against the app's files directory, and that
        // file must exist once the profile is saved.
        assertTrue(new File(host.activity().getFilesDir(), ana.optString("photo")).isFile());
        go(host, "Ana");
        assertTrue(host.activity() instanceof MainActivity);
        // Entering a profile stores its id under active_profile; the empty default would only come
        // back if nothing was stored, failing the match.
        assertEquals(ana.optString("id"), prefs().getString("active_profile", ""));
        shows(host, "hoje?\nA\n↻");
    }

    @Test public void kidsProfileNeedsPinAndWrongPinDoesNotEnter() throws Exception {
        host = login(provider());
        go(host, "Adicionar");
        host.type("Nome do perfil=Bia");
        go(host, "Perfil Kids");
        go(host, "Salvar");
        // A kids profile without a PIN is not saved.
        shows(host, "Criar seu perfil");
        // A null lookup shows that no profile named Bia reached storage.
        assertNull(profile("Bia"));
        host.type("PIN de 4 a 8 números (obrigatório para Kids)=1234");
        go(host, "Salvar");
        assertTrue(profile("Bia").optBoolean("kids"));
        go(host, "Bia");
        host.type("PIN de Bia=9999");
        // A wrong PIN must keep the unlock screen inside ProfileActivity and leave the active
        // profile id at default.
        go(host, "Entrar");
        shows(host, "Desbloquear perfil");
        assertTrue(host.activity() instanceof ProfileActivity);
        assertEquals("default", Profiles.id(prefs()));
        // Four delete presses clear the four wrong digits typed earlier, so the correct PIN is not
        // appended to them.
        for (int i = 0; i < 4; i++) host.key(KeyEvent.KEYCODE_DEL);
        host.type("1234");
        go(host, "Entrar");
        assertTrue(host.activity() instanceof MainActivity);
        assertEquals(profile("Bia").optString("id"), prefs().getString("active_profile", ""));
        shows(host, "Catálogo infantil pronto");
        // Leaving the kids profile asks for its PIN again.
        go(host, "B");
        shows(host, "Desbloquear perfil");
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void photoFromTheDeviceReplacedByAnAvatar() throws Exception {
        host = login(provider());
        go(host, "Gerenciar perfis");
        go(host, "Principal");
        go(host, "Enviar minha foto");
        // receiveResult delivers a result only for a started intent equal to this one, so it
        // rebuilds the picker intent with the same action, category and type.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // The host notes record that an open-document request was made.
        assertTrue(host.notes().toString().contains("act=android.intent.action.OPEN_DOCUMENT"));
        File picked = new File(host.activity().getCacheDir(), "picked.png");
        // A file over 8 MB is refused.
        try (FileOutputStream out = new FileOutputStream(picked)) { out.write(new byte[8 * 1024 * 1024 + 1]); }
        shadowOf(host.activity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        see(host);
        assertTrue(host.notes().contains("toast: Foto inválida. Escolha uma imagem de até 8 MB."));
        // Overwrites the same file with a valid PNG, so the second pick passes the size check.
        try (FileOutputStream out = new FileOutputStream(picked)) { out.write(png()); }
        go(host, "Enviar minha foto");
        shadowOf(host.activity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        go(host, "Salvar");
        File photo = new File(host.activity().getFilesDir(), profile("Principal").optString("photo"));
        assertTrue(photo.isFile());
        // Choosing an avatar afterwards drops the photo and its file.
        go(host, "Principal");
        go(host, "Escolher avatar");
        go(host, "Avatar 5");
        go(host, "Salvar");
        // Avatar 5 is stored as index 4.
        assertEquals(4, profile("Principal").optInt("avatar"));
        assertFalse(profile("Principal").has("photo"));
        // The earlier photo file must also be deleted from disk, not only unlinked from the
        // profile.
        assertFalse(photo.exists());
    }

    @Test public void screenKeptAcrossRecreation() throws Exception {
        host = home(provider());
        go(host, "Filmes");
        go(host, "Filmes | Animes");
        // Captures the filtered library's full text before details are opened, so it can be
        // compared after the round trip.
        String filtered = String.join("\n", see(host));
        go(host, "Espadas de Outono");
        Activity before = host.activity();
        // recreate destroys the activity and builds a new one, so the details shown next must come
        // from saved state.
        before.recreate();
        shows(host, "Um jovem espadachim protege a sua aldeia.");
        // Proves a new activity instance is showing rather than the old one.
        assertTrue(host.activity() != before);
        // Back from the restored details returns to the same filtered library.
        back(host);
        assertEquals(filtered, String.join("\n", see(host)));
    }

    @Test public void listsKeptAcrossConfigurationChange() throws Exception {
        host = home(provider());
        go(host, "⚙");
        go(host, "Minhas listas");
        // The device turns: Android recreates the activity in the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        Activity before = host.activity();
        before.recreate();
        shows(host, "Minhas listas", "+  Adicionar lista");
        assertTrue(host.activity() != before);
        // Back after the rebuild must still return to the settings screen, so the back history
        // survives the rotation too.
        back(host);
        shows(host, "Ajustes");
    }

    @Test public void backChainEndsInTheExitDialog() throws Exception {
        host = home(provider());
        go(host, "⚙");
        go(host, "Minhas listas");
        back(host);
        shows(host, "Ajustes");
        back(host);
        // Back from the settings screen reaches the home screen, checked by the text 'Boa '.
        shows(host, "Boa ");
        back(host);
        shows(host, "Sair do MisticPlay?");
        // Continuar closes the dialog without leaving the app; the next back must bring the dialog
        // up again.
        go(host, "Continuar");
        back(host);
        Activity main = host.activity();
        go(host, "Sair");
        // Leaving must destroy the main activity and leave no activity in front, so no earlier
        // screen such as the profile picker remains.
        assertTrue(main.isDestroyed());
        assertNull("the profile picker is not left behind", host.activity());
    }

    @Test public void backFromTheLoginReturnsToItsMenuThenToTheLists() throws Exception {
        host = home(provider());
        go(host, "⚙");
        go(host, "Reprodução, histórico");
        go(host, "Alterar conexão");
        go(host, "Entrar com login e senha");
        back(host);
        // The first back leaves the login form for the choice of connection method.
        shows(host, "Como você quer entrar?");
        // The catalog is still loaded, so back returns to the saved lists.
        back(host);
        shows(host, "Minhas listas", "✓  Fonte ativa");
    }
}
