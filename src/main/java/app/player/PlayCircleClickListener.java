/*
 * Forwards every click on its view to togglePlayback on the LocalPlayerActivity that it holds for
 * its whole lifetime.
 */
package app.player;

import android.view.View;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class PlayCircleClickListener implements View.OnClickListener {
    public final LocalPlayerActivity activity;

    @Override
    public void onClick(View v) {
        activity.togglePlayback();
    }

    public PlayCircleClickListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
