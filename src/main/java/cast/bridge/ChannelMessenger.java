package cast.bridge;

import app.cast.movie.DidlCallback;

import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaHelper;

/**
 * Sends a message on a fixed namespace through the owning fragment's UPnP helper; each send gets
 * its own ResponseListener.
 */
public final class ChannelMessenger implements DidlCallback
{

    public final MovieListFragment owner;
    public final String namespace;

    public ChannelMessenger(MovieListFragment _owner, String _namespace)
    {
        this.owner = _owner;
        this.namespace = _namespace;
    }

    @Override // DidlCallback
    public final void onDidlReady(final String message)
    {
        final MovieListFragment owner = this.owner;
        final UpnpMediaHelper helper = owner.upnpHelper;
        // Until the fragment has a helper, messages are dropped silently, with nothing queued or
        // retried.
        if (helper == null)
        {
            return;
        }

        helper.requestAction
        (
            this.namespace,
            message,
            owner.new ResponseListener()
        );

        return;
    }
}
