/*
 * Keeps the jupnp registry's remote devices that offer the service type, keyed by UDN; for
 * example, domain "upnp.org" becomes "schemas-upnp-org". Each device reaches the listener once
 * when added and once when removed, and dispose only detaches the registry listener.
 */
package org.openhome.net.controlpoint;

import java.util.HashMap;
import java.util.Map;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;
import org.jupnp.model.types.ServiceType;

/**
 * Stand-in for OpenHome ohNet (see JupnpConfiguration): the devices of a stack that offer a
 * service type, e.g. ("upnp.org", "AVTransport", 1). The listener hears of those already known,
 * then of each that comes or goes, on jupnp's threads.
 */
public final class CpDeviceListUpnpServiceType {
    final CpStack stack;
    final ServiceType type;
    final ICpDeviceListListener listener;
    final Map<String, CpDevice> devices = new HashMap<>();
    final RegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            added(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            CpDevice gone;
            synchronized (devices) {
                gone = devices.remove(device.getIdentity().getUdn().getIdentifierString());
            }
            if (gone != null) {
                listener.deviceRemoved(gone);
            }
        }
    };

    public CpDeviceListUpnpServiceType(CpStack stack, String domain, String type, int version,
                                       ICpDeviceListListener listener) {
        this.stack = stack;
        this.type = new ServiceType("schemas-" + domain.replace('.', '-'), type, version);
        this.listener = listener;
        stack.upnp.getRegistry().addListener(registryListener);
        for (RemoteDevice device : stack.upnp.getRegistry().getRemoteDevices()) {
            added(device);
        }
    }

    void added(RemoteDevice device) {
        if (device.findServices(type).length == 0) {
            return;
        }
        CpDevice cpDevice = new CpDevice(stack, device);
        synchronized (devices) {
            if (devices.putIfAbsent(cpDevice.getUdn(), cpDevice) != null) {
                return;
            }
        }
        listener.deviceAdded(cpDevice);
    }

    public void dispose() {
        stack.upnp.getRegistry().removeListener(registryListener);
    }
}
