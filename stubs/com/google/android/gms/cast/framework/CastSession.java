// Stand-in for the Google Cast SDK's CastSession (a device SDK no registry serves): a session with the stand-in receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private RemoteMediaClient remoteMediaClient;

    CastSession() {
    }

    /** Null until the session has connected (the receiver's media channel is then up). */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    void connect() {
        connecting = false;
        connected = true;
        remoteMediaClient = new RemoteMediaClient();
    }
}
