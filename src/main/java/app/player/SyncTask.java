/*
 * Blocks an AsyncTask background thread on the activity's permissionLock until synchronousRequest
 * is set, then, still holding the lock, runs positiveAction when permissionAllowed is true.
 */
package app.player;

import android.os.AsyncTask;
import android.util.Log;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

/**
 * Waits in the background until a held runnable sets synchronousRequest, then acts on the result. This
 * constructor always leaves negativeAction null.
 */
public final class SyncTask extends AsyncTask {
    public final LocalPlayerActivity activity;
    public final Runnable positiveAction;
    public final Runnable negativeAction;

    @Override
    public Object doInBackground(Object[] params) {
        Log.d("LocalPlayerActivity", "doInBackground - waiting for sync");
        synchronized (activity.permissionLock) {
            // Blocks until one of the held runnables has signalled completion
            while (!this.activity.synchronousRequest) {
                try {
                    Log.d("LocalPlayerActivity", "doInBackground - sync loop");
                    this.activity.permissionLock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            Log.d("LocalPlayerActivity", "Result was " + this.activity.permissionAllowed + " and " + this.activity.permissionDenied);
            // permissionAllowed is checked first, so if both flags are true the positive path runs
            // and the negative one is skipped.
            if (this.activity.permissionAllowed) {
                if (this.positiveAction != null) {
                    // The action runs on the background thread while permissionLock is still held.
                    this.positiveAction.run();
                }
            } else if (this.activity.permissionDenied && this.negativeAction != null) {
                this.negativeAction.run();
            }

        }

        return null;
    }

    public SyncTask(LocalPlayerActivity activity, Runnable positiveAction) {
        this.activity = activity;
        this.positiveAction = positiveAction;
        this.negativeAction = null;
    }
}
