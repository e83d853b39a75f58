/*
 * Refreshes a UpnpMediaController's stored transport info off the UI thread: doInBackground passes
 * an action to the controller's runWithTransport, which stores the result of syncGetTransportInfo
 * in the controller's transportInfo field.
 */
package castcontrol;

import android.os.AsyncTask;

import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaController;

/**
 * Reads the renderer's transport state off the UI thread into the controller, where isPlaying
 * reads it.
 */
public final class RefreshTask extends AsyncTask<Void, Void, Void> {
    public final UpnpMediaController controller;

    public RefreshTask(UpnpMediaController controller) {
        this.controller = controller;
    }

    @Override
    protected Void doInBackground(Void... params) {
        controller.runWithTransport(new UpnpMediaController.TransportAction() {
            @Override
            public void perform(CpProxyUpnpOrgAVTransport1 transport) {
                // Instance 0 is the AVTransport default instance; each run overwrites the previous
                // value.
                controller.transportInfo = transport.syncGetTransportInfo(0);
            }
        });
        return null;
    }
}
