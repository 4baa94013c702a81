package com.evsanix.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps downloaded artwork bytes on disk, one file per URL, named by the URL's SHA-256 hex. Safe
 * for several threads: each write goes to its own staging file and is renamed into place, so a
 * reader sees a whole entry or none.
 */
final class ArtworkCache {
    private final File dir;

    ArtworkCache(File dir) {
        this.dir = dir;
    }

    private File file(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return new File(dir, name.toString());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns null when nothing is stored for the URL, including an entry removed while opening.
     */
    byte[] get(String url) throws IOException {
        try (FileInputStream input = new FileInputStream(file(url))) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) data.write(buffer, 0, read);
            return data.toByteArray();
        } catch (FileNotFoundException absent) {
            return null;
        }
    }

    void put(String url, byte[] data) throws IOException {
        dir.mkdirs();
        File staging = new File(dir, "temp-" + UUID.randomUUID());
        // The finally block removes the staging file on failure and does nothing after the rename.
        try {
            try (FileOutputStream output = new FileOutputStream(staging)) {
                output.write(data);
            }
            if (!staging.renameTo(file(url))) throw new IOException("Could not save artwork");
        } finally {
            staging.delete();
        }
    }

    void remove(String url) {
        file(url).delete();
    }
}
