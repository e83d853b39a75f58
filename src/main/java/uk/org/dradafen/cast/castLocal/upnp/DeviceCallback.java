package uk.org.dradafen.cast.castLocal.upnp;

import org.openhome.net.controlpoint.CpDevice;

/**
 * Work run on a worker thread against a device found by its UDN.
 */
public interface DeviceCallback {
    void runWithDevice(CpDevice device);
}
