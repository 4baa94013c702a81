// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast;

/** What a receiver is asked to play: address, stream type, MIME type and metadata. */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType = STREAM_TYPE_BUFFERED;
    private String contentType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getContentType() {
        return contentType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    /**
     * Builder(String contentId) accepts a null or empty content ID in this stub, while the Cast
     * library's builder throws IllegalArgumentException for one.
     */
    public static class Builder {
        private final MediaInfo media;

        public Builder(String contentId) {
            media = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            media.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            media.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            media.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return media;
        }
    }
}
