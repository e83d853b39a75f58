/*
 * Handles a choice from the renderer popup that ShowMenuRunnable builds, by finding the MenuEntry
 * whose item matches. For a renderer entry it starts a play-state check on that device through
 * ActionInvoker. The check either calls back at once or shows AlreadyPlayingDialog, and the
 * callback then moves the controller to the new device. For the local entry it pauses the renderer
 * and opens LocalPlayerActivity with the current media, DIDL, resource URI and last known
 * position. It returns false in every case.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;

import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import host.ActivityCastHost;
import castcontrol.ProxyRef;
import castcontrol.ResultCallback;
import app.cast.movie.MovieCastHelper;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        public final UpnpMediaController controller;

        /**
         * ShowMenuRunnable adds every item with the same id, so entries are matched to the clicked
         * item by object identity.
         */
        public final ArrayList<MenuEntry> entries;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            for
            (
                    final MenuEntry entry : entries
            )
            {
                if (entry.menuItem == item) {
                    if (entry.device != null)
                    {
                        // The result is dropped. The call only starts an asynchronous position
                        // request, which refreshes the controller's stored position for later
                        // reads.
                        controller.getCurrentPosition();
                        // These are captured at the click, so the play-state check runs with the
                        // control point, handler, host, udn and metadata current at that moment.
                        final UpnpService.ControlPoint cp = controller.controlPoint;
                        final Handler handler = controller.handler;
                        final ActivityCastHost host = controller.host;
                        final String udn = entry.device.udn;
                        // This is null when the controller holds no metadata. A renderer that is
                        // not playing then passes null through the checker to the callback, which
                        // takes the attach path.
                        final String currentMetadata = controller.currentUriMetaData;
                        // Runs after the play-state check. It points the controller at the chosen
                        // device, pauses the current renderer through the existing holder, then
                        // loads the media on the new device with SetMediaInfoAction, unless the
                        // user chose to attach to what that device already plays (no metadata).
                        final ResultCallback callback = new ResultCallback() {
                            @Override
                            public void playOnRemote(String udn, String name,
                                                 boolean seekability,
                                                 String metaData
                            ) {
                                controller.udn = udn;
                                controller.friendlyName = name;
                                ProxyRef<CpProxyUpnpOrgAVTransport1> ref = null;
                                // Only the existing holder's renderer is paused. With no holder or
                                // no reference, the callback does nothing: it neither attaches nor
                                // loads.
                                ref = controller.proxyHolder.acquire();
                                if (ref != null) {
                                    try {
                                        final CpProxyUpnpOrgAVTransport1 transport = ref.proxy;
                                        transport.syncPause(0);
                                        if (metaData == null) {
                                            // Attach: the new renderer keeps what it plays, and
                                            // the controller follows it through a new holder.
                                            controller.release();
                                            // release stops and drops the old holder before
                                            // onConnected builds one for the udn set above;
                                            // notifyChange then refreshes play state and labels
                                            // from the new renderer.
                                            controller.onConnected(controller.controlPoint);
                                            controller.notifyChange();
                                        } else {
                                            // SetMediaInfoAction runs on the chosen device and
                                            // re-creates the controller's holder itself.
                                            ActionInvoker.runOnDevice
                                                    (
                                                            controller.controlPoint,
                                                            udn,
                                                            controller.new SetMediaInfoAction()
                                                    );
                                        } // else
                                    } finally {
                                        // The reference is released even when pause, attach or the
                                        // action throws.
                                        ref.release();
                                    } // finally
                                } // if
                            } // playOnRemote
                        };
                        // Without a control point, choosing a renderer has no effect.
                        if (cp != null) {
                            ActionInvoker.runOnDevice
                                    (
                                            cp,
                                            udn,
                                            new PlayStateChecker
                                                    (
                                                            host,
                                                            handler,
                                                            callback,
                                                            udn,
                                                            currentMetadata
                                                    )
                                    );
                        } // if
                    } // if
                    else
                    {
                        // This is read before pausing. It returns the last known position, because
                        // the request it starts completes later.
                        final int time = controller.getCurrentPosition();
                        controller.pause();
                        // The host must be an Activity for this cast and for starting the local
                        // player.
                        final Activity activity = (Activity) controller.host;
                        // The stored metadata is parsed again to build the Cast MediaInfo that the
                        // local player receives.
                        final MediaInfo mediaInfo = MovieCastHelper.buildMediaInfo
                                (
                                        UpnpXmlParser.parseDidl(controller.currentUriMetaData),
                                        controller.currentUri
                                );
                        final Intent mediaIntent = new Intent(activity, LocalPlayerActivity.class);
                        mediaIntent.putExtra("media", mediaInfo);
                        mediaIntent.putExtra("shouldStart", true);
                        mediaIntent.putExtra("MediaDIDL", controller.currentUriMetaData);
                        mediaIntent.putExtra("MediaResource", controller.currentUri);
                        mediaIntent.putExtra("startPosition", time);
                        ContextCompat.startActivity(activity, mediaIntent, null);
                    } // else

                } // if
            } // for
            return false;
        } // onMenuItemClick

        public MenuItemClickListener(UpnpMediaController controller, ArrayList<MenuEntry> entries) {
            this.controller = controller;
            this.entries = entries;
        }
    } // MenuItemClickListener
