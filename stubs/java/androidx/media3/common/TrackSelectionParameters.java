// Stand-in for the androidx.media3 library: the rules a player picks its tracks by.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Overrides are kept by track type, so a new override replaces the one of its type. */
public final class TrackSelectionParameters {
    /**
     * This stub keys overrides by track type. The library keys them by TrackGroup, and there
     * setOverrideForType and clearOverridesOfType each remove every override whose group has that
     * type.
     */
    public final Map<Integer, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;
    public final boolean forceLowestBitrate;
    public final int maxVideoWidth;
    public final int maxVideoHeight;
    public final int maxVideoBitrate;

    private TrackSelectionParameters(Builder builder) {
        overrides = Collections.unmodifiableMap(new HashMap<>(builder.overrides));
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        forceLowestBitrate = builder.forceLowestBitrate;
        maxVideoWidth = builder.maxVideoWidth;
        maxVideoHeight = builder.maxVideoHeight;
        maxVideoBitrate = builder.maxVideoBitrate;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private boolean forceLowestBitrate;
        private int maxVideoWidth = Integer.MAX_VALUE;
        private int maxVideoHeight = Integer.MAX_VALUE;
        private int maxVideoBitrate = Integer.MAX_VALUE;

        public Builder() {}

        private Builder(TrackSelectionParameters parameters) {
            overrides.putAll(parameters.overrides);
            disabledTrackTypes.addAll(parameters.disabledTrackTypes);
            forceLowestBitrate = parameters.forceLowestBitrate;
            maxVideoWidth = parameters.maxVideoWidth;
            maxVideoHeight = parameters.maxVideoHeight;
            maxVideoBitrate = parameters.maxVideoBitrate;
        }

        public Builder clearOverridesOfType(int trackType) { overrides.remove(trackType); return this; }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup.type, override);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder setForceLowestBitrate(boolean value) { forceLowestBitrate = value; return this; }

        public Builder setMaxVideoSize(int width, int height) {
            maxVideoWidth = width;
            maxVideoHeight = height;
            return this;
        }

        public Builder setMaxVideoBitrate(int value) { maxVideoBitrate = value; return this; }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
