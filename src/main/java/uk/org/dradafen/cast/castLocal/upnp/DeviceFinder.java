/*
 * Keeps the renderers known to the host's control point as Device records. The constructor
 * registers with the host, onConnected subscribes to the control point's device list, and
 * deviceAdded and deviceRemoved keep the map in step. Disconnecting or releasing unsubscribes and
 * empties the map.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import host.ActivityCastHost;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ICpDeviceListListener;

/**
 * The renderers (AVTransport devices) that the host's control point knows, in the order found.
 */
public final class DeviceFinder implements ControlPointListener, ICpDeviceListListener {
    public final ActivityCastHost host;
    public UpnpService.ControlPoint controlPoint;
    /**
     * Keyed by UDN and kept in the order found. Every access locks the map itself, since
     * LinkedHashMap has no locking of its own.
     */
    public final LinkedHashMap<String, Device> devices = new LinkedHashMap<>();

    public DeviceFinder(ActivityCastHost host) {
        this.host = host;
        host.registerListener(this);
    }

    public ArrayList<Device> getDevices() {
        synchronized (devices) {
            // Returns a copy, so callers can iterate it while devices come and go.
            return new ArrayList<>(devices.values());
        }
    }

    @Override
    public void onConnected(UpnpService.ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        controlPoint.addListener(this);
    }

    @Override
    public void onDisconnected(UpnpService.ControlPoint controlPoint) {
        controlPoint.removeListener(this);
        this.controlPoint = null;
        synchronized (devices) {
            devices.clear();
        }
    }

    @Override
    public void onReleased() {
        // The field is read once, so the check and the call see the same control point.
        final UpnpService.ControlPoint controlPoint = this.controlPoint;
        if (controlPoint != null) {
            onDisconnected(controlPoint);
        }
    }

    @Override
    public void deviceAdded(CpDevice device) {
        final UpnpService.ControlPoint controlPoint = this.controlPoint;
        // Only devices that the control point lists among its renderers are kept. A repeated UDN
        // replaces its entry but keeps its first position.
        if (controlPoint != null && controlPoint.renderers.containsKey(device.getUdn())) {
            synchronized (devices) {
                devices.put(device.getUdn(), new Device(device.getUdn(),
                        device.getAttribute("Upnp.FriendlyName").getValue()));
            }
        }
    }

    @Override
    public void deviceRemoved(CpDevice device) {
        synchronized (devices) {
            devices.remove(device.getUdn());
        }
    }

    public static final class Device {
        public final String udn;
        public final String friendlyName;

        public Device(String udn, String friendlyName) {
            this.udn = udn;
            this.friendlyName = friendlyName;
        }
    }
}
