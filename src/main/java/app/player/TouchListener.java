/*
 * Each touch flips control visibility: hidden controls are shown and scheduled to hide, visible
 * ones are hidden with any pending hide cancelled. Returning false leaves the touch event
 * unconsumed.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class TouchListener implements View.OnTouchListener {
    public final LocalPlayerActivity activity;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!activity.controlsVisible) {
            activity.setControlsVisible(true);
            activity.scheduleHideControls();
        } else {
            activity.setControlsVisible(false);
            activity.cancelHideControls();
        }
        return false;
    }

    public TouchListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}
