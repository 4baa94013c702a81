// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast;

import android.os.Bundle;

/** Typed metadata of a media item. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";

    private final Bundle values = new Bundle();

    /** The stand-in receiver plays every media type alike, so the type is not kept. */
    public MediaMetadata(int mediaType) {}

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
