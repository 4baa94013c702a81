// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Sends media to the stand-in receiver, which keeps the last request it accepted. */
public class RemoteMediaClient {
    /** The outcome of a media command. */
    public interface MediaChannelResult extends Result {}

    private static final int FAILED = 2100;
    private MediaLoadRequestData loaded;

    /** A request without media is refused; any other is accepted and kept. */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        boolean accepted = request.getMediaInfo() != null;
        if (accepted) loaded = request;
        Status status = new Status(accepted ? 0 : FAILED);
        PendingResult<MediaChannelResult> pending = new PendingResult<>();
        pending.setResult(() -> status);
        return pending;
    }

    /** The request the receiver is playing, or null. */
    public MediaLoadRequestData getLoadedRequest() {
        return loaded;
    }
}
