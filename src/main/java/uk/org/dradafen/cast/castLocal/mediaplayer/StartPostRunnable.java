/*
 * Runs on the main thread once StartRunnable posts it: marks the activity playing in local mode,
 * refreshes the controls, seeks to the given position when above zero and records it as
 * startPosition, then starts the VideoView and schedules the controls to hide.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

/**
 * Starts local playback on the main thread, seeking to the requested position first
 */
public final class StartPostRunnable implements Runnable {
    public final StartRunnable startRunnable;

    public StartPostRunnable(StartRunnable startRunnable) {
        this.startRunnable = startRunnable;
    }

    @Override
    public final void run() {
        // Set before setPlaybackMode so that call sees PLAYING and hides the cover art.
        startRunnable.activity.currentState = LocalPlayerActivity.CURRENT_STATE_PLAYING;
        startRunnable.activity.setPlaybackMode(LocalPlayerActivity.PLAYBACK_MODE_LOCAL);
        startRunnable.activity.updateControlsForState(startRunnable.activity.currentState);
        if (startRunnable.position > 0) {
            startRunnable.activity.videoView.seekTo(startRunnable.position);
            startRunnable.activity.startPosition = startRunnable.position;
        }
        startRunnable.activity.videoView.start();
        startRunnable.activity.playerState = LocalPlayerActivity.PLAYER_STATE_PLAYING;
        startRunnable.activity.scheduleHideControls();
    }
}
