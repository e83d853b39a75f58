package app.media;

import android.view.View;
import android.widget.MediaController;

/**
 * A player that also accepts the controller as listener and attaches views.
 */
public interface StickyControllerHost extends MediaController.MediaPlayerControl
{
     void setListener(StickyController controller);

     void attachView(View view, StickyController controller);

     /** Lets go of the connection to the player; the strip calls it when it is released. */
     void release();
}
