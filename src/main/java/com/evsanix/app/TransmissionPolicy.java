/*
 * Turns the three transmission mode names into player settings: how close to the live edge to
 * play, which video tracks are allowed, and whether the native engine may be used. Each entry
 * point that takes a mode normalizes it first, so unknown values behave as Estabilidade.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

/** Regras de reprodução, ao vivo e seleção de faixas por modo de transmissão. */
final class TransmissionPolicy {
    static final String STABLE = "Estabilidade";
    static final String FAST = "Antispoiler";
    static final String ECONOMY = "Econômico";

    static String normalize(String value) {
        return STABLE.equals(value) || FAST.equals(value) || ECONOMY.equals(value) ? value : STABLE;
    }

    /** Usa o motor nativo quando escolhido; em canais ao vivo, só no modo Estabilidade. */
    static boolean nativeEngine(SharedPreferences preferences, boolean live) {
        // The mode comes from TransmissionModeSheet.current, so an invalid stored value counts as
        // Estabilidade here too.
        return PlaybackOptions.engine(preferences).equals("android") &&
            (!live || STABLE.equals(TransmissionModeSheet.current(preferences)));
    }

    static MediaItem.LiveConfiguration liveConfiguration(String value) {
        boolean fast = FAST.equals(normalize(value));
        // Antispoiler targets 2 s behind the live edge (0.5 s minimum) and lets speed drift
        // between 0.97 and 1.03 to hold that; other modes target 8 s (2 s minimum) with speed
        // pinned at 1.
        return new MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(fast ? 2_000 : 8_000)
            .setMinOffsetMs(fast ? 500 : 2_000)
            .setMinPlaybackSpeed(fast ? .97f : 1f)
            .setMaxPlaybackSpeed(fast ? 1.03f : 1f)
            .build();
    }

    static MediaItem mediaItem(String url, boolean live, String mode) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        if (live) builder.setLiveConfiguration(liveConfiguration(mode));
        return builder.build();
    }

    static void applyTracks(ExoPlayer player, String value) {
        String mode = normalize(value);
        boolean economy = ECONOMY.equals(mode);
        // Video overrides are cleared first so a manual quality pick doesn't outlive a mode
        // change. Econômico forces the lowest bitrate within 854×480 and 1.5 Mbps; other modes
        // lift the limits with MAX_VALUE.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setForceLowestBitrate(economy)
            .setMaxVideoSize(economy ? 854 : Integer.MAX_VALUE, economy ? 480 : Integer.MAX_VALUE)
            .setMaxVideoBitrate(economy ? 1_500_000 : Integer.MAX_VALUE)
            .build());
    }
}
