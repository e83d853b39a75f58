package app.cast.movie;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

import uk.org.dradafen.cast.castLocal.upnp.DeviceCallback;

public final class MetadataCallback implements DeviceCallback {
    public final String refId;
    public final DidlCallback callback;

    public MetadataCallback(String refId, DidlCallback callback) {
        this.refId = refId;
        this.callback = callback;
    }

    @Override
    public final void runWithDevice(CpDevice serverDevice) {
        CpProxyUpnpOrgContentDirectory1 proxy = new CpProxyUpnpOrgContentDirectory1(serverDevice);

        // Metadata is read only for the object refId, with all properties ("*") and no paging.
        CpProxyUpnpOrgContentDirectory1.Browse browse;
        try {
            browse = proxy.syncBrowse(refId, "BrowseMetadata", "*", 0, 0, "");
        } finally {
            // The synchronous call has already returned its result, so the proxy can be disposed
            // before the result is read; a failed call disposes it too.
            proxy.dispose();
        }
        String didl = browse.getResult();
        callback.onDidlReady(didl);
    }
}
