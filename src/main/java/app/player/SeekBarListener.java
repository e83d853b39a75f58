/*
 * Drives seeking from the seek bar: starting a drag stops the progress timer, pauses the video and
 * cancels the pending hide of the controls, each progress change updates the elapsed-time label,
 * and releasing the thumb applies the new position.
 */
package app.player;

import android.widget.SeekBar;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

import app.media.MediaUtils;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final LocalPlayerActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, not only user drags, since fromUser is ignored, so
        // programmatic updates also refresh the label.
        activity.startTimeText.setText(MediaUtils.formatElapsed(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.cancelProgressTimer();
        activity.videoView.pause();
        activity.playerState = LocalPlayerActivity.PLAYER_STATE_PAUSED;
        activity.cancelHideControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While playing, local playback seeks the video and resumes it, and remote playback sends
        // the position through castSession. Other states, except idle, only seek without resuming.
        if (activity.currentState == LocalPlayerActivity.CURRENT_STATE_PLAYING) {
            int pos = seekBar.getProgress();
            activity.scheduleHideControls();
            // playbackMode 1 gives index 0, the local branch, and 2 gives index 1, the remote
            // branch; any other value seeks nowhere but still restarts the progress timer.
            int index = activity.playbackMode - 1;
            if (index == 0) {
                activity.videoView.seekTo(pos);
                activity.startPosition = pos;
                activity.videoView.start();
            } else if (index == 1) {
                // In remote mode the state moves to buffering and the controls are updated before
                // the seek request is sent.
                activity.currentState = LocalPlayerActivity.CURRENT_STATE_BUFFERING;
                activity.updateControlsForState(LocalPlayerActivity.CURRENT_STATE_BUFFERING);
                activity.castSession.getRemoteMediaClient().seek(pos);
            }
            activity.startProgressTimer();
        } else if (activity.currentState != LocalPlayerActivity.CURRENT_STATE_IDLE) {
            activity.videoView.seekTo(seekBar.getProgress());
        }
        activity.scheduleHideControls();
    }

    public SeekBarListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
