// Stand-in for the Google Cast SDK's MediaTrack (a device SDK no registry serves): only a type, the app sets no tracks.
package com.google.android.gms.cast;

public final class MediaTrack {
    private MediaTrack() {
    }
}
