/*
 * Handles a local VideoView playback error: logs the what and extra codes, shows an error dialog
 * whose message is picked from them, then stops playback and returns the activity to idle.
 */
package app.player;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.util.Log;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

import app.media.CancelClickListener;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final LocalPlayerActivity activity;

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(
                "LocalPlayerActivity",
                "OnErrorListener.onError(): VideoView encountered an error, what: " + what + ", extra: " + extra
        );
        String msg;
        // Timeout is read from extra and server death from what, with timeout checked first; what
        // = MEDIA_ERROR_SERVER_DIED with extra = MEDIA_ERROR_TIMED_OUT shows the timeout message,
        // and any other pair the unknown-error text.
        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = activity.getString(R.string.video_error_media_load_timeout);
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = activity.getString(R.string.video_error_server_unaccessible);
        } else {
            msg = activity.getString(R.string.video_error_unknown_error);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new CancelClickListener())
                .create()
                .show();
        // The progress timer is stopped, playback is stopped and the states reset after the dialog
        // is shown, as CompletionListener does on a normal end (idle).
        activity.cancelProgressTimer();
        activity.videoView.stopPlayback();
        activity.playerState = LocalPlayerActivity.PLAYER_STATE_IDLE;
        activity.currentState = LocalPlayerActivity.CURRENT_STATE_IDLE;
        activity.updateControlsForState(LocalPlayerActivity.CURRENT_STATE_IDLE);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }

    public ErrorListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
