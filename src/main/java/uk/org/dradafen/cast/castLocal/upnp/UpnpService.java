/*
 * Starts the UPnP control point and keeps the found devices in memory. onCreate may take a Wi-Fi
 * multicast lock, then queues the stack and two device lists on a single-thread worker. onDestroy
 * queues their disposal on that same worker, so disposal runs after start-up even if start-up is
 * still pending. Each device list feeds a DeviceTable, which writes one of the binder's two UDN
 * maps and schedules a DeviceAddedTask for each addition. Removals go straight to the binder's
 * listeners. Clients reach the maps and listeners only through the ControlPoint binder returned by
 * onBind.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpDeviceListUpnpServiceType;
import org.openhome.net.controlpoint.CpStack;
import org.openhome.net.controlpoint.ICpDeviceListListener;

/**
 * Runs the UPnP control point while activities are bound to it (see UpnpController), and keeps
 * the lists of renderers (AVTransport) and media servers (ContentDirectory). The control point
 * starts and stops on a worker thread, because it opens sockets.
 */
public class UpnpService extends Service {
    /**
     * One binder instance is returned to every client, so all bound activities share the same maps
     * and listener list.
     */
    public final ControlPoint binder = new ControlPoint();
    /**
     * A single thread keeps start-up and shutdown in order: the dispose task queued by onDestroy
     * cannot run before the start task queued by onCreate.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set on the worker; left null if CpStack or a device list throws.
     */
    public CpStack stack;
    public CpDeviceListUpnpServiceType rendererList;
    public CpDeviceListUpnpServiceType serverList;
    /** Held while searching by SSDP: Wi-Fi drops multicast without it. */
    public WifiManager.MulticastLock multicastLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock is taken only when the CpStack.DEVICES property is unset or blank; otherwise
        // multicastLock stays null, and onDestroy checks for that.
        if (System.getProperty(CpStack.DEVICES, "").trim().isEmpty()) {
            multicastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createMulticastLock("UpnpService");
            multicastLock.acquire();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException is logged and swallowed, so the service stays bound but finds
                // no devices and both maps stay empty.
                try {
                    stack = new CpStack();
                    // Each list gets a DeviceTable over its own map, so devices found for
                    // AVTransport land in renderers and those found for ContentDirectory land in
                    // servers.
                    rendererList = new CpDeviceListUpnpServiceType(stack, "upnp.org", "AVTransport", 1,
                            binder.new DeviceTable(binder.renderers));
                    serverList = new CpDeviceListUpnpServiceType(stack, "upnp.org", "ContentDirectory", 1,
                            binder.new DeviceTable(binder.servers));
                } catch (RuntimeException e) {
                    Log.e("UpnpService", "Control point did not start", e);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Disposal runs on the worker, after any start-up task still queued.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (rendererList != null) {
                    rendererList.dispose();
                    serverList.dispose();
                }
                if (stack != null) {
                    stack.dispose();
                }
                // Clearing drops the devices without calling deviceRemoved on any listener.
                binder.renderers.clear();
                binder.servers.clear();
            }
        });
        // shutdown still runs the tasks already queued and only refuses new ones.
        worker.shutdown();
        // Released on the main thread at once, possibly before the dispose task has run.
        if (multicastLock != null) {
            multicastLock.release();
        }
        super.onDestroy();
    }

    /**
     * The binder: the devices found so far, by UDN, and the listeners that hear of each device
     * that comes (through DeviceAddedTask, off the UI thread) or goes.
     */
    public final class ControlPoint extends Binder {
        /**
         * Copy-on-write lets deviceRemoved iterate while listeners are added or removed on other
         * threads.
         */
        public final List<ICpDeviceListListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Keyed by UDN, so a device announced again replaces its entry.
         */
        public final Map<String, CpDevice> renderers = new ConcurrentHashMap<>();
        public final Map<String, CpDevice> servers = new ConcurrentHashMap<>();
        /**
         * Handed to each DeviceAddedTask, which reaches this binder through get().
         */
        public final ControlPointHolder holder = new ControlPointHolder(this);

        /** Null when no renderer or server has that UDN. */
        public CpDevice findDevice(String udn) {
            // ConcurrentHashMap rejects null keys, so a null UDN must return before any lookup.
            if (udn == null) {
                return null;
            }
            // Renderers are checked first, so a UDN present in both maps yields the renderer
            // entry.
            final CpDevice device = renderers.get(udn);
            return device != null ? device : servers.get(udn);
        }

        /** The listener hears at once of the devices already found. */
        public void addListener(ICpDeviceListListener listener) {
            List<CpDevice> known;
            // This lock is also the one held by DeviceTable.deviceAdded around its put, so a
            // device added concurrently is either in this snapshot or put after the listener is
            // registered.
            synchronized (this) {
                listeners.add(listener);
                known = new ArrayList<>(renderers.values());
                known.addAll(servers.values());
            }
            // Known devices are replayed outside the lock, on the caller's thread.
            for (CpDevice device : known) {
                listener.deviceAdded(device);
            }
        }

        public void removeListener(ICpDeviceListListener listener) {
            listeners.remove(listener);
        }

        /** Keeps one of the two maps as its device list changes. */
        public final class DeviceTable implements ICpDeviceListListener {
            final Map<String, CpDevice> devices;

            DeviceTable(Map<String, CpDevice> devices) {
                this.devices = devices;
            }

            @Override
            public void deviceAdded(CpDevice device) {
                synchronized (ControlPoint.this) {
                    devices.put(device.getUdn(), device);
                }
                new DeviceAddedTask(holder).execute((Object[]) new CpDevice[]{device});
            }

            @Override
            public void deviceRemoved(CpDevice device) {
                // Removal takes no lock, and listeners hear of it on the calling thread rather
                // than through DeviceAddedTask.
                devices.remove(device.getUdn());
                for (ICpDeviceListListener listener : listeners) {
                    listener.deviceRemoved(device);
                }
            }
        }

        public static final class ControlPointHolder {
            final ControlPoint controlPoint;

            ControlPointHolder(ControlPoint controlPoint) {
                this.controlPoint = controlPoint;
            }

            public ControlPoint get() {
                return controlPoint;
            }
        }
    }
}
