/*
 * Shows a profile picker built entirely in code, letting the user enter a profile or, in manage
 * mode, create and edit the profiles kept as a JSON array in the preferences returned by
 * Profiles.raw. render rebuilds the whole view tree from those preferences on every state change,
 * and card taps go through enter or protectEdit, which both wait on Profiles.gate before acting.
 * edit opens a dialog that works on a copy held in draft; chooseAvatar, onActivityResult and
 * checkPhone write into draft, pendingPhoto and preview, and saveDraft writes the copy back to the
 * array. Photos from the device picker or from a phone pairing pass through importPhoto, and
 * pendingPhoto with savedPhoto decide whether that file is deleted when the dialog closes.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    static final int PURPLE = 0xff854cff, ACCENT = 0xffbd8bff;
    // Os índices salvos nos perfis apontam para esta ordem.
    static final int[] AVATAR_RESOURCES = {
            R.drawable.avatar_raposa, R.drawable.avatar_astronauta,
            R.drawable.avatar_gato, R.drawable.avatar_robo,
            R.drawable.avatar_leao, R.drawable.avatar_estrela,
            R.drawable.avatar_panda, R.drawable.avatar_futebol,
            R.drawable.avatar_series_8, R.drawable.avatar_series_9,
            R.drawable.avatar_series_10, R.drawable.avatar_series_11,
            R.drawable.avatar_series_12, R.drawable.avatar_series_13,
            R.drawable.avatar_series_14, R.drawable.avatar_series_15};
    /**
     * Filled lazily by avatarBitmap, with the same indexes as AVATAR_RESOURCES; being static,
     * decoded avatars are reused across instances of this screen.
     */
    static final Bitmap[] AVATAR_CACHE = new Bitmap[AVATAR_RESOURCES.length];
    static final int PHOTO_REQUEST = 701;
    /**
     * Used by pairPhone and checkPhone. The call timeout bounds each whole request at 30 seconds,
     * and its dispatcher is cancelled when the editor closes and in onDestroy.
     */
    final OkHttpClient photoClient = new OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS).build();
    /**
     * When true, card taps edit a profile instead of entering it; onNewIntent resets it to false.
     */
    boolean managing;
    /**
     * State of the open editor dialog: draft is a copy of the profile being edited, and avatar is
     * the chosen index into AVATAR_RESOURCES.
     */
    AlertDialog editor; JSONObject draft; EditText name, pin; CheckBox kids; int avatar; ImageView preview;
    /**
     * pendingPhoto is the relative path of an imported photo not yet written to preferences;
     * savedPhoto becomes true once saveDraft stores it, so discardPending keeps the file.
     */
    String pendingPhoto = ""; boolean savedPhoto;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); ParentalControl.clear();
        getWindow().setStatusBarColor(EvsanixUi.BG);
        getWindow().setNavigationBarColor(EvsanixUi.BG);
        openInitialScreen();
    }

    // Sem playlist configurada, volta para a tela inicial.
    private void openInitialScreen() {
        // Finishing after starting MainActivity keeps the picker from staying under it in the back
        // stack.
        if (Profiles.raw(this).getString("playlist_url", "").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class).putExtra("startup_shown", true));
            finish();
            return;
        }
        render();
    }

    /**
     * When the activity is reused, manage mode is dropped and any open editor is dismissed first;
     * its dismiss listener cancels photo requests and deletes an unsaved photo before the list is
     * rebuilt.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        ParentalControl.clear(); managing = false;
        if (editor != null) editor.dismiss(); render();
    }

    /**
     * Rebuilding is needed because the number of card columns in render depends on the current
     * screen width.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config); render();
    }

    /**
     * Converts dp to pixels with rounding; for example 24 dp at density 2.0 gives 48 px.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String v, int sp, int color) {
        TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color);
        t.setGravity(Gravity.CENTER); return t;
    }
    GradientDrawable card(int fill, int stroke) {
        GradientDrawable r = new GradientDrawable(); r.setColor(fill); r.setCornerRadius(dp(24));
        if (stroke != 0) r.setStroke(dp(2), stroke); return r;
    }
    TextView button(String label, Runnable action) {
        TextView b = text(label, 16, Color.WHITE); b.setPadding(dp(18), dp(14), dp(18), dp(14));
        b.setBackground(card(0xff2a1b46, ACCENT)); b.setFocusable(true);
        // Focused buttons grow by 4% and switch to the purple fill, so the focused item is visible
        // when navigating with a remote or D-pad.
        b.setOnFocusChangeListener((v, has) -> { v.setScaleX(has ? 1.04f : 1f); v.setScaleY(has ? 1.04f : 1f); v.setBackground(card(has ? PURPLE : 0xff2a1b46, ACCENT)); });
        b.setOnClickListener(v -> action.run()); return b;
    }

    void render() {
        getWindow().setStatusBarColor(EvsanixUi.BG);
        getWindow().setNavigationBarColor(EvsanixUi.BG);
        ScrollView background = new ScrollView(this);
        background.setFillViewport(true); background.setBackgroundColor(EvsanixUi.BG);
        LinearLayout content = EvsanixUi.column(this); content.setGravity(Gravity.CENTER);
        content.setPadding(dp(18), dp(24), dp(18), dp(24)); background.addView(content);
        LinearLayout root = EvsanixUi.column(this);
        root.setBackgroundColor(EvsanixUi.BG);
        // Pads the root by the system window insets so content stays clear of the status and
        // navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Zero height with weight 1 lets the scroll view take all the height left inside the
        // padded root.
        root.addView(background, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root); ScreenMotion.enter(root);
        TextView title = text(managing ? "Gerenciar perfis" : "Quem está assistindo?", 20, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        content.addView(title);
        TextView sub = text("Cada perfil tem seus favoritos e seu continuar assistindo.", 10, EvsanixUi.MUTED);
        sub.setPadding(0, dp(8), 0, dp(18)); content.addView(sub);
        JSONArray profiles = Profiles.list(Profiles.raw(this));
        int w = getResources().getConfiguration().screenWidthDp;
        // Wide screens get 4 columns; otherwise one column per 100 dp, clamped to 1..3. For
        // example 360 dp gives 3, 250 dp gives 2 and 80 dp gives 1.
        int cols = w >= 600 ? 4 : Math.max(1, Math.min(3, w / 100));
        LinearLayout row = null;
        // With fewer than 5 profiles the loop runs one extra time, and that index past the end
        // makes optJSONObject return null, which draws the add card. For example 3 profiles give
        // indexes 0..3, with index 3 as the add card; 5 profiles give no add card.
        for (int i = 0; i < profiles.length() + (profiles.length() < 5 ? 1 : 0); i++) {
            // A new row starts every cols cards, and since i starts at 0, row is set before its
            // first use.
            if (i % cols == 0) {
                row = EvsanixUi.row(this); row.setGravity(Gravity.CENTER);
                content.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            JSONObject profile = profiles.optJSONObject(i);
            final boolean active = profile != null && Profiles.id(Profiles.raw(this)).equals(profile.optString("id"));
            LinearLayout card = EvsanixUi.column(this);
            card.setGravity(Gravity.CENTER); card.setPadding(dp(8), dp(9), dp(8), dp(9));
            card.setBackground(EvsanixUi.round(this, 0, 12, false));
            // The active profile's card swaps its plain background for one with an accent ring.
            if (active) { GradientDrawable ring = EvsanixUi.round(this, 0, 12, false); ring.setStroke(dp(2), EvsanixUi.ACCENT); card.setBackground(ring); }
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(dp(88), -2);
            boxParams.setMargins(dp(5), dp(5), dp(5), dp(5)); row.addView(card, boxParams);
            if (profile != null) {
                FrameLayout avatar = new FrameLayout(this); GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{PURPLE, 0xff6038c1});
                gradient.setShape(GradientDrawable.OVAL); avatar.setBackground(gradient); avatar.setClipToOutline(true);
                // A profile with either key shows a bitmap from imageFor, which falls back to the
                // avatar when the photo is missing; otherwise it shows the name's first letter in
                // upper case, or "P" for an empty name.
                if (profile.has("avatar") || profile.has("photo")) {
                    RoundAvatar image = new RoundAvatar(this); image.setImageBitmap(profileImage(profile)); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
                } else { String nickname = profile.optString("name", "P"); TextView initial = text(nickname.isEmpty() ? "P" : nickname.substring(0, 1).toUpperCase(Locale.ROOT), 24, Color.WHITE); initial.setTypeface(null, Typeface.BOLD); avatar.addView(initial, new FrameLayout.LayoutParams(-1, -1)); }
                card.addView(avatar, new LinearLayout.LayoutParams(dp(54), dp(54)));
                TextView nicknameText = text(profile.optString("name"), 11, Color.WHITE);
                nicknameText.setMaxLines(1); nicknameText.setEllipsize(TextUtils.TruncateAt.END); nicknameText.setPadding(0, dp(8), 0, dp(4));
                card.addView(nicknameText, new LinearLayout.LayoutParams(-1, -2));
                if (active) card.addView(text("atual", 9, EvsanixUi.MUTED));
                card.setContentDescription(profile.optString("name") + (active ? ", perfil atual" : ""));
                card.setFocusable(true);
                // Editing in manage mode is routed through protectEdit so the parental checks run
                // first.
                card.setOnClickListener(v -> {
                    if (managing) protectEdit(profile, () -> edit(profile));
                    else enter(profile);
                });
            } else {
                TextView add = text("+", 27, Color.WHITE); GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(EvsanixUi.CARD); circle.setStroke(dp(1), EvsanixUi.BORDER); add.setBackground(circle);
                card.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48))); TextView addText = text("Adicionar", 10, EvsanixUi.MUTED); addText.setPadding(0, dp(10), 0, dp(8)); card.addView(addText); card.setContentDescription("Adicionar perfil");
                // Adding passes a null target, so only the active Kids profile's check applies.
                card.setOnClickListener(v -> protectEdit(null, () -> edit(null)));
            }
        }
        TextView manage = text(managing ? "Concluir" : "✎ Gerenciar perfis", 11, EvsanixUi.MUTED);
        manage.setPadding(dp(14), dp(22), dp(14), dp(12));
        // Toggling re-renders the whole screen so the title, card actions and this label all
        // change together.
        manage.setOnClickListener(v -> { managing = !managing; render(); });
        manage.setContentDescription(managing ? "Concluir" : "Gerenciar perfis");
        content.addView(manage);
    }

    void enter(JSONObject profile) {
        Profiles.gate(this, profile, () -> {
            // The active profile is stored only after the gate passes. CLEAR_TOP reuses an
            // existing MainActivity rather than stacking a new one; the picker closes either way.
            Profiles.raw(this).edit().putString("active_profile", profile.optString("id")).apply();
            startActivity(new Intent(this, MainActivity.class).putExtra("startup_shown", true).putExtra("profile_selected", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            // The custom transition is applied after finish and only when ScreenMotion reports
            // motion enabled.
            if (ScreenMotion.enabled(this)) overridePendingTransition(R.anim.screen_enter, R.anim.screen_hold);
        });
    }

    /**
     * Chains up to two gates: if the active profile is Kids it is checked first, then the target
     * profile is checked when one exists, and only then does action run. For example, an active
     * Kids profile editing an adult profile passes both gates in that order; creating a profile
     * from an adult profile runs action at once.
     */
    void protectEdit(JSONObject target, Runnable action) {
        JSONObject active = Profiles.current(Profiles.raw(this));
        Runnable changeTarget = () -> {
            if (target != null) Profiles.gate(this, target, action); else action.run();
        };
        if (active.optBoolean("kids")) Profiles.gate(this, active, changeTarget);
        else changeTarget.run();
    }

    void edit(JSONObject source) {
        // Creation is refused at 5 profiles; saveDraft checks the limit again at save time.
        if (source == null && Profiles.list(Profiles.raw(this)).length() >= 5) return;
        // The toString round trip makes a separate copy, so edits stay out of the stored list
        // until saving; a new profile gets a random UUID id. If copying fails, no dialog opens.
        try { draft = source == null ? new JSONObject().put("id", UUID.randomUUID().toString()) : new JSONObject(source.toString()); } catch (Exception ignored) { return; }
        // Photo state is reset so nothing from an earlier editing session carries over.
        avatar = draft.optInt("avatar", 0); pendingPhoto = ""; savedPhoto = false;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(8), dp(18), dp(8));
        preview = new RoundAvatar(this); preview.setImageBitmap(profileImage(draft)); preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(preview, new LinearLayout.LayoutParams(dp(90), dp(90)));
        name = new EditText(this); name.setHint("Nome do perfil"); name.setText(draft.optString("name")); name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)}); box.addView(name);
        box.addView(button("Escolher avatar", this::chooseAvatar));
        box.addView(button("Enviar minha foto", () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            try { startActivityForResult(intent, PHOTO_REQUEST); }
            catch (ActivityNotFoundException unused) { Toast.makeText(this, "Este aparelho não possui seletor de fotos", Toast.LENGTH_LONG).show(); }
        }));
        box.addView(button("Enviar foto pelo celular", this::pairPhone));
        kids = new CheckBox(this); kids.setText("Perfil Kids • conteúdo infantil"); kids.setChecked(draft.optBoolean("kids")); box.addView(kids);
        pin = new EditText(this); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The hint reflects whether a PIN is already stored; an empty field keeps the stored one.
        pin.setHint(draft.optString("pin").isEmpty() ? "PIN de 4 a 8 números (obrigatório para Kids)" : "Novo PIN (vazio mantém o atual)");
        box.addView(pin);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        editor = new AlertDialog.Builder(this).setTitle(source == null ? "Criar seu perfil" : "Personalizar perfil")
                .setView(scroll).setPositiveButton("Salvar", null).setNegativeButton("Cancelar", null).create();
        editor.setOnShowListener(d -> editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> saveDraft()));
        // Runs after cancelling and after saving alike; it cancels in-flight photo requests and
        // deletes the pending photo only if saveDraft did not store it.
        editor.setOnDismissListener(d -> {
            photoClient.dispatcher().cancelAll(); discardPending();
        });
        editor.show();
    }

    void saveDraft() {
        String text = name.getText().toString().trim(); String secret = pin.getText().toString();
        if (text.isEmpty()) { name.setError("Informe o nome"); return; }
        // An entered PIN must be 4 to 8 digits; for example "123" and "12a4" are rejected and
        // "1234" is accepted.
        if (!secret.isEmpty() && !secret.matches("[0-9]{4,8}")) { pin.setError("Use um PIN de 4 a 8 números"); return; }
        // A Kids profile needs a PIN, either typed now or already stored in the draft.
        if (kids.isChecked() && secret.isEmpty() && draft.optString("pin").isEmpty()) { pin.setError("Use um PIN de 4 a 8 números"); return; }
        try {
            draft.put("name", text).put("kids", kids.isChecked()).put("avatar", avatar);
            // Each newly typed PIN gets a fresh random salt stored with the hash; the typed digits
            // themselves are not put into the draft.
            if (!secret.isEmpty()) { String salt = UUID.randomUUID().toString(); draft.put("salt", salt).put("pin", Profiles.hash(secret, salt)); }
            // Without a new photo, the draft keeps the photo copied from the source, unless
            // chooseAvatar removed it.
            if (!pendingPhoto.isEmpty()) draft.put("photo", pendingPhoto);
            JSONArray all = Profiles.list(Profiles.raw(this)); boolean replaced = false; String oldPhoto = "";
            // An existing profile is replaced in place by id, and its previous photo path is kept
            // for cleanup below.
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(draft.optString("id"))) { oldPhoto = all.getJSONObject(i).optString("photo"); all.put(i, draft); replaced = true; break; }
            // New profiles are appended only while fewer than 5 exist; otherwise the error is
            // shown and the dialog stays open.
            if (!replaced) { if (all.length() >= 5) { name.setError("Limite de 5 perfis"); return; } all.put(draft); }
            Profiles.raw(this).edit().putString("profiles", all.toString()).apply();
            // Set before dismissing, so the dismiss listener's discardPending keeps the file that
            // was just saved.
            savedPhoto = true;
            // The old photo file is deleted only when the saved path differs; for example, after
            // picking an avatar the draft has no photo, so the old file is removed.
            if (!oldPhoto.isEmpty() && !oldPhoto.equals(draft.optString("photo"))) new File(getFilesDir(), oldPhoto).delete();
            editor.dismiss(); render();
        } catch (Exception error) { name.setError("Não foi possível salvar o perfil"); }
    }

    void discardPending() {
        // Always clears the path, but deletes the file only when it was not saved into a profile.
        if (!pendingPhoto.isEmpty() && !savedPhoto) new File(getFilesDir(), pendingPhoto).delete();
        pendingPhoto = "";
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker, a missing URI, or a result arriving
        // when no editor draft exists.
        if (request != PHOTO_REQUEST || result != RESULT_OK || data == null || data.getData() == null || draft == null) return;
        try {
            // Importing comes before discarding, so a failed import leaves the previous pending
            // photo and preview intact.
            String path = importPhoto(data.getData()); discardPending(); pendingPhoto = path; savedPhoto = false;
            preview.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), path).getPath()));
        } catch (Exception error) { Toast.makeText(this, "Foto inválida. Escolha uma imagem de até 8 MB.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Copies the image to a cache temp file with a size cap, checks its dimensions, decodes it
     * subsampled, applies the EXIF orientation, scales it to at most 512 px and writes a JPEG
     * under the files directory. It returns the relative path that imageFor accepts. The temp file
     * is removed in every case; the target is removed on any failure, which is rethrown as an
     * IOException.
     */
    String importPhoto(Uri uri) throws IOException {
        File directory = new File(getFilesDir(), "profile-photos"); directory.mkdirs();
        File target = new File(directory, UUID.randomUUID() + ".jpg");
        File temp = new File(getCacheDir(), UUID.randomUUID() + ".image");
        try {
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(temp)) {
                if (in == null) throw new IOException();
                byte[] buffer = new byte[8192]; int total = 0, read;
                while ((read = in.read(buffer)) != -1) {
                    // The cap is 8 * 1024 * 1024 = 8,388,608 bytes, checked before each chunk is
                    // written.
                    total += read; if (total > 8 * 1024 * 1024) throw new IOException();
                    out.write(buffer, 0, read);
                }
            }
            // A bounds-only decode reads the dimensions without allocating pixels; data that is
            // not an image leaves them non-positive and is rejected.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temp.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20000 || bounds.outHeight > 20000) throw new IOException();
            // Doubles the sample size until the longer side fits 1024. For example 4000x3000 gives
            // 4000, then 2000, then 1000, so sample 4 decodes about 1000x750.
            int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
            Bitmap source = BitmapFactory.decodeFile(temp.getPath(), options);
            if (source == null) throw new IOException();
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // An unreadable EXIF block leaves the orientation as normal.
            try { orientation = new ExifInterface(temp.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (IOException ignored) {}
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
            if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
            // Transpose is a 90° turn followed by a mirror, and transverse is a 270° turn followed
            // by a mirror. The turn must come first.
            if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { matrix.postRotate(90); matrix.postScale(-1, 1); }
            if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { matrix.postRotate(270); matrix.postScale(-1, 1); }
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // Shrinks only, never enlarges: 1000x750 gives ratio 0.512 and 512x384, while 300x200
            // keeps ratio 1. Math.max keeps very thin images at least 1 px wide or tall.
            float ratio = Math.min(1f, 512f / Math.max(source.getWidth(), source.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * ratio)),
                    Math.max(1, Math.round(source.getHeight() * ratio)), true);
            try (OutputStream out = new FileOutputStream(target)) {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException();
            }
            return "profile-photos/" + target.getName();
        } catch (Exception error) {
            target.delete(); throw new IOException(error);
        } finally { temp.delete(); }
    }

    /**
     * Needs a stored access code; the pairing request runs on a background thread and its answer
     * is shown as a dialog with the pairing code.
     */
    void pairPhone() {
        String access = Profiles.raw(this).getString("access_code", "");
        if (access.isEmpty()) {
            Toast.makeText(this, "Entre no seu acesso primeiro para enviar pelo celular", Toast.LENGTH_LONG).show(); return;
        }
        // Captures the current draft object so results are applied only to the same editing
        // session; opening the editor again creates a new draft.
        JSONObject current = draft; Toast.makeText(this, "Preparando o envio…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                RequestBody body = RequestBody.create(new JSONObject().put("code", access).toString(), MediaType.parse("application/json"));
                JSONObject pairing = photoJson(new Request.Builder().url("https://photos.example/api/profile-photo").post(body).build());
                // This check runs on the UI thread and skips the dialog when the activity is gone
                // or a different or closed editor is showing.
                runOnUiThread(() -> { if (!isDestroyed() && draft == current && editor.isShowing())
                    new AlertDialog.Builder(this).setTitle("Envie sua foto pelo celular")
                            .setMessage("Abra no celular:\nphotos.example/perfil-foto\n\n"
                                    + "Código: " + pairing.optString("code") + "\n\nVálido por 30 minutos. Depois de enviar, confira abaixo.")
                            .setPositiveButton("Conferir foto", (dialog, which) -> checkPhone(pairing, current))
                            .setNegativeButton("Voltar", null).show(); });
            } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) Toast.makeText(this, "Não foi possível preparar o envio", Toast.LENGTH_LONG).show(); }); }
        }, "evsanix-profile-photo").start();
    }

    /**
     * Runs the request synchronously, so it must be called off the main thread. Failed responses
     * or a missing body are rejected, and the body is capped at 4096 bytes, checked before each
     * chunk is written.
     */
    JSONObject photoJson(Request request) throws Exception {
        try (Response response = photoClient.newCall(request).execute()) {
            if (response.body() == null || !response.isSuccessful()) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream(); InputStream input = response.body().byteStream();
            byte[] buffer = new byte[1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 4096) throw new IOException(); output.write(buffer, 0, read);
            }
            String body = output.toString("UTF-8"); if (body.length() > 4096) throw new IOException();
            return new JSONObject(body);
        }
    }

    /**
     * Asks for the pairing status. If not ready, it offers a dialog whose retry calls this method
     * again with the same pairing; if ready, it downloads the image to a cache file, passes it
     * through importPhoto and applies it on the UI thread.
     */
    void checkPhone(JSONObject pairing, JSONObject current) {
        new Thread(() -> {
            File download = null;
            try {
                JSONObject status = photoJson(new Request.Builder().url("https://photos.example/api/profile-photo?code="
                        + pairing.getString("code") + "&secret=" + pairing.getString("secret")).build());
                if (!status.optBoolean("ready")) {
                    runOnUiThread(() -> { if (!isDestroyed() && draft == current && editor.isShowing())
                        new AlertDialog.Builder(this).setTitle("A foto ainda não chegou")
                                .setMessage("Envie pelo celular com o código " + pairing.optString("code") + " e confira novamente.")
                                .setPositiveButton("Conferir novamente", (dialog, which) -> checkPhone(pairing, current))
                                .setNegativeButton("Voltar", null).show(); });
                    return;
                }
                String url = status.getString("url");
                // Only a URL with this exact prefix is downloaded; anything else ends in the
                // failure toast.
                if (!url.startsWith("https://photos.example/api/profile-photo?image=")) throw new IOException();
                download = new File(getCacheDir(), UUID.randomUUID() + ".photo");
                try (Response response = photoClient.newCall(new Request.Builder().url(url).build()).execute();
                     OutputStream output = new FileOutputStream(download)) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    InputStream input = response.body().byteStream(); byte[] buffer = new byte[8192]; int total = 0, read;
                    while ((read = input.read(buffer)) != -1) {
                        // The download cap is 512 * 1024 = 524,288 bytes.
                        total += read; if (total > 512 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                }
                String path = importPhoto(Uri.fromFile(download));
                // The imported photo replaces any pending one only if the same editing session is
                // still open; otherwise its file is deleted so it is not left behind.
                runOnUiThread(() -> { if (!isDestroyed() && draft == current && editor.isShowing()) {
                    discardPending(); pendingPhoto = path; savedPhoto = false;
                    preview.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), path).getPath()));
                } else new File(getFilesDir(), path).delete(); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) Toast.makeText(this, "Falha ao conferir foto. Tente novamente.", Toast.LENGTH_LONG).show(); });
            } finally { if (download != null) download.delete(); }
        }, "evsanix-profile-photo").start();
    }

    /**
     * Dismissing the editor triggers its own cleanup; cancelAll and discardPending run again here
     * for the case where no editor was open.
     */
    @Override protected void onDestroy() {
        if (editor != null) editor.dismiss();
        photoClient.dispatcher().cancelAll(); photoClient.connectionPool().evictAll();
        discardPending(); super.onDestroy();
    }

    Bitmap profileImage(JSONObject profile) { return imageFor(this, profile); }

    /**
     * Only a path of the form importPhoto produces is read, for example
     * "profile-photos/ab-12.jpg"; a path such as "../x.jpg", a missing key or an undecodable file
     * falls back to the avatar index.
     */
    static Bitmap imageFor(Context context, JSONObject profile) {
        String relative = profile.optString("photo");
        if (relative.matches("profile-photos/[a-zA-Z0-9-]+\\.jpg")) {
            Bitmap photo = BitmapFactory.decodeFile(new File(context.getFilesDir(), relative).getPath());
            if (photo != null) return photo;
        }
        return avatarBitmap(context, profile.optInt("avatar", 0));
    }

    /**
     * Out-of-range indexes fall back to the first avatar; for example 16 and -1 both give 0.
     */
    static int avatarIndex(int requested) {
        return requested >= 0 && requested < AVATAR_RESOURCES.length ? requested : 0;
    }

    /**
     * Synchronized because the cache is shared static state, so two callers do not decode the same
     * resource into it at the same time.
     */
    static synchronized Bitmap avatarBitmap(Context context, int requested) {
        int index = avatarIndex(requested);
        if (AVATAR_CACHE[index] == null) {
            AVATAR_CACHE[index] = BitmapFactory.decodeResource(context.getResources(), AVATAR_RESOURCES[index]);
        }
        return AVATAR_CACHE[index];
    }

    // Grade de avatares com navegação por foco entre os itens.
    void chooseAvatar() {
        int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 8 : 4;
        int dialogWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(960));
        int gap = dp(3), padding = dp(8);
        // Tile size is the dialog width minus fixed room, split across columns and clamped to
        // 32..104 dp. For example, at density 2 with a 1000 px dialog and 4 columns: (1000 - 160 -
        // 48) / 4 = 198 px, within 64..208 px.
        int size = Math.max(dp(32), Math.min(dp(104), (dialogWidth - dp(80) - dp(6) * columns) / columns));
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xff07070b);
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(padding, padding, padding, padding); scroll.addView(sheet);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Escolha seu avatar").setView(scroll)
                .setNegativeButton("Voltar", null).create();
        ImageView[] tiles = new ImageView[AVATAR_RESOURCES.length];
        LinearLayout row = null;
        for (int i = 0; i < AVATAR_RESOURCES.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(this); row.setGravity(Gravity.CENTER);
                sheet.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            final int chosen = i; ImageView item = new RoundAvatar(this); tiles[i] = item;
            item.setId(View.generateViewId()); item.setTag(chosen); item.setImageBitmap(avatarBitmap(this, chosen));
            item.setScaleType(ImageView.ScaleType.CENTER_CROP); item.setPadding(dp(4), dp(4), dp(4), dp(4));
            item.setFocusable(true); item.setClickable(true); item.setContentDescription("Avatar " + (i + 1));
            // The selected flag lets the focus listener keep the accent stroke on the current
            // avatar after focus leaves it.
            item.setSelected(i == avatar);
            item.setBackground(card(0xff2a1b46, i == avatar ? ACCENT : 0));
            item.setOnFocusChangeListener((view, focused) -> view.setBackground(card(focused ? PURPLE : 0xff2a1b46,
                    focused || view.isSelected() ? ACCENT : 0)));
            item.setOnClickListener(view -> {
                // Choosing an avatar drops any pending photo and removes the draft's photo, so the
                // saved profile shows the avatar.
                avatar = chosen; discardPending();
                try { draft.put("avatar", chosen).remove("photo"); } catch (JSONException ignored) {}
                preview.setImageBitmap(avatarBitmap(this, chosen)); dialog.dismiss();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(gap, gap, gap, gap); row.addView(item, params);
        }
        // Focus wiring keeps navigation inside the grid: edge tiles point to themselves, the last
        // tile has no right neighbour, and the bottom row sets no down target. With 4 columns and
        // 16 tiles, tile 5 goes left to 4, right to 6, up to 1 and down to 9.
        for (int i = 0; i < tiles.length; i++) {
            int column = i % columns;
            tiles[i].setNextFocusLeftId(tiles[column == 0 ? i : i - 1].getId());
            tiles[i].setNextFocusRightId(tiles[column == columns - 1 || i == tiles.length - 1 ? i : i + 1].getId());
            tiles[i].setNextFocusUpId(tiles[i < columns ? i : i - columns].getId());
            if (i + columns < tiles.length) tiles[i].setNextFocusDownId(tiles[i + columns].getId());
        }
        dialog.setOnShowListener(shown -> {
            int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(960));
            // The width is applied after the dialog is shown, and focus starts on the current
            // avatar; avatarIndex keeps that index in range.
            dialog.getWindow().setLayout(width, -2); tiles[avatarIndex(avatar)].requestFocus();
        });
        dialog.show();
    }

    @Override protected void onResume() {
        // LicenseGate.start here pairs with LicenseGate.stop in onStop.
        super.onResume(); LicenseGate.start(this, () -> {}); DeviceSync.poll(this);
    }

    @Override protected void onStop() { LicenseGate.stop(this); super.onStop(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to LicenseGate first; a key it handles is not dispatched to the views.
        return LicenseGate.handleKey(this, event) || super.dispatchKeyEvent(event);
    }
}
