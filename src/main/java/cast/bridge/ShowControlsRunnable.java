package cast.bridge;

import android.view.View;
import android.widget.MediaController;

/**
 * Captures the control and its arguments so they can be shown later from a posted Runnable.
 */
public final class ShowControlsRunnable implements Runnable {
    public final MovieListFragment fragment;
    public final MediaController.MediaPlayerControl control;
    public final String title;
    public final String uri;
    public final Boolean anchorToBottom;

    @Override
    public void run() {
        // The container is made visible before the controls are shown in it.
        fragment.controlsView.setVisibility(View.VISIBLE);
        fragment.mediaControls.bind(control, fragment.controlsView, uri, title, anchorToBottom);
    }

    public ShowControlsRunnable(MovieListFragment fragment, MediaController.MediaPlayerControl control, String uri,
                         String title, Boolean anchorToBottom)
    {
        this.fragment = fragment;
        this.control = control;
        this.uri = uri;
        this.title = title;
        this.anchorToBottom = anchorToBottom;
    }

}
