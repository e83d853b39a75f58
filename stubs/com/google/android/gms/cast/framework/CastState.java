// Stand-in for the Google Cast SDK's CastState (a device SDK no registry serves): the SDK's state values.
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
