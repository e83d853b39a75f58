package org.openhome.net.controlpoint;

import org.jupnp.model.meta.RemoteDevice;

/**
 * Stand-in for OpenHome ohNet (see JupnpConfiguration): a device found by a device list.
 * Attributes: "Upnp.Location" (description URL), "Upnp.FriendlyName" and "Upnp.DeviceXml" (the
 * description, read again from its URL).
 */
public final class CpDevice {
    final CpStack stack;
    final RemoteDevice device;
    String deviceXml;

    CpDevice(CpStack stack, RemoteDevice device) {
        this.stack = stack;
        this.device = device;
    }

    public String getUdn() {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    /** Null value when the attribute is unknown or cannot be read. */
    public CpAttribute getAttribute(String key) {
        switch (key) {
            case "Upnp.Location":
                return new CpAttribute(device.getIdentity().getDescriptorURL().toString());
            case "Upnp.FriendlyName":
                return new CpAttribute(device.getDetails().getFriendlyName());
            case "Upnp.DeviceXml":
                synchronized (this) {
                    if (deviceXml == null) {
                        deviceXml = stack.fetch(device.getIdentity().getDescriptorURL());
                    }
                    return new CpAttribute(deviceXml);
                }
            default:
                return new CpAttribute(null);
        }
    }

    public static final class CpAttribute {
        final String value;

        CpAttribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
