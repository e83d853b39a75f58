package uk.org.dradafen.cast.castLocal.mediaplayer;

/**
 * Posts the start of local playback to the main thread
 */
public final class StartRunnable implements Runnable {
    public final LocalPlayerActivity activity;
    public final int position;

    public StartRunnable(LocalPlayerActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    /**
     * May be called from any thread; all view work is posted to the main thread.
     */
    @Override
    public final void run() {
        activity.mainHandler.post(new StartPostRunnable(this));
    }
}
