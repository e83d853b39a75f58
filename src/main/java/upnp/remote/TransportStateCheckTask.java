/*
 * In the background, checks a renderer before playing a row on it. It reads the renderer's service
 * description to find whether REL_TIME seeking is allowed, then asks for the transport state. If
 * the state is PLAYING, an AlreadyPlayingRunnable is posted to ask the user; otherwise a PlayTask
 * starts playback directly. Either way, the seek flag is passed on.
 */
package upnp.remote;

import android.os.AsyncTask;

import java.util.Objects;

import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import uk.org.dradafen.cast.castLocal.upnp.DeviceServiceLoader;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class TransportStateCheckTask extends AsyncTask<Void, Void, Void> {
    public final BrowseAdapter.Browser browser;
    public final BrowseAdapter.Row row;
    public final BrowseAdapter.Renderer renderer;

    public TransportStateCheckTask(BrowseAdapter.Browser browser, BrowseAdapter.Row row, BrowseAdapter.Renderer renderer) {
        super();
        this.browser = browser;
        this.row = row;
        this.renderer = renderer;

    }

    @Override
    public Void doInBackground(Void... params) {
        // The flag becomes true only if A_ARG_TYPE_SeekMode exists and lists REL_TIME among its
        // allowed values; a missing description or variable leaves it false.
        Boolean relTimeSupported = Boolean.valueOf(false);
        UpnpXmlParser.ServiceDescription serviceDescription = DeviceServiceLoader.fetchServiceDescription(renderer.device);
        UpnpXmlParser.StateVariable stateVariable = null;
        if (serviceDescription != null) {
            stateVariable = serviceDescription.stateVariables.getOrDefault("A_ARG_TYPE_SeekMode", null);
        }

        if (stateVariable != null) {
            java.util.List<String> allowedValues = stateVariable.allowedValues;
            for (String value: allowedValues) {
                if (value.equals("REL_TIME"))
                    relTimeSupported = Boolean.valueOf(true);
            }
        }
        CpProxyUpnpOrgAVTransport1.GetTransportInfo transportInfo = renderer.transport.syncGetTransportInfo(0L);
        renderer.transport.syncGetMediaInfo(0L);
        String state = transportInfo.getCurrentTransportState();
        // The dialog is posted to the adapter's handler because UI work cannot be done from
        // doInBackground.
        if (state.equals("PLAYING")) {
            // Ask the user whether to attach to the running playback or restart it
            browser.owner.handler.post(new AlreadyPlayingRunnable(this, relTimeSupported));
        } else {
            Objects.requireNonNull(browser);
            new PlayTask(browser, row, renderer, relTimeSupported).execute();
        }
        return null;
    }
}
