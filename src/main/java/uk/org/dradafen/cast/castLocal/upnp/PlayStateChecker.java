/*
 * Runs on a chosen renderer before casting to it and decides whether the user must be asked first.
 * It fetches the device's AVTransport service description to learn whether REL_TIME seeking is
 * allowed, then reads the transport state through a short-lived proxy. When the state is PLAYING,
 * it posts an AlreadyPlayingDialog to the handler, which reads host, callback, udn and metadata
 * back from this object. Otherwise it calls the callback at once, on the thread that runs this
 * check, with the stored metadata.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.os.Handler;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import host.ActivityCastHost;
import castcontrol.ResultCallback;

public final class PlayStateChecker implements DeviceCallback {
        public final ActivityCastHost host;

        public final Handler handler;

        public final ResultCallback callback;

        public final String udn;

        public final String metadata;

        public PlayStateChecker(ActivityCastHost host, Handler handler,
                         ResultCallback callback, String udn,
                         String metadata
        ) {
            this.host = host;
            this.handler = handler;
            this.callback = callback;
            this.udn = udn;
            this.metadata = metadata;
        }

        @Override
        public void runWithDevice(final CpDevice device) {
            // With no host there is nowhere to show a dialog, so the check ends and the callback
            // is never called.
            if (host == null)
            {
                return;
            } // if
            final UpnpXmlParser.ServiceDescription description =
                    DeviceServiceLoader.fetchServiceDescription(device);
            final UpnpXmlParser.StateVariable seekModeArgument;
            if (description != null)
            {
                // No description, or a description without this variable, leaves seeking marked as
                // unsupported.
                seekModeArgument = description.stateVariables.getOrDefault
                (
                        "A_ARG_TYPE_SeekMode",
                        null
                );
            } // if
            else
            {
                seekModeArgument = null;
            } // else
            boolean relTimeSupported = false;
            if (seekModeArgument != null)
            {
                // The comparison is exact and case-sensitive; any single entry equal to REL_TIME
                // is enough to make the device seekable.
                for (final String entry : seekModeArgument.allowedValues)
                {
                    if (entry.equals("REL_TIME"))
                    {
                        relTimeSupported = true;
                    } // if
                } // for
            } // if
            final Boolean seekable = relTimeSupported;
            // A short-lived proxy, disposed as soon as the transport and media info have been
            // read, or the renderer has refused them.
            final CpProxyUpnpOrgAVTransport1 avTransportProxy = new
                    CpProxyUpnpOrgAVTransport1(device);
            final CpProxyUpnpOrgAVTransport1.GetTransportInfo transportInfo;
            try
            {
                transportInfo = avTransportProxy.syncGetTransportInfo(0);
                avTransportProxy.syncGetMediaInfo(0);
            } // try
            finally
            {
                avTransportProxy.dispose();
            } // finally
            final String name = device.getAttribute("Upnp.FriendlyName").getValue();
            if
                    (
                    transportInfo.getCurrentTransportState().equals("PLAYING")
            )
            {
                handler.post
                        (
                                new AlreadyPlayingDialog
                                        (
                                                this,
                                                name,
                                                seekable
                                        )
                        );
            } // if
            else {
                callback.playOnRemote(udn, name, seekable, metadata);
            } // else
        } // runWithDevice
    } // PlayStateChecker
