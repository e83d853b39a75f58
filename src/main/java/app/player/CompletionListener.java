/*
 * When local playback reaches its end, stops the progress timer, returns both the current and
 * player state to idle, refreshes the controls for idle and shows the controls if they were
 * hidden.
 */
package app.player;

import android.media.MediaPlayer;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final LocalPlayerActivity activity;

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.cancelProgressTimer();
        activity.currentState = LocalPlayerActivity.CURRENT_STATE_IDLE;
        activity.playerState = LocalPlayerActivity.PLAYER_STATE_IDLE;
        activity.updateControlsForState(LocalPlayerActivity.CURRENT_STATE_IDLE);
        if (!activity.controlsVisible) {
            activity.setControlsVisible(true);
        }
    }

    public CompletionListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
