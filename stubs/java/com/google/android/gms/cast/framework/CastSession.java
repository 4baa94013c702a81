// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A connection to one receiver; its media client is there only while connected. */
public class CastSession {
    final String device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    boolean connected;

    CastSession(String device) {
        this.device = device;
    }

    public boolean isConnected() {
        return connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? client : null;
    }
}
