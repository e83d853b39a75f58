package app.player;

import android.view.View;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class PlayClickListener implements View.OnClickListener {
    public final LocalPlayerActivity activity;

    @Override
    public void onClick(View v) {
        // Toggles only in local playback mode; otherwise the click is ignored.
        if (activity.playbackMode == LocalPlayerActivity.PLAYBACK_MODE_LOCAL) {
            activity.togglePlayback();
        }
    }

    public PlayClickListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
