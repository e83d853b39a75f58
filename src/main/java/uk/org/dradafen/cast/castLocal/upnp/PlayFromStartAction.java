package uk.org.dradafen.cast.castLocal.upnp;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import app.media.MediaUtils;

/**
 * Stops the renderer, loads the given media, seeks if a position is given,
 * starts playback and then runs the optional callback.
 */
public final class PlayFromStartAction implements DeviceCallback {
    /**
     * Replaces whatever the renderer plays, then starts the new media. All proxy calls block the
     * calling thread.
     */
    public final UpnpMediaHelper owner;
    public final String uri;
    public final String metadata;

    public PlayFromStartAction(UpnpMediaHelper owner,
                               String uri,
                               String metadata,
                               int seekPosition,
                               Runnable onReady
    ) {
        this.owner = owner;
        this.uri = uri;
        this.metadata = metadata;
        this.seekPosition = seekPosition;
        this.onReady = onReady;
    }

    public final int seekPosition;
    public final Runnable onReady;

    @Override
    public void runWithDevice(final CpDevice device) {
        final CpProxyUpnpOrgAVTransport1 avTransportProxy = new CpProxyUpnpOrgAVTransport1(device);
        try {
            // The renderer is stopped before the new URI is set, so nothing from the previous
            // media keeps playing.
            avTransportProxy.syncStop(0);
            // uri goes in as the media URI and metadata as its metadata.
            avTransportProxy.syncSetAVTransportURI
                    (
                            0,
                            uri,
                            metadata
                    );
            // A position of 0 means start from the beginning, and no seek is sent. A rejected seek
            // is ignored and playback still starts.
            if (seekPosition != 0) {
                final String relTime = MediaUtils.formatDuration(seekPosition);
                try {
                    avTransportProxy.syncSeek
                            (
                                    0,
                                    "REL_TIME",
                                    relTime
                            );
                } // try
                catch (final ProxyError e) {

                } // catch
            } // if
            avTransportProxy.syncPlay(0, "1");
            // After Play, the same position is passed to resync. The temporary proxy is then
            // unsubscribed and disposed so that it leaves nothing behind, also when the renderer
            // refuses an action.
            UpnpMediaHelper.resync(avTransportProxy, seekPosition);
        } // try
        finally {
            avTransportProxy.unsubscribe();
            avTransportProxy.dispose();
        } // finally
        // onReady is optional. It runs on this same thread only after Play has been sent.
        if (onReady != null) {
            onReady.run();
        } // if
    } // runWithDevice
} // PlayFromStartAction
