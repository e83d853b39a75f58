/*
 * Acts as a one-shot bridge from a RemoteMediaClient status update to the ExpandedControlsActivity
 * screen; after firing once it stays detached until it is registered again.
 */
package app.player;

import android.content.Intent;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import uk.org.dradafen.cast.castLocal.expandedcontrols.ExpandedControlsActivity;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class ExpandedControlsOpener extends RemoteMediaClient.Callback {
    public final LocalPlayerActivity activity;
    public final RemoteMediaClient controller;

    /**
     * Starts ExpandedControlsActivity, then unregisters this callback from the controller. The other
     * callbacks are deliberately empty.
     */
    @Override
    public void onStatusUpdated() {
        Intent launchIntent = new Intent(activity, ExpandedControlsActivity.class);
        activity.startActivity(launchIntent);
        // Unregistering right after the launch keeps a later status update from opening a second
        // copy of the screen.
        controller.unregisterCallback(this);
    }

    @Override
    public void onMetadataUpdated() {
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onSendingRemoteMediaRequest() {
    }

    @Override
    public void onAdBreakStatusUpdated() {
    }

    /**
     * controller must be the client this callback is registered on, because onStatusUpdated
     * removes it only from that client.
     */
    public ExpandedControlsOpener(LocalPlayerActivity activity, RemoteMediaClient controller) {
        this.activity = activity;
        this.controller = controller;
    }
}
