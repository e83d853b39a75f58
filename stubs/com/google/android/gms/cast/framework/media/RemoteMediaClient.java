// Stand-in for the Google Cast SDK's RemoteMediaClient (a device SDK no registry serves): the stand-in receiver's position and status.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private long position;

    /** Made by the session when it connects; the receiver then reports its status, as after every request. */
    public RemoteMediaClient() {
        statusChanged();
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void seek(long position) {
        this.position = position;
        statusChanged();
    }

    public long getApproximateStreamPosition() {
        return position;
    }

    /** The media the receiver has loaded: none, as nothing here loads media onto it. */
    public MediaInfo getMediaInfo() {
        return null;
    }

    private void statusChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onStatusUpdated();
                }
            }
        });
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }
}
