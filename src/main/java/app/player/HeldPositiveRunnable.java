package app.player;

import android.util.Log;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class HeldPositiveRunnable implements Runnable {
    public final LocalPlayerActivity activity;
    public final Runnable callback;

    @Override
    public void run() {
        Log.d("LocalPlayerActivity", "Held positive running");
        // The result flag is set before synchronousRequest, so a SyncTask woken by notifyAll already sees
        // permissionAllowed as true.
        activity.permissionAllowed = true;
        activity.synchronousRequest = true;
        if (callback != null) {
            callback.run();
        }
        activity.synchronousRequest = true;
        // Wakes any SyncTask waiting on permissionLock.
        synchronized (activity.permissionLock) {
            activity.permissionLock.notifyAll();
        }

    }

    public HeldPositiveRunnable(LocalPlayerActivity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
