/*
 * Creates an AVTransport proxy on demand for a ProxyHolder; SetMediaInfoAction passes it when it
 * re-creates the holder. Each call returns a new proxy bound to the given device.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import castcontrol.ProxyCreator;

public final class ProxyFactory implements ProxyCreator {
        public final UpnpMediaController controller;

        public ProxyFactory(UpnpMediaController controller) {
            this.controller = controller;
        }

        @Override
        public Object create(CpDevice device) {
            return new CpProxyUpnpOrgAVTransport1(device);
        } // create
    } // ProxyFactory
