// Stand-in for the Google Cast sender library, written for this project.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

import java.util.Collections;
import java.util.List;

/**
 * The app-wide cast state. No cast device can be reached here, so it offers one stand-in
 * receiver, which accepts every session and load.
 */
public class CastContext {
    static final String RECEIVER = "Receptor de teste";
    private static CastContext shared;

    private final Context application;
    private final SessionManager sessions = new SessionManager();
    /** The routes handed to route buttons: the receiver, connected through the session manager. */
    final MediaRouteButton.Routes routes = new MediaRouteButton.Routes() {
        @Override public List<String> names() { return Collections.singletonList(RECEIVER); }
        @Override public String selected() {
            CastSession session = sessions.getCurrentCastSession();
            return session == null ? null : session.device;
        }
        @Override public void select(String name) { sessions.startSession(name); }
        @Override public void unselect() { sessions.endCurrentSession(); }
    };

    private CastContext(Context application) {
        this.application = application;
    }

    /** One instance per application, so a new application starts without a session. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        if (shared == null || shared.application != application) shared = new CastContext(application);
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessions;
    }
}
