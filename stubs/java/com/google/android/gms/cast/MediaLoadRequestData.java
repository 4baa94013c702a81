// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast;

/** A load request: the media, where to start it and whether to play at once. */
public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private long currentTime;
    private Boolean autoplay = Boolean.TRUE;

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    public static class Builder {
        private final MediaLoadRequestData request = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            request.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            request.currentTime = currentTime;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            request.autoplay = autoplay;
            return this;
        }

        public MediaLoadRequestData build() {
            return request;
        }
    }
}
