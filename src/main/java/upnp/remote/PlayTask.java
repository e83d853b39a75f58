package upnp.remote;

import android.os.AsyncTask;
import android.util.Log;

import org.openhome.net.controlpoint.ProxyError;

import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;

/**
 * Replaces whatever the renderer is playing with this item, then hands control to the player UI.
 */
public final class PlayTask extends AsyncTask<Void, Void, Void> {
    public final BrowserFragment.Browser browser;
    public final BrowserFragment.Row row;
    public final BrowserFragment.Renderer renderer;
    public final Boolean relTimeSupported;

    public PlayTask(BrowserFragment.Browser browser, BrowserFragment.Row row, BrowserFragment.Renderer renderer, Boolean relTimeSupported) {
        this.browser = browser;
        this.row = row;
        this.renderer = renderer;
        this.relTimeSupported = relTimeSupported;
    }

    @Override
    public Void doInBackground(Void... params) {
        BrowserFragment.UriPair uris = browser.owner.getUris(row);
        try {
            // Stopping first means the new URI replaces the current media rather than being set
            // during playback.
            renderer.transport.syncStop(0L);
            renderer.transport.syncSetAVTransportURI(0L, uris.uri, uris.metadata);
            // "1" is normal speed in AVTransport Play.
            renderer.transport.syncPlay(0L, "1");
            ShowController host = (ShowController) browser.owner.playerHost;
            host.startPlayback(renderer.udn, renderer.name, row.title, relTimeSupported, uris.uri, uris.metadata);
        } catch (ProxyError proxyError) {
            Log.d("UPNP_Folders", "Error "+proxyError.getMessage());
            ActionInvoker.showRefused(proxyError);
        }
        return null;
    }
}
