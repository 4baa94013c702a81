// Stand-in for the androidx.media3 library: the address to play and its live settings.
package androidx.media3.common;

public final class MediaItem {
    public final String uri;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(String uri, LiveConfiguration liveConfiguration) {
        this.uri = uri;
        this.liveConfiguration = liveConfiguration;
    }

    public Builder buildUpon() { return new Builder().setUri(uri).setLiveConfiguration(liveConfiguration); }

    public static final class Builder {
        private String uri;
        private LiveConfiguration liveConfiguration = new LiveConfiguration.Builder().build();

        public Builder setUri(String uri) { this.uri = uri; return this; }
        public Builder setLiveConfiguration(LiveConfiguration value) { liveConfiguration = value; return this; }
        public MediaItem build() { return new MediaItem(uri, liveConfiguration); }
    }

    /**
     * How far behind the live edge a live stream plays. Unset offsets are C.TIME_UNSET; speeds of
     * 1 mean the player never speeds up or slows down to hold the target.
     */
    public static final class LiveConfiguration {
        public final long targetOffsetMs;
        public final long minOffsetMs;
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        private LiveConfiguration(Builder builder) {
            targetOffsetMs = builder.targetOffsetMs;
            minOffsetMs = builder.minOffsetMs;
            minPlaybackSpeed = builder.minPlaybackSpeed;
            maxPlaybackSpeed = builder.maxPlaybackSpeed;
        }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;
            private long minOffsetMs = C.TIME_UNSET;
            /**
             * The speeds default to 1 in this stub, so an unset speed never moves the position. In
             * the library they default to C.RATE_UNSET, which leaves the player's live speed
             * control to pick its own limits.
             */
            private float minPlaybackSpeed = 1f;
            private float maxPlaybackSpeed = 1f;

            public Builder setTargetOffsetMs(long value) { targetOffsetMs = value; return this; }
            public Builder setMinOffsetMs(long value) { minOffsetMs = value; return this; }
            public Builder setMinPlaybackSpeed(float value) { minPlaybackSpeed = value; return this; }
            public Builder setMaxPlaybackSpeed(float value) { maxPlaybackSpeed = value; return this; }
            public LiveConfiguration build() { return new LiveConfiguration(this); }
        }
    }
}
