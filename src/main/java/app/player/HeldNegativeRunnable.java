package app.player;

import android.util.Log;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class HeldNegativeRunnable implements Runnable {
    public final LocalPlayerActivity activity;
    /**
     * Always null, so no callback ever runs here.
     */
    public final Runnable callback = null;

    @Override
    public void run() {
        Log.d("LocalPlayerActivity", "Held negative running");
        // Sets permissionDenied and then synchronousRequest, waking any SyncTask on permissionLock so it
        // can take the negative path.
        activity.permissionDenied = true;
        activity.synchronousRequest = true;
        if (callback != null) {
            callback.run();
        }
        activity.synchronousRequest = true;
        synchronized (activity.permissionLock) {
            activity.permissionLock.notifyAll();
        }

    }

    public HeldNegativeRunnable(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
