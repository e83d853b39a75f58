/*
 * Keeps the media servers known to the host's control point in a concurrent map keyed by UDN. The
 * constructor registers with the host, onConnected subscribes to device-list events, and
 * deviceAdded and deviceRemoved keep the map current. Disconnecting or releasing unsubscribes and
 * clears the map.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import java.util.concurrent.ConcurrentHashMap;

import host.ActivityCastHost;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ICpDeviceListListener;

/**
 * The media servers (ContentDirectory devices) that the host's control point knows, by UDN.
 */
public final class DirectoryService implements ControlPointListener, ICpDeviceListListener {
    public final ActivityCastHost host;
    public UpnpService.ControlPoint controlPoint;
    /**
     * Concurrent, so device callbacks and readers need no lock; it keeps no order.
     */
    public final ConcurrentHashMap<String, Server> devices = new ConcurrentHashMap<>();

    public DirectoryService(ActivityCastHost host) {
        this.host = host;
        host.registerListener(this);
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
        devices.clear();
    }

    @Override
    public void onReleased() {
        final UpnpService.ControlPoint controlPoint = this.controlPoint;
        // Release does the same work as a disconnect, and only when a control point is held.
        if (controlPoint != null) {
            onDisconnected(controlPoint);
        }
    }

    @Override
    public void deviceAdded(CpDevice device) {
        final UpnpService.ControlPoint controlPoint = this.controlPoint;
        // Devices not listed among the control point's servers are ignored. A repeated UDN
        // replaces its entry, and the Server's uuid field holds the UDN.
        if (controlPoint != null && controlPoint.servers.containsKey(device.getUdn())) {
            devices.put(device.getUdn(), new Server(device.getUdn(), device.getAttribute("Upnp.FriendlyName").getValue()));
        }
    }

    @Override
    public void deviceRemoved(CpDevice device) {
        devices.remove(device.getUdn());
    }

    public static final class Server {
        public final String uuid;
        public final String name;

        public Server(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }
}
