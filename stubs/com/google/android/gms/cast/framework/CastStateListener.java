// Stand-in for the Google Cast SDK's CastStateListener (a device SDK no registry serves).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
