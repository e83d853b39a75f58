/*
 * In the background, replaces whatever the renderer is playing with the given row. It stops the
 * renderer, sets the transport URI and metadata taken from the adapter, plays at speed 1, then
 * starts the player host's controller.
 */
package upnp.remote;

import android.os.AsyncTask;
import android.util.Log;

import org.openhome.net.controlpoint.ProxyError;

import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;

public final class PlayTask extends AsyncTask<Void, Void, Void> {
    public final BrowseAdapter.Browser browser;
    public final BrowseAdapter.Row row;
    public final BrowseAdapter.Renderer renderer;
    public final Boolean relTimeSupported;

    public PlayTask(BrowseAdapter.Browser browser, BrowseAdapter.Row row, BrowseAdapter.Renderer renderer, Boolean relTimeSupported) {
        this.browser = browser;
        this.row = row;
        this.renderer = renderer;
        this.relTimeSupported = relTimeSupported;
    }

    @Override
    public Void doInBackground(Void... params) {
        BrowseAdapter.UriPair uris = browser.owner.getUris(row);
        try {
            // All three calls target AVTransport instance 0, and the order matters because Play
            // starts whichever URI is set at that moment.
            renderer.transport.syncStop(0L);
            renderer.transport.syncSetAVTransportURI(0L, uris.uri, uris.metadata);
            renderer.transport.syncPlay(0L, "1");
            ShowController host = (ShowController) browser.owner.playerHost;
            host.startPlayback(renderer.udn, renderer.name, row.title, relTimeSupported, uris.uri, uris.metadata);
        } catch (ProxyError proxyError) {
            // A refused action skips startPlayback, so the controller is only started after all
            // three transport calls succeed.
            Log.d("UPNP_Folders", "Error "+proxyError.getMessage());
            ActionInvoker.showRefused(proxyError);
        }
        return null;
    }
}
