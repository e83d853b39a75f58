/*
 * Fetches one content directory item's metadata from a UPnP media server and turns it into a Cast
 * MediaInfo for a listener. runWithDevice browses refId on the given device, parses the DIDL
 * result and passes the built MediaInfo on.
 */
package app.cast.movie;

import com.google.android.gms.cast.MediaInfo;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

import uk.org.dradafen.cast.castLocal.upnp.DeviceCallback;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class MediaInfoCallback implements DeviceCallback {
    public final String refId;
    public final MediaInfoListener listener;
    public MediaInfoCallback(String refId, MediaInfoListener listener) {
        this.refId = refId;
        this.listener = listener;
    }

    @Override
    public final void runWithDevice(CpDevice serverDevice) {
        CpProxyUpnpOrgContentDirectory1 proxy = new CpProxyUpnpOrgContentDirectory1(serverDevice);

        CpProxyUpnpOrgContentDirectory1.Browse browse;
        try {
            browse = proxy.syncBrowse(refId, "BrowseMetadata", "*", 0, 0, "");
        } finally {
            proxy.dispose();
        }
        String didl = browse.getResult();
        UpnpXmlParser.DidlItem movie = UpnpXmlParser.parseDidl(didl);
        // When the item's resources give no media URL, buildMediaInfo returns null and the
        // listener receives null.
        MediaInfo info = MovieCastHelper.buildMediaInfo(movie, null);
        listener.onMediaInfo(info);
    }
}
