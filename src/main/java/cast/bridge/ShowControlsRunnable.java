/*
 * Shows the fragment's media controls for a renderer. When run, it makes controlsView visible and
 * binds the given player control, renderer name, title and seek flag to mediaControls. It touches
 * views, so it has to run on the UI thread, for example through a Handler post.
 */
package cast.bridge;

import android.view.View;
import android.widget.MediaController;

public final class ShowControlsRunnable implements Runnable {
    public final MovieListFragment fragment;
    public final MediaController.MediaPlayerControl control;
    public final String title;
    public final String rendererName;
    public final Boolean canSeek;

    @Override
    public void run() {
        fragment.controlsView.setVisibility(View.VISIBLE);
        fragment.mediaControls.bind(control, fragment.controlsView, rendererName, title, canSeek);
    }

    public ShowControlsRunnable(MovieListFragment fragment, MediaController.MediaPlayerControl control, String rendererName,
                         String title, Boolean canSeek)
    {
        this.fragment = fragment;
        this.control = control;
        this.rendererName = rendererName;
        this.title = title;
        this.canSeek = canSeek;
    }

}
