/*
 * Once the local MediaPlayer has prepared the video, marks it stopped and ready, copies its
 * duration into the end-time label and the seek bar's maximum, hides the cover art, starts the
 * progress timer and subscribes to timed-text subtitles.
 */
package app.player;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

import app.media.MediaUtils;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final LocalPlayerActivity activity;

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("LocalPlayerActivity", "onPrepared is reached");
        activity.playerState = LocalPlayerActivity.PLAYER_STATE_STOPPED_AND_READY;
        Log.d("LocalPlayerActivity", "getDuration 3");
        // MediaPlayer reports duration in milliseconds, so the seek bar's range and progress are
        // in milliseconds too; a 90-second video sets the maximum to 90000.
        activity.duration = mp.getDuration();
        activity.endTimeText.setText(MediaUtils.formatElapsed(activity.duration));
        activity.seekBar.setMax(activity.duration);
        activity.coverArt.setVisibility(View.INVISIBLE);
        activity.startProgressTimer();
        mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, final TimedText text) {
                // A null TimedText returns without touching the overlay, so the previous subtitle
                // stays shown.
                if (text == null) {
                    return;
                }
                final String subtitle = text.getText();
                final Handler handler = activity.mainHandler;
                if (handler != null) {
                    // The overlay is set through mainHandler rather than here; with no handler or
                    // no overlay the subtitle is dropped, and a null string clears the overlay.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final TextView view = activity.subtitleOverlay;
                            if (view != null) {
                                view.setText(subtitle == null ? "" : subtitle);
                            }
                        }
                    });
                }
            }
        });
    }

    public PreparedListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
