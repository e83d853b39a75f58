// Stand-in for the Google Cast SDK's Session (a device SDK no registry serves): its connection state.
package com.google.android.gms.cast.framework;

public abstract class Session {
    boolean connecting;
    boolean connected;

    Session() {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
