package org.openhome.net.controlpoint;

/** Stand-in for OpenHome ohNet (see JupnpConfiguration): told when a device of a list appears or leaves. */
public interface ICpDeviceListListener {
    void deviceAdded(CpDevice device);

    void deviceRemoved(CpDevice device);
}
