package cast.bridge;

import app.cast.movie.DidlCallback;

import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaHelper;

/**
 * Asks the owning fragment's UPnP helper to play a movie's DIDL on one renderer; each request gets
 * its own ResponseListener.
 */
public final class PlayOnRendererCallback implements DidlCallback
{

    public final MovieListFragment owner;
    public final String udn;

    public PlayOnRendererCallback(MovieListFragment owner, String udn)
    {
        this.owner = owner;
        this.udn = udn;
    }

    @Override // DidlCallback
    public final void onDidlReady(final String didl)
    {
        final UpnpMediaHelper helper = owner.upnpHelper;
        // Until the fragment has a helper, requests are dropped silently, with nothing queued or
        // retried.
        if (helper == null)
        {
            return;
        }

        helper.requestAction
        (
            this.udn,
            didl,
            owner.new ResponseListener()
        );
    }
}
