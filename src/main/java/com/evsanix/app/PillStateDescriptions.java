/*
 * Passes a state description straight through to a PlaybackModePill.
 */
package com.evsanix.app;

public final class PillStateDescriptions {
    public static void setStateDescription(PlaybackModePill pill, CharSequence description) {
        pill.setStateDescription(description);
    }
}
