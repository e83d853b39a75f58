/*
 * Seeks the renderer through the controller's transport. It formats the position as a relative
 * time and sends it with the REL_TIME seek unit. UpnpMediaController.seekTo queues it through
 * runInBackground after storing the target position. A renderer that refuses the seek produces
 * only a log line, and the position the caller stored stays as it was.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.util.Log;

import app.media.MediaUtils;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

public final class SeekAction implements UpnpMediaController.TransportAction {

        public final UpnpMediaController controller;

        public final int seekPosition;

        public SeekAction(UpnpMediaController controller, int seekPosition) {
            this.controller = controller;
            this.seekPosition = seekPosition;
        }

        @Override
        public void perform(CpProxyUpnpOrgAVTransport1 transport) {
            final String timeString = MediaUtils.formatDuration(seekPosition);
            Log.d("UpnpMediaController", "Seeking to " + String.valueOf(seekPosition) + " " +
                timeString);
            try {
                transport.syncSeek
                (
                    0,
                    "REL_TIME",
                    timeString
                );
            } // try
            catch (final ProxyError e) {
                Log.d("UpnpMediaController", "Proxy Error");
            } // catch
        } // perform
    }  // SeekAction
