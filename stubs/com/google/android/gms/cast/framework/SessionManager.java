// Stand-in for the Google Cast SDK's SessionManager (a device SDK no registry serves): one session with one stand-in receiver.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps at most one session, started and ended only by the route button's toggle, and tells each
 * listener whose session class matches.
 */
public class SessionManager {
    private final CastContext castContext;
    private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.put(listener, sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** The route button: connects to the stand-in receiver, or disconnects from it. */
    void toggleSession() {
        CastSession session = currentSession;
        if (session == null) {
            session = new CastSession();
            currentSession = session;
            session.connecting = true;
            for (SessionManagerListener listener : listenersFor(session)) {
                listener.onSessionStarting(session);
            }
            // The connection completes within this one call, so listeners hear starting and
            // started, and cast state listeners hear connecting and connected, before the click
            // returns; the Cast SDK connects asynchronously after the user picks a device.
            castContext.castStateChanged(CastState.CONNECTING);
            session.connect();
            String sessionId = UUID.randomUUID().toString();
            for (SessionManagerListener listener : listenersFor(session)) {
                listener.onSessionStarted(session, sessionId);
            }
            castContext.castStateChanged(CastState.CONNECTED);
        } else {
            for (SessionManagerListener listener : listenersFor(session)) {
                listener.onSessionEnding(session);
            }
            session.connected = false;
            currentSession = null;
            for (SessionManagerListener listener : listenersFor(session)) {
                listener.onSessionEnded(session, 0);
            }
            castContext.castStateChanged(CastState.NOT_CONNECTED);
        }
    }

    /** A copy, so that a listener may remove itself while it is told. */
    private List<SessionManagerListener> listenersFor(Session session) {
        List<SessionManagerListener> matching = new ArrayList<>();
        for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                matching.add(entry.getKey());
            }
        }
        return matching;
    }
}
