package app.media;

import android.view.View;
import android.widget.MediaController;

/**
 * A control strip that drives a player through its views.
 */
public interface StickyController {
    void release();

    void bind(MediaController.MediaPlayerControl player, View view, String name, String label, Boolean canSeek);
}
