/*
 * Turns the stored player choice into one of four engine ids. For external players it also
 * rewrites stream URLs and builds the view Intent.
 */
package com.evsanix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class PlaybackOptions {
    /**
     * IDS and LABELS are parallel: index i in each names the same engine.
     */
    static final String[] IDS = {"evsanix", "android", "vlc", "external"};
    static final String[] LABELS = {
            "Evsanix (Media3)", "Player nativo do Android", "VLC instalado", "Outro player instalado"
    };

    static String engine(SharedPreferences prefs) {
        // Without a stored engine, the boolean external_player picks "external" or "evsanix".
        return prefs.getString("player_engine",
                prefs.getBoolean("external_player", false) ? "external" : "evsanix");
    }

    static int index(SharedPreferences prefs) {
        String engine = engine(prefs);
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i].equals(engine)) return i;
        // An unknown stored value falls back to index 0, the built-in engine.
        return 0;
    }

    static boolean external(SharedPreferences prefs) {
        String engine = engine(prefs);
        return engine.equals("vlc") || engine.equals("external");
    }

    static String address(String url, boolean external, String stream) {
        if (!external) return url;
        Uri value = Uri.parse(url);
        String path = value.getEncodedPath();
        // Only paths with exactly three segments after /live, ending in .ts or .m3u8, are
        // rewritten; all others pass through unchanged.
        if (path == null || !path.matches("/live/[^/]+/[^/]+/[^/]+\\.(ts|m3u8)"))
            return url;
        // For example, /live/a/b/7.ts with stream "hls" becomes /live/a/b/7.m3u8; any other stream
        // value gives .ts.
        return value.buildUpon()
                .encodedPath(path.replaceFirst("\\.(ts|m3u8)$",
                        stream.equals("hls") ? ".m3u8" : ".ts"))
                .build()
                .toString();
    }

    static Intent externalIntent(String url, String engine) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
        if (engine.equals("vlc")) intent.setPackage("org.videolan.vlc");
        return intent;
    }
}
