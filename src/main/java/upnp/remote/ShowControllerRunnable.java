/*
 * When run, makes the controller view visible and binds the controller to the given player
 * control, titles and seek-mode flag.
 */
package upnp.remote;

import android.view.View;
import android.widget.MediaController;

public final class ShowControllerRunnable implements Runnable {

    public final ShowController control;
    public final MediaController.MediaPlayerControl playerControl;
    public final String title;
    public final String subtitle;
    public final Boolean relTimeSupported;

    public ShowControllerRunnable(ShowController control, MediaController.MediaPlayerControl playerControl, String title, String subtitle, Boolean relTimeSupported) {
        this.control = control;
        this.playerControl = playerControl;
        this.title = title;
        this.subtitle = subtitle;
        this.relTimeSupported = relTimeSupported;
    }

    @Override
    public void run() {
        // Visibility is set first; bind then receives that same view together with the playback
        // details.
        control.controllerView.setVisibility(View.VISIBLE);
        control.controller.bind(playerControl, control.controllerView, title, subtitle, relTimeSupported);
    }
}
