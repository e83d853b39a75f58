package upnp.remote;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.org.dradafen.cast.castLocal.upnp.DeviceCallback;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/**
 * Loads one browse level on a worker (through ActionInvoker): the children of the source's object
 * on its server (ContentDirectory BrowseDirectChildren, page by page), folders first, hands them
 * to the level's list on the main thread, then indexes the videos among them
 * (RemoteMoviesInserter).
 */
public final class Loader implements DeviceCallback {
    public final ShowController.BrowseSource source;
    public final ArrayList<BrowseAdapter.Row> items = new ArrayList<>();

    public Loader(ShowController.BrowseSource source) {
        this.source = source;
    }

    @Override
    public void runWithDevice(CpDevice device) {
        CpProxyUpnpOrgContentDirectory1 proxy = new CpProxyUpnpOrgContentDirectory1(device);
        try {
            long start = 0;
            long total = 1;
            // Count 0 asks for every child; a server may send fewer, and the next page starts
            // after those it sent.
            while (start < total) {
                CpProxyUpnpOrgContentDirectory1.Browse page = proxy.syncBrowse(source.id, "BrowseDirectChildren", "*", start, 0, "");
                if (page.getNumberReturned() == 0) {
                    break;
                }
                start += page.getNumberReturned();
                total = page.getTotalMatches();
                UpnpXmlParser.DidlResult result = parseResult(page.getResult());
                for (UpnpXmlParser.DidlContainer container : result.containers) {
                    items.add(new BrowseAdapter.Row(container, device, container.id, container.title));
                }
                for (UpnpXmlParser.DidlItem item : result.items) {
                    items.add(new BrowseAdapter.Row(item, device, item.id, item.title));
                }
            }
        } catch (ProxyError e) {
            Log.d("UPNP_Folders", "Browse failed " + e.getMessage());
        } finally {
            proxy.dispose();
        }
        final BrowseAdapter list = source.adapter;
        final ArrayList<BrowseAdapter.Row> shown = new ArrayList<>(items);
        list.handler.post(new Runnable() {
            @Override
            public void run() {
                list.setItems(shown);
            }
        });
        new RemoteMoviesInserter(this).runWithDevice(device);
    }

    /**
     * The containers and items of a DIDL-Lite list; empty when it does not parse.
     */
    public static UpnpXmlParser.DidlResult parseResult(String didl) {
        UpnpXmlParser.DidlResult result = new UpnpXmlParser.DidlResult();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(didl));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "DIDL-Lite");
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("item")) {
                    result.items.add(UpnpXmlParser.parseItem(parser));
                } else if (parser.getName().equals("container")) {
                    result.containers.add(UpnpXmlParser.parseContainer(parser));
                } else {
                    UpnpXmlParser.skipElement(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.d("UPNP_Folders", "Bad DIDL " + e.getMessage());
        }
        return result;
    }
}
