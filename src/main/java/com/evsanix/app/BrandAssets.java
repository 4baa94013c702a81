/*
 * Downloads, caches and loads a brand logo for each code. refresh fetches a small JSON reply for a
 * code, checks that it names the same code, and hands its logo object to fetch. fetch reuses a
 * cached file if it still decodes; otherwise it downloads the image from the server's own scheme
 * and host, checks that it decodes, and moves it into place. Nothing is remembered until apply
 * stores the code and revision, which drawable later reads to find the cached file, falling back
 * to the bundled brand.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class BrandAssets {
    /**
     * Caps both the bytes read from the network and the file size decode accepts: 512 × 1024 =
     * 524288 bytes.
     */
    static final int MAX = 512 * 1024;
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
    }

    /**
     * Hashing "id:revision" gives a 64-character hex name that is safe as a file name whatever the
     * code contains, and a new revision of the same code maps to a new file instead of reusing the
     * old one.
     */
    private static File file(Context context, String id, String revision) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest((id + ":" + revision).getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) {
                name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return new File(new File(context.getFilesDir(), "brand-assets"), name.toString() + ".img");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static void useCode(Context context, String code) {
        prefs(context).edit().putString("brand_code", code).apply();
    }

    static BrandDrawable drawable(Context context) {
        // Without a stored brand code the "access_code" preference is used, then the empty string;
        // an empty code or an empty revision skips the file and uses the bundled resource.
        String code = prefs(context).getString("brand_code", prefs(context).getString("access_code", ""));
        String revision = prefs(context).getString("brand_revision_" + code, "");
        if (!code.isEmpty() && !revision.isEmpty()) {
            Bitmap bitmap = decode(file(context, code, revision));
            if (bitmap != null) return new BrandDrawable(bitmap);
        }
        return new BrandDrawable(context.getResources());
    }

    private static Bitmap decode(File source) {
        // The first pass reads only the dimensions, so an empty image or one wider or taller than
        // 2048 px is rejected before any pixel memory is allocated.
        if (!source.isFile() || source.length() > MAX) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 2048 || bounds.outHeight > 2048) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Integer division picks the sample size: a 1500 px longest side gives 1 (full size),
        // while 2048 gives 2, decoding to 1024 px.
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1024);
        return BitmapFactory.decodeFile(source.getPath(), options);
    }

    static Result fetch(
        Context context,
        String base,
        String rawCode,
        JSONObject logo,
        NetworkClient.RequestControl control
    ) throws IOException {
        String code = CodeResolver.normalize(rawCode);
        // A reply without a logo yields an empty revision, which drawable treats as no custom logo
        // once it is applied.
        if (logo == null) return new Result(code, "");
        String revision = logo.optString("revision");
        // The revision must be 1 to 80 letters, digits, underscores or hyphens, or the whole call
        // fails.
        if (!revision.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException("Logo inválida.");
        File target = file(context, code, revision);
        Bitmap cached = decode(target);
        // The decode only proves the cached file is still usable, so the bitmap is recycled at
        // once and no request is made.
        if (cached != null) { cached.recycle(); return new Result(code, revision); }

        // The logo URL may be relative; after resolving it against the base it must keep the
        // base's scheme and authority, have exactly the image path and carry no user info.
        URI server = URI.create(base);
        URI image = server.resolve(logo.optString("url"));
        if (!server.getScheme().equals(image.getScheme())
            || !server.getAuthority().equals(image.getAuthority())
            || !"/api/branding/image".equals(image.getPath())
            || image.getUserInfo() != null
        ) {
            throw new IOException("Endereço da logo inválido.");
        }
        // The reader counts bytes itself and calls control.check() on each chunk, so the size cap
        // and cancellation hold inside the read loop as well.
        byte[] bytes = NetworkClient.readNative(image.toString(), MAX, control, (input, finalUrl, contentType) -> {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) { control.check();
                if (data.size() + read > MAX) {
                    throw new IOException("Logo muito grande.");
                }
                data.write(buffer, 0, read);
            }
            return data.toByteArray();
        });
        target.getParentFile().mkdirs();
        // The bytes go to a uniquely named file in the target's own directory, so the target only
        // appears after the image has decoded.
        File staging = new File(target.getParentFile(), "temp-" + UUID.randomUUID());
        try {
            try (FileOutputStream output = new FileOutputStream(staging)) {
                output.write(bytes);
            }
            Bitmap decoded = decode(staging);
            if (decoded == null) throw new IOException("Imagem da logo inválida.");
            decoded.recycle(); control.check();
            if (!staging.renameTo(target)) throw new IOException("Não foi possível salvar a logo.");
            return new Result(code, revision);
        } finally {
            // After a successful rename the staging file no longer exists; after any failure this
            // removes the partial file.
            staging.delete();
        }
    }

    static Result refresh(Context context, String rawCode, NetworkClient.RequestControl control)
        throws IOException {
        String code = CodeResolver.normalize(rawCode);
        // The reply is capped at 16 KiB, and a reply that does not parse as JSON becomes the same
        // IOException.
        JSONObject payload = NetworkClient.readNative(
            "https://branding.example/api/branding?code=" + code,
            16 * 1024,
            control,
            (input, finalUrl, contentType) -> {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (data.size() + read > 16 * 1024) {
                        throw new IOException("Resposta inválida.");
                    }
                    data.write(buffer, 0, read);
                }
                try {
                    return new JSONObject(data.toString("UTF-8"));
                } catch (Exception error) {
                    throw new IOException("Resposta inválida.");
                }
            }
        );
        // Compares the normalized code, so the reply must echo exactly what was sent.
        if (!code.equals(payload.optString("code"))) {
            throw new IOException("Código da logo inválido.");
        }
        // fetch normalizes rawCode again and resolves the logo URL against this same server.
        return fetch(context, "https://branding.example",
            rawCode, payload.optJSONObject("logo"), control);
    }

    /**
     * Storing brand_code together with its revision makes the next drawable call load this code's
     * logo.
     */
    static void apply(Context context, Result result) {
        prefs(context).edit().putString("brand_code", result.code)
            .putString("brand_revision_" + result.code, result.revision).apply();
    }

    /**
     * Pairs the normalized code with its logo revision; an empty revision means there is no logo.
     */
    static final class Result {
        final String code;
        final String revision;

        Result(String code, String revision) {
            this.code = code;
            this.revision = revision;
        }
    }
}
